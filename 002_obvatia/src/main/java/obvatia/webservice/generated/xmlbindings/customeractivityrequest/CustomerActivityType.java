// XML binding for the CustomerActivityType element.

package obvatia.webservice.generated.xmlbindings.customeractivityrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the CustomerActivityType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "activityCode", "customerNumber", "cutOffDate", "finalInvoiceCreated", "includeNotActivityRelCharges", "invoiceBusinessUnitCode", "invoiceFrequencyNumber", "processBusinessUnitCode", "separateInvoice" })
public class CustomerActivityType {

    // The XML element order comes from propOrder, not from the order of the fields. A renamed
    // field needs its propOrder entry renamed too, or JAXB refuses to build the context.
    @XmlElement(name = "ActivityCode")
    protected String activityCode;
    // Boxed Long keeps the absent case as null, but the getter below turns it into a primitive.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "CutOffDate")
    protected DateTimeStamp cutOffDate;
    @XmlElement(name = "FinalInvoiceCreated")
    protected Boolean finalInvoiceCreated;
    @XmlElement(name = "IncludeNotActivityRelCharges")
    protected Boolean includeNotActivityRelCharges;
    @XmlElement(name = "InvoiceBusinessUnitCode")
    protected String invoiceBusinessUnitCode;
    // Arbitrary-size integer that reads as null when absent. Converting it with intValue() keeps
    // only the low 32 bits, so 4294967301 becomes 5.
    @XmlElement(name = "InvoiceFrequencyNumber")
    protected BigInteger invoiceFrequencyNumber;
    @XmlElement(name = "ProcessBusinessUnitCode")
    protected String processBusinessUnitCode;
    @XmlElement(name = "SeparateInvoice")
    protected Boolean separateInvoice;

    /**
     * @return the ActivityCode element
     */
    public String getActivityCode() {
        return activityCode;
    }

    /**
     * @param value the ActivityCode element
     */
    public void setActivityCode(String value) {
        this.activityCode = value;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Without this check, unboxing the null Long would throw NullPointerException. There is no
        // isSetCustomerNumber here, so an absent number and an explicit 0 read the same.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        // Takes a primitive, so once it is called the element is present and cannot be made absent
        // again through this setter.
        this.customerNumber = value;
    }

    /**
     * @return the CutOffDate element
     */
    public DateTimeStamp getCutOffDate() {
        return cutOffDate;
    }

    /**
     * @param value the CutOffDate element
     */
    public void setCutOffDate(DateTimeStamp value) {
        this.cutOffDate = value;
    }

    /**
     * @return the FinalInvoiceCreated element, or null when it is absent
     */
    public Boolean isFinalInvoiceCreated() {
        // Returns the boxed value. Assigning it to a boolean throws NullPointerException when the
        // element is absent, so check isSetFinalInvoiceCreated first.
        return finalInvoiceCreated;
    }

    /**
     * @param value the FinalInvoiceCreated element
     */
    public void setFinalInvoiceCreated(Boolean value) {
        this.finalInvoiceCreated = value;
    }

    /**
     * @return the IncludeNotActivityRelCharges element, or null when it is absent
     */
    public Boolean isIncludeNotActivityRelCharges() {
        return includeNotActivityRelCharges;
    }

    /**
     * @param value the IncludeNotActivityRelCharges element
     */
    public void setIncludeNotActivityRelCharges(Boolean value) {
        this.includeNotActivityRelCharges = value;
    }

    /**
     * @return the InvoiceBusinessUnitCode element
     */
    public String getInvoiceBusinessUnitCode() {
        return invoiceBusinessUnitCode;
    }

    /**
     * @param value the InvoiceBusinessUnitCode element
     */
    public void setInvoiceBusinessUnitCode(String value) {
        this.invoiceBusinessUnitCode = value;
    }

    /**
     * @return the InvoiceFrequencyNumber element
     */
    public BigInteger getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    /**
     * @param value the InvoiceFrequencyNumber element
     */
    public void setInvoiceFrequencyNumber(BigInteger value) {
        this.invoiceFrequencyNumber = value;
    }

    /**
     * @return the ProcessBusinessUnitCode element
     */
    public String getProcessBusinessUnitCode() {
        return processBusinessUnitCode;
    }

    /**
     * @param value the ProcessBusinessUnitCode element
     */
    public void setProcessBusinessUnitCode(String value) {
        this.processBusinessUnitCode = value;
    }

    /**
     * @return the SeparateInvoice element, or null when it is absent
     */
    public Boolean isSeparateInvoice() {
        return separateInvoice;
    }

    /**
     * @param value the SeparateInvoice element
     */
    public void setSeparateInvoice(Boolean value) {
        this.separateInvoice = value;
    }

    /**
     * @return true if the CutOffDate element is present
     */
    public boolean isSetCutOffDate() {
        // Presence means the field is non-null. No other flag is kept, so setting the field to
        // null through its setter makes the element absent again.
        return (this.cutOffDate != null);
    }

    /**
     * @return true if the FinalInvoiceCreated element is present
     */
    public boolean isSetFinalInvoiceCreated() {
        return (this.finalInvoiceCreated != null);
    }

    /**
     * @return true if the IncludeNotActivityRelCharges element is present
     */
    public boolean isSetIncludeNotActivityRelCharges() {
        return (this.includeNotActivityRelCharges != null);
    }

    /**
     * @return true if the SeparateInvoice element is present
     */
    public boolean isSetSeparateInvoice() {
        // The Boolean setters of this class accept null, so unlike the primitive setters they can
        // also clear an element.
        return (this.separateInvoice != null);
    }
}
