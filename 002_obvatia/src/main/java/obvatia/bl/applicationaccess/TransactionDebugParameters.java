package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * Which transactions a server diagnostic logs in detail: those of one system user (0 for all),
 * those running at least the given time, and whether their SQL statements are written too.
 */
public class TransactionDebugParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private long systemUserID;
	private long minDurationMillis;
	private boolean logStatements;

	/**
	 * Defaults of user 0 and minimum 0 make matches() true for every transaction.
	 */
	public TransactionDebugParameters() {
		super();
	}

	public TransactionDebugParameters(long systemUserID, long minDurationMillis, boolean logStatements) {
		this.systemUserID = systemUserID;
		this.minDurationMillis = minDurationMillis;
		this.logStatements = logStatements;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public long getMinDurationMillis() {
		return minDurationMillis;
	}

	public void setMinDurationMillis(long minDurationMillis) {
		this.minDurationMillis = minDurationMillis;
	}

	public boolean isLogStatements() {
		return logStatements;
	}

	public void setLogStatements(boolean logStatements) {
		this.logStatements = logStatements;
	}

	/**
	 * Tells whether a transaction of the user that ran the given time is logged.
	 */
	public boolean matches(long transactionSystemUserID, long durationMillis) {
		// A user ID of 0 or below matches every user. The bound is inclusive: with a minimum of
		// 500, a 500 ms transaction is logged.
		return (systemUserID <= 0 || systemUserID == transactionSystemUserID) && durationMillis >= minDurationMillis;
	}

	@Override
	public String toString() {
		// Uses the same "0 or below means all" rule as matches().
		return "user " + (systemUserID <= 0 ? "all" : String.valueOf(systemUserID)) + ", min. duration "
				+ minDurationMillis + " ms, statements " + (logStatements ? "Y" : "N");
	}
}
