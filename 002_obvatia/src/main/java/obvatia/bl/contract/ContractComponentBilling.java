/*
 * A bean for a contract's billing settings, created empty or with an id passed to PersistentObject
 * and then filled through setters; no method reads or combines the fields. The two frequencies are
 * InvoiceFrequency references, so both are null until set, while the int settings start at 0 and
 * the boolean switches at false. The invoice and statement settings are independent: setting one
 * frequency does not touch the other.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;

/**
 * Billing component of a contract: invoice and statement frequencies, minimum invoice amount and
 * how loss and purchase orders are charged. Stored under the contract ID.
 */
public class ContractComponentBilling extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * These two settings are bare ints with no constants in this class, so the code that reads
	 * them fixes their allowed values; both default to 0.
	 */
	private int chargeLossForPoolItems;
	private int chargeLossForUniquePoolDays;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * Stored as a double with no check against negative values; it is 0.0 until set.
	 */
	private double minInvoiceAmount;
	/**
	 * poRequired and sendStatement are likewise bare ints that default to 0.
	 */
	private int poRequired;
	private int sendStatement;
	private InvoiceFrequency statementFrequency;
	private boolean attachInvoiceCopies;
	/**
	 * The email and fax switches are separate booleans, so both can be true or both false; nothing
	 * here makes them exclusive or ties them to sendStatement.
	 */
	private boolean sendStatementByEmail;
	private boolean sendStatementByFax;
	private boolean splitInvoicesPerActivity;
	private boolean statementPerCustomer;

	public ContractComponentBilling() {
		super();
	}

	public ContractComponentBilling(long id) {
		super(id);
	}

	public int getChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays() {
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public int getPoRequired() {
		return poRequired;
	}

	public void setPoRequired(int poRequired) {
		this.poRequired = poRequired;
	}

	public int getSendStatement() {
		return sendStatement;
	}

	public void setSendStatement(int sendStatement) {
		this.sendStatement = sendStatement;
	}

	public InvoiceFrequency getStatementFrequency() {
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency) {
		this.statementFrequency = statementFrequency;
	}

	public boolean isAttachInvoiceCopies() {
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public boolean isSendStatementByEmail() {
		return sendStatementByEmail;
	}

	public void setSendStatementByEmail(boolean sendStatementByEmail) {
		this.sendStatementByEmail = sendStatementByEmail;
	}

	public boolean isSendStatementByFax() {
		return sendStatementByFax;
	}

	public void setSendStatementByFax(boolean sendStatementByFax) {
		this.sendStatementByFax = sendStatementByFax;
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public boolean isStatementPerCustomer() {
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer) {
		this.statementPerCustomer = statementPerCustomer;
	}
}
