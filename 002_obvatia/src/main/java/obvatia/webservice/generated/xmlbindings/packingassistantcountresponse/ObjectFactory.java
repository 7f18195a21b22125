// XML binding: object factory of the packingassistantcountresponse binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantcountresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the count response. It also creates the line type and its nested PNL class, so a
 * context built from this package can bind CountProduct and its PNL elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantcountresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantCountResponse
     */
    public PackingAssistantCountResponse createPackingAssistantCountResponse() {
        return new PackingAssistantCountResponse();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteLineType
     */
    public PackingAssistantPackingNoteLineType createPackingAssistantPackingNoteLineType() {
        return new PackingAssistantPackingNoteLineType();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteLineType.PNL
     */
    public PackingAssistantPackingNoteLineType.PNL createPackingAssistantPackingNoteLineTypePNL() {
        return new PackingAssistantPackingNoteLineType.PNL();
    }
}
