/* Stand-in for the single-patch engine SDK's database startup mode that a SQL patch needs. */
package oracle.opatch.opatchsdk;

public enum SQLPatchStartupMode {
    NORMAL, UPGRADE
}
