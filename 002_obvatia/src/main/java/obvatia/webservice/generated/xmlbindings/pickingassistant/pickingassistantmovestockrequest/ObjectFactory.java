// XML binding: object factory of the pickingassistantmovestockrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantmovestockrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built from the package; it names the request and its
 * item type.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantmovestockrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantMoveStockRequest
     */
    public PickingAssistantMoveStockRequest createPickingAssistantMoveStockRequest() {
        return new PickingAssistantMoveStockRequest();
    }

    /**
     * @return a new, empty ScannedUniqueItemType
     */
    public ScannedUniqueItemType createScannedUniqueItemType() {
        // Lets JAXB create one instance per repeated ScannedUniqueItems element.
        return new ScannedUniqueItemType();
    }
}
