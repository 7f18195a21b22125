// XML binding: object factory of the packingassistantdeliveredquantityrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the delivered-quantity request. It also creates this package's own line type, so
 * JAXB can bind each DeliveredLines entry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantdeliveredquantityrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantDeliveredQuantityRequest
     */
    public PackingAssistantDeliveredQuantityRequest createPackingAssistantDeliveredQuantityRequest() {
        return new PackingAssistantDeliveredQuantityRequest();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteLineType
     */
    public PackingAssistantPackingNoteLineType createPackingAssistantPackingNoteLineType() {
        return new PackingAssistantPackingNoteLineType();
    }
}
