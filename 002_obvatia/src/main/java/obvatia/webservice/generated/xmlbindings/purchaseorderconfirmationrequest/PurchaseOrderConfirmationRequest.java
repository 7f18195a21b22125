// XML binding for the PurchaseOrderConfirmationRequest element.

package obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PurchaseOrderConfirmationRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "confirmationDate", "purchaseOrder", "remark" })
@XmlRootElement(name = "PurchaseOrderConfirmationRequest")
public class PurchaseOrderConfirmationRequest {

    // The class has only getters, so these fields are filled by unmarshalling through field
    // access. ConfirmationDate uses the shared DateTimeStamp type.
    @XmlElement(name = "ConfirmationDate")
    protected DateTimeStamp confirmationDate;
    // Repeated PurchaseOrder elements are kept in document order.
    @XmlElement(name = "PurchaseOrder")
    protected List<PurchaseOrderType> purchaseOrder;
    // Remark is null when the element is absent.
    @XmlElement(name = "Remark")
    protected String remark;

    /**
     * @return the ConfirmationDate element
     */
    public DateTimeStamp getConfirmationDate() {
        return confirmationDate;
    }

    /**
     * Gets the live list of the PurchaseOrder elements; changes to the list are changes of this object.
     *
     * @return the PurchaseOrder elements, never null
     */
    public List<PurchaseOrderType> getPurchaseOrder() {
        // The list is created lazily, so a confirmation without purchase orders gives an empty
        // list rather than null.
        if (purchaseOrder == null) {
            purchaseOrder = new ArrayList<>();
        }
        return this.purchaseOrder;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }
}
