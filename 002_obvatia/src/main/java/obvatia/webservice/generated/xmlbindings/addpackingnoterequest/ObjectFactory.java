// XML binding: object factory of the addpackingnoterequest binding classes.

package obvatia.webservice.generated.xmlbindings.addpackingnoterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This package has its own Packingnote class, separate from the one in addpackingnoteresponse. The
 * two are not interchangeable.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addpackingnoterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddPackingNoteRequest
     */
    public AddPackingNoteRequest createAddPackingNoteRequest() {
        return new AddPackingNoteRequest();
    }

    /**
     * @return a new, empty Packingnote
     */
    public Packingnote createPackingnote() {
        return new Packingnote();
    }
}
