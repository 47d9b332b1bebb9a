package de.garnodor.fivem.exception;

/**
 * Base checked exception for all FiveM-related operations.
 * <p>
 * This is the root exception type for higher-level errors
 * within this project.
 */
public class FivemException extends Exception {

    /**
     * Constructs a new {@code FivemException} with the specified reason message.
     *
     * @param reason a short description of the error reason
     */
    public FivemException(String reason) {
        // Checked exception, so callers must catch or declare it. Built this way, no cause is
        // recorded and getCause() returns null.
        super(reason);
    }

    /**
     * Constructs a new {@code FivemException} with the specified reason message and a cause.
     *
     * @param reason a short description of the error reason
     * @param cause the underlying cause of the exception
     */
    public FivemException(String reason, Throwable cause) {
        // Keeps the underlying failure reachable through getCause() and printed in the stack
        // trace.
        super(reason, cause);
    }

}
