// XML binding for the ExtServiceDaysType element.

package obvatia.webservice.generated.xmlbindings.extservicedaysrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the ExtServiceDaysType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerNumber", "deliveryPointCode", "fromDate", "languageCode", "toDate" })
public class ExtServiceDaysType {

    // Field access: JAXB reads and writes these fields, not the getters, so each field name must
    // match its propOrder entry or creating the JAXB context fails.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DeliveryPointCode")
    protected String deliveryPointCode;
    @XmlElement(name = "FromDate")
    protected DateTimeStamp fromDate;
    @XmlElement(name = "LanguageCode")
    protected String languageCode;
    @XmlElement(name = "ToDate")
    protected DateTimeStamp toDate;

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // An absent CustomerNumber and an explicit 0 both read as 0 here; only the null field
        // tells them apart.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DeliveryPointCode element
     */
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    /**
     * @return the FromDate element
     */
    public DateTimeStamp getFromDate() {
        return fromDate;
    }

    /**
     * @return the LanguageCode element
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @return the ToDate element
     */
    public DateTimeStamp getToDate() {
        return toDate;
    }

    /**
     * @return true if the LanguageCode element is present
     */
    public boolean isSetLanguageCode() {
        // Presence test for the optional LanguageCode; getLanguageCode returns null when it is
        // absent.
        return (this.languageCode != null);
    }
}
