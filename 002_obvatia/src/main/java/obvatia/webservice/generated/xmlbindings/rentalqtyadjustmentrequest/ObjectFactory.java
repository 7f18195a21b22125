// XML binding: object factory of the rentalqtyadjustmentrequest binding classes.

package obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to create the request and RentalQtyAdjustmentType; both methods return
 * instances with every field unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package rentalqtyadjustmentrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty RentalQtyAdjustmentRequest
     */
    public RentalQtyAdjustmentRequest createRentalQtyAdjustmentRequest() {
        return new RentalQtyAdjustmentRequest();
    }

    /**
     * @return a new, empty RentalQtyAdjustmentType
     */
    public RentalQtyAdjustmentType createRentalQtyAdjustmentType() {
        return new RentalQtyAdjustmentType();
    }
}
