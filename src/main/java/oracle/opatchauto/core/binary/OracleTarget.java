/*
 * Holds an Oracle home path that is checked when the object is built, plus a target type set
 * later. Building one also sets up logging for that home, so it has to happen before any logging
 * that depends on it.
 */
package oracle.opatchauto.core.binary;

import java.io.File;

public class OracleTarget {
    private final String oracleHome;
    private String target_type;


    public OracleTarget(String oraclehome)
            throws OPatchAutoException {

        oracleHome = oraclehome;

        // Null is rejected before a File is built, because new File(null) throws
        // NullPointerException.
        if (oracleHome == null)
            throw new OPatchAutoException(
                    "Oracle Home path is null");
        // Only existence is checked, so a plain file passes as well.
        if (!(new File(oracleHome)).exists())
            throw new OPatchAutoException(
                    "Oracle Home path does not exist: " + oracleHome);

        OACLogger.setupLogging(oracleHome);
        OACLogger.console("Oracle Home : " + oracleHome);
    }

    public void setTargetType(String target_type) {
        this.target_type = target_type;
        OACLogger.console("Target type : " + target_type);
    }

    public String getTargetType() {
        return target_type;
    }

    public String getOracleHome() {
        return oracleHome;
    }


}
