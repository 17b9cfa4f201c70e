/*
 * Loads a tokenised, line-numbered program into a byte buffer and interprets it inside a MIDlet:
 * the constructor sizes the buffer and loads an optional bundled program, and run() executes a
 * one-statement boot line that jumps into it. runCode walks the code line by line, pushing
 * literals and variable references onto a typed value stack and sending each operator opcode
 * through pushOperator. pushOperator uses the arrival and stacked priorities in opcodeInfo to hold
 * operators back until their operands are ready, then calls execute. execute pops its arguments,
 * performs one statement or function (drawing, arithmetic, strings, files, forms, sprites, sound,
 * menus) and pushes any result. Loops, calls and chained programs keep their return state on
 * controlStack, and all interpreter state lives in static fields shared by these methods.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class cpu extends MIDlet implements Runnable, CommandListener {
    private Thread thread;
    /**
     * Shared drawing and printing target; the constructor makes this MIDlet its command listener,
     * so commands added by menuAdd arrive in commandAction.
     */
    public static CanvasScreen canvasScreen;
    public static Display display;
    /**
     * Passed unchanged as the last argument of every canvasScreen.print call made by the
     * interpreter.
     */
    public static boolean printFlag;
    public Form programingForm;
    /**
     * Written by commandAction: 1 or -1 for the programming form, the selected index or -1 for the
     * programming list.
     */
    public int menuResult;
    public Command firstCommand;
    public Command secondCommand;
    public String textValue;
    public static FormManager FRM;
    /**
     * True only when the FileIO class was found at construction; runCode checks it before calling
     * IO.closeAll at the end of a run.
     */
    public static boolean ioFlag;
    public static FileIO IO;
    public static SpriteManager SPR;
    /**
     * Maps a menu label to the Command created for it, so menuAdd adds each label at most once and
     * menuRemove can find the command again.
     */
    private static Hashtable menuCommands = new Hashtable();
    /**
     * The latest command from the canvas, held until menuItem reads and clears it; a newer command
     * overwrites an unread one.
     */
    private static Command lastCommand;
    /**
     * Set by the constructor so the static menuAdd can register this MIDlet as the listener again
     * after adding a command.
     */
    private static cpu instance;
    public TextBox inputTextBox;
    private static Random random = new Random();
    private static Runtime runtime = Runtime.getRuntime();
    /**
     * Scratch code that run() fills with a single boot line; only the first five bytes are used.
     */
    private static byte[] bootCode = new byte[256];
    /**
     * Stays null, with programCapacity 0, when no bundled program resource exists, because the
     * constructor allocates the buffer only in that branch.
     */
    private static byte[] program = null;
    private static int programCapacity = 0;
    /**
     * Bytes of program in use; loadProgram refuses any length above programCapacity, and
     * clearProgram sets it back to 0.
     */
    private static int programLength = 0;
    /**
     * Selects the degree variants of the trigonometric functions; runCode resets it to false at
     * each start, opcodes 7 and 8 set and clear it.
     */
    private static boolean degreeMode = false;
    /**
     * Set by opcode 32 so the next opcode 30 pops an extra step value; opcode 30 clears it again
     * and otherwise uses a step of 1.
     */
    private static boolean hasStep = false;
    /**
     * Parallel tables indexed by variable number 0-255: name, type (0 whole numbers, 1 values
     * handled by CanvasScreen's float helpers, 2 strings) and value. Every value is an array,
     * int[] for types 0 and 1 and String[] for type 2, so a plain variable is element 0.
     */
    private static int variableCount;
    private static String[] variableNames = new String[256];
    private static byte[] variableTypes = new byte[256];
    private static Object[] variableValues = new Object[256];
    /**
     * Listing kept between calls of opcode 133, so a call with an empty pattern returns the next
     * name of the previous listing.
     */
    private static Enumeration dirEnumeration;
    // Per opcode: bits 12-15 hold the priority on arrival, bits 8-11 the priority kept on the operator stack
    private static final char[] opcodeInfo = {
        0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, // 0-9
        0xf100, 0xf100, 0xf100, 0xf100, 0x0000, 0xf100, 0xf100, 0x1100, 0xf100, 0xf100, // 10-19
        0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, // 20-29
        0xf100, 0x4300, 0x4300, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, // 30-39
        0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0xf100, 0x0000, 0xf100, // 40-49
        0xf100, 0x7700, 0x7700, 0x7700, 0x7700, 0x7700, 0x7700, 0xf300, 0x0f00, 0x4300, // 50-59
        0x9900, 0x9900, 0xfb00, 0xaa00, 0xaa00, 0xcc00, 0x8800, 0x8800, 0x8800, 0xf600, // 60-69
        0x5500, 0x4400, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, // 70-79
        0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, // 80-89
        0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, // 90-99
        0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, // 100-109
        0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, // 110-119
        0xf200, 0xf200, 0xf200, 0x4300, 0xf100, 0xf100, 0xf100, 0x2000, 0xf100, 0xf100, // 120-129
        0xf100, 0xf100, 0xf200, 0xf200, 0xf200, 0xf100, 0xf200, 0xf200, 0xf100, 0xf100, // 130-139
        0xf200, 0xf200, 0xf100, 0xf100, 0xf100, 0xf200, 0xf100, 0xf100, 0xf100 // 140-148
    };
    /**
     * Value stack as four parallel arrays of 256 entries. An entry with isVariable 1 holds a
     * reference packed as element << 8 | variable index instead of a value, and the pop methods
     * resolve it only when it is consumed.
     */
    private static int[] stackValues = new int[256];
    private static Object[] stackObjects = new Object[256];
    private static byte[] stackTypes = new byte[256];
    private static byte[] stackIsVariable = new byte[256];
    /**
     * Index of the top entry; -1 means the stack is empty. runCode resets it at start and when an
     * error handler takes over.
     */
    private static int stackTop = -1;
    /**
     * Pending operator opcodes, each with the priority it keeps while stacked; pushOperator pops
     * and executes them.
     */
    private static int[] operatorStack = new int[256];
    private static int[] operatorPriorities = new int[256];
    private static int operatorTop = -1;
    /**
     * Return state as boxed objects, each frame ending in a tag: tag 0 sits over code, codeLength,
     * pc and lineEnd (five slots); tag 1 sits over those four plus variable index, limit and step
     * (eight slots).
     */
    private static Object[] controlStack = new Object[256];
    private static int controlTop = -1;
    /**
     * Number of separators (opcode 59) seen in the current argument list; opcode 57 turns it into
     * lastArgCount by adding one, and functions check lastArgCount before popping.
     */
    private static int argCount = 0;
    private static int lastArgCount = 0;
    /**
     * Details of the entry last popped; popString returns the string through poppedObject after
     * resolving a variable reference.
     */
    private static Object poppedObject;
    private static byte poppedType;
    private static byte poppedIsVariable;
    /**
     * Set by opcode 0; runCode checks it before every opcode and returns at once, closing IO when
     * ioFlag is set.
     */
    private static boolean stopRequested;
    /**
     * The code array being run, its length, the offset of the next byte (pc) and the offset where
     * the current line ends. Jumps set pc and lineEnd to the same value, which ends the inner loop
     * of runCode so the next line header is read at pc.
     */
    private static byte[] code;
    private static int codeLength;
    private static int pc;
    private static int lineEnd;
    /**
     * Offset of the line to resume at after a ProgramError, or -1. runCode sets it back to -1 when
     * it jumps there, so a handler catches one error until opcode 41 sets it again.
     */
    private static int errorHandler;
    /**
     * Code of the last error caught by a handler; opcode 105 pushes it, and runCode resets it to 0
     * at start.
     */
    private static int errorCode;
    /**
     * Reader position for opcode 50: dataLine is the offset of the current data line, dataPos and
     * dataEnd offsets within it. Both at -1 mean no data line has been entered yet.
     */
    private static int dataLine;
    private static int dataPos;
    private static int dataEnd;
    public List programingList;
    /**
     * Control-stack index of the call frame opcode 147 pushed before chaining; opcode 148 reads
     * that frame back through it.
     */
    private static int savedControlTop;

    /**
     * Rendering restarts on every resume, but the interpreter thread is created only while thread
     * is null, so a resume does not start a second interpreter.
     */
    public void startApp() {
        canvasScreen.startRendering();
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void pauseApp() {
        canvasScreen.stopRendering();
    }

    /**
     * Also called by run() once runCode returns, so the end of the interpreted program ends the
     * MIDlet.
     */
    public void destroyApp(final boolean unconditional) {
        canvasScreen.stopRendering();
        this.thread = null;
        super.notifyDestroyed();
    }

    /**
     * Builds the display and canvas, creates each optional module whose class is available, and
     * loads a bundled program resource when one exists before the canvas is shown.
     */
    public cpu() {
        cpu.instance = this;
        this.thread = null;
        cpu.printFlag = false;
        this.programingForm = null;
        this.menuResult = 0;
        this.firstCommand = null;
        this.secondCommand = null;
        this.textValue = "";
        cpu.display = Display.getDisplay(this);
        cpu.canvasScreen = new CanvasScreen();
        cpu.canvasScreen.setCommandListener(this);
        // Optional modules are created only when their class can be found
        try {
            // Class.forName throws instead of returning null, so reaching the body means the class
            // was found; a missing class leaves the field null.
            if (Class.forName("FormManager") != null) {
                cpu.FRM = new FormManager(this);
            }
        } catch (ClassNotFoundException ex) {
        }
        try {
            if (Class.forName("FileIO") != null) {
                cpu.ioFlag = true;
                cpu.IO = new FileIO(this);
            }
        } catch (ClassNotFoundException ex) {
        }
        try {
            if (Class.forName("SpriteManager") != null) {
                cpu.SPR = new SpriteManager(cpu.canvasScreen);
            }
        } catch (ClassNotFoundException ex) {
        }
        // Without this resource the program buffer is never allocated, and the boot line then runs
        // an empty program.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/Autorun.bas");
        if (resourceAsStream != null) {
            try {
                // Allocates the largest program buffer that fits, stepping down by 256 bytes
                int size = 16384;
                while (cpu.program == null) {
                    try {
                        cpu.program = new byte[size];
                        cpu.programCapacity = size;
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // Each failed allocation tries 256 bytes less: 16384, then 16128, then
                        // 15872, and so on. Reaching 0 rethrows the OutOfMemoryError, which the
                        // surrounding catch swallows.
                        size -= 256;
                        if (size <= 0) {
                            throw outOfMemoryError;
                        }
                    }
                }
                // Any failure inside loadProgram, including a rejected header, is swallowed by the
                // catch below, so the canvas is still shown with whatever was read.
                loadProgram(new DataInputStream(resourceAsStream));
            } catch (Throwable t) {
            }
            // Closed whether or not loading succeeded; a close failure is ignored.
            try {
                resourceAsStream.close();
            } catch (IOException ex) {
            }
        }
        cpu.display.setCurrent(cpu.canvasScreen);
    }

    /**
     * Routes a command by the screen it came from. The text box, programming form and programming
     * list each record a result and clear FormManager.wait; any other screen, in practice the
     * canvas, has its command kept for menuItem.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (this.inputTextBox != null && displayable == this.inputTextBox) {
            FormManager.wait = false;
            return;
        }
        if (this.programingForm != null && displayable == this.programingForm) {
            // Only secondCommand counts as acceptance (1); every other command on the form gives
            // -1.
            this.menuResult = ((command == this.secondCommand) ? 1 : -1);
            FormManager.wait = false;
            return;
        }
        if (this.programingList != null && displayable == this.programingList) {
            if (command == List.SELECT_COMMAND) {
                this.menuResult = this.programingList.getSelectedIndex();
            } else {
                this.menuResult = -1;
            }
            FormManager.wait = false;
            return;
        }
        // Replaces any command menuItem has not read yet, so only the latest one is reported.
        cpu.lastCommand = command;
    }

    public void run() {
        // A one-line bootstrap whose only statement is opcode 5 (start the loaded program)
        cpu.bootCode[2] = 5;
        // Byte 2 is the line length, which makes runCode compute lineEnd 5; bytes 0 and 1 stay 0
        // as the line number.
        cpu.bootCode[3] = 5;
        // Opcode 255 (stored as the byte -1) ends the statement: its arrival priority 0 flushes
        // the stacked opcode 5, which switches code to program and sets pc and lineEnd to 0. The
        // boot line then ends and the outer loop of runCode continues at the first line of the
        // loaded program.
        cpu.bootCode[4] = -1;
        runCode(cpu.bootCode, 5);
        // runCode returns when the program stops, runs off its end or meets an error with no
        // handler.
        this.destroyApp(false);
    }

    /**
     * Reads a program image: a magic int, a signed short variable count, then a name and type byte
     * per variable, then a signed short code length and the code bytes. Each variable gets a
     * one-element value array of its type.
     */
    public static void loadProgram(final DataInput dataInput) {
        try {
            // Any other leading int throws 4102 before anything has been changed.
            if (dataInput.readInt() == 1296171009) {
                // readShort is signed, so a count read as negative makes the loop read no entries.
                cpu.variableCount = dataInput.readShort();
                for (int i = 0; i < cpu.variableCount; ++i) {
                    cpu.variableNames[i] = dataInput.readUTF();
                    cpu.variableTypes[i] = dataInput.readByte();
                    // Types 0 and 1 both get int arrays and type 2 a String array; an unknown type
                    // throws -1 after the earlier entries have already been replaced.
                    switch (cpu.variableTypes[i]) {
                        case 2: {
                            cpu.variableValues[i] = new String[1];
                            continue;
                        }
                        case 0:
                        case 1: {
                            cpu.variableValues[i] = new int[1];
                            continue;
                        }
                        default: {
                            throw new ProgramError(-1);
                        }
                    }
                }
                // A length above programCapacity throws 23 before the buffer is touched, but the
                // variable table is already replaced. With no buffer allocated, capacity is 0, so
                // any positive length is refused.
                cpu.programLength = dataInput.readShort();
                if (cpu.programLength > cpu.programCapacity) {
                    throw new ProgramError(23);
                }
                dataInput.readFully(cpu.program, 0, cpu.programLength);
            } else {
                throw new ProgramError(4102);
            }
        } catch (IOException ex) {
            // Stream failures, including running out of data, all become error 4101.
            throw new ProgramError(4101);
        }
    }

    // Returns the offset of the line with the given number, or -1; lines are sorted by number
    private static int findLine(final int lineNumber, final byte[] array, final int length) {
        int step;
        for (int i = 0; i < length; i += step) {
            // The line number is the first two header bytes, high byte first.
            final int current = ((array[i] & 0xFF) << 8) + (array[i + 1] & 0xFF);
            step = (array[i + 2] & 0xFF);
            if (lineNumber == current) {
                return i;
            }
            if (current > lineNumber) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Forgets the program and variable table by zeroing their length and count and dropping the
     * names and values; the type bytes stay until loadProgram writes new ones.
     */
    public static void clearProgram() {
        cpu.programLength = 0;
        cpu.variableCount = 0;
        for (int i = 0; i < cpu.variableNames.length; ++i) {
            cpu.variableNames[i] = null;
            cpu.variableValues[i] = null;
        }
    }

    /**
     * Stores one typed entry above the current top. Past 256 live entries the array store throws,
     * which runCode treats like any other exception and ends the run.
     */
    private static void push(final int value, final Object object, final byte type, final byte isVariable) {
        ++cpu.stackTop;
        cpu.stackValues[cpu.stackTop] = value;
        cpu.stackObjects[cpu.stackTop] = object;
        cpu.stackTypes[cpu.stackTop] = type;
        cpu.stackIsVariable[cpu.stackTop] = isVariable;
    }

    private static void push(final int value) {
        push(value, null, (byte)0, (byte)0);
    }

    /**
     * Pushes a type-1 value whose bits come from CanvasScreen's float helpers.
     */
    private static void pushFloat(final int value) {
        push(value, null, (byte)1, (byte)0);
    }

    private static void push(final String s) {
        push(0, s, (byte)2, (byte)0);
    }

    /**
     * Pops a value as a whole number. A variable reference is read through the variable table
     * first, type-1 values are converted with CanvasScreen.toInt, and a string throws 6.
     */
    private static int popInt() {
        final int n = cpu.stackValues[cpu.stackTop];
        cpu.poppedObject = cpu.stackObjects[cpu.stackTop];
        cpu.poppedType = cpu.stackTypes[cpu.stackTop];
        cpu.poppedIsVariable = cpu.stackIsVariable[cpu.stackTop];
        --cpu.stackTop;
        if (cpu.poppedType == 2) {
            throw new ProgramError(6);
        }
        int value;
        if (cpu.poppedIsVariable == 1) {
            // The low byte picks the variable and the upper 24 bits the element: 0x0503 reads
            // element 5 of variable 3.
            value = ((int[])cpu.variableValues[n & 0xFF])[n >> 8 & 0xFFFFFF];
        } else {
            value = n;
        }
        if (cpu.poppedType == 1) {
            return CanvasScreen.toInt(value);
        }
        // Types other than 0, 1 and 2 are refused here with 60.
        if (cpu.poppedType != 0) {
            throw new ProgramError(60);
        }
        return value;
    }

    /**
     * Counterpart of popInt returning a type-1 value; type-0 numbers go through
     * CanvasScreen.toFloat, so mixed arithmetic works on one representation.
     */
    private static int popFloat() {
        final int n = cpu.stackValues[cpu.stackTop];
        cpu.poppedObject = cpu.stackObjects[cpu.stackTop];
        cpu.poppedType = cpu.stackTypes[cpu.stackTop];
        cpu.poppedIsVariable = cpu.stackIsVariable[cpu.stackTop];
        --cpu.stackTop;
        if (cpu.poppedType == 2) {
            throw new ProgramError(6);
        }
        int value;
        if (cpu.poppedIsVariable == 1) {
            value = ((int[])cpu.variableValues[n & 0xFF])[n >> 8 & 0xFFFFFF];
        } else {
            value = n;
        }
        if (cpu.poppedType == 0) {
            return CanvasScreen.toFloat(value);
        }
        if (cpu.poppedType == 1) {
            return value;
        }
        throw new ProgramError(6);
    }

    /**
     * Accepts only type-2 entries and throws 6 for numbers.
     */
    private static String popString() {
        final int n = cpu.stackValues[cpu.stackTop];
        cpu.poppedObject = cpu.stackObjects[cpu.stackTop];
        cpu.poppedType = cpu.stackTypes[cpu.stackTop];
        cpu.poppedIsVariable = cpu.stackIsVariable[cpu.stackTop];
        --cpu.stackTop;
        if (cpu.poppedType != 2) {
            throw new ProgramError(6);
        }
        // A variable reference is replaced by the stored element, which is null for an element
        // never assigned.
        if (cpu.poppedIsVariable == 1) {
            cpu.poppedObject = ((String[])cpu.variableValues[n & 0xFF])[n >> 8 & 0xFFFFFF];
        }
        return (String)cpu.poppedObject;
    }

    /**
     * Reads the type of the entry depth places below the top without popping, letting an operator
     * choose int, float or string handling before it pops anything.
     */
    private static int peekType(final int depth) {
        return cpu.stackTypes[cpu.stackTop - depth];
    }

    // Pops a variable reference: bits 0-7 are the variable index, the upper bits the element index
    private static int popVariable() {
        if (cpu.stackTop == -1) {
            throw new ProgramError(-1);
        }
        final int n = cpu.stackValues[cpu.stackTop];
        final byte type = cpu.stackTypes[cpu.stackTop];
        final byte isVariable = cpu.stackIsVariable[cpu.stackTop];
        --cpu.stackTop;
        if (isVariable != 1) {
            throw new ProgramError(-1);
        }
        // The reference must carry the variable's own type, as set when opcode 252 or 247 pushed
        // it.
        if (type != cpu.variableTypes[n & 0xFF]) {
            throw new ProgramError(-1);
        }
        return n;
    }

    /**
     * Runs one opcode against the shared stacks. Arguments were pushed in written order, so each
     * case pops them last first; functions check lastArgCount first and push exactly one result.
     */
    private static void execute(final int op) {
        switch (op) {
            case 0:
                stopRequested = true;
                return;
            // Opcode 1 discards the top frame of either kind. Opcode 2 discards loop frames until
            // it meets a call frame and restores code, codeLength, pc and lineEnd from it. An
            // empty control stack gives error 1.
            case 1:
            case 2:
                // Control frames end in a tag: 0 for a saved call frame, 1 for a loop frame
                while (controlTop >= 0) {
                    int tag = ((Integer) controlStack[controlTop--]).intValue();
                    if (tag == 0) {
                        if (op == 2) {
                            lineEnd = (Integer) controlStack[controlTop--];
                            pc = (Integer) controlStack[controlTop--];
                            codeLength = (Integer) controlStack[controlTop--];
                            code = (byte[]) controlStack[controlTop--];
                            return;
                        }
                        // Opcode 1 only discards the call frame's four saved values without
                        // resuming there.
                        controlTop--;
                        controlTop--;
                        controlTop--;
                        controlTop--;
                        return;
                    }
                    if (tag != 1) {
                        throw new ProgramError(-1);
                    }
                    // A loop frame holds seven values below its tag.
                    controlTop--;
                    controlTop--;
                    controlTop--;
                    controlTop--;
                    controlTop--;
                    controlTop--;
                    controlTop--;
                    if (op == 1) {
                        return;
                    }
                }
                throw new ProgramError(1);
            // Setting pc and lineEnd to codeLength ends both the current line and the outer loop
            // of runCode.
            case 3:
                pc = codeLength;
                lineEnd = codeLength;
                return;
            // Same ending as opcode 3, after the program and variable table have been cleared.
            case 4:
                clearProgram();
                pc = codeLength;
                lineEnd = codeLength;
                return;
            // Starts the loaded program from its first byte; lineEnd 0 ends the current line at
            // once, so runCode reads the first header of program next.
            case 5:
                code = program;
                codeLength = programLength;
                pc = 0;
                lineEnd = 0;
                return;
            // Prints each name FileIO.list returns for "*" on its own line; a null result prints
            // nothing.
            case 6:
                {
                    Enumeration enumeration = FileIO.list("*");
                    if (enumeration != null) {
                        while (enumeration.hasMoreElements()) {
                            canvasScreen.print(enumeration.nextElement() + "\n", 0, -1, true, printFlag);
                        }
                    }
                    break;
                }
            case 7:
                degreeMode = true;
                return;
            case 8:
                degreeMode = false;
                return;
            // Moves to the end of the code and then throws error 0, so an active error handler can
            // still catch it and resume.
            case 9:
                pc = codeLength;
                lineEnd = codeLength;
                throw new ProgramError(0);
            // Pushes a call frame tagged 0 and then falls into opcode 10's jump, so opcode 2 later
            // returns to the saved pc within this line.
            case 11:
                controlStack[++controlTop] = code;
                controlStack[++controlTop] = new Integer(codeLength);
                controlStack[++controlTop] = new Integer(pc);
                controlStack[++controlTop] = new Integer(lineEnd);
                controlStack[++controlTop] = new Integer(0);
                // falls through to the jump
            case 10:
                {
                    // The target is looked up in program, not in the current code, so a jump from
                    // the boot line lands in the loaded program. A missing line gives 3; lineEnd
                    // equal to pc ends the current line so the target's header is read next.
                    int lineNumber = popInt();
                    code = program;
                    codeLength = programLength;
                    pc = findLine(lineNumber, code, codeLength);
                    if (pc == -1) {
                        throw new ProgramError(3);
                    }
                    lineEnd = pc;
                    return;
                }
            // A positive delay sleeps that many milliseconds and an interrupt just returns; zero
            // or a negative delay only yields.
            case 12:
                {
                    int delay = popInt();
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                            return;
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    Thread.yield();
                    return;
                }
            // Prints the top value and a newline, formatting by type, with type-1 values through
            // CanvasScreen.floatToString; an entry of any other type is left on the stack and only
            // the newline is printed.
            case 13:
                {
                    final StringBuffer sb = new StringBuffer();
                    int type = peekType(0);
                    if (type == 0) {
                        sb.insert(0, popInt());
                    } else if (type == 1) {
                        sb.insert(0, CanvasScreen.floatToString(popFloat()));
                    } else if (type == 2) {
                        sb.insert(0, popString());
                    }
                    sb.append("\n");
                    canvasScreen.print(sb.toString(), 0, -1, true, printFlag);
                    return;
                }
            case 14:
                return;
            // Re-creates the variable's array using the reference's element field as the new size,
            // dropping old contents: a reference with element 10 gives new int[10] for a number
            // variable.
            case 15:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int size = variable >> 8 & 0xffffff;
                    switch (variableTypes[variableIndex]) {
                        case 0:
                            variableValues[variableIndex] = new int[size];
                            return;
                        case 1:
                            variableValues[variableIndex] = new int[size];
                            return;
                        case 2:
                            variableValues[variableIndex] = new String[size];
                            return;
                        default:
                            throw new ProgramError(-1);
                    }
                }
            // A zero condition moves pc to lineEnd so the rest of the line is skipped; a non-zero
            // one lets the following statements of the line run.
            case 16:
                if (popInt() == 0) {
                    pc = lineEnd;
                    return;
                }
                break;
            case 17:
                return;
            case 18:
                canvasScreen.clearScreen();
                return;
            // Plots a point as a line from (x, y) to itself.
            case 19:
                {
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.drawLine(x, y, x, y);
                    return;
                }
            case 20:
                {
                    // Graphics arguments are popped last first, so y2 comes off before x2 and the
                    // first point's coordinates last.
                    int y2 = popInt();
                    int x2 = popInt();
                    int y1 = popInt();
                    int x1 = popInt();
                    canvasScreen.drawLine(x1, y1, x2, y2);
                    return;
                }
            case 21:
                {
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.drawRect(x, y, width, height);
                    return;
                }
            case 22:
                {
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.fillRect(x, y, width, height);
                    return;
                }
            case 23:
                {
                    int arcHeight = popInt();
                    int arcWidth = popInt();
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
                    return;
                }
            case 24:
                {
                    int arcHeight = popInt();
                    int arcWidth = popInt();
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
                    return;
                }
            case 25:
                {
                    int arcAngle = popInt();
                    int startAngle = popInt();
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.drawArc(x, y, width, height, startAngle, arcAngle);
                    return;
                }
            case 26:
                {
                    int arcAngle = popInt();
                    int startAngle = popInt();
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.fillArc(x, y, width, height, startAngle, arcAngle);
                    return;
                }
            case 27:
                {
                    int y = popInt();
                    int x = popInt();
                    // The string is the first argument, so it is popped after both coordinates.
                    String s = popString();
                    canvasScreen.drawString(s, x, y);
                    return;
                }
            case 28:
                {
                    int blue = popInt();
                    int green = popInt();
                    int red = popInt();
                    canvasScreen.setColor(red, green, blue);
                    return;
                }
            case 29:
                {
                    int toY = popInt();
                    int toX = popInt();
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    canvasScreen.blit(x, y, width, height, toX, toY);
                    return;
                }
            // Starts a loop: sets the variable to start and pushes a frame tagged 1 holding the
            // resume point, variable index, limit and step. No test happens here, so the body
            // always runs at least once; only opcode 33 compares against the limit.
            case 30:
                {
                    int step;
                    if (hasStep) {
                        hasStep = false;
                        step = popInt();
                    } else {
                        step = 1;
                    }
                    int limit = popInt();
                    int start = popInt();
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    // Only a plain whole-number variable (element 0) can count a loop; other types
                    // give 7 and array elements give -1.
                    if (variableTypes[variableIndex] != 0) {
                        throw new ProgramError(7);
                    }
                    if (element != 0) {
                        throw new ProgramError(-1);
                    }
                    ((int[]) variableValues[variableIndex])[0] = start;
                    controlStack[++controlTop] = code;
                    controlStack[++controlTop] = new Integer(codeLength);
                    controlStack[++controlTop] = new Integer(pc);
                    controlStack[++controlTop] = new Integer(lineEnd);
                    controlStack[++controlTop] = new Integer(variableIndex);
                    controlStack[++controlTop] = new Integer(limit);
                    controlStack[++controlTop] = new Integer(step);
                    controlStack[++controlTop] = new Integer(1);
                    return;
                }
            // Only records that a step value is on the stack for the coming opcode 30, then falls
            // through to the plain return shared with 31 and 123.
            case 32:
                hasStep = true;
            case 31:
            case 123:
                return;
            // Adds the step to the named variable and, while it stays within the limit, resumes at
            // the position saved by opcode 30; once past it the frame is removed and execution
            // continues after this statement. Loop frames for other variables above it are
            // discarded on the way; reaching a call frame or an empty stack gives error 4.
            case 33:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    if (variableTypes[variableIndex] != 0) {
                        throw new ProgramError(7);
                    }
                    if (element != 0) {
                        throw new ProgramError(-1);
                    }
                    while (controlTop >= 0) {
                        if (((Integer) controlStack[controlTop]).intValue() == 1) {
                            // index walks down from just below the tag: step, limit, variable,
                            // then lineEnd, pc, codeLength and code.
                            int index = controlTop - 1;
                            int step = (Integer) controlStack[index--];
                            int limit = (Integer) controlStack[index--];
                            int loopVariable = ((Integer) controlStack[index--]).intValue();
                            if (loopVariable == variableIndex) {
                                int[] values = (int[]) variableValues[loopVariable];
                                values[0] += step;
                                // With start 1, limit 3 and step 1 the variable becomes 2 and 3
                                // with jumps back, then 4 ends the loop. A step of 0 satisfies
                                // neither test, so the loop ends after one pass.
                                if (step > 0 && values[0] <= limit || step < 0 && values[0] >= limit) {
                                    lineEnd = (Integer) controlStack[index--];
                                    pc = (Integer) controlStack[index--];
                                    codeLength = (Integer) controlStack[index--];
                                    code = (byte[]) controlStack[index];
                                    return;
                                }
                                // index points at the saved lineEnd; the four decrements that
                                // follow take controlTop below the frame's code slot, removing the
                                // whole frame.
                                controlTop = index;
                                controlTop--;
                                controlTop--;
                                controlTop--;
                                controlTop--;
                                return;
                            }
                            // A frame for another variable is removed whole and the search
                            // continues with the frame below it.
                            controlTop = index;
                            controlTop--;
                            controlTop--;
                            controlTop--;
                            controlTop--;
                        } else {
                            break;
                        }
                    }
                    throw new ProgramError(4);
                }
            // Passes the popped prompt to FRM.input and stores the reply according to the
            // variable's type, at the element given by the reference.
            case 34:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    String s = FRM.input(popString());
                    switch (variableTypes[variableIndex]) {
                        case 0:
                            {
                                // Whole-number variables accept decimal text too: when
                                // Integer.parseInt fails the text goes through
                                // CanvasScreen.parseFloat and toInt.
                                String trimmed = s.trim();
                                int parsed;
                                try {
                                    parsed = Integer.parseInt(trimmed);
                                } catch (NumberFormatException ex) {
                                    parsed = CanvasScreen.toInt(CanvasScreen.parseFloat(trimmed));
                                }
                                ((int[]) variableValues[variableIndex])[element] = parsed;
                                return;
                            }
                        case 1:
                            {
                                int parsed = CanvasScreen.parseFloat(s.trim());
                                ((int[]) variableValues[variableIndex])[element] = parsed;
                                return;
                            }
                        case 2:
                            ((String[]) variableValues[variableIndex])[element] = s;
                            return;
                        default:
                            throw new ProgramError(-1);
                    }
                }
            case 35:
                return;
            case 36:
                return;
            // Clears the current program, passes the popped name to IO.open on channel 0 and loads
            // from the input IO.getInput returns, if any.
            case 37:
                {
                    clearProgram();
                    String s = popString();
                    IO.open(0, s, true);
                    DataInput input = IO.getInput(0);
                    if (input != null) {
                        loadProgram(input);
                    }
                    // Close errors are ignored so the position reset below always runs.
                    try {
                        IO.close(0);
                    } catch (Exception ex) {}
                    // Ends the current line and, with pc at codeLength, the outer loop of runCode,
                    // unless a caller such as opcode 147 switches code straight afterwards.
                    pc = codeLength;
                    lineEnd = codeLength;
                    return;
                }
            case 38:
                return;
            // Passes the popped name to FileIO.deleteFile.
            case 39:
                FileIO.deleteFile(popString());
                return;
            case 40:
                return;
            // Sets the error handler to the given line of the current code or clears it with -1; a
            // missing line gives 3. The break leaves the switch just as a return would.
            case 41:
                {
                    int lineNumber = popInt();
                    if (lineNumber != -1) {
                        errorHandler = findLine(lineNumber, code, codeLength);
                        if (errorHandler == -1) {
                            throw new ProgramError(3);
                        }
                        break;
                    }
                    errorHandler = -1;
                    return;
                }
            case 42:
                {
                    String mode = popString();
                    String name = popString();
                    int channel = popInt();
                    // The mode is matched case-insensitively on its first letters, so "output",
                    // "Outputs" and "INPUT" all match; the boolean passed to IO.open is false for
                    // OUTPUT and true for INPUT, anything else throws 4097.
                    if (mode.regionMatches(true, 0, "OUTPUT", 0, 6)) {
                        IO.open(channel, name, false);
                        return;
                    }
                    if (mode.regionMatches(true, 0, "INPUT", 0, 5)) {
                        IO.open(channel, name, true);
                        return;
                    }
                    throw new ProgramError(4097);
                }
            case 43:
                {
                    int channel = popInt();
                    IO.close(channel);
                    return;
                }
            // Stores IO.eof for the channel into a whole-number variable; other variable types
            // give 7.
            case 44:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    int channel = popInt();
                    switch (variableTypes[variableIndex]) {
                        case 0:
                            ((int[]) variableValues[variableIndex])[element] = IO.eof(channel);
                            return;
                        default:
                            throw new ProgramError(7);
                    }
                }
            case 45:
                {
                    int value = popInt();
                    int channel = popInt();
                    IO.putByte(channel, value);
                    return;
                }
            case 46:
                {
                    int value = popInt();
                    int channel = popInt();
                    IO.seek(channel, value);
                    return;
                }
            case 47:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    int channel = popInt();
                    switch (variableTypes[variableIndex]) {
                        case 0:
                            ((int[]) variableValues[variableIndex])[element] = IO.getByte(channel);
                            return;
                        default:
                            throw new ProgramError(7);
                    }
                }
            case 48:
                return;
            // Repositions the data reader: -1 means the start of the code, otherwise the given
            // line, and a missing line gives 3. Setting dataPos and dataEnd to -1 makes the next
            // opcode 50 search from that line, including the line itself.
            case 49:
                {
                    int lineNumber = popInt();
                    if (lineNumber == -1) {
                        dataLine = 0;
                    } else {
                        dataLine = findLine(lineNumber, code, codeLength);
                    }
                    if (dataLine == -1) {
                        throw new ProgramError(3);
                    }
                    dataPos = -1;
                    dataEnd = -1;
                    return;
                }
            // Reads the next comma-separated item from data lines, those whose first opcode is 48,
            // and stores it into the popped variable by its type.
            case 50:
                {
                    // When the current line's items are used up, move on and search forward for
                    // the next data line.
                    if (dataPos >= dataEnd) {
                        if (dataEnd != -1) {
                            // Skips the finished line: header, opcode 48, length byte, the item
                            // bytes and one more byte, dataEnd + 1 bytes in all.
                            dataLine += dataEnd + 1;
                        }
                        // Moves on to the next line whose statement is opcode 48
                        while (code[dataLine + 3] != 48) {
                            // Steps by each line's length byte; running off the end of the code
                            // gives error 16.
                            dataLine += code[dataLine + 2] & 0xff;
                            if (dataLine >= codeLength) {
                                throw new ProgramError(16);
                            }
                        }
                        // Items start after the three header bytes, opcode 48 and the length byte
                        // at offset 4; a length byte of 9 gives dataEnd 14.
                        dataPos = 5;
                        dataEnd = dataPos + (code[dataLine + 4] & 0xff);
                    }
                    StringBuffer buffer = new StringBuffer();
                    char ch;
                    // Copies bytes up to a comma or dataEnd and consumes the comma, so the next
                    // call starts at the following item: the text 1,AB yields "1" and then "AB".
                    while (dataPos < dataEnd && (ch = (char) (code[dataLine + dataPos++] & 0xff)) != ',') {
                        // Maps single-byte Cyrillic (0xC0-0xFF) to Unicode
                        if (ch >= '\u00c0' && ch <= '\u00ff') {
                            ch += 848;
                        }
                        buffer.append(ch);
                    }
                    int variable = popVariable();
                    int element = variable >> 8 & 0x3fffff;
                    int variableIndex = variable & 0xff;
                    byte type = variableTypes[variableIndex];
                    String s = buffer.toString();
                    switch (type) {
                        case 0:
                            {
                                String trimmed = s.trim();
                                int parsed;
                                try {
                                    parsed = Integer.parseInt(trimmed);
                                } catch (NumberFormatException ex) {
                                    parsed = CanvasScreen.toInt(CanvasScreen.parseFloat(trimmed));
                                }
                                ((int[]) variableValues[variableIndex])[element] = parsed;
                                return;
                            }
                        case 1:
                            {
                                int parsed = CanvasScreen.parseFloat(s.trim());
                                ((int[]) variableValues[variableIndex])[element] = parsed;
                                return;
                            }
                        case 2:
                            ((String[]) variableValues[variableIndex])[element] = s;
                            return;
                        default:
                            throw new ProgramError(-1);
                    }
                }
            // Comparisons push 1 for true and 0 for false. If either side is a string both are
            // compared as strings; otherwise, if either is type 1 both go through
            // CanvasScreen.compare, else both compare as ints, so 3 against 3.0 is a float
            // comparison.
            case 51:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() != right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) != 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) != 0 ? 0 : 1);
                    return;
                }
            // Same typing rules as opcode 51, pushing 1 when the two sides differ.
            case 52:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() == right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) == 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) == 0 ? 0 : 1);
                    return;
                }
            // The ternary pushes 0 when left >= right, so the result is 1 only when left < right.
            case 53:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() >= right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) >= 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) >= 0 ? 0 : 1);
                    return;
                }
            // Pushes 1 only when left <= right, since the ternary gives 0 for left > right.
            case 54:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() > right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) > 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) > 0 ? 0 : 1);
                    return;
                }
            // Pushes 1 only when left > right, since the ternary gives 0 for left <= right.
            case 55:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() <= right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) <= 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) <= 0 ? 0 : 1);
                    return;
                }
            // Pushes 1 only when left >= right, since the ternary gives 0 for left < right.
            case 56:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() < right ? 0 : 1);
                            return;
                        }
                        int right = popFloat();
                        push(CanvasScreen.compare(popFloat(), right) < 0 ? 0 : 1);
                        return;
                    }
                    String right = popString();
                    push(popString().compareTo(right) < 0 ? 0 : 1);
                    return;
                }
            // Turns the separators counted so far into lastArgCount and restarts the count; two
            // separators give 3 arguments.
            case 57:
                lastArgCount = argCount + 1;
                argCount = 0;
                return;
            // Restarts the separator count without setting lastArgCount.
            case 58:
                argCount = 0;
                return;
            // Counts one argument separator for the current list.
            case 59:
                argCount++;
                return;
            // Adds numbers, or concatenates when either side is a string; a string with a number
            // throws 6 from popString.
            case 60:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 2 && leftType != 2) {
                        if (rightType != 1 && leftType != 1) {
                            int right = popInt();
                            push(popInt() + right);
                            return;
                        }
                        int right = popFloat();
                        pushFloat(CanvasScreen.add(popFloat(), right));
                        return;
                    }
                    String right = popString();
                    push(popString() + right);
                    return;
                }
            // Strings are not handled: popInt or popFloat refuses them with 6.
            case 61:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 1 && leftType != 1) {
                        int right = popInt();
                        push(popInt() - right);
                        return;
                    }
                    int right = popFloat();
                    pushFloat(CanvasScreen.subtract(popFloat(), right));
                    return;
                }
            // Only a type-0 value keeps int negation; everything else goes through popFloat, which
            // throws 6 for a string.
            case 62:
                if (peekType(0) == 0) {
                    push(-popInt());
                    return;
                }
                pushFloat(CanvasScreen.negate(popFloat()));
                return;
            case 63:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 1 && leftType != 1) {
                        int right = popInt();
                        push(popInt() * right);
                        return;
                    }
                    int right = popFloat();
                    pushFloat(CanvasScreen.multiply(popFloat(), right));
                    return;
                }
            // Whole-number division truncates toward zero (7/2 gives 3, -7/2 gives -3); an int
            // divisor of 0 throws ArithmeticException, which ends the run through runCode's
            // general catch.
            case 64:
                {
                    int rightType = peekType(0);
                    int leftType = peekType(1);
                    if (rightType != 1 && leftType != 1) {
                        int right = popInt();
                        push(popInt() / right);
                        return;
                    }
                    int right = popFloat();
                    pushFloat(CanvasScreen.divide(popFloat(), right));
                    return;
                }
            // Power always works on type-1 values and pushes a type-1 result.
            case 65:
                {
                    int right = popFloat();
                    pushFloat(CanvasScreen.power(popFloat(), right));
                    return;
                }
            // Bitwise and, or and xor work on whole numbers; type-1 operands are converted by
            // popInt first.
            case 66:
                {
                    int right = popInt();
                    push(popInt() & right);
                    return;
                }
            case 67:
                {
                    int right = popInt();
                    push(popInt() | right);
                    return;
                }
            case 68:
                {
                    int right = popInt();
                    push(popInt() ^ right);
                    return;
                }
            // Logical not: 1 for zero, 0 for anything else.
            case 69:
                push(popInt() != 0 ? 0 : 1);
                return;
            // Both operands are already evaluated; the result is 1 only when both are non-zero.
            case 70:
                {
                    int right = popInt();
                    push(popInt() != 0 && right != 0 ? 1 : 0);
                    return;
                }
            // The result is 0 only when both operands are zero, otherwise 1.
            case 71:
                {
                    int right = popInt();
                    push(popInt() == 0 && right == 0 ? 0 : 1);
                    return;
                }
            // Functions that ignore their argument still require exactly one and pop it, keeping
            // the value stack balanced.
            case 72:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.screenWidth());
                    return;
                }
            case 73:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.screenHeight());
                    return;
                }
            case 74:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(!display.isColor() ? 0 : 1);
                    return;
                }
            case 75:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(display.numColors());
                    return;
                }
            // Pushes the popped string's width as measured by canvasScreen.stringWidth.
            case 76:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                push(canvasScreen.stringWidth(popString()));
                return;
            case 77:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popString();
                    push(canvasScreen.fontHeight());
                    return;
                }
            // Pushes the first count characters; a count beyond the length or below zero throws
            // StringIndexOutOfBoundsException and ends the run.
            case 78:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int count = popInt();
                    push(popString().substring(0, count));
                    return;
                }
            // The start is 1-based: "ABCDEF" with start 2 and count 3 gives substring(1, 4),
            // "BCD".
            case 79:
                {
                    if (lastArgCount != 3) {
                        throw new ProgramError(17);
                    }
                    int count = popInt();
                    int start = popInt() - 1;
                    push(popString().substring(start, start + count));
                    return;
                }
            // Pushes the last count characters: "ABCDEF" with 2 gives substring(4), "EF".
            case 80:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int count = popInt();
                    String s = popString();
                    push(s.substring(s.length() - count));
                    return;
                }
            // The char cast keeps the low 16 bits of the popped number.
            case 81:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    char[] chars = new char[1];
                    chars[0] = (char) popInt();
                    push(new String(chars));
                    return;
                }
            // Converts a number to text, type-1 values through CanvasScreen.floatToString and
            // whole numbers through Integer.toString.
            case 82:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                if (peekType(0) == 1) {
                    push(CanvasScreen.floatToString(popFloat()));
                    return;
                }
                push(Integer.toString(popInt()));
                return;
            case 83:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                push(popString().length());
                return;
            // Pushes the code of the first character; an empty string throws and ends the run.
            case 84:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                push(popString().charAt(0));
                return;
            // Whole-number parsing is tried first, so "12" gives a type-0 value while "1.5" falls
            // back to CanvasScreen.parseFloat and a type-1 value.
            case 85:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    String s = popString().trim();
                    try {
                        push(Integer.parseInt(s));
                        return;
                    } catch (NumberFormatException ex) {
                        pushFloat(CanvasScreen.parseFloat(s));
                        return;
                    }
                }
            // Each of these opcodes pushes one bit of canvasScreen.keyState, masked but not
            // shifted, so a set bit gives its own value (1, 2, 4 up to 0x100) rather than 1.
            case 86:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 1);
                    return;
                }
            case 87:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 2);
                    return;
                }
            case 88:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 4);
                    return;
                }
            case 89:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 8);
                    return;
                }
            case 90:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 0x10);
                    return;
                }
            case 91:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 0x20);
                    return;
                }
            case 92:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 0x40);
                    return;
                }
            case 93:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 0x80);
                    return;
                }
            case 94:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyState & 0x100);
                    return;
                }
            case 95:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    // Days since the epoch
                    push((int) (System.currentTimeMillis() / 86400000L));
                    return;
                }
            case 96:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    // Milliseconds since midnight
                    push((int) (System.currentTimeMillis() % 86400000L));
                    return;
                }
            // Recombines a day count and a millisecond count, as pushed by opcodes 95 and 96, into
            // a Date; the day count is multiplied as a long, so large counts do not overflow.
            case 97:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.year(new Date(days * 86400000L + millis)));
                    return;
                }
            case 98:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.month(new Date(days * 86400000L + millis)));
                    return;
                }
            case 99:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.day(new Date(days * 86400000L + millis)));
                    return;
                }
            case 100:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.weekday(new Date(days * 86400000L + millis)));
                    return;
                }
            case 101:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.hour(new Date(days * 86400000L + millis)));
                    return;
                }
            case 102:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.minute(new Date(days * 86400000L + millis)));
                    return;
                }
            case 103:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int millis = popInt();
                    int days = popInt();
                    push(CanvasScreen.second(new Date(days * 86400000L + millis)));
                    return;
                }
            // Any int, negative values included.
            case 104:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(random.nextInt());
                    return;
                }
            case 105:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(errorCode);
                    return;
                }
            // Picks a memory figure: 0 free program bytes, 1 used bytes, 2 capacity, 3 free heap
            // and any other value the total heap, both heap sizes cut to int.
            case 106:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int which = popInt();
                    if (which == 0) {
                        push(programCapacity - programLength);
                        return;
                    }
                    if (which == 1) {
                        push(programLength);
                        return;
                    }
                    if (which == 2) {
                        push(programCapacity);
                        return;
                    }
                    if (which == 3) {
                        push((int) runtime.freeMemory());
                        return;
                    }
                    push((int) runtime.totalMemory());
                    return;
                }
            // Java's % keeps the sign of the dividend, so -7 with divisor 3 gives -1; a divisor of
            // 0 throws ArithmeticException.
            case 107:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    int divisor = popInt();
                    push(popInt() % divisor);
                    return;
                }
            // Seven arguments, with a string variable in fifth place. Its current element is
            // passed to FRM.editText and replaced only by a non-null result; the new length is
            // pushed, or -1 when nothing came back.
            case 108:
                {
                    if (lastArgCount != 7) {
                        throw new ProgramError(17);
                    }
                    int constraints = popInt();
                    int maxSize = popInt();
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    String[] strings = (String[]) variableValues[variableIndex];
                    String current = strings[element];
                    String second = popString();
                    String first = popString();
                    String label = popString();
                    String title = popString();
                    int length = -1;
                    String result = FRM.editText(title, label, first, second, current, maxSize, constraints);
                    if (result != null) {
                        strings[element] = result;
                        length = result.length();
                    }
                    push(length);
                    return;
                }
            // Pushes the value FRM.editNumber returns for the seven popped arguments.
            case 109:
                {
                    if (lastArgCount != 7) {
                        throw new ProgramError(17);
                    }
                    int constraints = popInt();
                    int maxSize = popInt();
                    int value = popInt();
                    String second = popString();
                    String first = popString();
                    String label = popString();
                    String title = popString();
                    push(FRM.editNumber(title, label, first, second, value, maxSize, constraints));
                    return;
                }
            // The variable supplies its whole String array as the items; the element part of the
            // reference is not used.
            case 110:
                {
                    if (lastArgCount != 6) {
                        throw new ProgramError(17);
                    }
                    int type = popInt();
                    int variable = popVariable();
                    String[] items = (String[]) variableValues[variable & 0xff];
                    String second = popString();
                    String first = popString();
                    String label = popString();
                    String title = popString();
                    push(FRM.choice(title, label, first, second, items, type));
                    return;
                }
            // Uses the first two elements of an int array variable as days and milliseconds, both
            // -1 meaning no initial date. A chosen date is written back and 1 pushed; no date
            // pushes -1, and an array shorter than two gives 10.
            case 111:
                {
                    if (lastArgCount != 6) {
                        throw new ProgramError(17);
                    }
                    int mode = popInt();
                    int variableIndex = popVariable() & 0xff;
                    int[] values = (int[]) variableValues[variableIndex];
                    String second = popString();
                    String first = popString();
                    String label = popString();
                    String title = popString();
                    if (values.length >= 2) {
                        Date date = null;
                        int result = -1;
                        if (values[0] != -1 || values[1] != -1) {
                            date = new Date(values[0] * 86400000L + values[1]);
                        }
                        Date chosen = FRM.editDate(title, label, first, second, date, mode);
                        if (chosen != null) {
                            long time = chosen.getTime();
                            values[0] = (int) (time / 86400000L);
                            values[1] = (int) (time % 86400000L);
                            result = 1;
                        }
                        push(result);
                        return;
                    }
                    throw new ProgramError(10);
                }
            // Pushes the value FRM.ask returns for the five popped strings.
            case 112:
                {
                    if (lastArgCount != 5) {
                        throw new ProgramError(17);
                    }
                    String second = popString();
                    String first = popString();
                    String image = popString();
                    String text = popString();
                    String title = popString();
                    push(FRM.ask(title, text, image, first, second));
                    return;
                }
            // Square root, logarithm and exponential always work on type-1 values; the
            // trigonometric functions that follow switch to their Degrees variants while
            // degreeMode is set.
            case 113:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                pushFloat(CanvasScreen.sqrt(popFloat()));
                return;
            case 114:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                pushFloat(CanvasScreen.log(popFloat()));
                return;
            case 115:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                pushFloat(CanvasScreen.exp(popFloat()));
                return;
            case 116:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.sinDegrees(value) : CanvasScreen.sin(value));
                    return;
                }
            case 117:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.cosDegrees(value) : CanvasScreen.cos(value));
                    return;
                }
            case 118:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.tanDegrees(value) : CanvasScreen.tan(value));
                    return;
                }
            case 119:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.asinDegrees(value) : CanvasScreen.asin(value));
                    return;
                }
            case 120:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.acosDegrees(value) : CanvasScreen.acos(value));
                    return;
                }
            case 121:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    int value = popFloat();
                    pushFloat(degreeMode ? CanvasScreen.atanDegrees(value) : CanvasScreen.atan(value));
                    return;
                }
            // Absolute value keeps the type: type-1 values are compared with 0 through
            // CanvasScreen and negated when below it, ints use Math.abs, which leaves
            // Integer.MIN_VALUE negative.
            case 122:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                if (peekType(0) == 1) {
                    int value = popFloat();
                    if (CanvasScreen.compare(value, 0) == -1) {
                        value = CanvasScreen.negate(value);
                    }
                    pushFloat(value);
                    return;
                }
                push(Math.abs(popInt()));
                return;
            case 124:
                return;
            // Writes the top value to the popped channel: whole numbers and type-1 values both
            // through IO.writeInt, strings through IO.writeString.
            case 125:
                switch (peekType(0)) {
                    case 0:
                        {
                            int value = popInt();
                            int channel = popInt();
                            IO.writeInt(channel, value);
                            return;
                        }
                    case 1:
                        {
                            int value = popFloat();
                            int channel = popInt();
                            IO.writeInt(channel, value);
                            return;
                        }
                    case 2:
                        {
                            String s = popString();
                            int channel = popInt();
                            IO.writeString(channel, s);
                            return;
                        }
                    default:
                        throw new ProgramError(-1);
                }
            // Reads into the popped variable by its type, numbers through IO.readInt and strings
            // through IO.readString.
            case 126:
                {
                    int variable = popVariable();
                    int variableIndex = variable & 0xff;
                    int element = variable >> 8 & 0xffffff;
                    int channel = popInt();
                    switch (variableTypes[variableIndex]) {
                        case 0:
                            ((int[]) variableValues[variableIndex])[element] = IO.readInt(channel);
                            return;
                        case 1:
                            ((int[]) variableValues[variableIndex])[element] = IO.readInt(channel);
                            return;
                        case 2:
                            ((String[]) variableValues[variableIndex])[element] = IO.readString(channel);
                            return;
                        default:
                            throw new ProgramError(-1);
                    }
                }
            case 127:
                return;
            // The name string is the first argument, so it is popped after the four numbers.
            case 128:
                {
                    int height = popInt();
                    int width = popInt();
                    int y = popInt();
                    int x = popInt();
                    String gel = popString();
                    SPR.grab(gel, x, y, width, height);
                    return;
                }
            case 129:
                {
                    int y = popInt();
                    int x = popInt();
                    String gel = popString();
                    SPR.draw(gel, x, y);
                    return;
                }
            case 130:
                {
                    String file = popString();
                    String gel = popString();
                    SPR.load(gel, file);
                    return;
                }
            case 131:
                {
                    int y = popInt();
                    int x = popInt();
                    String sprite = popString();
                    SPR.move(sprite, x, y);
                    return;
                }
            case 132:
                {
                    if (lastArgCount != 2) {
                        throw new ProgramError(17);
                    }
                    String sprite2 = popString();
                    String sprite1 = popString();
                    push(SPR.collides(sprite1, sprite2));
                    return;
                }
            // A non-empty pattern starts a new listing and an empty one continues the last. An
            // empty string is pushed when no listing exists or it is used up.
            case 133:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    String pattern = popString();
                    if (pattern.length() > 0) {
                        dirEnumeration = FileIO.list(pattern);
                    }
                    if (dirEnumeration != null && dirEnumeration.hasMoreElements()) {
                        push((String) dirEnumeration.nextElement());
                        return;
                    }
                    push("");
                    return;
                }
            // Pushes the named system property, or an empty string when it is not set.
            case 134:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    String property = System.getProperty(popString());
                    if (property != null) {
                        push(property);
                        return;
                    }
                    push("");
                    return;
                }
            case 135:
                {
                    String gel = popString();
                    String sprite = popString();
                    SPR.assign(sprite, gel);
                    return;
                }
            case 136:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                push(SPR.getX(popString()));
                return;
            case 137:
                if (lastArgCount != 1) {
                    throw new ProgramError(17);
                }
                push(SPR.getY(popString()));
                return;
            // A new SoundPlayer is created for each call and given the popped name.
            case 138:
                {
                    new SoundPlayer().play(popString());
                    return;
                }
            // The note is the first argument, so the duration is popped before it.
            case 139:
                {
                    int duration = popInt();
                    SoundPlayer.tone(popInt(), duration);
                    return;
                }
            case 140:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(canvasScreen.keyCode);
                    return;
                }
            // Takes a title and lastArgCount - 1 item strings; items are popped from last to first
            // so the array keeps their written order. A title with three items gives lastArgCount
            // 4 and an array of 3.
            case 141:
                {
                    String[] items = new String[lastArgCount - 1];
                    for (int index = lastArgCount - 2; index >= 0; index--) {
                        items[index] = popString();
                    }
                    String title = popString();
                    push(FRM.menu(title, items));
                    return;
                }
            // Pops timeout and type, then image, text and title, and passes them to FRM.alert.
            case 142:
                {
                    int timeout = popInt();
                    int type = popInt();
                    String image = popString();
                    String text = popString();
                    String title = popString();
                    FRM.alert(title, text, image, type, timeout);
                    return;
                }
            case 143:
                {
                    int value = popInt();
                    canvasScreen.setFont(value);
                    return;
                }
            // Arguments are label, type and priority; menuAdd ignores a label already present.
            case 144:
                {
                    int priority = popInt();
                    int type = popInt();
                    menuAdd(popString(), type, priority);
                    return;
                }
            // The argument is popped and ignored; the label of the last command, or an empty
            // string, is pushed.
            case 145:
                {
                    if (lastArgCount != 1) {
                        throw new ProgramError(17);
                    }
                    popInt();
                    push(menuItem());
                    return;
                }
            case 146:
                menuRemove(popString());
                return;
            // Chains to another program: saves a call frame, records its index in savedControlTop,
            // loads the named program through opcode 37, which pops the name, and starts it from
            // its first line through opcode 5.
            case 147:
                controlStack[++controlTop] = code;
                controlStack[++controlTop] = new Integer(codeLength);
                controlStack[++controlTop] = new Integer(pc);
                controlStack[++controlTop] = new Integer(lineEnd);
                controlStack[++controlTop] = new Integer(0);
                savedControlTop = controlTop;
                execute(37);
                execute(5);
                return;
            // Reloads the bundled program through channel 0 and, when the frame at savedControlTop
            // is a call frame, resumes at the position saved there.
            case 148:
                {
                    clearProgram();
                    IO.open(0, "/Autorun.bas", true);
                    DataInput input = IO.getInput(0);
                    if (input != null) {
                        loadProgram(input);
                    }
                    try {
                        IO.close(0);
                    } catch (Exception ex) {}
                    // The tag slot is read first; savedControlTop then walks down over lineEnd,
                    // pc, codeLength and code.
                    if (((Integer) controlStack[savedControlTop--]).intValue() == 0) {
                        lineEnd = (Integer) controlStack[savedControlTop--];
                        pc = (Integer) controlStack[savedControlTop--];
                        codeLength = (Integer) controlStack[savedControlTop--];
                        code = (byte[]) controlStack[savedControlTop--];
                    }
                    return;
                }
            // Assignment: the value is on top with the variable reference below it. The value's
            // type picks the store path, and popVariable then checks the reference against the
            // variable's type.
            case 246:
                {
                    int type = peekType(1);
                    if (type == 0) {
                        int value = popInt();
                        int variable = popVariable();
                        int variableIndex = variable & 0xff;
                        ((int[]) variableValues[variableIndex])[variable >> 8 & 0xffffff] = value;
                        return;
                    }
                    if (type == 1) {
                        int value = popFloat();
                        int variable = popVariable();
                        int variableIndex = variable & 0xff;
                        ((int[]) variableValues[variableIndex])[variable >> 8 & 0xffffff] = value;
                        return;
                    }
                    if (type == 2) {
                        String s = popString();
                        int variable = popVariable();
                        int variableIndex = variable & 0xff;
                        ((String[]) variableValues[variableIndex])[variable >> 8 & 0xffffff] = s;
                        return;
                    }
                    throw new ProgramError(-1);
                }
            // Indexing: combines the popped element with the variable reference below it into
            // element << 8 | index, typed like the variable; element 4 on variable 2 gives 0x402.
            case 247:
                {
                    int element = popInt();
                    int variable = popVariable();
                    push(element << 8 | variable, null, variableTypes[variable], (byte) 1);
                    return;
                }
            // Restarts the separator count at the end of a statement.
            case 255:
                argCount = 0;
                return;
            default:
                throw new ProgramError(-1);
        }
    }

    // Executes pending operators whose priority is at least inPriority, then stacks the new one
    private static void pushOperator(final int op, final int inPriority, final int stackPriority) {
        // Executes stacked operators while their stacked priority is at least the new one's
        // arrival priority. For 2+3*4, opcode 60 (9/9) is stacked, 63 arrives at 10 and is stacked
        // without running 60, and the closing 255 at 0 runs 3*4 and then 2+12. For 2-3-4 the
        // second 61 arrives at 9, meets the first at 9 and runs 2-3 first, so equal priorities go
        // left to right.
        if (inPriority != -1) {
            int seenOpen = 0;
            while (operatorTop >= 0 && operatorPriorities[operatorTop] >= inPriority) {
                // Opcode 57 bounds an argument list: the first one met is executed, after it only
                // function opcodes stacked at priority 2 are, and a second 57 or any other
                // operator stops the flush.
                if (operatorStack[operatorTop] == 57) {
                    if (seenOpen != 0) {
                        break;
                    }
                    seenOpen = 1;
                } else if (seenOpen != 0 && operatorPriorities[operatorTop] != 2) {
                    break;
                }
                execute(operatorStack[operatorTop--]);
            }
        }
        // 255 and 127 only trigger the flush and are never stacked.
        if (op != 255 && op != 127) {
            operatorTop++;
            operatorStack[operatorTop] = op;
            operatorPriorities[operatorTop] = stackPriority;
        }
    }

    /**
     * Resets all interpreter state, then runs the code line by line until pc reaches codeLength, a
     * stop is requested or an error finds no handler.
     */
    private static void runCode(final byte[] source, final int length) {
        degreeMode = false;
        code = source;
        codeLength = length;
        pc = 0;
        errorHandler = -1;
        errorCode = 0;
        dataLine = 0;
        dataPos = -1;
        dataEnd = -1;
        stackTop = -1;
        operatorTop = -1;
        controlTop = -1;
        dirEnumeration = null;
        stopRequested = false;
        while (pc < codeLength) {
            try {
                // Line header: two bytes of line number, then one byte of line length
                pc++;
                pc++;
                int lineLength = code[pc++] & 0xff;
                // pc is already three bytes into the line, so lineEnd is the offset just past it:
                // a line at 0 with length 8 gives 3 + 8 - 3 = 8.
                lineEnd = pc + lineLength - 3;
                while (pc < lineEnd) {
                    // The stop flag is checked before each opcode, so opcode 0 takes effect at the
                    // next opcode read.
                    if (stopRequested) {
                        if (ioFlag) {
                            IO.closeAll();
                        }
                        return;
                    }
                    int op = code[pc++] & 0xff;
                    switch (op) {
                        // Opcodes 14 and 48 skip the rest of the line unevaluated; opcode 50 finds
                        // its data lines by that leading 48.
                        case 14:
                        case 48:
                            pc = lineEnd;
                            continue;
                        // Assignment arrives and stays at priority 1, so the whole right-hand side
                        // is evaluated before the value is stored.
                        case 246:
                            pushOperator(op, 1, 1);
                            continue;
                        // Indexing is stacked at 2 like the function opcodes, so a flush that
                        // passes an opcode 57 also applies it.
                        case 247:
                            pushOperator(op, 15, 2);
                            continue;
                        // 248 pushes a signed byte (-128 to 127), 249 an unsigned byte (0 to 255),
                        // 250 two bytes and 251 four bytes, high byte first; 250 followed by 0x01
                        // 0x2C pushes 300.
                        case 248:
                            push(code[pc++], null, (byte) 0, (byte) 0);
                            continue;
                        case 249:
                            push(code[pc++] & 0xff, null, (byte) 0, (byte) 0);
                            continue;
                        case 250:
                            push(((code[pc++] & 0xff) << 8) + (code[pc++] & 0xff), null, (byte) 0, (byte) 0);
                            continue;
                        case 251:
                            push(((code[pc++] & 0xff) << 24) + ((code[pc++] & 0xff) << 16)
                                    + ((code[pc++] & 0xff) << 8) + (code[pc++] & 0xff), null, (byte) 0, (byte) 0);
                            continue;
                        case 252:
                            {
                                // A variable reference for element 0, typed like the variable;
                                // opcode 247 adds an element to it later.
                                int variableIndex = code[pc++] & 0xff;
                                push(variableIndex, null, variableTypes[variableIndex], (byte) 1);
                                continue;
                            }
                        case 253:
                            {
                                // A counted string: one length byte, then that many single-byte
                                // characters.
                                StringBuffer buffer = new StringBuffer();
                                int count = code[pc++] & 0xff;
                                for (int index = 0; index < count; index++) {
                                    char ch = (char) (code[pc++] & 0xff);
                                    // Maps single-byte Cyrillic (0xC0-0xFF) to Unicode
                                    if (ch >= '\u00c0' && ch <= '\u00ff') {
                                        ch += 848;
                                    }
                                    buffer.append(ch);
                                }
                                push(0, buffer.toString(), (byte) 2, (byte) 0);
                                continue;
                            }
                        // A four-byte literal pushed as type 1, high byte first.
                        case 254:
                            push(((code[pc++] & 0xff) << 24) + ((code[pc++] & 0xff) << 16)
                                    + ((code[pc++] & 0xff) << 8) + (code[pc++] & 0xff), null, (byte) 1, (byte) 0);
                            continue;
                        // Ends a statement: arrival priority 0 flushes every pending operator,
                        // then the separator count restarts.
                        case 255:
                            pushOperator(op, 0, 0);
                            argCount = 0;
                            continue;
                        default:
                            {
                                // Other opcodes take their priorities from opcodeInfo; opcode 60
                                // has 0x9900, giving an arrival priority of 9 and a stacked
                                // priority of 9.
                                char info = opcodeInfo[op];
                                pushOperator(op, (info & 0xf000) >> 12, (info & 0xf00) >> 8);
                                continue;
                            }
                    }
                }
                // pc must finish exactly on lineEnd; jumps keep that true by setting both, and any
                // other mismatch gives error -1.
                if (pc != lineEnd) {
                    throw new ProgramError(-1);
                }
                // Yields after every line so other threads get time between lines.
                Thread.yield();
                continue;
            } catch (ProgramError error) {
                // With a handler set, the value and operator stacks and the argument count are
                // cleared, the control stack is kept, and execution resumes at the handler line's
                // header.
                if (errorHandler != -1) {
                    stackTop = -1;
                    operatorTop = -1;
                    argCount = 0;
                    errorCode = error.code;
                    pc = errorHandler;
                    errorHandler = -1;
                    continue;
                }
            } catch (Exception ex) {
            }
            // Reached after a ProgramError with no handler or any other exception, which ends the
            // run.
            break;
        }
        // IO.closeAll is called only when the FileIO class was found at construction.
        if (ioFlag) {
            IO.closeAll();
        }
    }

    /**
     * Adds a canvas command for a label once; a label already in menuCommands is left as it is. A
     * failure while creating or adding the command becomes error 6.
     */
    public static void menuAdd(final String label, final int type, final int priority) {
        Command cmd = (Command) cpu.menuCommands.get(label);
        if (cmd == null) {
            try {
                cmd = new Command(label, type, priority);
                cpu.canvasScreen.addCommand(cmd);
                cpu.canvasScreen.setCommandListener(cpu.instance);
                cpu.menuCommands.put(label, cmd);
            } catch (Exception e) {
                throw new ProgramError(6);
            }
        }
    }

    /**
     * Returns the label of the last canvas command and clears it, so each command is reported
     * once; an empty string means none arrived since the last call.
     */
    public static String menuItem() {
        String label = "";
        if (lastCommand != null) {
            label = lastCommand.getLabel();
            lastCommand = null;
        }
        return label;
    }

    /**
     * Removes the command for a label from the canvas and from menuCommands; an unknown label does
     * nothing.
     */
    public static void menuRemove(final String label) {
        final Command cmd = (Command) menuCommands.get(label);
        if (cmd != null) {
            cpu.canvasScreen.removeCommand(cmd);
            cpu.menuCommands.remove(label);
        }
    }
}
