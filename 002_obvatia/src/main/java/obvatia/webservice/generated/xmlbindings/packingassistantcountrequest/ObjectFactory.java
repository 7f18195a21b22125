// XML binding: object factory of the packingassistantcountrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantcountrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for this package; JAXB finds PackingAssistantCountRequest through the create method
 * below.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantcountrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantCountRequest
     */
    public PackingAssistantCountRequest createPackingAssistantCountRequest() {
        return new PackingAssistantCountRequest();
    }
}
