/*
 * Links a customer and an invoice line type to the tax definition and turnover groups that apply
 * to that pair, as one persistent object. The tax is a single CustomerInvLineTypeTaxDef reference,
 * while the turnover groups sit in a raw ArrayList.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;

import java.util.ArrayList;

/**
 * Customer specific tax group and turnover group of an invoice line type.
 */
public class CustomerInvLineTypeTaxTurnoverDef extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Customer customer;
    private InvoiceLineType invLineType;
    private CustomerInvLineTypeTaxDef tax;
    /**
     * This raw, untyped list is created empty at construction, so getTurnovergroups returns a list
     * rather than null until setTurnovergroups replaces it. The setter stores the given list
     * itself, null included.
     */
    private ArrayList turnovergroups = new ArrayList();

    public CustomerInvLineTypeTaxTurnoverDef() {
        super();
    }

    public CustomerInvLineTypeTaxTurnoverDef(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceLineType getInvLineType() {
        return invLineType;
    }

    public void setInvLineType(InvoiceLineType invLineType) {
        this.invLineType = invLineType;
    }

    public CustomerInvLineTypeTaxDef getTax() {
        return tax;
    }

    public void setTax(CustomerInvLineTypeTaxDef tax) {
        this.tax = tax;
    }

    public ArrayList getTurnovergroups() {
        return turnovergroups;
    }

    public void setTurnovergroups(ArrayList turnovergroups) {
        this.turnovergroups = turnovergroups;
    }

}
