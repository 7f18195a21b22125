// XML binding for the DistributionPointType element.

package obvatia.webservice.generated.xmlbindings.distributionpointrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the DistributionPointType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "costCenterCode", "costCenterDescription", "customerNumber", "deliverRemarkEndDate", "deliveryPointCode", "departmentNumber", "description", "distributionPointNumber", "driverInstructions", "legacyDistributionPointNumber", "packRemarkEndDate", "proofOfVisitBarcode", "remarkOnDeliveryNote", "remarkOnPackingNote" })
public class DistributionPointType {

    // propOrder must list these exact field names, and renaming a field without updating it makes
    // JAXB context creation fail. Boolean and Long wrappers keep an absent element apart from
    // false or 0, the isSet methods below depend on that, and a null field is omitted when
    // marshalling.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "CostCenterCode")
    protected String costCenterCode;
    @XmlElement(name = "CostCenterDescription")
    protected String costCenterDescription;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DeliverRemarkEndDate")
    protected DateTimeStamp deliverRemarkEndDate;
    @XmlElement(name = "DeliveryPointCode")
    protected String deliveryPointCode;
    // BigInteger has no fixed range, unlike the Long number fields beside it, so its value may not
    // fit in a long.
    @XmlElement(name = "DepartmentNumber")
    protected BigInteger departmentNumber;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "DistributionPointNumber")
    protected Long distributionPointNumber;
    @XmlElement(name = "DriverInstructions")
    protected String driverInstructions;
    @XmlElement(name = "LegacyDistributionPointNumber")
    protected String legacyDistributionPointNumber;
    @XmlElement(name = "PackRemarkEndDate")
    protected DateTimeStamp packRemarkEndDate;
    @XmlElement(name = "ProofOfVisitBarcode")
    protected String proofOfVisitBarcode;
    @XmlElement(name = "RemarkOnDeliveryNote")
    protected String remarkOnDeliveryNote;
    @XmlElement(name = "RemarkOnPackingNote")
    protected String remarkOnPackingNote;

    /**
     * @return the Active element, or false when it is absent
     */
    public boolean isActive() {
        // An absent element and an explicit false both read as false here. Use isSetActive to tell
        // them apart.
        if (active == null) {
            return false;
        }
        return active;
    }

    /**
     * @param value the Active element
     */
    public void setActive(boolean value) {
        // The value is boxed, so after any call isSetActive is true. No method sets the field back
        // to null.
        this.active = value;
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
        // An absent element reads as 0, and this field has no isSet method. An absent
        // CustomerNumber and an explicit 0 therefore look the same to callers.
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
     * @return the DeliverRemarkEndDate element
     */
    public DateTimeStamp getDeliverRemarkEndDate() {
        return deliverRemarkEndDate;
    }

    /**
     * @param value the DeliverRemarkEndDate element
     */
    public void setDeliverRemarkEndDate(DateTimeStamp value) {
        this.deliverRemarkEndDate = value;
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
     * @return the DepartmentNumber element
     */
    public BigInteger getDepartmentNumber() {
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
     * @return the DistributionPointNumber element
     */
    public Long getDistributionPointNumber() {
        // Unlike getCustomerNumber, this returns the wrapper. It is null when the element is
        // absent, and unboxing it then throws NullPointerException.
        return distributionPointNumber;
    }

    /**
     * @param value the DistributionPointNumber element
     */
    public void setDistributionPointNumber(long value) {
        // The parameter is primitive, so this setter can assign a number but cannot clear it.
        this.distributionPointNumber = value;
    }

    /**
     * @return the DriverInstructions element
     */
    public String getDriverInstructions() {
        return driverInstructions;
    }

    /**
     * @param value the DriverInstructions element
     */
    public void setDriverInstructions(String value) {
        this.driverInstructions = value;
    }

    /**
     * @return the LegacyDistributionPointNumber element
     */
    public String getLegacyDistributionPointNumber() {
        return legacyDistributionPointNumber;
    }

    /**
     * @param value the LegacyDistributionPointNumber element
     */
    public void setLegacyDistributionPointNumber(String value) {
        this.legacyDistributionPointNumber = value;
    }

    /**
     * @return the PackRemarkEndDate element
     */
    public DateTimeStamp getPackRemarkEndDate() {
        return packRemarkEndDate;
    }

    /**
     * @param value the PackRemarkEndDate element
     */
    public void setPackRemarkEndDate(DateTimeStamp value) {
        this.packRemarkEndDate = value;
    }

    /**
     * @return the ProofOfVisitBarcode element
     */
    public String getProofOfVisitBarcode() {
        return proofOfVisitBarcode;
    }

    /**
     * @param value the ProofOfVisitBarcode element
     */
    public void setProofOfVisitBarcode(String value) {
        this.proofOfVisitBarcode = value;
    }

    /**
     * @return the RemarkOnDeliveryNote element
     */
    public String getRemarkOnDeliveryNote() {
        return remarkOnDeliveryNote;
    }

    /**
     * @param value the RemarkOnDeliveryNote element
     */
    public void setRemarkOnDeliveryNote(String value) {
        this.remarkOnDeliveryNote = value;
    }

    /**
     * @return the RemarkOnPackingNote element
     */
    public String getRemarkOnPackingNote() {
        return remarkOnPackingNote;
    }

    /**
     * @param value the RemarkOnPackingNote element
     */
    public void setRemarkOnPackingNote(String value) {
        this.remarkOnPackingNote = value;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        return (this.active != null);
    }

    /**
     * @return true if the DistributionPointNumber element is present
     */
    public boolean isSetDistributionPointNumber() {
        return (this.distributionPointNumber != null);
    }

    /**
     * @return true if the ProofOfVisitBarcode element is present
     */
    public boolean isSetProofOfVisitBarcode() {
        // This is only a presence check. An empty barcode string still counts as set.
        return (this.proofOfVisitBarcode != null);
    }
}
