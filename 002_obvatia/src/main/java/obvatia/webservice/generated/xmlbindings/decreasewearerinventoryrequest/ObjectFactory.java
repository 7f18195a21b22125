// XML binding: object factory of the decreasewearerinventoryrequest binding classes.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the request root together with its nested types, so a context built from this package
 * binds WearerEmployment and WearerInventory without naming them.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package decreasewearerinventoryrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DecreaseWearerInventoryRequest
     */
    public DecreaseWearerInventoryRequest createDecreaseWearerInventoryRequest() {
        return new DecreaseWearerInventoryRequest();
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
