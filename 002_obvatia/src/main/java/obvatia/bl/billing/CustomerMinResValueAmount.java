package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Minimum residual value amount agreed with a customer for a product of its product list.
 */
public class CustomerMinResValueAmount extends GenericPrice {

    private static final long serialVersionUID = 1L;

    /**
     * Ties the inherited amount to one product of the customer's product list; stays null until
     * set.
     */
    private ProductListPerCustomer productListPerCustomer;

    public CustomerMinResValueAmount() {
        super();
    }

    public CustomerMinResValueAmount(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

}
