// XML binding for the PackingAssistantPrintRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantprintrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPrintRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "colli", "employeeID", "mobileDeviceID", "packingNoteID", "printOrderForm" })
@XmlRootElement(name = "PackingAssistantPrintRequest")
public class PackingAssistantPrintRequest {

    // Colli is an unbounded BigInteger, and getColli returns null when the element is absent.
    @XmlElement(name = "Colli")
    protected BigInteger colli;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;
    @XmlElement(name = "PrintOrderForm")
    protected Boolean printOrderForm;

    /**
     * @return the Colli element
     */
    public BigInteger getColli() {
        return colli;
    }

    /**
     * @return the EmployeeID element
     */
    public Long getEmployeeID() {
        // EmployeeID is a Long here, unlike the BigInteger EmployeeID of the pool scan and process
        // requests. It is null when absent.
        return employeeID;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // An absent value reads as 0, and there is no isSet method for MobileDeviceID or
        // PackingNoteID.
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * @return the PackingNoteID element, or 0 when it is absent
     */
    public long getPackingNoteID() {
        if (packingNoteID == null) {
            return 0;
        }
        return packingNoteID;
    }

    /**
     * @return the PrintOrderForm element, or false when it is absent
     */
    public boolean isPrintOrderForm() {
        // An absent PrintOrderForm reads as false. With no isSet method, it cannot be told apart
        // from an explicit false.
        if (printOrderForm == null) {
            return false;
        }
        return printOrderForm;
    }

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }
}
