// XML binding: object factory of the employeeresponse binding classes.

package obvatia.webservice.generated.xmlbindings.employeeresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB scans for this package. EmployeeType instances for the list come from
 * the second method.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package employeeresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty EmployeeResponse
     */
    public EmployeeResponse createEmployeeResponse() {
        return new EmployeeResponse();
    }

    /**
     * @return a new, empty EmployeeType
     */
    public EmployeeType createEmployeeType() {
        return new EmployeeType();
    }
}
