// XML binding: object factory of the pickingassistantuniquestockitemrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the single request class so a JAXBContext created from this package name can unmarshal
 * PickingAssistantUniqueStockItemRequest documents.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantuniquestockitemrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantUniqueStockItemRequest
     */
    public PickingAssistantUniqueStockItemRequest createPickingAssistantUniqueStockItemRequest() {
        return new PickingAssistantUniqueStockItemRequest();
    }
}
