// XML binding: object factory of the employeerequest binding classes.

package obvatia.webservice.generated.xmlbindings.employeerequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * EmployeeRequest has no fields, so the instance created here marshals to an empty element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package employeerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty EmployeeRequest
     */
    public EmployeeRequest createEmployeeRequest() {
        return new EmployeeRequest();
    }
}
