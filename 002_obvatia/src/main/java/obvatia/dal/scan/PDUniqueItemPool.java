/*
 * Persists pool unique items across two tables, UNIQUEITEM and UNIQUEITEMPOOL. UniqueItemPDHelper
 * writes the UNIQUEITEM row and this class writes the pool row, with both rows stamped with the
 * same user and timestamp. create and store write the UNIQUEITEM row first, then the pool row,
 * then the last distribution point link (a UNIQUEITEM column), and finally the fixed info.
 * insertRow and storeRow write only the pool row and the link, for items whose UNIQUEITEM row is
 * written through the UNIQUEITEM delegate. Reads join both tables and map the pool columns after
 * the helper's fields.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for pool unique items: the UNIQUEITEM row with the UNIQUEITEMPOOL row
 * (distribution point, active stock location, residual value scheme, unrelated loan).
 */
@Repository
public class PDUniqueItemPool extends PersistenceDelegate<UniqueItemPool> implements IPDUniqueItemPool {

	/**
	 * The column order must match read(): four pool IDs, then the last distribution point link.
	 */
	private static final String POOL_FIELDS = "uip.distributionpoint_id, uip.activestocklocation_id, uip.residualvaluescheme_id, uip.unrelatedloan_id,"
			+ " ui.lastdistributionpoint_link_id";

	private static final String SELECT = "select " + UniqueItemPDHelper.FIELDS + ", " + POOL_FIELDS
			+ " from UNIQUEITEM ui join UNIQUEITEMPOOL uip on uip.uniqueitem_id = ui.uniqueitem_id";

	/**
	 * The first parameter is the item ID; the other six follow the order of bind().
	 */
	private static final String POOL_INSERT = "insert into UNIQUEITEMPOOL (uniqueitem_id, distributionpoint_id, activestocklocation_id, residualvaluescheme_id,"
			+ " unrelatedloan_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?)";

	public PDUniqueItemPool() {
		super();
		// TABLENAME names the item table, which getTableNextID uses in create, while REMOVE
		// deletes only the pool row.
		TABLENAME = "UNIQUEITEM";
		TABLENAME_ID = "UNIQUEITEM_ID";
		LOAD = SELECT + " where ui.uniqueitem_id = ?";
		REMOVE = "delete from UNIQUEITEMPOOL where uniqueitem_id = ?";
		CREATE = POOL_INSERT;
		STORE = "update UNIQUEITEMPOOL set distributionpoint_id = ?, activestocklocation_id = ?, residualvaluescheme_id = ?, unrelatedloan_id = ?,"
				+ " systemuser_id = ?, timestamp = ? where uniqueitem_id = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemPool ui, long sysUserID) throws Exception {
		// The ID is set on the item before any insert, because the UNIQUEITEM row, the pool row
		// and the link update all key on ui.getID().
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		ui.setID(id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The UNIQUEITEM row is inserted first; storeLastDistributionPointLink later updates that
		// row.
		UniqueItemPDHelper.insert(Transaction.getConnection(), ui, sysUserID, now);
		stmt.setLong(1, id);
		// Pool values fill parameters 2 to 7 after the ID; the index that bind returns (8) is not
		// needed here.
		bind(stmt, ui, 2, sysUserID, now);
		stmt.executeUpdate();
		storeLastDistributionPointLink(ui);
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), id, sysUserID);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemPool ui, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A zero count means no UNIQUEITEM row exists for the ID, so the pool row is not touched;
		// the count of the pool update itself is not checked.
		if (UniqueItemPDHelper.update(Transaction.getConnection(), ui, sysUserID, now) == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// bind fills parameters 1 to 6 and returns 7, the index of the where-clause uniqueitem_id.
		int idx = bind(stmt, ui, 1, sysUserID, now);
		stmt.setLong(idx, ui.getID());
		stmt.executeUpdate();
		storeLastDistributionPointLink(ui);
		PDUniqueItemFixedInfo.storeWithItem(ui.getUniqueItemFixedInfo(), ui.getID(), sysUserID);
	}

