// XML binding: object factory of the pickingassistantstockeditemsrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This package has a single class, registered here. A JAXBContext built from the package name
 * depends on this registry to find it.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantstockeditemsrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantStockedItemsRequest
     */
    public PickingAssistantStockedItemsRequest createPickingAssistantStockedItemsRequest() {
        return new PickingAssistantStockedItemsRequest();
    }
}
