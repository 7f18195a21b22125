// XML binding: object factory of the purchaseorderconfirmationresponse binding classes.

package obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry to create the classes of this package; the response root has no child
 * elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package purchaseorderconfirmationresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PurchaseOrderConfirmationResponse
     */
    public PurchaseOrderConfirmationResponse createPurchaseOrderConfirmationResponse() {
        return new PurchaseOrderConfirmationResponse();
    }
}
