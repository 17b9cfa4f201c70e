/*
 * Checks gels, which are images loaded from a resource or grabbed from the screen, and named
 * sprites that show a gel. Both are checked through canvas pixels, along with whether the sound
 * commands let the program go on. GELDRAW paints into the screen's own image, while sprites appear
 * only when the canvas paints, so sprite checks read the image built by shown. The pixel checks
 * expect /ball.png to cover 4 by 4 pixels in red.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSoundTest {
    private static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff;

    private static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets pixels compare with the plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    // The canvas as shown: the screen's image with the sprites above it
    private static Image shown() {
        // Painting into a fresh image of the same size leaves the screen's own image untouched.
        final Image image = Image.createImage(cpu.canvasScreen.image.getWidth(), cpu.canvasScreen.image.getHeight());
        cpu.canvasScreen.paint(image.getGraphics());
        return image;
    }

    @Test
    public void drawsLoadedGel() throws Exception {
        Basic.run("10 GELLOAD \"ball\", \"/ball.png\": GELDRAW \"ball\", 10, 20");
        final Image screen = cpu.canvasScreen.image;
        assertEquals(RED, pixel(screen, 10, 20));
        assertEquals(RED, pixel(screen, 13, 23));
        // 14,24 lies just past the 4-pixel gel drawn at 10,20.
        assertEquals(WHITE, pixel(screen, 14, 24));
    }

    // The gel is a copy: clearing the screen after the grab leaves it blue
    @Test
    public void grabsGel() throws Exception {
        // The 3 by 3 grab covers the 2 by 2 blue square and one white row and column, so 51,51 is
        // blue and 52,52 white.
        Basic.run("10 CLS: COLOR 0, 0, 255: FILLRECT 30, 30, 2, 2: GELGRAB \"g\", 30, 30, 3, 3",
                "20 CLS: GELDRAW \"g\", 50, 50");
        final Image screen = cpu.canvasScreen.image;
        assertEquals(BLUE, pixel(screen, 51, 51));
        assertEquals(WHITE, pixel(screen, 52, 52));
        assertEquals(WHITE, pixel(screen, 30, 30));
    }

    // Sprites show above the screen's image, leave no trail and take another gel in place
    @Test
    public void showsAndMovesSprite() throws Exception {
        final String sprite = "10 GELLOAD \"ball\", \"/ball.png\": SPRITEGEL \"s\", \"ball\": SPRITEMOVE \"s\", 40, 60";
        Basic.run(sprite, "20 X = SPRITEX(\"s\"): Y = SPRITEY(\"s\")");
        assertEquals(40, Basic.intValue("X"));
        assertEquals(60, Basic.intValue("Y"));
        Image image = shown();
        assertEquals(RED, pixel(image, 43, 63));
        assertEquals(WHITE, pixel(image, 44, 64));
        // The sprite is not drawn into the screen's image.
        assertEquals(WHITE, pixel(cpu.canvasScreen.image, 40, 60));
        Basic.run(sprite, "20 COLOR 0, 0, 255: FILLRECT 0, 0, 2, 2: GELGRAB \"b\", 0, 0, 2, 2",
                "30 SPRITEGEL \"s\", \"b\": SPRITEMOVE \"s\", 70, 60");
        image = shown();
        // The sprite's old place is white again once it moves.
        assertEquals(WHITE, pixel(image, 40, 60));
        assertEquals(BLUE, pixel(image, 71, 61));
        assertEquals(WHITE, pixel(image, 72, 62));
    }

    // q overlaps p by one pixel; r touches p's right edge
    @Test
    public void spriteHit() throws Exception {
        Basic.run("10 GELLOAD \"ball\", \"/ball.png\": SPRITEGEL \"p\", \"ball\": SPRITEGEL \"q\", \"ball\"",
                "15 SPRITEGEL \"r\", \"ball\"",
                "20 SPRITEMOVE \"p\", 100, 100: SPRITEMOVE \"q\", 103, 103: SPRITEMOVE \"r\", 104, 100",
                "30 A = SPRITEHIT(\"p\", \"q\"): B = SPRITEHIT(\"p\", \"r\")");
        assertEquals(1, Basic.intValue("A"));
        assertEquals(0, Basic.intValue("B"));
    }

    // Without a sound line the program goes on
    @Test
    public void playsWav() throws Exception {
        Basic.run("10 PLAYWAV \"/beep.wav\": A = 1");
        // A = 1 shows the statement after PLAYWAV ran.
        assertEquals(1, Basic.intValue("A"));
    }

    @Test
    public void playsTone() throws Exception {
        Basic.run("10 PLAYTONE 60, 100: A = 1");
        // A = 1 shows the statement after PLAYTONE ran.
        assertEquals(1, Basic.intValue("A"));
    }
}
