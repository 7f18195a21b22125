/*
 * Stores the applications of credit AR transactions to debit AR transactions and keeps both
 * transactions' totals in step through pdARTransaction. create and store share createOrStore,
 * which binds the columns in one order, with the id first for an insert and last for an update;
 * fill reads them back. The hooks run around the inherited write path. After a create, both sides
 * receive the new application. Before a store, the current row is read into a per-thread slot, and
 * the after-store hook compares it with the new values. Before a remove, the amount of an applied
 * row is reversed on both sides. The finders go through select, which orders by id, so
 * single-result finders return the lowest id.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of cash applications: one row per amount of a credit AR transaction applied to a
 * debit AR transaction. Every create, store and remove keeps the applied totals and the open
 * flag of both AR transactions in step (IPDARTransaction.updateAfter...CashApplication).
 */
@Repository
public final class PDCashApplication extends PersistenceDelegate<CashApplication> implements IPDCashApplication {

	/**
	 * Target of the total updates; each hook calls it for the debit side first, then the credit
	 * side.
	 */
	private IPDARTransaction pdARTransaction;

	/** Row as stored before the current store, read in actionsBeforeStorePO. */
	private final ThreadLocal<CashApplication> storedBefore = new ThreadLocal<CashApplication>();

	/**
	 * Twelve columns that fill reads in this order; LOAD appends systemuser_id and timestamp as
	 * columns 13 and 14. The trailing space lets a from clause follow directly.
	 */
	private static final String COLUMNS = "ca.cashapplication_id, ca.creditartransaction_id, ca.debitartransaction_id, ca.amount, ca.applydate, "
		+ "ca.applytimestamp, ca.applysystemuser_id, ca.unapplydate, ca.unapplytimestamp, ca.unapplysystemuser_id, ca.unapplied_yn, ca.origin ";

	public PDCashApplication() {
		super();
		// CREATE binds the id first, STORE binds it last; the other columns keep the same order in
		// createOrStore.
		CREATE = "insert into CASHAPPLICATION (cashapplication_id, creditartransaction_id, debitartransaction_id, amount, applydate, applytimestamp, "
			+ "applysystemuser_id, unapplydate, unapplytimestamp, unapplysystemuser_id, unapplied_yn, origin, systemuser_id, timestamp) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CASHAPPLICATION set creditartransaction_id = ?, debitartransaction_id = ?, amount = ?, applydate = ?, applytimestamp = ?, "
			+ "applysystemuser_id = ?, unapplydate = ?, unapplytimestamp = ?, unapplysystemuser_id = ?, unapplied_yn = ?, origin = ?, "
			+ "systemuser_id = ?, timestamp = ? where cashapplication_id = ?";
		LOAD = "select " + COLUMNS + ", ca.systemuser_id, ca.timestamp from CASHAPPLICATION ca where ca.cashapplication_id = ?";
		REMOVE = "delete from CASHAPPLICATION where cashapplication_id = ?";
	}

	@Override
	public long create(PreparedStatement ps, CashApplication ca, long systemUserID) throws Exception {
		return createOrStore(ps, ca, systemUserID, true);
	}

	@Override
	public void store(PreparedStatement ps, CashApplication ca, long systemUserID) throws Exception {
		createOrStore(ps, ca, systemUserID, false);
	}

