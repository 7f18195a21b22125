// XML binding: object factory of the departmentrequest binding classes.

package obvatia.webservice.generated.xmlbindings.departmentrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry when a context is built from the package name, so each binding class
 * needs a create method here.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package departmentrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty DepartmentRequest
     */
    public DepartmentRequest createDepartmentRequest() {
        return new DepartmentRequest();
    }

    /**
     * @return a new, empty DepartmentType
     */
    public DepartmentType createDepartmentType() {
        return new DepartmentType();
    }
}
