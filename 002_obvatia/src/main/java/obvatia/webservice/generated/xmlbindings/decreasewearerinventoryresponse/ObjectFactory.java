// XML binding: object factory of the decreasewearerinventoryresponse binding classes.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the response root and its Wearer type, so a context built from this package name
 * finds both.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package decreasewearerinventoryresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DecreaseWearerInventoryResponse
     */
    public DecreaseWearerInventoryResponse createDecreaseWearerInventoryResponse() {
        return new DecreaseWearerInventoryResponse();
    }

    /**
     * @return a new, empty Wearer
     */
    public Wearer createWearer() {
        return new Wearer();
    }
}
