// XML binding: object factory of the packingassistantprintrequest binding classes.

package obvatia.webservice.generated.xmlbindings.packingassistantprintrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when building a context from this package. Any new bound class needs a
 * factory method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package packingassistantprintrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PackingAssistantPrintRequest
     */
    public PackingAssistantPrintRequest createPackingAssistantPrintRequest() {
        return new PackingAssistantPrintRequest();
    }
}
