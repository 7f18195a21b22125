// XML binding for the PackingAssistantContainerScanResponse element.

package obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantContainerScanResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cpid", "pnid", "sc" })
@XmlRootElement(name = "PackingAssistantContainerScanResponse")
public class PackingAssistantContainerScanResponse {

    // Only setters exist, so this object is filled in code and marshalled. A field left null is
    // left out of the output.
    @XmlElement(name = "CPID")
    protected String cpid;
    @XmlElement(name = "PNID")
    protected Long pnid;
    @XmlElement(name = "SC")
    protected String sc;

    /**
     * @param value the CPID element
     */
    public void setCPID(String value) {
        this.cpid = value;
    }

    /**
     * @param value the PNID element
     */
    public void setPNID(long value) {
        // The primitive parameter means that once PNID is set it is always written; omitting it
        // again needs a new object.
        this.pnid = value;
    }

    /**
     * @param value the SC element
     */
    public void setSC(String value) {
        this.sc = value;
    }
}
