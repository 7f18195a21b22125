/*
 * Maps WorkOrderReferenceNumber objects to rows of the WOREFERENCENUMBER table and lists the work
 * orders that use a given reference. The constructor hands the inherited delegate the SQL for
 * insert, update, delete, single load and row lock. Create and store both go through
 * createOrStore, which binds fields in the column order those strings fix, and loadInfo reads a
 * row back in that same order. After a create or store, and in loadDetails, the attached
 * reference-customer list is saved or loaded by the parent ID. The list queries build their SQL,
 * bind parameters by position and pass any failure to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderReferenceCustomer;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOInUseByWorkOrder;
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

@Repository
public final class PDWorkOrderReferenceNumber extends PersistenceDelegate<WorkOrderReferenceNumber> implements IPDWorkOrderReferenceNumber {


    /**
     * Fills the inherited statement fields with this table's SQL, so the positional binds in
     * createOrStore and loadInfo must keep matching these strings.
     */
    public PDWorkOrderReferenceNumber(){
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		int index = 1;

		try{
			String sqlStatement = getSQLSelectAll();

			// Add filter criteria (optional).
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base query ends in "where 0=0", so an optional filter can be joined with AND
				// without checking whether a WHERE clause already exists.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Set bind variables, if any.
			if (sqlWhere != null) {
				// Binding runs only when a WHERE fragment was built, because the base query has no
				// placeholders of its own.
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list still grows for every row
			// read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(index++);
				WorkOrderReferenceNumber woreferencenumber = new WorkOrderReferenceNumber(id);
				woreferencenumber.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				woreferencenumber.setReferenceNumber(rs.getLong(index++));
				woreferencenumber.setDescription(rs.getString(index++));
				woreferencenumber.setDateInactive(rs.getDate(index++));
				woreferencenumber.setSystemUserID(rs.getLong(index++));
				woreferencenumber.setTimestamp(rs.getTimestamp(index++));
				al.add(woreferencenumber);
				// Resets the column counter so the next row is read again from column 1 through
				// column 7.
				index=1;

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

		return al;
	}
		
	@Override
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // A customer value of -1, or any value not above zero, leaves out the join to
        // woreferencecustomer and its customer condition.
        long customerID = -1;
        boolean filterDateInactive = false;
        boolean filterForExpectedDate = false;

        if(sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("wc.customer_id");
            if (co != null) {
                customerID = ((Long) co.value).longValue();
            }

            // Only the presence of the dateinactive and expectedcompletedate conditions matters;
            // their values are ignored, and both dates are compared with the current date.
            co = sc.getConditionForField("dateinactive");
            if (co != null) {
                filterDateInactive = true;
            }

            co = sc.getConditionForField("expectedcompletedate");
            if (co != null) {
                filterForExpectedDate = true;
            }
        }

        int index = 1;

        try {
            // The expected-date filter is added only inside the customer branch, because the wc
            // alias exists only when that join is present. Example: customer 42 with both filters
            // binds today at 1, 42 at 2 and today at 3; without dateinactive, 42 goes to 1 and
            // today to 2.
            String sqlStatement = "select w.woreferencenumber_id, w.referencenumber, w.description\n" +
                                    "  from woreferencenumber w\n" + (customerID > 0 ? "  , woreferencecustomer wc\n" : "") +
                                    "   where 1=1 \n" +
                                    (filterDateInactive ? " and (w.dateinactive is null or w.dateinactive > ?)\n" : "") +
                                    (customerID > 0 ? "   and w.woreferencenumber_id = wc.woreferencenumber_id and wc.customer_id = ?\n" +
                                (filterForExpectedDate ? "and (wc.expectedcompletedate is null or wc.expectedcompletedate > ? )" : "") : "");

            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // Set bind variables, if any.
            if (filterDateInactive) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            if (customerID > 0) {
                stmt.setLong(index++, customerID);
            }
            if(customerID > 0 && filterForExpectedDate){
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Only three columns are selected, so business unit, inactive date, user and
                // timestamp stay unset on these combo entries.
                index=2;
                WorkOrderReferenceNumber woreferencenumber = new WorkOrderReferenceNumber(id);
                woreferencenumber.setReferenceNumber(rs.getLong(index++));
                woreferencenumber.setDescription(rs.getString(index++));
                al.add(woreferencenumber);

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

        return al;
    }

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderReferenceNumber po) throws Exception {
		int index = 1;
		WorkOrderReferenceNumber woreferencenumber = po;
		ResultSet rs = null;
		try {
			// The ID is both the single bind value and column 1, so reading starts at column 2.
			stmt.setLong(1, woreferencenumber.getID());
			rs = stmt.executeQuery();
			if(!rs.next()) {
				// A missing row becomes an SQLException carrying the NO_DATA_FOUND code, so
				// callers can tell it apart from other SQL errors.
				throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			index = 2;
			woreferencenumber.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			woreferencenumber.setReferenceNumber(rs.getLong(index++));
			woreferencenumber.setDescription(rs.getString(index++));
			woreferencenumber.setDateInactive(rs.getDate(index++));
			woreferencenumber.setSystemUserID(rs.getLong(index++));
			woreferencenumber.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}

	}

	@Override
	public void loadDetails(WorkOrderReferenceNumber po) throws ServerArchipelException {
		WorkOrderReferenceNumber woreferencenumber = po;

		if (woreferencenumber.getBusinessUnit() != null) {
			genericLoadInfo(woreferencenumber.getBusinessUnit());
		}

		// The customer list is loaded by this reference's ID and replaces whatever list the object
		// held before.
		woreferencenumber.setAllWorkOrderRefereceCustomers(genericLoadAll(woreferencenumber.getID(), WorkOrderReferenceCustomer.class));
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		WorkOrderReferenceNumber woreferencenumber = (WorkOrderReferenceNumber)po;

		// On create the new ID is drawn first and bound at position 1, matching the ID-first
		// column list of the insert; on store, position 1 is the business unit.
		if(createOperation){
			try {
				id = getTableNextID(Transaction.getConnection(), "WOREFERENCENUMBER");
			} catch (Exception ex) {
				// Any failure while drawing the next ID is replaced by an SQLException with a
				// localized message, so the original cause is not passed on.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			woreferencenumber.setID(id);
			stmt.setLong(index++, woreferencenumber.getID());
		}

		stmt.setLong(index++, woreferencenumber.getBusinessUnit().getID());
		stmt.setLong(index++, woreferencenumber.getReferenceNumber());
		stmt.setString(index++, woreferencenumber.getDescription());
		stmt.setDate(index++, woreferencenumber.getDateInactive());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current server time, not the value held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if(!createOperation) {
			// On update the ID goes last, as the seventh bind, matching the WHERE clause. Example:
			// a store binds six SET values at 1 to 6 and the ID at 7.
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no row signals NO_DATA_FOUND; a create returns the new ID, while
		// a store always returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("","",  ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderReferenceNumber po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderReferenceNumber po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(WorkOrderReferenceNumber obj) throws ServerArchipelException {
		WorkOrderReferenceNumber woreferencenumber = obj;

		if (woreferencenumber.getAllWorkOrderRefereceCustomers() != null) {
			genericStoreAll(woreferencenumber.getID(), woreferencenumber.getAllWorkOrderRefereceCustomers());
		}

	}

	@Override
	protected void actionsAfterStorePO(WorkOrderReferenceNumber obj) throws ServerArchipelException {
		WorkOrderReferenceNumber woreferencenumber = obj;

		if (woreferencenumber.getAllWorkOrderRefereceCustomers() != null) {
			genericStoreAll(woreferencenumber.getID(), woreferencenumber.getAllWorkOrderRefereceCustomers());
		}
	}

/** sql functions
*
*
*/

		private static String getSQLSelectAll(){
			return " select WOREFERENCENUMBER_ID, BUSINESSUNIT_ID, REFERENCENUMBER, DESCRIPTION, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP  from WOREFERENCENUMBER  where 0=0";
		}

		private static String getSQLSelectOneRecord(){
			return " select WOREFERENCENUMBER_ID, BUSINESSUNIT_ID, REFERENCENUMBER, DESCRIPTION, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP  from WOREFERENCENUMBER  where WOREFERENCENUMBER_ID = ? ";
		}

		private static String getSQLInsert(){
			// getParams(7) supplies one placeholder for each of the seven listed columns, in the
			// order that createOrStore binds them.
			return " insert into WOREFERENCENUMBER  (WOREFERENCENUMBER_ID, BUSINESSUNIT_ID, REFERENCENUMBER, DESCRIPTION, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP )  values ( "+ getParams(7) +" )";
		}

		private static String getSQLUpdate(){
			return " update WOREFERENCENUMBER  set  BUSINESSUNIT_ID = ?, REFERENCENUMBER = ?, DESCRIPTION = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WOREFERENCENUMBER_ID = ? ";
		}

		private static String getSQLDelete(){
			return " delete from WOREFERENCENUMBER where WOREFERENCENUMBER_ID = ? ";
		}

		private static String getLockAndGetUpdateInfo() {
			// The FOR UPDATE clause locks the row for the rest of the transaction while the stored
			// user and timestamp are read.
			return " select SYSTEMUSER_ID, TIMESTAMP from WOREFERENCENUMBER where WOREFERENCENUMBER_ID = ? for update ";
		}

	@Override
	public String getDBColumnByProperty(String property) {
		// Comparing on coalesce(DATEINACTIVE, SYSDATE) treats a missing inactive date as the
		// current database date. Properties not listed here return null.
		if(property.equalsIgnoreCase("dateinactive")){
			return "coalesce(DATEINACTIVE, SYSDATE)";
		}

		if (property.equalsIgnoreCase("businessunit_id")) {
			return "BUSINESSUNIT_ID";
		}

		return null;
	}

	@Override
	public ArrayList getAllInUseByWorkOrders(long woReferenceID, boolean showOnlyInProgress) throws ServerArchipelException{
		ArrayList result = new ArrayList();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int index = 1;

		try{
			// The work order is left-joined to the wearer data, so orders without a wearer
			// employment still appear, with empty wearer columns.
			String sqlStatement = "SELECT wo.workordernumber,\n"
							+"       c.customer_id,\n"
							+"       c.customernumber,\n"
							+"       c.name,\n"
							+"       w.wearernumber,\n"
							+"       w.fullname,\n"
							+"       (select description\n"
							+"          from status_desc sd\n"
							+"         where sd.status_id = wo.status_id\n"
							+"           and sd.language_id = ?),\n"
							+"       wo.neededdate,\n"
							+"       wo.expectedcompletedate\n"
							+"  FROM workorder wo LEFT OUTER JOIN (weareremployment we JOIN wearer w ON we.wearer_id = w.wearer_id) ON wo.weareremployment_link_id = we.weareremployment_id, customer c\n"
							+" WHERE wo.customer_link_id = c.customer_id\n"
							+"   AND wo.woreferencenumber_id = ?";

			// The two excluded statuses are looked up as the "WO" status codes "30" and "40" for
			// the session locale and bound after the reference ID.
			if (showOnlyInProgress) {
				sqlStatement += "   AND wo.status_id NOT IN (?, ?)";
			}

			stmt = con.prepareStatement(sqlStatement);

			index = 1;

			//currentLanguageID
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			//wo reference id
			stmt.setLong(index++, woReferenceID);

			if (showOnlyInProgress) {
				// work order statuses excluded from the result
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOInUseByWorkOrder dto = new DTOInUseByWorkOrder();

				index =1;
				dto.setWorkOrderNumber(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				// For a work order without a wearer, getInt returns 0 and getString returns null
				// under JDBC.
				dto.setWearerNumber(rs.getInt(index++));
				dto.setWearerName(rs.getString(index++));
				dto.setWorkOrderStatusDescription(rs.getString(index++));
				dto.setWorkOrderRequestedDate(rs.getDate(index++));
				dto.setWorkOrderExpectedFulfillmentDate(rs.getDate(index++));

				result.add(dto);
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
		return result;
	}
}
