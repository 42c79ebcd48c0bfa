/* Stand-in for the single-patch engine SDK's prerequisite check of one patch; its text is the
 * check's name. */
package oracle.opatch.opatchsdk;

public class OPatchPatchPrereq {
    private final String name;

    public OPatchPatchPrereq(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
