// XML binding: object factory of the addlockerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.addlockerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * LockerType is not a root element. It is only read nested inside an AddLockerRequest.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addlockerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddLockerRequest
     */
    public AddLockerRequest createAddLockerRequest() {
        return new AddLockerRequest();
    }

    /**
     * @return a new, empty LockerType
     */
    public LockerType createLockerType() {
        return new LockerType();
    }
}
