import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class InterpreterTest {
    @BeforeClass
    public static void start() throws Exception {
        Basic.boot("10 END");
    }

    @Test
    public void expressions() throws Exception {
        Basic.run("10 A = 2 + 3 * 4 - (1 + 1) ^ 2: B = -7 / 2", "20 S$ = \"ab\" + \"cd\"");
        assertEquals(10, Basic.intValue("A"));
        assertEquals(-3, Basic.intValue("B"));
        assertEquals("abcd", Basic.value("S$"));
    }
}
