// The error that ends a BASIC statement; runCode hands its code to TRAP and ERR
public class ProgramError extends RuntimeException {
    /**
     * Public and not final; catching code reads it from the error.
     */
    public int code;

    public ProgramError(final int code) {
        this.code = code;
    }
}
