// XML binding for the PurchaseOrderRequest element.

package obvatia.webservice.generated.xmlbindings.purchaseorderrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PurchaseOrderRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "approvalDate", "purchaseOrder" })
@XmlRootElement(name = "PurchaseOrderRequest")
public class PurchaseOrderRequest {

    @XmlElement(name = "ApprovalDate")
    protected DateTimeStamp approvalDate;
    @XmlElement(name = "PurchaseOrder")
    protected List<PurchaseOrderType> purchaseOrder;

    /**
     * @return the ApprovalDate element
     */
    public DateTimeStamp getApprovalDate() {
        return approvalDate;
    }

    /**
     * Gets the live list of the PurchaseOrder elements; changes to the list are changes of this object.
     *
     * @return the PurchaseOrder elements, never null
     */
    public List<PurchaseOrderType> getPurchaseOrder() {
        // Created on first access, so a request with no PurchaseOrder elements still gives an
        // empty list, never null.
        if (purchaseOrder == null) {
            purchaseOrder = new ArrayList<>();
        }
        // The same list is returned on every call; with no setter, adding to it is the only way to
        // add orders.
        return this.purchaseOrder;
    }
}
