// XML binding: object factory of the standarddeliverylinedeliverystoprequest binding classes.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Each create method returns a bare instance with every element absent. The registry lets a
 * package-based JAXBContext find all three classes.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package standarddeliverylinedeliverystoprequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DeliveryStopType
     */
    public DeliveryStopType createDeliveryStopType() {
        return new DeliveryStopType();
    }

    /**
     * @return a new, empty StandardDeliveryLineDeliveryStopRequest
     */
    public StandardDeliveryLineDeliveryStopRequest createStandardDeliveryLineDeliveryStopRequest() {
        return new StandardDeliveryLineDeliveryStopRequest();
    }

    /**
     * @return a new, empty StandardDeliveryLineType
     */
    public StandardDeliveryLineType createStandardDeliveryLineType() {
        return new StandardDeliveryLineType();
    }
}
