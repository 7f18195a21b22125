/*
 * Links one invoice line type to a customer budget definition as a child row, with a dbFlag
 * recording its pending insert, update or delete. Both references are plain fields that start null
 * and are set by callers.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;

/**
 * An invoice line type covered by a customer budget definition.
 */
public class CustomerBudgetInvLineType extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Points back to the owning definition. Setting it does not add this row to that definition's
	 * line type list, so callers update both.
	 */
	private CustomerBudgetDefinition customerBudgetDefinition;
	private InvoiceLineType invoiceLineType;

	public CustomerBudgetInvLineType() {
		super();
	}

	public CustomerBudgetInvLineType(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public CustomerBudgetDefinition getCustomerBudgetDefinition() {
		return customerBudgetDefinition;
	}

	public void setCustomerBudgetDefinition(CustomerBudgetDefinition customerBudgetDefinition) {
		this.customerBudgetDefinition = customerBudgetDefinition;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}
}
