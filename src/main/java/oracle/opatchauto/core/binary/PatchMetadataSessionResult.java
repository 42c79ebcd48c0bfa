/*
 * Holds the patch metadata listed for a patching session and serializes it through writeExternal
 * and readExternal, which write and read the whole list as a single object.
 */
package oracle.opatchauto.core.binary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Session result for listing all patch metadata in a patching session
 */

public class PatchMetadataSessionResult implements OPatchBinarySessionResult
{
    private static final long serialVersionUID = -5964013776019832269L;
    private List<OPatchPatchInfo> patchMetaDataList =  new ArrayList<OPatchPatchInfo>();


    /**
     * Appends to the current list instead of replacing it, so setting [a] and then [b] leaves [a,
     * b].
     */
    public void setPatchMetaDataList(List<OPatchPatchInfo> patchList) {
        patchMetaDataList.addAll(patchList);
    }

    public List<OPatchPatchInfo> getPatchMetaDataList() {
        return this.patchMetaDataList;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(patchMetaDataList);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
                            ClassNotFoundException
    {
        // Replaces the field with whatever list was read; the unchecked cast assumes the stream
        // holds the list that writeExternal wrote.
        patchMetaDataList = (List<OPatchPatchInfo>) in.readObject();
    }
}
