/* Stand-in for the patch metadata library's error raised when no patch metadata is found at the location. */
package oracle.glcm.opatch.common.api;

public class PatchNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public PatchNotFoundException(String message) {
        super(message);
    }
}
