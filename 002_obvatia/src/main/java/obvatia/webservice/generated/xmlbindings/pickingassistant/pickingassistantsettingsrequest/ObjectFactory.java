// XML binding: object factory of the pickingassistantsettingsrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; it names the one class of the
 * request.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantsettingsrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantSettingsRequest
     */
    public PickingAssistantSettingsRequest createPickingAssistantSettingsRequest() {
        return new PickingAssistantSettingsRequest();
    }
}
