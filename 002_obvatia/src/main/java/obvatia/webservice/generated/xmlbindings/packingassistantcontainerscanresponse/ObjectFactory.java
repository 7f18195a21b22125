// XML binding: object factory of the packingassistantcontainerscanresponse binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the response package; a context built from this package knows only the classes that
 * have a create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantcontainerscanresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantContainerScanResponse
     */
    public PackingAssistantContainerScanResponse createPackingAssistantContainerScanResponse() {
        return new PackingAssistantContainerScanResponse();
    }
}
