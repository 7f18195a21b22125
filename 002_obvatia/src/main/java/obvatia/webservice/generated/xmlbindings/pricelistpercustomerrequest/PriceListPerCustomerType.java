// XML binding for the PriceListPerCustomerType element.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PriceListPerCustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "dateActive", "dateInactive", "priceListCode", "priceType", "priority" })
public class PriceListPerCustomerType {

    // This type is also nested in PriceListPerCustomerIDType of the response package. Changing its
    // elements or propOrder changes that response too.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "PriceListCode")
    protected String priceListCode;
    // BigInteger holds values of any size. Converting with intValue or longValue silently drops
    // high bits when the value does not fit.
    @XmlElement(name = "PriceType")
    protected BigInteger priceType;
    @XmlElement(name = "Priority")
    protected BigInteger priority;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber reads as 0, so this getter cannot tell it apart from a real 0.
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
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @param value the DateActive element
     */
    public void setDateActive(DateTimeStamp value) {
        this.dateActive = value;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @param value the DateInactive element
     */
    public void setDateInactive(DateTimeStamp value) {
        this.dateInactive = value;
    }

    /**
     * @return the PriceListCode element
     */
    public String getPriceListCode() {
        return priceListCode;
    }

    /**
     * @param value the PriceListCode element
     */
    public void setPriceListCode(String value) {
        this.priceListCode = value;
    }

    /**
     * @return the PriceType element
     */
    public BigInteger getPriceType() {
        return priceType;
    }

    /**
     * @param value the PriceType element
     */
    public void setPriceType(BigInteger value) {
        this.priceType = value;
    }

    /**
     * @return the Priority element
     */
    public BigInteger getPriority() {
        return priority;
    }

    /**
     * @param value the Priority element
     */
    public void setPriority(BigInteger value) {
        this.priority = value;
    }
}
