// XML binding: object factory of the wearerinventoryenddatechangerequest binding classes.

package obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB creates this package's three bindings through this registry. Only
 * WearerInventoryEndDateChangeRequest is a root element; the others appear nested inside it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package wearerinventoryenddatechangerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty EndDateChange
     */
    public EndDateChange createEndDateChange() {
        return new EndDateChange();
    }

    /**
     * @return a new, empty WearerEmployment
     */
    public WearerEmployment createWearerEmployment() {
        return new WearerEmployment();
    }

    /**
     * @return a new, empty WearerInventoryEndDateChangeRequest
     */
    public WearerInventoryEndDateChangeRequest createWearerInventoryEndDateChangeRequest() {
        return new WearerInventoryEndDateChangeRequest();
    }
}
