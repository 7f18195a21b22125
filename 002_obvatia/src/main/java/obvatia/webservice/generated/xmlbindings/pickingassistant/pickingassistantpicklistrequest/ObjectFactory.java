// XML binding: object factory of the pickingassistantpicklistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; it names the one class of the
 * request.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantpicklistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantPickListRequest
     */
    public PickingAssistantPickListRequest createPickingAssistantPickListRequest() {
        return new PickingAssistantPickListRequest();
    }
}
