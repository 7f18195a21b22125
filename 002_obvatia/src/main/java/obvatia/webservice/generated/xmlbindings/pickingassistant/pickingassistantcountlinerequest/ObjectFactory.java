// XML binding: object factory of the pickingassistantcountlinerequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantcountlinerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; it names the one class of the
 * request.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantcountlinerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantCountLineRequest
     */
    public PickingAssistantCountLineRequest createPickingAssistantCountLineRequest() {
        return new PickingAssistantCountLineRequest();
    }
}
