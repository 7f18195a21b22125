// XML binding: object factory of the printclientdeliverynoterequest binding classes.

package obvatia.webservice.generated.xmlbindings.printclientdeliverynoterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The context finds PrintClientDeliveryNoteRequest through this registry. DateTimeStamp comes in
 * only through its field type.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package printclientdeliverynoterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PrintClientDeliveryNoteRequest
     */
    public PrintClientDeliveryNoteRequest createPrintClientDeliveryNoteRequest() {
        return new PrintClientDeliveryNoteRequest();
    }
}
