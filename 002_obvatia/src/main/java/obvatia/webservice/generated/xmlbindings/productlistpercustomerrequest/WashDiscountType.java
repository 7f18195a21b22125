// XML binding for the WashDiscountType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the WashDiscountType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "startDate", "washDiscount" })
public class WashDiscountType {

    // propOrder puts StartDate before WashDiscount, the reverse of RentDiscountType, so marshalled
    // output follows that order.
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "WashDiscount")
    protected Integer washDiscount;

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @return the WashDiscount element, or 0 when it is absent
     */
    public int getWashDiscount() {
        // An absent WashDiscount reads as 0, the same as an explicit zero discount.
        if (washDiscount == null) {
            return 0;
        }
        return washDiscount;
    }
}
