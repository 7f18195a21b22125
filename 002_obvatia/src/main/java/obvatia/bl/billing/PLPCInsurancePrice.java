package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Insurance price of a product of a customer's product list, valid from a start date.
 */
public class PLPCInsurancePrice extends GenericPrice {

    private static final long serialVersionUID = 1L;

    /**
     * The product line the price applies to. It stays null until it is set.
     */
    private ProductListPerCustomer productListPerCustomer;

    public PLPCInsurancePrice() {
        super();
    }

    public PLPCInsurancePrice(long ID) {
        super(ID);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }
}
