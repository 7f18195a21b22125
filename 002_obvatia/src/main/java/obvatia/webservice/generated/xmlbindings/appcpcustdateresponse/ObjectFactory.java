// XML binding: object factory of the appcpcustdateresponse binding classes.

package obvatia.webservice.generated.xmlbindings.appcpcustdateresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * DeliveryDateType has its only create method here, because the other packages that use it
 * register none.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpcustdateresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPCustDateResponse
     */
    public AppCPCustDateResponse createAppCPCustDateResponse() {
        return new AppCPCustDateResponse();
    }

    /**
     * @return a new, empty DeliveryDateType
     */
    public DeliveryDateType createDeliveryDateType() {
        return new DeliveryDateType();
    }
}
