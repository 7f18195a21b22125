// XML binding for the FullPaymentOnDeliveryRequest element.

package obvatia.webservice.generated.xmlbindings.fullpaymentondeliveryrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the FullPaymentOnDeliveryRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "billToCustomerNumber", "fullPaymentOnDelivery" })
@XmlRootElement(name = "FullPaymentOnDeliveryRequest")
public class FullPaymentOnDeliveryRequest {

    // Wrapper types keep absence visible in the fields, but the getters below fold it away.
    @XmlElement(name = "BillToCustomerNumber")
    protected Long billToCustomerNumber;
    @XmlElement(name = "FullPaymentOnDelivery")
    protected Boolean fullPaymentOnDelivery;

    /**
     * @return the BillToCustomerNumber element, or 0 when it is absent
     */
    public long getBillToCustomerNumber() {
        // A missing BillToCustomerNumber reads as 0, the same as an explicit 0.
        if (billToCustomerNumber == null) {
            return 0;
        }
        return billToCustomerNumber;
    }

    /**
     * @return the FullPaymentOnDelivery element, or false when it is absent
     */
    public boolean isFullPaymentOnDelivery() {
        // A missing flag reads as false, and no isSet method tells that apart from an explicit
        // false.
        if (fullPaymentOnDelivery == null) {
            return false;
        }
        return fullPaymentOnDelivery;
    }
}
