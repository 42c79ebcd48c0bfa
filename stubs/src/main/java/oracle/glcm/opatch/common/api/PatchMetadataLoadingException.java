/* Stand-in for the patch metadata library's error raised when the patch metadata cannot be read. */
package oracle.glcm.opatch.common.api;

public class PatchMetadataLoadingException extends Exception {
    private static final long serialVersionUID = 1L;

    public PatchMetadataLoadingException(String message) {
        super(message);
    }
}
