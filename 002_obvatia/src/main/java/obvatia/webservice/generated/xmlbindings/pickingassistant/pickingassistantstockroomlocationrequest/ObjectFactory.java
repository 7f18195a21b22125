// XML binding: object factory of the pickingassistantstockroomlocationrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockroomlocationrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a JAXBContext built from this package name find the request class. The constructor stays
 * public and argument-free so the factory can be instantiated.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantstockroomlocationrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantStockroomLocationRequest
     */
    public PickingAssistantStockroomLocationRequest createPickingAssistantStockroomLocationRequest() {
        return new PickingAssistantStockroomLocationRequest();
    }
}