	/**
	 * Inserts the UNIQUEITEMPOOL row of an item created through the UNIQUEITEM delegate.
	 */
	static void insertRow(UniqueItemPool ui, long sysUserID, Timestamp now) throws SQLException {
		// The statement is closed in finally; the link update runs only when the insert did not
		// throw.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(POOL_INSERT);
		try {
			stmt.setLong(1, ui.getID());
			bind(stmt, ui, 2, sysUserID, now);
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
		storeLastDistributionPointLink(ui);
	}

	/**
	 * Updates the UNIQUEITEMPOOL row of an item stored through the UNIQUEITEM delegate.
	 */
	static void storeRow(UniqueItemPool ui, long sysUserID, Timestamp now) throws SQLException {
		// Same statement as STORE, prepared here because this static path has no statement passed
		// in.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMPOOL set distributionpoint_id = ?, activestocklocation_id = ?,"
				+ " residualvaluescheme_id = ?, unrelatedloan_id = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?");
		try {
			int idx = bind(stmt, ui, 1, sysUserID, now);
			stmt.setLong(idx, ui.getID());
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
		storeLastDistributionPointLink(ui);
	}

	private static void storeLastDistributionPointLink(UniqueItemPool ui) throws SQLException {
		UniqueItemPDHelper.exec("update UNIQUEITEM set lastdistributionpoint_link_id = ? where uniqueitem_id = ?",
				ui.getLastDistributionPointLink() == null ? null : Long.valueOf(ui.getLastDistributionPointLink().getID()), ui.getID());
	}

	/**
	 * Binds the four referenced entities through the helper, then the user and the timestamp, and
	 * returns the next free index; starting at 2, it sets parameters 2 to 7 and returns 8.
	 */
	private static int bind(PreparedStatement stmt, UniqueItemPool ui, int idx, long sysUserID, Timestamp now) throws SQLException {
		UniqueItemPDHelper.setID(stmt, idx++, ui.getDistributionPoint());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getActiveStockLocation());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getResidualValueScheme());
		UniqueItemPDHelper.setID(stmt, idx++, ui.getUnrelatedLoan());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, now);
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemPool ui) throws Exception {
		stmt.setLong(1, ui.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, ui);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, UniqueItemPool ui) throws SQLException {
		// The helper reads its fields from column 1 and returns the index of the first pool
		// column.
		int idx = UniqueItemPDHelper.read(rs, ui, 1);
		long id = rs.getLong(idx++);
		// wasNull after each getLong turns a NULL foreign key into null, not an object with ID 0.
		ui.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		id = rs.getLong(idx++);
		ui.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(id));
		id = rs.getLong(idx++);
		ui.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
		id = rs.getLong(idx++);
		ui.setUnrelatedLoan(rs.wasNull() ? null : new UnrelatedLoan(id));
		id = rs.getLong(idx++);
		ui.setLastDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(id));
	}

	/**
	 * The details of the item: its secondary ID and the general data of its customer, product,
	 * stay, status and business unit.
	 */
	@Override
	public void loadDetails(UniqueItemPool ui) throws ServerArchipelException {
		UniqueItemPDHelper.loadDetails(ui);
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		// The pool row is deleted by super.remove before the secondary and item rows. If a later
		// delete fails, the handler gets the exception after the pool row is already gone.
		super.remove(id);
		try {
			UniqueItemPDHelper.exec("delete from SECONDARYUNIQUEITEM where uniqueitem_id = ?", id);
			UniqueItemPDHelper.exec("delete from UNIQUEITEM where uniqueitem_id = ?", id);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public ArrayList<UniqueItemPool> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UniqueItemPool> al = new ArrayList<UniqueItemPool>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "0=0" lets a criteria clause be appended with " and "; variables are bound only when
			// that clause exists.
			String sql = SELECT + " where 0=0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by ui.primaryid");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemPool ui = new UniqueItemPool();
				read(rs, ui);
				al.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three properties map to columns; any other property throws
		// IllegalArgumentException.
		if (property.equals("distributionPoint")) {
			return "uip.DISTRIBUTIONPOINT_ID";
		} else if (property.equals("primaryID")) {
			return "ui.PRIMARYID";
		} else if (property.equals("customer")) {
			return "ui.CUSTOMER_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
