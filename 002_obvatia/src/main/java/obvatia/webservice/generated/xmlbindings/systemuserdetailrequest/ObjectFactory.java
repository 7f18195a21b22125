// XML binding: object factory of the systemuserdetailrequest binding classes.

package obvatia.webservice.generated.xmlbindings.systemuserdetailrequest;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _SystemUserDetailRequestEmployee_QNAME = new QName("", "Employee");


    /**
     * Creates the factory for the classes of package systemuserdetailrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty SystemUserDetailRequest
     */
    public SystemUserDetailRequest createSystemUserDetailRequest() {
        return new SystemUserDetailRequest();
    }

    /**
     * @return a new, empty SystemUserDetailRequest.Employee
     */
    public SystemUserDetailRequest.Employee createSystemUserDetailRequestEmployee() {
        return new SystemUserDetailRequest.Employee();
    }

    /**
     * @param value the content of the Employee element
     * @return the Employee element inside SystemUserDetailRequest, holding value
     */
    @XmlElementDecl(namespace = "", name = "Employee", scope = SystemUserDetailRequest.class)
    public JAXBElement<SystemUserDetailRequest.Employee> createSystemUserDetailRequestEmployee(SystemUserDetailRequest.Employee value) {
        // JAXB resolves the @XmlElementRef on SystemUserDetailRequest.employee through this
        // declaration; the scope limits it to Employee inside that class.
        return new JAXBElement<>(_SystemUserDetailRequestEmployee_QNAME, SystemUserDetailRequest.Employee.class, SystemUserDetailRequest.class, value);
    }
}
