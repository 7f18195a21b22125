// XML binding: object factory of the appcporderrequest binding classes.

package obvatia.webservice.generated.xmlbindings.appcporderrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers AppCPOrderRequest and OT, which appears only inside its OL list.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcporderrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPOrderRequest
     */
    public AppCPOrderRequest createAppCPOrderRequest() {
        return new AppCPOrderRequest();
    }

    /**
     * @return a new, empty OT
     */
    public OT createOT() {
        return new OT();
    }
}
