package oracle.opatchauto.core.binary.systempatch;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class holds all the information read from bundle.xml file. These are the basic information getting used during auto flow when system patch
 * is being applied or rolled back.
 *
 */
public class SystemPatchData implements Externalizable {

    //Refers to the bundle.xml location of this system patch (referred to by sub patches)
    private String bundleXMLLocation;

    //Refers to the patch id as present in the bundle.xml
    private String bundlePatchID;

    //IDs of the sub patches of this system patch that are applicable
    private List<String> applicableSubPatchIDList;

    /**
     *
     * @return
     *  Refer bundleXMLLocation
     */
    public String getBundleXMLLocation() {
        return bundleXMLLocation;
    }

    public void setBundleXMLLocation(String bundleXMLLocation) {
        this.bundleXMLLocation = bundleXMLLocation;
    }

    public String getBundlePatchID() {
        return bundlePatchID;
    }

    public void setBundlePatchID(String bundlePatchID) {
        this.bundlePatchID = bundlePatchID;
    }

    /**
     * Returns the live list or null when no ID was ever added; callers iterating it must handle
     * null.
     */
    public List<String> getApplicableSubPatchIDList() {
        return applicableSubPatchIDList;
    }

    public void addApplicableSubPatchID(String patchID) {
        if (applicableSubPatchIDList == null) {
            applicableSubPatchIDList = new ArrayList<String>();
        }
        applicableSubPatchIDList.add(patchID);
    }

    /**
     * Appends without removing duplicates, so the same ID may appear more than once.
     */
    public void addApplicableSubPatchIDList(List<String> patchIDList) {
        if (applicableSubPatchIDList == null) {
            applicableSubPatchIDList = new ArrayList<String>();
        }
        applicableSubPatchIDList.addAll(patchIDList);
    }

    /**
     * Writes the object which can be used serialize/marshall the contents of the object
     * Do not change the order in which the data is written.
     * @param out ObjectOutput
     * @throws java.io.IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(bundlePatchID);
        out.writeObject(bundleXMLLocation);
        out.writeObject(applicableSubPatchIDList);
    }

    /**
     * Reads the object which can be used de-serialize/unmarshall the contents to the object
     * Do not change the order in which the data is read.
     * @param in ObjectInput
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        bundlePatchID = (String) in.readObject();
        bundleXMLLocation = (String) in.readObject();
        // Unchecked cast: element types are not verified, so a list of non-strings fails only when
        // elements are used.
        applicableSubPatchIDList = (List<String>) in.readObject();
    }

    @Override
    public String toString() {
        return "System patch ID=" + bundlePatchID + ", Bundle patch location=" + bundleXMLLocation + ", Sub patch list=" + applicableSubPatchIDList;
    }

}
