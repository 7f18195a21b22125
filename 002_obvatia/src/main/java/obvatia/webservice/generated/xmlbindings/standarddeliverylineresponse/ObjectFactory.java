// XML binding: object factory of the standarddeliverylineresponse binding classes.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package standarddeliverylineresponse.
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
