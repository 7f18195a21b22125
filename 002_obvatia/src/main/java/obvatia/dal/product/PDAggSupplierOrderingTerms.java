/*
 * Persists supplier ordering terms in the AGGSUPPLIERORDERINGTERMS table and builds
 * purchase-requisition summaries from them. The constructor hands fixed insert, update and delete
 * SQL to the PDPOChild base, and createOrStore fills the parameters of those statements, so
 * parameter positions there must follow the column order of the insert and update text. The read
 * methods (loadAll, load, getCollection) rebuild AggSupplierOrderingTerms objects column by column
 * and use pdSupplierDelDays to fill the delivery-day data. Three further queries aggregate
 * requisition quantities per ordering term at the model, product and size levels and work out how
 * much is still needed to reach the minimum order or a full package. Every statement runs on the
 * connection returned by Transaction.getConnection(), and errors are passed to
 * ExceptionHandlerServer.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDSupplierDelDays;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDAggSupplierOrderingTerms extends PDPOChild<AggSupplierOrderingTerms> implements IPDAggSupplierOrderingTerms {

	/**
	 * Delivery-day store. The read paths call it to load the linked SupplierDelDays record and the
	 * full delivery-day list for each ordering term.
	 */
	private IPDSupplierDelDays pdSupplierDelDays;

	public PDAggSupplierOrderingTerms() {
		// The SQL builders are static so that they can be called before super(). The base class
		// receives the three statement texts here and later passes the prepared statements into
		// create and store.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Reads every row of the table ("where 0=0" is always true). Each row then makes two more
	 * pdSupplierDelDays calls, so the work grows with the table size.
	 */
	@Override
	public ArrayList<AggSupplierOrderingTerms> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<AggSupplierOrderingTerms> list = null;
		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			rs = stmtLoadAll.executeQuery();
			list = new ArrayList<>();
			// position a referinta rs pe randul curcent
			while (rs.next()) {
				// Column positions follow the select list of getSQLSelectAll, so a column added or
				// moved there must be matched here.
				int index = 1;
				long id = rs.getLong(index++);
				AggSupplierOrderingTerms aggSupplierOrderingTerms = new AggSupplierOrderingTerms(id);
				long supplierModelID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull tells a missing reference apart from
				// a real ID and leaves the reference null.
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setSupplierModel(null);
				} else {
					aggSupplierOrderingTerms.setSupplierModel(new SupplierModel(supplierModelID));
				}
				long aggSupplierProductID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setAggSupplierProduct(null);
				} else {
					aggSupplierOrderingTerms.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
				}
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setAggSupplierProductSize(null);
				} else {
					aggSupplierOrderingTerms.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}
				aggSupplierOrderingTerms.setOrderTermsLevel(rs.getInt(index++));
				aggSupplierOrderingTerms.setStartDate(rs.getDate(index++));
				long supplierDelDaysID = rs.getLong(index++);
				SupplierDelDays sdd = new SupplierDelDays(supplierDelDaysID);
				// A present delivery-day ID is loaded in full. A NULL one becomes a placeholder
				// with ID -1 and 1 day, which createOrStore treats as "no delivery day" when
				// writing back.
				if(!rs.wasNull()) {
					pdSupplierDelDays.loadInfo(sdd);
				} else {
					sdd.setID(-1l);
					sdd.setDays(1);
				}
				aggSupplierOrderingTerms.setDeliveryDay(sdd);
				aggSupplierOrderingTerms.setMinOrderQuantity(rs.getInt(index++));
				aggSupplierOrderingTerms.setPackageQuantity(rs.getInt(index++));
				aggSupplierOrderingTerms.setTransportChargePercentage(rs.getInt(index++));
				aggSupplierOrderingTerms.setSystemUserID(rs.getLong(index++));
				aggSupplierOrderingTerms.setTimestamp(rs.getTimestamp(index++));
				// The full delivery-day list is looked up by this ordering term's own ID, not by
				// the delivery-day foreign key.
				aggSupplierOrderingTerms.setAllDelDays(pdSupplierDelDays.loadAllForSupplier(aggSupplierOrderingTerms.getID()));
				list.add(aggSupplierOrderingTerms);
			}
		} catch (Exception e) {
			// Any failure while reading, including an SQLException, is passed to the central
			// handler rather than handled here.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing happens in finally so that the result set and statement are released even
			// when reading fails.
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}

	@Override
	public void load(AggSupplierOrderingTerms aggSupplierOrderingTerms) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			// The only placeholder is the ID in the WHERE clause of getSQLSelectOneRecord.
			stmt.setLong(1, aggSupplierOrderingTerms.getID());
			index++;
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the ID the caller already set, so mapping starts at column 2.
				index = 2;
				long supplierModelID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setSupplierModel(null);
				} else {
					aggSupplierOrderingTerms.setSupplierModel(new SupplierModel(supplierModelID));
				}
				long aggSupplierProductID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setAggSupplierProduct(null);
				} else {
					aggSupplierOrderingTerms.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
				}
				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierOrderingTerms.setAggSupplierProductSize(null);
				} else {
					aggSupplierOrderingTerms.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}
				aggSupplierOrderingTerms.setOrderTermsLevel(rs.getInt(index++));
				aggSupplierOrderingTerms.setStartDate(rs.getDate(index++));
				long supplierDelDaysID = rs.getLong(index++);
				SupplierDelDays sdd = new SupplierDelDays(supplierDelDaysID);
				if(!rs.wasNull()) {
					pdSupplierDelDays.loadInfo(sdd);
				} else {
					sdd.setID(-1l);
					sdd.setDays(1);
				}
				aggSupplierOrderingTerms.setDeliveryDay(sdd);
				aggSupplierOrderingTerms.setMinOrderQuantity(rs.getInt(index++));
				aggSupplierOrderingTerms.setPackageQuantity(rs.getInt(index++));
				aggSupplierOrderingTerms.setTransportChargePercentage(rs.getInt(index++));
				aggSupplierOrderingTerms.setSystemUserID(rs.getLong(index++));
				aggSupplierOrderingTerms.setTimestamp(rs.getTimestamp(index++));
				aggSupplierOrderingTerms.setAllDelDays(pdSupplierDelDays.loadAllForSupplier(aggSupplierOrderingTerms.getID()));
			} else {
				// A missing row becomes an SQLException carrying NO_DATA_FOUND as its vendor code,
				// so the handler in the catch block below can tell "not found" apart from other
				// database errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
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
	 * Shared body of create and store. On create it takes the next table ID, writes it to the
	 * object and binds it first, which shifts every later parameter by one. On store the ID is
	 * bound last for the WHERE clause. Both modes bind 13 values: on create, ID plus 12 columns;
	 * on store, 12 SET values plus ID. The method returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, AggSupplierOrderingTerms aggSupplierOrderingTerms, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0L;
		int index = 1;
		if (createOperation) {
			try {
				// Any failure to obtain the next ID becomes an SQLException with a localized
				// message, so callers see the same exception type as for a failed statement.
				id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERORDERINGTERMS");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			aggSupplierOrderingTerms.setID(id);
			stmt.setLong(1, aggSupplierOrderingTerms.getID());
			index++;
		}
		// Null references are written as SQL NULL instead of calling getID on a missing object.
		if (aggSupplierOrderingTerms.getSupplierModel() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierOrderingTerms.getSupplierModel().getID());
		}
		if (aggSupplierOrderingTerms.getAggSupplierProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierOrderingTerms.getAggSupplierProduct().getID());
		}
		if (aggSupplierOrderingTerms.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierOrderingTerms.getAggSupplierProductSize().getID());
		}
		// ORDERTERMSLEVEL is written as stored on the object. The requisition queries below read
		// level 1 as supplier model, 2 as product and 3 as product size.
		stmt.setInt(index++, aggSupplierOrderingTerms.getOrderTermsLevel());
		stmt.setDate(index++, aggSupplierOrderingTerms.getStartDate());
		// Fills DELIVERYDAYS and SUPPLIERDELDAY_ID together. A missing delivery day, or the -1
		// placeholder made by the read methods, is written as 1 day with a NULL link, which reads
		// back as the same placeholder.
		SupplierDelDays sdd = aggSupplierOrderingTerms.getDeliveryDay();
		if (sdd != null && sdd.getID() != -1l) {
			stmt.setInt(index++, sdd.getDays());
			stmt.setLong(index++, sdd.getID());
		} else {
			stmt.setInt(index++, 1);
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, aggSupplierOrderingTerms.getMinOrderQuantity());
		stmt.setInt(index++, aggSupplierOrderingTerms.getPackageQuantity());
		stmt.setInt(index++, aggSupplierOrderingTerms.getTransportChargePercentage());
		// The user and timestamp come from the caller's ID and the current time, not from the
		// values stored on the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, aggSupplierOrderingTerms.getID());
		}
		// An update that matches no row is reported as NO_DATA_FOUND, as in load. A create is not
		// checked, because the insert either adds a row or throws.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, AggSupplierOrderingTerms aggSupplierOrderingTerms, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, aggSupplierOrderingTerms, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, AggSupplierOrderingTerms aggSupplierOrderingTerms, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, aggSupplierOrderingTerms, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		AggSupplierOrderingTerms aggSupplierOrderingTerms = (AggSupplierOrderingTerms) po;
		// no parent relation is defined for ordering terms
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		AggSupplierOrderingTerms aggSupplierOrderingTerms = (AggSupplierOrderingTerms) po;
		return aggSupplierOrderingTerms.toString();
	}

	private static String getSQLSelectAll() {
		// Select list for loadAll. The column order here fixes the positions that loadAll reads.
		return " select SUPPLIERORDERINGTERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, STARTDATE, SUPPLIERDELDAY_ID, MINORDERQUANTITY, "
				+ "PACKAGEQUANTITY, TRANSPORTCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "
				+ " from AGGSUPPLIERORDERINGTERMS "
				+ " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// Same 12 columns as the select-all text, limited to one ID. This order fixes the
		// positions read by load.
		return " select SUPPLIERORDERINGTERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, STARTDATE, SUPPLIERDELDAY_ID, MINORDERQUANTITY, "
				+ "PACKAGEQUANTITY, TRANSPORTCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "
				+ " from AGGSUPPLIERORDERINGTERMS "
				+ " where SUPPLIERORDERINGTERMS_ID = ? ";
	}

	private static String getSQLInsert() {
		// The column list names 13 columns, including DELIVERYDAYS, which the select lists do not
		// return. getParams(13) must produce one placeholder for each of them, in the order
		// createOrStore binds.
		return new StringBuilder(" insert into AGGSUPPLIERORDERINGTERMS ").append(
				" (SUPPLIERORDERINGTERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, ORDERTERMSLEVEL, STARTDATE, DELIVERYDAYS, "
				+ "SUPPLIERDELDAY_ID, MINORDERQUANTITY, PACKAGEQUANTITY, TRANSPORTCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) ").append(
				" values ( ").append(getParams(13)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		// Twelve SET placeholders followed by the ID in the WHERE clause, matching the store-mode
		// order in createOrStore.
		return " update AGGSUPPLIERORDERINGTERMS "
				+ " set  SUPPLIERMODEL_ID = ?, AGGSUPPLIERPRODUCT_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?, ORDERTERMSLEVEL = ?, STARTDATE = ?, "
				+ "DELIVERYDAYS = ?, SUPPLIERDELDAY_ID = ?, MINORDERQUANTITY = ?, PACKAGEQUANTITY = ?, TRANSPORTCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where SUPPLIERORDERINGTERMS_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from AGGSUPPLIERORDERINGTERMS where SUPPLIERORDERINGTERMS_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Reads the user and timestamp of one row and locks it with FOR UPDATE until the current
		// transaction ends.
		return " select SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERORDERINGTERMS where SUPPLIERORDERINGTERMS_ID = ? for update ";
	}

	@Override
	public ArrayList<AggSupplierOrderingTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AggSupplierOrderingTerms> list = null;
		try {
			String sqlStatement = "SELECT ASO.SUPPLIERORDERINGTERMS_ID, ASO.SUPPLIERMODEL_ID, ASO.AGGSUPPLIERPRODUCT_ID, ASO.AGGSUPPLIERPRODUCTSIZE_ID, ASO.ORDERTERMSLEVEL, "
					+ "ASO.STARTDATE, ASO.SUPPLIERDELDAY_ID, ASO.MINORDERQUANTITY, ASO.PACKAGEQUANTITY, ASO.TRANSPORTCHARGEPERCENTAGE, ASO.SYSTEMUSER_ID, ASO.TIMESTAMP "
					+ "FROM AGGSUPPLIERORDERINGTERMS ASO "
					+ "WHERE 1=1 ";
			String outerSelect = "SELECT * FROM ( ";
			SelectionCriteria.ConditionObject condition = null;
			boolean onlyActive = false;
			// The onlyActive condition is read and then removed from the criteria. This keeps it
			// out of the WHERE text and bind values produced from the remaining conditions, and
			// also changes the caller's SelectionCriteria object.
			condition = sc.getConditionForField("onlyActive");
			if (condition != null) {
				onlyActive = (Boolean) condition.value;
				sc.removeCondition(condition);
			}
			if (onlyActive) {
				// Opens a wrapping SELECT * FROM ( ... ). It is closed below after ORDER BY,
				// because ROWNUM must filter the rows after they are sorted.
				sqlStatement = outerSelect.concat(sqlStatement);
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The generated criteria text is appended after "WHERE 1=1", so the "AND" always
				// has a clause before it.
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			if (onlyActive) {
				// Rows are sorted by start date, newest first, and ROWNUM = 1 keeps the top row.
				// For example, start dates of last month, last week and next month leave only last
				// week's row, because next month fails STARTDATE <= today.
				sqlStatement = sqlStatement.concat(" AND ASO.STARTDATE <= ? "
						+ " ORDER BY ASO.STARTDATE DESC "
						+ " ) WHERE ROWNUM = 1 ");
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (sqlWhere != null) {
				// Criteria values are bound starting at position 1, in the same order getSQLWhere
				// wrote their placeholders.
				doBindVariables(index, stmt, sc);
			}
			// Skips past the criteria placeholders, taking one per condition, so the date lands on
			// the first free position. For example, two conditions put today's date at position 3.
			index += sc.getNoConditions();
			if (onlyActive) {
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
			}
			rs = stmt.executeQuery();
			list = new ArrayList<>();
			while (rs.next()) {
				long id = 0;
				index = 1;
				AggSupplierOrderingTerms supplierOrderingTerms = new AggSupplierOrderingTerms(rs.getLong(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierOrderingTerms.setSupplierModel(new SupplierModel(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierOrderingTerms.setAggSupplierProduct(new AggSupplierProduct(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierOrderingTerms.setAggSupplierProductSize(new AggSupplierProductSize(id));
				}
				supplierOrderingTerms.setOrderTermsLevel(rs.getInt(index++));
				supplierOrderingTerms.setStartDate(rs.getDate(index++));
				long supplierDelDaysID = rs.getLong(index++);
				SupplierDelDays sdd = new SupplierDelDays(supplierDelDaysID);
				if(!rs.wasNull()) {
					pdSupplierDelDays.loadInfo(sdd);
				} else {
					sdd.setID(-1l);
					sdd.setDays(1);
				}
				supplierOrderingTerms.setDeliveryDay(sdd);
				supplierOrderingTerms.setMinOrderQuantity(rs.getInt(index++));
				supplierOrderingTerms.setPackageQuantity(rs.getInt(index++));
				supplierOrderingTerms.setTransportChargePercentage(rs.getInt(index++));
				supplierOrderingTerms.setSystemUserID(rs.getLong(index++));
				supplierOrderingTerms.setTimestamp(rs.getTimestamp(index++));
				list.add(supplierOrderingTerms);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closed in finally so that resources are released on both the success path and the
			// error path.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("SUPPLIERMODEL"))
			return "ASO.SUPPLIERMODEL_ID";
		else if (property.equals("AGGSUPPLIERPRODUCT"))
			return "ASO.AGGSUPPLIERPRODUCT_ID";
		else if (property.equals("AGGSUPPLIERPRODUCTSIZE"))
			return "ASO.AGGSUPPLIERPRODUCTSIZE_ID";
		else if (property.equals("STARTDATE"))
			return "ASO.STARTDATE";
		else
			throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
	}

	@Override
	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "SELECT COUNT(1) "
					+ "FROM AGGSUPPLIERORDERINGTERMS ASOT "
					+ "WHERE ";
			switch(level) {
			case 1: {
				sqlStatement +="ASOT.SUPPLIERMODEL_ID = ?";
				break;
			}
			case 2: {
				sqlStatement += "ASOT.AGGSUPPLIERPRODUCT_ID = ?";
				break;
			}
			case 3: {
				sqlStatement += "ASOT.AGGSUPPLIERPRODUCTSIZE_ID = ?";
				break;
			}
			default:
				sqlStatement += "ASOT.SUPPLIERMODEL_ID = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			// COUNT always returns exactly one row, so next() is not tested before reading column
			// 1.
			rs.next();
			result = rs.getInt(1) > 0;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {		
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList<DTOSupplierOrderingTerm> getSupplierModelOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOSupplierOrderingTerm> orderingTerms = null;
		try {
			String sqlStatement = 
					"SELECT S.SUPPLIER_ID, \n"
					+ "       S.SUPPLIERNUMBER, \n"
					+ "       S.NAME, \n"
					+ "       S.SUPPLIERTYPE, \n"
					+ "       S.DATEINACTIVE, \n"
					+ "\t\t\t\tC.CURRENCY_ID,\n"
					+ "       C.CODE, \n"
					+ "\t\t\t\tC.DECIMALS, \n"
					+ "       SM.SUPPLIERMODEL_ID, \n"
					+ "       SM.CODE, \n"
					+ "       SM.DESCRIPTION, \n"
					+ "       ASOT.SUPPLIERORDERINGTERMS_ID, \n"
					+ "       ASPT.PRICETERMSLEVEL, \n"
					+ "       ASOT.MINORDERQUANTITY, \n"
					+ "       ASOT.PACKAGEQUANTITY, \n"
					+ "NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID = ASOT.SUPPLIERDELDAY_ID), 1) DELIVERYDAYS,\n"
					+ "       PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "       SUM(PREQ.QTYTOORDER) AS QTYORDERED \n"
					+ "  FROM AGGSUPPLIERORDERINGTERMS ASOT, \n"
					+ "\t\t\t\tAGGSUPPLIERPRICETERMS    ASPT, "
					+ "      SUPPLIERMODEL            SM, \n"
					+ "       SUPPLIER                 S, \n"
					+ "       CURRENCY                 C, \n"
					+ "       PURCHASEREQUISITION      PREQ \n"
					+ " WHERE ASOT.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID \n"
					+ "   AND SM.SUPPLIER_ID = S.SUPPLIER_ID \n"
					+ "   AND S.CURRENCY_ID = C.CURRENCY_ID \n"
					+ "   AND ASOT.SUPPLIERORDERINGTERMS_ID = PREQ.SUPPLIERORDERINGTERMS_ID \n"
					+ "\t\tAND ASPT.SUPPLIERPRICETERMS_ID = PREQ.SUPPLIERPRICETERMS_ID \n"
					+ "   AND ASOT.STARTDATE <= ? \n"
					+ "   AND ASOT.ORDERTERMSLEVEL = ? \n"
					+ "   AND PREQ.STOCKROOM_ID = ? \n";
			// A supplierID of 0 or less adds no filter, so requisitions for every supplier in the
			// stockroom are included.
			if(supplierID > 0) {
				sqlStatement += "   AND PREQ.SUPPLIER_ID = ? \n";
			}
			// Every non-aggregated column in the select list appears here, as GROUP BY requires,
			// so SUM(QTYTOORDER) totals each distinct combination.
			sqlStatement +=	" GROUP BY S.SUPPLIER_ID, \n"
					+ "\t\t\t\t\t ASOT.SUPPLIERORDERINGTERMS_ID, \n"
					+ "          ASOT.MINORDERQUANTITY, \n"
					+ "          ASOT.PACKAGEQUANTITY, \n"
					+ "          ASOT.SUPPLIERDELDAY_ID, \n"
					+ "          PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "          S.SUPPLIERNUMBER, \n"
					+ "          S.NAME, \n"
					+ "          S.SUPPLIERTYPE, \n"
					+ "          S.DATEINACTIVE, \n"
					+ "          C.CURRENCY_ID,\n"
					+ "\t\t\t\t\t C.CODE, \n"
					+ "\t\t\t\t\t C.DECIMALS, \n"
					+ "          SM.SUPPLIERMODEL_ID, \n"
					+ "          SM.CODE, \n"
					+ "          SM.DESCRIPTION, "
					+ "\t\t\t\t\t ASPT.PRICETERMSLEVEL ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Binds in placeholder order: today's date, order level 1, stockroom, then the
			// optional supplier.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, stockroomID);
			if(supplierID > 0) {
				stmt.setLong(idx++, supplierID);
			}
			rs = stmt.executeQuery();
			orderingTerms = new ArrayList<>();
			while(rs.next()) {
				int index = 1;
				DTOSupplierOrderingTerm orderingTerm = new DTOSupplierOrderingTerm();
				orderingTerm.setStockRoomID(stockroomID);
				orderingTerm.setSupplierID(rs.getLong(index++));
				// In this query SUPPLIERNUMBER comes before NAME in the select list, so it is read
				// first. The product and size queries list NAME first and read in that order.
				orderingTerm.setSupplierNumber(rs.getInt(index++));
				orderingTerm.setSupplierName(rs.getString(index++));
				orderingTerm.setSupplierType(rs.getInt(index++));
				orderingTerm.setSupplierDateInactive(rs.getDate(index++));
				orderingTerm.setSupplierCurrencyID(rs.getLong(index++));
				orderingTerm.setSupplierCurrencyCode(rs.getString(index++));
				orderingTerm.setPriceDecimals(rs.getInt(index++));
				orderingTerm.setSupplierModelID(rs.getLong(index++));
				orderingTerm.setSupplierModelCode(rs.getString(index++));
				orderingTerm.setSupplierModelDescription(rs.getString(index++));
				orderingTerm.setAggSupplierOrderingTermsID(rs.getLong(index++));
				orderingTerm.setAggSupplierPriceTermLevel(rs.getInt(index++));
				orderingTerm.setMinOrderQuantity(rs.getInt(index++));
				orderingTerm.setPackageQuantity(rs.getInt(index++));
				// DELIVERYDAYS comes from the linked delivery-day row, and NVL falls back to 1
				// when there is none. The requisition's own SUPPLIERDELIVERYDAYS goes into the
				// delivery term on the next line.
				orderingTerm.setDeliveryDays(rs.getInt(index++));
				orderingTerm.setDeliveryTerm(rs.getInt(index++));
				orderingTerm.setQtyOrdered(rs.getInt(index++));
				// The shortfall is first the minimum order minus the ordered total. For example,
				// minimum 10 and ordered 4 gives 6.
				int makeUpQty = orderingTerm.getMinOrderQuantity() - orderingTerm.getQtyOrdered();
				// When the order already exceeds the minimum and does not fill whole packages, the
				// shortfall becomes the amount needed to complete the last package. For example,
				// minimum 10, ordered 13 and package 5 gives (13/5+1)*5-13 = 2. With ordered 15
				// the remainder is 0, the value stays -5 and is clamped to 0 below.
				if(makeUpQty < 0 && orderingTerm.getPackageQuantity() > 0 && (orderingTerm.getQtyOrdered() % orderingTerm.getPackageQuantity()) != 0) {
					makeUpQty = (orderingTerm.getQtyOrdered() / orderingTerm.getPackageQuantity() + 1) * orderingTerm.getPackageQuantity() - orderingTerm.getQtyOrdered();
				}
				// Negative values are clamped to 0. A positive shortfall below the minimum is not
				// rounded to package size.
				orderingTerm.setQtyShort(makeUpQty > 0 ? makeUpQty : 0);
				orderingTerm.setOrderLevel(1);
				orderingTerms.add(orderingTerm);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return orderingTerms;
	}

	@Override
	public ArrayList<DTOSupplierOrderingTerm> getSupplierProductOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOSupplierOrderingTerm> orderingTerms = null;
		try {
			String sqlStatement = "SELECT S.SUPPLIER_ID,\n"
					+ "       S.NAME,\n"
					+ "       S.SUPPLIERNUMBER,\n"
					+ "       S.SUPPLIERTYPE, \n"
					+ "       S.DATEINACTIVE,\n"
					+ "       CURR.CURRENCY_ID,\n"
					+ "\t\t\t\tCURR.CODE,\n"
					+ "\t\t\t\tCURR.DECIMALS, \n"
					+ "\t\t    SM.SUPPLIERMODEL_ID,\n"
					+ "       SM.CODE,\n"
					+ "       SM.DESCRIPTION,\n"
					+ "       ASP.AGGSUPPLIERPRODUCT_ID,\n"
					+ "       ASP.CODE,\n"
					+ "       ASP.DESCRIPTION,\n"
					+ "       ASP.CODEUNIQUELY,\n"
					+ "       ASP.PREWASH,\n"
					+ "       ASOT.SUPPLIERORDERINGTERMS_ID,\n"
					+ "       ASPT.PRICETERMSLEVEL, \n"
					+ "       ASOT.MINORDERQUANTITY,\n"
					+ "       ASOT.PACKAGEQUANTITY,\n"
					+ "NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID = ASOT.SUPPLIERDELDAY_ID), 1) DELIVERYDAYS,\n"
					+ "       PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "       SUM(PREQ.QTYTOORDER) AS QTYORDERED\n"
					+ "  FROM AGGSUPPLIERORDERINGTERMS ASOT, AGGSUPPLIERPRICETERMS    ASPT, AGGSUPPLIERPRODUCT ASP, SUPPLIER S\n"
					+ "  LEFT JOIN (SELECT C.CURRENCY_ID, C.CODE, C.DECIMALS FROM CURRENCY C) CURR\n"
					+ "    ON CURR.CURRENCY_ID = S.CURRENCY_ID, SUPPLIERMODEL SM,\n"
					+ " PURCHASEREQUISITION PREQ\n"
					+ " WHERE ASOT.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"
					+ "   AND ASOT.SUPPLIERORDERINGTERMS_ID = PREQ.SUPPLIERORDERINGTERMS_ID\n"
					+ "\t\tand ASPT.SUPPLIERPRICETERMS_ID = PREQ.SUPPLIERPRICETERMS_ID\n"
					+ "   AND ASP.SUPPLIER_ID = S.SUPPLIER_ID\n"
					+ "   AND ASP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID\n"
					+ "   AND ASOT.STARTDATE <= ?\n"
					+ "   AND ASOT.ORDERTERMSLEVEL = ?\n"
					+ "   AND PREQ.STOCKROOM_ID = ?";
			if(supplierID > 0) {
				sqlStatement += "   AND PREQ.SUPPLIER_ID = ? \n";
			}
			sqlStatement += " GROUP BY S.SUPPLIER_ID,\n"
					+ "          ASP.AGGSUPPLIERPRODUCT_ID,\n"
					+ "          ASP.CODE,\n"
					+ "          ASP.DESCRIPTION,\n"
					+ "          ASP.CODEUNIQUELY,\n"
					+ "          ASP.PREWASH,\n"
					+ "          ASOT.SUPPLIERORDERINGTERMS_ID,\n"
					+ "          ASOT.MINORDERQUANTITY,\n"
					+ "          ASOT.PACKAGEQUANTITY,\n"
					+ "         ASOT.SUPPLIERDELDAY_ID,\n"
					+ "          PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "\t\t\t\t\t ASPT.PRICETERMSLEVEL, \n"
					+ "          S.NAME,\n"
					+ "          S.SUPPLIERNUMBER,\n"
					+ "          S.SUPPLIERTYPE, \n"
					+ "          S.DATEINACTIVE, \n"
					+ "\t\t       SM.SUPPLIERMODEL_ID,\n"
					+ "          SM.CODE,\n"
					+ "          SM.DESCRIPTION,\n"
					+ "          CURR.CURRENCY_ID,\n"
					+ "\t\t\t\t\t CURR.CODE,\n"
					+ "\t\t\t\t   CURR.DECIMALS ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			// Order level 2 selects terms defined per supplier product.
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, stockroomID);
			if(supplierID > 0) {
				stmt.setLong(idx++, supplierID);
			}
			rs = stmt.executeQuery();
			orderingTerms = new ArrayList<>();
			while(rs.next()) {
				int index = 1;
				DTOSupplierOrderingTerm orderingTerm = new DTOSupplierOrderingTerm();
				orderingTerm.setStockRoomID(stockroomID);
				orderingTerm.setSupplierID(rs.getLong(index++));
				// Read positions follow this query's select list: NAME before SUPPLIERNUMBER, then
				// the model columns, then the product columns.
				orderingTerm.setSupplierName(rs.getString(index++));
				orderingTerm.setSupplierNumber(rs.getInt(index++));
				orderingTerm.setSupplierType(rs.getInt(index++));
				orderingTerm.setSupplierDateInactive(rs.getDate(index++));
				orderingTerm.setSupplierCurrencyID(rs.getLong(index++));
				orderingTerm.setSupplierCurrencyCode(rs.getString(index++));
				orderingTerm.setPriceDecimals(rs.getInt(index++));
				orderingTerm.setSupplierModelID(rs.getLong(index++));
				orderingTerm.setSupplierModelCode(rs.getString(index++));
				orderingTerm.setSupplierModelDescription(rs.getString(index++));
				orderingTerm.setSupplierProductID(rs.getLong(index++));
				orderingTerm.setSupplierProductCode(rs.getString(index++));
				orderingTerm.setSupplierProductDescription(rs.getString(index++));
				orderingTerm.setCodeUniquely(rs.getInt(index++));
				orderingTerm.setPreWash(rs.getInt(index++));
				orderingTerm.setAggSupplierOrderingTermsID(rs.getLong(index++));
				orderingTerm.setAggSupplierPriceTermLevel(rs.getInt(index++));
				orderingTerm.setMinOrderQuantity(rs.getInt(index++));
				orderingTerm.setPackageQuantity(rs.getInt(index++));
				// NVL gives a default of 1 day when the term has no delivery-day link.
				orderingTerm.setDeliveryDays(rs.getInt(index++));
				orderingTerm.setDeliveryTerm(rs.getInt(index++));
				orderingTerm.setQtyOrdered(rs.getInt(index++));
				// Same shortfall rule as the model query. For example, minimum 20, ordered 23,
				// package 6: 23%6=5, so (3+1)*6-23 = 1.
				int makeUpQty = orderingTerm.getMinOrderQuantity() - orderingTerm.getQtyOrdered();
				if(makeUpQty < 0 && orderingTerm.getPackageQuantity() > 0 && (orderingTerm.getQtyOrdered() % orderingTerm.getPackageQuantity()) != 0) {
					makeUpQty = (orderingTerm.getQtyOrdered() / orderingTerm.getPackageQuantity() + 1) * orderingTerm.getPackageQuantity() - orderingTerm.getQtyOrdered();
				}
				orderingTerm.setQtyShort(makeUpQty > 0 ? makeUpQty : 0);
				orderingTerm.setOrderLevel(2);
				orderingTerms.add(orderingTerm);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return orderingTerms;
	}

	@Override
	public ArrayList<DTOSupplierOrderingTerm> getSupplierProductSizeOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOSupplierOrderingTerm> orderingTerms = null;
		try {
			String sqlStatement = "SELECT S.SUPPLIER_ID,\n"
					+ "       S.NAME,\n"
					+ "       S.SUPPLIERNUMBER,\n"
					+ "       S.SUPPLIERTYPE, \n"
					+ "       S.DATEINACTIVE,\n"
					+ "       CURR.CURRENCY_ID,\n"
					+ "\t\t\t\tCURR.CODE,\n"
					+ "\t\t\t\tCURR.DECIMALS, \n"
					+ "\t\t    SM.SUPPLIERMODEL_ID,\n"
					+ "       SM.CODE,\n"
					+ "       SM.DESCRIPTION,\n"
					+ "       ASPS.AGGSUPPLIERPRODUCTSIZE_ID,\n"
					+ "       ASP.AGGSUPPLIERPRODUCT_ID,\n"
					+ "       ASP.CODE,\n"
					+ "       ASP.DESCRIPTION,\n"
					+ "       ASP.CODEUNIQUELY,\n"
					+ "       SD.CODE,\n"
					+ "       SDDESC.DESCRIPTION,\n"
					+ "       ASP.PREWASH,\n"
					+ "       ASOT.SUPPLIERORDERINGTERMS_ID,\n"
					+ "       ASPT.PRICETERMSLEVEL, \n"
					+ "       ASOT.MINORDERQUANTITY,\n"
					+ "       ASOT.PACKAGEQUANTITY,\n"
					+ "NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID = ASOT.SUPPLIERDELDAY_ID), 1) DELIVERYDAYS,\n"
					+ "       PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "       SUM(PREQ.QTYTOORDER) AS QTYORDERED\n"
					+ "  FROM AGGSUPPLIERORDERINGTERMS ASOT,\n"
					+ "\t\t\t\tAGGSUPPLIERPRICETERMS    ASPT, "
					+ "      AGGSUPPLIERPRODUCTSIZE   ASPS,\n"
					+ "       AGGSUPPLIERPRODUCT       ASP,\n"
					+ "       SUPPLIERMODEL            SM,\n"
					+ "       SIZEDEFINITION           SD\n"
					+ "  LEFT JOIN (SELECT SDD.SIZEDEFINITION_ID, SDD.DESCRIPTION\n"
					+ "               FROM SIZEDEFINITION_DESC SDD\n"
					+ "              WHERE SDD.LANGUAGE_ID = ?) SDDESC\n"
					+ "    ON SD.SIZEDEFINITION_ID = SDDESC.SIZEDEFINITION_ID, SUPPLIER S\n"
					+ "  LEFT JOIN (SELECT C.CURRENCY_ID, C.CODE, C.DECIMALS FROM CURRENCY C) CURR\n"
					+ "    ON CURR.CURRENCY_ID = S.CURRENCY_ID, PURCHASEREQUISITION PREQ\n"
					+ " WHERE ASOT.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"
					+ "   AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"
					+ "   AND ASP.SUPPLIER_ID = S.SUPPLIER_ID\n"
					+ "   AND ASP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID\n"
					+ "   AND ASPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
					+ "   AND ASOT.SUPPLIERORDERINGTERMS_ID = PREQ.SUPPLIERORDERINGTERMS_ID\n"
					+ "\t\tand ASPT.SUPPLIERPRICETERMS_ID = PREQ.SUPPLIERPRICETERMS_ID"
					+ "   AND ASOT.STARTDATE <= ?\n"
					+ "   AND ASOT.ORDERTERMSLEVEL = ?\n"
					+ "   AND PREQ.STOCKROOM_ID = ?";
			if(supplierID > 0) {
				sqlStatement += "   AND PREQ.SUPPLIER_ID = ? \n";
			}
			sqlStatement += " GROUP BY S.SUPPLIER_ID,\n"
					+ "          ASPS.AGGSUPPLIERPRODUCTSIZE_ID,\n"
					+ "          ASP.AGGSUPPLIERPRODUCT_ID,\n"
					+ "          ASP.CODE,\n"
					+ "          ASP.DESCRIPTION,\n"
					+ "          ASP.CODEUNIQUELY,\n"
					+ "          SD.CODE,\n"
					+ "          SDDESC.DESCRIPTION,\n"
					+ "          ASP.PREWASH,\n"
					+ "          ASOT.SUPPLIERORDERINGTERMS_ID,\n"
					+ "          ASOT.MINORDERQUANTITY,\n"
					+ "          ASOT.PACKAGEQUANTITY,\n"
					+ "          ASOT.SUPPLIERDELDAY_ID, \n"
					+ "          PREQ.SUPPLIERDELIVERYDAYS, \n"
					+ "\t\t\t\t\t ASPT.PRICETERMSLEVEL, \n"
					+ "          S.NAME,\n"
					+ "          S.SUPPLIERNUMBER,\n"
					+ "          S.SUPPLIERTYPE, \n"
					+ "          S.DATEINACTIVE, \n"
					+ "\t\t       SM.SUPPLIERMODEL_ID,\n"
					+ "          SM.CODE,\n"
					+ "          SM.DESCRIPTION,\n"
					+ "          CURR.CURRENCY_ID,\n"
					+ "\t\t\t\t\t CURR.CODE, \n"
					+ "\t\t\t\t   CURR.DECIMALS ";
			// The language placeholder sits inside the FROM clause, before every WHERE
			// placeholder, so it must be bound first.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Binds the current session language for the size description, then today's date,
			// level 3, stockroom and the optional supplier.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, stockroomID);
			if(supplierID > 0) {
				stmt.setLong(idx++, supplierID);
			}
			rs = stmt.executeQuery();
			orderingTerms = new ArrayList<>();
			while(rs.next()) {				 
				int index = 1;
				DTOSupplierOrderingTerm orderingTerm = new DTOSupplierOrderingTerm();
				orderingTerm.setStockRoomID(stockroomID);
				orderingTerm.setSupplierID(rs.getLong(index++));
				orderingTerm.setSupplierName(rs.getString(index++));
				orderingTerm.setSupplierNumber(rs.getInt(index++));
				orderingTerm.setSupplierType(rs.getInt(index++));
				orderingTerm.setSupplierDateInactive(rs.getDate(index++));
				orderingTerm.setSupplierCurrencyID(rs.getLong(index++));
				orderingTerm.setSupplierCurrencyCode(rs.getString(index++));
				orderingTerm.setPriceDecimals(rs.getInt(index++));
				orderingTerm.setSupplierModelID(rs.getLong(index++));
				orderingTerm.setSupplierModelCode(rs.getString(index++));
				orderingTerm.setSupplierModelDescription(rs.getString(index++));
				// The size ID is read before the product ID, as in the select list. The size code
				// and description follow CODEUNIQUELY.
				orderingTerm.setSupplierProductSizeID(rs.getLong(index++));
				orderingTerm.setSupplierProductID(rs.getLong(index++));
				orderingTerm.setSupplierProductCode(rs.getString(index++));
				orderingTerm.setSupplierProductDescription(rs.getString(index++));
				orderingTerm.setCodeUniquely(rs.getInt(index++));
				orderingTerm.setSupplierProductSizeCode(rs.getString(index++));
				orderingTerm.setSupplierProductSizeDescription(rs.getString(index++));
				orderingTerm.setPreWash(rs.getInt(index++));
				orderingTerm.setAggSupplierOrderingTermsID(rs.getLong(index++));
				orderingTerm.setAggSupplierPriceTermLevel(rs.getInt(index++));
				orderingTerm.setMinOrderQuantity(rs.getInt(index++));
				orderingTerm.setPackageQuantity(rs.getInt(index++));
				orderingTerm.setDeliveryDays(rs.getInt(index++));
				orderingTerm.setDeliveryTerm(rs.getInt(index++));
				orderingTerm.setQtyOrdered(rs.getInt(index++));
				// Same shortfall rule as the other two levels. For example, minimum 5, ordered 7,
				// package 4: 7%4=3, so (1+1)*4-7 = 1.
				int makeUpQty = orderingTerm.getMinOrderQuantity() - orderingTerm.getQtyOrdered();
				if(makeUpQty < 0 && orderingTerm.getPackageQuantity() > 0 && (orderingTerm.getQtyOrdered() % orderingTerm.getPackageQuantity()) != 0) {
					makeUpQty = (orderingTerm.getQtyOrdered() / orderingTerm.getPackageQuantity() + 1) * orderingTerm.getPackageQuantity() - orderingTerm.getQtyOrdered();
				}
				orderingTerm.setQtyShort(makeUpQty > 0 ? makeUpQty : 0);
				orderingTerm.setOrderLevel(3);
				orderingTerms.add(orderingTerm);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return orderingTerms;
	}

	@Override
	public int getTransportChargePercentage(long aggSupplierOrderingTermsID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select transportchargepercentage \n"
					+ "  from aggsupplierorderingterms \n"
					+ " where supplierorderingterms_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, aggSupplierOrderingTermsID);
			rs = stmt.executeQuery();
			if(!rs.next())
				return 0;
			return rs.getInt(1);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an error, and gives 0 in that case as well.
		return 0;
	}

	@Override	
	protected void actionsAfterCreatePO(AggSupplierOrderingTerms obj) throws ServerArchipelException{	
		genericStoreAll(obj.getID(), obj.getAllDelDays());	
		super.actionsAfterCreatePO(obj);	
	}	

	@Override	
	protected void actionsAfterCreatePO(AggSupplierOrderingTerms obj, boolean withExtraInfoSet) throws ServerArchipelException {	
		genericStoreAll(obj.getID(), obj.getAllDelDays());	
		super.actionsAfterCreatePO(obj, withExtraInfoSet);	
	}	

	@Override
	public boolean existsSupplierOrderingTermsForDelDay(long id) throws ServerArchipelException { 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select 1 from AGGSUPPLIERORDERINGTERMS ASOT where ASOT.SUPPLIERDELDAY_ID = ? ");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an error, and then reports false.
		return false;
	}
}
