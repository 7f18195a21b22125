/*
 * Holds one soil quantity with the six references that place it: customer, product, size
 * definition, finishing method, business unit and date. The class only stores what it is given. It
 * adds nothing up itself and checks none of the keys for null, so summing per key is up to the
 * caller.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Soil quantity history of a customer product: the soiled pieces returned per customer, product,
 * size, finishing method, business unit and day (one row per such key, its quantity added up).
 */
public class SoilHistory extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * setQuantitySoil replaces the stored quantity rather than adding to it; it is an int, so very
     * large sums can overflow.
     */
    private int quantitySoil;
    private Customer customer;
    private Product product;
    private SizeDefinition sizeDefinition;
    private FinishingMethod finishingMethod;
    private BusinessUnit businessUnit;
    /**
     * Day part of the key, held as java.sql.Date; null until set.
     */
    private Date soilDate;

    public SoilHistory() {
        super();
    }

    public SoilHistory(long ID) {
        super(ID);
    }

    public int getQuantitySoil() {
        return quantitySoil;
    }

    public void setQuantitySoil(int quantitySoil) {
        this.quantitySoil = quantitySoil;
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

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Date getSoilDate() {
        return soilDate;
    }

    public void setSoilDate(Date soilDate) {
        this.soilDate = soilDate;
    }
}
