// XML binding: object factory of the addwearerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.addwearerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB consults for this package. Each method returns a new object with all
 * fields null, including WearerEmployment and WearerInventory, which are reached only through
 * Wearer's lists.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addwearerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddWearerRequest
     */
    public AddWearerRequest createAddWearerRequest() {
        return new AddWearerRequest();
    }

    /**
     * @return a new, empty Modification
     */
    public Modification createModification() {
        return new Modification();
    }

    /**
     * @return a new, empty Wearer
     */
    public Wearer createWearer() {
        return new Wearer();
    }

    /**
     * @return a new, empty WearerEmployment
     */
    public WearerEmployment createWearerEmployment() {
        return new WearerEmployment();
    }

    /**
     * @return a new, empty WearerInventory
     */
    public WearerInventory createWearerInventory() {
        return new WearerInventory();
    }
}
