/*
 * A GenericPrice tied to three references: the customer, the product and the size definition. This
 * lets one customer hold a separate price per product and size. The amounts come from
 * GenericPrice, and this class only stores the three references.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Image care price of a product and size of a customer.
 */
public class CustomerImageCarePrice extends GenericPrice {

    private static final long serialVersionUID = 1L;

    private Customer customer;
    private Product product;
    /**
     * The size definition is the third reference next to customer and product, and a null size is
     * not rejected here.
     */
    private SizeDefinition sizeDefinition;

    public CustomerImageCarePrice() {
        super();
    }

    public CustomerImageCarePrice(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

}
