/*
 * Reads and writes rent lines that tie a customer to a product, size definition and finishing
 * method, and moves a client's rented quantities to another client. The inherited persistence flow
 * runs the SQL texts set in the constructor and calls create, store and loadInfo with a prepared
 * statement whose parameters they bind in the order of those texts. The query methods open their
 * own statements on the current transaction's connection and close them in finally blocks.
 * moveRentForCustomer first totals the old client's rent adjustments, then inserts offsetting and
 * matching adjustment rows through adjust, asking hasResidentialRent whether the new customer
 * rents each item out.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for RESIDENTIALRENT, the products (with size and finishing method) a
 * customer's clients pay rent for, between STARTDATE and ENDDATE. The rented quantities of a
 * client are its rent adjustments (CLIENTRENTADJUSTMENT); moving a client moves them.
 */
@Repository
public class PDResidentialRent extends PersistenceDelegate<ResidentialRent> implements IPDResidentialRent {

	/** Rent moves both customers rent out (from the old client to the new one). */
	static final int MOVE_BOTH = 3;
	/** Only the old customer rents out: the old client's rent stops. */
	static final int MOVE_FROM_ONLY = 2;

	/**
	 * Column positions are fixed here: read takes columns 2 to 7 by index and getCollection takes
	 * the ID from column 1, so a reordered list must change both; the trailing space lets a where
	 * clause follow directly.
	 */
	private static final String SELECT = "select RR.RESIDENTIALRENT_ID, RR.CUSTOMER_ID, RR.PRODUCT_ID, RR.SIZEDEFINITION_ID, RR.FINISHINGMETHOD_ID, "
			+ "RR.SYSTEMUSER_ID, RR.TIMESTAMP from RESIDENTIALRENT RR ";

	/** The rent line of the customer is active today. */
	private static final String ACTIVE = " and RR.STARTDATE <= CURRENT_DATE and RR.ENDDATE > CURRENT_DATE";

	/**
	 * Each statement's placeholders set the bind order that create and store follow; STARTDATE and
	 * ENDDATE are written only on insert, so store never changes a line's period.
	 * LOCK_AND_GET_UPD_INFO locks the row with for update while reading its last user and
	 * timestamp.
	 */
	public PDResidentialRent() {
		CREATE = "insert into RESIDENTIALRENT (RESIDENTIALRENT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = SELECT + "where RR.RESIDENTIALRENT_ID = ?";
		STORE = "update RESIDENTIALRENT set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where RESIDENTIALRENT_ID = ?";
		REMOVE = "delete from RESIDENTIALRENT where RESIDENTIALRENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALRENT where RESIDENTIALRENT_ID = ? for update";
	}

	/**
	 * An absent reference is stored as ID 0 instead of failing with a NullPointerException.
	 */
	private static long id(obvatia.bl.PersistentObject po) {
		return po != null ? po.getID() : 0;
	}

