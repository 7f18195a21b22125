/*
 * Stores the ledger account lines of an AR transaction as a child delegate of that transaction.
 * Reads go through one SELECT template with six placeholders: the plain loads fill them with raw
 * columns, and the two summed loads fill them with aggregates and a GROUP BY. Every read passes
 * through query, which maps each row with read and then loads each line's tax group through
 * pdTaxGroup. Inserts, updates and deletes use the statements handed to PDPOChild in the
 * constructor; create and store must bind their values in the same column order as those
 * statements.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.LedgerAccountType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the ledger account lines of an AR transaction (table
 * ARTRANSLEDGERACCOUNTS): the amount booked on a ledger account (table LEDGERACCOUNTS) per business
 * unit and turnover group, exported to the bookkeeping systems. The lines are read with their
 * ledger account and its tax group.
 */
@Repository
public class PDARTransLedgerAccounts extends PDPOChild<ARTransLedgerAccounts> implements IPDARTransLedgerAccounts
{
	/** Lines with their ledger account; id, AR transaction, turnover group, amount and audit columns are given by the callers. */
	private static final String SELECT = "select %s, %s, A.BUSINESSUNIT_ID, %s, %s, "
			+ "L.LEDGERACCOUNTS_ID, L.ACCOUNTNUMBER, L.DESCRIPTION, L.EXPORTCODE, L.TAXGROUP_ID, L.LEDGERACCOUNTTYPE_ID, %s, %s "
			+ "from ARTRANSLEDGERACCOUNTS A join LEDGERACCOUNTS L on L.LEDGERACCOUNTS_ID = A.LEDGERACCOUNTS_ID ";

	/**
	 * Used only by query, to fill in the tax group of each line after the result set has been
	 * closed.
	 */
	private IPDTaxGroup pdTaxGroup;

	public PDARTransLedgerAccounts()
	{
		// The insert, update and delete strings are passed in this order. The bind order in create
		// and store must follow each string's placeholders, with the ID first on insert and last
		// on update.
		super("insert into ARTRANSLEDGERACCOUNTS (ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, LEDGERACCOUNTS_ID, BUSINESSUNIT_ID, "
				+ "TURNOVERGROUPCODE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update ARTRANSLEDGERACCOUNTS set LEDGERACCOUNTS_ID = ?, BUSINESSUNIT_ID = ?, TURNOVERGROUPCODE = ?, AMOUNT = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSLEDGERACCOUNTS_ID = ?",
				"delete from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?");
		// Removes every line of one AR transaction in one statement, keyed by the parent ID rather
		// than the line ID.
		REMOVE_ALL = "delete from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = ?";
	}

	/** The lines of the AR transaction, one per ledger account, unit and turnover group. */
	@Override
	public ArrayList<ARTransLedgerAccounts> loadAll(long arTransactionID) throws ServerArchipelException
	{
		// The six arguments fill the placeholders in order: line ID, AR transaction, turnover
		// group, amount, user and timestamp. Lines sort by account number and then by turnover
		// group code.
		return query(String.format(SELECT, "A.ARTRANSLEDGERACCOUNTS_ID", "A.ARTRANSACTION_ID", "A.TURNOVERGROUPCODE", "A.AMOUNT", "A.SYSTEMUSER_ID", "A.TIMESTAMP")
				+ "where A.ARTRANSACTION_ID = ? order by L.ACCOUNTNUMBER, A.TURNOVERGROUPCODE", arTransactionID);
	}

	/**
	 * The lines of a consolidated invoice's AR transaction: the lines of the AR transactions of the
	 * invoices consolidated on it, added up per ledger account, unit and turnover group.
	 */
	@Override
	public ArrayList loadAllForConsolidatedInvoice(long arTransactionID) throws ServerArchipelException
	{
		// Joins each line's AR transaction C to its invoice header I, then to the AR transaction P
		// of I's parent invoice header, and keeps the rows where P is the given transaction.
		// Grouping keeps the smallest line ID and the sum of the amounts. For example, two
		// consolidated invoices that each book 100 on account 4000, unit 1, group X become one
		// line of 200 carrying P's ID.
		return query(String.format(SELECT, "min(A.ARTRANSLEDGERACCOUNTS_ID)", "P.ARTRANSACTION_ID", "A.TURNOVERGROUPCODE", "sum(A.AMOUNT)", "max(A.SYSTEMUSER_ID)", "max(A.TIMESTAMP)")
				+ "join ARTRANSACTION C on C.ARTRANSACTION_ID = A.ARTRANSACTION_ID "
				+ "join INVOICEHEADER I on I.INVOICEHEADER_ID = C.INVOICEHEADER_ID "
				+ "join ARTRANSACTION P on P.INVOICEHEADER_ID = I.PARENTINVOICEHEADER_ID "
				+ "where P.ARTRANSACTION_ID = ? "
				+ "group by P.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.TURNOVERGROUPCODE, L.LEDGERACCOUNTS_ID, L.ACCOUNTNUMBER, "
				+ "L.DESCRIPTION, L.EXPORTCODE, L.TAXGROUP_ID, L.LEDGERACCOUNTTYPE_ID order by L.ACCOUNTNUMBER, A.TURNOVERGROUPCODE",
				arTransactionID);
	}

