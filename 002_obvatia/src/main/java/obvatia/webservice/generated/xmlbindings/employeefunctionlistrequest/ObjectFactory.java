// XML binding: object factory of the employeefunctionlistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.employeefunctionlistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the JAXB registry for this package. Its only binding class is created through the method
 * below.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package employeefunctionlistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty EmployeeFunctionListRequest
     */
    public EmployeeFunctionListRequest createEmployeeFunctionListRequest() {
        return new EmployeeFunctionListRequest();
    }
}
