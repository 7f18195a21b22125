// XML binding for the PurchaseOrderResponse element.

package obvatia.webservice.generated.xmlbindings.purchaseorderresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PurchaseOrderResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "purchaseOrder" })
@XmlRootElement(name = "PurchaseOrderResponse")
public class PurchaseOrderResponse {

    @XmlElement(name = "PurchaseOrder")
    protected List<PurchaseOrderType> purchaseOrder;

    /**
     * Gets the live list of the PurchaseOrder elements; changes to the list are changes of this object.
     *
     * @return the PurchaseOrder elements, never null
     */
    public List<PurchaseOrderType> getPurchaseOrder() {
        // Created on first access, so callers always get a list; with no setter, orders are added
        // to the response through this list.
        if (purchaseOrder == null) {
            purchaseOrder = new ArrayList<>();
        }
        return this.purchaseOrder;
    }
}
