/*
 * Stores and loads the flags set on a unique residential item, each row located by its item and
 * its flag rather than by its own row ID. PDPOChild receives the insert, update and delete texts
 * from the constructor and calls create, store and remove with statements bound in placeholder
 * order, while getParentID supplies the item ID. Every read goes through select, which joins FLAG
 * to add code, priority and sort address; the load methods differ only in their where clause and
 * in whether inactive flags are kept.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUERESIDENTIALITEMFLAG, the flags set on a unique residential item
 * (the parent). A flag row is found by its item and its flag (the object's ID); a flag whose FLAG
 * is not active is loaded only when asked for.
 */
@Repository
public class PDUniqueResidentialItemFlag extends PDPOChild<UniqueResidentialItemFlag> implements IPDUniqueResidentialItemFlag {

	private static final String FIELDS = "URIF.FLAG_ID, F.CODE, URIF.STARTDATE, URIF.FREETEXT, URIF.UNIQUERESIDENTIALITEM_ID, F.PRIORITY, F.SORTADDRESS";
	private static final String FROM = " from UNIQUERESIDENTIALITEMFLAG URIF join FLAG F on F.FLAG_ID = URIF.FLAG_ID";

	public PDUniqueResidentialItemFlag() {
		super("insert into UNIQUERESIDENTIALITEMFLAG (UNIQUERESIDENTIALITEMFLAG_ID, UNIQUERESIDENTIALITEM_ID, FLAG_ID, STARTDATE, FREETEXT, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)",
				"update UNIQUERESIDENTIALITEMFLAG set STARTDATE = ?, FREETEXT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ? "
						+ "and FLAG_ID = ?",
				"delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? and FLAG_ID = ?");
		TABLENAME = "UNIQUERESIDENTIALITEMFLAG";
		TABLENAME_ID = "UNIQUERESIDENTIALITEMFLAG_ID";
		// REMOVE_ALL deletes every flag row of one item, keyed only by the item ID.
		REMOVE_ALL = "delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag flag, long sysUserID) throws Exception {
		// The row ID comes from the table's sequence, but create returns the flag ID, which is the
		// object's ID and the key that store and remove use.
		stmt.setLong(1, getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUERESIDENTIALITEMFLAG"));
		stmt.setLong(2, parentID);
		stmt.setLong(3, flag.getID());
		// A flag without a start date is inserted as starting today, whereas store writes the
		// object's start date as it is.
		stmt.setDate(4, flag.getStartDate() != null ? flag.getStartDate() : new Date(System.currentTimeMillis()));
		stmt.setString(5, flag.getFreeText());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The item ID is set on the object only after the insert, so getParentID reports it from
		// then on.
		flag.setUniqueResidentialItemID(parentID);
		return flag.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UniqueResidentialItemFlag flag, long sysUserID) throws Exception {
		stmt.setDate(1, flag.getStartDate());
		stmt.setString(2, flag.getFreeText());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, parentID);
		stmt.setLong(6, flag.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** A row is deleted by its item (the parent) and its flag (the object's ID). */
	@Override
	protected void remove(PreparedStatement stmt, final long parentID, UniqueResidentialItemFlag flag) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, flag.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The object must be a UniqueResidentialItemFlag, or the cast throws ClassCastException.
		return ((UniqueResidentialItemFlag) po).getUniqueResidentialItemID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "UNIQUERESIDENTIALITEMFLAG" : "UNIQUERESIDENTIALITEMFLAG flag " + po.getID() + " item " + getParentID(po);
	}

	/** The flags of the query, each with its FLAG code, priority and sort address. */
	private ArrayList<UniqueResidentialItemFlag> select(String sql, Object... params) throws ServerArchipelException {
		ArrayList<UniqueResidentialItemFlag> flags = new ArrayList<UniqueResidentialItemFlag>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position in FIELDS order; the object's ID is the flag ID,
				// not the row ID.
				UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(rs.getLong(1));
				flag.setCode(rs.getString(2));
				flag.setStartDate(rs.getDate(3));
				flag.setFreeText(rs.getString(4));
				flag.setUniqueResidentialItemID(rs.getLong(5));
				flag.setPriority(rs.getShort(6));
				flag.setSortAddress(rs.getString(7));
				flags.add(flag);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return flags;
	}

	/** The flags of the item whose FLAG is active, highest priority first. */
	@Override
	public ArrayList<UniqueResidentialItemFlag> loadAll(long uniqueResidentialItemID) throws ServerArchipelException {
		return loadAll(uniqueResidentialItemID, true);
	}

	@Override
	public ArrayList<UniqueResidentialItemFlag> loadAll(long uniqueResidentialItemID, boolean activeFlagsOnly) throws ServerArchipelException {
		// A null F.ACTIVE counts as active through nvl, and rows sort ascending by F.PRIORITY,
		// then by start date.
		return select("select " + FIELDS + FROM + " where URIF.UNIQUERESIDENTIALITEM_ID = ?" + (activeFlagsOnly ? " and nvl(F.ACTIVE, 'Y') = 'Y'" : "")
				+ " order by F.PRIORITY, URIF.STARTDATE", uniqueResidentialItemID);
	}

	@Override
	public UniqueResidentialItemFlag getUniqueItemFlag(long uniqueResidentialItemID, long flagID) throws ServerArchipelException {
		ArrayList<UniqueResidentialItemFlag> flags = select("select " + FIELDS + FROM + " where URIF.UNIQUERESIDENTIALITEM_ID = ? and URIF.FLAG_ID = ?",
				uniqueResidentialItemID, flagID);
		// Only the first row found is returned, and null when none matches.
		return flags.isEmpty() ? null : flags.get(0);
	}

	/** The active flags of the item when the item belongs to the business unit (as the web shows them). */
	@Override
	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long uniqueResidentialItemID, long currentBusinessUnit) throws ServerArchipelException {
		// The join to UNIQUERESIDENTIALITEM yields no rows when the item belongs to another
		// business unit, so the result is then empty.
		return select("select " + FIELDS + FROM + " join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIF.UNIQUERESIDENTIALITEM_ID "
				+ "where URIF.UNIQUERESIDENTIALITEM_ID = ? and URI.BUSINESSUNIT_ID = ? and nvl(F.ACTIVE, 'Y') = 'Y' order by F.PRIORITY, URIF.STARTDATE",
				uniqueResidentialItemID, currentBusinessUnit);
	}

	/** Removes the item's flag (all its flags for a flag id of -1 or less) set on the check date or before. */
	@Override
	public void removeFlags(long uniqueResidentialItemID, Date checkDate, long flagID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Each value is bound twice because the condition tests it twice. Example: flag ID -1
			// with a null check date deletes every flag of the item; flag ID 7 with a check date
			// deletes flag 7 only if its start date falls on or before that date.
			stmt = Transaction.getConnection().prepareStatement("delete from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = ? "
					+ "and (? <= -1 or FLAG_ID = ?) and (? is null or STARTDATE <= ?)");
			DbUtils.bind(stmt, uniqueResidentialItemID, flagID, flagID, checkDate, checkDate);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<UniqueResidentialItemFlag> loadAllActiveAndNonActiveForUniqueItemResidentailScan(long uniqueResidentialItemID)
			throws ServerArchipelException {
		// Runs the same query as loadAll but also keeps flags whose FLAG is inactive.
		return loadAll(uniqueResidentialItemID, false);
	}
}
