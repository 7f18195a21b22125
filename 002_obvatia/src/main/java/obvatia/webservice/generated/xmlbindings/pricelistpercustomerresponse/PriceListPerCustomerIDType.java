// XML binding for the PriceListPerCustomerIDType element.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.PriceListPerCustomerType;

/**
 * Java binding of the PriceListPerCustomerIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "priceListPerCustomer", "priceListPerCustomerID" })
public class PriceListPerCustomerIDType {

    // This field uses the request-package type, so the element has the same child layout as a
    // request entry and follows any change to it.
    @XmlElement(name = "PriceListPerCustomer")
    protected PriceListPerCustomerType priceListPerCustomer;
    // It is set through a primitive setter. Once set it cannot go back to null, so the ID is then
    // always written.
    @XmlElement(name = "PriceListPerCustomerID")
    protected Long priceListPerCustomerID;

    /**
     * @param value the PriceListPerCustomer element
     */
    public void setPriceListPerCustomer(PriceListPerCustomerType value) {
        this.priceListPerCustomer = value;
    }

    /**
     * @param value the PriceListPerCustomerID element
     */
    public void setPriceListPerCustomerID(long value) {
        this.priceListPerCustomerID = value;
    }
}
