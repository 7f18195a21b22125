// XML binding for the SalesPriceType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the SalesPriceType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "salesPrice", "startDate" })
public class SalesPriceType {

    @XmlElement(name = "SalesPrice")
    protected Double salesPrice;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;

    /**
     * @return the SalesPrice element, or 0.0 when it is absent
     */
    public double getSalesPrice() {
        // An absent SalesPrice reads as 0.0 instead of null, so callers cannot tell it from a
        // stated zero price.
        if (salesPrice == null) {
            return 0.0;
        }
        return salesPrice;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        // StartDate gets no default and is null when absent.
        return startDate;
    }
}
