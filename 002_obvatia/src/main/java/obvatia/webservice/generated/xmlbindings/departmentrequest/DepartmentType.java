// XML binding for the DepartmentType element.

package obvatia.webservice.generated.xmlbindings.departmentrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DepartmentType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "bulkDeliveriesDept", "contactPersonNumber", "costCenterCode", "costCenterDescription", "customerNumber", "deliveryFriday", "deliveryMonday", "deliverySaturday", "deliverySunday", "deliveryThursday", "deliveryTuesday", "deliveryWednesday", "departmentNumber", "description", "excludeFromBulkDelivery", "legacyDepartmentCode", "occupancy", "plantDepartmentCode", "sendDelNoteToEmail", "sortAddress", "standardPackAmount" })
public class DepartmentType {

    // Field access: JAXB binds these fields, not the accessors, and propOrder lists their names,
    // so a renamed field needs a matching propOrder entry. Every flag and number is a wrapper
    // type, so an absent element stays null and is left out when marshalling.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "BulkDeliveriesDept")
    protected Boolean bulkDeliveriesDept;
    // Unlike CustomerNumber, ContactPersonNumber keeps its null through the getter instead of
    // falling back to 0.
    @XmlElement(name = "ContactPersonNumber")
    protected Long contactPersonNumber;
    @XmlElement(name = "CostCenterCode")
    protected String costCenterCode;
    @XmlElement(name = "CostCenterDescription")
    protected String costCenterDescription;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    // There are seven day flags, each absent by default. An absent flag and an explicit false both
    // read as false through the is-getters, so check the matching isSet method before treating a
    // day as turned off.
    @XmlElement(name = "DeliveryFriday")
    protected Boolean deliveryFriday;
    @XmlElement(name = "DeliveryMonday")
    protected Boolean deliveryMonday;
    @XmlElement(name = "DeliverySaturday")
    protected Boolean deliverySaturday;
    @XmlElement(name = "DeliverySunday")
    protected Boolean deliverySunday;
    @XmlElement(name = "DeliveryThursday")
    protected Boolean deliveryThursday;
    @XmlElement(name = "DeliveryTuesday")
    protected Boolean deliveryTuesday;
    @XmlElement(name = "DeliveryWednesday")
    protected Boolean deliveryWednesday;
    // DepartmentNumber is a BigInteger with no zero fallback, so its getter returns null when the
    // element is absent.
    @XmlElement(name = "DepartmentNumber")
    protected BigInteger departmentNumber;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "ExcludeFromBulkDelivery")
    protected Boolean excludeFromBulkDelivery;
    @XmlElement(name = "LegacyDepartmentCode")
    protected String legacyDepartmentCode;
    @XmlElement(name = "Occupancy")
    protected BigInteger occupancy;
    @XmlElement(name = "PlantDepartmentCode")
    protected String plantDepartmentCode;
    @XmlElement(name = "SendDelNoteToEmail")
    protected Boolean sendDelNoteToEmail;
    @XmlElement(name = "SortAddress")
    protected String sortAddress;
    @XmlElement(name = "StandardPackAmount")
    protected Boolean standardPackAmount;

    /**
     * @return the Active element, or false when it is absent
     */
    public boolean isActive() {
        // Absent reads as false. isSetActive tells that apart from an explicit false.
        if (active == null) {
            return false;
        }
        return active;
    }

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // The primitive parameter is boxed, so after any set call the element is present and is
        // written on marshal even when false. None of the setters in this class can make an
        // element absent again.
        this.active = value;
    }

    /**
     * @return the BulkDeliveriesDept element, or false when it is absent
     */
    public boolean isBulkDeliveriesDept() {
        if (bulkDeliveriesDept == null) {
            return false;
        }
        return bulkDeliveriesDept;
    }

    /**
     * @param value the BulkDeliveriesDept element
     */
    public void setBulkDeliveriesDept(boolean value) {
        this.bulkDeliveriesDept = value;
    }

    /**
     * @return the ContactPersonNumber element
     */
    public Long getContactPersonNumber() {
        // Returns the boxed value, so unboxing it into a long throws NullPointerException when the
        // element is absent. Check isSetContactPersonNumber first.
        return contactPersonNumber;
    }

    /**
     * @param value the ContactPersonNumber element
     */
    public void setContactPersonNumber(long value) {
        // The getter returns Long but this setter takes long, so null cannot be passed to clear
        // the field.
        this.contactPersonNumber = value;
    }

    /**
     * @return the CostCenterCode element
     */
    public String getCostCenterCode() {
        return costCenterCode;
    }

    /**
     * @param value the CostCenterCode element
     */
    public void setCostCenterCode(String value) {
        this.costCenterCode = value;
    }

    /**
     * @return the CostCenterDescription element
     */
    public String getCostCenterDescription() {
        return costCenterDescription;
    }

    /**
     * @param value the CostCenterDescription element
     */
    public void setCostCenterDescription(String value) {
        this.costCenterDescription = value;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent reads as 0, and CustomerNumber has no isSet method, so 0 and absent look the same
        // through the accessors.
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
     * @return the DeliveryFriday element, or false when it is absent
     */
    public boolean isDeliveryFriday() {
        if (deliveryFriday == null) {
            return false;
        }
        return deliveryFriday;
    }

    /**
     * @param value the DeliveryFriday element
     */
    public void setDeliveryFriday(boolean value) {
        this.deliveryFriday = value;
    }

    /**
     * @return the DeliveryMonday element, or false when it is absent
     */
    public boolean isDeliveryMonday() {
        if (deliveryMonday == null) {
            return false;
        }
        return deliveryMonday;
    }

    /**
     * @param value the DeliveryMonday element
     */
    public void setDeliveryMonday(boolean value) {
        this.deliveryMonday = value;
    }

    /**
     * @return the DeliverySaturday element, or false when it is absent
     */
    public boolean isDeliverySaturday() {
        if (deliverySaturday == null) {
            return false;
        }
        return deliverySaturday;
    }

    /**
     * @param value the DeliverySaturday element
     */
    public void setDeliverySaturday(boolean value) {
        this.deliverySaturday = value;
    }

    /**
     * @return the DeliverySunday element, or false when it is absent
     */
    public boolean isDeliverySunday() {
        if (deliverySunday == null) {
            return false;
        }
        return deliverySunday;
    }

    /**
     * @param value the DeliverySunday element
     */
    public void setDeliverySunday(boolean value) {
        this.deliverySunday = value;
    }

    /**
     * @return the DeliveryThursday element, or false when it is absent
     */
    public boolean isDeliveryThursday() {
        if (deliveryThursday == null) {
            return false;
        }
        return deliveryThursday;
    }

    /**
     * @param value the DeliveryThursday element
     */
    public void setDeliveryThursday(boolean value) {
        this.deliveryThursday = value;
    }

    /**
     * @return the DeliveryTuesday element, or false when it is absent
     */
    public boolean isDeliveryTuesday() {
        if (deliveryTuesday == null) {
            return false;
        }
        return deliveryTuesday;
    }

    /**
     * @param value the DeliveryTuesday element
     */
    public void setDeliveryTuesday(boolean value) {
        this.deliveryTuesday = value;
    }

    /**
     * @return the DeliveryWednesday element, or false when it is absent
     */
    public boolean isDeliveryWednesday() {
        if (deliveryWednesday == null) {
            return false;
        }
        return deliveryWednesday;
    }

    /**
     * @param value the DeliveryWednesday element
     */
    public void setDeliveryWednesday(boolean value) {
        this.deliveryWednesday = value;
    }

    /**
     * @return the DepartmentNumber element
     */
    public BigInteger getDepartmentNumber() {
        // May be null. isSetDepartmentNumber gives the same answer as a null check here.
        return departmentNumber;
    }

    /**
     * @param value the DepartmentNumber element
     */
    public void setDepartmentNumber(BigInteger value) {
        this.departmentNumber = value;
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
     * @return the ExcludeFromBulkDelivery element, or false when it is absent
     */
    public boolean isExcludeFromBulkDelivery() {
        if (excludeFromBulkDelivery == null) {
            return false;
        }
        return excludeFromBulkDelivery;
    }

    /**
     * @param value the ExcludeFromBulkDelivery element
     */
    public void setExcludeFromBulkDelivery(boolean value) {
        this.excludeFromBulkDelivery = value;
    }

    /**
     * @return the LegacyDepartmentCode element
     */
    public String getLegacyDepartmentCode() {
        return legacyDepartmentCode;
    }

    /**
     * @param value the LegacyDepartmentCode element
     */
    public void setLegacyDepartmentCode(String value) {
        this.legacyDepartmentCode = value;
    }

    /**
     * @return the Occupancy element
     */
    public BigInteger getOccupancy() {
        // Occupancy has no presence check, so null from this getter means the element was absent.
        return occupancy;
    }

    /**
     * @param value the Occupancy element
     */
    public void setOccupancy(BigInteger value) {
        this.occupancy = value;
    }

    /**
     * @return the PlantDepartmentCode element
     */
    public String getPlantDepartmentCode() {
        return plantDepartmentCode;
    }

    /**
     * @param value the PlantDepartmentCode element
     */
    public void setPlantDepartmentCode(String value) {
        this.plantDepartmentCode = value;
    }

    /**
     * @return the SendDelNoteToEmail element, or false when it is absent
     */
    public boolean isSendDelNoteToEmail() {
        if (sendDelNoteToEmail == null) {
            return false;
        }
        return sendDelNoteToEmail;
    }

    /**
     * @param value the SendDelNoteToEmail element
     */
    public void setSendDelNoteToEmail(boolean value) {
        this.sendDelNoteToEmail = value;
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
     * @return the StandardPackAmount element, or false when it is absent
     */
    public boolean isStandardPackAmount() {
        // StandardPackAmount is bound as a Boolean flag, not a number. Like the other flags,
        // absent reads as false.
        if (standardPackAmount == null) {
            return false;
        }
        return standardPackAmount;
    }

    /**
     * @param value the StandardPackAmount element
     */
    public void setStandardPackAmount(boolean value) {
        this.standardPackAmount = value;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        // Presence checks exist for every Boolean field and for ContactPersonNumber and
        // DepartmentNumber. CustomerNumber, Occupancy and the String fields have none.
        return (this.active != null);
    }

    /**
     * @return true if the BulkDeliveriesDept element is present
     */
    public boolean isSetBulkDeliveriesDept() {
        return (this.bulkDeliveriesDept != null);
    }

    /**
     * @return true if the ContactPersonNumber element is present
     */
    public boolean isSetContactPersonNumber() {
        return (this.contactPersonNumber != null);
    }

    /**
     * @return true if the DeliveryFriday element is present
     */
    public boolean isSetDeliveryFriday() {
        return (this.deliveryFriday != null);
    }

    /**
     * @return true if the DeliveryMonday element is present
     */
    public boolean isSetDeliveryMonday() {
        return (this.deliveryMonday != null);
    }

    /**
     * @return true if the DeliverySaturday element is present
     */
    public boolean isSetDeliverySaturday() {
        return (this.deliverySaturday != null);
    }

    /**
     * @return true if the DeliverySunday element is present
     */
    public boolean isSetDeliverySunday() {
        return (this.deliverySunday != null);
    }

    /**
     * @return true if the DeliveryThursday element is present
     */
    public boolean isSetDeliveryThursday() {
        return (this.deliveryThursday != null);
    }

    /**
     * @return true if the DeliveryTuesday element is present
     */
    public boolean isSetDeliveryTuesday() {
        return (this.deliveryTuesday != null);
    }

    /**
     * @return true if the DeliveryWednesday element is present
     */
    public boolean isSetDeliveryWednesday() {
        return (this.deliveryWednesday != null);
    }

    /**
     * @return true if the DepartmentNumber element is present
     */
    public boolean isSetDepartmentNumber() {
        return (this.departmentNumber != null);
    }

    /**
     * @return true if the ExcludeFromBulkDelivery element is present
     */
    public boolean isSetExcludeFromBulkDelivery() {
        return (this.excludeFromBulkDelivery != null);
    }

    /**
     * @return true if the SendDelNoteToEmail element is present
     */
    public boolean isSetSendDelNoteToEmail() {
        return (this.sendDelNoteToEmail != null);
    }

    /**
     * @return true if the StandardPackAmount element is present
     */
    public boolean isSetStandardPackAmount() {
        return (this.standardPackAmount != null);
    }
}
