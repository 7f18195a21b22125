/*
 * Maps SupplyChainRules objects to and from the SUPPLYCHAINRULES table over the JDBC connection
 * that Transaction supplies. The constructor passes the insert, update and delete SQL to the
 * PDPOChild superclass, and create and store bind an object's fields into a statement they are
 * given, in the column order those strings define. loadAll, load and getCollection read rows in
 * one shared column order, turning nullable foreign keys into ID-only StockRoom, StockRoomProduct,
 * StockDefinitionPerItem or Supplier objects. getSupplyChainRule finds the rule for a definition
 * level, grade category and level ID and returns it as a DTOSupplyChainRules. Failures go to
 * ExceptionHandlerServer.handle rather than being returned.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DTOSupplyChainRules;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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

@Repository
public final class PDSupplyChainRules extends PDPOChild<SupplyChainRules> implements IPDSupplyChainRules {
	public PDSupplyChainRules() {
		// The SQL comes from static methods because the super call must run before any instance
		// method can be used; getSQLInsert builds 14 placeholders, one for each listed column.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	@Override
	public ArrayList<SupplyChainRules> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<SupplyChainRules> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<SupplyChainRules>();
			while (rs.next()) {
				// Column 1 is the rule ID, so index is moved to 2 before the remaining columns are
				// read in select-list order.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				SupplyChainRules supplychainrules = new SupplyChainRules(id);

				long stockroomID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// reference from ID 0.
				if (rs.wasNull()) {
					supplychainrules.setStockroom(null);
				} else {
					supplychainrules.setStockroom(new StockRoom(stockroomID));

				}
				long stockroomProductID = rs.getLong(index++);
				if (rs.wasNull()) {
					supplychainrules.setStockroomProduct(null);
				} else {
					supplychainrules.setStockroomProduct(new StockRoomProduct(stockroomProductID));

				}
				long stockDefinitionPerItemID = rs.getLong(index++);
				if (rs.wasNull()) {
					supplychainrules.setStockDefinitionPerItem(null);
				} else {
					supplychainrules.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));

				}
				// getInt returns 0 for a NULL value, so NULL and 0 look the same in these int
				// properties.
				supplychainrules.setDefinitionLevel(rs.getInt(index++));

				supplychainrules.setGradeCategory(rs.getInt(index++));

				supplychainrules.setPurchasingStockroom(rs.getInt(index++));

				long preferredInternalSupplierID = rs.getLong(index++);
				if (rs.wasNull()) {
					supplychainrules.setPreferredInternalSupplier(null);
				} else {
					supplychainrules.setPreferredInternalSupplier(new Supplier(preferredInternalSupplierID));

				}
				long preferredExternalSupplierID = rs.getLong(index++);
				if (rs.wasNull()) {
					supplychainrules.setPreferredExternalSupplier(null);
				} else {
					supplychainrules.setPreferredExternalSupplier(new Supplier(preferredExternalSupplierID));

				}
				supplychainrules.setFixedInternalSupplier(rs.getInt(index++));

				supplychainrules.setFixedExternalSupplier(rs.getInt(index++));

				supplychainrules.setSpecificRuleLevel(rs.getInt(index++));

				supplychainrules.setSystemUserID(rs.getLong(index++));
				supplychainrules.setTimestamp(rs.getTimestamp(index++));

				al.add(supplychainrules);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, al is returned as it stands: null if the
			// failure came before the list was created, otherwise holding the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void load(SupplyChainRules supplychainrules) throws ServerArchipelException {
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		Connection con = Transaction.getConnection();
		try {
			sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplychainrules.getID());
			// The index is reset to 2 further down, so this increment has no effect on the column
			// reads.
			index++;
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				// An empty result is turned into an SQLException carrying NO_DATA_FOUND, so the
				// catch below passes a missing row to the handler like any other failure.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already has, so reading starts at STOCKROOM_ID.
			index = 2;
			long stockroomID = rs.getLong(index++);
			if (rs.wasNull()) {
				supplychainrules.setStockroom(null);
			} else {
				supplychainrules.setStockroom(new StockRoom(stockroomID));

			}
			long stockroomProductID = rs.getLong(index++);
			if (rs.wasNull()) {
				supplychainrules.setStockroomProduct(null);
			} else {
				supplychainrules.setStockroomProduct(new StockRoomProduct(stockroomProductID));

			}
			long stockDefinitionPerItemID = rs.getLong(index++);
			if (rs.wasNull()) {
				supplychainrules.setStockDefinitionPerItem(null);
			} else {
				supplychainrules.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));

			}
			supplychainrules.setDefinitionLevel(rs.getInt(index++));

			supplychainrules.setGradeCategory(rs.getInt(index++));

			supplychainrules.setPurchasingStockroom(rs.getInt(index++));

			long preferredInternalSupplierID = rs.getLong(index++);
			if (rs.wasNull()) {
				supplychainrules.setPreferredInternalSupplier(null);
			} else {
				supplychainrules.setPreferredInternalSupplier(new Supplier(preferredInternalSupplierID));

			}
			long preferredExternalSupplierID = rs.getLong(index++);
			if (rs.wasNull()) {
				supplychainrules.setPreferredExternalSupplier(null);
			} else {
				supplychainrules.setPreferredExternalSupplier(new Supplier(preferredExternalSupplierID));

			}
			supplychainrules.setFixedInternalSupplier(rs.getInt(index++));

			supplychainrules.setFixedExternalSupplier(rs.getInt(index++));

			supplychainrules.setSpecificRuleLevel(rs.getInt(index++));

			supplychainrules.setSystemUserID(rs.getLong(index++));
			supplychainrules.setTimestamp(rs.getTimestamp(index++));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Both statements have 14 parameters in different orders. The insert takes the ID first and
	 * the 13 fields at positions 2–14. The update takes the fields at 1–13 and the ID last, in the
	 * WHERE clause. For a create, index becomes 2 after the ID, so SYSTEMUSER_ID lands at 13 and
	 * TIMESTAMP at 14. For a store, index starts at 1, TIMESTAMP lands at 13, and the ID is bound
	 * at 14.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, SupplyChainRules supplychainrules, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// get the next ID
				id = getTableNextID(Transaction.getConnection(), "SUPPLYCHAINRULES");
			} catch (Exception ex) {
				// Any failure to get the next ID is rethrown as an SQLException with the resource
				// bundle's message, so callers only have to handle SQLException.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new ID is set on the object before the insert runs, so the object holds it even
			// if executeUpdate then fails.
			supplychainrules.setID(id);
			stmt.setLong(1, supplychainrules.getID());
			index++;
		}
		if (supplychainrules.getStockroom() == null) {
			// Absent references are bound as NUMERIC NULL so the foreign key columns stay empty
			// rather than holding 0.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, supplychainrules.getStockroom().getID());
		}

		if (supplychainrules.getStockroomProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, supplychainrules.getStockroomProduct().getID());
		}

		if (supplychainrules.getStockDefinitionPerItem() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, supplychainrules.getStockDefinitionPerItem().getID());
		}

		stmt.setInt(index++, supplychainrules.getDefinitionLevel());

		stmt.setInt(index++, supplychainrules.getGradeCategory());

		stmt.setInt(index++, supplychainrules.getPurchasingStockroom());

		if (supplychainrules.getPreferredInternalSupplier() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, supplychainrules.getPreferredInternalSupplier().getID());
		}

		if (supplychainrules.getPreferredExternalSupplier() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, supplychainrules.getPreferredExternalSupplier().getID());
		}

		stmt.setInt(index++, supplychainrules.getFixedInternalSupplier());

		stmt.setInt(index++, supplychainrules.getFixedExternalSupplier());

		stmt.setInt(index++, supplychainrules.getSpecificRuleLevel());

		// Every write stamps the caller's sysUserID and the current time; the object's own user ID
		// and timestamp are not written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, supplychainrules.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND; an insert's row count is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// A store leaves id at 0, so only create returns a real ID.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, SupplyChainRules supplychainrules, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, supplychainrules, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, SupplyChainRules supplychainrules, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, supplychainrules, sysUserID, false);
	}

	// method to get the parent id; supply chain rules have no parent
	@Override
	public long getParentID(PersistentObject po) {
		SupplyChainRules supplychainrules = (SupplyChainRules) po;
		// The cast is kept, but the result is always -1 regardless of the object.
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		SupplyChainRules supplychainrules = (SupplyChainRules) po;

		// The object's toString is used as the text that identifies it in error messages.
		return supplychainrules.toString();
	}

	// ------------------------------------------------------------------------------------------------
	// private static methods to get SQL statements to execute
	// ------------------------------------------------------------------------------------------------

	private static String getSQLSelectAll() {
		// "where 0=0" is a condition that is always true.
		return " select SUPPLYCHAINRULES_ID, STOCKROOM_ID, STOCKROOMPRODUCT_ID, " + "STOCKDEFINITIONPERITEM_ID, DEFINITIONLEVEL, GRADECATEGORY, PURCHASINGSTOCKROOM, PREFERREDINTERNALSUPPLIER_ID, PREFERREDEXTERNALSUPPLIER_ID, " + "FIXEDINTERNALSUPPLIER, FIXEDEXTERNALSUPPLIER, SPECIFICRULELEVEL, SYSTEMUSER_ID, TIMESTAMP  from SUPPLYCHAINRULES  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select SUPPLYCHAINRULES_ID, STOCKROOM_ID, STOCKROOMPRODUCT_ID, " + "STOCKDEFINITIONPERITEM_ID, DEFINITIONLEVEL, GRADECATEGORY, PURCHASINGSTOCKROOM, PREFERREDINTERNALSUPPLIER_ID, PREFERREDEXTERNALSUPPLIER_ID, " + "FIXEDINTERNALSUPPLIER, FIXEDEXTERNALSUPPLIER, SPECIFICRULELEVEL, SYSTEMUSER_ID, TIMESTAMP  from SUPPLYCHAINRULES  where SUPPLYCHAINRULES_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into SUPPLYCHAINRULES  (SUPPLYCHAINRULES_ID, STOCKROOM_ID, STOCKROOMPRODUCT_ID, STOCKDEFINITIONPERITEM_ID, DEFINITIONLEVEL, GRADECATEGORY, PURCHASINGSTOCKROOM, PREFERREDINTERNALSUPPLIER_ID, PREFERREDEXTERNALSUPPLIER_ID, FIXEDINTERNALSUPPLIER, FIXEDEXTERNALSUPPLIER, SPECIFICRULELEVEL, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(14) + " )";
	}

	private static String getSQLUpdate() {
		return " update SUPPLYCHAINRULES  set  STOCKROOM_ID = ?, STOCKROOMPRODUCT_ID = ?, STOCKDEFINITIONPERITEM_ID = ?, DEFINITIONLEVEL = ?, GRADECATEGORY = ?, PURCHASINGSTOCKROOM = ?, PREFERREDINTERNALSUPPLIER_ID = ?, PREFERREDEXTERNALSUPPLIER_ID = ?, FIXEDINTERNALSUPPLIER = ?, FIXEDEXTERNALSUPPLIER = ?, SPECIFICRULELEVEL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where SUPPLYCHAINRULES_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from SUPPLYCHAINRULES where SUPPLYCHAINRULES_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from SUPPLYCHAINRULES where SUPPLYCHAINRULES_ID = ? for update ";
	}

	@Override
	public ArrayList<SupplyChainRules> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SupplyChainRules> al = null;
		try {
			String sqlStatement = " SELECT SCR.SUPPLYCHAINRULES_ID, SCR.STOCKROOM_ID, SCR.STOCKROOMPRODUCT_ID, SCR.STOCKDEFINITIONPERITEM_ID, SCR.DEFINITIONLEVEL, SCR.GRADECATEGORY, "
					+ " SCR.PURCHASINGSTOCKROOM, SCR.PREFERREDINTERNALSUPPLIER_ID, SCR.PREFERREDEXTERNALSUPPLIER_ID, SCR.FIXEDINTERNALSUPPLIER, SCR.FIXEDEXTERNALSUPPLIER, "
					+ " SCR.SPECIFICRULELEVEL, SCR.SYSTEMUSER_ID, SCR.TIMESTAMP " + " FROM SUPPLYCHAINRULES SCR " + "WHERE 0 = 0";
			// The fragment is appended after the always-true "WHERE 0 = 0", so it can always be
			// joined with AND; its column names are expected to use the SCR alias, as
			// getDBColumnByProperty supplies.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += (" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (sqlWhere != null) {
				// Criteria values are bound starting at parameter 1, because the base query has no
				// placeholders of its own.
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<SupplyChainRules>();
			long id = 0;
			while (rs.next()) {
				// index is reset for each row. Unlike loadAll, a NULL reference here is skipped,
				// which leaves the new object's property at whatever value the constructor set.
				index = 1;
				SupplyChainRules supplyChainRule = new SupplyChainRules(rs.getLong(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplyChainRule.setStockroom(new StockRoom(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplyChainRule.setStockroomProduct(new StockRoomProduct(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplyChainRule.setStockDefinitionPerItem(new StockDefinitionPerItem(id));
				}
				supplyChainRule.setDefinitionLevel(rs.getInt(index++));
				supplyChainRule.setGradeCategory(rs.getInt(index++));
				supplyChainRule.setPurchasingStockroom(rs.getInt(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplyChainRule.setPreferredInternalSupplier(new Supplier(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplyChainRule.setPreferredExternalSupplier(new Supplier(id));
				}
				supplyChainRule.setFixedInternalSupplier(rs.getInt(index++));
				supplyChainRule.setFixedExternalSupplier(rs.getInt(index++));
				supplyChainRule.setSpecificRuleLevel(rs.getInt(index++));
				supplyChainRule.setSystemUserID(rs.getLong(index++));
				supplyChainRule.setTimestamp(rs.getTimestamp(index++));

				al.add(supplyChainRule);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The close here is not wrapped in its own try, unlike in loadAll and load.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("STOCKROOM")) {
			return "SCR.STOCKROOM_ID";
		} else if (property.equals("STOCKROOMPRODUCT")) {
			return "SCR.STOCKROOMPRODUCT_ID";
		} else if (property.equals("STOCKDEFINITIONPERITEM")) {
			return "SCR.STOCKDEFINITIONPERITEM_ID";
		} else {
			return "";
		}
	}

	/**
	 * Returns the first rule whose definition level, grade category and level reference all match,
	 * or null if there is none.
	 */
	public DTOSupplyChainRules getSupplyChainRule(long levelID, int definitionLevel, int gradeCategory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT SCR.SUPPLYCHAINRULES_ID, "
					+ "       SCR.PREFERREDINTERNALSUPPLIER_ID, "
					+ "       SCR.PREFERREDEXTERNALSUPPLIER_ID, "
					+ "       SCR.FIXEDINTERNALSUPPLIER, "
					+ "       SCR.FIXEDEXTERNALSUPPLIER, "
					+ "       SCR.SPECIFICRULELEVEL "
					+ " FROM SUPPLYCHAINRULES SCR "
					+ "WHERE SCR.DEFINITIONLEVEL = ? "
					+ "  AND SCR.GRADECATEGORY = ? ";
			
			// levelID refers to a stockroom (1), stockroom product (2) or stock definition per item (3)
			switch(definitionLevel) {
				// For example, definitionLevel 2, gradeCategory 5 and levelID 42 give
				// "DEFINITIONLEVEL = 2 AND GRADECATEGORY = 5 AND STOCKROOMPRODUCT_ID = 42".
				case 1 :
					sqlStatement += (" AND SCR.STOCKROOM_ID = ? ");
					break;
				case 2 :
					sqlStatement += (" AND SCR.STOCKROOMPRODUCT_ID = ? ");
					break;
				case 3 :
					sqlStatement += (" AND SCR.STOCKDEFINITIONPERITEM_ID = ? ");
					break;
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++,definitionLevel);
			stmt.setInt(idx++,gradeCategory);
			// The level ID always goes to the third placeholder, the column that the switch
			// appended.
			stmt.setLong(idx++,levelID);
			rs = stmt.executeQuery();
			// Only the first matching row is used; any further rows are ignored.
			if(!rs.next())
				return null;
				
			long supplyChainRulesID = rs.getLong(1);
			// No wasNull check is done here, so a NULL supplier reference reaches the DTO as 0,
			// and NULL int columns also arrive as 0.
			long preferredInternalSupplierID = rs.getLong(2);
			long preferredExternalSupplierID = rs.getLong(3);
			int fixedInternalSupplier = rs.getInt(4);
			int fixedExternalSupplier = rs.getInt(5);
			int specificRuleLevel = rs.getInt(6);
			return new DTOSupplyChainRules(supplyChainRulesID, preferredInternalSupplierID, preferredExternalSupplierID, 
											fixedInternalSupplier, fixedExternalSupplier, specificRuleLevel);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception, so a failure gives the same
		// null as "not found".
		return null;
	}
}
