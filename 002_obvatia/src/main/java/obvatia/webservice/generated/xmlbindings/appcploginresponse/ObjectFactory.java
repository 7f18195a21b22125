// XML binding: object factory of the appcploginresponse binding classes.

package obvatia.webservice.generated.xmlbindings.appcploginresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * CustType gets its create method here. DeliveryDateType, which CustType uses, is registered by
 * the appcpcustdateresponse factory.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcploginresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPLoginResponse
     */
    public AppCPLoginResponse createAppCPLoginResponse() {
        return new AppCPLoginResponse();
    }

    /**
     * @return a new, empty CustType
     */
    public CustType createCustType() {
        return new CustType();
    }
}
