// XML binding for the UniqueItemType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UniqueItemType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ict", "sc", "slid", "ucd", "uid" })
public class UniqueItemType {

    // Wrapper types hold null for an absent element, so each element stays out of the XML until
    // its setter is called. The primitive setters give no way to clear it again.
    @XmlElement(name = "ICT")
    protected Integer ict;
    @XmlElement(name = "SC")
    protected String sc;
    @XmlElement(name = "SLID")
    protected Long slid;
    @XmlElement(name = "UCD")
    protected Long ucd;
    @XmlElement(name = "UID")
    protected Long uid;

    /**
     * @param value the ICT element
     */
    public void setICT(int value) {
        // Elements are written in propOrder, not in the order the setters are called.
        this.ict = value;
    }

    /**
     * @param value the SC element
     */
    public void setSC(String value) {
        this.sc = value;
    }

    /**
     * @param value the SLID element
     */
    public void setSLID(long value) {
        this.slid = value;
    }

    /**
     * @param value the UCD element
     */
    public void setUCD(long value) {
        this.ucd = value;
    }

    /**
     * @param value the UID element
     */
    public void setUID(long value) {
        this.uid = value;
    }
}
