package oracle.opatchauto.core.binary.systempatch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One sub-patch of an applied system patch in systemPatchInformationStore.xml: its ID and the
 * time it was recorded.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AppliedpatchInfo {
    /**
     * With FIELD access, JAXB binds the fields directly, so these attribute names are the XML
     * names.
     */
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "time")
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * time has no getter, but JAXB still writes it through the field.
     */
    public void setTime(String time) {
        this.time = time;
    }
}
