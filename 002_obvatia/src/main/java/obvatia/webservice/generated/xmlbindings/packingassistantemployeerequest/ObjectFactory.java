// XML binding: object factory of the packingassistantemployeerequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantemployeerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the employee request package; JAXB finds PackingAssistantEmployeeRequest through
 * the create method below.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantemployeerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantEmployeeRequest
     */
    public PackingAssistantEmployeeRequest createPackingAssistantEmployeeRequest() {
        return new PackingAssistantEmployeeRequest();
    }
}
