/*
 * Reads and writes the rows of GDTRANSACTION, the records queued for a customer's garment
 * dispensers, and moves them through their GD statuses. The single-row create, store and load work
 * through the SQL strings set in the constructor, bind() and fill(); both methods depend on the
 * fixed column order in COLUMNS. The other methods are set-based: they pick the customer's open
 * transactions for export, move exported ones to sent or back to new or to-be-resent, record the
 * dispenser's answers, and generate new transactions. Status ids come from status(), which looks
 * them up by GD code for the session locale, so these methods need a session.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.GarmentDispenserMessage;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the transactions sent to garment dispensers (table GDTRANSACTION): each
 * carries the wearer, garment and dispenser data as they were when it was made. Status type GD:
 * 10 new, 11 to be resent, 20 exported, 30 sent, 60 not exported; a transaction without a status
 * is new. Transaction type 90 marks transactions that do not apply to the dispenser.
 */
@Repository
public class PDGDTransaction extends PersistenceDelegate<GDTransaction> implements IPDGDTransaction
{
	/**
	 * Column order shared by SELECT, CREATE, STORE, bind() and fill(): a column added or moved
	 * here must be added or moved at the same position in both methods, or every later value lands
	 * in the wrong column.
	 */
	private static final String COLUMNS = "GARMENTDISPENSERCODE, BUSINESSUNIT_ID, CUSTOMER_ID, TRANSACTIONTYPE, CREATIONDATE, EXPORTDATE, ACCEPTDATE, WEARERNUMBER, "
			+ "WEARERNAME, WEARERDATEACTIVE, WEARERDATEINACTIVE, DEPARTMENTNUMBER, CARDNUMBER, SEX, FUNCTIONCODE, PRIMARYID, LASTISSUEDATE, PRODUCTCODE, SIZECODE, "
			+ "GRADECODE, NUMBEROFWASHINGS, CREDIT, CHANGESPERWEEK, PERSONALIZEDITEM, WEARERFIRSTNAME, PRODUCTDESCRIPTION, PRODUCTTRANSACTIONDATE, CUSTOMEROWNED, "
			+ "STATUS_ID, ADMINNR, SECONDARYID, DUMMYFORPOOL, OLDADMINNUMBER, OLDGDNUMBER, COSTCENTERCODE, BATCHNUMBER, BATCHDATE, GARMENTDISPENSERMESSAGE_ID";

	/**
	 * The replace puts the G. alias on every column after the first, and the literal "G." covers
	 * the first. This gives fill() the id, the 38 columns, the user and the timestamp, in that
	 * order.
	 */
	private static final String SELECT = "select G.GDTRANSACTION_ID, G." + COLUMNS.replace(", ", ", G.") + ", G.SYSTEMUSER_ID, G.TIMESTAMP from GDTRANSACTION G ";

	/** Open transactions of a customer: new (no status, 10) or to be resent (11). */
	private static final String OPEN = "(G.STATUS_ID is null or G.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'GD' and S.CODE in ('10', '11'))) ";

