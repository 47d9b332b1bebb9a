package de.garnodor.fivem.exception;

/**
 * Exception for errors that occur during model unlocking
 * operations.
 */
public class ModelUnlockException extends FivemException {

    /**
     * Constructs a new {@code ModelUnlockException} with the specified reason message.
     *
     * @param reason a short description of the error reason
     */
    public ModelUnlockException(String reason) {
        // Handlers catching FivemException also receive this type. No cause is recorded by this
        // constructor.
        super(reason);
    }

    /**
     * Constructs a new {@code ModelUnlockException} with the specified reason message and a cause.
     *
     * @param reason a short description of the error reason
     * @param cause the underlying cause of the exception
     */
    public ModelUnlockException(String reason, Throwable cause) {
        // Passes the cause up so it is available from getCause() and shown in the stack trace.
        super(reason, cause);
    }

}
