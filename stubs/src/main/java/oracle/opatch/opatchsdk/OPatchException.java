/* Stand-in for the single-patch engine SDK's error of a patching operation. */
package oracle.opatch.opatchsdk;

public class OPatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public OPatchException(String message) {
        super(message);
    }

    public OPatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
