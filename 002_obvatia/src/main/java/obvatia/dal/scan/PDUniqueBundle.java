/*
 * Maps UNIQUEBUNDLE rows to UniqueBundle objects. The single column list in COLUMNS drives the
 * insert, the update and the select, so read and bind must follow its order exactly. create and
 * store bind the statements they are given and then copy the user and time they wrote onto the
 * object. loadInfo, getCollection and the private bundles query all fill objects through read,
 * where each reference is only an ID shell; getUniqueBundleForPrinting goes further and loads the
 * product, its group and the finishing method. A separate statement moves bundles from one
 * delivery note number to another.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUEBUNDLE rows: bundles of items packed under one bar code
 * (PRIMARYID), with the delivery note number they were delivered on.
 */
@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> implements IPDUniqueBundle {

	/**
	 * Fifteen columns in one fixed order; with UNIQUEBUNDLE_ID in front they make the 16 insert
	 * placeholders, and read and bind walk them in this order. Adding a column means changing
	 * COLUMNS, getParams(16), read and bind together.
	 */
	private static final String COLUMNS = "PRIMARYID, CONTENTSTYPE, CREATIONDATE, CUSTOMER_ID, FINISHINGMETHOD_ID, MAXQUANTITY, "
			+ "OUTSCANDATE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STAY_ID, STATUS_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The regex prefixes every upper-case name with the alias, e.g. PRIMARYID becomes
	 * UB.PRIMARYID, so the where texts of bundles and of the selection criteria can refer to UB;
	 * the trailing space lets callers append where directly.
	 */
	private static final String SELECT = "select UB.UNIQUEBUNDLE_ID, " + COLUMNS.replaceAll("([A-Z_]+)", "UB.$1") + " from UNIQUEBUNDLE UB ";

	public PDUniqueBundle() {
		CREATE = "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, " + COLUMNS + ") values (" + getParams(16) + ")";
		// The same regex turns each name into an assignment, e.g. QUANTITY becomes QUANTITY = ?,
		// giving 15 placeholders with the ID after them at 16.
		STORE = "update UNIQUEBUNDLE set " + COLUMNS.replaceAll("([A-Z_]+)", "$1 = ?") + " where UNIQUEBUNDLE_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
		LOAD = SELECT + " where UB.UNIQUEBUNDLE_ID = ?";
		// Reads the row's last user and timestamp while locking the row (for update) for the rest
		// of the transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? for update";
	}

	/**
	 * Reads in SELECT order, starting with the ID at column 1. For a reference, a value of 0 or
	 * below (getLong gives 0 for SQL NULL) leaves it null; otherwise an object holding only the ID
	 * is set. Those lines read their column twice and move i on only after the whole statement.
	 */
	private static void read(ResultSet rs, UniqueBundle ub) throws SQLException {
		int i = 1;
		ub.setID(rs.getLong(i++));
		ub.setPrimaryID(rs.getString(i++));
		ub.setContentsType(rs.getString(i++));
		ub.setCreationDate(rs.getDate(i++));
		ub.setCustomer(rs.getLong(i) > 0 ? new Customer(rs.getLong(i)) : null); i++;
		ub.setFinishingMethod(rs.getLong(i) > 0 ? new FinishingMethod(rs.getLong(i)) : null); i++;
		ub.setMaxQuantity(rs.getInt(i++));
		ub.setOutscanDate(rs.getDate(i++));
		ub.setProduct(rs.getLong(i) > 0 ? new Product(rs.getLong(i)) : null); i++;
		ub.setQuantity(rs.getInt(i++));
		ub.setSizeDefinition(rs.getLong(i) > 0 ? new SizeDefinition(rs.getLong(i)) : null); i++;
		ub.setStay(rs.getLong(i) > 0 ? new Stay(rs.getLong(i)) : null); i++;
		ub.setStatus(rs.getLong(i) > 0 ? new Status(rs.getLong(i)) : null); i++;
		ub.setBusinessUnit(rs.getLong(i) > 0 ? new BusinessUnit(rs.getLong(i)) : null); i++;
		ub.setSystemUserID(rs.getLong(i++));
		ub.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * Writes SQL NULL for a missing reference or one with an ID of 0 or below, so an unsaved
	 * object is stored as no reference rather than as ID 0.
	 */
	private static void setID(PreparedStatement st, int index, PersistentObject po) throws SQLException {
		if (po == null || po.getID() <= 0) {
			st.setNull(index, Types.NUMERIC);
		} else {
			st.setLong(index, po.getID());
		}
	}

	/** Binds the columns from the given index on; returns the next index. */
	private static int bind(PreparedStatement st, int i, UniqueBundle ub, long sysUserID, Timestamp now) throws SQLException {
		// Positions follow COLUMNS exactly: started at 2 in create, the timestamp lands at 16;
		// started at 1 in store, it lands at 15 and the returned 16 takes the ID.
		st.setString(i++, ub.getPrimaryID());
		st.setString(i++, ub.getContentsType());
		st.setDate(i++, ub.getCreationDate());
		setID(st, i++, ub.getCustomer());
		setID(st, i++, ub.getFinishingMethod());
		st.setInt(i++, ub.getMaxQuantity());
		st.setDate(i++, ub.getOutscanDate());
		setID(st, i++, ub.getProduct());
		st.setInt(i++, ub.getQuantity());
		setID(st, i++, ub.getSizeDefinition());
		setID(st, i++, ub.getStay());
		setID(st, i++, ub.getStatus());
		setID(st, i++, ub.getBusinessUnit());
		st.setLong(i++, sysUserID);
		st.setTimestamp(i++, now);
		return i;
	}

	/**
	 * Takes the next UNIQUEBUNDLE ID, binds it at 1 and the columns from 2, inserts, then copies
	 * the ID, the user and the very timestamp that was written onto the object so it matches the
	 * stored row.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueBundle ub, long sysUserID) throws Exception {
		long id = getTableNextID("UNIQUEBUNDLE");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, id);
		bind(stmt, 2, ub, sysUserID, now);
		stmt.executeUpdate();
		ub.setID(id);
		ub.setSystemUserID(sysUserID);
		ub.setTimestamp(now);
		return id;
	}

	/**
	 * Binds the columns from 1 and the ID at the index bind returns (16). No updated row raises
	 * NO_DATA_FOUND, and the object then keeps its old user and timestamp.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueBundle ub, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int i = bind(stmt, 1, ub, sysUserID, now);
		stmt.setLong(i, ub.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		ub.setSystemUserID(sysUserID);
		ub.setTimestamp(now);
	}

	/**
	 * An ID without a row raises NO_DATA_FOUND; the result set is closed whether or not that
	 * happens.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundle ub) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, ub.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, ub);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Bundles matching the where clause (on alias UB), bound with the values. */
	private ArrayList<UniqueBundle> bundles(String where, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueBundle> result = new ArrayList<UniqueBundle>();
		try {
			// The where text goes into the SQL as given; its ? markers are bound in order by
			// setObject, one per value, so the number of values must match the number of markers.
			stmt = con.prepareStatement(SELECT + " where " + where);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundle ub = new UniqueBundle();
				read(rs, ub);
				result.add(ub);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * 0=0 lets the optional criteria condition be appended with and; variables are bound only when
	 * there is one, and bundles come ordered by bar code.
	 */
	@Override
	public ArrayList<UniqueBundle> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
		String where = getSQLWhere(criteria);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueBundle> result = new ArrayList<UniqueBundle>();
		try {
			stmt = con.prepareStatement(SELECT + " where 0=0" + (where != null ? " and " + where : "") + " order by UB.PRIMARYID");
			if (where != null) {
				doBindVariables(stmt, criteria);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundle ub = new UniqueBundle();
				read(rs, ub);
				result.add(ub);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns exactly what getCollection returns for the same criteria.
	 */
	@Override
	public ArrayList getCollectionPerf(SelectionCriteria clauses) throws ServerArchipelException {
		return getCollection(clauses);
	}

	/**
	 * Also delegates to getCollection, with the same result.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria selectionClauses) throws ServerArchipelException {
		return getCollection(selectionClauses);
	}

	/**
	 * The bundle with the bar code, of the business unit when one is given (greater than 0); null
	 * when there is none.
	 */
	@Override
	public UniqueBundle getUniqueBundleIDCode(long businessUnitID, String code) throws ServerArchipelException {
		// When several bundles carry the code, the first row the database returns is taken, as the
		// query has no order by.
		ArrayList<UniqueBundle> found = businessUnitID > 0 ? bundles("UB.PRIMARYID = ? and UB.BUSINESSUNIT_ID = ?", code, businessUnitID)
				: bundles("UB.PRIMARYID = ?", code);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The bundle with the bar code at the business unit, for its sticker; null when there is none.
	 */
	@Override
	public UniqueBundle getUniqueBundleForPrinting(long businessUnitID, String code, long languageID, long alternativeLanguageID)
			throws ServerArchipelException {
		// Applies the business unit rule of getUniqueBundleIDCode: a unit ID of 0 or below
		// searches every business unit.
		UniqueBundle ub = getUniqueBundleIDCode(businessUnitID, code);
		// the sticker prints the product's code and descriptions, its group's description and the finishing method
		if (ub != null && ub.getProduct() != null) {
			// The group is read from the product only after the product has been loaded, so a
			// group reference that load sets is followed as well.
			genericLoadInfo(ub.getProduct());
			if (ub.getProduct().getProductGroup() != null) {
				genericLoadInfo(ub.getProduct().getProductGroup());
			}
		}
		if (ub != null && ub.getFinishingMethod() != null) {
			genericLoadInfo(ub.getFinishingMethod());
		}
		return ub;
	}

	/**
	 * The bundles delivered on the note with the old number take the new number.
	 */
	@Override
	public void updateDeliveryNoteNumberOnUniqueBundles(long oldDeliveryNoteNumber, long deliveryNoteNumber) throws ServerArchipelException {
		// Moves every bundle with the old number to the new one in one statement; when no bundle
		// has the old number, zero rows change and nothing is reported.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update UNIQUEBUNDLE set DELIVERYNOTENUMBER = ? where DELIVERYNOTENUMBER = ?");
			stmt.setLong(1, deliveryNoteNumber);
			stmt.setLong(2, oldDeliveryNoteNumber);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
