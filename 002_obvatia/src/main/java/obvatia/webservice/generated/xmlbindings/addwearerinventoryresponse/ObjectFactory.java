// XML binding: object factory of the addwearerinventoryresponse binding classes.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB consults for this package. Both methods return objects with every
 * field null.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package addwearerinventoryresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddWearerInventoryResponse
     */
    public AddWearerInventoryResponse createAddWearerInventoryResponse() {
        return new AddWearerInventoryResponse();
    }

    /**
     * @return a new, empty WorkOrder
     */
    public WorkOrder createWorkOrder() {
        return new WorkOrder();
    }
}
