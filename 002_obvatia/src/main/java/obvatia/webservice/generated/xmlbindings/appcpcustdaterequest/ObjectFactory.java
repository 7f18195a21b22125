// XML binding: object factory of the appcpcustdaterequest binding classes.

package obvatia.webservice.generated.xmlbindings.appcpcustdaterequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a context built from this package name find AppCPDepartmentRequest's sibling
 * AppCPCustDateRequest.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpcustdaterequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPCustDateRequest
     */
    public AppCPCustDateRequest createAppCPCustDateRequest() {
        return new AppCPCustDateRequest();
    }
}
