// XML binding: object factory of the purchaseorderresponse binding classes.

package obvatia.webservice.generated.xmlbindings.purchaseorderresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry to create the classes of this package; each method returns an instance
 * with every field unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package purchaseorderresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DateTimestamp
     */
    public DateTimestamp createDateTimestamp() {
        return new DateTimestamp();
    }

    /**
     * @return a new, empty PurchaseOrderResponse
     */
    public PurchaseOrderResponse createPurchaseOrderResponse() {
        return new PurchaseOrderResponse();
    }

    /**
     * @return a new, empty PurchaseOrderType
     */
    public PurchaseOrderType createPurchaseOrderType() {
        return new PurchaseOrderType();
    }

    /**
     * @return a new, empty PurchaseOrderType.PurchaseOrderLine
     */
    public PurchaseOrderType.PurchaseOrderLine createPurchaseOrderTypePurchaseOrderLine() {
        // The nested line class gets its own method, named after its outer and inner type.
        return new PurchaseOrderType.PurchaseOrderLine();
    }
}
