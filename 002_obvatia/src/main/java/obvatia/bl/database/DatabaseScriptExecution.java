package obvatia.bl.database;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;

/**
 * One run of a database script, kept as history: the script and its text at that time, the result and what it was run for.
 */
public class DatabaseScriptExecution extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The referenced script may be edited later, so the copied text in script is the record of
	 * what actually ran.
	 */
	private DatabaseScript databaseScript;
	/** the text of the script as it was run */
	private String script;
	/** 0 = success, 1 = failed */
	private int result;
	/** message returned by the run */
	private String statusMessage;
	/**
	 * Free text fields, stored as given and possibly null.
	 */
	private String reference;
	private String comment;
	/** customer of an invoice script, else null */
	private Customer customer;
	/** invoice of an invoice script, else null */
	private InvoiceHeader invoiceHeader;

	/**
	 * A new execution has result 0, so it reads as success until a result is set.
	 */
	public DatabaseScriptExecution() {
		super();
	}

	public DatabaseScriptExecution(long id) {
		super(id);
	}

	public DatabaseScript getDatabaseScript() {
		return databaseScript;
	}

	public void setDatabaseScript(DatabaseScript databaseScript) {
		this.databaseScript = databaseScript;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Not checked against 0 and 1.
	 */
	public void setResult(int result) {
		this.result = result;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}
}
