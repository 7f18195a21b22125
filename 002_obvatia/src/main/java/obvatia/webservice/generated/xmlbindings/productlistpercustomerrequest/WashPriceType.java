// XML binding for the WashPriceType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the WashPriceType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "startDate", "typeOfWash", "washPrice" })
public class WashPriceType {

    @XmlElement(name = "StartDate")
    protected DateTimeStamp startDate;
    @XmlElement(name = "TypeOfWash")
    protected BigInteger typeOfWash;
    @XmlElement(name = "WashPrice")
    protected Double washPrice;

    /**
     * @return the StartDate element
     */
    public DateTimeStamp getStartDate() {
        return startDate;
    }

    /**
     * @return the TypeOfWash element
     */
    public BigInteger getTypeOfWash() {
        // TypeOfWash gets no default and is null when the element is absent.
        return typeOfWash;
    }

    /**
     * @return the WashPrice element, or 0.0 when it is absent
     */
    public double getWashPrice() {
        // Unboxing a null Double would throw NullPointerException, so an absent WashPrice is
        // returned as 0.0, the same as a stated zero.
        if (washPrice == null) {
            return 0.0;
        }
        return washPrice;
    }
}
