// XML binding: object factory of the workorderrequesttype binding classes.

package obvatia.webservice.generated.xmlbindings.workorderrequesttype;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package; the only factory method returns an empty WorkOrderRequestType.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package workorderrequesttype.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty WorkOrderRequestType
     */
    public WorkOrderRequestType createWorkOrderRequestType() {
        return new WorkOrderRequestType();
    }
}
