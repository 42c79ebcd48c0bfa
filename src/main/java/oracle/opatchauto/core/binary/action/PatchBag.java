/*
 * Holds three views of one patch batch, namely locations, IDs and OPatchPatch objects, and hands
 * them to actions such as OnlineAnalyzeAction. The lists are stored and returned as given. The
 * object list drives the analysis call, while locations and IDs each receive their own per-patch
 * result.
 */
package oracle.opatchauto.core.binary.action;

import java.util.List;

import oracle.opatch.opatchsdk.OPatchPatch;

public class PatchBag {

    private List<String> patchLocationList;
    private List<String> patchIDList;
    private List<OPatchPatch> patchObjList;

    public PatchBag(List<String> patchLocationList, List<String> patchIDList, List<OPatchPatch> patchObjList) {
        this.patchLocationList = patchLocationList;
        this.patchIDList = patchIDList;
        this.patchObjList = patchObjList;
    }

    public List<String> getPatchLocationList() {
        return patchLocationList;
    }

    public List<String> getPatchIDList() {
        return patchIDList;
    }

    public List<OPatchPatch> getPatchObjList() {
        return patchObjList;
    }

}
