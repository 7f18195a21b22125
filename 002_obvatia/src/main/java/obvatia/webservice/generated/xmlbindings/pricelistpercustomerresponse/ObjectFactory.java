// XML binding: object factory of the pricelistpercustomerresponse binding classes.

package obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * PriceListPerCustomerType from the request package has no create method here. The context reaches
 * it only through the field of PriceListPerCustomerIDType.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pricelistpercustomerresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PriceListPerCustomerIDType
     */
    public PriceListPerCustomerIDType createPriceListPerCustomerIDType() {
        return new PriceListPerCustomerIDType();
    }

    /**
     * @return a new, empty PriceListPerCustomerTypeResponse
     */
    public PriceListPerCustomerTypeResponse createPriceListPerCustomerTypeResponse() {
        return new PriceListPerCustomerTypeResponse();
    }
}
