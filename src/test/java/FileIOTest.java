/*
 * Checks the BASIC file commands, which keep files as record stores. The checks cover writing and
 * then reading, seeking, DIR and DIR$ listings, DELETE, the trapped error when a missing file is
 * opened, and loading or chaining programs. Each test runs programs with Basic.run, then reads
 * variables, pixels or the record store list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FileIOTest {
    // Left open, the file is stored at the program's end; the next run reads it back
    @Test
    public void writeReadAndSeek() throws Exception {
        Basic.run("10 OPEN 1, \"data\", \"OUTPUT\": PUT 1, 65: PRINT# 1, 123456: PRINT# 1, 2.5: PRINT# 1, \"hi\"");
        // E is 1 once every item has been read. SEEK 1, 0 goes back to the start, so GET again
        // reads 65 and EOF then gives 0.
        Basic.run("10 OPEN 1, \"data\", \"INPUT\": GET 1, B: INPUT# 1, C: INPUT# 1, F#: INPUT# 1, S$: EOF 1, E",
                "20 SEEK 1, 0: GET 1, G: EOF 1, H");
        assertEquals(65, Basic.intValue("B"));
        assertEquals(123456, Basic.intValue("C"));
        assertEquals(2.5f, Basic.floatValue("F#"), 0);
        assertEquals("hi", Basic.value("S$"));
        assertEquals(1, Basic.intValue("E"));
        assertEquals(65, Basic.intValue("G"));
        assertEquals(0, Basic.intValue("H"));
    }

    // "a2" is written twice: the empty second file replaces the first
    @Test
    public void dirDeleteAndMissingFile() throws Exception {
        Basic.run("10 OPEN 1, \"a1\", \"OUTPUT\": CLOSE 1: OPEN 1, \"a2\", \"OUTPUT\": PUT 1, 9: CLOSE 1",
                "20 OPEN 1, \"a2\", \"OUTPUT\": CLOSE 1: OPEN 1, \"a2\", \"INPUT\": EOF 1, E",
                "30 H = FONTHEIGHT(\"\"): CLS: DIR: P$ = DIR$(\"a*\"): Q$ = DIR$(\"\")",
                "35 DELETE \"a1\": D$ = DIR$(\"a*\"): N$ = DIR$(\"\")",
                "40 TRAP 50: OPEN 2, \"a1\", \"INPUT\": R = 1",
                "50 C = ERR(0)");
        assertEquals(1, Basic.intValue("E"));
        final String both = "" + Basic.value("P$") + Basic.value("Q$");
        // The order of DIR$ matches is not fixed. Q$ and N$ show that DIR$ with an empty pattern
        // is expected to give the next match, and an empty string when none remain.
        assertTrue(both.equals("a1a2") || both.equals("a2a1"));
        assertEquals("a2", Basic.value("D$"));
        assertEquals("", Basic.value("N$"));
        assertEquals(0, Basic.intValue("R"));
        assertEquals(4101, Basic.intValue("C"));
        // DIR printed one line per file there was (a1 since deleted)
        final int files = RecordStore.listRecordStores().length + 1;
        final int h = Basic.intValue("H");
        final int width = cpu.canvasScreen.image.getWidth();
        assertTrue(Basic.off(0, (files - 1) * h, width, h, 0xffffff));
        assertFalse(Basic.off(0, files * h, width, h, 0xffffff));
    }

    // LOAD takes a file's program; CHAIN runs a resource's, whose 148 comes back after the CHAIN in /Autorun.bas
    @Test
    public void loadAndChain() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("prog", true);
        final byte[] program = Basic.assemble("10 LOADED = 5");
        store.addRecord(program, 0, program.length);
        store.closeRecordStore();
        Basic.run("10 LOAD \"prog\"");
        // LOAD takes the stored program without running it, so LOADED stays 0.
        assertEquals(0, Basic.intValue("LOADED"));
        Basic.resource("Chained.bas", "10 OPEN 2, \"chained\", \"OUTPUT\": PUT 2, 7: CLOSE 2: UNCHAIN",
                "20 DELETE \"chained\"");
        Basic.run("10 CHAIN \"/Chained.bas\"", "20 OPEN 1, \"chained\", \"INPUT\": GET 1, A: CLOSE 1");
        assertEquals(7, Basic.intValue("A"));
    }
}
