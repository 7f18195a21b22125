// XML binding: object factory of the packingassistantcontainerscanrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The registry lets a JAXB context built from this package find the binding classes; each class
 * needs a create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantcontainerscanrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantContainerScanRequest
     */
    public PackingAssistantContainerScanRequest createPackingAssistantContainerScanRequest() {
        return new PackingAssistantContainerScanRequest();
    }
}
