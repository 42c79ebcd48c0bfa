/*
 * Maps each query kind to the text name it goes by, which getValue returns.
 */
package oracle.opatchauto.core.utility;

public enum QueryOperation {
    PATCH_METADATA("patchinfo"),
    PATCH_LEVEL("patchlevel");
    
    private String value;
    
    private QueryOperation(String val){
        value = val;
    }
    
    public String getValue() {
        return value;
    }
}
