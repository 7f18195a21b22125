/*
 * Maps ClientCategory objects to CLIENTCATEGORY rows and reads the inventory categories linked to
 * a category through CLIENTCATEGORYINVENTORY. The constructor's SQL strings are filled in by
 * create, store and loadInfo, with bindValues supplying CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID
 * and TIMESTAMP in that order for both insert and update; read and getCollection share the column
 * order of SELECT. loadDetails and getAllUsedForOptionSelectedPerClientCategory query the current
 * Transaction's connection directly.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.pwb.InventoryCategory;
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
 * Persistence delegate for CLIENTCATEGORY, the categories of a customer's clients, with the
 * inventory categories each one invoices (CLIENTCATEGORYINVENTORY: to whom, capped amount).
 */
@Repository
public class PDClientCategory extends PersistenceDelegate<ClientCategory> implements IPDClientCategory {

	/**
	 * The trailing space lets "where ..." be appended directly; read relies on these five columns
	 * staying in this order.
	 */
	private static final String SELECT = "select CC.CLIENTCATEGORY_ID, CC.CATEGORYCODE, CC.DESCRIPTION, CC.SYSTEMUSER_ID, CC.TIMESTAMP from CLIENTCATEGORY CC ";

	public PDClientCategory() {
		CREATE = "insert into CLIENTCATEGORY (CLIENTCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = SELECT + "where CC.CLIENTCATEGORY_ID = ?";
		STORE = "update CLIENTCATEGORY set CATEGORYCODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCATEGORY_ID = ?";
		REMOVE = "delete from CLIENTCATEGORY where CLIENTCATEGORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTCATEGORY where CLIENTCATEGORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ClientCategory category, long sysUserID) throws Exception {
		// The new key comes from getTableNextID for CLIENTCATEGORY before the insert and is set on
		// the object only after executeUpdate succeeds.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTCATEGORY");
		stmt.setLong(1, id);
		bindValues(stmt, category, sysUserID, 2);
		stmt.executeUpdate();
		category.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientCategory category, long sysUserID) throws Exception {
		// Update binds the four values at slots 1 to 4 and the key at 5, the returned index.
		int col = bindValues(stmt, category, sysUserID, 1);
		stmt.setLong(col, category.getID());
		// No updated row means the category no longer exists; it is raised with the NO_DATA_FOUND
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private int bindValues(PreparedStatement stmt, ClientCategory category, long sysUserID, int col) throws SQLException {
		stmt.setString(col++, category.getCategoryCode());
		stmt.setString(col++, category.getDescription());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		category.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientCategory category) throws Exception {
		stmt.setLong(1, category.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, category);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, ClientCategory category) throws SQLException {
		// Column 1, the ID, is skipped: loadInfo's object already has it and getCollection passes
		// it to the constructor.
		category.setCategoryCode(rs.getString(2));
		category.setDescription(rs.getString(3));
		category.setSystemUserID(rs.getLong(4));
		category.setTimestamp(rs.getTimestamp(5));
	}

	/** The inventory categories the client category invoices, by inventory category code. */
	@Override
	public void loadDetails(ClientCategory category) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CCI.CLIENTCATEGORYINVENTORY_ID, CCI.INVENTORYCATEGORY_ID, IC.CATEGORYCODE, "
					+ "CCI.INVOICETO, CCI.CAPPEDAMOUNT from CLIENTCATEGORYINVENTORY CCI join INVENTORYCATEGORY IC on IC.INVENTORYCATEGORY_ID = CCI.INVENTORYCATEGORY_ID "
					+ "where CCI.CLIENTCATEGORY_ID = ? order by IC.CATEGORYCODE");
			DbUtils.bind(stmt, category.getID());
			rs = stmt.executeQuery();
			// Cleared only once the query has run, so a reload replaces the entries instead of
			// appending; if the query fails first, the old entries stay.
			category.getAllInventories().clear();
			while (rs.next()) {
				ClientCategoryInventory cci = new ClientCategoryInventory(rs.getLong(1));
				InventoryCategory ic = new InventoryCategory(rs.getLong(2));
				ic.setCategoryCode(rs.getString(3));
				// INVOICETO, column 4, is set on both the inventory category and the link object,
				// so either one can be asked.
				ic.setClientCategoryInventoryInvoiceTo(rs.getInt(4));
				cci.setInventoryCategory(ic);
				cci.setInvoiceTo(rs.getInt(4));
				// A NULL capped amount reads as 0.0.
				cci.setCappedAmount(rs.getDouble(5));
				category.getAllInventories().add(cci);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = sc == null ? null : getSQLWhere(sc);
			// A null criteria or blank where text lists every category; variables are bound only
			// when the where clause was added.
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by CC.CATEGORYCODE");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientCategory category = new ClientCategory(rs.getLong(1));
				read(rs, category);
				list.add(category);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// customer maps to CC.CUSTOMER_ID, which SELECT does not read but a where clause can use;
		// any other property passes through unchanged as column text.
		switch (property) {
			case "categoryCode":
				return "CC.CATEGORYCODE";
			case "description":
				return "CC.DESCRIPTION";
			case "customer":
				return "CC.CUSTOMER_ID";
			default:
				return property;
		}
	}

	/**
	 * One entry per inventory category of the customer (by code; only the active ones when asked):
	 * whether the client category has that inventory category selected.
	 */
	@Override
	public Boolean[] getAllUsedForOptionSelectedPerClientCategory(long customerID, long clientCategoryID, boolean onlyActive) throws ServerArchipelException {
		ArrayList<Boolean> used = new ArrayList<Boolean>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// For each inventory category of the customer the correlated exists gives 'Y' when a
			// link to the client category exists, else 'N', and nvl counts a NULL ACTIVE as
			// active; ordering by code and then ID keeps positions stable, so codes A, B and C
			// with only B linked give [false, true, false].
			stmt = Transaction.getConnection().prepareStatement("select case when exists (select 1 from CLIENTCATEGORYINVENTORY CCI where "
					+ "CCI.CLIENTCATEGORY_ID = ? and CCI.INVENTORYCATEGORY_ID = IC.INVENTORYCATEGORY_ID) then 'Y' else 'N' end from INVENTORYCATEGORY IC "
					+ "where IC.CUSTOMER_ID = ?" + (onlyActive ? " and nvl(IC.ACTIVE, 'Y') = 'Y'" : "") + " order by IC.CATEGORYCODE, IC.INVENTORYCATEGORY_ID");
			// Bound in placeholder order: the client category in the subquery comes first, the
			// customer second.
			DbUtils.bind(stmt, clientCategoryID, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				used.add(Boolean.valueOf("Y".equals(rs.getString(1))));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return used.toArray(new Boolean[used.size()]);
	}
}
