/*
 * Runs small BASIC programs through the Basic helper and checks what they leave behind: canvas
 * pixels, variables, and the effect of keys and soft-key commands sent through the emulator host.
 * A test either runs a whole program with Basic.run and then inspects the result, or starts one
 * with Basic.start, drives it from the test thread and ends it with Basic.finish. In the
 * assertions, Basic.off is true when the rectangle holds a pixel other than the given colour, so
 * !off means the whole area has that colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class CanvasScreenTest {
    private static final int WHITE = 0xffffff;

    /**
     * Each character of names is a one-letter variable compared with expected at the same index.
     * For example, ints("WH", 176, 176) reads W and then H. The whole names string labels any
     * failure.
     */
    private static void ints(String names, int... expected) throws Exception {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(names, expected[i], Basic.intValue(names.substring(i, i + 1)));
        }
    }

    @Test
    public void printAndCls() throws Exception {
        String[] lines = {"10 FILLRECT 0, 0, 176, 176: CLS: PRINT \"MMMMMMMM\"",
                "20 FOR I = 2 TO SCREENHEIGHT(0) / FONTHEIGHT(\"\"): PRINT \"i\": NEXT I", "30 PRINT \"i\""};
        Basic.run(lines[0], lines[1]);
        int h = Font.getDefaultFont().getHeight();
        // This is the top of the leftover strip below the last full text line. With a font height
        // of 13, 176 / 13 = 13 lines, so bottom = 169, leaving 7 rows unused.
        int bottom = 176 / h * h;
        // Before the scroll, the wide M text is on the top line and an "i" is on the last full
        // line.
        assertTrue(Basic.off(10, 0, 50, h, WHITE) && Basic.off(0, bottom - h, 8, h, WHITE));
        Basic.run(lines); // one more line scrolls up a line
        // After the scroll, x 10 to 60 of the top line is white again because only a narrow "i"
        // sits there. The strip below bottom must still be white.
        assertTrue(!Basic.off(10, 0, 50, h, WHITE) && Basic.off(0, 0, 8, h, WHITE)
                && !Basic.off(0, bottom, 176, 176 - bottom, WHITE));
    }

    @Test
    public void drawing() throws Exception {
        // COLOR 255, 128, 0 is the 0xff8000 that the pixel checks look for.
        Basic.run("10 W = SCREENWIDTH(0): H = SCREENHEIGHT(0): C = ISCOLOR(0): N = NUMCOLORS(0)",
                "15 COLOR 255, 128, 0: PLOT 1, 1: LINE 0, 5, 20, 15",
                "20 RECT 30, 0, 10, 10: FILLRECT 50, 0, 10, 10: ROUNDRECT 0, 20, 20, 20, 10, 10",
                "30 FILLROUNDRECT 30, 20, 20, 20, 10, 10: ARC 60, 20, 20, 20, 0, 90: FILLARC 90, 20, 20, 20, 0, 90",
                "40 DRAWSTRING \"MMM\", 0, 60: BLIT 50, 0, 10, 10, 150, 120: SETFONT 32 + 1 + 16",
                "50 F = STRINGWIDTH(\"iiW\"): G = FONTHEIGHT(\"\"): DRAWSTRING \"MMM\", 0, 90: SETFONT 0");
        // Orange on each shape and the copy, white beside, in or out of them
        int[] on = {1, 1, 20, 15, 30, 5, 55, 5, 10, 20, 40, 30, 70, 20, 104, 26, 155, 125};
        // Both arrays hold x, y pairs in shape order. RECT 30, 0 is only an outline, so 30,5 is
        // orange and 35,5 inside it is white. BLIT copies the filled 50,0 square to 150,120, so
        // 155,125 is orange and 160,125 is just past it.
        int[] white = {2, 1, 35, 5, 0, 20, 10, 30, 30, 20, 60, 30, 75, 25, 96, 34, 160, 125};
        for (int i = 0; i < on.length; i += 2) {
            // The pair index in the message shows which shape failed.
            assertTrue("" + i, !Basic.off(on[i], on[i + 1], 1, 1, 0xff8000)
                    && !Basic.off(white[i], white[i + 1], 1, 1, WHITE));
        }
        // Text below its top left; the large font's is taller
        assertTrue(Basic.off(0, 60, 30, 15, WHITE) && Basic.off(0, 101, 30, 3, WHITE));
        // SETFONT took face, style and size added into one argument (32 + 1 + 16). The same font
        // is built here, so F and G must match its width and height.
        Font font = Font.getFont(32, 1, 16); // monospace, bold, large
        // C must be 1, a colour display. N is checked against the emulated display's own colour
        // count.
        ints("WHFGCN", 176, 176, font.stringWidth("iiW"), font.getHeight(), 1, cpu.display.numColors());
    }

    // The program reads the keys until # is pressed
    private static void keys(int bits, int code) throws Exception {
        Thread.sleep(100);
        ints("ABCDEFGHIK", IntStream.range(0, 10).map(j -> j < 9 ? bits & 1 << j : code).toArray());
    }

    @Test
    public void keys() throws Exception {
        cpu program = Basic.start("10 A = UP(0): B = DOWN(0): C = LEFT(0): D = RIGHT(0): E = FIRE(0): F = GAMEA(0)",
                "20 G = GAMEB(0): H = GAMEC(0): I = GAMED(0): K = INKEY(0): IF K <> 35 THEN GOTO 10");
        CanvasScreen c = cpu.canvasScreen;
        int[] actions = {1, 6, 2, 5, 8, 9, 10, 11, 12}; // UP DOWN LEFT RIGHT FIRE GAME_A to GAME_D
        for (int i = 0; i < 9; i++) { // held together: INKEY is the last pressed
            Basic.host().keyPressed(c.getKeyCode(actions[i]));
            // (2 << i) - 1 sets bits 0 to i, one per held key. For example, i = 2 gives 7.
            keys((2 << i) - 1, c.getKeyCode(actions[i]));
        }
        for (int i = 0; i < 9; i++) { // released in turn: the last pressed stays
            Basic.host().keyReleased(c.getKeyCode(actions[i]));
            // 0x1fe << i & 0x1ff clears bits 0 to i: i = 0 gives 0x1fe and i = 8 gives 0. INKEY
            // keeps GAME_D's code until it too is released, then reads 0.
            keys(0x1fe << i & 0x1ff, i < 8 ? c.getKeyCode(actions[8]) : 0);
        }
        // Key code 35 ends the program's loop through its IF K <> 35 test.
        Basic.host().keyPressed(35);
        Basic.finish(program);
    }

    @Test
    public void floats() throws Exception {
        Basic.run("10 A# = 7.5 / 2.0 + 1.5 * 2.0 - 0.5: B# = ABS(-A#) + 2.0 ^ 10: I = -7.9",
                "20 D# = SQR(16.0) + EXP(1.0) + LOG(10.0): E# = SIN(0.5236) + COS(1.0472) + TAN(0.7854)",
                "30 F# = ASIN(0.5) + ACOS(0.0) + ATAN(1.0): DEG: G# = SIN(30.0) + COS(60.0) + TAN(45.0)",
                "40 H# = ASIN(0.5) + ACOS(0.0) + ATAN(1.0): RAD: S$ = STR$(A#): V# = VAL(\"-1.5\") + ATAN(1.0)");
        double[] expected = {6.25, 1030.25, 4 + Math.E + Math.log(10), 2, Math.PI * 11 / 12, 2, 165, Math.PI / 4 - 1.5};
        for (int i = 0; i < expected.length; i++) {
            // The 1e-4 tolerance covers the four-digit angle arguments such as 0.5236. The
            // expected array follows the order of "ABDEFGHV".
            assertEquals(expected[i], Basic.floatValue("ABDEFGHV".charAt(i) + "#"), 1e-4);
        }
        ints("I", -7);
        assertEquals("6.25", Basic.value("S$"));
    }

    @Test
    public void dates() throws Exception {
        // The default zone is set before the run so that the date fields do not depend on the
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Basic.run("10 D = DAYS(0): M = MILLISECONDS(0): X = 20000: Z = 46923000: Y = YEAR(X, Z): O = MONTH(X, Z)",
                "20 A = DAY(X, Z): W = WEEKDAY(X, Z): H = HOUR(X, Z): I = MINUTE(X, Z): S = SECOND(X, Z)");
        // D whole days and M milliseconds together rebuild the current time, allowed to be off by
        // one second.
        assertEquals(System.currentTimeMillis(), Basic.intValue("D") * 86400000L + Basic.intValue("M"), 1000);
        // Z = 46923000 ms is 13 h (46800000) + 2 min (120000) + 3 s (3000). W = 6 for Friday
        // counts Sunday as 1.
        ints("YOAWHIS", 2024, 10, 4, 6, 13, 2, 3); // Friday 2024-10-04 13:02:03
    }

    @Test
    public void softKeyMenu() throws Exception {
        cpu program = Basic.start("10 MENUADD \"Go\", 1, 1", "20 A$ = MENUITEM$(0): IF A$ = \"\" THEN GOTO 20",
                "30 B$ = MENUITEM$(0): MENUREMOVE \"Go\"");
        // Displayable's command list is read by reflection with setAccessible.
        Method list = Displayable.class.getDeclaredMethod("getCommands");
        list.setAccessible(true);
        // Waits up to about one second (100 × 10 ms) for MENUADD to attach the command.
        for (int i = 0; ((Vector) list.invoke(cpu.canvasScreen)).isEmpty() && i < 100; i++) {
            Thread.sleep(10);
        }
        Command go = (Command) ((Vector) list.invoke(cpu.canvasScreen)).elementAt(0);
        // Delivers the command as a soft-key press from the host would.
        Basic.host().commandAction(go, cpu.canvasScreen);
        Basic.finish(program);
        assertEquals("Go|", Basic.value("A$") + "|" + Basic.value("B$"));
        // Empty after MENUREMOVE, so the command was taken off the canvas.
        assertTrue(((Vector) list.invoke(cpu.canvasScreen)).isEmpty());
    }
}
