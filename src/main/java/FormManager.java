/*
 * Runs each screen statement on the program's own thread: it puts a high-level screen on
 * cpu.display and polls the static wait flag every 50 ms until cpu clears it. The answers come
 * back through cpu's fields: menuResult says which command or item ended the wait and textValue
 * holds entered text, and form stores the Form and its two Commands there as well. Afterwards the
 * canvas is made current and the caller blocks until the display shows it, so later drawing and
 * key reads meet a visible canvas. alert differs: it relies on Display's switch from an alert to
 * the next screen instead of the wait flag.
 */
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// INPUT and the form statements: each shows a screen, waits for the user's answer, then shows the canvas again
public class FormManager {
    /**
     * Volatile so the polling loop sees the change made on the event thread.
     */
    public static volatile boolean wait;
    private final cpu midlet;

    public FormManager(final cpu midlet) {
        this.midlet = midlet;
    }

    // Shows the screen until cpu.commandAction ends the wait, then the canvas again
    private void show(final Displayable screen) {
        // The listener is set before the screen is shown, so a command given as soon as it appears
        // still reaches cpu.
        screen.setCommandListener(this.midlet);
        // Set before setCurrent, so clearing it cannot happen before the wait begins.
        wait = true;
        cpu.display.setCurrent(screen);
        while (wait) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // An interrupt stops the wait and returns to the canvas with whatever the answer
                // fields hold.
                break;
            }
        }
        cpu.display.setCurrent(cpu.canvasScreen);
        // setCurrent takes effect later, so this blocks until the switch has really happened.
        waitForCanvas();
    }

    private static void waitForCanvas() {
        while (cpu.display.getCurrent() != cpu.canvasScreen) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private static Image image(final String name) {
        // An empty name means no image; any other name is an application resource, and a missing
        // one gives 4101.
        if (name.length() == 0) {
            return null;
        }
        try {
            return Image.createImage(name);
        } catch (IOException ex) {
            throw new ProgramError(4101);
        }
    }

    // A form with the title and the two commands; choosing the second accepts
    private Form form(final String title, final String first, final String second) {
        // Each call replaces cpu's form and both commands.
        this.midlet.programingForm = new Form(title);
        this.midlet.firstCommand = new Command(first, Command.BACK, 1);
        this.midlet.secondCommand = new Command(second, Command.OK, 1);
        this.midlet.programingForm.addCommand(this.midlet.firstCommand);
        this.midlet.programingForm.addCommand(this.midlet.secondCommand);
        return this.midlet.programingForm;
    }

    public String input(final String prompt) {
        // Starts empty and accepts any text of up to 256 characters.
        this.midlet.inputTextBox = new TextBox(prompt, "", 256, TextField.ANY);
        this.midlet.inputTextBox.addCommand(new Command("OK", Command.OK, 1));
        this.show(this.midlet.inputTextBox);
        this.midlet.textValue = this.midlet.inputTextBox.getString();
        return this.midlet.textValue;
    }

    public int menu(final String title, final String[] items) {
        this.midlet.programingList = new List(title, List.IMPLICIT, items, null);
        this.midlet.programingList.addCommand(new Command("Back", Command.BACK, 1));
        this.show(this.midlet.programingList);
        // Whatever cpu left in menuResult when the wait ended.
        return this.midlet.menuResult;
    }

    public void alert(final String title, final String text, final String image, final int type, final int timeout) {
        // The null at index 0 lets type numbers 1 to 5 index the array directly; any other number
        // gives an alert with no type.
        final AlertType[] types = {null, AlertType.ALARM, AlertType.CONFIRMATION, AlertType.ERROR, AlertType.INFO,
                AlertType.WARNING};
        final Alert alert = new Alert(title, text, image(image), type >= 1 && type <= 5 ? types[type] : null);
        // The timeout is in milliseconds; 0 or less keeps the alert until it is dismissed.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        // A switch to the canvas that is still queued (at the program's start) would replace the alert at once
        waitForCanvas();
        cpu.display.setCurrent(alert, cpu.canvasScreen);
        // Returns once the display shows the canvas again, after the alert.
        waitForCanvas();
    }

    public String editText(final String title, final String label, final String first, final String second,
            final String text, final int maxSize, final int constraints) {
        final TextField field = new TextField(label, text, maxSize, constraints);
        this.form(title, first, second).append(field);
        this.show(this.midlet.programingForm);
        // Any command but the accepting one returns null, keeping textValue unchanged.
        if (this.midlet.menuResult != 1) {
            return null;
        }
        this.midlet.textValue = field.getString();
        return this.midlet.textValue;
    }

    public int editNumber(final String title, final String label, final String first, final String second,
            final int value, final int maxSize, final int constraints) {
        // NUMERIC is always ORed in, so the field takes only an integer whatever else constraints
        // add.
        final TextField field = new TextField(label, Integer.toString(value), maxSize,
                TextField.NUMERIC | constraints);
        this.form(title, first, second).append(field);
        this.show(this.midlet.programingForm);
        if (this.midlet.menuResult != 1) {
            // On cancel the starting value comes back unchanged.
            return value;
        }
        return Integer.parseInt(field.getString());
    }

    public int choice(final String title, final String label, final String first, final String second,
            final String[] items, final int type) {
        final ChoiceGroup group = new ChoiceGroup(label, type, items, null);
        this.form(title, first, second).append(group);
        this.show(this.midlet.programingForm);
        if (this.midlet.menuResult != 1) {
            return -1;
        }
        // A single-choice group returns the selected index; a MULTIPLE group returns one bit per
        // ticked item, so items 0 and 2 give 1 + 4 = 5.
        if (type != ChoiceGroup.MULTIPLE) {
            return group.getSelectedIndex();
        }
        int selected = 0;
        for (int index = 0; index < items.length; index++) {
            if (group.isSelected(index)) {
                selected |= 1 << index;
            }
        }
        return selected;
    }

    public Date editDate(final String title, final String label, final String first, final String second,
            final Date date, final int mode) {
        final DateField field = new DateField(label, mode);
        field.setDate(date);
        this.form(title, first, second).append(field);
        this.show(this.midlet.programingForm);
        if (this.midlet.menuResult != 1) {
            // null on cancel, as in editText.
            return null;
        }
        return field.getDate();
    }

    public int ask(final String title, final String text, final String image, final String first,
            final String second) {
        final Form form = this.form(title, first, second);
        form.append(text);
        final Image picture = image(image);
        if (picture != null) {
            form.append(picture);
        }
        this.show(form);
        // Unlike the edit methods it returns menuResult as it stands, so the caller sees which
        // command ended the wait.
        return this.midlet.menuResult;
    }
}
