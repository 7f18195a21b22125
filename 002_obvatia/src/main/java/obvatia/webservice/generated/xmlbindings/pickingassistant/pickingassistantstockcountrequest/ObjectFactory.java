// XML binding: object factory of the pickingassistantstockcountrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The create methods name every class of this package, including the nested CountedLine, so a
 * context built from the package name knows them all.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantstockcountrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantCountedLinesType
     */
    public PickingAssistantCountedLinesType createPickingAssistantCountedLinesType() {
        return new PickingAssistantCountedLinesType();
    }

    /**
     * @return a new, empty PickingAssistantCountedLinesType.CountedLine
     */
    public PickingAssistantCountedLinesType.CountedLine createPickingAssistantCountedLinesTypeCountedLine() {
        // Nested classes get their own factory method, named after the outer and the inner class.
        return new PickingAssistantCountedLinesType.CountedLine();
    }

    /**
     * @return a new, empty PickingAssistantStockCountRequest
     */
    public PickingAssistantStockCountRequest createPickingAssistantStockCountRequest() {
        return new PickingAssistantStockCountRequest();
    }
}
