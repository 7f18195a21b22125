// XML binding: object factory of the pickingassistantstockcorrectionrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXBContext built from this package name finds its classes through this registry. A class
 * dropped from it may be unknown to the context unless another registered class refers to it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantstockcorrectionrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantStockCorrectionRequest
     */
    public PickingAssistantStockCorrectionRequest createPickingAssistantStockCorrectionRequest() {
        return new PickingAssistantStockCorrectionRequest();
    }

    /**
     * @return a new, empty ScannedUniqueItemType
     */
    public ScannedUniqueItemType createScannedUniqueItemType() {
        return new ScannedUniqueItemType();
    }
}
