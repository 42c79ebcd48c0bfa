/*
 * The root XML element holding every system-patch record, matched to callers by system patch ID.
 * Storing merges new sub-patch IDs into the matching record or creates one. Removing deletes IDs
 * and drops the record once it has no sub-patches left.
 */
package oracle.opatchauto.core.binary.systempatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "system-patch-information")
public class AppliedSystempatchInformationList {
    @XmlElement(name = "system-patch")
    private List<AppliedSystemPatchInformation> systemPatchInformationList = new CopyOnWriteArrayList<AppliedSystemPatchInformation>();

    public List<AppliedSystemPatchInformation> getSystemPatchInformationList() {
        return systemPatchInformationList;
    }

    public void storeSystemPatchInformation(String systempatchID, List<String> patchIDList) {
        AppliedSystemPatchInformation systempatchInfo = null;
        for (AppliedSystemPatchInformation patchInfo : systemPatchInformationList) {
            if (patchInfo.getSystempatchID().equals(systempatchID)) {
                systempatchInfo = patchInfo;
                break;
            }
        }
        // A new record is added even when patchIDList is empty. It then holds an empty sub-patch
        // list.
        if (systempatchInfo == null) {
            systempatchInfo = new AppliedSystemPatchInformation();
            systempatchInfo.setSystempatchID(systempatchID);
            systempatchInfo.addAppliedPatchList(patchIDList);
            systemPatchInformationList.add(systempatchInfo);
        } else {
            systempatchInfo.addAppliedPatchList(patchIDList);
        }
    }

    public void removeSystemPatchInformation(String systempatchID, List<String> patchIDList) {
        AppliedSystemPatchInformation systempatchInfo = null;
        for (AppliedSystemPatchInformation patchInfo : systemPatchInformationList) {
            if (patchInfo.getSystempatchID().equals(systempatchID)) {
                systempatchInfo = patchInfo;
                break;
            }
        }
        if (systempatchInfo != null) {
            systempatchInfo.removeAppliedPatchList(patchIDList);
            // For example, a record holding {A,B} keeps {B} after removing [A], and is dropped
            // after then removing [B]. An unknown system patch ID does nothing.
            if (systempatchInfo.getAppliedPatchList().isEmpty()) {
                systemPatchInformationList.remove(systempatchInfo);
            }
        }
    }
}
