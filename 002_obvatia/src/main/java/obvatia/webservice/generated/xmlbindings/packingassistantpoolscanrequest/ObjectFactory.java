// XML binding: object factory of the packingassistantpoolscanrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantpoolscanrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from this package, and it lists the one bound
 * class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantpoolscanrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPoolScanRequest
     */
    public PackingAssistantPoolScanRequest createPackingAssistantPoolScanRequest() {
        return new PackingAssistantPoolScanRequest();
    }
}
