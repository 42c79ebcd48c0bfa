/*
 * A JAXB-mapped record of one system patch: its ID and time are attributes, and each applied
 * sub-patch is a child element with its own ID and time. The sub-patch list is created on the
 * first add. Adds skip IDs already present, and removals look each ID up before deleting it, so
 * the list holds each ID at most once.
 */
package oracle.opatchauto.core.binary.systempatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access, JAXB reads and writes the private fields directly. The getters and setters
 * play no part in the XML.
 */
@XmlRootElement(name = "system-patch")
@XmlAccessorType(XmlAccessType.FIELD)
public class AppliedSystemPatchInformation {
    @XmlAttribute(name = "id")
    private String systemPatchID;

    @XmlAttribute(name = "time")
    private String appliedTime;

    @XmlElement(name = "sub-patch")
    private List<AppliedpatchInfo> patchIDList = null;

    public String getSystempatchID() {
        return systemPatchID;
    }

    public void setSystempatchID(String id) {
        this.systemPatchID = id;
    }

    /**
     * Empty when no sub-patch was added or unmarshalled, e.g. for an entry stored without
     * sub-patches, which reads back with patchIDList null.
     */
    public List<String> getAppliedPatchList() {
        List<String> idList = new ArrayList<String>();
        if (patchIDList != null) {
            for (AppliedpatchInfo info : patchIDList) {
                idList.add(info.getId());
            }
        }
        return idList;
    }

    /**
     * Adds each ID at most once; an ID already present keeps its original time stamp. The system
     * patch takes the time of the last sub-patch added.
     */
    public void addAppliedPatchList(List<String> patchList) {
        if (patchIDList == null) {
            patchIDList = new CopyOnWriteArrayList<AppliedpatchInfo>();
        }

        for (String id : patchList) {
            // get scans the list linearly and needs it non-null, which the lines just above
            // ensure. For example, adding [A,B] and then [B,C] leaves A,B,C, and B keeps its first
            // stamp.
            if (get(id) == null) {
                AppliedpatchInfo patchInfo = new AppliedpatchInfo();
                patchInfo.setId(id);
                String format = "yyyy/MM/dd HH:mm:ss";
                // The time is local and to the second. It is overwritten only when a new ID is
                // added, so a call whose IDs are all present leaves it unchanged.
                appliedTime = new SimpleDateFormat(format).format(Calendar.getInstance().getTime());
                patchInfo.setTime(appliedTime);
                patchIDList.add(patchInfo);
            }
        }
    }

    /**
     * IDs not in the list are ignored, and a null list makes this a no-op. The system patch's own
     * time is not touched.
     */
    public void removeAppliedPatchList(List<String> patchList) {
        if (patchIDList != null) {
            for (String id : patchList) {
                AppliedpatchInfo appliedpatchInfo = get(id);
                if (appliedpatchInfo != null) {
                    // This passes the very instance that get returned, so removal finds it even by
                    // identity.
                    patchIDList.remove(appliedpatchInfo);
                }
            }
        }
    }

    private AppliedpatchInfo get(String id) {
        AppliedpatchInfo patchInfo = null;
        for (AppliedpatchInfo info : patchIDList) {
            if (info.getId().equals(id)) {
                patchInfo = info;
                break;
            }
        }
        return patchInfo;
    }
}
