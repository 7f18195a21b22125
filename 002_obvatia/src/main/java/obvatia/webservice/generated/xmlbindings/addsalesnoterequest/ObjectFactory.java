// XML binding: object factory of the addsalesnoterequest binding classes.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The SalesNote dates use the shared DateTimeStamp from abswebgenerictypes, so this factory does
 * not create that class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addsalesnoterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddSalesNoteRequest
     */
    public AddSalesNoteRequest createAddSalesNoteRequest() {
        return new AddSalesNoteRequest();
    }

    /**
     * @return a new, empty Emblem
     */
    public Emblem createEmblem() {
        return new Emblem();
    }

    /**
     * @return a new, empty Modification
     */
    public Modification createModification() {
        return new Modification();
    }

    /**
     * @return a new, empty SalesNote
     */
    public SalesNote createSalesNote() {
        return new SalesNote();
    }

    /**
     * @return a new, empty SalesNoteLine
     */
    public SalesNoteLine createSalesNoteLine() {
        return new SalesNoteLine();
    }
}
