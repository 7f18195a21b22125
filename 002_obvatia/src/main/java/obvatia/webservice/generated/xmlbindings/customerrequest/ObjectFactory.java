// XML binding: object factory of the customerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.customerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks for this registry class when a context is built from the package name, and each
 * create method makes the returned type known to that context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerRequest
     */
    public CustomerRequest createCustomerRequest() {
        return new CustomerRequest();
    }

    /**
     * @return a new, empty CustomerType
     */
    public CustomerType createCustomerType() {
        return new CustomerType();
    }

    /**
     * @return a new, empty CustomerType.CustomerDelivery
     */
    public CustomerType.CustomerDelivery createCustomerTypeCustomerDelivery() {
        // Nested types need their own create methods; the method name joins the outer and inner
        // class names.
        return new CustomerType.CustomerDelivery();
    }

    /**
     * @return a new, empty CustomerType.CustomerLabelPriceType
     */
    public CustomerType.CustomerLabelPriceType createCustomerTypeCustomerLabelPriceType() {
        return new CustomerType.CustomerLabelPriceType();
    }

    /**
     * @return a new, empty CustomerType.CustomerLockerPriceType
     */
    public CustomerType.CustomerLockerPriceType createCustomerTypeCustomerLockerPriceType() {
        return new CustomerType.CustomerLockerPriceType();
    }

    /**
     * @return a new, empty CustomerType.PrepChargePriceType
     */
    public CustomerType.PrepChargePriceType createCustomerTypePrepChargePriceType() {
        return new CustomerType.PrepChargePriceType();
    }
}
