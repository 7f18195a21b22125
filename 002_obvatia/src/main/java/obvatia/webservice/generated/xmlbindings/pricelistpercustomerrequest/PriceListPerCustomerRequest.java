// XML binding for the PriceListPerCustomerRequest element.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PriceListPerCustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "priceListPerCustomer" })
@XmlRootElement(name = "PriceListPerCustomerRequest")
public class PriceListPerCustomerRequest {

    // There is no setter. With field access JAXB fills this list directly, and code adds entries
    // through the getter.
    @XmlElement(name = "PriceListPerCustomer")
    protected List<PriceListPerCustomerType> priceListPerCustomer;

    /**
     * Gets the live list of the PriceListPerCustomer elements; changes to the list are changes of this object.
     *
     * @return the PriceListPerCustomer elements, never null
     */
    public List<PriceListPerCustomerType> getPriceListPerCustomer() {
        // The list is created lazily so callers never see null. An absent element and an empty
        // list both give an empty list here.
        if (priceListPerCustomer == null) {
            priceListPerCustomer = new ArrayList<>();
        }
        return this.priceListPerCustomer;
    }
}