	public PDGDTransaction()
	{
		// 41 is the id, the 38 columns of COLUMNS, the user and the timestamp.
		CREATE = "insert into GDTRANSACTION (GDTRANSACTION_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(41) + ")";
		// The replace turns "A, B" into "A = ?, B", and the appended " = ?" closes the last
		// column. bind() fills placeholders 1 to 40, and the id goes at 41.
		STORE = "update GDTRANSACTION set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?";
		LOAD = SELECT + "where G.GDTRANSACTION_ID = ?";
		REMOVE = "delete from GDTRANSACTION where GDTRANSACTION_ID = ?";
		TABLENAME = "GDTRANSACTION";
		TABLENAME_ID = "GDTRANSACTION_ID";
	}

	/**
	 * Writes a foreign key. A missing object, or one with an id of 0 or less, becomes SQL NULL, so
	 * an object not yet saved is never stored as a reference to id 0.
	 */
	private static void setId(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Binds the 38 columns and then the user and timestamp, starting at i, and returns the next
	 * free index. From create (i = 2) it returns 42; from store (i = 1) it returns 41, where store
	 * puts the id.
	 */
	private int bind(PreparedStatement stmt, int i, GDTransaction g, long sysUserID) throws SQLException
	{
		stmt.setString(i++, g.getGarmentDispenserCode());
		setId(stmt, i++, g.getBusinessUnit());
		setId(stmt, i++, g.getCustomer());
		stmt.setInt(i++, g.getGdTransactionType());
		// A transaction without a creation date gets the current time, so generated transactions
		// that never set one still get dated.
		stmt.setTimestamp(i++, g.getCreationDate() != null ? g.getCreationDate() : now());
		stmt.setDate(i++, g.getExportDate());
		stmt.setString(i++, g.getAcceptDate());
		stmt.setInt(i++, g.getWearerNumber());
		stmt.setString(i++, g.getWearerName());
		stmt.setDate(i++, g.getWearerDateActive());
		stmt.setDate(i++, g.getWearerDateInactive());
		stmt.setLong(i++, g.getDepartmentNumber());
		stmt.setString(i++, g.getCardNumber());
		stmt.setString(i++, g.getSex());
		stmt.setString(i++, g.getFunctionCode());
		stmt.setString(i++, g.getPrimaryID());
		stmt.setDate(i++, g.getLastIssueDate());
		stmt.setString(i++, g.getProductCode());
		stmt.setString(i++, g.getSizeCode());
		stmt.setString(i++, g.getGradeCode());
		stmt.setLong(i++, g.getNumberOfWashings());
		stmt.setInt(i++, g.getCredit());
		stmt.setInt(i++, g.getChangesPerWeek());
		stmt.setString(i++, g.isPersonalizedItem() ? "Y" : "N");
		stmt.setString(i++, g.getWearerFirstName());
		stmt.setString(i++, g.getProductDescription());
		stmt.setDate(i++, g.getProductTransactionDate());
		stmt.setString(i++, g.isCustomerOwned() ? "Y" : "N");
		setId(stmt, i++, g.getStatus());
		stmt.setString(i++, g.getAdminNr());
		stmt.setString(i++, g.getSecondaryID());
		// Three-state flag: null is written as NULL, not "N". fill() reads NULL back as FALSE, so
		// the next store writes "N".
		if (g.isDummyForPool() == null)
			stmt.setNull(i++, Types.VARCHAR);
		else
			stmt.setString(i++, g.isDummyForPool().booleanValue() ? "Y" : "N");
		stmt.setString(i++, g.getOldAdminNumber());
		stmt.setString(i++, g.getOldGDNumber());
		stmt.setString(i++, g.getCostCenterCode());
		stmt.setInt(i++, g.getBatchNumber());
		stmt.setDate(i++, g.getBatchDate());
		setId(stmt, i++, g.getGarmentDispenserMessage());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, now());
		return i;
	}

	/**
	 * Reads one row in the SELECT column order, starting with the id at column 1.
	 */
	private static void fill(ResultSet rs, GDTransaction g) throws SQLException
	{
		int i = 1;
		g.setID(rs.getLong(i++));
		g.setGarmentDispenserCode(rs.getString(i++));
		long id = rs.getLong(i++);
		// wasNull() must be checked right after the getLong it belongs to. A NULL key reads as 0
		// and gives a null reference instead of an object with id 0.
		g.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(i++);
		g.setCustomer(rs.wasNull() ? null : new Customer(id));
		g.setGdTransactionType(rs.getInt(i++));
		g.setCreationDate(rs.getTimestamp(i++));
		g.setExportDate(rs.getDate(i++));
		g.setAcceptDate(rs.getString(i++));
		g.setWearerNumber(rs.getInt(i++));
		g.setWearerName(rs.getString(i++));
		g.setWearerDateActive(rs.getDate(i++));
		g.setWearerDateInactive(rs.getDate(i++));
		g.setDepartmentNumber(rs.getLong(i++));
		g.setCardNumber(rs.getString(i++));
		g.setSex(rs.getString(i++));
		g.setFunctionCode(rs.getString(i++));
		g.setPrimaryID(rs.getString(i++));
		g.setLastIssueDate(rs.getDate(i++));
		g.setProductCode(rs.getString(i++));
		g.setSizeCode(rs.getString(i++));
		g.setGradeCode(rs.getString(i++));
		g.setNumberOfWashings(rs.getLong(i++));
		g.setCredit(rs.getInt(i++));
		g.setChangesPerWeek(rs.getInt(i++));
		g.setPersonalizedItem("Y".equals(rs.getString(i++)));
		g.setWearerFirstName(rs.getString(i++));
		g.setProductDescription(rs.getString(i++));
		g.setProductTransactionDate(rs.getDate(i++));
		g.setCustomerOwned("Y".equals(rs.getString(i++)));
		id = rs.getLong(i++);
		g.setStatus(rs.wasNull() ? null : new Status(id));
		g.setAdminNr(rs.getString(i++));
		g.setSecondaryID(rs.getString(i++));
		String dummyForPool = rs.getString(i++);
		// A NULL column reads as FALSE, so a loaded transaction never carries null here even
		// though bind() can write NULL.
		g.setDummyForPool(dummyForPool == null ? Boolean.FALSE : Boolean.valueOf("Y".equals(dummyForPool)));
		g.setOldAdminNumber(rs.getString(i++));
		g.setOldGDNumber(rs.getString(i++));
		g.setCostCenterCode(rs.getString(i++));
		g.setBatchNumber(rs.getInt(i++));
		g.setBatchDate(rs.getDate(i++));
		id = rs.getLong(i++);
		g.setGarmentDispenserMessage(rs.wasNull() ? null : new GarmentDispenserMessage(id));
		g.setSystemUserID(rs.getLong(i++));
		g.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public long create(PreparedStatement stmt, GDTransaction g, long sysUserID) throws Exception
	{
		// The id is taken before the insert and set on the object only after execute succeeds, so
		// a failed insert leaves the object without an id.
		long id = getTableNextID(Transaction.getConnection(), "GDTRANSACTION");
		stmt.setLong(1, id);
		bind(stmt, 2, g, sysUserID);
		stmt.execute();
		g.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GDTransaction g, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, g, sysUserID);
		stmt.setLong(i, g.getID());
		// No row updated means the id does not exist. This is reported with the NO_DATA_FOUND
		// code, the same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GDTransaction g) throws Exception
	{
		stmt.setLong(1, g.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, g);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria criteria) throws ServerArchipelException
	{
		// possibleStatuses holds a list of status codes (given with "="): matched with IN on a copy
		SelectionCriteria sc = criteria;
		SelectionCriteria.ConditionObject statuses = criteria == null ? null : criteria.getConditionForField("possibleStatuses");
		// Only a possibleStatuses condition with operator 1 and an ArrayList value is rewritten. A
		// null criteria, or any other form of the condition, goes on unchanged.
		if (statuses != null && statuses.relOperator == 1 && statuses.value instanceof ArrayList)
		{
			sc = criteria.makeCopy();
			sc.getConditionForField("possibleStatuses").relOperator = 17;
		}
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GDTransaction> list = new ArrayList<GDTransaction>();
		try
		{
			// "where 0 = 0" lets the optional where be appended with a plain "and". Rows come in
			// id order, the order the transactions were made.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by G.GDTRANSACTION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GDTransaction g = new GDTransaction();
				fill(rs, g);
				list.add(g);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "customer":
				return "G.CUSTOMER_ID";
			case "businessUnit":
				return "G.BUSINESSUNIT_ID";
			case "status":
				return "G.STATUS_ID";
			case "gdTransactionType":
				return "G.TRANSACTIONTYPE";
			case "creationDate":
				return "G.CREATIONDATE";
			case "garmentDispenserCode":
				return "G.GARMENTDISPENSERCODE";
			case "possibleStatuses":
				// The scalar subquery turns the row's status id into its code, so possibleStatuses
				// conditions compare codes such as '10' and not ids.
				return "(select S.CODE from STATUS S where S.STATUS_ID = G.STATUS_ID)";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	private long status(String code) throws ServerArchipelException
	{
		// Maps a GD status code such as "10" to its id, looked up through AppServer for the
		// session's locale.
		return AppServer.getInstance().getStatusID("GD", code, getSession().getLocale());
	}

	@Override
	public ArrayList getCollectionToExport(long customerID) throws ServerArchipelException
	{
		// max 0 means no limit.
		return getCollectionToExport(customerID, 0);
	}

	/** The customer's open transactions in the order they were made; at most max of them when max is above 0. */
	@Override
	public ArrayList getCollectionToExport(long customerID, int max) throws ServerArchipelException
	{
		// Rows with no status count as open, the same as status 10 or 11.
		ArrayList<GDTransaction> all = select(SELECT + "where G.CUSTOMER_ID = ? and " + OPEN + "order by G.GDTRANSACTION_ID", customerID);
		// All open rows are read and then cut. For example, 5 open transactions with max 3 return
		// the 3 lowest ids, and max 0 or max 5 returns all 5. The subList is copied into its own
		// ArrayList.
		return max > 0 && all.size() > max ? new ArrayList<GDTransaction>(all.subList(0, max)) : all;
	}

	/** Back to new (10) for the transactions given (ids or transactions), to be exported again. */
	@Override
	public void resetGDTransactions(ArrayList transactions) throws ServerArchipelException
	{
		// Each id gets its own update, and EXPORTDATE is cleared. The customer is not checked, so
		// any id given is reset.
		for (Long id : ids(transactions))
			update("update GDTRANSACTION set STATUS_ID = ?, EXPORTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?", status("10"), getSysUserID(), now(), id);
	}

	/** The customer's exported transactions (20) given (all when null) are sent (30). */
	@Override
	public void updateExportCreatedToSent(long customerID, ArrayList sent) throws ServerArchipelException
	{
		List<Long> ids = ids(sent);
		List<Object> binds = new ArrayList<Object>();
		binds.add(status("30"));
		binds.add(getSysUserID());
		binds.add(now());
		binds.add(customerID);
		binds.add(status("20"));
		// The order of binds follows the placeholders: the new status, the user, the time, the
		// customer, the old status, then one value per id.
		binds.addAll(ids);
		// With sent == null the id filter is left out, and every exported transaction of the
		// customer becomes sent. An empty list gives "in (null)", which matches no row, so nothing
		// changes. A list such as [4, 9] adds one placeholder per id.
		update("update GDTRANSACTION set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and STATUS_ID = ?"
				+ (sent == null ? "" : " and GDTRANSACTION_ID in (" + (ids.isEmpty() ? "null" : getParams(ids.size())) + ")"), binds.toArray());
	}

	@Override
	public void deleteAllGDTransactions(long customerID) throws ServerArchipelException
	{
		// Removes the customer's transactions whatever their status.
		update("delete from GDTRANSACTION where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * A product transaction (type 7) per size of the product for every customer with a garment
	 * dispenser whose product list holds the product, so the dispensers learn the new sizes.
	 */
	@Override
	public void createGDTransactionsForProductSizes(Product product) throws ServerArchipelException
	{
		// distinct keeps one row per customer and size even when the customer's product lists hold
		// the product more than once. The rows are sorted by customer and then size code. The
		// result columns are customer id, product code, description and size code, read in that
		// order below.
		for (Object[] r : rows("select distinct CGD.CUSTOMER_ID, P.CODE, P.SHORTDESCRIPTION, SD.CODE from CUSTOMERGARMENTDISPENSER CGD "
				+ "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CGD.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "join PRODUCTSIZE PS on PS.PRODUCT_ID = P.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where P.PRODUCT_ID = ? "
				+ "and CGD.EXPORTTOGD = 'Y' order by 1, 4", product.getID()))
		{
			GDTransaction g = new GDTransaction();
			g.setCustomer(new Customer(((Number) r[0]).longValue()));
			g.setGdTransactionType(7);
			g.setProductCode(str(r[1]));
			g.setProductDescription(str(r[2]));
			g.setSizeCode(str(r[3]));
			// The product transaction date is today. The creation date is left empty, so bind()
			// fills it with the current time.
			g.setProductTransactionDate(new java.sql.Date(System.currentTimeMillis()));
			g.setStatus(new Status(status("10")));
			create(g);
		}
	}

	/** The not applicable transactions given (type 90) count as exported by the interface (setTo) and leave the open ones. */
	@Override
	public void setNAGDTransactionsExported(long customerID, ArrayList transactionIds, int setTo) throws ServerArchipelException
	{
		// Each id is updated alone, and the CUSTOMER_ID check means an id of another customer's
		// transaction changes nothing. EXPORTDATE takes the database's current date, not the
		// application server's clock.
		for (Long id : ids(transactionIds))
			update("update GDTRANSACTION set STATUS_ID = ?, EXPORTDATE = CURRENT_DATE, EXPORTEDINTERFACE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where GDTRANSACTION_ID = ? and CUSTOMER_ID = ?", status("20"), setTo, getSysUserID(), now(), id, customerID);
	}

	/** True when the customer has transactions of the business unit (any when 0 or less) not yet sent. */
	@Override
	public boolean existOutstandingTransactions(long customerID, long businessUnitID) throws ServerArchipelException
	{
		// businessUnitID is bound twice. When it is 0 or less, "? <= 0" is true and the unit
		// filter drops out. Outstanding means open (no status, 10 or 11) or exported but not yet
		// sent (20).
		return number("select count(*) from GDTRANSACTION G where G.CUSTOMER_ID = ? and (? <= 0 or G.BUSINESSUNIT_ID = ?) and (" + OPEN
				+ " or G.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'GD' and S.CODE = '20'))", customerID, businessUnitID, businessUnitID) > 0;
	}

	/** True when a product transaction exists for the product code. */
	@Override
	public boolean isFoundTransaction(String productCode) throws ServerArchipelException
	{
		// Looks at transactions of every customer, not one.
		return number("select count(*) from GDTRANSACTION where PRODUCTCODE = ? and TRANSACTIONTYPE = 7", productCode) > 0;
	}

	/**
	 * A transaction of the customer carrying the codes of the product and size given (for the
	 * import of a dispenser's size exchange): the transaction itself when it exists, else the codes
	 * read from the product and size.
	 */
	@Override
	public GDTransaction loadCodesForGDTransaction(long customerID, long gdTransactionID, long productID, long toSizeID) throws ServerArchipelException
	{
		// When the id does not exist or belongs to another customer, an empty transaction is
		// returned instead of null.
		List<GDTransaction> l = select(SELECT + "where G.GDTRANSACTION_ID = ? and G.CUSTOMER_ID = ?", gdTransactionID, customerID);
		GDTransaction g = l.isEmpty() ? new GDTransaction() : l.get(0);
		// The cross join gives one row only when both the product and the size exist. If either is
		// missing, the loop does not run and the transaction keeps the codes it already had.
		for (Object[] r : rows("select P.CODE, P.SHORTDESCRIPTION, SD.CODE from PRODUCT P, SIZEDEFINITION SD where P.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = ?",
				productID, toSizeID))
		{
			g.setProductCode(str(r[0]));
			g.setProductDescription(str(r[1]));
			g.setSizeCode(str(r[2]));
		}
		// Set even when a stored transaction was found, so the result always carries the customer
		// asked for.
		g.setCustomer(new Customer(customerID));
		return g;
	}

	/**
	 * Records the dispenser's answer on a transaction from its process log (called with
	 * the transaction, the priority, the dispenser message or -1, the field index or -1 and the remark) and
	 * dates the answer today.
	 */
	@Override
	public void updateGDTransactionForABSExport(long gdTransactionID, int priority, long garmentDispenserMessageID, long fieldIndex, String remark)
			throws ServerArchipelException
	{
		// When the message id is 0 or less, NULL is bound and nvl keeps the current
		// GARMENTDISPENSERMESSAGE_ID. The cast gives that parameter a number type for nvl. A
		// negative fieldIndex is not kept this way: it overwrites FIELDINDEX with NULL.
		update("update GDTRANSACTION set PRIORITY = ?, GARMENTDISPENSERMESSAGE_ID = nvl(cast(? as NUMBER(19)), GARMENTDISPENSERMESSAGE_ID), FIELDINDEX = ?, REMARK = ?, "
				+ "ACCEPTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?", priority,
				garmentDispenserMessageID > 0 ? Long.valueOf(garmentDispenserMessageID) : null, fieldIndex >= 0 ? Long.valueOf(fieldIndex) : null, remark,
				new java.sql.Date(System.currentTimeMillis()).toString(), getSysUserID(), now(), gdTransactionID);
	}

	/**
	 * After a process log of the customer (called with the customer number): its exported
	 * transactions (20) the log did not answer go back to be resent (11).
	 */
	@Override
	public void updateGDTTransactionNotInImportTransactionsFile(long customerNumber) throws ServerArchipelException
	{
		// The customer is found by its customer number, not its id, so every customer row with
		// that number is covered. Only exported (20) transactions with no ACCEPTDATE, meaning the
		// log recorded no answer, are moved to 11.
		update("update GDTRANSACTION set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUS_ID = ? and ACCEPTDATE is null and CUSTOMER_ID in "
				+ "(select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?)", status("11"), getSysUserID(), now(), status("20"), customerNumber);
	}

	/** A transaction (type 15: send to the dispenser) of the packing note's quantity for the dispenser, new or already sent when not active. */
	@Override
	public void createGDTransactionSendToGD(PackingNote packingNote, GarmentDispenser garmentDispenser, int qty, boolean active) throws ServerArchipelException
	{
		GDTransaction g = new GDTransaction();
		g.setGdTransactionType(15);
		g.setGarmentDispenserCode(garmentDispenser.getCode());
		g.setCredit(qty);
		// The packing note id, as text, is the link back to the packing note.
		g.setAdminNr(String.valueOf(packingNote.getID()));
		List<Object[]> r = rows("select CUSTOMER_ID from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?", garmentDispenser.getID());
		// If the dispenser row is missing or has no customer, the transaction is created without a
		// customer.
		if (!r.isEmpty() && r.get(0)[0] != null)
			g.setCustomer(new Customer(((Number) r.get(0)[0]).longValue()));
		// An inactive dispenser's transaction goes straight to 30, so it is never selected for
		// export.
		g.setStatus(new Status(status(active ? "10" : "30")));
		create(g);
	}

	// ---- helpers ----

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	private static String str(Object o)
	{
		return o == null ? null : o.toString();
	}

	/**
	 * Accepts plain numbers as well as persistent objects, whose getID() is used. Any other
	 * element fails the cast. A null list gives an empty list.
	 */
	private static List<Long> ids(List<?> list)
	{
		List<Long> ids = new ArrayList<Long>();
		if (list != null)
			for (Object o : list)
				ids.add(o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID());
		return ids;
	}

	/**
	 * Binds params in the order given and fills one GDTransaction per row, so sql must begin with
	 * SELECT.
	 */
	private ArrayList<GDTransaction> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<GDTransaction> list = new ArrayList<GDTransaction>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GDTransaction g = new GDTransaction();
				fill(rs, g);
				list.add(g);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		// First column of the first row; no row or a NULL value gives 0.
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}

	/**
	 * Returns the number of rows changed, or 0 when ExceptionHandlerServer.handle returns instead
	 * of throwing.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
