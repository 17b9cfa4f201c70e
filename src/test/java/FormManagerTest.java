/*
 * Drives the BASIC form commands on the emulated display. A program started with Basic.start puts
 * up a screen; screen waits for it, the test fills in its item, press sends a command to it, and
 * end waits for the canvas again, finishes the program and checks the variables. screen records
 * what it returns in last, and press targets last. Each press must therefore follow a screen or
 * item call, and a screen of the same type counts as new only if it is another object.
 */
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class FormManagerTest {
    /**
     * This is the common argument start: title "T", label "L", and the "No" and "Yes" commands
     * that press uses.
     */
    private static final String F = "(\"T\", \"L\", \"No\", \"Yes\", ";
    private static Displayable last;

    // Waits until a new screen of that type is shown, or the canvas (null)
    private static Displayable screen(Class type) throws Exception {
        // Polls 100 times at 20 ms, about two seconds, then fails naming the type awaited.
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            Displayable shown = cpu.display.getCurrent();
            if (type == null ? shown == cpu.canvasScreen : type.isInstance(shown) && shown != last) {
                return last = shown;
            }
        }
        throw new AssertionError(type);
    }

    private static Item item() throws Exception {
        return ((Form) screen(Form.class)).get(0);
    }

    // Gives the screen its command with that label (null: SELECT) as the host does
    private static void press(String label) {
        // The last command whose label matches wins. A null label never matches, so the list's
        // SELECT_COMMAND is sent instead.
        Command command = List.SELECT_COMMAND;
        for (Object ui : Basic.host().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            command = c.getLabel().equals(label) ? c : command;
        }
        Basic.host().commandAction(command, last);
    }

    // The program ended, the canvas is back, the variables A, B... hold the values
    private static void end(cpu p, int... values) throws Exception {
        screen(null);
        Basic.finish(p);
        for (int i = 0; i < values.length; i++) {
            // Index 0 checks A, index 1 checks B, and so on.
            assertEquals(values[i], Basic.intValue("" + (char) ('A' + i)));
        }
    }

    @Test
    public void input() throws Exception {
        cpu p = Basic.start("10 INPUT \"Age?\", A: INPUT \"x\", B#: INPUT \"s\", S$");
        // "12.7" typed into the integer A is expected to give 12.
        for (String typed : new String[] {"12.7", "2.5", "a b"}) {
            ((TextBox) screen(TextBox.class)).setString(typed);
            press("OK");
        }
        end(p, 12);
        assertEquals(2.5f, Basic.floatValue("B#"), 0);
        assertEquals("a b", Basic.value("S$"));
    }

    // A timed alert ends by itself; one with timeout 0 (here right after a form) stays until dismissed
    @Test
    public void alert() throws Exception {
        long start = System.currentTimeMillis();
        cpu p = Basic.start("10 ALERT \"T\", \"a\", \"\", 4, 200: INPUT \"x\", S$",
                "20 ALERT \"T\", \"b\", \"\", 3, 0");
        assertEquals(AlertType.INFO, ((Alert) screen(Alert.class)).getType());
        screen(TextBox.class);
        // The TextBox appears only after the timed alert has lasted its 200 ms.
        assertTrue(System.currentTimeMillis() - start >= 200);
        press("OK");
        screen(Alert.class);
        Thread.sleep(300);
        // 300 ms later the alert with timeout 0 is still up and the program has not ended.
        assertSame(p, MIDletBridge.getCurrentMIDlet());
        press("OK");
        end(p);
    }

    @Test
    public void menuAndAsk() throws Exception {
        String ask = "ASK(\"T\", \"Sure?\", \"\", \"No\", \"Yes\")";
        // A: SELECT on index 1 gives 1. B: "Back" on the second menu gives -1. ASK gives 1 for
        // "Yes" and -1 for "No".
        cpu p = Basic.start("10 A = MENU(\"M\", \"a\", \"b\"): B = MENU(\"M\", \"a\")",
                "20 C = " + ask + ": D = " + ask);
        ((List) screen(List.class)).setSelectedIndex(1, true);
        press(null);
        screen(List.class);
        press("Back");
        assertEquals("Sure?", ((StringItem) item()).getText());
        press("Yes");
        item();
        press("No");
        end(p, 1, -1, 1, -1);
    }

    // The field holds the text or number given; "No" leaves the variable
    @Test
    public void editTextAndNumber() throws Exception {
        // The end values show EDITFORM giving 3 on "Yes" with "xyz" and -1 on "No". EDITNUMBER
        // gives the typed 42, or on "No" the 5 it was given. The second form shows "xyz" because
        // the first "Yes" stored it in S$.
        cpu p = Basic.start("10 S$ = \"ab\": A = EDITFORM" + F + "S$, 9, 0): B = EDITFORM" + F + "S$, 9, 0)",
                "20 C = EDITNUMBER" + F + "5, 6, 0): D = EDITNUMBER" + F + "5, 6, 0)");
        String[] shown = {"ab", "xyz", "5", "5"};
        String[] typed = {"xyz", "q", "42", "9"};
        for (int i = 0; i < 4; i++) {
            TextField field = (TextField) item();
            assertEquals(shown[i], field.getString());
            field.setString(typed[i]);
            press(i % 2 == 0 ? "Yes" : "No");
        }
        end(p, 3, -1, 42, 5);
        assertEquals("xyz", Basic.value("S$"));
    }

    // MULTIPLE gives the sum of 2^index; D(0) holds days, D(1) ms
    @Test
    public void choiceAndDate() throws Exception {
        // The last CHOICE argument is the list type. With 2, a and b together give 1 + 2 = 3. With
        // 1, picking index 1 gives 1. The third is declined, giving -1.
        cpu p = Basic.start("10 DIM I$(2): I$(0) = \"a\": I$(1) = \"b\"",
                "20 A = CHOICE" + F + "I$, 2): B = CHOICE" + F + "I$, 1): C = CHOICE" + F + "I$, 4)",
                "30 DIM D(2): D(0) = 100: D(1) = 3600000: E = EDITDATE" + F + "D, 3): F = EDITDATE" + F + "D, 3)",
                "40 G = D(1)");
        ((ChoiceGroup) item()).setSelectedFlags(new boolean[] {true, true});
        press("Yes");
        ((ChoiceGroup) item()).setSelectedIndex(1, true);
        press("Yes");
        item();
        press("No");
        DateField field = (DateField) item();
        // The field starts at D(0) = 100 days plus D(1) = 3600000 ms.
        assertEquals(100 * 86400000L + 3600000, field.getDate().getTime());
        field.setDate(new Date(200 * 86400000L + 7200000));
        press("Yes");
        ((DateField) item()).setDate(new Date(0));
        press("No");
        // E = 200 days is taken from the date set on "Yes". G = 7200000 shows that "No" left D(1)
        // as that "Yes" set it.
        end(p, 3, 1, -1, 200, 1, -1, 7200000);
    }
}
