// XML binding: object factory of the fullpaymentondeliveryrequest binding classes.

package obvatia.webservice.generated.xmlbindings.fullpaymentondeliveryrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a JAXBContext built from this package name find FullPaymentOnDeliveryRequest.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package fullpaymentondeliveryrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty FullPaymentOnDeliveryRequest
     */
    public FullPaymentOnDeliveryRequest createFullPaymentOnDeliveryRequest() {
        return new FullPaymentOnDeliveryRequest();
    }
}
