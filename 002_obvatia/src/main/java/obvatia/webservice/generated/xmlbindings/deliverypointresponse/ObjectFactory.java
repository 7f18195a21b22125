// XML binding: object factory of the deliverypointresponse binding classes.

package obvatia.webservice.generated.xmlbindings.deliverypointresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the response root and its DeliveryPointIDType entries for a context built from this
 * package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package deliverypointresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DeliveryPointIDType
     */
    public DeliveryPointIDType createDeliveryPointIDType() {
        return new DeliveryPointIDType();
    }

    /**
     * @return a new, empty DeliveryPointResponse
     */
    public DeliveryPointResponse createDeliveryPointResponse() {
        return new DeliveryPointResponse();
    }
}
