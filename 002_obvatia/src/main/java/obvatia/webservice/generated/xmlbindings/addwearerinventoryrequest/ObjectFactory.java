// XML binding: object factory of the addwearerinventoryrequest binding classes.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when a context is built for the package. Each method returns an
 * instance with every field null and no list yet created.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addwearerinventoryrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddWearerInventoryRequest
     */
    public AddWearerInventoryRequest createAddWearerInventoryRequest() {
        return new AddWearerInventoryRequest();
    }

    /**
     * @return a new, empty Modification
     */
    public Modification createModification() {
        return new Modification();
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
