// XML binding: object factory of the createorupdateflexfielddatarequest binding classes.

package obvatia.webservice.generated.xmlbindings.createorupdateflexfielddatarequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to find CreateOrUpdateFlexFieldDataRequest. The method returns a new,
 * empty instance.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package createorupdateflexfielddatarequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CreateOrUpdateFlexFieldDataRequest
     */
    public CreateOrUpdateFlexFieldDataRequest createCreateOrUpdateFlexFieldDataRequest() {
        return new CreateOrUpdateFlexFieldDataRequest();
    }
}
