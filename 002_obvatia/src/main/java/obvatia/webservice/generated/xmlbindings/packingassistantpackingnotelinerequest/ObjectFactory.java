// XML binding: object factory of the packingassistantpackingnotelinerequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelinerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for this package; a context built from it needs the create method below to find the
 * line request class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnotelinerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPackingnoteLineRequest
     */
    public PackingAssistantPackingnoteLineRequest createPackingAssistantPackingnoteLineRequest() {
        return new PackingAssistantPackingnoteLineRequest();
    }
}
