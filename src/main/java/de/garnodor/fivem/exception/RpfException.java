package de.garnodor.fivem.exception;

/**
 * Exception for problems relating to RPF archive operations.
 */
public class RpfException extends FivemException {

    /**
     * Constructs a new {@code RpfException} with the specified reason message.
     *
     * @param reason a short description of the error reason
     */
    public RpfException(String reason) {
        // Handlers catching FivemException also receive this type. No cause is recorded by this
        // constructor.
        super(reason);
    }

    /**
     * Constructs a new {@code RpfException} with the specified reason message and a cause.
     *
     * @param reason a short description of the error reason
     * @param cause the underlying cause of the exception
     */
    public RpfException(String reason, Throwable cause) {
        // The cause is kept for getCause() and appears in the stack trace.
        super(reason, cause);
    }

}
