/*
 * Reads and writes CUSTOMERACTIVITIES rows, each keyed by customer, activity and processing
 * business unit and carrying an invoicing BU, an optional internal processing BU, an invoice
 * frequency, a cut-off date, sales employees and Y/N flags. The constructor sets the CREATE,
 * STORE, REMOVE and LOAD strings inherited from PersistenceDelegate, and create, store and
 * loadInfo bind parameters onto a statement they are handed, in exactly the column order of those
 * strings. The other methods are standalone queries and updates, all run on
 * Transaction.getConnection(), so they share the caller's transaction. Several methods cooperate
 * to keep INCLUDENOTACTIVITYRELCHARGES = 'Y' on one row per customer: the before-create and
 * before-store hooks clear it on every row of the customer before a flagged row is written, and
 * removal hands it to another row. Many lookups pass failures to ExceptionHandlerServer.handle and
 * then return -1, 0, null or false.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDInternalBUActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for the persistence delegate. The two delegate fields are not assigned
 * anywhere in this class, so they must be set before the methods that use them run.
 */
@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> implements IPDCustomerActivities {
	/**
	 * Used only by getProcessBUForProduct, to reload the session workstation by its code so that
	 * its business unit can be compared with the candidate processing BUs.
	 */
	private IPDWorkstation pdWorkstation;

	/**
	 * Used only by actionsBeforeCreatePO, and only when the INTERNALCALC module is present, to
	 * find the internal processing BU for a new row that has none.
	 */
	private IPDInternalBUActivities pdInternalBUActivities;

	/**
	 * Fills the four inherited SQL strings. Their placeholder order fixes the bind order in
	 * create, store, loadInfo and removeCustomerActivities, so a column change must be made in
	 * both places.
	 */
	public PDCustomerActivities() {
        // Seventeen columns, matched by getParams(17) and by the seventeen binds in create; adding
        // a column means changing the list, the count and create together.
        CREATE = new StringBuilder("insert into CUSTOMERACTIVITIES (customer_id, activity_id, invoicebusinessunit_id, processbusinessunit_id, systemuser_id, timestamp ")
			.append(" 	, cutoffdate, finalinvoicecreated")
			.append(" , invoicefrequency_id")
			.append(", separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance ")
			.append(" , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE")
			.append(" , internalprocessingbu_id")
			.append(" ) values (").append(getParams(17)).append(")").toString();
		
		// Fourteen SET values followed by the key. The key here is in the order activity,
		// customer, processing BU, unlike REMOVE and LOAD, and store binds it in this order. The
		// three key columns are never changed by STORE.
		STORE = "update CUSTOMERACTIVITIES set " + 
			"invoicebusinessunit_id = ?, systemuser_id = ?, " +
			"	timestamp = ?, cutoffdate = ?, finalinvoicecreated = ?, invoicefrequency_id = ?" +
			" , separateinvoice = ?" +
			" ,   includenotactivityrelcharges = ?" +  
			" ,  fromdateinadvance = ?" +  
			" ,  todateinadvance = ?" +
			" , SALESEMPLOYEE1_ID = ?" +
			" , SALESEMPLOYEE2_ID = ?" +
			" , ACTIVITYREFERENCE = ?" +
			" , internalprocessingbu_id = ?" +
			" " +
			"  " +
			" where activity_id = ? and customer_id = ? and processbusinessunit_id = ? ";

		// Deletes exactly one row by its full key; removeCustomerActivities binds customer,
		// activity and processing BU in this order.
		REMOVE = "delete from CUSTOMERACTIVITIES where " +
			"customer_id = ? and activity_id = ? and processbusinessunit_id = ? ";

		// The three key columns come first. loadInfo binds three key parameters, leaving its index
		// at 4, and reuses that index, so reading starts at the fourth column (invoice BU) and the
		// key columns are skipped.
		LOAD = "select customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id, systemuser_id, timestamp " +
			"	, cutoffdate, finalinvoicecreated " +
			", invoicefrequency_id, separateinvoice, includenotactivityrelcharges, fromdateinadvance, todateinadvance " +
			", SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, ACTIVITYREFERENCE, internalprocessingbu_id " +
			"from CUSTOMERACTIVITIES where customer_id = ? and activity_id = ? and processbusinessunit_id = ? ";
	}

	/**
	 * Runs before the insert built from CREATE. It fills in a missing internal processing BU and
	 * decides the row's include-not-activity-related-charges flag so that the customer keeps one
	 * flagged row.
	 */
	@Override
	protected void actionsBeforeCreatePO(CustomerActivities obj) throws ServerArchipelException {
		boolean hasINTERNALCALC = false;
		// Any failure while asking for the module is treated as the module being absent, so row
		// creation is not blocked by it.
		try {
			hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
		} catch (Exception e) {
			hasINTERNALCALC = false;
		}

		CustomerActivities custAct = obj;
		// A caller-chosen internal BU is kept. The lookup runs only when the module is present and
		// none was set, keyed by the activity and the processing BU.
		if(hasINTERNALCALC && custAct.getInternalProcessingBU() == null) {
			BusinessUnit internalBU 
				= pdInternalBUActivities.getInternalBUForCustomerActivity(custAct.getActivity().getID(), custAct.getProcessBusinessUnit());

			custAct.setInternalProcessingBU(internalBU);
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Counts the rows of this customer that already carry the flag. The customer ID is
		// appended as a number instead of bound as a parameter.
		String sql = new StringBuilder(" SELECT count(*) FROM CUSTOMERACTIVITIES ")
			.append(" WHERE CUSTOMER_ID = ").append(custAct.getCustomer().getID())
			.append(" AND INCLUDENOTACTIVITYRELCHARGES = 'Y' ").toString();

		// -1 is the fallback given to toInt; with -1 neither branch below applies and the caller's
		// flag is written unchanged.
		int nrRows = ABSUtil.toInt(selectOneColumnGeneric(sql), -1);
		// No flagged row yet, so the new row becomes the flagged one whatever the caller asked.
		// For example, the first activity added for a customer is written with 'Y'.
		if (nrRows == 0) {
			custAct.setIncludeNotActivityRelCharges(true);
			return;
		}

		try {
			// When other rows are flagged and the new row wants the flag, every row of the
			// customer is reset to 'N' first, so the insert leaves the new row as the only flagged
			// one. When the new row does not want it, the existing flag stays where it is.
			if (nrRows > 0 && custAct.isIncludeNotActivityRelCharges()) {
				String sql1 = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' " + 
					"WHERE CUSTOMER_ID = ? ";
				stmt = con.prepareStatement(sql1);
				stmt.setLong(1, custAct.getCustomer().getID());
				stmt.executeUpdate();				
				stmt.close();
				custAct.setIncludeNotActivityRelCharges(true);
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the seventeen CREATE parameters in column order and runs the insert. The table key is
	 * the composite of customer, activity and processing BU, so no generated ID is read and the
	 * method returns 0.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerActivities obj, long sysUserID) throws Exception
	{
		CustomerActivities custAct = obj;
		long id = 0;
		int idx = 1;
		// Customer, activity, invoice BU and processing BU are dereferenced without null checks,
		// so all four must be set on the object before create is called.
		stmt.setLong(idx++, custAct.getCustomer().getID());
		stmt.setLong(idx++, custAct.getActivity().getID());
		stmt.setLong(idx++, custAct.getInvoiceBusinessUnit().getID());
		stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken from the server clock at insert time; any timestamp already held
		// by the object is ignored.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if (custAct.getCutOffDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getCutOffDate());
		}
		// Booleans are stored as 'Y' or 'N'. loadInfo and getCollection read them back with
		// "Y".equals, so any other stored value loads as false.
		stmt.setString(idx++, (custAct.isFinalInvoiceCreated() ? "Y" : "N"));
		// With no frequency on the object, the customer's default from getDefaultInvoiceFrequency
		// is written. If that lookup yields null, the column is stored as NULL.
		if (custAct.getInvoiceFrequency() == null) {
			InvoiceFrequency invoiceFreq = getDefaultInvoiceFrequency(Transaction.getConnection(), custAct.getCustomer().getID());
			if (invoiceFreq != null) {
				stmt.setLong(idx++, invoiceFreq.getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
		} else {
			stmt.setLong(idx++, custAct.getInvoiceFrequency().getID());
		}
		stmt.setString(idx++, (custAct.isSeparateInvoice() ? "Y" : "N"));
		stmt.setString(idx++, (custAct.isIncludeNotActivityRelCharges() ? "Y" : "N"));
		if (custAct.getFromDateInAdvance() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getFromDateInAdvance());
		}
		if (custAct.getToDateInAdvance() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getToDateInAdvance());
		}
		// Optional references map to SQL NULL with Types.NUMERIC when absent; loadInfo turns NULL
		// back into a null reference through wasNull.
		if (custAct.getSalesEmployee1() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee1().getID());
		}
		if (custAct.getSalesEmployee2() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee2().getID());
		}
		stmt.setString(idx++, custAct.getActivityReference());
		if (custAct.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, custAct.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Driver errors are not caught here and propagate to the caller.
		stmt.execute();
		return id;
	}

	/**
	 * Runs before the update built from STORE. When the row being stored carries the flag, the
	 * flag is first cleared on every row of the customer, including this one, and the following
	 * update sets 'Y' back on this row only. Unlike the create hook, there is no count check and
	 * no defaulting: storing a row with the flag off leaves the other rows as they are.
	 */
	@Override
	protected void actionsBeforeStorePO(CustomerActivities obj) throws ServerArchipelException {
		CustomerActivities custAct = obj;
		if(custAct.isIncludeNotActivityRelCharges() == false)
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'N' " + 
				"WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custAct.getCustomer().getID());
			stmt.executeUpdate();			
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the fourteen SET values and then the three key values in STORE's order. It throws a
	 * NO_DATA_FOUND SQLException when no row matches the key.
	 */
	@Override
	public void store(PreparedStatement stmt,CustomerActivities obj, long sysUserID) throws Exception
	{
		// A failure in the module check counts as the module being absent, which routes the
		// frequency to the customer default below.
		boolean hasInvoicePerActivity = false;
		try {
			hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		} catch (Exception e) {
			hasInvoicePerActivity = false;
		}

		CustomerActivities custAct = obj;

		int idx = 1;
		stmt.setLong(idx++, custAct.getInvoiceBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if (custAct.getCutOffDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getCutOffDate());
		}
		stmt.setString(idx++, (custAct.isFinalInvoiceCreated() ? "Y" : "N"));
		InvoiceFrequency invoiceFreq = null;
		// The row's own frequency is kept, even when it is null, only if the INVOICEPERACTIVITY
		// module is present and the customer splits invoices per activity. Otherwise the row is
		// reset to the customer default. For example, with the module absent a row edited to
		// another frequency is still stored with the customer's default.
		if (hasInvoicePerActivity && custAct.getCustomer().isSplitInvoicesPerActivity()) {
			invoiceFreq = custAct.getInvoiceFrequency();
		} else {
			invoiceFreq = getDefaultInvoiceFrequency(Transaction.getConnection(), custAct.getCustomer().getID());
		}
		if (invoiceFreq != null) {
			stmt.setLong(idx++, invoiceFreq.getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, (custAct.isSeparateInvoice() ? "Y" : "N"));
		stmt.setString(idx++, (custAct.isIncludeNotActivityRelCharges() ? "Y" : "N"));
		if (custAct.getFromDateInAdvance() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getFromDateInAdvance());
		}
		if (custAct.getToDateInAdvance() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, custAct.getToDateInAdvance());
		}
		if (custAct.getSalesEmployee1() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee1().getID());
		}
		if (custAct.getSalesEmployee2() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, custAct.getSalesEmployee2().getID());
		}
		stmt.setString(idx++, custAct.getActivityReference());
		if (custAct.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, custAct.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Key binds follow STORE's WHERE clause: activity, then customer, then processing BU.
		stmt.setLong(idx++, custAct.getActivity().getID());
		stmt.setLong(idx++, custAct.getCustomer().getID());
		stmt.setLong(idx++, custAct.getProcessBusinessUnit().getID());
		// Zero updated rows means the key no longer exists. The SQLException carries
		// ExceptionHandlerServer.NO_DATA_FOUND as its vendor code so that callers can tell this
		// case from driver errors.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}


	/**
	 * Fills every non-key field of obj from the LOAD row matching its customer, activity and
	 * processing BU. Referenced business units, employees and the frequency are created with only
	 * their IDs set; loadDetails fills in the rest.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerActivities obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			CustomerActivities customerActivity = obj;
			int idx = 1;
			stmt.setLong(idx++, customerActivity.getCustomer().getID());
			stmt.setLong(idx++, customerActivity.getActivity().getID());
			stmt.setLong(idx++, customerActivity.getProcessBusinessUnit().getID());
			rs = stmt.executeQuery();
			// The key is unique, so at most one row can match. No row gives the NO_DATA_FOUND
			// SQLException, and the result set is closed in finally either way.
			if (rs.next())
			{
				// idx is 4 here after the three key binds, which skips the three key columns
				// selected first by LOAD.
				BusinessUnit invoiceBusinessUnit = new BusinessUnit(rs.getLong(idx++));
				customerActivity.setInvoiceBusinessUnit(invoiceBusinessUnit);
				customerActivity.setSystemUserID(rs.getLong(idx++));
				customerActivity.setTimestamp(rs.getTimestamp(idx++));
				customerActivity.setCutOffDate(rs.getDate(idx++));
				customerActivity.setFinalInvoiceCreated("Y".equals(rs.getString(idx++)));
				// getLong returns 0 for SQL NULL, so wasNull is what distinguishes a missing
				// frequency from an ID of 0. The same check is used for the employees and the
				// internal BU.
				long idInvoiceFrequency = rs.getLong(idx++);
				customerActivity.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));
				customerActivity.setSeparateInvoice("Y".equals(rs.getString(idx++)));
				customerActivity.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
				customerActivity.setFromDateInAdvance(rs.getDate(idx++));
				customerActivity.setToDateInAdvance(rs.getDate(idx++));
				long emplId = rs.getLong(idx++);
				customerActivity.setSalesEmployee1(rs.wasNull() ? null : new Employee(emplId));
				emplId = rs.getLong(idx++);
				customerActivity.setSalesEmployee2(rs.wasNull() ? null : new Employee(emplId));
				customerActivity.setActivityReference(rs.getString(idx++));
				long internalProcessBU = rs.getLong(idx++);
				if(rs.wasNull()) {
					customerActivity.setInternalProcessingBU(null);
				} else {
					customerActivity.setInternalProcessingBU(new BusinessUnit(internalProcessBU));
				}
			}
			else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes the objects that loadInfo left as bare IDs. Activity, customer, processing BU and
	 * invoice BU are loaded without null checks and must be present; sales employees and the
	 * internal BU are loaded only when set.
	 */
	@Override
	public void loadDetails(CustomerActivities obj) throws ServerArchipelException {
		CustomerActivities customerActivity = obj;
		genericLoadInfo(customerActivity.getActivity());
		genericLoadInfo(customerActivity.getCustomer());
		genericLoadInfo(customerActivity.getProcessBusinessUnit());
		genericLoadInfo(customerActivity.getInvoiceBusinessUnit());
		if (customerActivity.getSalesEmployee1() != null)
			genericLoadInfo(customerActivity.getSalesEmployee1());
		if (customerActivity.getSalesEmployee2() != null)
			genericLoadInfo(customerActivity.getSalesEmployee2());
		if (customerActivity.getInternalProcessingBU() != null)
			genericLoadInfo(customerActivity.getInternalProcessingBU());
	}

	/**
	 * The overloads below each add one argument with a neutral default: null means no
	 * separate-invoice filter, -1 disables the invoice-header and frequency filters, and false
	 * keeps the default sort.
	 */
	@Override
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID)
		throws ServerArchipelException
	{
		return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, null);
	}

	@Override
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID
			, Boolean separateInvoices) throws ServerArchipelException {
		return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, -1);
	}

	@Override
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices
			, long invoiceHeaderID) throws ServerArchipelException {
		return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID,-1);
	}

	@Override
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices
			, long invoiceHeaderID, long frecuencyId) throws ServerArchipelException {
		return getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID, separateInvoices, invoiceHeaderID, frecuencyId, false);
	}

	/**
	 * Builds the criteria for getCollection. The names invoiceperactivity,
	 * filterPerActivitiesPerInvoice and orderByCutOFFDate are not columns; getCollection removes
	 * them and turns them into SQL. The other conditions go through the generic WHERE builder and
	 * are mapped by getDBColumnByProperty.
	 */
	@Override
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices
			, long invoiceHeaderID, long frecuencyId, boolean orderByCutOffDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, customerID, 9);
		sc.addCondition("invoicebusinessunit", 1, invoiceBusinessUnitID, 9);
		if (separateInvoices != null) {
			sc.addCondition("separateinvoice", 1, separateInvoices, 9);
		}

		// Only positive IDs add a filter, so the default of -1 and any 0 both mean all
		// frequencies. The same holds for the invoice header below.
		if (frecuencyId > 0) {
			sc.addCondition("invoiceperactivity", 1, frecuencyId, 9);
		}

		if (invoiceHeaderID > 0) {
			sc.addCondition("filterPerActivitiesPerInvoice", 1, invoiceHeaderID, 9);
		}
		if(orderByCutOffDate) {
			sc.addCondition("orderByCutOFFDate", 1, true, 10);
		}
		return getCollection(sc);
	}

	/**
	 * Runs the joined CUSTOMERACTIVITIES query for the given criteria and builds fully populated
	 * objects, with codes and descriptions of the business units and employee names. It removes
	 * the three special conditions from sc before building the generic WHERE, so the caller's
	 * criteria object is changed by the call.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			long filterFrecuencyId = -1;
			long filterPerActivitiesPerInvoiceID = -1;
			boolean orderByCutOffDate = false;
			SelectionCriteria.ConditionObject co = null;
			// The special names have no entry in getDBColumnByProperty, which throws
			// IllegalArgumentException for unmapped names, so they must be taken out of sc before
			// getSQLWhere runs. Their values are cast to Long and Boolean, so they must be added
			// as those types.
			if (sc != null) {
				co = sc.getConditionForField("filterPerActivitiesPerInvoice");
				if (co != null) {
					filterPerActivitiesPerInvoiceID = (co.value != null 
							? ((Long)co.value).longValue() : -1);
					sc.removeCondition(co);
				}

				co = sc.getConditionForField("invoiceperactivity");
				if (co != null) {
					filterFrecuencyId = (co.value != null 
							? ((Long)co.value).longValue() : -1);
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("orderByCutOFFDate");
				if (co != null) {
					orderByCutOffDate = (co.value != null 
							? ((Boolean)co.value).booleanValue() : false);
					sc.removeCondition(co);
				}
			}

			// Process BU (B) and invoice BU (C) are inner joins and must exist. Employees and the
			// internal BU are outer joins, so a row with none of them is still returned. The 27
			// selected columns are read by position in the loop below.
			String sqlStatement = "select A.CUSTOMER_ID,A.ACTIVITY_ID,A.PROCESSBUSINESSUNIT_ID,B.CODE,B.DESCRIPTION, " +
				" A.INVOICEBUSINESSUNIT_ID,C.CODE,C.DESCRIPTION, A.SYSTEMUSER_ID, A.TIMESTAMP, A.CUTOFFDATE, A.FINALINVOICECREATED " +
				", A.INVOICEFREQUENCY_ID, A.SEPARATEINVOICE, A.INCLUDENOTACTIVITYRELCHARGES, A.FROMDATEINADVANCE, A.TODATEINADVANCE " +
				", A.SALESEMPLOYEE1_ID, E1.EMPLOYEENUMBER, E1.NAME " +
				", A.SALESEMPLOYEE2_ID, E2.EMPLOYEENUMBER, E2.NAME " +
				", A.ACTIVITYREFERENCE " +
				", A.INTERNALPROCESSINGBU_ID, D.CODE, D.DESCRIPTION " +
				"from CUSTOMERACTIVITIES A " +
				"          left outer join employee e1 on a.salesemployee1_id = e1.employee_id " +
				"          left outer join employee e2 on a.salesemployee2_id = e2.employee_id " +
				"          left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID " +
				"     , BUSINESSUNIT B, BUSINESSUNIT C where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and A.INVOICEBUSINESSUNIT_ID = C.BUSINESSUNIT_ID ";

			// Keeps a row when its customer does not split invoices per activity, or when the
			// row's activity is listed in ACTIVITYPERINVOICE for the header. For example, for a
			// splitting customer and a header listing activities 3 and 7, only rows of activities
			// 3 and 7 remain. The header ID is appended as a literal, so it needs no bind.
			if (filterPerActivitiesPerInvoiceID > 0) {
				sqlStatement += " AND ( " +
					"  (select cu.splitinvoicesperactivity from customer cu where cu.customer_id = a.customer_id) = 'N' " +
					"    OR " +
					"  ( EXISTS (SELECT 1 FROM ACTIVITYPERINVOICE API \n" +
					"                   WHERE API.INVOICEHEADER_ID = " + filterPerActivitiesPerInvoiceID + " AND \n" +
					"                         API.ACTIVITY_ID = A.ACTIVITY_ID) " +
					"   ) " +
					" )";
			}

			if (filterFrecuencyId > 0) {
				sqlStatement += " AND (A.INVOICEFREQUENCY_ID = " + filterFrecuencyId + ")";
			}

			// The generic conditions are joined with "and" after the fixed WHERE, and their values
			// are bound by doBindVariables only when such conditions exist.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("and ".concat(sqlWhere));
			}

			// By default the flagged row comes first ('Y' sorts above 'N' in descending order),
			// then the earliest cut-off date, then the process BU code. getDefaultCutOffDate
			// depends on this order when it takes the first row.
			if (!orderByCutOffDate) {
				sqlStatement = sqlStatement.concat("order by A.INCLUDENOTACTIVITYRELCHARGES desc, A.CUTOFFDATE asc, B.CODE asc");
			}else {
				sqlStatement = sqlStatement.concat("order by A.CUTOFFDATE asc");
			}

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size only gives the list its starting capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(id);
				// Customer and activity are loaded with extra lookups for each row, so large
				// results cost one load per row for each of them.
				genericLoadInfo(cust);
				custAct.setCustomer(cust);

				Activity activity = new Activity();
				activity.setID(rs.getLong(idx++));
				genericLoad(activity);
				custAct.setActivity(activity);

				BusinessUnit processedBU = new BusinessUnit();
				processedBU.setID(rs.getLong(idx++));
				processedBU.setCode(rs.getString(idx++));
				processedBU.setDescription(rs.getString(idx++));
				custAct.setProcessBusinessUnit(processedBU);

				BusinessUnit invoicedBU = new BusinessUnit();
				invoicedBU.setID(rs.getLong(idx++));
				invoicedBU.setCode(rs.getString(idx++));
				invoicedBU.setDescription(rs.getString(idx++));
				custAct.setInvoiceBusinessUnit(invoicedBU);

				custAct.setSystemUserID(rs.getLong(idx++));
				custAct.setTimestamp(rs.getTimestamp(idx++));
				custAct.setCutOffDate(rs.getDate(idx++));
				custAct.setFinalInvoiceCreated("Y".equals(rs.getString(idx++)));
				long idInvoiceFrequency = rs.getLong(idx++);
				custAct.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(idInvoiceFrequency));

				custAct.setSeparateInvoice("Y".equals(rs.getString(idx++)));
				custAct.setIncludeNotActivityRelCharges("Y".equals(rs.getString(idx++)));
				custAct.setFromDateInAdvance(rs.getDate(idx++));
				custAct.setToDateInAdvance(rs.getDate(idx++));
				long emplId = rs.getLong(idx++);
				custAct.setSalesEmployee1(rs.wasNull() ? null : new Employee(emplId));
				// When an employee ID is NULL, its number and name columns are skipped so that idx
				// stays aligned. For example, with no first employee idx moves from 19 to 21, and
				// the second employee's ID is still read from column 21.
				if (custAct.getSalesEmployee1() != null) {
					custAct.getSalesEmployee1().setEmployeeNumber(rs.getLong(idx++));
					custAct.getSalesEmployee1().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				emplId = rs.getLong(idx++);
				custAct.setSalesEmployee2(rs.wasNull() ? null : new Employee(emplId));
				if (custAct.getSalesEmployee2() != null) {
					custAct.getSalesEmployee2().setEmployeeNumber(rs.getLong(idx++));
					custAct.getSalesEmployee2().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				custAct.setActivityReference(rs.getString(idx++));

				// The internal BU columns are last, so no skip is needed when the ID is NULL; the
				// internal BU is simply left unset.
				long internalProcessingBUID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
					internalProcessingBU.setCode(rs.getString(idx++));
					internalProcessingBU.setDescription(rs.getString(idx++));
					custAct.setInternalProcessingBU(internalProcessingBU);
				}
				al.add(custAct);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the method returns what was collected so far,
			// or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Deletes one row by its full key. When the deleted row carried the include flag, the flag is
	 * passed on to a remaining row.
	 */
	@Override
	public void removeCustomerActivities(long id, long activity_id, long processbusinessunit_id)
			throws ServerArchipelException {
		// The flag must be read before the delete, because afterwards the row no longer exists.
		boolean doActionsAfterRemove = isPreviousIncludeNotactivityRelCharges(id, activity_id, processbusinessunit_id);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1,id);
			stmt.setLong(2,activity_id);
			stmt.setLong(3,processbusinessunit_id);

			int rows = stmt.executeUpdate();
			// Zero deleted rows raises NO_DATA_FOUND inside the try, so it reaches
			// ExceptionHandlerServer.handle, and the flag hand-over is skipped.
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			if (doActionsAfterRemove) {
				actionsAfterRemovePO(id, processbusinessunit_id);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true only when the keyed row exists and its flag is 'Y'; a missing row yields a null
	 * result and therefore false.
	 */
	public boolean isPreviousIncludeNotactivityRelCharges(long id, long activity_id, long processbusinessunit_id)
		throws ServerArchipelException {

		String sql = new StringBuilder(" SELECT INCLUDENOTACTIVITYRELCHARGES FROM CUSTOMERACTIVITIES ")
			.append(" WHERE CUSTOMER_ID = ").append(id)
			.append(" AND ACTIVITY_ID = ").append(activity_id)
			.append(" AND PROCESSBUSINESSUNIT_ID = ").append(processbusinessunit_id).toString();

		String result = (String)selectOneColumnGeneric(sql);
		return "Y".equals(result);
	}

	/**
	 * Flags the remaining row with the highest ACTIVITY_ID for the same customer and processing
	 * BU. For example, after flagged activity 12 is removed and activities 4 and 9 remain in that
	 * BU, activity 9 gets 'Y'. When no row remains in that BU, the subquery yields NULL, nothing
	 * is updated, and rows of the customer in other BUs stay unflagged.
	 */
	public void actionsAfterRemovePO(long id, long processbusinessunit_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y' " + 
				" WHERE CUSTOMER_ID = ? " + 
				" AND PROCESSBUSINESSUNIT_ID = ? " + 
				" AND ACTIVITY_ID = ( SELECT MAX(CA.ACTIVITY_ID) " + 
				" FROM CUSTOMERACTIVITIES CA " + 
				" WHERE CA.CUSTOMER_ID = ? " + 
				" AND CA.PROCESSBUSINESSUNIT_ID =? )"; 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.setLong(2, processbusinessunit_id);
			stmt.setLong(3, id);
			stmt.setLong(4, processbusinessunit_id);
			int rows = stmt.executeUpdate();
			if(logger.isDebugEnabled()) {
				logger.debug("UPDATE CUSTOMERACTIVITIES SET INCLUDENOTACTIVITYRELCHARGES = 'Y' for " + rows + " rows");
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Maps criteria property names to columns with the aliases used in getCollection (A for the
	 * main table, E1 and E2 for the employees). Matching is exact and case-sensitive, and any
	 * other name throws IllegalArgumentException. The two business unit properties have no _id
	 * suffix, unlike customer_id and activity_id.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("customer_id"))
			return "A.CUSTOMER_ID";
		if(property.equals("activity_id"))
			return "A.ACTIVITY_ID";
		if(property.equals("processbusinessunit"))
			return "A.PROCESSBUSINESSUNIT_ID";
		if(property.equals("invoicebusinessunit"))
			return "A.INVOICEBUSINESSUNIT_ID";
		if (property.equals("cutoffdate"))
			return "A.CUTOFFDATE";
		if (property.equals("finalinvoicecreated"))
			return "A.FINALINVOICECREATED";
		if (property.equals("invoicefrequency_id"))
			return "A.INVOICEFREQUENCY_ID";
		if (property.equals("separateinvoice"))
			return "A.SEPARATEINVOICE";
		if (property.equals("includenotactivityrelcharges"))
			return "A.INCLUDENOTACTIVITYRELCHARGES";
		if (property.equals("includenotactivityrelcharges"))
			return "A.INCLUDENOTACTIVITYRELCHARGES";
		if (property.equals("fromdateinadvance"))
			return "A.FROMDATEINADVANCE";
		if (property.equals("todateinadvance"))
			return "A.TODATEINADVANCE";
		if (property.equals("SALESEMPLOYEE1_ID"))
			return "A.SALESEMPLOYEE1_ID";
		if (property.equals("SALESEMPLOYEE1_NUMBER"))
			return "E1.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLOYEE1_NAME"))
			return "E1.NAME";
		if (property.equals("SALESEMPLOYEE2_ID"))
			return "A.SALESEMPLOYEE2_ID";
		if (property.equals("SALESEMPLOYEE2_NUMBER"))
			return "E2.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLOYEE2_NAME"))
			return"E2.NAME";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Returns the customer's row whose activity code sorts first, fully loaded through the
	 * inherited loadInfo, or null when the customer has no rows.
	 */
	@Override
	public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES A, ACTIVITY B where " +
				"A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID = ? ORDER BY B.CODE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1 , customerID );

			rs = stmt.executeQuery();

			if (rs.next())
			{
				CustomerActivities customerActivities = new CustomerActivities();
				customerActivities.setCustomer(new Customer(customerID));
				customerActivities.setActivity(new Activity(rs.getLong(1)));
				customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
				loadInfo(customerActivities);
				return customerActivities;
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
		return null;
	}

	/**
	 * Returns active activities linked to the customer, one per CUSTOMERACTIVITIES row and
	 * therefore repeated when an activity is processed by several business units. The description
	 * subselect holds the first placeholder, so the language is bound before the customer.
	 */
	@Override
	public ArrayList getAllActiveActivitiesPerCustomer(long customerID, long languageID)
		throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select A.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(" ")
				.append("from CUSTOMERACTIVITIES A, ACTIVITY B ")
				.append("where A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID = ? AND B.ACTIVE='Y' ORDER BY B.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1 , languageID);
			stmt.setLong( 2 , customerID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				rs.getLong(1);
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				String description = rs.getString(3);
				// When there is no description in languageID, the helper is asked with the session
				// language and locale instead, which can differ from the languageID argument.
				if(description == null) {
					description = DescriptionObjectPDHelper.getDescription("ACTIVITY", activity.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}
				activity.addDescription(new DescriptionObject('X', null, description));
				al.add(activity);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns distinct active activities of several customers, or null for a null or empty list.
	 * Each of the two description subselects takes one placeholder: the first for the web user's
	 * language and the second for the plant language. The customer IDs follow from the third
	 * position onward; for three customers the statement has five parameters.
	 */
	@Override
	public ArrayList<Activity> getAllActiveActivitiesPerCustomers(ArrayList<Long> customerIDs, long webUserlanguageId, long plantLanguageId) 
	throws ServerArchipelException {
		if(customerIDs == null || customerIDs.size() == 0) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select distinct A.ACTIVITY_ID, B.CODE, ")
			.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(" , ")
			.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(" ")
			.append(" from CUSTOMERACTIVITIES A, ACTIVITY B ")
			.append("where A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID in (")
			.append(getParams(customerIDs.size())).append(") ")
			.append("AND B.ACTIVE='Y' ORDER BY B.CODE ").toString();

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( idx++ , webUserlanguageId);
			stmt.setLong( idx++ , plantLanguageId);
			for (Long l : customerIDs) {
				stmt.setLong( idx++ , l.longValue());
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				String description = rs.getString(3);
				String description2 = rs.getString(4);
				// The web user's description is used unless it is null or empty, in which case the
				// plant language description is used.
				String desc = description != null && !"".equals(description) ? description : description2;
				activity.addDescription(new DescriptionObject('X', null, desc));
				al.add(activity);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Lists every activity linked to the customer, inactive ones included and without
	 * de-duplication, with descriptions in the session language only.
	 */
	@Override
	public ArrayList getAllCustomerActivities(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select A.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(" ")
				.append("from CUSTOMERACTIVITIES A, ACTIVITY B ")
				.append("where A.ACTIVITY_ID = B.ACTIVITY_ID AND A.CUSTOMER_ID = ? ORDER BY B.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1 , getSession().getCurrentLanguage().getID());
			stmt.setLong( 2 , customerID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				al.add(activity);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}
	
	/**
	 * Distinct activities of several customers, inactive ones included. The language fills the
	 * subselect's placeholder and the customer IDs follow from the second position. Missing
	 * descriptions fall back to the session language through the helper.
	 */
	@Override
	public ArrayList<Activity> getAllCustomerActivitiesForWeb(ArrayList<Long> customerIDs, long webUserLanguageId) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Activity> al = null;
		try {
			String sqlStatement = new StringBuilder("select DISTINCT A.ACTIVITY_ID, B.CODE, \n")
				.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(" \n")
				.append("from CUSTOMERACTIVITIES A, ACTIVITY B \n")
				.append("where A.ACTIVITY_ID = B.ACTIVITY_ID \n")
				.append("      AND A.CUSTOMER_ID in (")
				.append(getParams(customerIDs.size())).append(") \n")
				.append("ORDER BY B.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++ , webUserLanguageId);
			for (Long l : customerIDs) {
				long id = l.longValue();
				stmt.setLong(idx++ , id);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<Activity>(rs.getFetchSize());

			while (rs.next())
			{
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				String description = rs.getString(3);
				if(description == null) {
					description = DescriptionObjectPDHelper.getDescription("ACTIVITY", activity.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}
				activity.addDescription(new DescriptionObject('X', null, description));
				al.add(activity);
			}
		}
		catch (Exception e)
		{
			// Set to null so that a failure yields null rather than a partly filled list.
			al = null;
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Lists the customer's rows where currentBUID is either the processing BU or the internal
	 * processing BU. Each row gets the processing BU's and internal BU's code, description and
	 * plant, and the customer and activity are loaded for every row.
	 */
	@Override
	public ArrayList getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID," +
				"     A.INTERNALPROCESSINGBU_ID, D.CODE, D.DESCRIPTION, D.PLANT_ID " +
				" from CUSTOMERACTIVITIES A " +
				"   left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID " +
				"   , BUSINESSUNIT B where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID AND A.CUSTOMER_ID = ? " +
				"AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ?) " +
				"ORDER BY B.CODE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1 , customerID);
			stmt.setLong( 2 , currentBUID);
			stmt.setLong( 3 , currentBUID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				int idx = 1;
				CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(customerID);
				genericLoadInfo(cust);
				custAct.setCustomer(cust);

				Activity activity = new Activity();
				activity.setID(rs.getLong(idx++));
				genericLoad(activity);
				custAct.setActivity(activity);

				BusinessUnit processedBU = new BusinessUnit();
				processedBU.setID(rs.getLong(idx++));
				processedBU.setCode(rs.getString(idx++));
				processedBU.setDescription(rs.getString(idx++));
				custAct.setProcessBusinessUnit(processedBU);
				custAct.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));

				// A NULL internal BU skips its code, description and plant columns. Since these
				// are the last columns, the three increments only keep idx consistent.
				long internalProcessingBUID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
					internalProcessingBU.setCode(rs.getString(idx++));
					internalProcessingBU.setDescription(rs.getString(idx++));
					custAct.setInternalProcessingBU(internalProcessingBU);
					custAct.getInternalProcessingBU().setPlant(new Plant(rs.getLong(idx++)));
				} else {
					idx++;
					idx++;
					idx++;
				}

				al.add(custAct);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Defaults to all activities and no business unit filter.
	 */
	@Override
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException {
		return getAllCustomerActivitiesExtraInfo(customerID, -1, false);
	}

	/**
	 * activityID > 0 limits the result to one activity. checkDefaultBU keeps only rows where the
	 * session's business unit is the processing, internal or invoice BU. The session BU is read
	 * before the try, so a session without one fails outside the handler.
	 */
	@Override
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			String sqlStatement = new StringBuilder("select A.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY")).append(", ")
				.append("A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, ")
				.append("BU.CODE as BUCODE, BU.DESCRIPTION, ")
				.append("(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUCODE ,")
				.append("(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUDESC, ")
				.append("(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INVOICEBUSINESSUNIT_ID = B.BUSINESSUNIT_ID) INVOICEBUCODE ")
				.append("from CUSTOMERACTIVITIES A, ACTIVITY B, BUSINESSUNIT BU ")
				.append("where A.ACTIVITY_ID = B.ACTIVITY_ID and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ")
				.append("and A.CUSTOMER_ID = ? ")
				.append((activityID > 0) ? " and A.ACTIVITY_ID = ? " : "")
				.append((checkDefaultBU) ? " and (a.processbusinessunit_id = ? or a.internalprocessingbu_id = ? or a.invoicebusinessunit_id = ?) " : "")
				.append("ORDER BY B.CODE ").toString();

			// Placeholder order: language inside the description subselect, customer, then the
			// optional activity, then the session BU three times for the three alternatives.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			if (activityID > 0) stmt.setLong(idx++, activityID);
			if (checkDefaultBU) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				CustomerActivities custActivity = new CustomerActivities();
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				custActivity.setActivity(activity);

				custActivity.setProcessBusinessUnit(new BusinessUnit(rs.getLong(4)));
				custActivity.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(5)));
				// Column 6 is read once only to set wasNull, then read again when it is not NULL.
				rs.getLong(6);

				if (!rs.wasNull()) {
					custActivity.setInternalProcessingBU(new BusinessUnit(rs.getLong(6)));
				} else {
					custActivity.setInternalProcessingBU(null);
				}

				custActivity.getProcessBusinessUnit().setCode(rs.getString(7));
				custActivity.getProcessBusinessUnit().setDescription(rs.getString(8));

				if (custActivity.getInternalProcessingBU() != null) {
					custActivity.getInternalProcessingBU().setCode(rs.getString(9));
					custActivity.getInternalProcessingBU().setDescription(rs.getString(10));
				}

				custActivity.getInvoiceBusinessUnit().setCode(rs.getString(11));

				al.add(custActivity);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Resolves the customer's processing BU for a product through the activity of the product's
	 * group. The result, including -1 when nothing matches, is stored in transaction cache 5 under
	 * a key built from the class, the customer and the product, and later calls in the same
	 * caching transaction return it without a query.
	 */
	@Override
	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		Object cacheKey = new StringBuilder("#").append(PDCustomerActivities.class).append("#")
			.append(customerID).append("#").append(productID).append("#").toString();

		// Cache read failures are only logged and the database query runs instead.
		try
		{
			if (Transaction.isCaching() && 
					AppServer.getCurrentTransaction().getCacheManager().getCache(5)
					.isCached(cacheKey))
			{
				Long retValue = (Long)AppServer.getCurrentTransaction().
					getCacheManager().getCache(5).get(cacheKey);
				return retValue.longValue();
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long processingBUId = -1;
		try
		{
			Workstation workstation = getSession().getWorkstation();
			// A non-empty workstation code causes a reload through pdWorkstation so that its
			// business unit is available; with an empty code the session's object is used as it
			// is.
			if (!getSession().getWorkstation().getCode().equals(""))
			{
				workstation = (Workstation)pdWorkstation.getWorkstation(getSession().getWorkstation().getCode());
			}
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where " +
				" P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong( 1 , customerID);
			stmt.setLong( 2 , productID );

			rs = stmt.executeQuery();
			// The first row wins unless a later row matches the workstation's BU. For example,
			// with rows 10 and 20 and workstation BU 20 the result is 20, and with workstation BU
			// 30 it stays 10. There is no ORDER BY, so which row comes first depends on the
			// database.
			while (rs.next())
			{
				if(processingBUId < 1 || workstation.getBusinessUnit().getID() == rs.getLong(1) )
				{
					processingBUId = rs.getLong(1);
				}
			}
			try
			{
				if (Transaction.isCaching())
				{
					AppServer.getCurrentTransaction()
						.getCacheManager().getCache(5).addToCache(cacheKey, Long.valueOf(processingBUId));
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}
			return processingBUId;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	/**
	 * Finds the lowest product ID on the customer's product list whose typeofmerchandise equals 5
	 * and resolves its processing BU through getProcessBUForProduct. Returns -1 when no such
	 * product exists or the lookup fails.
	 */
	@Override
	public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long productID = -1;
		try
		{
			String sqlStatement = "select MIN(p.product_id) \n" +
				"from productlistpercustomer plpc, product p \n" +
				"where plpc.product_id = p.product_id \n" +
				"      and p.typeofmerchandise = ? \n" + 
				"      and plpc.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt( 1 , 5 );
			stmt.setLong( 2 , customerID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				productID = rs.getLong(1);
				// MIN returns one row even when nothing matches, with a NULL value, so wasNull
				// marks the no-product case.
				if(rs.wasNull()) {
					productID = -1;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			productID = -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		if (productID < 0)
		{
			return -1;
		}
		return getProcessBUForProduct(customerID, productID);
	}

	@Override
	public BusinessUnit getInternalBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		return getInternalBUForProduct(customerID, productID, -1);
	}

	/**
	 * Returns the internal processing BU, with code and description, of the first matching row, or
	 * null when no row matches or its internal BU is NULL. A processBUID of 0 or less leaves out
	 * the processing BU filter.
	 */
	@Override
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
				"(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC " +
				" from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA "+
				" where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and "+
				" PG.ACTIVITY_ID = CA.ACTIVITY_ID and "+
				" CA.CUSTOMER_ID = ? and "+
				" P.PRODUCT_ID = ? ";

			// The third placeholder is added only for a positive processBUID, and the bind below
			// follows the same condition so the parameter count matches.
			if (processBUID > 0) {
				sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID = ?  ";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong( 1 , customerID);
			stmt.setLong( 2 , productID);

			if (processBUID > 0) {
				stmt.setLong(3, processBUID);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			long id = rs.getLong(1);

			if (rs.wasNull()) {
				return null;
			}

			BusinessUnit bu = new BusinessUnit(id);
			bu.setCode(rs.getString(2));
			bu.setDescription(rs.getString(3));

			return bu;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Lists the activities the customer has in fromBUID that toBUID does not offer in
	 * BUSINESSUNITACTIVITIES. The language is bound first for the description subselect.
	 */
	@Override
	public ArrayList getActivitiesNotProcessedByNewBU(long customerID, long fromBUID, long toBUID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select fromCA.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("fromCA.ACTIVITY_ID", "ACTIVITY")).append(" ")
				.append("from CUSTOMERACTIVITIES fromCA, ACTIVITY B ")
				.append("where fromCA.ACTIVITY_ID = B.ACTIVITY_ID AND fromCA.CUSTOMER_ID = ? and ")
				.append(" fromCA.PROCESSBUSINESSUNIT_ID = ? AND fromCA.ACTIVITY_ID not in ")
				.append("(select toBUA.ACTIVITY_ID from BUSINESSUNITACTIVITIES toBUA ")
				.append(" where  toBUA.BUSINESSUNIT_ID = ?) ")
				.append(" order by B.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, toBUID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				Activity activity = new Activity(rs.getLong(1));
				activity.setCode(rs.getString(2));
				activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				al.add(activity);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Lists the customer's activities invoiced by fromBUID whose cut-off date is at least seven
	 * days before today. Rows with a NULL cut-off date never satisfy the comparison and are left
	 * out.
	 */
	@Override
	public ArrayList getActivitiesNotInvoicedYet(long customerID, long fromBUID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date oneWeekAgo = ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -7);

		try {
			String sqlStatement = new StringBuilder("select CA.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("CA.ACTIVITY_ID", "ACTIVITY")).append(", CA.CUTOFFDATE ")
				.append("from CUSTOMERACTIVITIES CA, ACTIVITY B ")
				.append("where CA.ACTIVITY_ID = B.ACTIVITY_ID AND CA.CUSTOMER_ID = ? and ")
				.append(" CA.INVOICEBUSINESSUNIT_ID = ? AND CA.CUTOFFDATE <= ? ")
				.append("order by B.CODE ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);
			stmt.setDate(index++, oneWeekAgo);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				CustomerActivities ca = new CustomerActivities();
				ca.setActivity(new Activity(rs.getLong(1)));
				ca.getActivity().setCode(rs.getString(2));
				ca.getActivity().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				ca.setCutOffDate(rs.getDate(4));

				al.add(ca);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Moves every row of the customer invoiced by fromBUID to toBUID and records the session user
	 * and the current time. Matching no row is not an error.
	 */
	@Override
	public void updateInvoiceBU(long customerID, long fromBUID, long toBUID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update CUSTOMERACTIVITIES set INVOICEBUSINESSUNIT_ID = ?, " +
				"SYSTEMUSER_ID = ?,  TIMESTAMP = ? " +
				"where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Moves the customer's rows from processing BU fromBUID to toBUID in three ordered steps, and
	 * returns the activities the customer already had in toBUID before the move. Example: fromBUID
	 * has activities 1 and 2 and toBUID has 2; the result lists 2, activity 1 moves, and the row
	 * for activity 2 in fromBUID is deleted.
	 */
	@Override
	public ArrayList updateProcessBU(long customerID, long fromBUID, long toBUID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// This query binds toBUID, not fromBUID, so it captures the target's rows before the
			// update adds more.
			String sqlStatement = new StringBuilder("select CA.ACTIVITY_ID, B.CODE, ")
				.append(getCFsDescriptionSubSelect("CA.ACTIVITY_ID", "ACTIVITY")).append(", CA.CUTOFFDATE ")
				.append("from CUSTOMERACTIVITIES CA, ACTIVITY B ")
				.append("where CA.ACTIVITY_ID = B.ACTIVITY_ID AND CA.CUSTOMER_ID = ? and ")
				.append(" CA.PROCESSBUSINESSUNIT_ID = ?  ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, toBUID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				CustomerActivities ca = new CustomerActivities();
				ca.setActivity(new Activity(rs.getLong(1)));
				ca.getActivity().setCode(rs.getString(2));
				ca.getActivity().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				ca.setCutOffDate(rs.getDate(4));
				al.add(ca);
			}

			stmt.close();
			
			//The update should include activities from customeractivities for the fromBUID that are not in customeractivities for the toBUID
			sqlStatement = "update CUSTOMERACTIVITIES " +
				"set PROCESSBUSINESSUNIT_ID = ?, " +
				"SYSTEMUSER_ID = ?,  TIMESTAMP = ? " +
				"where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ? " +
				"AND  ACTIVITY_ID NOT IN (SELECT CA2.ACTIVITY_ID " +
				"FROM CUSTOMERACTIVITIES CA2  " +
				"WHERE CA2.CUSTOMER_ID = ? " +
				"AND CA2.PROCESSBUSINESSUNIT_ID = ?)"; 

			index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, toBUID);

			stmt.executeUpdate();
			stmt.close();

			//The residual records in the customeractivities for the fromBUID should be deleted
			sqlStatement = "delete from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and " +
				"PROCESSBUSINESSUNIT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns true when at least one of the customer's activities has no INTERNALBUACTIVITIES
	 * entry for toBUID.
	 */
	@Override
	public boolean existsInvalidActivityForTransfer(long customerID, long toBUID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select 1\n" +
				"  from ACTIVITY A\n" +
				"  join CUSTOMERACTIVITIES CA\n" +
				"    on CA.ACTIVITY_ID = A.ACTIVITY_ID\n" +
				" where CA.CUSTOMER_ID = ?\n" +
				"   and not exists (select 1\n" +
				"          from INTERNALBUACTIVITIES IBA\n" +
				"         where IBA.BUSINESSUNIT_ID = ?\n" +
				"           and IBA.ACTIVITY_ID = A.ACTIVITY_ID)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, toBUID);

			rs = stmt.executeQuery();

			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * For each activity of the customer, looks up the internal processing BU that toBUID defines
	 * for it and writes it to every row of that activity, across all processing BUs. It returns
	 * false as soon as an activity has no entry while hasInternalCalc is set; rows of activities
	 * handled earlier have then already been updated in the current transaction.
	 */
	@Override
	public boolean updateInternalProcessBU(long customerID, long toBUID, boolean hasInternalCalc)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> customerActivityIDs = new ArrayList<Long>();
		long newBUForInternal = -1;

		try
		{
			String sqlStatement = 
				"select CA.ACTIVITY_ID from CUSTOMERACTIVITIES CA " + 
				"where CA.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			// All activity IDs are read and the cursor closed before the loop, so each loop pass
			// can open its own statements.
			while (rs.next())
			{
				customerActivityIDs.add(rs.getLong(1));
			}
			DbUtils.close(rs, stmt);

			//For each activity of the customer, look up the internal processing business unit
			//defined for the new business unit; when none is found and internal calculation
			//is active, the transfer is not possible.
			for (Long customerActivityID : customerActivityIDs)
			{
				int index = 1;
				newBUForInternal = -1;

				// Chooses one entry: the highest DEFAULTVALUE first, then an entry whose internal
				// BU is the business unit itself (DECODE gives 1) before others (2), then the
				// lowest entry ID. The ordering is done in the inline view and ROWNUM = 1 is
				// applied outside it, so the first ordered row is taken.
				sqlStatement =
					"select X.INTERNALPROCESSINGBU_ID\r\n" + 
					"  from (select T.INTERNALPROCESSINGBU_ID,\r\n" + 
					"               DECODE(T.INTERNALPROCESSINGBU_ID, T.BUSINESSUNIT_ID, 1, 2) CURRENTPROCESSING\r\n" + 
					"          from INTERNALBUACTIVITIES T\r\n" + 
					"         where T.BUSINESSUNIT_ID = ?\r\n" + 
					"           and T.ACTIVITY_ID = ?\r\n" + 
					"         order by T.DEFAULTVALUE            desc,\r\n" + 
					"                  CURRENTPROCESSING         asc,\r\n" + 
					"                  T.INTERNALBUACTIVITIES_ID asc) X\r\n" + 
					" where ROWNUM = 1";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(index++, toBUID);
				stmt.setLong(index++, customerActivityID);

				rs = stmt.executeQuery();

				if (rs.next())
				{
					newBUForInternal = rs.getLong(1);
				}
				else if (hasInternalCalc)
				{
					return false;
				}
				DbUtils.close(rs, stmt);

				index = 1;

				sqlStatement =
					"update CUSTOMERACTIVITIES CA\r\n" +
					"   set CA.INTERNALPROCESSINGBU_ID = ?, CA.SYSTEMUSER_ID = ?, CA.TIMESTAMP = ?\r\n" +
					" where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = ?";

				stmt = con.prepareStatement(sqlStatement);
				// With no entry found and hasInternalCalc off, the rows get a NULL internal BU.
				if (newBUForInternal > 0)
					stmt.setLong(index++, newBUForInternal);
				else
					stmt.setNull(index++, Types.NUMERIC);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerActivityID);

				stmt.executeUpdate();
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Picks an invoice BU by priority and takes the first row after ordering by priority: 1 is the
	 * customer's row for the product's activity in the session BU, 2 is the customer's default
	 * invoice BU, 3 is the invoice BU that the session BU's activity setup names. For example,
	 * with no matching customer row and a default invoice BU of 8, the result is 8. Returns 0 when
	 * no branch yields a row.
	 */
	@Override
	public long getInvoiceBUForProduct(long customerID, long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select 1,a.invoicebusinessunit_id from customeractivities a , productgroup b, product c where " +
				"a.customer_id = ? and a.processbusinessunit_id = ? and a.activity_id = b.activity_id and b.productgroup_id = c.productgroup_id and c.product_id = ? " +
				"union select 2,cust.defaultinvoicebusinessunit_id from customer cust where cust.customer_id = ? " + 
				"union select 3,d.invoicedbybusinessunit_id from businessunitactivities d, productgroup e, product f " +
				"where d.businessunit_id = ? and d.activity_id = e.activity_id and e.productgroup_id = f.productgroup_id and f.product_id = ? order by 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , customerID);
			stmt.setLong(2 , getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(3 , productID);
			stmt.setLong(4 , customerID);
			stmt.setLong(5 , getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(6 , productID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return 0;
			}
			return rs.getLong(2);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns the distinct invoice BU IDs as Long values, or null, not an empty list, when the
	 * customer has no rows.
	 */
	@Override
	public ArrayList getAllInvoiceBUForCustomer(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = "select distinct a.invoicebusinessunit_id from customeractivities a  " +
				"where a.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , customerID);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				if (al == null)
				{
					al = new ArrayList();
				}
				al.add(rs.getLong(1));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns the invoice BU of the first row whose activity is that of the weighing category, or
	 * -1 when none. With several processing BUs, which row comes first is not fixed.
	 */
	@Override
	public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try
		{
			stmt = con.prepareStatement("select ca.invoicebusinessunit_id " +
						"\nfrom weighingcategory w, customeractivities ca " +
						"\nwhere w.activity_id = ca.activity_id and " +
						"\n\t\t\tca.customer_id = ? and " +
						"\n\t\t\tw.weighingcategory_id = ?");

			stmt.setLong(1, customerID );
			stmt.setLong(2, weighingCategoryID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				result = rs.getLong(1);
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

		return result;
	}

	/**
	 * Returns the internal processing BU for the customer, weighing category and processing BU, or
	 * -1 when no row matches or the internal BU is NULL.
	 */
	@Override
	public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID
			, long weighingCategoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try {
			String sqlStatement = 
				"select CA.INTERNALPROCESSINGBU_ID from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY W " +
				"where CA.CUSTOMER_ID = ? " + 
				"      and CA.ACTIVITY_ID = W.ACTIVITY_ID " +  
				"      and W.WEIGHINGCATEGORY_ID = ?  and CA.PROCESSBUSINESSUNIT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, customerID );
			stmt.setLong(idx++, weighingCategoryID);
			stmt.setLong(idx++, processingBusinessUnitId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getLong(1);
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns the invoice BU of the first row for the customer and activity, in any processing BU,
	 * or -1 when none.
	 */
	@Override
	public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try
		{
			stmt = con.prepareStatement("select ca.invoicebusinessunit_id " +
				"\nfrom customeractivities ca " +
				"\nwhere ca.customer_id = ? and " +
				"\n     ca.activity_id = ?");

			stmt.setLong(1, customerID );
			stmt.setLong(2, activityID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				result = rs.getLong(1);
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

		return result;
	}

	/**
	 * Returns the session BU when some row of the customer is invoiced by it (priority 1),
	 * otherwise the invoice BU of any row (priority 2), otherwise the customer's default (priority
	 * 3). For example, with the session BU at 5 and all rows invoiced by 7, the result is 7.
	 * Returns -1 when no branch yields a row.
	 */
	@Override
	public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try
		{
			stmt = con.prepareStatement("select 1, ca.invoicebusinessunit_id " +
				"\nfrom customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id = ?" +
				"\nunion all " + 
				"\nselect 2, ca.invoicebusinessunit_id " +
				"\nfrom customeractivities ca where ca.customer_id = ? " +
				"\nunion all " + 
				"\nselect 3, c.defaultinvoicebusinessunit_id " +
				"\nfrom customer c where c.customer_id = ? " +
				"\norder by 1");

			stmt.setLong(1, customerID );
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(3, customerID );
			stmt.setLong(4, customerID );
			
			rs = stmt.executeQuery();

			if (rs.next())
			{
				result = rs.getLong(2);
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

		return result;
	}

	/**
	 * Returns the processing BU linking the product-list entry's customer to the activity of its
	 * product's group, or -1 when none. With several matches, the first row returned is used.
	 */
	@Override
	public long getProcessBUForPLPC(long plpcID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select ca.processbusinessunit_id \n" + 
				" from productlistpercustomer plpc, product p, productgroup pg, customeractivities ca \n" + 
				" where plpc.productlistpercustomer_id = ? \n" + 
				"       and plpc.product_id = p.product_id \n" + 
				"       and p.productgroup_id = pg.productgroup_id \n" + 
				"       and plpc.customer_id = ca.customer_id \n" + 
				"       and pg.activity_id = ca.activity_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , plpcID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return -1;
			}
			return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Latest cut-off date among rows with a final invoice created, optionally only those invoiced
	 * by the session BU. MAX always yields one row, so no match returns a null date.
	 */
	@Override
	public java.sql.Date getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement =
				new StringBuilder(" select max(CUSTOMERACTIVITIES.CUTOFFDATE) ")
				.append(" from CUSTOMERACTIVITIES ")
				.append(" where CUSTOMER_ID = ? and FINALINVOICECREATED = ? ")
				.append((checkOnBU) ? " and INVOICEBUSINESSUNIT_ID = ? " : "")
				.toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			if (checkOnBU)
			{
				stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			return rs.getDate(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Latest cut-off date over all of the customer's rows, or null when there are none.
	 */
	@Override
	public Date getMaxCutOffDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date maxDate = null;

		try {
			String sqlStatement = " select max(CUSTOMERACTIVITIES.CUTOFFDATE) " +
				" from CUSTOMERACTIVITIES " +
				" where CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				maxDate = rs.getDate(1);
			}
		}
		catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return maxDate;
	}

	/**
	 * True when every row has the same cut-off date and the same invoice BU as the first row, and
	 * also true when the customer has no rows. For example, two rows with equal dates but invoice
	 * BUs 3 and 4 give false.
	 */
	@Override
	public boolean sameCutOffDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date maxDate = null;
		long invoiceBU_ID = -1;

		try {
			String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
				" from CUSTOMERACTIVITIES " +
				" where CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				maxDate = rs.getDate(1);
				invoiceBU_ID = rs.getLong(2);
			}

			while (rs.next()) {
				if (ABSUtil.compareSQLDates(maxDate, rs.getDate(1)) != 0 
						|| invoiceBU_ID != rs.getLong(2)) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Returns the invoice BU of the first row for the customer and the product's activity,
	 * restricted to processing BU buID unless buID is -1. Returns -1 when nothing matches.
	 */
	@Override
	public long getInvoiceBUForCustProduct(long customerID, long productID, long buID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			if (buID != -1)
			{
				String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1 , customerID);
				stmt.setLong(2 , productID);
				stmt.setLong(3 , buID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					return rs.getLong(1);
				}
				else
				{
					return -1;
				}
			}
			else
			{
				String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1 , customerID);
				stmt.setLong(2 , productID);
				rs = stmt.executeQuery();
				if (!rs.next())
				{
					return -1;
				}
				return rs.getLong(1);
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
		return -1;
	}

	/**
	 * Gives customers who use the product group, but have no row for activity activID, a copy of
	 * each of their prevActivID rows (one per processing BU) under activID. Returns true once any
	 * copy was attempted, because the flag is set before create runs, even if that create then
	 * fails.
	 */
	@Override
	public boolean addNotDefinedCustActiv(long productGroupID, long activID, long prevActivID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCustActiv = null;
		ResultSet rs = null;
		ResultSet rsCustActiv = null;
		boolean addedCust = false;
		try {
			try
			{
				// The outer join with nvl(activity_id, 0) = 0 keeps only customers lacking a row
				// for activID.
				String sqlStatement =
					"select PGC.CUSTOMER_ID, CA.ACTIVITY_ID \n" +
					"   from  PRODUCTGROUPPERCUSTOMER PGC\n" +
					"   LEFT OUTER JOIN \n" +
					"        CUSTOMERACTIVITIES CA ON PGC.CUSTOMER_ID = CA.CUSTOMER_ID AND CA.ACTIVITY_ID = ? \n" +
					"   where PGC.PRODUCTGROUP_ID = ? and nvl(ca.activity_id, 0) = 0  ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, activID);
				stmt.setLong(2,productGroupID);
				rs = stmt.executeQuery();
				String sqlStatementCUSTACTIV = "select processbusinessunit_id from customeractivities ca where ca.customer_id = ? and ca.activity_id = ?   ";
				stmtCustActiv = con.prepareStatement(sqlStatementCUSTACTIV);

				// The query's first placeholder is customer_id and the second activity_id. The
				// previous activity id is bound once here; the customer id is bound per row below.
				stmtCustActiv.setLong(2,prevActivID);
				while (rs.next())
				{
					long custID = rs.getLong(1);
					rs.getLong(2);
					// Column 2 is NULL for every row the filter lets through; the wasNull check
					// repeats that condition.
					if (rs.wasNull())
					{
						stmtCustActiv.setLong(1, custID);
						// The previous customer's result set is closed before the shared statement
						// is run again.
						if (rsCustActiv != null)
						{
							rsCustActiv.close();
						}
						rsCustActiv = stmtCustActiv.executeQuery();
						while (rsCustActiv.next())
						{
							//this is the old activity
							CustomerActivities caOldActiv = new CustomerActivities();
							caOldActiv.setActivity(new Activity(prevActivID));
							caOldActiv.setCustomer(new Customer(custID));
							caOldActiv.setProcessBusinessUnit(new BusinessUnit(rsCustActiv.getLong(1)));
							//load the old activity's settings and store them for the new activity
							load(caOldActiv);
							caOldActiv.setActivity(new Activity(activID));
							try {
								addedCust = true;
								create(caOldActiv);
							} catch (Exception errorInCreate) {
								// A failed copy is only logged, so the loop continues with the
								// remaining rows and customers.
								ExceptionHandlerServer.handleWithLogOnly(errorInCreate, errorInCreate.getMessage());
							}
						}
					}
				}
			}

			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		} catch (Throwable e) {
			// any failure is swallowed; the resources are closed below
		}

		// Closing is done outside the main try so that statements and result sets are closed even
		// after a swallowed failure.
		try {
			DbUtils.close(rs, stmt);
			if (rsCustActiv != null) rsCustActiv.close();
			if (stmtCustActiv != null) stmtCustActiv.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return addedCust;
	}

	/**
	 * Sets the frequency on every row of the customer that has a different one. Rows whose
	 * frequency is NULL are not updated, because NULL <> ? is never true.
	 */
	@Override
	public void updateInvoiceFrequencyForCustomer(long customerID, long invoiceFrequencyID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {			
			String sqlStatement = " UPDATE CUSTOMERACTIVITIES " + 
				"    SET INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?,  TIMESTAMP = ? " +  
				"  WHERE CUSTOMER_ID = ? " +
				"    AND INVOICEFREQUENCY_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceFrequencyID);
			stmt.setLong(index++, 	getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, invoiceFrequencyID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Combinable means no other row of the customer has the same invoice BU and frequency, a
	 * different cut-off date and no separate invoice. The row given by the key is excluded from
	 * the count. For example, a second row sharing invoice BU and frequency but with a later
	 * cut-off date makes the count 1 and the result false. Rows with a NULL cut-off date are never
	 * counted.
	 */
	@Override
	public boolean isActivitiyPerCustomerCombinable(long customerID, long processBusinessUnitID, long activityID
			, long invoiceBUId
			, long invoiceFrequencyID
			, java.sql.Date cutOffDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement =
				" SELECT COUNT(A.ACTIVITY_ID) FROM CUSTOMERACTIVITIES A " + 
				" WHERE A.CUSTOMER_ID = ? " + 
				" AND A.INVOICEBUSINESSUNIT_ID = ? " + 
				"AND A.INVOICEFREQUENCY_ID = ? " + 
				"AND A.CUTOFFDATE <> ? " + 
				" AND (A.CUSTOMER_ID, A.PROCESSBUSINESSUNIT_ID, A.ACTIVITY_ID) NOT IN " + 
				"   ( SELECT CA.CUSTOMER_ID, CA.PROCESSBUSINESSUNIT_ID, CA.ACTIVITY_ID FROM CUSTOMERACTIVITIES CA " + 
				"     WHERE CA.CUSTOMER_ID = ? " + 
				"     AND CA.PROCESSBUSINESSUNIT_ID = ? " + 
				"     AND  CA.ACTIVITY_ID = ? )" + 
				"      AND A.SEPARATEINVOICE='N' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBUId);
			stmt.setLong(3, invoiceFrequencyID);
			stmt.setDate(4, cutOffDate);
			stmt.setLong(5, customerID);
			stmt.setLong(6, processBusinessUnitID);
			stmt.setLong(7, activityID);

			rs = stmt.executeQuery();

			// COUNT always returns one row, so this branch only guards against an empty result.
			if (!rs.next())
			{
				return false;
			}

			return rs.getInt(1) == 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the customer's invoice frequency. When it is 0 or 200, it is replaced by the lowest
	 * plant frequency of the session BU's plant for document type 1, excluding 0 and 200. For
	 * example, a customer value of 200 and plant entries 3 and 5 give 3; with no plant entry the
	 * customer value is kept. Returns null only when the customer lookup yields -1.
	 */
	@Override
	public InvoiceFrequency getDefaultInvoiceFrequency(Connection conn, long customerID) throws ServerArchipelException {
		String sql = new StringBuilder(" SELECT C.INVOICEFREQUENCY_ID FROM CUSTOMER C ")
			.append("WHERE C.CUSTOMER_ID = ").append(customerID).toString();

		long invoiceFrequencyID = ABSUtil.toInt(selectOneColumnGeneric(conn, sql), -1);
		if (invoiceFrequencyID == 0 || invoiceFrequencyID == 200) {
			sql = new StringBuilder("SELECT MIN(PIF.INVOICEFREQUENCY_ID) FROM PLANTINVOICEFREQUENCY PIF ")
				.append(" WHERE PLANT_ID= ").append(getSession().getCurrentBusinessUnit().getPlant().getID())
				.append(" AND PIF.DOCUMENTTYPE =  ").append(1)
				.append(" AND PIF.INVOICEFREQUENCY_ID <> ").append(0)
				.append(" AND PIF.INVOICEFREQUENCY_ID <> ").append(200).toString();
			long plantInvoiceFrequencyID = ABSUtil.toInt(selectOneColumnGeneric(conn, sql), -1);
			invoiceFrequencyID = ((plantInvoiceFrequencyID > -1) ? plantInvoiceFrequencyID : invoiceFrequencyID);
		}

		if (invoiceFrequencyID > -1) {
			return new InvoiceFrequency(invoiceFrequencyID);
		}
		return null;
	}

	/**
	 * With the INVOICEPERACTIVITY module, returns the cut-off date of the first non-separate row
	 * invoiced by businessUnitID. Given getCollection's default order, that is the flagged row if
	 * there is one, otherwise the earliest cut-off. Without the module, without rows, or after a
	 * failure, it returns yesterday's date.
	 */
	public Date getDefaultCutOffDate(long customerID, long businessUnitID) throws ServerArchipelException {
		boolean hasInvoicePerActivity = false;
		try {
			hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		} catch (Exception e) {
			hasInvoicePerActivity = false;
		}

		try {
			if (hasInvoicePerActivity) {
				ArrayList al = getAllActivitiesInvoicedByBU(customerID, businessUnitID, Boolean.FALSE);
				if (al != null && al.size() > 0) {
					Iterator it = al.iterator();
					if (it.hasNext()) {
						CustomerActivities ca = (CustomerActivities)it.next();
						return ca.getCutOffDate();
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -1);
	}

	/**
	 * True when the customer has a row, for activityId when positive, whose processing BU belongs
	 * to plantID, leaving out processing BU prBUID when positive.
	 */
	@Override
	public boolean isDefinedCustomerActivityPerPlant(long custId, long activityId, long prBUID, long plantID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Optional clauses are added by the same conditions that later decide the optional
			// binds, which keeps the placeholder count and the bind count equal.
			String sqlStatement =
				new StringBuilder("select CA.customer_id from CUSTOMERACTIVITIES CA , BUSINESSUNIT BU, PLANT P  \n")
				.append(" where CA.customer_id = ?  ")
				.append((activityId > 0) ? "   and CA.activity_id = ?  " : "")
				.append("   and CA.processbusinessunit_id = BU.businessunit_id AND ")
				.append("    BU.PLANT_ID = ? ")
				.append(((prBUID > 0) ? "AND CA.processbusinessunit_id <> ? " : ""))
				.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0) stmt.setLong(idx++, activityId);
			stmt.setLong(idx++, plantID);
			if (prBUID > 0) stmt.setLong(idx++, prBUID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * True when a row exists for the customer and processing BU, narrowed by activity and internal
	 * BU when positive. With checkDefaultBU, the session BU must also be the processing, internal
	 * or invoice BU of that row. The session BU is read before the try.
	 */
	@Override
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, boolean checkDefaultBU)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			String sqlStatement =
				new StringBuilder("select 1 from CUSTOMERACTIVITIES \n")
				.append(" where customer_id = ? \n")
				.append((activityId > 0) ? "   and activity_id = ? \n" : "")
				.append("   and processbusinessunit_id = ? \n")
				.append((intBUId > 0) ? "   and internalprocessingbu_id = ? \n" : "")
				.append((checkDefaultBU) ? " and (processbusinessunit_id = ? or internalprocessingbu_id = ? or invoicebusinessunit_id = ?) " : "")
				.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0) stmt.setLong(idx++, activityId);
			stmt.setLong(idx++, prBUId);
			if (intBUId > 0) stmt.setLong(idx++, intBUId);

			if (checkDefaultBU) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Same existence check as the overload above, with an optional invoice BU filter in place of
	 * the session BU check.
	 */
	@Override
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, long invBUId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				new StringBuilder("select 1 from CUSTOMERACTIVITIES ")
				.append(" where customer_id = ? ")
				.append((activityId > 0) ? "   and activity_id = ? " : "")
				.append("   and processbusinessunit_id = ? ")
				.append((intBUId > 0) ? "   and internalprocessingbu_id = ? " : "")
				.append((invBUId > 0) ? "   and invoicebusinessunit_id = ? " : "")
				.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custId);
			if (activityId > 0) stmt.setLong(idx++, activityId);
			stmt.setLong(idx++, prBUId);
			if (intBUId > 0) stmt.setLong(idx++, intBUId);
			if (invBUId > 0) stmt.setLong(idx++, invBUId);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * True when another row of the customer for this activity is invoiced by a BU other than
	 * invBUID, leaving out rows of processing BU prBUID unless prBUID is -1. False therefore means
	 * all such rows share invBUID.
	 */
	@Override
	public boolean isInvoicedIntoOneInvBU(long custId, long activityId, long invBUID, long prBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"  select CA.customer_id from CUSTOMERACTIVITIES CA " +
				"   where CA.customer_id = ? " +
				"   and CA.activity_id = ? " +
				"   and CA.invoicebusinessunit_id <> ? ";

			if (prBUID != -1) {
				sqlStatement += " and CA.PROCESSBUSINESSUNIT_ID <> ? ";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, custId);
			stmt.setLong(2, activityId);
			stmt.setLong(3, invBUID);

			if (prBUID != -1) {
				stmt.setLong(4, prBUID);
			}

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Sets the cut-off date to invoiceDate on rows invoiced by currentBU_ID whose cut-off is on or
	 * before invoiceDate, for the listed customers, in chunks of at most 900 IDs per statement.
	 * Unlike most methods here, failures are rethrown as ServerArchipelException carrying the
	 * message.
	 */
	@Override
	public void updateCustomerActivities(ArrayList customersIDs, java.sql.Date invoiceDate, long currentBU_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			if (customersIDs != null && customersIDs.size() > 0) {

				String sqlStatement1 = "update customeractivities cua set cua.cutoffdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"\nwhere cua.invoicebusinessunit_id = ? and cua.cutoffdate <= ? and " + 
					"      cua.customer_id in (? ";

				String sqlStatement = null;

				// Two iterators walk the same list: itVar only counts placeholders for the current
				// chunk and itValue binds the values, so both advance by the same amount per
				// chunk.
				Iterator itVar = customersIDs.iterator();
				java.util.Iterator itValue = customersIDs.iterator();

				// the customer ids are bound in chunks of at most 900 placeholders
				for (int k=0; k<=(customersIDs.size()/900); k++) {
					sqlStatement = sqlStatement1;

					if (itVar.hasNext()) {
						itVar.next();
						// j starts at 1 because sqlStatement1 already ends with the first
						// placeholder.
						int j = 1;

						StringBuilder sb = new StringBuilder(sqlStatement);
						while (itVar.hasNext() && j < 900) {
							itVar.next();
							ABSUtil.concatenateStringsToStringBuilder(sb, (new String[]{",?"}));
							j++;
						}

						ABSUtil.concatenateStringsToStringBuilder(sb, (new String[]{")"}));
						sqlStatement = sb.toString();

						if (logger.isDebugEnabled()) {
							logger.debug("sqlStatement = " + sqlStatement);
						}

						stmt = con.prepareStatement(sqlStatement);
						stmt.setDate(1, invoiceDate);
						stmt.setLong(2, getSysUserID());
						stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(4, currentBU_ID);
						stmt.setDate(5, invoiceDate);

						// The five fixed parameters come first, so customer IDs start at position
						// 6. Each element must be a Long because of the cast.
						int i = 6;
						j = 0;
						while (itValue.hasNext() && j < 900) {
							long customerID = ((Long)itValue.next()).longValue();
							stmt.setLong(i, customerID);
							i++;
							j++;
						}

						stmt.executeUpdate();
						stmt.close();
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long getInvoicedBUForPrintQueueResidentialLabels(long customerID, long processBusinessUnitID)
			throws ServerArchipelException {
    	// Lowest invoice BU among the customer's rows in the processing BU, or -1 when toInt falls
    	// back. The conditions name the qualified columns directly, so no property mapping is
    	// involved.
    	long invoicedBusinessUnitID = -1;
    	String sqlString = " select min(A.INVOICEBUSINESSUNIT_ID) " + 
    					" from CUSTOMERACTIVITIES A " + 
    					" WHERE 1 = 1 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("A.CUSTOMER_ID ", 1, customerID, 9);
		sc.addCondition("A.PROCESSBUSINESSUNIT_ID ", 1, processBusinessUnitID, 9);

		invoicedBusinessUnitID = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

		return invoicedBusinessUnitID;
	}

	/**
	 * Returns a two-element list, the processing BU ID as Long and its code as String, from the
	 * first match, or null when nothing matches.
	 */
	@Override
	public ArrayList getProcessBUCodeForProduct(long customerID, long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			String sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA, " +
					"BUSINESSUNIT BU where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							"and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
							"and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, productID );

			rs = stmt.executeQuery();

			if (rs.next())
			{
				al = new ArrayList(2);
				al.add(0,rs.getLong(1));
				al.add(1,rs.getString(2));
				return al;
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

		return null;
	}

	/**
	 * Returns the processing BU of the first row whose activity is that of the weighing category,
	 * or -1 when none.
	 */
	@Override
	public long getProcessBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try
		{
			stmt = con.prepareStatement("select ca.processbusinessunit_id " +
					"from weighingcategory w, customeractivities ca " +
					"where w.activity_id = ca.activity_id and " +
					"     ca.customer_id = ? and " +
					"     w.weighingcategory_id = ?");

			stmt.setLong(1, customerID );
			stmt.setLong(2, weighingCategoryID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				result = rs.getLong(1);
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

		return result;
	}

	/**
	 * True when any row of the customer is invoiced by a BU other than invBUID.
	 */
	@Override
	public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 from customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custId);
			stmt.setLong(2, invBUID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Returns the customer's flagged row, fully loaded through loadInfo, or null when no row
	 * carries the flag.
	 */
	@Override
	public CustomerActivities getCustomerActivityIncludeNotRelated(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select activity_id, processbusinessunit_id " +
				 " from CUSTOMERACTIVITIES " +
				 " where customer_id = ? and INCLUDENOTACTIVITYRELCHARGES = 'Y'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , customerID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				CustomerActivities customerActivities = new CustomerActivities();
				customerActivities.setCustomer(new Customer(customerID));
				customerActivities.setActivity(new Activity(rs.getLong(1)));
				customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
				loadInfo(customerActivities);
				return customerActivities;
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
		return null;
	}

	/**
	 * Returns a two-element list, internal BU then invoice BU, with codes and descriptions, for
	 * the customer, processing BU and product, or null when nothing matches. A NULL internal BU
	 * yields a BusinessUnit with ID 0, since getLong returns 0 for NULL.
	 */
	@Override
	public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBUID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> al = null;

		try {
			String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUCODE," +
				"(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUDESC," +
				" CA.INVOICEBUSINESSUNIT_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUICODE, " +
				" (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUIDESC " +
				" from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
				" where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
				" PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
				" CA.CUSTOMER_ID = ? and " +
				" CA.PROCESSBUSINESSUNIT_ID = ? and " +
				" P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, processBUID);
			stmt.setLong(3, productID);

			rs = stmt.executeQuery();

			int i =1;

			if (rs.next()) {
				al = new ArrayList<BusinessUnit>(2);
				BusinessUnit bu = new BusinessUnit(rs.getLong(i++));
				bu.setCode(rs.getString(i++));
				bu.setDescription(rs.getString(i++));
				al.add(bu);

				BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
				buInv.setCode(rs.getString(i++));
				buInv.setDescription(rs.getString(i++));				
				al.add(buInv);
				
				return al;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Prefers a row whose processing BU is the session BU (priority 1). Otherwise it takes the
	 * processing BU of a row where the session BU is the internal BU (priority 2). For example, if
	 * the session BU only acts as internal BU for a row processed by BU 4, BU 4 is returned. The
	 * result is loaded through genericLoadInfo, or is null when no row matches.
	 */
	@Override
	public BusinessUnit getProductProcessingBUforInternal(long customerID, long productID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit processingBU = null;
		try {
			String sqlStatement = " SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID " +
				" FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
				" WHERE P.PRODUCTGROUP_ID  = PG.PRODUCTGROUP_ID " +
				"    AND CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
				"    AND CA.CUSTOMER_ID = ? " +
				"    AND CA.PROCESSBUSINESSUNIT_ID = ? " +
				"     AND P.PRODUCT_ID = ? " +

				" UNION " +

				" SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID " +
				"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
				" WHERE P.PRODUCTGROUP_ID  = PG.PRODUCTGROUP_ID " +
				"    AND CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
				"    AND CA.CUSTOMER_ID = ? " +
				"    AND CA.INTERNALPROCESSINGBU_ID = ? " +
				"    AND P.PRODUCT_ID = ? " +
				"ORDER BY PRIORITY ";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(i++, productID);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(i++, productID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				processingBU = new BusinessUnit(rs.getLong(2));
				genericLoadInfo(processingBU);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return processingBU;
	}

	/**
	 * Distinct processing BUs of rows where buID is the processing or internal BU. Returns an
	 * empty list, not null, when nothing matches.
	 */
	@Override
	public ArrayList getAllInternalRelatedBU(long buID, long customerID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();

		try {
			String sqlStatement =
				"SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID " + 
				" FROM CUSTOMERACTIVITIES CA " + 
				" WHERE CA.CUSTOMER_ID = ? AND " +
				" (CA.PROCESSBUSINESSUNIT_ID = ? " + 
				" OR CA.INTERNALPROCESSINGBU_ID = ? )";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			stmt.setLong(3, buID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit buP = new BusinessUnit(rs.getLong(1));
				al.add(buP);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns the first row's cut-off date and invoice BU (as Long) in a two-element list, or null
	 * when the customer has no rows. With several rows, which one comes first is not fixed.
	 */
	@Override
	public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList cutOffDateAndInvoicingBU = null;

		try
		{
			String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
					" from CUSTOMERACTIVITIES " +
					" where CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				cutOffDateAndInvoicingBU = new ArrayList();
				cutOffDateAndInvoicingBU.add(rs.getDate(1));
				cutOffDateAndInvoicingBU.add(Long.valueOf(rs.getLong(2)));
			}
		}
		catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cutOffDateAndInvoicingBU;
	}

	/**
	 * Returns a three-element list of processing, internal and invoice BU, with codes and
	 * descriptions, from the first row where buID is the processing or internal BU, or null when
	 * none. A NULL internal BU yields ID 0.
	 */
	@Override
	public ArrayList getAllBUForGeneralPoolItem(long customerID, long productID, long buID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> al = null;

		try {
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPCODE," +
				"(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) BUPDESC," +

				" CA.INTERNALPROCESSINGBU_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTCODE," +
				"(select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INTERNALPROCESSINGBU_ID) BUINTDESC," +

				" CA.INVOICEBUSINESSUNIT_ID, " +
				"(select B1.CODE from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVCODE, " +
				" (select B1.DESCRIPTION from BUSINESSUNIT B1 where B1.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID) BUINVDESC " +

				" from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
				" where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
				" PG.ACTIVITY_ID = CA.ACTIVITY_ID and " +
				" CA.CUSTOMER_ID = ? and " +
				" (CA.PROCESSBUSINESSUNIT_ID = ? " +
				" OR CA.INTERNALPROCESSINGBU_ID = ?) and " +
				" P.PRODUCT_ID = ? ";


			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			stmt.setLong(3, buID);
			stmt.setLong(4, productID);

			rs = stmt.executeQuery();

			int i =1;

			if (rs.next()) {
				al = new ArrayList<BusinessUnit>(3);
				BusinessUnit buP = new BusinessUnit(rs.getLong(i++));
				buP.setCode(rs.getString(i++));
				buP.setDescription(rs.getString(i++));
				al.add(buP);

				BusinessUnit buInt = new BusinessUnit(rs.getLong(i++));
				buInt.setCode(rs.getString(i++));
				buInt.setDescription(rs.getString(i++));				
				al.add(buInt);

				BusinessUnit buInv = new BusinessUnit(rs.getLong(i++));
				buInv.setCode(rs.getString(i++));
				buInv.setDescription(rs.getString(i++));				
				al.add(buInv);
				
				return al;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Two steps: find the activities of the products on the packing-note lines, then the earliest
	 * cut-off date among the customer's rows for those activities. Returns null when no activity
	 * is found. Each list element must be a PackingNoteLine with a product.
	 */
	@Override
	public Date getMinCutOffDateForPackingNote(ArrayList packingNoteLines, long custID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList activities = new ArrayList();
		try {
			String sqlStatement = new StringBuilder("select a.activity_id\n")
				.append("from product p, productgroup pg, activity a\n")
				.append("where p.productgroup_id = pg.productgroup_id\n")
				.append("and pg.activity_id = a.activity_id\n")
				.append("and p.product_id in (").append(getParams(packingNoteLines.size())).append(")").toString();

			stmt = con.prepareStatement(sqlStatement);

			Iterator it = packingNoteLines.iterator();

			int idx = 1;
			while (it.hasNext()) {
				stmt.setLong(idx++, ((PackingNoteLine)it.next()).getProduct().getID());	
			}

			rs = stmt.executeQuery();

			int i = 1;
			// An activity ID can appear more than once when several products share a group; the
			// repeat does not change the IN list result.
			while (rs.next()) {
				i = 1;
				Long id = Long.valueOf(rs.getLong(i++));
				activities.add(id);
			}

			// The first cursor and statement are closed before the variables are reused for the
			// second query.
			rs.close();
			stmt.close();

			if (activities.size() == 0) {
				return null;
			}

			sqlStatement = new StringBuilder("select min(ca.cutoffdate)\n")
				.append("from customeractivities ca\n")
				.append("where ca.customer_id = ? \n")
				.append("and ca.activity_id in (").append(getParams(activities.size())).append(")").toString();

			stmt = con.prepareStatement(sqlStatement);

			Iterator it2 = activities.iterator();

			idx = 1;

			stmt.setLong(idx++, custID);

			while (it2.hasNext()) {
				stmt.setLong(idx++, ((Long)it2.next()).longValue());
			}

			rs = stmt.executeQuery();

			i = 1;

			if (rs.next()) {
				return rs.getDate(i);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Distinct processing BUs linking the customer to product-list entries active on the given
	 * date (dateactive on or before it, dateinactive after it), with soil count method 1 or 3 and
	 * no straight even exchange. Returns an empty list when nothing matches.
	 */
	@Override
	public ArrayList getAllProcessingBUForCustomerSoiledPLPC(Date date, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();
		try {
			String sqlStatement =
				"   select distinct ca.processbusinessunit_id\n" +
				"    from productlistpercustomer plpc,\n" +
				"         product                p,\n" +
				"         productgroup           pg,\n" +
				"         customeractivities     ca,\n" +
				"         customer               c\n" +
				"   where plpc.product_id = p.product_id\n" +
				"     and p.productgroup_id = pg.productgroup_id\n" +
				"     and plpc.customer_id = ca.customer_id\n" +
				"     and pg.activity_id = ca.activity_id\n" +
				"     and c.customer_id = ca.customer_id\n" +
				"     and plpc.dateactive <= ?\n" +
				"     and plpc.dateinactive > ?\n" +
				"     and plpc.soilcountmethod in (1, 3)\n" +
				"     and plpc.straightevenexchange = 'N'\n" +
				"     and c.customer_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setDate(2, date);
			stmt.setLong(3, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit buP = new BusinessUnit(rs.getLong(1));
				al.add(buP);
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			DbUtils.close(stmt);
		}

		return al;
	}

	/**
	 * Returns the customer's processing BU in the plant whose code sorts first, loaded through
	 * genericLoad, or null when none.
	 */
	@Override
	public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select ca.processbusinessunit_id,\n" + 
				"       bu.code\n" + 
				"  from customeractivities ca, businessunit bu\n" + 
				" where ca.processbusinessunit_id = bu.businessunit_id\n" + 
				" and bu.plant_id = ?\n"+
				" and ca.customer_id = ?\n" + 
				" order by bu.code asc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			BusinessUnit bu = new BusinessUnit(rs.getLong(1));
			genericLoad(bu);

			return bu;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	

		return null;
	}

	/**
	 * Returns the default plant department of the lowest plant ID among the internal BUs for the
	 * product's activity and customer. When there is none, the subquery yields NULL, no department
	 * matches, and the result is null.
	 */
	@Override
	public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select pd.plantdepartment_id\n" +
				"  from plantdepartment pd\n" +
				" where pd.defaultplantdepartment = 'Y'\n" +
				"   and pd.plant_id = ( select min(bu.plant_id)\n" + 
				"                        from product            p,\n" + 
				"                             productgroup       pg,\n" + 
				"                             customeractivities ca,\n" + 
				"                             customer           c,\n" + 
				"                             businessunit       bu\n" + 
				"                       where p.productgroup_id = pg.productgroup_id\n" + 
				"                         and pg.activity_id = ca.activity_id\n" + 
				"                         and c.customer_id = ca.customer_id\n" + 
				"                         and ca.internalprocessingbu_id = bu.businessunit_id\n" + 
				"                         and p.product_id = ?\n" + 
				"                         and c.customer_id = ? )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , productID);
			stmt.setLong(2 , customerID );
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(1));
			return plantDepartment;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * True when at least one row matches the customer, the processing BU and the internal BU.
	 * toInt falls back to 0, which gives false.
	 */
	@Override
	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID)
			throws ServerArchipelException {
		long count = 0L;
		String sqlString = 
		" select count(1) from customeractivities ca \n" +
		", customer c\n" + 
		"where c.customer_id=ca.customer_id\n" ;

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("c.customer_id", 1, customerID, 9);

		sc.addCondition("ca.processbusinessunit_id", 1, processbusinessunitID, 9);

		sc.addCondition("ca.internalprocessingbu_id", 1, internalprocessingbuID, 9);
		count = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);

		if (count > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Plants of the processing BUs tied to the product-list entry. The session BU's plant is
	 * returned when it is among them, otherwise the first plant returned, and -1 when there are
	 * none.
	 */
	@Override
	public long getPlantIDForProcessingBUForPLPC(long plpcID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
				"select p.plant_id \n" + 
				"  from plant p, businessunit bu \n" + 
				" where bu.plant_id = p.plant_id \n" + 
				"   and bu.businessunit_id in \n" + 
				"       (select ca.processbusinessunit_id \n" + 
				"          from productlistpercustomer plpc, \n" + 
				"               product                p, \n" + 
				"               productgroup           pg, \n" + 
				"               customeractivities     ca \n" + 
				"         where plpc.productlistpercustomer_id = ? \n" + 
				"           and plpc.product_id = p.product_id \n" + 
				"           and p.productgroup_id = pg.productgroup_id \n" + 
				"           and plpc.customer_id = ca.customer_id \n" + 
				"           and pg.activity_id = ca.activity_id) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , plpcID);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			while(rs.next()) {
				al.add(rs.getLong(1));
			}

			if(al.size() > 0) {
				if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID())){
					return getSession().getCurrentBusinessUnit().getPlant().getID();
				} 
				return ((Long)al.get(0)).longValue();
			}
			return -1L;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1L;
	}

	/**
	 * Same choice as for a product-list entry, over every processing BU of the customer: the
	 * session plant when present, else the first plant, else -1.
	 */
	@Override
	public long getPlantIDForProcessingBUForCustomer(long customerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
				"select p.plant_id \n" + 
				"  from plant p, businessunit bu \n" + 
				" where bu.plant_id = p.plant_id \n" + 
				"   and bu.businessunit_id in \n" + 
				"       (select ca.processbusinessunit_id \n" + 
				"          from customeractivities ca \n" + 
				"         where ca.customer_id = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , customerID);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			while(rs.next()) {
				al.add(rs.getLong(1));
			}

			if(al.size() > 0) {
				if(al.contains(getSession().getCurrentBusinessUnit().getPlant().getID())){
					return getSession().getCurrentBusinessUnit().getPlant().getID();
				} 
				return ((Long)al.get(0)).longValue();
			}
			return -1L;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1L;
	}

	/**
	 * Of the processing BUs used with oldActivityID by customers of the product group who lack
	 * newActivityID, counts those offering newActivityID in BUSINESSUNITACTIVITIES and compares
	 * that with the count of all of them. For example, three such BUs with two offering the new
	 * activity give false. Both counts 0 give true.
	 */
	@Override
	public boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long bu_That_Have_Activty = -1;
		long existing_BU = -2;

		try {
			String sqlStatement = 
				"SELECT COUNT(DISTINCT A.BUSINESSUNIT_ID) BU_That_Have_Activty\n" + 
				"  FROM (SELECT BUA.BUSINESSUNIT_ID\n" + 
				"          FROM BUSINESSUNITACTIVITIES BUA\n" + 
				"         WHERE BUA.ACTIVITY_ID = ?\n" + 
				"           AND BUA.BUSINESSUNIT_ID IN\n" + 
				"               (SELECT DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID PROCESSBU_ID\n" + 
				"                  FROM CUSTOMERACTIVITIES CA_OLD\n" + 
				"                 WHERE CA_OLD.CUSTOMER_ID IN\n" + 
				"                       (SELECT PGPC.CUSTOMER_ID\n" + 
				"                          FROM PRODUCTGROUPPERCUSTOMER PGPC\n" + 
				"                         WHERE PGPC.PRODUCTGROUP_ID = ?\n" + 
				"                           AND PGPC.CUSTOMER_ID NOT IN\n" + 
				"                               (SELECT CA_NEW.CUSTOMER_ID\n" + 
				"                                  FROM CUSTOMERACTIVITIES CA_NEW\n" + 
				"                                 WHERE CA_NEW.ACTIVITY_ID = ?))\n" + 
				"                   AND CA_OLD.ACTIVITY_ID = ?)) A";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , newActivityID);
			stmt.setLong(2 , productGroupID);
			stmt.setLong(3 , newActivityID);
			stmt.setLong(4 , oldActivityID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				bu_That_Have_Activty = rs.getLong(1);
			}

			sqlStatement = 
				"SELECT count(DISTINCT CA_OLD.PROCESSBUSINESSUNIT_ID) PROCESSBU_ID\n" + 
				"          FROM CUSTOMERACTIVITIES CA_OLD\n" + 
				"         WHERE CA_OLD.CUSTOMER_ID IN\n" + 
				"               (SELECT PGPC.CUSTOMER_ID\n" + 
				"                  FROM PRODUCTGROUPPERCUSTOMER PGPC\n" + 
				"                 WHERE PGPC.PRODUCTGROUP_ID = ?\n" + 
				"                   AND PGPC.CUSTOMER_ID NOT IN\n" + 
				"                       (SELECT CA_NEW.CUSTOMER_ID\n" + 
				"                          FROM CUSTOMERACTIVITIES CA_NEW\n" + 
				"                         WHERE CA_NEW.ACTIVITY_ID = ?))\n" + 
				"           AND CA_OLD.ACTIVITY_ID = ?";

			// The first cursor is closed before the statement variable is reused for the second
			// count.
			DbUtils.close(rs, stmt);

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , productGroupID);
			stmt.setLong(2 , newActivityID);
			stmt.setLong(3 , oldActivityID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				existing_BU = rs.getLong(1);
			}

			if(bu_That_Have_Activty != existing_BU) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Moves the rent BU from oldProcessingBU to newProcessingBU on the customer's product-list
	 * entries and residential rents whose product belongs to an activity group. Both updates run
	 * in the current transaction, so they commit or roll back with the caller.
	 */
	@Override
	public void updateRentBusinessUnit(long newProcessingBU, long customerID, long activityID, long oldProcessingBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
				"update productlistpercustomer plpc\n" +
				"   set plpc.rentbusinessunit_id = ? \n" +
				" where plpc.productlistpercustomer_id in\n" +
				"       (select plpc.productlistpercustomer_id\n" +
				"          from product pro, productgroup pg\n" +
				"         where pro.productgroup_id = pg.productgroup_id\n" +
				"           and pro.product_id = plpc.product_id\n" +
				"           and plpc.customer_id= ?\n" +
				"           and pg.activity_id = ?\n" +
				"           and plpc.rentbusinessunit_id = ? \n" +
				"        )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, newProcessingBU);
			stmt.setLong(2, customerID);
			stmt.setLong(3, activityID);
			stmt.setLong(4, oldProcessingBU);

			stmt.executeUpdate();
			stmt.close();

			sqlStatement = 
				"update residentialrent rr\n" +
				"   set rr.businessunit_id = ?\n" +
				" where rr.residentialrent_id in\n" +
				"       (select rr.residentialrent_id\n" +
				"          from product pro, productgroup pg\n" +
				"         where pro.productgroup_id = pg.productgroup_id\n" +
				"           and pro.product_id = rr.product_id\n" +
				"           and rr.customer_id = ?\n" +
				"           and pg.activity_id = ?\n" +
				"           and rr.businessunit_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, newProcessingBU);
			stmt.setLong(2, customerID);
			stmt.setLong(3, activityID);
			stmt.setLong(4, oldProcessingBU);

			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the processing BU only when exactly one row matches the customer and the product's
	 * activity. Zero or several matches give -1.
	 */
	@Override
	public long getCustActivityBURentForCustomerAndProduct(long customerID
			, long productID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
				"select ca.processbusinessunit_id \n" +
				"  from customeractivities ca, productgroup pg, product p \n" +
				" where ca.activity_id = pg.activity_id\n" +
				"   and pg.productgroup_id = p.productgroup_id \n" +
				"   and ca.customer_id = ? \n" +
				"   and p.product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , customerID);
			stmt.setLong(2 , productID);

			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			while(rs.next()) {
				al.add(rs.getLong(1));
			}

			if(al.size() == 1) {
				return ((Long)al.get(0)).longValue();
			}

			return -1L;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1L;
	}

	/**
	 * Like getProcessBUForPWBProduct, but resolves the internal BU of the lowest type-5 product
	 * through getInternalBUForProduct, and returns null when there is no such product.
	 */
	@Override
	public BusinessUnit getInternalProcessBUForPWBProduct(long customerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long productID = -1L;
		try	{
			String sqlStatement = 
				"select MIN(p.product_id) \n" + 
				"from productlistpercustomer plpc, product p \n" + 
				"where plpc.product_id = p.product_id \n" + 
				"      and p.typeofmerchandise = ? \n" + 
				"      and plpc.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt( 1 , 5 );
			stmt.setLong( 2 , customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				productID = rs.getLong(1);
				if(rs.wasNull()) {
					productID = -1;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			productID = -1;
		} finally {
			DbUtils.close(rs, stmt);
		}

		if (productID < 0) {
			return null;
		}

		return getInternalBUForProduct(customerID, productID);
	}

	/**
	 * Earliest cut-off date among the customer's rows for the product's activity. When none match,
	 * COALESCE returns the database's current date, so a non-null date comes back unless the query
	 * fails.
	 */
	@Override
	public java.sql.Date getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList cutOffDateAndInvoicingBU = null;

		try
		{
			String sqlStatement = 
				" select coalesce(min(ca.cutoffdate), sysdate) " +
				" from customer c, customeractivities ca, product p, productgroup pg " +
				" where p.productgroup_id = pg.productgroup_id " + 
				" and pg.activity_id = ca.activity_id " + 
				" and ca.customer_id = c.customer_id " + 
				" and p.product_id = ? " +
				" and c.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1 , productID);
			stmt.setLong(2 , customerID );
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getDate(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Distinct processing BUs, each with its plant, of the customer's rows for activities that
	 * have products of typeofmerchandise 5, ordered by BU code. Returns an empty list on no match
	 * or failure.
	 */
	@Override
	public ArrayList<BusinessUnit> getCustomerActivitiesBUsForResidential (long customerID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BusinessUnit> al = new ArrayList<BusinessUnit>();

		try	{
			String sqlStatement =
				"SELECT DISTINCT CA.PROCESSBUSINESSUNIT_ID, BU.PLANT_ID, BU.CODE " +
				"                          FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT BU " +
				"                       WHERE CA.CUSTOMER_ID = ? " +
				"                            AND CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
				"                            AND CA.ACTIVITY_ID IN (SELECT DISTINCT PG.ACTIVITY_ID " +
				"                                                      FROM PRODUCTGROUP PG, PRODUCT P " +
				"                                                    WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
				"                                                        AND P.TYPEOFMERCHANDISE = ?) " +
				"                            ORDER BY BU.CODE";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1 , customerID);
			stmt.setInt( 2 , 5 );
			rs = stmt.executeQuery();

			while (rs.next())	{
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setPlant(new Plant(rs.getLong(2)));
				al.add(bu);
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
		return al;
	}

	/**
	 * Inserts, in one INSERT ... SELECT, a row for the destination product's activity when the
	 * customer has none for that activity in any BU. The customer's default BU, default invoice BU
	 * and frequency are used, with final invoice 'N'. Columns left out, including the include
	 * flag, get the table defaults, and the before-create hook is not run. SQL errors are thrown
	 * to the caller.
	 */
	@Override
	public void createCustomerActivitiesForDestinationPLPC(ProductListPerCustomer destPlpc, long systemUserID) throws SQLException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmtInsertCA = null;
		try {
			stmtInsertCA = conn.prepareStatement(
				"insert into customeractivities (customer_id, activity_id, processbusinessunit_id, invoicebusinessunit_id," +
				"                                 finalinvoicecreated, INVOICEFREQUENCY_ID, systemuser_id, timestamp) " +
				"select distinct c.customer_id, pgd.activity_id, c.DEFAULTBUSINESSUNIT_ID, c.DEFAULTINVOICEBUSINESSUNIT_ID,  'N', " +
				"c.INVOICEFREQUENCY_ID, ?, ? " +
				"  from product p, productgroup pgd, customer c " +
				"  where p.product_id = ? and " +
				"        p.productgroup_id = pgd.productgroup_id and " +
				"        c.customer_id = ? and " +
				"        not exists (select cad.customer_id from customeractivities cad " +
				"                    where cad.activity_id = pgd.activity_id and " +
				"                           cad.customer_id = c.customer_id)"
			);

			// insert the missing customer activities
			stmtInsertCA.setLong(1, systemUserID);
			stmtInsertCA.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmtInsertCA.setLong(3, destPlpc.getProduct().getID());
			stmtInsertCA.setLong(4, destPlpc.getCustomer().getID());
			stmtInsertCA.executeUpdate();
		} finally {
			if (stmtInsertCA != null)
				stmtInsertCA.close();
		}
	}

	/**
	 * Returns the rows invoiced by buId with a cut-off date on or before the close date, with
	 * customer number, name and activity code filled in. Returns null, not an empty list, when
	 * nothing matches or the query fails.
	 */
	@Override
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(
		long buId, java.sql.Date invoicePeriodCloseDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<CustomerActivities> custActiv = new ArrayList<>();
		try {
			String sqlStatement =
				"select CA.CUSTOMER_ID, \n" + 
				"       C.CUSTOMERNUMBER, \n" + 
				"       C.NAME, \n" + 
				"       CA.ACTIVITY_ID, \n" + 
				"       A.CODE, \n" + 
				"       CA.CUTOFFDATE, \n" + 
				"       CA.PROCESSBUSINESSUNIT_ID \n" + 
				"  from CUSTOMERACTIVITIES CA, CUSTOMER C, ACTIVITY A \n" + 
				" where CA.INVOICEBUSINESSUNIT_ID = ?\n" +
				"   and CA.CUTOFFDATE <= ? \n" +
				"   and CA.CUSTOMER_ID = C.CUSTOMER_ID \n" + 
				"   and CA.ACTIVITY_ID = A.ACTIVITY_ID";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, buId);
			stmt.setDate(index++, invoicePeriodCloseDate);

			rs = stmt.executeQuery();

			if (rs.next()) {
				do {
					CustomerActivities ca = new CustomerActivities();

					Customer c = new Customer(rs.getLong(1));
					c.setNumber(rs.getLong(2));
					c.setName(rs.getString(3));
					ca.setCustomer(c);

					Activity a = new Activity(rs.getLong(4));
					a.setCode(rs.getString(5));
					ca.setActivity(a);

					ca.setCutOffDate(rs.getDate(6));

					ca.setProcessBusinessUnit(new BusinessUnit(rs.getLong(7)));
					// The invoice BU is taken from the argument, since every row matched it.
					ca.setInvoiceBusinessUnit(new BusinessUnit(buId));
					custActiv.add(ca);
				} while(rs.next());

				return custActiv;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * True when at least one row invoiced by buId has a cut-off date on or before the close date.
	 */
	@Override
	public boolean areThereCustomerActivitiesNotInvoced(
		long buId, java.sql.Date invoicePeriodCloseDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
				"SELECT COUNT(1) " + 
				"FROM CUSTOMERACTIVITIES CA " +
				"WHERE CA.INVOICEBUSINESSUNIT_ID = ? " +
				"AND CA.CUTOFFDATE <= ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, buId);
			stmt.setDate(index++, invoicePeriodCloseDate);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return rs.getLong(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Moves every non-null cut-off date earlier than date up to date for rows invoiced by buID.
	 * The user ID comes from the session's system user profile. The statement is closed by
	 * try-with-resources, and only SQLException goes to the handler.
	 */
	@Override
	public void updateCutOffDateForCustomerActivities(Date date, long buID) throws ServerArchipelException {
		final String sql =
			"UPDATE CUSTOMERACTIVITIES CA\r\n" + 
			"   SET CA.CUTOFFDATE    = ?,\r\n" + 
			"       CA.SYSTEMUSER_ID = ?,\r\n" + 
			"       CA.TIMESTAMP     = ?\r\n" + 
			" WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + 
			"   AND CA.CUTOFFDATE IS NOT NULL\r\n" + 
			"   AND CA.CUTOFFDATE < ?";

		try {
			final Connection con = Transaction.getConnection();

			try (final PreparedStatement stmt = con.prepareStatement(sql)) {
				int index = 1;
				stmt.setDate(index++, date);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
				stmt.setLong(index++, buID);
				stmt.setDate(index++, date);

				stmt.executeUpdate();
			}
		} catch (final SQLException exc) {
			ExceptionHandlerServer.handle(exc);
		}
	}

	/**
	 * Earliest non-null cut-off date among rows invoiced by the session BU, converted by
	 * ABSUtil.fromDateToLong. Returns -999 when the query yields no row or fails.
	 */
	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sql =
			"SELECT MIN(CA.CUTOFFDATE)\r\n" + 
			"  FROM CUSTOMERACTIVITIES CA\r\n" + 
			" WHERE CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + 
			"   AND CA.CUTOFFDATE IS NOT NULL";
		try {
			stmt = con.prepareStatement(sql);

			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return -999L;
			}

			return ABSUtil.fromDateToLong(rs.getDate(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -999L;
	}

	/**
	 * Returns the processing BU with its plant, the internal BU and the invoice BU of the first
	 * row for the weighing category's activity, or null when none. A NULL internal BU yields ID 0.
	 */
	@Override
	public CustomerActivities getCustomerActivityForWeighingCategory(long customerID, long weighingCategoryID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select CA.PROCESSBUSINESSUNIT_ID, " + 
				"				(select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID), " +
				"				CA.INTERNALPROCESSINGBU_ID, " +
				"				CA.INVOICEBUSINESSUNIT_ID " +
				"  from WEIGHINGCATEGORY W, CUSTOMERACTIVITIES CA " +
				" where W.ACTIVITY_ID = CA.ACTIVITY_ID " +
				"   and CA.CUSTOMER_ID = ? " +
				"   and W.WEIGHINGCATEGORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, weighingCategoryID);
			int idx = 1;

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			idx = 1;
			CustomerActivities customerActivities = new CustomerActivities();
			customerActivities.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
			customerActivities.setInternalProcessingBU(new BusinessUnit(rs.getLong(idx++)));
			customerActivities.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			return customerActivities;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * True when any row of the customer carries the include flag.
	 */
	@Override
	public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql =
		" select * from customeractivities ca \n" +
		"where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y' \n";

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Sets the flag on the customer's rows for the activity, in every processing BU, only if no
	 * row of the customer carries it yet. For example, when activity 5 is already flagged, a call
	 * for activity 6 changes nothing.
	 */
	@Override
	public void setIncludeNotActivityRelCharges(long customerID, long activityID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
				"update CUSTOMERACTIVITIES " +
				"set includenotactivityrelcharges = 'Y', SYSTEMUSER_ID = ?, " +
				" TIMESTAMP = ? " +
				"where CUSTOMER_ID = ? and ACTIVITY_ID = ? " +
				" and not exists (select 1 from CUSTOMERACTIVITIES ca\r\n" + 
				" where ca.customer_id = ? and ca.includenotactivityrelcharges = 'Y')";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, activityID);
			stmt.setLong(index++, customerID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Distinct processing BUs of the customer, or null, not an empty list, when there are none or
	 * the query fails.
	 */
	@Override
	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BusinessUnit> al = null;
		try {
			String sqlStatement = 
				"select distinct CA.PROCESSBUSINESSUNIT_ID\n" +
				"  from CUSTOMERACTIVITIES CA\n" +
				" where CA.CUSTOMER_ID = ?";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				if (al == null) {
					al = new ArrayList<BusinessUnit>();
				}
				al.add(new BusinessUnit(Long.valueOf(rs.getLong(1)).longValue()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}

		return al;
	}
}
