// XML binding for the DeliveryPointType element.

package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

/**
 * Java binding of the DeliveryPointType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "breakEndTime", "breakStartTime", "businessHours", "customerNumber", "deliveryAddress", "deliveryPointCode", "description", "sortAddress" })
public class DeliveryPointType {

    // Field access with wrapper types: Active and CustomerNumber stay null when their elements are
    // absent. propOrder must list these field names exactly.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "BreakEndTime")
    protected TimeType breakEndTime;
    @XmlElement(name = "BreakStartTime")
    protected TimeType breakStartTime;
    @XmlElement(name = "BusinessHours")
    protected List<BusinessHoursType> businessHours;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DeliveryAddress")
    protected AddressType deliveryAddress;
    @XmlElement(name = "DeliveryPointCode")
    protected String deliveryPointCode;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "SortAddress")
    protected String sortAddress;

    /**
     * @return the Active element, or false when it is absent
     */
    public boolean isActive() {
        // Absent reads as false, the same as an explicit false. Use isSetActive when the
        // difference matters.
        if (active == null) {
            return false;
        }
        return active;
    }

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // Because it takes a primitive, this setter can mark the element present but can never
        // clear it again.
        this.active = value;
    }

    /**
     * @return the BreakEndTime element
     */
    public TimeType getBreakEndTime() {
        return breakEndTime;
    }

    /**
     * @param value the BreakEndTime element
     */
    public void setBreakEndTime(TimeType value) {
        this.breakEndTime = value;
    }

    /**
     * @return the BreakStartTime element
     */
    public TimeType getBreakStartTime() {
        return breakStartTime;
    }

    /**
     * @param value the BreakStartTime element
     */
    public void setBreakStartTime(TimeType value) {
        this.breakStartTime = value;
    }

    /**
     * Gets the live list of the BusinessHours elements; changes to the list are changes of this object.
     *
     * @return the BusinessHours elements, never null
     */
    public List<BusinessHoursType> getBusinessHours() {
        // No setter exists, so this live list is the only way to fill BusinessHours. Whatever is
        // added here is written on the next marshal.
        if (businessHours == null) {
            businessHours = new ArrayList<>();
        }
        return this.businessHours;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent reads as 0, and CustomerNumber has no isSet method, so an absent number and 0
        // cannot be told apart through the accessors.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        this.customerNumber = value;
    }

    /**
     * @return the DeliveryAddress element
     */
    public AddressType getDeliveryAddress() {
        return deliveryAddress;
    }

    /**
     * @param value the DeliveryAddress element
     */
    public void setDeliveryAddress(AddressType value) {
        this.deliveryAddress = value;
    }

    /**
     * @return the DeliveryPointCode element
     */
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    /**
     * @param value the DeliveryPointCode element
     */
    public void setDeliveryPointCode(String value) {
        this.deliveryPointCode = value;
    }

    /**
     * @return the Description element
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param value the Description element
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * @return the SortAddress element
     */
    public String getSortAddress() {
        return sortAddress;
    }

    /**
     * @param value the SortAddress element
     */
    public void setSortAddress(String value) {
        this.sortAddress = value;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        // Active is the only field in this class with a presence check.
        return (this.active != null);
    }
}
