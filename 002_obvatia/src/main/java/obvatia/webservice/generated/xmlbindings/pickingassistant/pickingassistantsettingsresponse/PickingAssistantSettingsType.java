// XML binding for the PickingAssistantSettingsType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantSettingsType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "area", "mdid", "srid", "usla" })
public class PickingAssistantSettingsType {

    // JAXB reads and writes these fields directly, not the setters. A renamed field must also be
    // renamed in propOrder, which fixes the element order on output.
    @XmlElement(name = "AREA")
    protected String area;
    @XmlElement(name = "MDID")
    protected Long mdid;
    @XmlElement(name = "SRID")
    protected Long srid;
    @XmlElement(name = "USLA")
    protected Short usla;

    /**
     * @param value the AREA element
     */
    public void setAREA(String value) {
        this.area = value;
    }

    /**
     * @param value the MDID element
     */
    public void setMDID(long value) {
        // Takes a primitive, so once this is called MDID can never be absent again.
        this.mdid = value;
    }

    /**
     * @param value the SRID element
     */
    public void setSRID(long value) {
        this.srid = value;
    }

    /**
     * @param value the USLA element
     */
    public void setUSLA(short value) {
        this.usla = value;
    }
}
