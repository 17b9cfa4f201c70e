import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // MicroEmulator creates cpu, which runs /Autorun.bas and closes when it ends (boot waits for the close)
    @Test
    public void runsAutorunAndCloses() throws Exception {
        Basic.boot("10 A = 6 * 7: S$ = \"started\"");
        assertEquals(42, Basic.intValue("A"));
        assertEquals("started", Basic.value("S$"));
    }
}
