// XML binding: object factory of the pickingassistantstockeditemsresponse binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the response root, its MoveItemLines wrapper type and the nested MoveItemLine, so one
 * context built from this package covers the whole response tree.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantstockeditemsresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantMoveItemLinesType
     */
    public PickingAssistantMoveItemLinesType createPickingAssistantMoveItemLinesType() {
        return new PickingAssistantMoveItemLinesType();
    }

    /**
     * @return a new, empty PickingAssistantMoveItemLinesType.MoveItemLine
     */
    public PickingAssistantMoveItemLinesType.MoveItemLine createPickingAssistantMoveItemLinesTypeMoveItemLine() {
        // The new line has every field null until set, and null fields are left out when
        // marshalled.
        return new PickingAssistantMoveItemLinesType.MoveItemLine();
    }

    /**
     * @return a new, empty PickingAssistantStockedItemsResponse
     */
    public PickingAssistantStockedItemsResponse createPickingAssistantStockedItemsResponse() {
        return new PickingAssistantStockedItemsResponse();
    }
}
