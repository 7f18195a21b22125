// XML binding: object factory of the checkuserrequest binding classes.

package obvatia.webservice.generated.xmlbindings.checkuserrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this registry to create CheckUserRequest when it unmarshals the root element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package checkuserrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CheckUserRequest
     */
    public CheckUserRequest createCheckUserRequest() {
        return new CheckUserRequest();
    }
}
