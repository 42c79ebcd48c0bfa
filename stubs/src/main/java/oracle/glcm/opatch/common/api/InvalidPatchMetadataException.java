/* Stand-in for the patch metadata library's error raised when the patch metadata cannot be parsed or lacks the patch ID. */
package oracle.glcm.opatch.common.api;

public class InvalidPatchMetadataException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPatchMetadataException(String message) {
        super(message);
    }
}
