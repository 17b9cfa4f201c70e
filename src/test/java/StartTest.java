/*
 * Checks cpu's life cycle under MicroEmulator: a run without a program leaves the program field
 * null, a program's variables can be read after it ends, and a pause followed by a restart keeps a
 * single interpreter thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class StartTest {
    // MicroEmulator creates cpu, which runs /Autorun.bas and closes at its end; with no program it just closes
    @Test
    public void runsAutorunAndCloses() throws Exception {
        Basic.run();
        assertNull(Basic.field("program"));
        Basic.run("10 A = 6 * 7: S$ = \"started\"");
        assertEquals(42, Basic.intValue("A"));
        assertEquals("started", Basic.value("S$"));
    }

    // Paused and started again, cpu goes on with the one interpreter it has
    @Test
    public void resumesItsOwnProgram() throws Exception {
        // Up to 100 passes of 10 ms keep the program running while the MIDlet is paused and
        // started.
        final cpu midlet = Basic.start("10 A = A + 1: SLEEP 10: IF A < 100 THEN GOTO 10");
        final MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        Thread.sleep(100);
        int running = 0;
        // Counts cpu.run frames across all threads. A second interpreter started on resume would
        // make the count 2.
        for (final StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (final StackTraceElement element : stack) {
                running += element.getClassName().equals("cpu") && element.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, running);
        Basic.finish(midlet);
    }
}
