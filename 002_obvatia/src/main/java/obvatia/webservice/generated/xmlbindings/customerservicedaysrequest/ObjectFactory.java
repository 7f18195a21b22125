// XML binding: object factory of the customerservicedaysrequest binding classes.

package obvatia.webservice.generated.xmlbindings.customerservicedaysrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry when a context is built from the package name. A type bound only through
 * this factory must keep its create method.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customerservicedaysrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerServiceDaysRequest
     */
    public CustomerServiceDaysRequest createCustomerServiceDaysRequest() {
        return new CustomerServiceDaysRequest();
    }

    /**
     * @return a new, empty CustomerServiceDaysType
     */
    public CustomerServiceDaysType createCustomerServiceDaysType() {
        return new CustomerServiceDaysType();
    }
}
