// XML binding: object factory of the packingassistantpackingnotecontainerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotecontainerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for this package; a JAXB context built from it knows
 * PackingAssistantPackingNoteContainerRequest through the create method below.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnotecontainerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteContainerRequest
     */
    public PackingAssistantPackingNoteContainerRequest createPackingAssistantPackingNoteContainerRequest() {
        return new PackingAssistantPackingNoteContainerRequest();
    }
}
