// XML binding for the InactivateCustomerType element.

package obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the InactivateCustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "dateInactive", "flagItems", "flagStartDate", "inactivateWearers", "lostCompetitorCode", "lostReasonCode" })
public class InactivateCustomerType {

    // Each field stays null when its element is absent from the message. Only the primitive
    // getters below turn that null into 0 or false.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "FlagItems")
    protected Boolean flagItems;
    @XmlElement(name = "FlagStartDate")
    protected DateTimeStamp flagStartDate;
    @XmlElement(name = "InactivateWearers")
    protected Boolean inactivateWearers;
    @XmlElement(name = "LostCompetitorCode")
    protected String lostCompetitorCode;
    @XmlElement(name = "LostReasonCode")
    protected String lostReasonCode;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber and an explicit 0 both return 0 here, and no isSet method tells
        // them apart.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the FlagItems element, or false when it is absent
     */
    public boolean isFlagItems() {
        // Absent reads as false. Use isSetFlagItems to tell it from an explicit false.
        if (flagItems == null) {
            return false;
        }
        return flagItems;
    }

    /**
     * @return the FlagStartDate element
     */
    public DateTimeStamp getFlagStartDate() {
        return flagStartDate;
    }

    /**
     * @return the InactivateWearers element
     */
    public Boolean isInactivateWearers() {
        // Returns null when InactivateWearers is absent, so unboxing the result to boolean throws
        // NullPointerException.
        return inactivateWearers;
    }

    /**
     * @return the LostCompetitorCode element
     */
    public String getLostCompetitorCode() {
        return lostCompetitorCode;
    }

    /**
     * @return the LostReasonCode element
     */
    public String getLostReasonCode() {
        return lostReasonCode;
    }

    /**
     * @return true if the FlagItems element is present
     */
    public boolean isSetFlagItems() {
        return (this.flagItems != null);
    }
}
