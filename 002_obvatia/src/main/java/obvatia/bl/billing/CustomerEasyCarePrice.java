/*
 * A GenericPrice tied to one entry of a customer's product list. The price data itself comes from
 * GenericPrice, and this class adds only the link to that ProductListPerCustomer entry.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Easy care price of a product of a customer.
 */
public class CustomerEasyCarePrice extends GenericPrice {

    private static final long serialVersionUID = 1L;

    private ProductListPerCustomer productListPerCustomer;

    public CustomerEasyCarePrice() {
        super();
    }

    public CustomerEasyCarePrice(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

}
