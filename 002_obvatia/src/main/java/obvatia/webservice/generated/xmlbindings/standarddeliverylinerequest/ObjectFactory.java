// XML binding: object factory of the standarddeliverylinerequest binding classes.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registers the amount types that the StandardDeliveryLineType of the instructionrequest
 * package also uses for its Instructions list.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package standarddeliverylinerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty StandardDeliveryAmountDetailsType
     */
    public StandardDeliveryAmountDetailsType createStandardDeliveryAmountDetailsType() {
        return new StandardDeliveryAmountDetailsType();
    }

    /**
     * @return a new, empty StandardDeliveryAmountType
     */
    public StandardDeliveryAmountType createStandardDeliveryAmountType() {
        return new StandardDeliveryAmountType();
    }

    /**
     * @return a new, empty StandardDeliveryLineRequest
     */
    public StandardDeliveryLineRequest createStandardDeliveryLineRequest() {
        return new StandardDeliveryLineRequest();
    }

    /**
     * @return a new, empty StandardDeliveryLineType
     */
    public StandardDeliveryLineType createStandardDeliveryLineType() {
        return new StandardDeliveryLineType();
    }
}
