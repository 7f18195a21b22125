// XML binding: object factory of the turnovergrouprequest binding classes.

package obvatia.webservice.generated.xmlbindings.turnovergrouprequest;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package turnovergrouprequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty TurnoverGroupRequest
     */
    public TurnoverGroupRequest createTurnoverGroupRequest() {
        return new TurnoverGroupRequest();
    }

    /**
     * @return a new, empty TurnoverGroupType
     */
    public TurnoverGroupType createTurnoverGroupType() {
        // Returns the request-side TurnoverGroupType, a class distinct from the one of the same
        // name in turnovergroupresponse.
        return new TurnoverGroupType();
    }
}
