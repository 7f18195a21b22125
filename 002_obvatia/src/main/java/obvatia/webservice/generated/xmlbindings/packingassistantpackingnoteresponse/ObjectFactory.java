// XML binding: object factory of the packingassistantpackingnoteresponse binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB needs a factory method for every bound class when the context is built from this package,
 * including the nested PACT and PAUIT classes.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpackingnoteresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantContainerType
     */
    public PackingAssistantContainerType createPackingAssistantContainerType() {
        return new PackingAssistantContainerType();
    }

    /**
     * @return a new, empty PackingAssistantContainerType.PACT
     */
    public PackingAssistantContainerType.PACT createPackingAssistantContainerTypePACT() {
        // PACT is a static nested class, so it can be created without a
        // PackingAssistantContainerType instance. JAXB cannot instantiate non-static inner
        // classes.
        return new PackingAssistantContainerType.PACT();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteDetailType
     */
    public PackingAssistantPackingNoteDetailType createPackingAssistantPackingNoteDetailType() {
        return new PackingAssistantPackingNoteDetailType();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteResponse
     */
    public PackingAssistantPackingNoteResponse createPackingAssistantPackingNoteResponse() {
        // Only PackingAssistantPackingNoteResponse carries @XmlRootElement, so it is the one class
        // here that marshals as a document on its own.
        return new PackingAssistantPackingNoteResponse();
    }

    /**
     * @return a new, empty PackingAssistantPackingNoteType
     */
    public PackingAssistantPackingNoteType createPackingAssistantPackingNoteType() {
        return new PackingAssistantPackingNoteType();
    }

    /**
     * @return a new, empty PackingAssistantRouteChangeType
     */
    public PackingAssistantRouteChangeType createPackingAssistantRouteChangeType() {
        return new PackingAssistantRouteChangeType();
    }

    /**
     * @return a new, empty PackingAssistantUserInstructionsType
     */
    public PackingAssistantUserInstructionsType createPackingAssistantUserInstructionsType() {
        return new PackingAssistantUserInstructionsType();
    }

    /**
     * @return a new, empty PackingAssistantUserInstructionsType.PAUIT
     */
    public PackingAssistantUserInstructionsType.PAUIT createPackingAssistantUserInstructionsTypePAUIT() {
        return new PackingAssistantUserInstructionsType.PAUIT();
    }
}
