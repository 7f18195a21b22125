// XML binding: object factory of the appcporderresponse binding classes.

package obvatia.webservice.generated.xmlbindings.appcporderresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Has no create method for DeliveryDateType. That class is registered by the appcpcustdateresponse
 * factory.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcporderresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPOrderResponse
     */
    public AppCPOrderResponse createAppCPOrderResponse() {
        return new AppCPOrderResponse();
    }
}
