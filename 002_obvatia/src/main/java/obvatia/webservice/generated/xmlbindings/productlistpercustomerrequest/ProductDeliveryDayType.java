// XML binding for the ProductDeliveryDayType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductDeliveryDayType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dayNumber", "deliveryType" })
public class ProductDeliveryDayType {

    // DayNumber is an unbounded BigInteger. intValue silently drops high bits for values outside
    // the int range, while intValueExact throws ArithmeticException.
    @XmlElement(name = "DayNumber")
    protected BigInteger dayNumber;
    @XmlElement(name = "DeliveryType")
    protected String deliveryType;

    /**
     * @return the DayNumber element
     */
    public BigInteger getDayNumber() {
        return dayNumber;
    }

    /**
     * @return the DeliveryType element
     */
    public String getDeliveryType() {
        return deliveryType;
    }
}
