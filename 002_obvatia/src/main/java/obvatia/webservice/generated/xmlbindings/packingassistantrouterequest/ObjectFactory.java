// XML binding: object factory of the packingassistantrouterequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantrouterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when building a context from this package. Any new bound class needs a
 * factory method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantrouterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantRouteRequest
     */
    public PackingAssistantRouteRequest createPackingAssistantRouteRequest() {
        return new PackingAssistantRouteRequest();
    }
}