	/** A new rent line runs from today on, open ended. */
	@Override
	public long create(PreparedStatement stmt, ResidentialRent rent, long sysUserID) throws Exception {
		// The new ID is the first of the nine bound values and is also the value returned.
		long id = getTableNextID(Transaction.getConnection(), "RESIDENTIALRENT");
		DbUtils.bind(stmt, id, id(rent.getCustomer()), id(rent.getProduct()), id(rent.getSizedefinition()), id(rent.getFinishingMethod()),
				new Date(System.currentTimeMillis()), Date.valueOf("3000-01-01"), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The object gets its ID only after the insert ran, so a failing insert leaves it without
		// one.
		rent.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialRent rent, long sysUserID) throws Exception {
		// The rent ID is bound last to match the where clause, and the timestamp is refreshed on
		// every store.
		DbUtils.bind(stmt, id(rent.getCustomer()), id(rent.getProduct()), id(rent.getSizedefinition()), id(rent.getFinishingMethod()), sysUserID,
				new Timestamp(System.currentTimeMillis()), rent.getID());
		// Zero updated rows means the line no longer exists, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialRent rent) throws Exception {
		stmt.setLong(1, rent.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID yields no row and raises NO_DATA_FOUND rather than leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, rent);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Referenced objects are created with only their IDs, so a caller needing their details must
	 * load them; column 1, the rent ID, is skipped because the caller already holds it.
	 */
	private void read(ResultSet rs, ResidentialRent rent) throws SQLException {
		rent.setCustomer(new Customer(rs.getLong(2)));
		rent.setProduct(new Product(rs.getLong(3)));
		rent.setSizedefinition(new SizeDefinition(rs.getLong(4)));
		rent.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
		rent.setSystemUserID(rs.getLong(6));
		rent.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// A null criteria object or a blank where text selects every rent line, and parameters
			// are bound only when a where clause exists.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by RR.RESIDENTIALRENT_ID");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidentialRent rent = new ResidentialRent(rs.getLong(1));
				read(rs, rent);
				list.add(rent);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are used unchanged as column names, so selection criteria must name
		// columns.
		return property;
	}

	/**
	 * True when the query yields at least one row; the statement and result set are closed on
	 * every path.
	 */
	private boolean exists(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean hasResidentialRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyActive)
			throws ServerArchipelException {
		// Without onlyActive, a matching line counts even when its period has ended or not yet
		// begun.
		return exists("select 1 from RESIDENTIALRENT RR where RR.CUSTOMER_ID = ? and RR.PRODUCT_ID = ? and RR.SIZEDEFINITION_ID = ? "
				+ "and RR.FINISHINGMETHOD_ID = ?" + (onlyActive ? ACTIVE : ""), customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/** Whether the active rent line has a price. */
	@Override
	public boolean hasResidentialRentPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return exists("select 1 from RESIDENTIALRENT RR where RR.CUSTOMER_ID = ? and RR.PRODUCT_ID = ? and RR.SIZEDEFINITION_ID = ? "
				+ "and RR.FINISHINGMETHOD_ID = ? and RR.PRICE is not null" + ACTIVE, customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Moves the rented quantities of the old client (the sum of its rent adjustments per product,
	 * size and finishing method) with the reason code: the old client's rent stops unless only the
	 * new customer rents out, and the new client starts renting what the new customer rents out,
	 * unless only the old customer does.
	 */
	@Override
	public void moveRentForCustomer(long toCustomerID, long fromClientID, long toClientID, long reasonCodeID, int moveType) throws ServerArchipelException {
		// Sums are collected and the cursor closed before any adjustment is written, so rows
		// inserted for the old client cannot change the totals being read; groups summing to zero
		// are skipped.
		ArrayList<Object[]> rented = new ArrayList<Object[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, sum(QUANTITY) from CLIENTRENTADJUSTMENT "
					+ "where CLIENT_ID = ? group by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID having sum(QUANTITY) <> 0");
			DbUtils.bind(stmt, fromClientID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rented.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getInt(4) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		Date today = new Date(System.currentTimeMillis());
		for (Object[] row : rented) {
			// Example: a sum of 4 with MOVE_BOTH inserts -4 for the old client, bringing its total
			// to 0, and +4 for the new client if the new customer has an active line for that
			// product, size and finishing method; MOVE_FROM_ONLY writes only the -4 row. A sum of
			// -2 is reversed the same way.
			int quantity = ((Integer) row[3]).intValue();
			// Any moveType other than these two constants leaves the old client's total as it is.
			if (moveType == MOVE_BOTH || moveType == MOVE_FROM_ONLY) {
				adjust(fromClientID, row, today, -quantity, reasonCodeID);
			}
			if (moveType != MOVE_FROM_ONLY && hasResidentialRent(toCustomerID, (Long) row[0], (Long) row[1], (Long) row[2], true)) {
				adjust(toClientID, row, today, quantity, reasonCodeID);
			}
		}
	}

	/**
	 * Inserts one adjustment row dated on the given date with the remark "Client moved"; a reason
	 * code of 0 or less is stored as null. If no ID can be obtained and the handler returns, no
	 * row is written.
	 */
	private void adjust(long clientID, Object[] row, Date date, int quantity, long reasonCodeID) throws ServerArchipelException {
		long id;
		try {
			id = getTableNextID(Transaction.getConnection(), "CLIENTRENTADJUSTMENT");
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		}
		execute("insert into CLIENTRENTADJUSTMENT (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, "
				+ "QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, clientID, row[0], row[1], row[2],
				date, quantity, reasonCodeID > 0 ? Long.valueOf(reasonCodeID) : null, "Client moved", getSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void updateResidentialRentBU(long customerID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException {
		// Only the customer's rows currently in fromBusinessUnitID move; the timestamp is
		// refreshed but SYSTEMUSER_ID keeps its old value.
		execute("update RESIDENTIALRENT set BUSINESSUNIT_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ?", toBusinessUnitID,
				new Timestamp(System.currentTimeMillis()), customerID, fromBusinessUnitID);
	}
}
