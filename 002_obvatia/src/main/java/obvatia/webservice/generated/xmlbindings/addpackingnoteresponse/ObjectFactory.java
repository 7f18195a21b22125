// XML binding: object factory of the addpackingnoteresponse binding classes.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the factory for the response root and every type nested under it. Each create method
 * returns an object whose fields are all null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addpackingnoteresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddPackingnoteResponse
     */
    public AddPackingnoteResponse createAddPackingnoteResponse() {
        return new AddPackingnoteResponse();
    }

    /**
     * @return a new, empty ArrayOfPackingnoteLine
     */
    public ArrayOfPackingnoteLine createArrayOfPackingnoteLine() {
        return new ArrayOfPackingnoteLine();
    }

    /**
     * @return a new, empty DateTimeStamp
     */
    public DateTimeStamp createDateTimeStamp() {
        return new DateTimeStamp();
    }

    /**
     * @return a new, empty Packingnote
     */
    public Packingnote createPackingnote() {
        return new Packingnote();
    }

    /**
     * @return a new, empty PackingnoteLine
     */
    public PackingnoteLine createPackingnoteLine() {
        return new PackingnoteLine();
    }
}
