// XML binding for the PriceListPerCustomerTypeResponse element.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PriceListPerCustomerTypeResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "priceListPerCustomerID" })
@XmlRootElement(name = "PriceListPerCustomerTypeResponse")
public class PriceListPerCustomerTypeResponse {

    // The element name is PriceListPerCustomerID, but each entry is a full
    // PriceListPerCustomerIDType holding both the entry and its ID.
    @XmlElement(name = "PriceListPerCustomerID")
    protected List<PriceListPerCustomerIDType> priceListPerCustomerID;

    /**
     * Gets the live list of the PriceListPerCustomerID elements; changes to the list are changes of this object.
     *
     * @return the PriceListPerCustomerID elements, never null
     */
    public List<PriceListPerCustomerIDType> getPriceListPerCustomerID() {
        // The list is created lazily so the getter never returns null. An empty list writes no
        // PriceListPerCustomerID elements.
        if (priceListPerCustomerID == null) {
            priceListPerCustomerID = new ArrayList<>();
        }
        return this.priceListPerCustomerID;
    }
}
