// XML binding: object factory of the appcploginrequest binding classes.

package obvatia.webservice.generated.xmlbindings.appcploginrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXB find AppCPLoginRequest when the context is built from this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcploginrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPLoginRequest
     */
    public AppCPLoginRequest createAppCPLoginRequest() {
        return new AppCPLoginRequest();
    }
}
