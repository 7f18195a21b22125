package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class implements a persistence layer for the Insurance Price.
 * 
 */
@Repository
final public class PDPLPCInsurancePrice extends PersistenceDelegate<PLPCInsurancePrice>
		implements IPDPLPCInsurancePrice {

	private IPDProductListPerCustomer pdProductListPerCustomer;

	private IPDSizeDefinition pdSizeDefinition;
	private IPDGeneralPriceList pdGeneralPriceList;

	/**
	 * Implements standard constructor.
	 */
	public PDPLPCInsurancePrice() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Constructs the select statement and the list, using the provided selection
	 * criteria.
	 * 
	 * @param sc <code>SelectionCriteria</code> object that lists field values used
	 *           for selecting records
	 * @return an <code>ArrayList</code> that contains found objects
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<PLPCInsurancePrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		// The showOnlyProducts condition switches to the mixed plpc and general price query, which
		// returns GenericPrice objects of both kinds.
		if (sc != null && sc.getConditionForField("showOnlyProducts") != null)
			return getCollectionExtended(sc);

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PLPCInsurancePrice> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list and does not limit the rows.
			al = new ArrayList<PLPCInsurancePrice>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is the id, read above, so the fields start at column 2.
				int index = 1;

				// same reading as in loadInfo, done inline on the current row

				index++;
				PLPCInsurancePrice plpcinsuranceprice = new PLPCInsurancePrice(id);
				long plpcID = rs.getLong(index++);
				// A NULL plpc id leaves no product list; otherwise it is fully loaded for each
				// row.
				if (rs.wasNull())
					plpcinsuranceprice.setProductListPerCustomer(null);
				else {
					ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
					genericLoad(plpc);
					plpcinsuranceprice.setProductListPerCustomer(plpc);
				}
				plpcinsuranceprice.setStartDate(rs.getDate(index++));
				plpcinsuranceprice.setPrice(rs.getDouble(index++));
				plpcinsuranceprice.setRatificationStartDate(rs.getDate(index++));
				plpcinsuranceprice.setCreationUserID(rs.getLong(index++));
				plpcinsuranceprice.setCreationTimestamp(rs.getTimestamp(index++));
				plpcinsuranceprice.setRatificationUserID(rs.getLong(index++));
				plpcinsuranceprice.setRatificationTimestamp(rs.getTimestamp(index++));
				plpcinsuranceprice.setSystemUserID(rs.getLong(index++));
				plpcinsuranceprice.setTimestamp(rs.getTimestamp(index++));
				al.add(plpcinsuranceprice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When an error is passed to the handler and it does not throw, this may return null.
		return al;
	}

	/**
	 * Loads PLPCInsurancePrice metadata info from the record positioned on
	 * <code>ResultSet</code>.
	 * 
	 * @param stmt                <code>PreparedStatement</code> object with the
	 *                            current database connection state, for creating
	 *                            related objects of the same transaction
	 * @param plpcinsuranceprice <code>PLPCInsurancePrice</code> bject to be filled
	 *                            with data from the database.
	 * @exception an exception of any type that may occur during loading
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PLPCInsurancePrice plpcinsuranceprice) throws Exception {
		int index = 1;
		ResultSet rs = null;

		try {
			stmt.setLong(1, plpcinsuranceprice.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 2;
				// Only the id of the product list is set here. loadDetails loads the rest.
				plpcinsuranceprice.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
				plpcinsuranceprice.setStartDate(rs.getDate(index++));
				plpcinsuranceprice.setPrice(rs.getDouble(index++));
				plpcinsuranceprice.setRatificationStartDate(rs.getDate(index++));
				plpcinsuranceprice.setCreationUserID(rs.getLong(index++));
				plpcinsuranceprice.setCreationTimestamp(rs.getTimestamp(index++));
				plpcinsuranceprice.setRatificationUserID(rs.getLong(index++));
				plpcinsuranceprice.setRatificationTimestamp(rs.getTimestamp(index++));
				plpcinsuranceprice.setSystemUserID(rs.getLong(index++));
				plpcinsuranceprice.setTimestamp(rs.getTimestamp(index++));
			} else {
				// An empty result means no row with this id exists.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads child objects and sets the parent<->child relationships of
	 * <code>PLPCInsurancePrice</code> object with internal ID equal to the provided
	 * value.
	 * 
	 * @param plpcinsuranceprice <code>PLPCInsurancePrice</code> object to be filled
	 *                            with data from the database.
	 * @exception an exception of any type that may occur during loading
	 */
	@Override
	public void loadDetails(PLPCInsurancePrice plpcinsuranceprice) throws ServerArchipelException {
		genericLoad(plpcinsuranceprice.getProductListPerCustomer());
	}

	/**
	 * Stores metadata info of the provided object into a table record that uniquely
	 * denotes the object.
	 * 
	 * @param stmt                <code>PreparedStatement</code> object with the
	 *                            current database connection state, for creating
	 *                            related objects of the same transaction
	 * @param plpcinsuranceprice <code>PLPCInsurancePrice</code> object to get data
	 *                            from.
	 * @param sysUserID           <code>long</code> value that corresponds to an ID
	 *                            of a user who made the changes. This value will be
	 *                            stored in the respective field of the record this
	 *                            object is created for.
	 * @param createOperation     <code>boolean</code> value indicating if it is a
	 *                            creation operation.
	 * @exception an exception of any type that may occur during storing
	 */
	public long createOrStore(PreparedStatement stmt, PLPCInsurancePrice plpcinsuranceprice, long sysUserID,
			boolean createOperation) throws Exception {

		long id = 0;
		int rows;

		int index = 1;

		if (createOperation) {
			// generate a primary key
			try {
				// Ids come from the table's next-id source before the insert, so the object has
				// its id even before executeUpdate runs.
				id = getTableNextID(Transaction.getConnection(), "PLPCINSURANCEPRICE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			plpcinsuranceprice.setID(id);
			// On insert the id is the first placeholder; on update it is the last one, in the
			// WHERE clause.
			stmt.setLong(1, plpcinsuranceprice.getID());
			index++;
		}
		stmt.setLong(index++, plpcinsuranceprice.getProductListPerCustomer().getID());
		stmt.setDate(index++, plpcinsuranceprice.getStartDate());
		stmt.setDouble(index++, plpcinsuranceprice.getPrice());
		stmt.setDate(index++, plpcinsuranceprice.getRatificationStartDate());
		stmt.setLong(index++, plpcinsuranceprice.getCreationUserID());
		stmt.setTimestamp(index++, plpcinsuranceprice.getCreationTimestamp());
		stmt.setLong(index++, plpcinsuranceprice.getRatificationUserID());
		stmt.setTimestamp(index++, plpcinsuranceprice.getRatificationTimestamp());
		// The system user and timestamp are always set from the arguments and the clock, never
		// from the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, plpcinsuranceprice.getID());
		}
		rows = stmt.executeUpdate();
		// An update that hits no row is reported as no data found. An insert with no row is not
		// checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Returns 0 for store, since the id is only generated on create.
		return id;
	}

	/**
	 * Creates metadata info of the provided object into a table record that
	 * uniquely denotes the object. Returns created object ID or 0 if this ID could
	 * not be retrieved.
	 * 
	 * @param stmt                <code>PreparedStatement</code> object with the
	 *                            current database connection state, for creating
	 *                            related objects of the same transaction
	 * @param plpcinsuranceprice <code>PLPCInsurancePrice</code> object to be created
	 *                            in the database.
	 * @param sysUserID           <code>long</code> value that corresponds to an ID
	 *                            of a user who made the changes. This value will be
	 *                            set to the respective field of the record this
	 *                            object is created for.
	 * @exception an exception of any type that may occur during creating
	 */
	@Override
	public long create(PreparedStatement stmt, PLPCInsurancePrice plpcinsuranceprice, long sysUserID) throws Exception {
		return createOrStore(stmt, plpcinsuranceprice, sysUserID, true);
	}

	/**
	 * Stores metadata info of the provided object into a table record that uniquely
	 * denotes the object.
	 * 
	 * @param stmt                <code>PreparedStatement</code> object with the
	 *                            current database connection state, for creating
	 *                            related objects of the same transaction
	 * @param plpcinsuranceprice <code>PLPCInsurancePrice</code> object to get data
	 *                            from.
	 * @param sysUserID           <code>long</code> value that corresponds to an ID
	 *                            of a user who made the changes. This value will be
	 *                            stored in the respective field of the record this
	 *                            object is created for.
	 * @exception an exception of any type that may occur during storing
	 */
	@Override
	public void store(PreparedStatement stmt, PLPCInsurancePrice plpcinsuranceprice, long sysUserID) throws Exception {
		createOrStore(stmt, plpcinsuranceprice, sysUserID, false);
	}

	/**
	 * Constructs select statement.
	 */

	private static String getSQLSelectAll() {
		// "where 0=0" lets callers always append " AND ..." conditions.
		return " select PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP " + " from PLPCINSURANCEPRICE " + " where 0=0";
	}

	/**
	 * Constructs select statement.
	 */
	private static String getSQLSelectOneRecord() {
		return " select PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP " + " from PLPCINSURANCEPRICE " + " where PLPCINSURANCEPRICE_ID = ? ";
	}

	/**
	 * Constructs insert statement.
	 */
	private static String getSQLInsert() {
		return " insert into PLPCINSURANCEPRICE " + " (PLPCINSURANCEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(11) + " )";
	}

	/**
	 * Constructs update statement.
	 */
	private static String getSQLUpdate() {
		return " update PLPCINSURANCEPRICE " + " set  PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, PRICE = ?, RATIFICATIONSTARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PLPCINSURANCEPRICE_ID = ? ";
	}

	/**
	 * Constructs delete statement.
	 */
	private static String getSQLDelete() {
		return " delete from PLPCINSURANCEPRICE where PLPCINSURANCEPRICE_ID = ? ";
	}

	/**
	 * Creates SQL statement for locking the PLPCINSURANCEPRICE table
	 * 
	 * @return a <code>String</code> object. The statement to be executed.
	 * @exception any exception thrown during statement creation
	 */
	private static String getLockAndGetUpdateInfo() {
		// Locks the row and reads its last change user and time for concurrent-change checks.
		return " select SYSTEMUSER_ID, TIMESTAMP" + " from PLPCINSURANCEPRICE" + " where PLPCINSURANCEPRICE_ID = ? for update ";
	}

	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long languageID = getSession().getCurrentLanguage().getID();

		try {
			SelectionCriteria.ConditionObject co = null;
			// 1 means all prices, 2 means only products currently listed for the customer, 3 means
			// only general prices for products not listed for the customer.
			int productSelectionType = 1;
			boolean checkContractOnly = false;
			// -999 means no customer filter. Any other value restricts both branches to that
			// customer.
			long customerID = -999;

			// Each of these pseudo-conditions is removed from sc before getSQLWhere, so they never
			// become real column filters. The caller's sc is changed by this call.
			co = sc.getConditionForField("showOnlyProducts");
			if (co != null) {
				productSelectionType = ((Integer) co.value).intValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("showOnlyProductsOwnedByContract");
			if (co != null) {
				checkContractOnly = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customer");
			if (co != null) {
				customerID = ((Long) co.value).longValue();
				sc.removeCondition(co);
			}

			// -1 stays when the type is 1. The star size id is only used in the type 2 and 3
			// subqueries.
			long sizeStarID = -1;
			if (productSelectionType != 1) {
				// get the SIZESTAR id number (used for knowning what is the size of the size
				// star parameters)
				sizeStarID = pdSizeDefinition.getSizeStarID();
			}

			String sqlWhere = getSQLWhere(sc);
			String sqlStatement = "";
			if (productSelectionType != 3) {
				// The leading literal marks the row source: 1 for a customer-specific price, 2 for
				// a general price list price. The reading loop branches on it, so it must stay the
				// first column.
				sqlStatement = "SELECT  " + 1 + ", A.PLPCINSURANCEPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, " + "        A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, " + "        PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + "        SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " + "        FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, "
						// description
						+ PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
						// now general price list part - nulls
						"        -1, null, null " +
						// priority
						"        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC "
						+ "           WHERE PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID " + "             AND PlC.DATEACTIVE <= ? AND PLC.DATEINACTIVE > ? " + "             AND PLC.PRICETYPE = " + 9 + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) "
						+ "FROM PLPCINSURANCEPRICE A,PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " + "WHERE A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID AND " + "      PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " + "      PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " + "      PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND "
						+ "      EXISTS (SELECT 1 FROM PRICELISTPERCUSTOMER PC WHERE PC.CUSTOMER_ID = PLPC.CUSTOMER_ID AND " + "      nvl(PC.GENERALPRICELIST_ID, 0) = 0 AND " + "      PC.PRICETYPE = " + 9 + " AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? ) ";
				// The customer id is written into the SQL text rather than bound, so it adds no
				// placeholder to the bind order below.
				if (customerID != -999)
					sqlStatement += "      AND PLPC.CUSTOMER_ID = " + customerID + " ";
				// Type 2 adds two date placeholders to this branch, and they are bound only when
				// the type is 2. The SQL text and the binding must change together.
				if (productSelectionType == 2)
					sqlStatement += "      AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ? ";
				if (sqlWhere != null) {
					sqlStatement += " AND " + sqlWhere;
				}
				// UNION (not UNION ALL) also removes rows that are identical in every column.
				sqlStatement += " UNION \n";
			}

			// now general prices
			sqlStatement += "SELECT " + 2 + ", A.GENERALINSURANCEPRICE_ID, -1, \n" +
			// price, start date, sys user id, timestamp - general price table
			"       A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n" + "       PRODUCT.PRODUCT_ID, PRODUCT.CODE, \n" + "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, \n" + "       FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \n" + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
					+
					// general price list fields
					"       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PC.PRIORITY \n" + "FROM GENERALINSURANCEPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER PC \n" + "     , PRODUCT, SIZEDEFINITION, FINISHINGMETHOD\n" + "WHERE PC.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" + "      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" + "      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" + "      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" + "      AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" + "      AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? \n ";

			sqlStatement += " ";

			if (customerID != -999)
				sqlStatement += "      AND PC.CUSTOMER_ID = " + customerID + " ";

			// only products listed for the customer: the product matches, the size
			// definition matches or is the star size, the finishing method matches and
			// the list entry is active
			if (productSelectionType == 2)
				sqlStatement += "      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " + "             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n" + "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" + "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" + "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" + "               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n";

			// Type 3 reads only general prices, so the first union branch and its binds are
			// skipped entirely.
			if (productSelectionType == 3) {
				// now we should take all prices that are NOT related to the previous case
				sqlStatement += "      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " + "             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n" + "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" + "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n"
						+ "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID) ";

				// Applied only with type 3. checkContractOnly has no effect for other selection
				// types.
				if (checkContractOnly)
					sqlStatement += "       AND GENERALPRICELIST.USAGE = " + 1 + " \n";
			}

			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}
			// Sorting is by column position, so the two union branches must keep the same column
			// order. 9, 11 and 13 are the product, size and finishing-method codes, 20 is the
			// priority, 5 is the start date (newest first), then the id and the plpc id.
			sqlStatement += " order BY 9 ASC, 11 asc, 13 asc, 20 asc, 5 DESC, 2 asc, 3 ASC ";

			Date cDate = new Date(System.currentTimeMillis());
			stmt = con.prepareStatement(sqlStatement);

			// Bind order must match the placeholder order in the SQL text: the three description
			// subselects (language), the priority subselect dates, the EXISTS dates, the optional
			// type 2 dates, then the selection criteria.
			int idx = 1;
			if (productSelectionType != 3) {
				// first part of the union -these are generated explicitly in the plpc table
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				// for plc
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);

				// and for the price list check
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);

				// if we want to filter only those prices which are agreed (timewise) with the
				// customer
				if (productSelectionType == 2) {
					stmt.setDate(idx++, cDate);
					stmt.setDate(idx++, cDate);
				}
				// The same criteria are bound in both branches, so idx moves past them by the
				// number of conditions.
				if (sqlWhere != null) {
					// the where is also appended to the first part of the union
					doBindVariables(idx, stmt, sc);
					idx += sc.getNoConditions();
				}
			}

			// second part
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			// for plc usage
			stmt.setDate(idx++, cDate);
			stmt.setDate(idx++, cDate);

			// if we want to filter only those prices which are agreed (timewise) with the
			// customer
			if (productSelectionType == 2) {
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);
			}
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
				idx += sc.getNoConditions();
			}
			rs = stmt.executeQuery();
			al = new ArrayList<GenericPrice>(rs.getFetchSize());
			GenericPrice grp = null;
			FinishingMethod fm = null;
			SizeDefinition sd = null;
			Product product = null;
			DescriptionObject dob = null;
			ArrayList descr = null;

			while (rs.next()) {
				idx = 1;
				int type = rs.getInt(idx++);
				if (type == 1) {
					grp = new PLPCInsurancePrice();
					grp.setID(rs.getLong(idx++));
				} else {
					grp = new GeneralInsurancePrice();
					// General price ids are stored negated, so a plpc price and a general price
					// with the same table id stay distinct.
					grp.setID(-1 * rs.getLong(idx++));
				}

				// load the plpc (this is done to store the plpcID
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
				// General rows carry -1, not NULL, so plpc is built for them too. Only type 1 rows
				// get it attached.
				if (rs.wasNull())
					plpc = null;

				// this is used for storing the plpc ID now
				if (grp instanceof PLPCInsurancePrice)
					((PLPCInsurancePrice) grp).setProductListPerCustomer(plpc);

				grp.setPrice(rs.getDouble(idx++));
				grp.setStartDate(rs.getDate(idx++));
				grp.setSystemUserID(rs.getLong(idx++));
				grp.setTimestamp(rs.getTimestamp(idx++));

				// load common product data; we dont need to do a complete load AGAIN for
				// objects that are already in memory
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				sd = new SizeDefinition(rs.getLong(idx++));
				sd.setCode(rs.getString(idx++));
				fm = new FinishingMethod(rs.getLong(idx++));
				fm.setCode(rs.getString(idx++));

				// Each description subselect yields one text in the session language, stored as
				// the only description.
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				product.setAllDescriptions(descr);

				// For type 1 rows plpc comes from a non-null join column, so it is not null here.
				if (grp instanceof PLPCInsurancePrice)
					plpc.setProduct(product);
				else
					((GeneralInsurancePrice) grp).setProduct(product);

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				sd.setAllDescriptions(descr);
				if (grp instanceof PLPCInsurancePrice)
					plpc.setSizeDefinition(sd);
				else
					((GeneralInsurancePrice) grp).setSizeDefinition(sd);

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				fm.setAllDescriptions(descr);
				if (grp instanceof PLPCInsurancePrice)
					plpc.setFinishingMethod(fm);
				else
					((GeneralInsurancePrice) grp).setFinishingMethod(fm);

				if (grp instanceof GeneralInsurancePrice) {
					((GeneralInsurancePrice) grp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
					((GeneralInsurancePrice) grp).getGeneralPriceList().setCode(rs.getString(idx++));
					((GeneralInsurancePrice) grp).getGeneralPriceList().setDescription(rs.getString(idx++));

					// change the description if needed
					if (isUseMasterAccManagement()) {
						// The customer id passed here may be -999 when no customer condition was
						// given.
						pdGeneralPriceList.fillGenericPriceForMasterAccManagement(((GeneralInsurancePrice) grp).getGeneralPriceList(), customerID);
					}

				} else {
					// Skips the three filler columns of type 1 rows so the priority is read from
					// the same position for both row types.
					idx++;
					idx++;
					idx++;
				}

				// priority from the price list per customer
				grp.setPriority(rs.getInt(idx++));

				al.add(grp);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * A failure to read the module list counts as the module being absent.
	 */
	private boolean isUseMasterAccManagement() {

		boolean hasMASTERACCOUNTMANAGEMENT;
		try {
			hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		} catch (Exception e) {
			hasMASTERACCOUNTMANAGEMENT = false;
		}
		return hasMASTERACCOUNTMANAGEMENT;
	}

	@Override
	public ArrayList<PLPCInsurancePrice> getAllPLPCInsurancePrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PLPCInsurancePrice> al = null;

		try {
			// Only some of the columns are read, and the given plpc is shared by every returned
			// price.
			String sqlStatement = "SELECT P.PLPCINSURANCEPRICE_ID, \r\n" + "       P.PRICE, \r\n" + "       P.STARTDATE, \r\n" + "       P.SYSTEMUSER_ID, \r\n" + "       P.TIMESTAMP, \r\n"
					+ "       P.CREATIONTIMESTAMP, \r\n" + "\t\t\t\tP.CREATIONUSER_ID \r\n" + "  FROM PLPCINSURANCEPRICE P \r\n" + " WHERE P.PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			al = new ArrayList<PLPCInsurancePrice>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				PLPCInsurancePrice plpcInsurancePrice = new PLPCInsurancePrice(rs.getLong(index++));
				plpcInsurancePrice.setPrice(rs.getDouble(index++));
				plpcInsurancePrice.setStartDate(rs.getDate(index++));
				plpcInsurancePrice.setProductListPerCustomer(plpc);
				plpcInsurancePrice.setSystemUserID(rs.getLong(index++));
				plpcInsurancePrice.setTimestamp(rs.getTimestamp(index++));
				plpcInsurancePrice.setCreationTimestamp(rs.getTimestamp(index++));
				plpcInsurancePrice.setCreationUserID(rs.getLong(index++));
				al.add(plpcInsurancePrice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private PreparedStatement selectPLPCInsurancePrice(long customerID, long productID, long sizeDefinitionID, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "select PIP.PLPCINSURANCEPRICE_ID, \n" + "       PIP.PRODUCTLISTPERCUSTOMER_ID, \n" + "       PIP.PRICE, \n" + "       PIP.STARTDATE, \n" + "       PIP.SYSTEMUSER_ID, \n" + "       PIP.TIMESTAMP, \n" + "       1 \n"
					+ "  from PLPCINSURANCEPRICE PIP, PRODUCTLISTPERCUSTOMER PLPC \n" + " where PIP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + "   and PLPC.CUSTOMER_ID = ? \n" + "   and PLPC.PRODUCT_ID = ? \n" + "   and PLPC.SIZEDEFINITION_ID = ?";

			// When searchPriorTo is set, only prices starting on or before the date are returned.
			if (searchPriorTo)
				sqlStatement += "and PIP.STARTDATE <= ? ";
			// The second branch looks up prices for the star size of the same product. Ordering by
			// column 7 puts exact-size prices (1) before star-size prices (2), newest start date
			// first within each group.
			if (searchAny) {
				// second part looks up the prices defined for the star size
				sqlStatement += " UNION ALL select PIP.PLPCINSURANCEPRICE_ID, \n" + "       PIP.PRODUCTLISTPERCUSTOMER_ID, \n" + "       PIP.PRICE, \n" + "       PIP.STARTDATE, \n" + "       PIP.SYSTEMUSER_ID, \n" + "       PIP.TIMESTAMP, \n" + "       2 \n"
						+ "  from PLPCINSURANCEPRICE PIP, PRODUCTLISTPERCUSTOMER PLPC \n" + " where PIP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + "   and PLPC.CUSTOMER_ID = ? \n" + "   and PLPC.PRODUCT_ID = ? \n" + "   and PLPC.SIZEDEFINITION_ID = ?";
				if (searchPriorTo)
					sqlStatement += " and PIP.STARTDATE <= ? ";
				sqlStatement += "order by 7 asc, 4 desc";
			}
			else {
				sqlStatement += "order by PIP.STARTDATE desc";
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);

			if (searchPriorTo)
				stmt.setDate(index++, date);

			if (searchAny) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				// When the star size id cannot be read this is -1.
				stmt.setLong(index++, getSpecialSizeStarID());

				if (searchPriorTo)
					stmt.setDate(index++, date);
			}

		} catch (Exception e) {
			// After an error the statement is null and the caller fails on it.
			ExceptionHandlerServer.handle(e);
			stmt = null;
		}
		return stmt;
	}

	@Override
	public GenericPrice findPLPCInsurancePrice(long customerID, long productID, long sizeDefinitionID, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		try {
			stmt = selectPLPCInsurancePrice(customerID, productID, sizeDefinitionID, date, searchPriorTo, searchAny);
			rs = stmt.executeQuery();
			// Only the first row is used: the newest price, with exact-size prices taking
			// precedence when searchAny is set.
			if (rs.next()) {
				int index = 1;
				PLPCInsurancePrice plpcInsurancePrice = new PLPCInsurancePrice(rs.getLong(index++));
				plpcInsurancePrice.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
				plpcInsurancePrice.setPrice(rs.getDouble(index++));
				plpcInsurancePrice.setStartDate(rs.getDate(index++));
				po = plpcInsurancePrice;
				po.setSystemUserID(rs.getLong(index++));
				po.setTimestamp(rs.getTimestamp(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return po;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}

	private long getSpecialSizeStarID() throws ServerArchipelException {
		long specialSizeID = -1;

		try {
			specialSizeID = pdSizeDefinition.getSizeStarID();

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return specialSizeID;
	}

	@Override
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		try {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
			// Mixes the customer's own prices with general list prices. Ordering by priority
			// ascending, then start date descending, makes the first row the one that applies.
			String sqlStatement = "select A.Price,        (select min(PLC.PRIORITY)\n" + 
					"          from PRICELISTPERCUSTOMER PLC\n" + 
					"         where PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + 
					"           and PLC.DATEACTIVE <= ?\n" + 
					"           and PLC.DATEINACTIVE > ?\n" + 
					"           and PLC.PRICETYPE = ?\n" + 
					"           and NVL(PLC.GENERALPRICELIST_ID, 0) = 0), A.STARTDATE \n" + 
					"  from PLPCINSURANCEPRICE     A,\n" + 
					"       PRODUCTLISTPERCUSTOMER PLPC\n" + 
					" where A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" + 
					"   and exists (select 1\n" + 
					"          from PRICELISTPERCUSTOMER PC\n" + 
					"         where PC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + 
					"           and NVL(PC.GENERALPRICELIST_ID, 0) = 0\n" + 
					"           and PC.PRICETYPE = ?\n" + 
					"           and PC.DATEACTIVE <= ?\n" + 
					"           and PC.DATEINACTIVE > ?)\n" + 
					"   and A.STARTDATE <= ?\n" + 
					"union all\n" + 
					"SELECT A.PRICE, PC.PRIORITY, A.STARTDATE \n" + 
					"  from GENERALINSURANCEPRICE A,\n" + 
					"       GENERALPRICELIST,\n" + 
					"       PRICELISTPERCUSTOMER  PC\n" + 
					" where PC.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID\n" + 
					"   and A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID\n" + 
					"   and A.PRODUCT_ID = ?\n" + 
					"   and A.SIZEDEFINITION_ID = ?\n" + 
					"   and A.FINISHINGMETHOD_ID = ?\n" + 
					"   and PC.DATEACTIVE <= ?\n" + 
					"   and PC.DATEINACTIVE > ?\n" + 
					"   and A.STARTDATE <= ?\n" + 
					"   and PC.CUSTOMER_ID = ?\n" + 
					" order by 2 asc, 3 desc";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			// The binds follow the placeholder order: priority subselect dates and type, plpc id,
			// EXISTS type and dates, own start date, then the general branch fields.
			int index = 1;
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setInt(index++, 9);
			// When no product list entry is found for the date, this fails and the handler gets
			// the error.
			stmt.setLong(index++, plpc.getID());
			stmt.setInt(index++, 9);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery(); 
			// Only the price of the first row is returned. Priority and start date serve only for
			// the ordering.
			if (rs.next()) {
				index = 1;
				po = new GenericPrice();
				po.setPrice(rs.getDouble(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return po;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}
}
