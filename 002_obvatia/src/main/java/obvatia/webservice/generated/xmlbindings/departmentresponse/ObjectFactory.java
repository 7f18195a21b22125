// XML binding: object factory of the departmentresponse binding classes.

package obvatia.webservice.generated.xmlbindings.departmentresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry JAXB scans for this package. A binding class without a create method here
 * is not found through the package name.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package departmentresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DepartmentIDType
     */
    public DepartmentIDType createDepartmentIDType() {
        return new DepartmentIDType();
    }

    /**
     * @return a new, empty DepartmentResponse
     */
    public DepartmentResponse createDepartmentResponse() {
        return new DepartmentResponse();
    }
}
