/* Stand-in for the single-patch engine SDK's factory of the provisioning helper. */
package oracle.opatch.opatchsdk;

public class RHPHelperFactory {
    public static RHPHelper getInstance() {
        return new RHPHelper();
    }
}
