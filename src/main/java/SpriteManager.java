/*
 * Keeps gels and sprites in two Hashtables keyed by their names. A gel comes from a PNG resource
 * or from a rectangle copied out of the screen's image; draw stamps a gel into that image, where
 * it stays until drawn over. Sprites are MIDP Sprite objects that paint draws on top of each frame
 * without touching the image, so moving one leaves nothing behind. assign must run before move,
 * getX, getY or collides can use a sprite name.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Gels are named images; sprites are named gels at a position, drawn above the screen's image
public class SpriteManager {
    private final CanvasScreen screen;
    private final Hashtable gels = new Hashtable();
    private final Hashtable sprites = new Hashtable();

    public SpriteManager(final CanvasScreen screen) {
        this.screen = screen;
    }

    // The gel is the PNG image of that name among the application's resources
    public void load(final String gel, final String file) {
        try {
            this.gels.put(gel, Image.createImage(file));
        } catch (IOException ex) {
            throw new ProgramError(4101);
        }
    }

    public void grab(final String gel, final int x, final int y, final int width, final int height) {
        // The copy is taken now, so later drawing on the screen does not change the gel.
        this.gels.put(gel, Image.createImage(this.screen.image, x, y, width, height, Sprite.TRANS_NONE));
    }

    public void draw(final String gel, final int x, final int y) {
        this.screen.graphics.drawImage((Image) this.gels.get(gel), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void assign(final String sprite, final String gel) {
        final Image image = (Image) this.gels.get(gel);
        final Sprite current = (Sprite) this.sprites.get(sprite);
        if (current == null) {
            // A new Sprite starts at 0,0 with the whole gel as its one frame.
            this.sprites.put(sprite, new Sprite(image));
        } else {
            // Replacing the image keeps the sprite's position; the whole image becomes its frame.
            current.setImage(image, image.getWidth(), image.getHeight());
        }
    }

    public void move(final String sprite, final int x, final int y) {
        ((Sprite) this.sprites.get(sprite)).setPosition(x, y);
    }

    public int getX(final String sprite) {
        return ((Sprite) this.sprites.get(sprite)).getX();
    }

    public int getY(final String sprite) {
        return ((Sprite) this.sprites.get(sprite)).getY();
    }

    // 1 when the two sprites' rectangles overlap
    public int collides(final String sprite1, final String sprite2) {
        // false makes Sprite test bounding rectangles, not pixels.
        return ((Sprite) this.sprites.get(sprite1)).collidesWith((Sprite) this.sprites.get(sprite2), false) ? 1 : 0;
    }

    // Called by CanvasScreen.paint after the screen's image
    public void paint(final Graphics g) {
        // Hashtable order is not defined, so where sprites overlap, which is drawn on top is not
        // fixed.
        final Enumeration all = this.sprites.elements();
        while (all.hasMoreElements()) {
            ((Sprite) all.nextElement()).paint(g);
        }
    }
}
