/*
 * A checked exception for binary session failures that can carry an int error ID next to its
 * message.
 */
package oracle.opatchauto.core.binary;

public class BinarySessionException extends Exception {
    private static final long serialVersionUID = 1L;
    String errorMsg = "";
    /**
     * Stays 0 unless the (int, String) constructor is used.
     */
    int errorID;

    public BinarySessionException(String message) {
        super(message);
        this.errorMsg = message;
    }

    public BinarySessionException(int errorID, String message) {
        super(message);    // pass message to base first
        this.errorMsg = message;
        this.errorID = errorID;
    }

    /**
     * Leaves errorMsg empty, so the exception's message comes only from the cause.
     */
    public BinarySessionException(Throwable t) {
        super(t);
    }

    public BinarySessionException(String message, Throwable t) {
        super(message, t);   // pass message to base first
        this.errorMsg = message;
    }

    public int getErrorID() {
        return errorID;
    }
}
