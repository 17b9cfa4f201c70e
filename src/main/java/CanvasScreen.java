/*
 * Draws everything into one off-screen image, whose Graphics every drawing and print call uses,
 * while paint copies that image onto the canvas and then lets cpu.SPR draw its sprites over it
 * when one exists. A background thread from startRendering keeps repainting, so drawing calls
 * never have to ask for it, and print can also force an immediate repaint. Key events fold the
 * game action of each held key into the keyState bit mask and keep the last key code. Static
 * helpers treat an int as the bits of a float for arithmetic and maths functions, and split a Date
 * into calendar fields.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The program's screen: an off-screen image that the canvas shows, the keys held, and the number and date helpers
public class CanvasScreen extends Canvas implements Runnable {
    /**
     * Bit mask of the game actions now held, set on press and cleared on release; keys without a
     * game action never change it.
     */
    public int keyState;
    /**
     * Reset to 0 only when that same key is released, so releasing an earlier key leaves a later
     * key's code in place.
     */
    public int keyCode;
    /**
     * Sized from the canvas once in the constructor; a later change in canvas size does not resize
     * it.
     */
    public Image image;
    /**
     * Keeps the current colour and font between calls, since every drawing method draws through
     * it.
     */
    public Graphics graphics;
    /**
     * Measures text for print, stringWidth and fontHeight; setFont also puts it on graphics so the
     * measure matches what is drawn.
     */
    private Font font;
    /**
     * Text cursor; print draws each line with its top-left corner here.
     */
    private int textX;
    private int textY;
    /**
     * Volatile so the render loop sees another thread's stopRendering at its next check.
     */
    private volatile Thread renderThread;

    public CanvasScreen() {
        this.image = Image.createImage(this.getWidth(), this.getHeight());
        this.graphics = this.image.getGraphics();
        this.font = Font.getDefaultFont();
        // Whitens the whole image and puts the text cursor at the top left.
        this.clearScreen();
    }

    protected void paint(final Graphics g) {
        // The image goes first so sprites are drawn on top of it.
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // cpu.SPR may still be null, and then only the image is shown.
        if (cpu.SPR != null) {
            cpu.SPR.paint(g);
        }
    }

    public void startRendering() {
        // Each call starts a new thread; any earlier loop ends at its next check, because
        // renderThread no longer matches it.
        this.renderThread = new Thread(this);
        this.renderThread.start();
    }

    public void stopRendering() {
        // Does not interrupt; the loop ends after its current sleep, at most about 50 ms later.
        this.renderThread = null;
    }

    // Repaints about 20 times a second until stopRendering
    public void run() {
        final Thread current = Thread.currentThread();
        // Compares thread identity, so only the thread started last keeps running.
        while (this.renderThread == current) {
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // An interrupt ends this loop without clearing renderThread.
                return;
            }
        }
    }

    // The console: prints at the text cursor from the left margin; top -1 keeps the cursor's line
    public void print(final String text, final int left, final int top, final boolean scroll, final boolean now) {
        // For "ab\ncd" with left 0: "ab" is drawn at the cursor and textX advances, the newline
        // puts textX at left one line lower, then "cd" is drawn and the cursor stays just after
        // it.
        final int lineHeight = this.font.getHeight();
        final int height = this.image.getHeight();
        if (top != -1) {
            this.textY = top;
        }
        // Raises the cursor to the margin but never moves it back, so text without a newline
        // continues after earlier text on the same line.
        if (this.textX < left) {
            this.textX = left;
        }
        int start = 0;
        // The <= runs one more pass when text ends in '\n', where end equals start and nothing is
        // drawn; empty text also takes one pass and draws nothing.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            if (end > start) {
                // Checked before each drawn piece: when its bottom would pass the image's bottom,
                // scrolling moves the whole image up one line and whitens the freed strip, while
                // without scrolling the cursor returns to the top and overwrites what is there.
                if (this.textY + lineHeight > height) {
                    if (scroll) {
                        this.graphics.copyArea(0, lineHeight, this.image.getWidth(), height - lineHeight, 0, 0,
                                Graphics.TOP | Graphics.LEFT);
                        this.clear(height - lineHeight, lineHeight);
                        this.textY -= lineHeight;
                    } else {
                        this.textY = 0;
                    }
                }
                final String line = text.substring(start, end);
                this.graphics.drawString(line, this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
                // Nothing wraps at the right edge; only '\n' starts a new line.
                this.textX += this.font.stringWidth(line);
            }
            if (end < text.length()) {
                this.textX = left;
                // Reached only for a '\n' inside the text, so the last piece leaves the cursor on
                // its own line.
                this.textY += lineHeight;
            }
            start = end + 1;
        }
        // serviceRepaints blocks until the queued paint has finished, so the text is on screen
        // before print returns.
        if (now) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    // Whitens the rows from y on, keeping the drawing colour
    private void clear(final int y, final int height) {
        // Saved because setColor on the shared graphics would otherwise change the colour of later
        // drawing.
        final int color = this.graphics.getColor();
        this.graphics.setColor(0xffffff);
        this.graphics.fillRect(0, y, this.image.getWidth(), height);
        this.graphics.setColor(color);
    }

    public void clearScreen() {
        this.clear(0, this.image.getHeight());
        this.textX = 0;
        this.textY = 0;
    }

    public void setColor(final int red, final int green, final int blue) {
        this.graphics.setColor(red, green, blue);
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth,
            final int arcHeight) {
        this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth,
            final int arcHeight) {
        this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawArc(final int x, final int y, final int width, final int height, final int startAngle,
            final int arcAngle) {
        this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(final int x, final int y, final int width, final int height, final int startAngle,
            final int arcAngle) {
        this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawString(final String s, final int x, final int y) {
        this.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void blit(final int x, final int y, final int width, final int height, final int toX, final int toY) {
        this.graphics.copyArea(x, y, width, height, toX, toY, Graphics.TOP | Graphics.LEFT);
    }

    // The number is the sum of a Font face, style and size
    public void setFont(final int value) {
        // Face takes bits 0x60, style 0x07 and size 0x18, as MIDP's Font constants use them; 49 is
        // face 32 (monospace), style 1 (bold) and size 16 (large).
        this.font = Font.getFont(value & 0x60, value & 0x07, value & 0x18);
        this.graphics.setFont(this.font);
    }

    public int stringWidth(final String s) {
        return this.font.stringWidth(s);
    }

    public int fontHeight() {
        return this.font.getHeight();
    }

    public int screenWidth() {
        return this.image.getWidth();
    }

    public int screenHeight() {
        return this.image.getHeight();
    }

    // The keyState bit of a game action: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 0x10, GAME_A to GAME_D 0x20 to 0x100
    private int keyBit(final int code) {
        // getGameAction maps the device's key code to an action; any key without one yields 0,
        // which leaves keyState as it is.
        switch (this.getGameAction(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
            case GAME_A:
                return 0x20;
            case GAME_B:
                return 0x40;
            case GAME_C:
                return 0x80;
            case GAME_D:
                return 0x100;
            default:
                return 0;
        }
    }

    protected void keyPressed(final int code) {
        this.keyCode = code;
        // ORs the bit in, so several held actions add up: UP and FIRE together give 0x11.
        this.keyState |= this.keyBit(code);
    }

    protected void keyReleased(final int code) {
        if (code == this.keyCode) {
            this.keyCode = 0;
        }
        // Two held keys with the same game action share one bit, so releasing either clears it.
        this.keyState &= ~this.keyBit(code);
    }

    // Float numbers are held as the bits of an IEEE 754 single-precision float
    private static float f(final int value) {
        // The inverse of bits: an int from any float helper here reads back as the same float.
        return Float.intBitsToFloat(value);
    }

    private static int bits(final double value) {
        // Results of the double-valued Math functions are narrowed to float precision here.
        return Float.floatToIntBits((float) value);
    }

    public static int toInt(final int value) {
        // The cast truncates toward zero, so 2.75 gives 2 and -2.75 gives -2; NaN gives 0 and
        // out-of-range values clamp to the int limits.
        return (int) f(value);
    }

    public static int toFloat(final int value) {
        // Ints above 2^24 lose precision: 16777217 becomes 16777216.
        return bits(value);
    }

    public static int parseFloat(final String s) {
        return bits(Float.parseFloat(s));
    }

    public static String floatToString(final int value) {
        return Float.toString(f(value));
    }

    public static int compare(final int a, final int b) {
        // Any comparison with NaN is false, so NaN compares as 0 (equal) with everything; 0.0 and
        // -0.0 also compare equal.
        return f(a) < f(b) ? -1 : (f(a) > f(b) ? 1 : 0);
    }

    public static int add(final int a, final int b) {
        return bits(f(a) + f(b));
    }

    public static int subtract(final int a, final int b) {
        return bits(f(a) - f(b));
    }

    public static int negate(final int value) {
        return bits(-f(value));
    }

    public static int multiply(final int a, final int b) {
        return bits(f(a) * f(b));
    }

    public static int divide(final int a, final int b) {
        // Float division by zero yields the bits of infinity or NaN, not an exception.
        return bits(f(a) / f(b));
    }

    /**
     * Computed in double, then rounded to float.
     */
    public static int power(final int a, final int b) {
        return bits(Math.pow(f(a), f(b)));
    }

    public static int sqrt(final int value) {
        return bits(Math.sqrt(f(value)));
    }

    public static int log(final int value) {
        return bits(Math.log(f(value)));
    }

    public static int exp(final int value) {
        return bits(Math.exp(f(value)));
    }

    public static int sin(final int value) {
        return bits(Math.sin(f(value)));
    }

    public static int cos(final int value) {
        return bits(Math.cos(f(value)));
    }

    public static int tan(final int value) {
        return bits(Math.tan(f(value)));
    }

    public static int asin(final int value) {
        return bits(Math.asin(f(value)));
    }

    public static int acos(final int value) {
        return bits(Math.acos(f(value)));
    }

    public static int atan(final int value) {
        return bits(Math.atan(f(value)));
    }

    /**
     * The degrees take Math.toRadians before the sine; the inverse functions below convert their
     * radians back with Math.toDegrees.
     */
    public static int sinDegrees(final int value) {
        return bits(Math.sin(Math.toRadians(f(value))));
    }

    public static int cosDegrees(final int value) {
        return bits(Math.cos(Math.toRadians(f(value))));
    }

    public static int tanDegrees(final int value) {
        return bits(Math.tan(Math.toRadians(f(value))));
    }

    public static int asinDegrees(final int value) {
        return bits(Math.toDegrees(Math.asin(f(value))));
    }

    public static int acosDegrees(final int value) {
        return bits(Math.toDegrees(Math.acos(f(value))));
    }

    public static int atanDegrees(final int value) {
        return bits(Math.toDegrees(Math.atan(f(value))));
    }

    private static int datePart(final Date date, final int field) {
        // A new Calendar in the default time zone per call, so each field is read in local time.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static int year(final Date date) {
        return datePart(date, Calendar.YEAR);
    }

    public static int month(final Date date) {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January up to 12.
        return datePart(date, Calendar.MONTH) + 1;
    }

    public static int day(final Date date) {
        return datePart(date, Calendar.DAY_OF_MONTH);
    }

    public static int weekday(final Date date) {
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        return datePart(date, Calendar.DAY_OF_WEEK);
    }

    public static int hour(final Date date) {
        // HOUR_OF_DAY is the 24-hour clock, 0 to 23.
        return datePart(date, Calendar.HOUR_OF_DAY);
    }

    public static int minute(final Date date) {
        return datePart(date, Calendar.MINUTE);
    }

    public static int second(final Date date) {
        return datePart(date, Calendar.SECOND);
    }
}
