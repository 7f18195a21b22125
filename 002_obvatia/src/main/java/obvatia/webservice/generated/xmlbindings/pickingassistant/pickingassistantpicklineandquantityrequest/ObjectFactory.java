// XML binding: object factory of the pickingassistantpicklineandquantityrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklineandquantityrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; it names the request and its
 * nested PickedLine.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantpicklineandquantityrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantPickLineAndQuantityRequest
     */
    public PickingAssistantPickLineAndQuantityRequest createPickingAssistantPickLineAndQuantityRequest() {
        return new PickingAssistantPickLineAndQuantityRequest();
    }

    /**
     * @return a new, empty PickingAssistantPickLineAndQuantityRequest.PickedLine
     */
    public PickingAssistantPickLineAndQuantityRequest.PickedLine createPickingAssistantPickLineAndQuantityRequestPickedLine() {
        // PickedLine is a static nested class, so it is created without an enclosing request.
        return new PickingAssistantPickLineAndQuantityRequest.PickedLine();
    }
}
