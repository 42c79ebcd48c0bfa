/*
 * Maps each utility option constant to its dash-prefixed flag text, which getValue returns.
 */
package oracle.opatchauto.core.utility;

public enum OPatchAutoUtilOptions {
    PATCH_LOCATION("-patch_location"),
    ORACLE_HOME("-oh"),
    RESULT("-result");
    
    private String value;
    
    private OPatchAutoUtilOptions(String val){
        value = val;
    }
    
    public String getValue() {
        return value;
    }
}
