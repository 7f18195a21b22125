// XML binding: object factory of the packingassistantpackingnotelistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for this package; JAXB finds PackingAssistantPackingNoteListRequest through the create
 * method below.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnotelistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteListRequest
     */
    public PackingAssistantPackingNoteListRequest createPackingAssistantPackingNoteListRequest() {
        return new PackingAssistantPackingNoteListRequest();
    }
}
