// XML binding: object factory of the addwearerresponse binding classes.

package obvatia.webservice.generated.xmlbindings.addwearerresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this registry when a context is built from the package name. Each binding class of
 * the package needs a create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addwearerresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddWearerResponse
     */
    public AddWearerResponse createAddWearerResponse() {
        return new AddWearerResponse();
    }

    /**
     * @return a new, empty WearerEmployment
     */
    public WearerEmployment createWearerEmployment() {
        return new WearerEmployment();
    }
}