	/** The lines of the AR transaction added up per ledger account and unit (the Aspect 4 export has no turnover groups). */
	@Override
	public ArrayList loadAllForExportAspect4(long arTransactionID) throws ServerArchipelException
	{
		// The literal "null" fills the turnover group slot, so read sets the code to null. Amounts
		// across groups are summed: 50 in group A plus 30 in group B on the same account and unit
		// give one line of 80.
		return query(String.format(SELECT, "min(A.ARTRANSLEDGERACCOUNTS_ID)", "A.ARTRANSACTION_ID", "null", "sum(A.AMOUNT)", "max(A.SYSTEMUSER_ID)", "max(A.TIMESTAMP)")
				+ "where A.ARTRANSACTION_ID = ? group by A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, L.LEDGERACCOUNTS_ID, L.ACCOUNTNUMBER, "
				+ "L.DESCRIPTION, L.EXPORTCODE, L.TAXGROUP_ID, L.LEDGERACCOUNTTYPE_ID order by L.ACCOUNTNUMBER", arTransactionID);
	}

	/**
	 * Runs the SQL with its parameters bound in order and reads every row through read. Any
	 * exception goes to ExceptionHandlerServer, and the statement and result set are closed in
	 * finally before tax groups are loaded.
	 */
	private ArrayList<ARTransLedgerAccounts> query(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransLedgerAccounts> list = new ArrayList<ARTransLedgerAccounts>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// This runs after the statement is closed, so pdTaxGroup does not need this connection's
		// open cursor. Because read creates a new TaxGroup per row, the same group ID is loaded
		// again for each line that uses it.
		for (ARTransLedgerAccounts line : list)
		{
			TaxGroup taxGroup = line.getLedgerAccount().getTaxGroup();
			if (taxGroup != null)
				pdTaxGroup.loadInfo(taxGroup);
		}
		return list;
	}

	/**
	 * Reads columns by position in SELECT order: 1 line ID, 2 AR transaction, 3 unit, 4 turnover
	 * group, 5 amount, 6 to 11 the ledger account, 12 user, 13 timestamp.
	 */
	private static ARTransLedgerAccounts read(ResultSet rs) throws SQLException
	{
		ARTransLedgerAccounts line = new ARTransLedgerAccounts(rs.getLong(1));
		line.setArtransaction(new ARTransaction(rs.getLong(2)));
		long bu = rs.getLong(3);
		// getLong returns 0 for a NULL column, so a line with no unit (0) gets a null BusinessUnit
		// rather than an object with ID 0; the tax group and account type follow the same rule.
		line.setBusinessUnit(bu > 0 ? new BusinessUnit(bu) : null);
		line.setTurnoverGroupCode(rs.getString(4));
		line.setAmount(rs.getDouble(5));
		LedgerAccount account = new LedgerAccount(rs.getLong(6));
		account.setAccountNumber(rs.getLong(7));
		account.setDescription(rs.getString(8));
		account.setExportCode(rs.getString(9));
		long taxGroup = rs.getLong(10);
		account.setTaxGroup(taxGroup > 0 ? new TaxGroup(taxGroup) : null);
		long type = rs.getLong(11);
		account.setLedgerAccountType(type > 0 ? new LedgerAccountType(type) : null);
		line.setLedgerAccount(account);
		line.setSystemUserID(rs.getLong(12));
		line.setTimestamp(rs.getTimestamp(13));
		return line;
	}

	@Override
	public void load(ARTransLedgerAccounts po) throws ServerArchipelException
	{
		// Reuses query with the plain columns, filtered by line ID, so the tax group info is
		// loaded here as well. No matching row is reported as an SQLException carrying
		// NO_DATA_FOUND.
		ArrayList<ARTransLedgerAccounts> found = query(String.format(SELECT, "A.ARTRANSLEDGERACCOUNTS_ID", "A.ARTRANSACTION_ID", "A.TURNOVERGROUPCODE", "A.AMOUNT", "A.SYSTEMUSER_ID", "A.TIMESTAMP")
				+ "where A.ARTRANSLEDGERACCOUNTS_ID = ?", po.getID());
		if (found.isEmpty())
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		ARTransLedgerAccounts line = found.get(0);
		// Copies the fields onto the caller's object, so references to po stay valid; the ID is
		// already set on it.
		po.setArtransaction(line.getArtransaction());
		po.setBusinessUnit(line.getBusinessUnit());
		po.setTurnoverGroupCode(line.getTurnoverGroupCode());
		po.setAmount(line.getAmount());
		po.setLedgerAccount(line.getLedgerAccount());
		po.setSystemUserID(line.getSystemUserID());
		po.setTimestamp(line.getTimestamp());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransLedgerAccounts po) throws Exception
	{
		// The prepared statement passed in is not used; load prepares its own query.
		load(po);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ARTransLedgerAccounts po, long sysUserID) throws Exception
	{
		// Takes a fresh ID for the table before binding. The ID is returned but not set on po
		// here.
		long id = getTableNextID(Transaction.getConnection(), "ARTRANSLEDGERACCOUNTS");
		// Bind order matches the insert: ID, parent AR transaction, account, unit, turnover group,
		// amount, user, timestamp. A missing account or unit is passed as null.
		DbUtils.bind(stmt, id, parentID, po.getLedgerAccount() != null ? po.getLedgerAccount().getID() : null,
				po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : null, po.getTurnoverGroupCode(), po.getAmount(), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ARTransLedgerAccounts po, long sysUserID) throws Exception
	{
		// Bind order matches the update, with the line ID last for the where clause.
		DbUtils.bind(stmt, po.getLedgerAccount() != null ? po.getLedgerAccount().getID() : null,
				po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : null, po.getTurnoverGroupCode(), po.getAmount(), sysUserID,
				new Timestamp(System.currentTimeMillis()), po.getID());
		// An update of zero rows means the line no longer exists, and it is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		ARTransLedgerAccounts line = (ARTransLedgerAccounts) po;
		// Returns 0 when the line has no AR transaction set.
		return line.getArtransaction() != null ? line.getArtransaction().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return "Ledger account line " + po.getID() + " of AR transaction " + getParentID(po);
	}
}
