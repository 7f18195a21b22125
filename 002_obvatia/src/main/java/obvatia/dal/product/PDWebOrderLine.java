/*
 * Maps WebOrderLine objects to and from the WEBORDERLINE table and answers the web ordering
 * screens' queries about those lines. The constructor fills the inherited insert, update, delete,
 * load and lock statement texts, and loadInfo, create and store bind or read parameters in the
 * same column order as those texts. On reads, a NULL reference column becomes a null reference and
 * a NULL quantity becomes status -1; createOrStore turns both back into NULL on write.
 * getWebOrdersLinesForDistributionPoint builds one large filtered query, optionally widened by an
 * application setting, and calls a stored function once per returned row. Most methods use the
 * transaction's connection, close only their own statements and result sets, and pass exceptions
 * to ExceptionHandlerServer.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for web order lines.
 */
@Repository
public final class PDWebOrderLine extends PersistenceDelegate<WebOrderLine> implements IPDWebOrderLine {

	/**
	 * The statement texts are fixed here, and their column order must match the index order used
	 * in loadInfo and createOrStore, so a column change has to be made in all of them.
	 */
	public PDWebOrderLine() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<WebOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection belongs to the current transaction, so the finally block closes only the
		// result set and statement.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		CallableStatement stmt2 = null;
		ResultSet rs = null;
		ArrayList<WebOrderLine> al = null;
		try {
			int index;
			// The select-all text ends in "where 0=0", so criteria can always be appended after
			// AND; a null from getSQLWhere means no filter and nothing to bind.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows past it.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read in getSQLSelectAll order: 1 line id, 2 web order, 3
				// distribution point, 4 product, 5 size, 6 finishing, 7 quantity, 8 creating user,
				// 9 web user, 10 max order qty, 11 system user, 12 timestamp.
				index = 1;
				long id = rs.getLong(index++);
				WebOrderLine weborderline = new WebOrderLine(id);
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after each read
				// and before the next get call to tell a missing reference from id 0.
				long webOrderId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setWebOrder(null);
				} else {
					weborderline.setWebOrder(new WebOrder(webOrderId));
				}
				long distributionPointId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setDistributionPoint(null);
				} else {
					weborderline.setDistributionPoint(new DistributionPoint(distributionPointId));
				}
				long productId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setProduct(null);
				} else {
					weborderline.setProduct(new Product(productId));
				}
				long sizeDefinitionId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setSizeDefinition(null);
				} else {
					weborderline.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
				}
				long finishingMethodId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setFinishingMethod(null);
				} else {
					weborderline.setFinishingMethod(new FinishingMethod(finishingMethodId));
				}
				// A NULL quantity is stored as status -1, otherwise status 0; qty is then 0 from
				// getInt. createOrStore writes NULL again when the status is -1, so a NULL
				// survives a read-then-store round trip.
				int qty = rs.getInt(index++);
				if (rs.wasNull()){
					weborderline.setStatus(-1);
				} else {
					weborderline.setStatus(0);
				}
				weborderline.setQuantityOrdered(qty);
				long creationWebUserId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setCreationWebUser(null);
				} else {
					weborderline.setCreationWebUser(new WEBUser(creationWebUserId));
				}
				long webUserId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setWebUser(null);
				} else {
					weborderline.setWebUser(new WEBUser(webUserId));
				}
				// These three columns are read without a null check: a NULL gives 0, 0 and a null
				// timestamp.
				weborderline.setMaxOrderQty(rs.getInt(index++));
				weborderline.setSystemUserID(rs.getLong(index++));
				weborderline.setTimestamp(rs.getTimestamp(index++));
				al.add(weborderline);
			}
		}  catch (Exception e) {
			// If the handler returns instead of throwing, the method returns whatever al held:
			// null if the failure came before the list was created, otherwise the rows read so
			// far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps selection-criteria property names to column names for the six supported properties;
		// any other name throws IllegalArgumentException carrying that name.
		if (property.equals("WEBORDER_ID")) return "weborder_id";
		if (property.equals("DISTRIBUTIONPOINT_LINK_ID")) return "DISTRIBUTIONPOINT_LINK_ID";
		if (property.equals("PRODUCT_LINK_ID")) return "PRODUCT_LINK_ID";
		if (property.equals("SIZEDEFINITION_LINK_ID")) return "SIZEDEFINITION_LINK_ID";
		if (property.equals("FINISHINGMETHOD_ID")) return "FINISHINGMETHOD_ID";
		if (property.equals("WEBUSER_ID")) return "WEBUSER_ID";
		throw new IllegalArgumentException("Wrong property : ".concat(property));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebOrderLine po) throws Exception {
		int index = 1;
		WebOrderLine weborderline = po;
		// Binds the line id to the single placeholder of the LOAD text.
		stmt.setLong(1, weborderline.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the line id the object already
				// has.
				index = 2;
				long webOrderId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setWebOrder(null);
				} else {
					weborderline.setWebOrder(new WebOrder(webOrderId));
				}
				long distributionPointId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setDistributionPoint(null);
				} else {
					weborderline.setDistributionPoint(new DistributionPoint(distributionPointId));
				}
				long productId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setProduct(null);
				} else {
					weborderline.setProduct(new Product(productId));
				}
				long sizeDefinitionId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setSizeDefinition(null);
				} else {
					weborderline.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
				}
				long finishingMethodId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setFinishingMethod(null);
				} else {
					weborderline.setFinishingMethod(new FinishingMethod(finishingMethodId));
				}
				int qty = rs.getInt(index++);
				if (rs.wasNull()){
					weborderline.setStatus(-1);
				} else {
					weborderline.setStatus(0);
				}
				weborderline.setQuantityOrdered(qty);
				long creationWebUserId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setCreationWebUser(null);
				} else {
					weborderline.setCreationWebUser(new WEBUser(creationWebUserId));
				}
				long webUserId = rs.getLong(index++);
				if (rs.wasNull()){
					weborderline.setWebUser(null);
				} else {
					weborderline.setWebUser(new WEBUser(webUserId));
				}
				weborderline.setMaxOrderQty(rs.getInt(index++));
				weborderline.setSystemUserID(rs.getLong(index++));
				weborderline.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row is signalled as an SQLException with the NO_DATA_FOUND code, the
				// same signal createOrStore uses when an update matches nothing.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement stays with the caller that passed
			// it in.
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for the insert and update texts. On create the id is parameter 1 and timestamp
	 * 12; on store the SET values shift down by one (web order 1 through timestamp 11) and the id
	 * goes to 12 for the WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// Stays 0 on store, so only create returns a real id.
		long id = 0; 
		int index = 1;
		WebOrderLine weborderline = (WebOrderLine) po;
		if (createOperation) {
			// use the generator to get the next id
			try {
				// Any failure of the table id generator is rethrown as an SQLException with the
				// localized "fail to get next id" message.
				id = getTableNextID(Transaction.getConnection(), "WEBORDERLINE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new id is set on the object before the insert runs, so the object carries it
			// even if executeUpdate then fails.
			weborderline.setID(id);
			stmt.setLong(1, weborderline.getID());
			index++;
		}
		// Each reference is bound as a NUMERIC NULL when absent and as its id otherwise; index
		// moves on after each pair whichever branch ran.
		if (weborderline.getWebOrder() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, weborderline.getWebOrder().getID());
		}
		index++;
		if (weborderline.getDistributionPoint() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getDistributionPoint().getID());
		}
		index++;
		if (weborderline.getProduct() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getProduct().getID());
		}
		index++;
		if (weborderline.getSizeDefinition() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getSizeDefinition().getID());
		}
		index++;
		if (weborderline.getFinishingMethod() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getFinishingMethod().getID());
		}
		index++;
		// Status -1 means an unknown quantity and is written as NULL, mirroring the read side;
		// here index advances inside the call instead of on a separate line.
		if (weborderline.getStatus() == -1){
			stmt.setNull(index++,Types.NUMERIC);
		} else {
			stmt.setLong(index++, weborderline.getQuantityOrdered());
		}
		if (weborderline.getCreationWebUser() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getCreationWebUser().getID());
		}
		index++;
		if (weborderline.getWebUser() == null) {
		  stmt.setNull(index, Types.NUMERIC);
		} else {
		  stmt.setLong(index, weborderline.getWebUser().getID());
		}
		index++;
		stmt.setInt(index++, weborderline.getMaxOrderQty());
		// The system user comes from the parameter rather than the object, and the timestamp is
		// always the current time, not the object's timestamp.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		// Only the update text has the trailing WHERE id placeholder.
		if (!createOperation) stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that changes no row means the line is gone and raises NO_DATA_FOUND; an
		// insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return "select WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID,"
		    + " PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
			+ " CREATIONWEBUSER_ID, WEBUSER_ID, MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP"
			+ " from WEBORDERLINE "
			+ " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID,"
			+ " PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
			+ " CREATIONWEBUSER_ID, WEBUSER_ID, MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP"
			+ " from WEBORDERLINE"
			+ " where WEBORDERLINE_ID = ?";
	}

	/**
	 * The placeholder count passed to getParams must equal the twelve listed columns.
	 */
	private static String getSQLInsert() {
		return "insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID,"
		    + " PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
			+ " CREATIONWEBUSER_ID, WEBUSER_ID, MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP"
			+ " ) values ( ".concat(getParams(12)).concat(" )");
	}

	private static String getSQLUpdate() {
		return "update WEBORDERLINE set WEBORDER_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?,"
			+ " PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?,"
			+ " QUANTITYORDERED = ?, CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, MAXORDERQTY = ?, "
			+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where WEBORDERLINE_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from WEBORDERLINE where WEBORDERLINE_ID = ? ";
	}

	/**
	 * "for update" locks the line's row for the rest of the transaction while returning its last
	 * system user and timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ? for update ";
	}

	/**
	 * Returns the lines of one web order at one distribution point that the given web user may
	 * order for the customer on the delivery date, with descriptions, previous quantities and
	 * average delivery filled in.
	 */
	@Override
	public ArrayList<WebOrderLine> getWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long workOrderID,
																		 Date deliveryDate, long languageID, long webuserID, boolean isCustomerDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CallableStatement stmt2 = null;
		ArrayList<WebOrderLine> al = null;
		try {
			// Both settings are read once per call; if a read fails, the value is
			// Integer.MIN_VALUE after logging.
			int ssWebWksAverageDelivery = getWebWksAverageDelivery();
			int ssMinMaxQtyToDeliver =  getMinMaxQtyToDeliver();
			// Result columns: 1 line id, 2 product, 3 size, 4 finishing, 5 quantity, 6 max order
			// qty, 7 to 9 product, finishing and size descriptions in the language, 10 custom
			// description, 11 custom code, 12 product link code, 13 quantity on other web orders
			// for the same date, point, product, size and finishing. When the setting equals 2,
			// columns 14 (highest customer-list max) and 15 (product max) are added. Rows must
			// pass the customer's and user's merchandise-type flags (types 1, 2, 3), match the
			// size exactly or through the customer's '*' size when no exact active customer row
			// exists, and have an active standard delivery.
			String sqlStatement = "select wol.weborderline_id,\n" +
					"       wol.product_link_id,\n" +
					"       wol.sizedefinition_link_id,\n" +
					"       wol.finishingmethod_id,\n" +
					"       wol.quantityordered,\n" +
					"       wol.maxOrderQty,\n" +
					"       (select pd.description\n" +
					"          from product_desc pd\n" +
					"         where pd.product_id = wol.product_link_id\n" +
					"           and pd.language_id = ?),\n" +
					"       (select fd.description\n" +
					"          from finishingmethod_desc fd\n" +
					"         where fd.finishingmethod_id = wol.finishingmethod_id\n" +
					"           and fd.language_id = ?),\n" +
					"       (select sd.description\n" +
					"          from sizedefinition_desc sd\n" +
					"         where sd.sizedefinition_id = wol.sizedefinition_link_id\n" +
					"           and sd.language_id = ?),\n" +
					"       (select plpc.customdescription\n" +
					"          from productlistpercustomer plpc\n" +
					"         where plpc.product_id = wol.product_link_id\n" +
					"           and plpc.finishingmethod_id = wol.finishingmethod_id\n" +
					"           and plpc.sizedefinition_id = wol.sizedefinition_link_id\n" +
					"           and plpc.customer_id = ?\n" +
					"           and plpc.dateactive <= ?" +
					"           and plpc.dateinactive > ?)," +
					"       (select plpc.customcode\n" +
					"          from productlistpercustomer plpc\n" +
					"         where plpc.product_id = wol.product_link_id\n" +
					"           and plpc.finishingmethod_id = wol.finishingmethod_id\n" +
					"           and plpc.sizedefinition_id = wol.sizedefinition_link_id\n" +
					"           and plpc.customer_id = ?\n" +
					"           and plpc.dateactive <= ?" +
					"           and plpc.dateinactive > ?)," +
					"       (select pl.code from product_link pl where pl.product_link_id = wol.product_link_id),\n" +
					"       (select sum(wol2.quantityordered) prev_order_amount\n" +
					"          from weborder wo, weborderline wol2\n" +
					"         where wol2.weborder_id = wo.weborder_id\n" +
					"           and wo.weborder_id != wol.weborder_id\n" +
					"           and wo.deliverydate =?\n" +
					"           and wol2.distributionpoint_link_id = wol.distributionpoint_link_id\n" +
					"           and wol2.product_link_id = wol.product_link_id\n" +
					"           and wol2.sizedefinition_link_id = wol.sizedefinition_link_id\n" +
					"           and wol2.finishingmethod_id = wol.finishingmethod_id)\n"+
					(ssMinMaxQtyToDeliver == 2 ?
					",(SELECT max(PLPC.MAXQTYTODELIVER) FROM PRODUCTLISTPERCUSTOMER PLPC \n" +
							"                               WHERE PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID AND\n" +
							"                             PLPC.FINISHINGMETHOD_ID = WoL.FINISHINGMETHOD_ID AND \n" +
							"                              PLPC.SIZEDEFINITION_ID = WoL.SIZEDEFINITION_LINK_ID),\n" +
							"     \n" +
							"       (SELECT P.MAXQTYTODELIVER FROM PRODUCT P WHERE P.PRODUCT_ID = WoL.PRODUCT_LINK_ID)" :
					       "") +
					"  from weborderline wol, productlistperdistribpoint plpd,\n" +
					"       product                    p,\n" +
					"       productlistpercustomer     plpc,\n" +
					"       WEBUSER                    WU,\n"+
					"       WEBUSERCUSTOMER            WUC,\n"+
					"\t\t   CustomerInternetOptions    cio"+
					" where wol.weborder_id = ?\n" +
					"   and wol.distributionpoint_link_id = ?\n" +
					"   and plpd.distributionpoint_id = wol.distributionpoint_link_id\n" +
					"   and plpd.product_id = wol.product_link_id\n" +
					"   and plpd.finishingmethod_id = wol.finishingmethod_id\n" +
					"   and plpd.sizedefinition_id = wol.sizedefinition_link_id\n" +
					"   and cio.customer_id = plpc.customer_id\n"+
					"   and wu.webuser_id = wuc.webuser_id\n"+
					"   and wuc.customer_id = plpc.customer_id\n" +
					"   and ((cio.OrderLinen = 'Y' and wu.AccessNonGarments = 'Y' and\n"+
					"\t\t        P.TypeOfMerchandise = 1) Or\n"+
					"\t\t         (cio.OrderGarments = 'Y' and wu.AccessGarments = 'Y' and\n" +
					"\t\t         P.TypeOfMerchandise = 2) Or\n"+
					"\t\t         (cio.OrderSalesItems = 'Y' and wu.AccessSalesItems = 'Y' and \n"+
					"\t\t         P.TypeOfMerchandise = 3))\n"+
					"   and p.product_id = plpc.product_id\n" +
					"   and p.product_id = plpd.product_id\n" +
					"   and (plpc.sizedefinition_id = plpd.sizedefinition_id  or " +
				    "   ((PLPC.SIZEDEFINITION_ID =\n" +
					"       (SELECT SDSTAR.SIZEDEFINITION_ID\n" +
					"             FROM SIZEDEFINITION SDSTAR\n" +
					"            WHERE SDSTAR.CODE = '*')) AND NOT EXISTS\n" +
					"        (SELECT 1\n" +
					"            FROM PRODUCTLISTPERCUSTOMER A\n" +
					"           WHERE A.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
					"             AND A.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
					"             AND A.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID\n" +
					"             AND A.CUSTOMER_ID = ?\n" +
					"             AND A.DATEINACTIVE >= ?)))\n" +
					"   and plpc.finishingmethod_id = plpd.finishingmethod_id\n" +
					"   and plpd.product_id = plpc.product_id\n" +
					"   and plpc.dateactive <= ?\n" +
					"   and plpc.dateinactive >= ?\n" +
					"   and plpc.customer_id = ?\n" +
					"   and exists ( select 1 from  \n" +
					"                standarddeliveryline sdl,standarddeliveryamount sda \n" +
					"                where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" +
					"                and sdl.dateactive <= ?\n" +
					"                and sdl.dateinactive >= ?\n" +
					"                and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"+
					(isCustomerDeliveryDate ?"and sda.day_id = getabsdaynumber(?)\n":"") + //if is only for customer production point
					"               )"+
					" and wu.webuser_id = ? "+
					" order by plpd.countsequence";

			// The bind order must follow the placeholders exactly: three language ids, customer
			// and two dates twice, one date, order, point, customer and date, two dates, customer,
			// two dates, the optional day date, then the web user (20 or 21 values).
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setDate(i++, deliveryDate);
			//previous orders quantities
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, workOrderID);
			stmt.setLong(i++, distributionID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setDate(i++, deliveryDate);
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setDate(i++, deliveryDate);
			//check if standard delivery exists
			//if production point is a customer
			if (isCustomerDeliveryDate) {
				stmt.setDate(i++, deliveryDate);
			}
			stmt.setLong(i++, webuserID);

			// The list is created before the query runs, so an empty result gives an empty list,
			// not null.
			al = new ArrayList<WebOrderLine>();
			rs = stmt.executeQuery();
			// The stored function call is prepared once and rebound for each row.
			stmt2 = con.prepareCall("{? = call GetAverageDeliveryLastWeeks(?,?,?,?,?,?,?)}");
			while (rs.next()) {
				int index = 1;
				WebOrderLine line = new WebOrderLine(rs.getLong(index++));
				// Web order and distribution point come from the arguments because the query
				// already filtered on them.
				line.setWebOrder(new WebOrder(workOrderID));
				line.setDistributionPoint(new DistributionPoint(distributionID));
				// Product, size and finishing are read without wasNull, so a NULL id would become
				// 0.
				line.setProduct(new Product(rs.getLong(index++)));
				line.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				line.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				int qty = rs.getInt(index++);
				// Only a NULL quantity changes the status here; otherwise the line keeps the
				// status it was created with.
				if (rs.wasNull()){
					line.setStatus(-1);
				}
				line.setQuantityOrdered(qty);
				line.setMaxOrderQty(rs.getInt(index++));
				// get and set the description
				String prodDescr = rs.getString(index++);

				line.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				line.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(index++)));

				String customDescr = rs.getString(index++);
				String customCode = rs.getString(index++);
				String code = rs.getString(index++);
				line.setPreviousQuantityOrdered(rs.getInt(index++));
				// Column 14 wins when it is non-NULL and positive, and index then skips column 15;
				// otherwise column 15 is used, read as 0 when NULL. Example: 5 and 8 gives 5; NULL
				// and 8 gives 8; 0 and NULL gives 0.
				if (ssMinMaxQtyToDeliver == 2) {
					int maxQtyToDeliver = rs.getInt(index++);
					if (!rs.wasNull() && maxQtyToDeliver > 0) {
						line.getProduct().setMaxQtyToDeliver(maxQtyToDeliver);
						index++;
					} else {
						line.getProduct().setMaxQtyToDeliver(rs.getInt(index++));
					}
				}
				// Text precedence: custom description, then custom code, then the language
				// description, then the product link code, which may itself be null.
				if (customDescr != null && customDescr.length() > 0) {
					line.getProduct().addDescription(new DescriptionObject('X', null, customDescr));
				} else if (customCode != null && customCode.length() > 0) {
					line.getProduct().addDescription(new DescriptionObject('X', null, customCode));
				} else if (prodDescr != null && prodDescr.length() > 0) {
					line.getProduct().addDescription(new DescriptionObject('X', null, prodDescr));
				} else {
					line.getProduct().addDescription(new DescriptionObject('X', null, code));
				}
                // Out parameter 1 gets the average; the inputs are point, product, size,
                // finishing, delivery date, a mode and a language.
                int idx = 1;
                stmt2.registerOutParameter(idx++, Types.INTEGER); //result
                stmt2.setLong(idx++, line.getDistributionPoint().getID());
                stmt2.setLong(idx++, line.getProduct().getID());
                stmt2.setLong(idx++, line.getSizeDefinition().getID());
                stmt2.setLong(idx++, line.getFinishingMethod().getID());
                stmt2.setDate(idx++, deliveryDate);
                // Mode is 1 only when the setting is 0; any other value, including MIN_VALUE after
                // a failed read, gives 2.
                stmt2.setInt(idx++, ssWebWksAverageDelivery == 0 ? 1 : 2);
                // The language comes from the session's current language, not from the languageID
                // argument.
                stmt2.setLong(idx++, getSession().getCurrentLanguage().getID());
                stmt2.execute();
                int result = stmt2.getInt(1);
                line.setAverageDelivery(result);
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// The callable statement is closed separately because DbUtils.close here receives
				// only the result set and prepared statement.
				if (stmt2 != null) stmt2.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void updateWebOrderQuantity(ArrayList<WebOrderLine> webOrderLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update weborderline wol set \n" +
					"wol.quantityordered=?,\n" +
					"wol.webuser_id=?,\n" +
					"wol.systemuser_id=?,\n" +
					"wol.timestamp=?\n" +
					"where wol.weborderline_id =?";

			stmt = con.prepareStatement(sqlStatement);
			for (int i = 0; i < webOrderLines.size(); i++) {
				WebOrderLine wol = webOrderLines.get(i);
				if (wol.getStatus() != -1) {
					stmt.setInt(1, wol.getQuantityOrdered());
					stmt.setLong(2, wol.getWebUser().getID());
					// The system user comes from getSysUserID, not from the line.
					stmt.setLong(3, getSysUserID());
					stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
					stmt.setLong(5, wol.getID());
					stmt.executeUpdate();
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean checkWebOrderForDeliveyDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		long cnt = 0;
		String sqlString = " SELECT count(WOL.WEBORDERLINE_ID) FROM  WEBORDER WO, WEBORDERLINE WOL WHERE  " +
				"WOL.WEBORDER_ID = WO.WEBORDER_ID  ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.CUSTOMER_LINK_ID", 1, Long.valueOf(customerID), 9);
		sc.addCondition("WO.deliveryDate", 1, deliveryDate, 9);
		cnt = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(),sqlString,sc), 0);

		if (cnt>0)
			return true;
		else
			return false;		
	}

	/**
	 * Returns Integer.MIN_VALUE when the setting cannot be read, which selects average mode 2 in
	 * the query method. The error is only logged.
	 */
	private int getWebWksAverageDelivery() {
		int hasWebWksAveradeDelivery = Integer.MIN_VALUE;
		try {
			hasWebWksAveradeDelivery = AppServer.getIntSettingValue("WEBWKSAVERAGEDELIVERY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasWebWksAveradeDelivery;
	}

	/**
	 * Same fallback as above; Integer.MIN_VALUE never equals 2, so a failed read leaves out the
	 * two max-quantity columns.
	 */
	private int getMinMaxQtyToDeliver() {
		int hasMinMaxQtyToDeliver = Integer.MIN_VALUE;
		try {
			hasMinMaxQtyToDeliver = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasMinMaxQtyToDeliver;
	}

	@Override
	public WebOrderLine getWebOrderLineForWeb(long webOrderId, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethod, long webUserId) throws ServerArchipelException {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			WebOrderLine webOrderLine = null;
			try {
				Connection con = Transaction.getConnection();
				String sqlStatement = "select wol.weborderline_id from weborderline wol \n" +
						"where wol.weborder_id = ? \n" +
						" and wol.distributionpoint_link_id = ? \n" +
						"and wol.product_link_id = ? \n" +
						"and wol.sizedefinition_link_id = ? \n" +
						"and wol.finishingmethod_id = ? \n" +
						"and wol.webuser_id = ? \n";

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, webOrderId);
				stmt.setLong(idx++, distributionPointId);
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, sizeDefinitionId);
				stmt.setLong(idx++, finishingMethod);
				stmt.setLong(idx++, webUserId);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					rs.getLong(idx);
					webOrderLine = new WebOrderLine(rs.getLong(idx));
					// Fills the rest of the line through the one-argument loadInfo overload, not
					// the statement-taking one in this class.
					loadInfo(webOrderLine);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				// Each close has its own try so a failure closing the result set still lets the
				// statement close.
				try {
					DbUtils.close(rs);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				try {
					DbUtils.close(stmt);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			return webOrderLine;
	}
}
