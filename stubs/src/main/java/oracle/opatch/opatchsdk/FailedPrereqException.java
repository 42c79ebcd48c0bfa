/* Stand-in for the single-patch engine SDK's error thrown when a prerequisite check fails and the
 * caller did not ask to go on after such failures. */
package oracle.opatch.opatchsdk;

public class FailedPrereqException extends Exception {
    private static final long serialVersionUID = 1L;

    public FailedPrereqException(String message) {
        super(message);
    }
}
