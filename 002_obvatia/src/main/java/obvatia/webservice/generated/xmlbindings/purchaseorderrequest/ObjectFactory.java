// XML binding: object factory of the purchaseorderrequest binding classes.

package obvatia.webservice.generated.xmlbindings.purchaseorderrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to create the classes of this package; each factory method returns an
 * instance with every field null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package purchaseorderrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PurchaseOrderRequest
     */
    public PurchaseOrderRequest createPurchaseOrderRequest() {
        return new PurchaseOrderRequest();
    }

    /**
     * @return a new, empty PurchaseOrderType
     */
    public PurchaseOrderType createPurchaseOrderType() {
        return new PurchaseOrderType();
    }
}
