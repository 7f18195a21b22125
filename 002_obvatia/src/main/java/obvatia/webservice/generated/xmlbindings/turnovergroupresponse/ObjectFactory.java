// XML binding: object factory of the turnovergroupresponse binding classes.

package obvatia.webservice.generated.xmlbindings.turnovergroupresponse;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package turnovergroupresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty TurnoverGroupResponse
     */
    public TurnoverGroupResponse createTurnoverGroupResponse() {
        return new TurnoverGroupResponse();
    }

    /**
     * @return a new, empty TurnoverGroupType
     */
    public TurnoverGroupType createTurnoverGroupType() {
        // Creates the response-side TurnoverGroupType, not the request-side class of the same
        // name.
        return new TurnoverGroupType();
    }
}
