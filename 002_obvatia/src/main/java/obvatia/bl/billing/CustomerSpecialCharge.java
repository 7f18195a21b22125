/*
 * A SpecialCharge narrowed to one customer and one business unit, handled as a child object
 * through IPOChild. The charge data itself lives in SpecialCharge, and this class adds only these
 * two references with plain getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * Special charge agreed with one customer, billed for a business unit.
 */
public class CustomerSpecialCharge extends SpecialCharge implements IPOChild {

    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private Customer customer;

    public CustomerSpecialCharge() {
        super();
    }

    public CustomerSpecialCharge(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

}
