/*
 * Runs short BASIC programs and checks the variables they leave. The programs cover operator and
 * comparison results, control flow through GOSUB, FOR, IF, RUN, STOP, QUIT, NEW and SLEEP, DATA
 * reading with error traps, and the built-in string and number functions. Each expected value is
 * the program text worked out by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterpreterTest {
    @Test
    public void variablesAndExpressions() throws Exception {
        // Worked values: A = 2 + 12 - 4 = 10. B = -7 / 2 truncates to -3. X# = 3 + 6 / 4.0. C
        // counts true as 1: 1 + 2 + 4 + 0 = 7. L = 1 + 0 + 2 × 10 + 7 × 100 + 5 × 1000 = 5721.
        Basic.run("10 DIM N(3): N(2) = 5 + 1: M = N(2)",
                "20 A = 2 + 3 * 4 - (1 + 1) ^ 2: B = -7 / 2: X# = 1.5 * 2 + M / 4.0",
                "30 S$ = \"ab\" + \"cd\": C = (1 < 2) + (2 = 2) * 2 + (\"a\" < \"b\") * 4 + (2.5 >= 3) * 8",
                "40 L = (1 < 2 AND NOT 2 > 3) + (0 OR 0) * 2 + (6 BITAND 3) * 10 + (6 BITOR 1) * 100"
                        + " + (6 BITXOR 3) * 1000");
        assertEquals(6, Basic.intValue("M"));
        assertEquals(10, Basic.intValue("A"));
        assertEquals(-3, Basic.intValue("B"));
        assertEquals(4.5f, Basic.floatValue("X#"), 0);
        assertEquals("abcd", Basic.value("S$"));
        assertEquals(7, Basic.intValue("C"));
        assertEquals(5721, Basic.intValue("L"));
    }

    @Test
    public void flow() throws Exception {
        Basic.run("10 T = 0: GOSUB 100: T = T + 1",
                "20 FOR I = 1 TO 10 STEP 3: T = T + I: NEXT I",
                "30 IF T > 2000 THEN T = 0",
                "40 IF T < 2000 THEN GOTO 60",
                "50 T = 0",
                "60 GOSUB 200: REM the rest of the line is skipped: T = 0",
                "70 END",
                "80 T = 0",
                "100 T = T + 1000: RETURN",
                "200 GOSUB 300: T = 0: RETURN",
                "300 POP: RETURN");
        assertEquals(1023, Basic.intValue("T"));
        // A reaches 3, so RUN keeps the variables. STOP keeps A = 0 from running.
        Basic.run("10 A = A + 1: IF A < 3 THEN RUN", "20 STOP: A = 0");
        assertEquals(3, Basic.intValue("A"));
        Basic.run("10 A = 1: QUIT: A = 2");
        assertEquals(1, Basic.intValue("A"));
        final long started = System.currentTimeMillis();
        // NEW is expected to empty the program, which leaves programLength at 0.
        Basic.run("10 SLEEP 200: NEW: A = 1");
        assertTrue(System.currentTimeMillis() - started >= 200);
        assertEquals(0, ((Integer) Basic.field("programLength")).intValue());
    }

    @Test
    public void dataAndErrors() throws Exception {
        // READ takes DATA items in line order (7, hi, 9) and RESTORE 40 makes the next READ give
        // 11. Each handler sets the next TRAP and then causes the next failure, so every ERR value
        // is caught in turn. H = 5 means ERR(0) reads 0 after QUIT.
        Basic.run("10 READ A: READ S$: READ B: RESTORE 40: READ C: TRAP 100: A = LEN(\"ab\", 1)",
                "20 DATA 7,hi",
                "30 DATA 9",
                "40 DATA 11",
                "100 E = ERR(0): TRAP 200: GOTO 999",
                "200 F = ERR(0): TRAP 300: OPEN 1, \"x\", \"APPEND\"",
                "300 G = ERR(0): TRAP 400: QUIT",
                "400 H = ERR(0) + 5: DIM N(2): TRAP 500: FOR N(1) = 1 TO 2: NEXT N(1)",
                "500 J = ERR(0): TRAP 600: GOSUB 700",
                "600 K = ERR(0): END",
                "700 NEXT J");
        assertEquals(7, Basic.intValue("A"));
        assertEquals("hi", Basic.value("S$"));
        assertEquals(9, Basic.intValue("B"));
        assertEquals(11, Basic.intValue("C"));
        assertEquals(17, Basic.intValue("E"));
        assertEquals(3, Basic.intValue("F"));
        assertEquals(4097, Basic.intValue("G"));
        assertEquals(5, Basic.intValue("H"));
        // An array element is no loop variable; NEXT finds no loop of the subroutine's own
        assertEquals(-1, Basic.intValue("J"));
        assertEquals(4, Basic.intValue("K"));
    }

    @Test
    public void functions() throws Exception {
        // MID$(S$, 2, 3) gives "ell", so the start counts from 1: "He" + "ell" + "o" + "!" + "12".
        Basic.run("10 S$ = \"Hello\": A$ = LEFT$(S$, 2) + MID$(S$, 2, 3) + RIGHT$(S$, 1) + CHR$(33) + STR$(12)",
                "20 COLOR 0, 0, 0: L = LEN(S$) * 1000 + ASC(\"A\") + VAL(\" 7 \"): Y# = ABS(-2.5) + VAL(\"1.25\")",
                "30 M = MOD(17, 5) + ABS(-4) * 10: R = RND(0) - RND(0): K = MEM(0) + MEM(1) - MEM(2)",
                "40 P$ = PROPERTY$(\"java.vendor\") + \"/\" + PROPERTY$(\"no.such.property\")");
        assertEquals("Heello!12", Basic.value("A$"));
        // L = 5 × 1000 + 65 + 7, with VAL ignoring the spaces. M = 2 + 40. K is 0 because MEM(2)
        // equals MEM(0) + MEM(1). An unknown property gives an empty string.
        assertEquals(5072, Basic.intValue("L"));
        assertEquals(3.75f, Basic.floatValue("Y#"), 0);
        assertEquals(42, Basic.intValue("M"));
        assertTrue(Basic.intValue("R") != 0);
        assertEquals(0, Basic.intValue("K"));
        assertEquals(System.getProperty("java.vendor") + "/", Basic.value("P$"));
    }
}
