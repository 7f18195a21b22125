// XML binding: object factory of the inactivatelockerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.inactivatelockerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a JAXBContext built from this package name find InactivateLockerRequest as a root element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package inactivatelockerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty InactivateLockerRequest
     */
    public InactivateLockerRequest createInactivateLockerRequest() {
        return new InactivateLockerRequest();
    }
}
