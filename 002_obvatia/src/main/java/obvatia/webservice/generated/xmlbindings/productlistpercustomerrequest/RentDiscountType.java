// XML binding for the RentDiscountType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the RentDiscountType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "rentDiscount", "startDate" })
public class RentDiscountType {

    // Field access binds these fields directly, so the element names here, not the getter names,
    // decide the XML.
    @XmlElement(name = "RentDiscount")
    protected Integer rentDiscount;
    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;

    /**
     * @return the RentDiscount element, or 0 when it is absent
     */
    public int getRentDiscount() {
        // An absent RentDiscount leaves the field null; returning 0 hides whether the discount was
        // missing or an explicit zero.
        if (rentDiscount == null) {
            return 0;
        }
        return rentDiscount;
    }

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }
}
