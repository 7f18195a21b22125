// XML binding: object factory of the packingassistantsettingsrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantsettingsrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from this package, and it lists the one bound
 * class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantsettingsrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantSettingsRequest
     */
    public PackingAssistantSettingsRequest createPackingAssistantSettingsRequest() {
        return new PackingAssistantSettingsRequest();
    }
}
