/* Stand-in for the single-patch engine SDK's helper for homes managed by a central provisioning
 * server. That server is not rebuilt and this stand-in manages no such home, so no patch is one
 * of its patches. */
package oracle.opatch.opatchsdk;

public class RHPHelper {

    public boolean isRHPPatchForPatchApply(String patchLocation) {
        return false;
    }

    public boolean isRHPPatchForPatchRollback(String oracleHome, String patchID) {
        return false;
    }
}
