// XML binding: object factory of the standarddeliverylineinstructionrequest binding classes.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registers the StandardDeliveryLineType of this package. It differs from the same-named
 * classes elsewhere by its Instructions list.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package standarddeliverylineinstructionrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty StandardDeliveryLineInstructionRequest
     */
    public StandardDeliveryLineInstructionRequest createStandardDeliveryLineInstructionRequest() {
        return new StandardDeliveryLineInstructionRequest();
    }

    /**
     * @return a new, empty StandardDeliveryLineType
     */
    public StandardDeliveryLineType createStandardDeliveryLineType() {
        return new StandardDeliveryLineType();
    }
}
