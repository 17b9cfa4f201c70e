/*
 * Turns BASIC text into the binary program format cpu reads: LEXEME splits each line, TOKENS maps
 * keywords and operators to numbers, literals and variables get prefix bytes, and a header lists
 * the variables. resource writes the file into the test classes directory, start launches cpu in
 * headless MicroEmulator or relaunches it there, finish polls until the MIDlet closes, and value
 * reads cpu's private static variable tables through reflection. A test calls start or run first
 * and reads variables afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: assembles program files from BASIC text, starts cpu in headless MicroEmulator
// with one as /Autorun.bas and reads the variables that it leaves.
// Keyword names are this helper's own; the file format knows only token numbers.
public class Basic {
    private static final Hashtable TOKENS = new Hashtable();
    /**
     * Alternatives are tried in order, so "<=" is taken before the single-character "<", and "1.5"
     * before the integer "1"; any other non-space character becomes a lexeme of its own.
     */
    private static final Pattern LEXEME =
            Pattern.compile("\"[^\"]*\"|\\d+\\.\\d*|\\d+|[A-Za-z][A-Za-z0-9]*[$#]?|<>|<=|>=|\\S");

    static {
        // Pairs of word and token number; "PRINT#" and "INPUT#" are found because a name may end
        // in '#'. 62, 123, 246 and 247 are absent because assemble chooses them from context.
        final String[] words = ("STOP 0 POP 1 RETURN 2 END 3 NEW 4 RUN 5 DIR 6 DEG 7 RAD 8 QUIT 9 GOTO 10 GOSUB 11"
                + " SLEEP 12 PRINT 13 REM 14 DIM 15 IF 16 THEN 17 CLS 18 PLOT 19 LINE 20 RECT 21 FILLRECT 22"
                + " ROUNDRECT 23 FILLROUNDRECT 24 ARC 25 FILLARC 26 DRAWSTRING 27 COLOR 28 BLIT 29 FOR 30 TO 31 STEP"
                + " 32 NEXT 33 INPUT 34 LOAD 37 DELETE 39 TRAP 41 OPEN 42 CLOSE 43 EOF 44 PUT 45 SEEK 46 GET 47 DATA"
                + " 48 RESTORE 49 READ 50 = 51 <> 52 < 53 <= 54 > 55 >= 56 ( 57 : 58 , 59 + 60 - 61 * 63 / 64 ^ 65"
                + " BITAND 66 BITOR 67 BITXOR 68 NOT 69 AND 70 OR 71 SCREENWIDTH 72 SCREENHEIGHT 73 ISCOLOR 74"
                + " NUMCOLORS 75 STRINGWIDTH 76 FONTHEIGHT 77 LEFT$ 78 MID$ 79 RIGHT$ 80 CHR$ 81 STR$ 82 LEN 83 ASC"
                + " 84 VAL 85 UP 86 DOWN 87 LEFT 88 RIGHT 89 FIRE 90 GAMEA 91 GAMEB 92 GAMEC 93 GAMED 94 DAYS 95"
                + " MILLISECONDS 96 YEAR 97 MONTH 98 DAY 99 WEEKDAY 100 HOUR 101 MINUTE 102 SECOND 103 RND 104 ERR"
                + " 105 MEM 106 MOD 107 EDITFORM 108 EDITNUMBER 109 CHOICE 110 EDITDATE 111 ASK 112 SQR 113 LOG 114"
                + " EXP 115 SIN 116 COS 117 TAN 118 ASIN 119 ACOS 120 ATAN 121 ABS 122 PRINT# 125 INPUT# 126 ) 127"
                + " GELGRAB 128 GELDRAW 129 GELLOAD 130 SPRITEMOVE 131 SPRITEHIT 132 DIR$ 133 PROPERTY$ 134"
                + " SPRITEGEL 135 SPRITEX 136 SPRITEY 137 PLAYWAV 138 PLAYTONE 139 INKEY 140 MENU 141 ALERT 142"
                + " SETFONT 143 MENUADD 144 MENUITEM$ 145 MENUREMOVE 146 CHAIN 147 UNCHAIN 148").split(" ");
        for (int i = 0; i < words.length; i += 2) {
            TOKENS.put(words[i], Integer.valueOf(words[i + 1]));
        }
    }

    // A program file: lines of "number statement[: statement]"; variables are declared in order of first use,
    // a name ending in $ is a string, in # a float, else an int
    public static byte[] assemble(final String... lines) throws IOException {
        final List names = new ArrayList();
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (int l = 0; l < lines.length; l++) {
            final Matcher m = LEXEME.matcher(lines[l]);
            // The first lexeme must be the line number.
            m.find();
            final int number = Integer.parseInt(m.group());
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            // valueEnded tells whether the last lexeme ended an operand, so that "-" after one is
            // subtraction (61) and otherwise negation (62).
            boolean valueEnded = false;
            // The token that replaces the statement's next "=", or 0.
            int assignment = 0;
            boolean statementStart = true;
            while (m.find()) {
                final String word = m.group();
                final Integer token = (Integer) TOKENS.get(word);
                // REM (14) and DATA (48) keep the rest of the line as raw text: the token, one
                // length byte, then its ISO-8859-1 bytes, and the line's scan ends.
                if (token != null && (token.intValue() == 14 || token.intValue() == 48)) {
                    final String rest = lines[l].substring(m.end()).trim();
                    line.write(token.intValue());
                    line.write(rest.length());
                    line.write(rest.getBytes("ISO-8859-1"));
                    break;
                }
                if (word.charAt(0) == '"') {
                    // 253, the length, then the bytes between the quotes: "hi" with its quotes
                    // becomes 253, 2, 'h', 'i'.
                    line.write(253);
                    line.write(word.length() - 2);
                    line.write(word.substring(1, word.length() - 1).getBytes("ISO-8859-1"));
                    valueEnded = true;
                } else if (Character.isDigit(word.charAt(0))) {
                    final boolean isFloat = word.indexOf('.') >= 0;
                    final int value = isFloat ? Float.floatToIntBits(Float.parseFloat(word)) : Integer.parseInt(word);
                    // A float always takes four bytes after 254; an integer takes one byte after
                    // 249 up to 255, two after 250 up to 65535, else four after 251, so 300
                    // becomes 250, 0x01, 0x2C. A minus sign is a token of its own, so literals
                    // here are never negative.
                    final int bytes = isFloat || value > 0xffff ? 4 : (value > 0xff ? 2 : 1);
                    line.write(isFloat ? 254 : (bytes == 1 ? 249 : (bytes == 2 ? 250 : 251)));
                    for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
                        line.write(value >> shift);
                    }
                    valueEnded = true;
                } else if (token == null) {
                    if (!names.contains(word)) {
                        names.add(word);
                    }
                    // 252 followed by the variable's index in first-use order.
                    line.write(252);
                    line.write(names.indexOf(word));
                    // 247 is added only when "(" follows the name directly, with no space.
                    if (lines[l].startsWith("(", m.end())) {
                        line.write(247);
                    }
                    // A variable starting a statement makes its "=" an assignment, token 246.
                    if (statementStart) {
                        assignment = 246;
                    }
                    valueEnded = true;
                } else {
                    int t = token.intValue();
                    if (t == 61 && !valueEnded) {
                        t = 62;
                    } else if (t == 51 && assignment != 0) {
                        t = assignment;
                        assignment = 0;
                    } else if (t == 30 && statementStart) {
                        assignment = 123;
                    }
                    line.write(t);
                    // Only ")" ends an operand among tokens; after any other, "-" is negation.
                    valueEnded = t == 127;
                    // ":" and THEN begin a new statement.
                    statementStart = t == 58 || t == 17;
                    // Skips the reset below, which only literals and variables reach.
                    continue;
                }
                statementStart = false;
            }
            // 255 ends the line, whose record is then the line number in two bytes, a length byte
            // counting itself and those two, and the line bytes: ten line bytes give length 13.
            line.write(255);
            code.write(number >> 8);
            code.write(number);
            code.write(line.size() + 3);
            line.writeTo(code);
        }
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(file);
        // A fixed first int, the variable count, each name with a type byte (2 string, 1 float, 0
        // int), then the code's byte count and the code.
        out.writeInt(0x4D420001);
        out.writeShort(names.size());
        for (int i = 0; i < names.size(); i++) {
            final String name = (String) names.get(i);
            out.writeUTF(name);
            out.writeByte(name.endsWith("$") ? 2 : (name.endsWith("#") ? 1 : 0));
        }
        out.writeShort(code.size());
        code.writeTo(out);
        return file.toByteArray();
    }

    // Makes the program a resource of the MIDlet (no lines: removes it)
    public static void resource(final String name, final String... lines) throws Exception {
        // The directory the test classes were loaded from, where cpu, loaded by the system class
        // loader, finds its resources.
        final File classes = new File(Basic.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final File file = new File(classes, name);
        // Deleted first, so calling with no lines leaves no file.
        file.delete();
        if (lines.length > 0) {
            final FileOutputStream out = new FileOutputStream(file);
            out.write(assemble(lines));
            out.close();
        }
    }

    // Starts cpu as MicroEmulator's headless mode does, with the program as /Autorun.bas (no lines: none)
    public static cpu start(final String... lines) throws Exception {
        resource("Autorun.bas", lines);
        // The first call boots the emulator with the system class loader and cpu as the MIDlet;
        // later calls reuse it.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "cpu"});
        } else {
            // Starts it again in the same emulator, whose record stores stay
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // cpu's static "instance" field, read by reflection.
        return (cpu) field("instance");
    }

    // Waits until the MIDlet closes, at its program's end
    public static void finish(final cpu midlet) throws Exception {
        // Polls every 10 ms, 500 times, about five seconds, before failing.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            if (i == 500) {
                throw new AssertionError("the program did not end");
            }
            Thread.sleep(10);
        }
    }

    public static void run(final String... lines) throws Exception {
        finish(start(lines));
    }

    // The host's side of the running MIDlet's display: keys and commands go through it
    public static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Object field(final String name) throws Exception {
        final Field field = cpu.class.getDeclaredField(name);
        field.setAccessible(true);
        // null as the object, because the field is static.
        return field.get(null);
    }

    public static Object value(final String name) throws Exception {
        // variableNames and variableValues are parallel; each value is an array whose element 0 is
        // read, an int[] for ints and for floats stored as their bits, else a String[].
        final String[] names = (String[]) field("variableNames");
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                final Object values = ((Object[]) field("variableValues"))[i];
                return values instanceof int[] ? (Object) Integer.valueOf(((int[]) values)[0])
                        : ((String[]) values)[0];
            }
        }
        throw new AssertionError("no variable " + name);
    }

    public static int intValue(final String name) throws Exception {
        return ((Integer) value(name)).intValue();
    }

    public static float floatValue(final String name) throws Exception {
        // Float variables are held as their bit patterns, so the int read back is turned into a
        // float here.
        return Float.intBitsToFloat(intValue(name));
    }

    // Whether a pixel of the area of the screen's image is not of that colour
    public static boolean off(final int x, final int y, final int w, final int h, final int rgb) {
        final int[] p = new int[w * h];
        // getRGB gives ARGB ints, w per row, starting at x, y.
        cpu.canvasScreen.image.getRGB(p, 0, w, x, y, w, h);
        // The mask drops the alpha byte so only red, green and blue are compared.
        return IntStream.of(p).anyMatch(v -> (v & 0xffffff) != rgb);
    }
}