	private long createOrStore(PreparedStatement ps, CashApplication ca, long systemUserID, boolean create) throws Exception {
		// create returns the new id; a store leaves id at 0.
		long id = 0;
		int i = 1;
		if (create) {
			// The new id comes from the table's next id and is also written onto the object, so
			// the after-create hook and the caller see it.
			id = getTableNextID(Transaction.getConnection(), "CASHAPPLICATION");
			ps.setLong(i++, id);
			ca.setID(id);
		}
		// Both AR transactions must be set, since their ids are read directly.
		ps.setLong(i++, ca.getCreditARTransaction().getID());
		ps.setLong(i++, ca.getDebitARTransaction().getID());
		ps.setDouble(i++, ca.getAmount());
		ps.setDate(i++, ca.getApplyDate());
		ps.setTimestamp(i++, ca.getApplyTimestamp());
		ps.setLong(i++, ca.getApplySystemUserID());
		ps.setDate(i++, ca.getUnapplyDate());
		ps.setTimestamp(i++, ca.getUnapplyTimestamp());
		// -1 stands for "not unapplied by anyone" and is stored as NULL
		if (ca.getUnapplySystemUserID() > 0) {
			ps.setLong(i++, ca.getUnapplySystemUserID());
		} else {
			// Zero is written as NULL too, so fill reads it back as -1.
			ps.setNull(i++, Types.NUMERIC);
		}
		ps.setString(i++, ca.isUnapplied_YN() ? "Y" : "N");
		ps.setInt(i++, ca.getOrigin());
		// The audit pair ends the shared block of thirteen values. An insert therefore ends at
		// marker 14, and an update puts the id at 14.
		ps.setLong(i++, systemUserID);
		// This is the current time of the write, not a value the object holds.
		ps.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
		if (!create) {
			ps.setLong(i++, ca.getID());
		}
		int ret = ps.executeUpdate();
		// Only an update checks the row count: zero rows means the id does not exist.
		if (!create && ret == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public void loadInfo(PreparedStatement ps, CashApplication ca) throws Exception {
		ResultSet rs = null;
		try {
			ps.setLong(1, ca.getID());
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, ca);
			// Positions 13 and 14 are the audit columns that LOAD adds after COLUMNS.
			ca.setSystemUserID(rs.getLong(13));
			ca.setTimestamp(rs.getTimestamp(14));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS of the current row into the cash application. */
	private static CashApplication fill(ResultSet rs, CashApplication ca) throws SQLException {
		// Starts at column 1 because COLUMNS begins with the id. Both AR transactions come back as
		// objects holding only their ids.
		int i = 1;
		ca.setID(rs.getLong(i++));
		ca.setCreditARTransaction(new ARTransaction(rs.getLong(i++)));
		ca.setDebitARTransaction(new ARTransaction(rs.getLong(i++)));
		ca.setAmount(rs.getDouble(i++));
		ca.setApplyDate(rs.getDate(i++));
		ca.setApplyTimestamp(rs.getTimestamp(i++));
		ca.setApplySystemUserID(rs.getLong(i++));
		ca.setUnapplyDate(rs.getDate(i++));
		ca.setUnapplyTimestamp(rs.getTimestamp(i++));
		long user = rs.getLong(i++);
		// wasNull must follow the getLong of the same column. A NULL user becomes -1, which
		// createOrStore turns back into NULL.
		ca.setUnapplySystemUserID(rs.wasNull() ? -1 : user);
		ca.setUnapplied_YN("Y".equals(rs.getString(i++)));
		// origin is read as a byte but written as an int.
		ca.setOrigin(rs.getByte(i++));
		return ca;
	}

	/**
	 * Runs after the insert, so ca already carries the id createOrStore set. Each side gets a
	 * fresh ARTransaction that holds only its id.
	 */
	@Override
	protected void actionsAfterCreatePO(CashApplication ca) throws ServerArchipelException {
		// a new application adds its amount to both sides
		pdARTransaction.updateAfterCreateCashApplication(new ARTransaction(ca.getDebitARTransaction().getID()), ca);
		pdARTransaction.updateAfterCreateCashApplication(new ARTransaction(ca.getCreditARTransaction().getID()), ca);
	}

	@Override
	protected void actionsBeforeStorePO(CashApplication ca) throws ServerArchipelException {
		// Reads the row as it was before the update. Because this goes through LOAD, old holds the
		// stored values, not the caller's.
		CashApplication old = new CashApplication(ca.getID());
		loadInfo(old);
		// The per-thread slot keeps concurrent stores on the shared delegate apart and hands old
		// over to actionsAfterStorePO.
		storedBefore.set(old);
	}

	@Override
	protected void actionsAfterStorePO(CashApplication ca) throws ServerArchipelException {
		CashApplication old = storedBefore.get();
		// Cleared at once, so a later store on the same thread never sees this row.
		storedBefore.remove();
		// old is null when no before-hook ran on this thread. A row that is unapplied both before
		// and after adds nothing to either side. A row that changes from applied to unapplied, or
		// back, still reaches the updates with both versions.
		if (old == null || old.isUnapplied_YN() && ca.isUnapplied_YN()) {
			// an unapplied row stays out of the totals
			return;
		}
		pdARTransaction.updateAfterStoreCashApplication(new ARTransaction(ca.getDebitARTransaction().getID()), ca, old);
		pdARTransaction.updateAfterStoreCashApplication(new ARTransaction(ca.getCreditARTransaction().getID()), ca, old);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		CashApplication ca = new CashApplication(id);
		// Read before the delete, while the row still exists.
		loadInfo(ca);
		if (!ca.isUnapplied_YN()) {
			// the removed amount is taken out of both sides
			CashApplication reverse = new CashApplication(id);
			// The AR transactions receive the negated amount, e.g. 25.0 becomes -25.0. reverse
			// holds only the id and that amount.
			reverse.setAmount(-ca.getAmount());
			pdARTransaction.updateAfterDeleteCashApplication(new ARTransaction(ca.getDebitARTransaction().getID()), reverse);
			pdARTransaction.updateAfterDeleteCashApplication(new ARTransaction(ca.getCreditARTransaction().getID()), reverse);
		}
	}

	/** Runs the select with the given where clause and long parameters; answers the rows found. */
	private ArrayList<CashApplication> select(String fromWhere, long... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CashApplication> al = new ArrayList<CashApplication>();
		try {
			// fromWhere must bring its own from clause. Ordering by id makes first return the
			// lowest id.
			stmt = con.prepareStatement("select " + COLUMNS + fromWhere + " order by ca.cashapplication_id");
			for (int i = 0; i < params.length; i++) {
				// Every value is bound as a long in the order of params, so each ? in fromWhere
				// needs exactly one value, in that order.
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(fill(rs, new CashApplication()));
			}
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CashApplication> al = new ArrayList<CashApplication>();
		try {
			String sql = "select " + COLUMNS + " from CASHAPPLICATION ca where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + " order by ca.cashapplication_id");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(fill(rs, new CashApplication()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private static CashApplication first(ArrayList<CashApplication> list) {
		// Returns null when nothing matched.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public ArrayList<CashApplication> getAppliedCashApplications(long arTransactionID) throws ServerArchipelException {
		// Applications in which this transaction is the credit side and that are still applied.
		return select(" from CASHAPPLICATION ca where ca.creditartransaction_id = ? and ca.unapplied_yn = 'N'", arTransactionID);
	}

	@Override
	public ArrayList<CashApplication> getAppliedCashApplicationsNoRefund(long arTransactionID) throws ServerArchipelException {
		// origin 5 marks the application of a refund
		return select(" from CASHAPPLICATION ca where ca.creditartransaction_id = ? and ca.unapplied_yn = 'N' and ca.origin <> 5",
			arTransactionID);
	}

	@Override
	public ArrayList getCashApplicationsForSelectedPayment(long arTransactionID, long paymentID, long cashApplicationID)
		throws ServerArchipelException {
		// -1 means any application between this debit (arTransactionID) and this credit
		// (paymentID). Any other value also pins the application id, which gives at most one row.
		if (cashApplicationID == -1) {
			return select(" from CASHAPPLICATION ca where ca.debitartransaction_id = ? and ca.creditartransaction_id = ? and ca.unapplied_yn = 'N'",
				arTransactionID, paymentID);
		}
		return select(" from CASHAPPLICATION ca where ca.debitartransaction_id = ? and ca.creditartransaction_id = ? and ca.unapplied_yn = 'N'"
			+ " and ca.cashapplication_id = ?", arTransactionID, paymentID, cashApplicationID);
	}

	@Override
	public CashApplication getDiscountDebit(long paymentID) throws ServerArchipelException {
		// the payment applied to a discount debit (type D 4)
		return first(select(" from CASHAPPLICATION ca, ARTRANSACTION a, ARTRANSACTIONTYPE t where ca.creditartransaction_id = ?"
			+ " and ca.unapplied_yn = 'N' and a.artransaction_id = ca.debitartransaction_id and t.artransactiontype_id = a.artransactiontype_id"
			+ " and t.debitcredit = 'D' and t.typenumber = 4", paymentID));
	}

	@Override
	public CashApplication getDiscountCredit(long arTransactionID) throws ServerArchipelException {
		// Returns the discount credit with the lowest application id, or null.
		return first(getDiscountCreditList(arTransactionID));
	}

	@Override
	public ArrayList<CashApplication> getDiscountCreditList(long arTransactionID) throws ServerArchipelException {
		// discount credits (type C 4) applied to the debit
		return select(" from CASHAPPLICATION ca, ARTRANSACTION a, ARTRANSACTIONTYPE t where ca.debitartransaction_id = ?"
			+ " and ca.unapplied_yn = 'N' and a.artransaction_id = ca.creditartransaction_id and t.artransactiontype_id = a.artransactiontype_id"
			+ " and t.debitcredit = 'C' and t.typenumber = 4", arTransactionID);
	}

	@Override
	public CashApplication getExistingCashApplication(long debitTransactionID, long creditTransactionID) throws ServerArchipelException {
		// The debit id comes first and the credit id second; only applied rows count.
		return first(select(" from CASHAPPLICATION ca where ca.debitartransaction_id = ? and ca.creditartransaction_id = ? and ca.unapplied_yn = 'N'",
			debitTransactionID, creditTransactionID));
	}

	@Override
	public CashApplication getWriteOffCashApplicationTransaction(long arTransactionID, long writeOffTransactionID, boolean credit)
		throws ServerArchipelException {
		// a credit write-off is applied to the AR transaction, a debit write-off applies it
		if (credit) {
			return getExistingCashApplication(arTransactionID, writeOffTransactionID);
		}
		return getExistingCashApplication(writeOffTransactionID, arTransactionID);
	}
}
