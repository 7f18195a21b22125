// XML binding: object factory of the appcpdepartmentresponse binding classes.

package obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses these create methods to discover DEP, CCP and PLP when the context is built from the
 * package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpdepartmentresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPDepartmentResponse
     */
    public AppCPDepartmentResponse createAppCPDepartmentResponse() {
        return new AppCPDepartmentResponse();
    }

    /**
     * @return a new, empty CCP
     */
    public CCP createCCP() {
        return new CCP();
    }

    /**
     * @return a new, empty DEP
     */
    public DEP createDEP() {
        return new DEP();
    }

    /**
     * @return a new, empty PLP
     */
    public PLP createPLP() {
        return new PLP();
    }
}
