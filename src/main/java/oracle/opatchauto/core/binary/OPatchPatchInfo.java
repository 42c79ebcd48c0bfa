/*
 * Copies the metadata of an OPatchPatch into plain strings, booleans and string lists, so the
 * result can be serialized without keeping the sdk patch object. The constructor that takes a
 * patch reads each value once and fills in defaults where the sdk gives nothing: SINGLETON for a
 * missing type and NORMAL for the sql startup mode. The no-argument constructor plus the setters
 * let callers build a partial snapshot instead. Equality and hashing use the patch ID alone, so
 * two snapshots with the same ID but different locations count as equal.
 */
package oracle.opatchauto.core.binary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchType;
import oracle.opatch.opatchsdk.OPatchPlatform;
import oracle.opatch.opatchsdk.SQLPatchStartupMode;

// Serializable snapshot of the patch meta data.
public class OPatchPatchInfo implements Serializable {

    /**
     * Changing this value makes snapshots written under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String patchLocation;
    private String patchID;
    private String patchType;
    private String uniquePatchID;

    private boolean isSQLPatch;
    private String sqlPatchDatabaseStartupMode;
    private boolean isComposite;
    private boolean isRollingPatch;
    private boolean isOnLinePatch;
    private boolean isInstanceShutDownPatch;
    /**
     * Null when the patch gives no minimum OPatch version.
     */
    private String minOPatchVersion;
    /**
     * Null unless the patch is composite; then it holds the sub-patch IDs.
     */
    private List<String> subPatchList;
    /**
     * Null when the patch lists no platforms; otherwise it holds one platform ID per entry, in sdk
     * order.
     */
    private List<String> supportedPlatForm;

