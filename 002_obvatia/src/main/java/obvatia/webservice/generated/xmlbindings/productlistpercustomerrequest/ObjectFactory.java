// XML binding: object factory of the productlistpercustomerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this registry when a JAXBContext is created from the package name. Each create
 * method returns a fresh instance whose fields and lists are all unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productlistpercustomerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductListPerCustomerRequest
     */
    public ProductListPerCustomerRequest createProductListPerCustomerRequest() {
        // ProductListPerCustomerRequest carries @XmlRootElement, so it can be marshalled on its
        // own.
        return new ProductListPerCustomerRequest();
    }

    /**
     * @return a new, empty MatColorType
     */
    public MatColorType createMatColorType() {
        return new MatColorType();
    }

    /**
     * @return a new, empty ProductDeliveryDayType
     */
    public ProductDeliveryDayType createProductDeliveryDayType() {
        return new ProductDeliveryDayType();
    }

    /**
     * @return a new, empty ProductListPerCustomerType
     */
    public ProductListPerCustomerType createProductListPerCustomerType() {
        // ProductListPerCustomerType has no @XmlRootElement. Marshalling it alone needs a
        // JAXBElement wrapper; otherwise it appears only nested inside the request.
        return new ProductListPerCustomerType();
    }

    /**
     * @return a new, empty RentDiscountType
     */
    public RentDiscountType createRentDiscountType() {
        return new RentDiscountType();
    }

    /**
     * @return a new, empty RentPriceType
     */
    public RentPriceType createRentPriceType() {
        return new RentPriceType();
    }

    /**
     * @return a new, empty ReplacementPriceType
     */
    public ReplacementPriceType createReplacementPriceType() {
        return new ReplacementPriceType();
    }

    /**
     * @return a new, empty SalesPriceType
     */
    public SalesPriceType createSalesPriceType() {
        return new SalesPriceType();
    }

    /**
     * @return a new, empty WashDiscountType
     */
    public WashDiscountType createWashDiscountType() {
        return new WashDiscountType();
    }

    /**
     * @return a new, empty WashPriceType
     */
    public WashPriceType createWashPriceType() {
        return new WashPriceType();
    }
}
