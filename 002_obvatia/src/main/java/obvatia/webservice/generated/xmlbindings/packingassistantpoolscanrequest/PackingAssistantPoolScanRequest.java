// XML binding for the PackingAssistantPoolScanRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantpoolscanrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PackingAssistantPoolScanRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "action", "employeeID", "idCode", "mobileDeviceID", "packingNoteID", "scanTimestamp", "uniqueBundleID", "uniqueItemID" })
@XmlRootElement(name = "PackingAssistantPoolScanRequest")
public class PackingAssistantPoolScanRequest {

    // These types differ from the other requests: Action is Short here and EmployeeID is
    // BigInteger, so values need conversion to be exchanged.
    @XmlElement(name = "Action")
    protected Short action;
    @XmlElement(name = "EmployeeID")
    protected BigInteger employeeID;
    @XmlElement(name = "IDCode")
    protected String idCode;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;
    @XmlElement(name = "ScanTimestamp")
    protected DateTimeStamp scanTimestamp;
    @XmlElement(name = "UniqueBundleID")
    protected Long uniqueBundleID;
    @XmlElement(name = "UniqueItemID")
    protected Long uniqueItemID;

    /**
     * @return the Action element, or 0 when it is absent
     */
    public short getAction() {
        // An absent Action reads as 0, so call isSetAction to tell it apart from a sent 0.
        if (action == null) {
            return 0;
        }
        return action;
    }

    /**
     * @return the EmployeeID element
     */
    public BigInteger getEmployeeID() {
        // Returns null when absent. BigInteger is unbounded, so converting it to long can lose
        // high-order bits.
        return employeeID;
    }

    /**
     * @return the IDCode element
     */
    public String getIDCode() {
        // IDCode has no isSet method, and null here means the element was absent.
        return idCode;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // MobileDeviceID and PackingNoteID have no isSet method, so absent and 0 cannot be told
        // apart.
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
     * @return the ScanTimestamp element
     */
    public DateTimeStamp getScanTimestamp() {
        // Returns null when absent, so check isSetScanTimestamp before using the result.
        return scanTimestamp;
    }

    /**
     * @return the UniqueBundleID element, or 0 when it is absent
     */
    public long getUniqueBundleID() {
        // An absent UniqueBundleID reads as 0, and isSetUniqueBundleID tells it apart from a sent
        // 0.
        if (uniqueBundleID == null) {
            return 0;
        }
        return uniqueBundleID;
    }

    /**
     * @return the UniqueItemID element, or 0 when it is absent
     */
    public long getUniqueItemID() {
        if (uniqueItemID == null) {
            return 0;
        }
        return uniqueItemID;
    }

    /**
     * @return true if the Action element is present
     */
    public boolean isSetAction() {
        return (this.action != null);
    }

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }

    /**
     * @return true if the ScanTimestamp element is present
     */
    public boolean isSetScanTimestamp() {
        return (this.scanTimestamp != null);
    }

    /**
     * @return true if the UniqueBundleID element is present
     */
    public boolean isSetUniqueBundleID() {
        return (this.uniqueBundleID != null);
    }

    /**
     * @return true if the UniqueItemID element is present
     */
    public boolean isSetUniqueItemID() {
        return (this.uniqueItemID != null);
    }
}
