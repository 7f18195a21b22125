// XML binding: object factory of the packingassistantpackingnoterequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from the package name, so each bound class
 * needs a factory method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnoterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPackingnoteRequest
     */
    public PackingAssistantPackingnoteRequest createPackingAssistantPackingnoteRequest() {
        return new PackingAssistantPackingnoteRequest();
    }
}
