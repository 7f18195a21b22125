// XML binding for the ReplacementPriceType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the ReplacementPriceType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "replacementPrice", "startDate" })
public class ReplacementPriceType {

    @XmlElement(name = "ReplacementPrice")
    protected Double replacementPrice;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;

    /**
     * @return the ReplacementPrice element, or 0.0 when it is absent
     */
    public double getReplacementPrice() {
        // Unboxing a null Double would throw NullPointerException; an absent ReplacementPrice
        // therefore reads as 0.0, the same as an explicit zero.
        if (replacementPrice == null) {
            return 0.0;
        }
        return replacementPrice;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        // StartDate gets no default and is null when absent.
        return startDate;
    }
}
