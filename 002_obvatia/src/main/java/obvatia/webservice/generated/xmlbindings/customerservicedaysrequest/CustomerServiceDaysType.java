// XML binding for the CustomerServiceDaysType element.

package obvatia.webservice.generated.xmlbindings.customerservicedaysrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerServiceDaysType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "consumptionPointNumber", "customerNumber", "departmentNumber", "finishingMethodCode", "languageCode", "productCode", "showPlannedForPast", "sizeCode", "yearNumber" })
public class CustomerServiceDaysType {

    // Field access means JAXB reads and writes these fields directly, not through the getters.
    // propOrder names the fields, so renaming a field needs a matching propOrder entry. Wrapper
    // types leave an absent element as null.
    @XmlElement(name = "ConsumptionPointNumber")
    protected Long consumptionPointNumber;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "LanguageCode")
    protected String languageCode;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "ShowPlannedForPast")
    protected String showPlannedForPast;
    @XmlElement(name = "SizeCode")
    protected String sizeCode;
    // Unlike the Long fields, YearNumber has no zero fallback, so getYearNumber returns null when
    // the element is absent.
    @XmlElement(name = "YearNumber")
    protected BigInteger yearNumber;

    /**
     * @return the ConsumptionPointNumber element, or 0 when it is absent
     */
    public long getConsumptionPointNumber() {
        // An absent element and an explicit 0 both come back as 0. This field has no isSet method,
        // so only the field itself can tell the two apart.
        if (consumptionPointNumber == null) {
            return 0;
        }
        return consumptionPointNumber;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DepartmentNumber element, or 0 when it is absent
     */
    public long getDepartmentNumber() {
        if (departmentNumber == null) {
            return 0;
        }
        return departmentNumber;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @return the LanguageCode element
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the ShowPlannedForPast element
     */
    public String getShowPlannedForPast() {
        return showPlannedForPast;
    }

    /**
     * @return the SizeCode element
     */
    public String getSizeCode() {
        return sizeCode;
    }

    /**
     * @return the YearNumber element
     */
    public BigInteger getYearNumber() {
        return yearNumber;
    }

    /**
     * @return true if the LanguageCode element is present
     */
    public boolean isSetLanguageCode() {
        // Only LanguageCode and YearNumber have presence checks here. The other String fields show
        // absence only as null from their getters.
        return (this.languageCode != null);
    }

    /**
     * @return true if the YearNumber element is present
     */
    public boolean isSetYearNumber() {
        return (this.yearNumber != null);
    }
}
