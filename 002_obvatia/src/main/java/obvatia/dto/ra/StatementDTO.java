/*
 * Serializable holder for one customer statement: customer and invoice ids, statement number and
 * date, a prebilled amount, and its StatementLineDTO lines.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Statement data exchanged with the Route Assistant app.
 */
public class StatementDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	/**
	 * Invoice and customer ids default to 0 when not set.
	 */
	private long invoiceID;
	/**
	 * Stored as set; it is not summed from the statement lines here.
	 */
	private double prebilledAmount;
	/**
	 * Null until setStatementLineList is called; the setter keeps the caller's list reference
	 * rather than a copy.
	 */
	private List<StatementLineDTO> statementLineList;
	private long statementNumber;
	/**
	 * Plain long with no conversion in this class.
	 */
	private long statementDate;

	public StatementDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getInvoiceID() {
		return invoiceID;
	}

	public void setInvoiceID(long invoiceID) {
		this.invoiceID = invoiceID;
	}

	public double getPrebilledAmount() {
		return prebilledAmount;
	}

	public void setPrebilledAmount(double prebilledAmount) {
		this.prebilledAmount = prebilledAmount;
	}

	public List<StatementLineDTO> getStatementLineList() {
		return statementLineList;
	}

	public void setStatementLineList(List<StatementLineDTO> statementLineList) {
		this.statementLineList = statementLineList;
	}

	public long getStatementNumber() {
		return statementNumber;
	}

	public void setStatementNumber(long statementNumber) {
		this.statementNumber = statementNumber;
	}

	public long getStatementDate() {
		return statementDate;
	}

	public void setStatementDate(long statementDate) {
		this.statementDate = statementDate;
	}
}
