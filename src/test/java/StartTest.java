import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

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
}
