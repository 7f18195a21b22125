// XML binding: object factory of the appcpproductrequest binding classes.

package obvatia.webservice.generated.xmlbindings.appcpproductrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package name, and each create method
 * makes one bound type.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpproductrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPProductRequest
     */
    public AppCPProductRequest createAppCPProductRequest() {
        return new AppCPProductRequest();
    }
}
