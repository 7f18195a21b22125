// XML binding: object factory of the increasewearerinventoryrequest binding classes.

package obvatia.webservice.generated.xmlbindings.increasewearerinventoryrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry through which JAXB finds IncreaseWearerInventoryRequest when a context is built from
 * this package name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package increasewearerinventoryrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty IncreaseWearerInventoryRequest
     */
    public IncreaseWearerInventoryRequest createIncreaseWearerInventoryRequest() {
        return new IncreaseWearerInventoryRequest();
    }
}
