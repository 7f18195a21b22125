// XML binding: object factory of the purchaseorderconfirmationrequest binding classes.

package obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A context built from this package name finds the confirmation request and PurchaseOrderType
 * through these methods.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package purchaseorderconfirmationrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PurchaseOrderConfirmationRequest
     */
    public PurchaseOrderConfirmationRequest createPurchaseOrderConfirmationRequest() {
        return new PurchaseOrderConfirmationRequest();
    }

    /**
     * @return a new, empty PurchaseOrderType
     */
    public PurchaseOrderType createPurchaseOrderType() {
        return new PurchaseOrderType();
    }
}
