// XML binding: object factory of the appcpdepartmentrequest binding classes.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a context built from this package name find AppCPDepartmentRequest.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpdepartmentrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPDepartmentRequest
     */
    public AppCPDepartmentRequest createAppCPDepartmentRequest() {
        return new AppCPDepartmentRequest();
    }
}
