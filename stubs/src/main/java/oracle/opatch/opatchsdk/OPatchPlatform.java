/* Stand-in for the single-patch engine SDK's platform that a patch is built for. */
package oracle.opatch.opatchsdk;

public class OPatchPlatform {
    private final String id;

    public OPatchPlatform(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
