// XML binding: object factory of the standarddeliverylineinstructionresponse binding classes.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * StandardDeliveryLineIDType nests the StandardDeliveryLineType of the request package, so JAXB
 * binds that class along with these response types.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package standarddeliverylineinstructionresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty StandardDeliveryLineIDType
     */
    public StandardDeliveryLineIDType createStandardDeliveryLineIDType() {
        return new StandardDeliveryLineIDType();
    }

    /**
     * @return a new, empty StandardDeliveryLineResponse
     */
    public StandardDeliveryLineResponse createStandardDeliveryLineResponse() {
        return new StandardDeliveryLineResponse();
    }
}
