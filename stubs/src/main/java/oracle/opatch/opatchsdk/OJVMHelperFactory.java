/* Stand-in for the single-patch engine SDK's factory of the Java VM patch helper. */
package oracle.opatch.opatchsdk;

public class OJVMHelperFactory {
    public static OJVMHelper getInstance() {
        return new OJVMHelper();
    }
}