    public OPatchPatchInfo(OPatchPatch patch) {

        patchLocation = patch.getPatchLocation();
        patchID = patch.getPatchId();
        uniquePatchID = patch.getUniquePatchIdentifier();

        // Set Patch Type.
        OPatchPatchType patchType = patch.getPatchType();
        // A patch whose type is null is recorded as SINGLETON.
        if (patchType != null) {
            this.patchType = patchType.toString();
        } else {
            this.patchType = OPatchPatchType.SINGLETON.toString();
        }

        // The reflection probe avoids calling isSqlPatch() on an sdk that lacks it, which would
        // fail with a linkage error at run time.
        if (isMethodValid(patch.getClass(), "isSqlPatch", null)) {
            isSQLPatch = patch.isSqlPatch();
        } else {
            // Without isSqlPatch() in the sdk, every patch is treated as a sql patch.
            isSQLPatch = true;

        }

        isComposite = patch.isComposite();
        isInstanceShutDownPatch = patch.isInstanceShutdownPatch();
        isRollingPatch = patch.isRollingPatch();
        isOnLinePatch = patch.isOnlinePatch();
        // A startup mode that is missing or cannot be read falls back to NORMAL.
        if (isSQLPatch) {
            try {
                // getSqlPatchDatabaseStartupMode() may throw OPatchException
                SQLPatchStartupMode mode = patch.getSqlPatchDatabaseStartupMode();
                // Both a null mode and a mode whose name is empty count as missing here.
                if (mode != null &&
                        mode.toString() != null &&
                        !mode.toString().equals("")) {
                    sqlPatchDatabaseStartupMode = mode.toString();
                } else
                    sqlPatchDatabaseStartupMode = SQLPatchStartupMode.NORMAL.toString();
            } catch (OPatchException e) {
                sqlPatchDatabaseStartupMode = SQLPatchStartupMode.NORMAL.toString();
            }
        }
        /* Set the sqlPatchDatabaseStartUpMode to NORMAL by default*/
        else
            sqlPatchDatabaseStartupMode = SQLPatchStartupMode.NORMAL.toString();

        if (isComposite) {
            // A fresh list is filled, so later changes to the sdk's own ID list do not reach the
            // snapshot.
            subPatchList = new ArrayList<String>();
            subPatchList.addAll(patch.getSubPatchIds());
        }

        // The getter is called twice, once for the null check and once for the version string.
        if (patch.getMinimumOPatchVersion() != null)
            minOPatchVersion = patch.getMinimumOPatchVersion().getVerString();

        OPatchPlatform[] platformList = patch.getPlatforms();
        if (platformList != null && platformList.length > 0) {
            supportedPlatForm = new ArrayList<String>();
            // For example, a patch listing two platforms yields a two-element list of their IDs.
            for (int i = 0; i < platformList.length; i++) {
                supportedPlatForm.add(platformList[i].getID());
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean isMethodValid(Class className, String method, Class[] parameterTypes) {
        try {
            className.getMethod(method, parameterTypes);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Leaves every field null or false, for callers that fill the snapshot through setters.
     */
    public OPatchPatchInfo() {
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }

    public String getPatchType() {
        return patchType;
    }

    public void setPatchType(String patchType) {
        this.patchType = patchType;
    }

    public boolean isSQLPatch() {
        return isSQLPatch;
    }

    public void setSQLPatch(boolean isSQLPatch) {
        this.isSQLPatch = isSQLPatch;
    }

    public String getSqlPatchDatabaseStartupMode() {
        return sqlPatchDatabaseStartupMode;
    }

    public void setSqlPatchDatabaseStartupMode(String sqlPatchUpgradeMode) {
        this.sqlPatchDatabaseStartupMode = sqlPatchUpgradeMode;
    }

    public boolean isComposite() {
        return isComposite;
    }

    public void setComposite(boolean isComposite) {
        this.isComposite = isComposite;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this snapshot.
     */
    public List<String> getSubPatchList() {
        return subPatchList;
    }

    public void setSubPatchList(List<String> subPatchList) {
        this.subPatchList = subPatchList;
    }

    public boolean isRollingPatch() {
        return isRollingPatch;
    }

    public void setRollingPatch(boolean isRollingPatch) {
        this.isRollingPatch = isRollingPatch;
    }

    public boolean isOnLinePatch() {
        return isOnLinePatch;
    }

    public void setOnLinePatch(boolean isOnLinePatch) {
        this.isOnLinePatch = isOnLinePatch;
    }

    public boolean isInstanceShutDownPatch() {
        return isInstanceShutDownPatch;
    }

    public void setInstanceShutDownPatch(boolean isInstanceShutDownPatch) {
        this.isInstanceShutDownPatch = isInstanceShutDownPatch;
    }

    public String getUniquePatchID() {
        return uniquePatchID;
    }

    public void setUniquePatchID(String uniquePatchID) {
        this.uniquePatchID = uniquePatchID;
    }

    public String getMinOPatchVersion() {
        return minOPatchVersion;
    }

    public void setMinOPatchVersion(String minOPatchVersion) {
        this.minOPatchVersion = minOPatchVersion;
    }

    public List<String> getSupportedPlatForms(){
        return supportedPlatForm;
    }

    public void setSupportedPlatForms(List<String> supportedPlatForm){
        this.supportedPlatForm = supportedPlatForm;
    }

    @Override
    public int hashCode() {
        // Only patchID is hashed, matching equals; a null ID hashes to 31 (31 * 1 + 0).
        final int prime = 31;
        int result = 1;
        result = prime * result + ((patchID == null) ? 0 : patchID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals an
        // OPatchPatchInfo.
        if (getClass() != obj.getClass())
            return false;
        OPatchPatchInfo other = (OPatchPatchInfo) obj;
        // Two null IDs count as equal.
        if (patchID == null) {
            if (other.patchID != null)
                return false;
        } else if (!patchID.equals(other.patchID))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Omits instance shutdown, minimum OPatch version and platforms, and labels the startup
        // mode sqlPatchUpgradeMode.
        return "OPatchPatchInfo [patchID=" + getPatchID() +
                ", patchLocation=" + getPatchLocation() +
                ", patchType=" + getPatchType() +
                ", isSQLPatch=" + isSQLPatch() +
                ", uniquePatchID=" + getUniquePatchID() +
                ", sqlPatchUpgradeMode=" + getSqlPatchDatabaseStartupMode() +
                ", isComposite=" + isComposite() +
                ", subPatchList=" + getSubPatchList() +
                ", isRollingpatch=" + isRollingPatch() +
                ", isOnlinepatch=" + isOnLinePatch() +
                "]";

    }

}
