/* Stand-in for the single-patch engine SDK's kind of patch. */
package oracle.opatch.opatchsdk;

public enum OPatchPatchType {
    SINGLETON, COMPOSITE
}
