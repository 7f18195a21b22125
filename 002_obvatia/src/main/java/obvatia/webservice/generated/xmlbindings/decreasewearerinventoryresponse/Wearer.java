// XML binding for the Wearer element.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Wearer XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerID", "wearerrNumber" })
public class Wearer {

    @XmlElement(name = "WearerID")
    protected Long wearerID;
    // The element name WearerrNumber must match the XML exactly as spelled. The field, propOrder
    // and annotation change together or the binding breaks.
    @XmlElement(name = "WearerrNumber")
    protected Long wearerrNumber;

    /**
     * @param value the WearerID element
     */
    public void setWearerID(long value) {
        // Setters take primitives and box them, so once set a field cannot be reset to absent
        // through this class.
        this.wearerID = value;
    }

    /**
     * @param value the WearerrNumber element
     */
    public void setWearerrNumber(long value) {
        this.wearerrNumber = value;
    }
}
