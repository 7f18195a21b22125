// XML binding: object factory of the packingassistantpackingnotelistresponse binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the list response. It also creates the note type and its nested PNT class, which a
 * context built from this package needs to bind PackingNote and its PNT entries.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnotelistresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteListResponse
     */
    public PackingAssistantPackingNoteListResponse createPackingAssistantPackingNoteListResponse() {
        return new PackingAssistantPackingNoteListResponse();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteType
     */
    public PackingAssistantPackingNoteType createPackingAssistantPackingNoteType() {
        return new PackingAssistantPackingNoteType();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteType.PNT
     */
    public PackingAssistantPackingNoteType.PNT createPackingAssistantPackingNoteTypePNT() {
        return new PackingAssistantPackingNoteType.PNT();
    }
}
