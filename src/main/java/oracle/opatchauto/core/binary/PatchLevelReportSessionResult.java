/*
 * Records the patches active in a home as minimal OPatchPatchInfo snapshots and carries them
 * through Java externalization as one list object. setHomePatchLevel appends, so calling it twice
 * keeps both batches, and toString renders each patch as three lines.
 */
package oracle.opatchauto.core.binary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchPatch;

public class PatchLevelReportSessionResult implements OPatchBinarySessionResult {
       
    private static final long serialVersionUID = -5964013776019832269L;
    private List<OPatchPatchInfo> homePatchLevel = new ArrayList<OPatchPatchInfo>();

    /**
     * Appends to any existing entries rather than replacing them; a null array throws
     * NullPointerException in the loop.
     */
    public void setHomePatchLevel(OPatchPatch[] activePatchList) {
        for (OPatchPatch patch : activePatchList) {
            homePatchLevel.add(setPatchLevelOnOracleHome(patch));
        }
    }

    public List<OPatchPatchInfo> getHomePatchLevel() {
        return homePatchLevel;
    }

    /**
     * Fills only the ID, the unique ID and the sql flag, leaving other fields null or false, and
     * calls isSqlPatch() without the reflection probe that the full constructor uses.
     */
    private static OPatchPatchInfo setPatchLevelOnOracleHome(OPatchPatch patch) {
        OPatchPatchInfo patchInfo = new OPatchPatchInfo();
        patchInfo.setPatchID(patch.getPatchId());
        patchInfo.setUniquePatchID(patch.getUniquePatchIdentifier());
        patchInfo.setSQLPatch(patch.isSqlPatch());
        return patchInfo;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The whole list is written as one object, so its elements go through OPatchPatchInfo's
        // Serializable form; readExternal must read it back as one object too.
        out.writeObject(homePatchLevel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Replaces the current list with the one read, through an unchecked cast.
        homePatchLevel = (List<OPatchPatchInfo>) in.readObject();
        
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty list prints one line; otherwise, for example, two patches give six lines.
        if (homePatchLevel.isEmpty()) {
            sb.append("Found no patches");
        }
        else {
            for (OPatchPatchInfo info : homePatchLevel) {
                sb.append("Patch id: ");
                sb.append(info.getPatchID());
                sb.append("\n");             
                sb.append("Unique Patch id: ");
                sb.append(info.getUniquePatchID());
                sb.append("\n");               
                sb.append("Sql Patch: ");
                sb.append(String.valueOf(info.isSQLPatch()));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

}
