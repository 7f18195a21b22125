// XML binding: object factory of the packingassistantprocessrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantprocessrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from this package, and it lists the one bound
 * class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantprocessrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantProcessRequest
     */
    public PackingAssistantProcessRequest createPackingAssistantProcessRequest() {
        return new PackingAssistantProcessRequest();
    }
}
