// XML binding: object factory of the pickingassistantuniquestockitemresponse binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the response root and UniqueItemType, so a context built from this package name covers
 * both.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantuniquestockitemresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantUniqueStockItemResponse
     */
    public PickingAssistantUniqueStockItemResponse createPickingAssistantUniqueStockItemResponse() {
        return new PickingAssistantUniqueStockItemResponse();
    }

    /**
     * @return a new, empty UniqueItemType
     */
    public UniqueItemType createUniqueItemType() {
        return new UniqueItemType();
    }
}
