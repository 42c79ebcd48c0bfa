package oracle.opatchauto.core.binary;

/**
 * Each constant carries a fixed numeric error ID, which getValue returns.
 */
public enum BinarySessionErrorID {
    /**
     * Invalid session.
     */
    INVALID_SESSION (101),
    /**
     * Invalid Oracle_Home location
     */
    INVALID_HOME (102),
    /**
     * Invalid oraInst.loc file
     */
    INVALID_INVPTR_LOC (103),

    /**
     * Unrecognized option.
     */
    UNRECOGNIZED_OPTIONS (104),
    /**
     * Invalid patch location
     */
    INVALID_PATCH_LOCATION (105),
    /**
     * No valid patch for the Oracle home.
     */
    NO_VALID_PATCH_FOR_OH (106),
    /**
     * Invalid detail analysis result.
     */
    INVALID_ANALYZE_RESULT (107),
    /**
     * Invalid Java Path
     */
    INVALID_JAVA_PATH (108);
    
    private int errorID;
    BinarySessionErrorID(int errorID) {
        this.errorID = errorID;
    }
    public int getValue() {
        return errorID;
    }
}
