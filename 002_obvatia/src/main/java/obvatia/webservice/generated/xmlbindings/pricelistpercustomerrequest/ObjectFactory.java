// XML binding: object factory of the pricelistpercustomerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXB context built from this package finds its classes through this registry. Each bound class
 * needs a create method here or a field reference from a class that has one.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pricelistpercustomerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PriceListPerCustomerRequest
     */
    public PriceListPerCustomerRequest createPriceListPerCustomerRequest() {
        return new PriceListPerCustomerRequest();
    }

    /**
     * @return a new, empty PriceListPerCustomerType
     */
    public PriceListPerCustomerType createPriceListPerCustomerType() {
        return new PriceListPerCustomerType();
    }
}
