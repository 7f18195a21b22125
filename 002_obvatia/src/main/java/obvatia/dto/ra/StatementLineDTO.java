/*
 * Serializable holder for one statement line: amount, debit or credit marker, description,
 * transaction date and the id of its statement.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Statement line data exchanged with the Route Assistant app.
 */
public class StatementLineDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive double, so it reads 0.0 when unset and carries floating-point rounding.
	 */
	private double amount;
	/**
	 * Raw string with no check on its value; the amount itself is not signed or adjusted by it
	 * here.
	 */
	private String debitCredit;
	private long id;
	/**
	 * Holds the parent statement's id; StatementDTO does not set it when lines are placed in its
	 * list.
	 */
	private long statementID;
	private String statementLineDesc;
	private long transactionDate;

	public StatementLineDTO() {
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDebitCredit() {
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getStatementID() {
		return statementID;
	}

	public void setStatementID(long statementID) {
		this.statementID = statementID;
	}

	public String getStatementLineDesc() {
		return statementLineDesc;
	}

	public void setStatementLineDesc(String statementLineDesc) {
		this.statementLineDesc = statementLineDesc;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate) {
		this.transactionDate = transactionDate;
	}
}
