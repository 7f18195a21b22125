/*
 * Maps rows of CUSTOMERINVLINETYPETOGDEF, which link a customer and an invoice line type to a
 * turnover group with a percentage, to CustomerInvLineTypeTogDef objects and back. The constructor
 * stores fixed insert, update, delete and single-row SQL in inherited fields. create and store
 * share one binder whose parameter order follows those strings, and loadInfo reads the single-row
 * select. getCollection builds a joined query per call for lists filtered by SelectionCriteria,
 * and getCustomerProductTogForInvoiceLine splits an amount across the customer's turnover groups
 * by percentage.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerInvLineTypeTogDef extends PersistenceDelegate<CustomerInvLineTypeTogDef> implements IPDCustomerInvLineTypeTogDef {

	/**
	 * Only these four statements are fixed here; the select-all text is built on each call in
	 * getCollection because it embeds the session's current language.
	 */
	public PDCustomerInvLineTypeTogDef() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The connection comes from Transaction and is not closed here; only the result set and
		// statement are closed in finally.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// getSQLSelectAll already ends with a where clause joining A to B, so criteria are
			// appended with AND, and variables are bound only when a criteria clause exists.
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size serves only as the list's initial capacity.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Column 1 is CUSTOMER_ID, so each object's ID is the customer id, and the index
				// then steps past that column.
				long id = rs.getLong(1);
				int index = 1;
				// skip the customer id column
				index++;
				CustomerInvLineTypeTogDef customerinvlinetypetogdef = new CustomerInvLineTypeTogDef(id);
				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) customerinvlinetypetogdef.setTurnoverGroup(null);
				else customerinvlinetypetogdef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				long invoiceLineTypeID = rs.getLong(index++);
				if (rs.wasNull()) customerinvlinetypetogdef.setInvoiceLineType(null);
				else customerinvlinetypetogdef.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
				customerinvlinetypetogdef.setPercentage(rs.getDouble(index++));
				customerinvlinetypetogdef.setSystemUserID(rs.getLong(index++));
				customerinvlinetypetogdef.setTimestamp(rs.getTimestamp(index++));
				// Columns 7 and 8 hold the turnover group's code and its description from the
				// language-specific sub-select; the description is stored with type 'X' in the
				// session's current language.
				customerinvlinetypetogdef.getTurnoverGroup().setCode(rs.getString(index++));
				customerinvlinetypetogdef.getTurnoverGroup()
						.addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(), rs
										.getString(index++)));
				// TAXGROUP_ID comes from the left outer join and is null when the turnover group
				// has no tax group; C.CODE is then not read, and since it is the last column no
				// later read shifts.
				long taxGroupID = rs.getLong(index++);
				if (!rs.wasNull()) {
					customerinvlinetypetogdef.getTurnoverGroup().setTaxGroup(new TaxGroup(taxGroupID));
					customerinvlinetypetogdef.getTurnoverGroup().getTaxGroup().setCode(rs
							.getString(index++));
				}
				al.add(customerinvlinetypetogdef);
			}
			return al;
		} catch (Exception e) {
			// If the handler returns instead of throwing, control reaches the final return with
			// the list built so far, or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInvLineTypeTogDef po) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			CustomerInvLineTypeTogDef customerinvlinetypetogdef = po;
			// LOAD's single parameter is CUSTOMER_ID, so the object's ID must be a customer id;
			// only the first matching row is read, even when the customer has several.
			stmt.setLong(index, customerinvlinetypetogdef.getID());
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException carrying NO_DATA_FOUND.
			if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// skip the customer id column
			index = 2;
			long turnoverGroupID = rs.getLong(index++);
			if (rs.wasNull()) customerinvlinetypetogdef.setTurnoverGroup(null);
			else customerinvlinetypetogdef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
			long invoiceLineTypeID = rs.getLong(index++);
			if (rs.wasNull()) customerinvlinetypetogdef.setInvoiceLineType(null);
			else customerinvlinetypetogdef.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
			customerinvlinetypetogdef.setPercentage(rs.getDouble(index++));
			customerinvlinetypetogdef.setSystemUserID(rs.getLong(index++));
			customerinvlinetypetogdef.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(CustomerInvLineTypeTogDef po) throws ServerArchipelException {

	}

	/**
	 * Binds in CREATE order (three key columns, then percentage, user, timestamp) or STORE order
	 * (percentage, user, timestamp, then the keys of the where clause). The timestamp is the
	 * current time, and 0 is returned in both cases.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		CustomerInvLineTypeTogDef customerinvlinetypetogdef = (CustomerInvLineTypeTogDef) po;
		if (createOperation) {
			stmt.setLong(index++, customerinvlinetypetogdef.getCustomer().getID());
			stmt.setLong(index++, customerinvlinetypetogdef.getTurnoverGroup().getID());
			stmt.setLong(index++, customerinvlinetypetogdef.getInvoiceLineType().getID());
		}
		stmt.setDouble(index++, customerinvlinetypetogdef.getPercentage());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, customerinvlinetypetogdef.getCustomer().getID());
			stmt.setLong(index++, customerinvlinetypetogdef.getTurnoverGroup().getID());
			stmt.setLong(index++, customerinvlinetypetogdef.getInvoiceLineType().getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row is reported as NO_DATA_FOUND; the insert's row count is not
		// checked.
		if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInvLineTypeTogDef po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * getCollection reads these columns by position: customer, turnover group, invoice line type,
	 * percentage, user, timestamp, group code, description, tax group id, tax group code.
	 */
	private String getSQLSelectAll() {
		// additional join for tax group
		return new StringBuilder(
				"select A.CUSTOMER_ID, "
				+ "A.TURNOVERGROUP_ID, "
				+ "A.INVOICELINETYPE_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, A.TIMESTAMP , B.CODE, ").append(
				getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession()
						.getCurrentLanguage().getID()))).append(",B.TAXGROUP_ID,C.CODE ").append(
				"from CUSTOMERINVLINETYPETOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C ON B.TAXGROUP_ID = C.TAXGROUP_ID ").append(
				"where A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ").toString();
	}

	private static String getSQLSelectOneRecord() {
		return "select CUSTOMER_ID, TURNOVERGROUP_ID, INVOICELINETYPE_ID, PERCENTAGE, "
				+ "SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ?";
	}

	private static String getSQLInsert() {
		return new StringBuilder(
				"insert into CUSTOMERINVLINETYPETOGDEF (CUSTOMER_ID, TURNOVERGROUP_ID, "
						+ "INVOICELINETYPE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
				.append(getParams(6)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		return "update CUSTOMERINVLINETYPETOGDEF set PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where CUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? AND INVOICELINETYPE_ID = ?";
	}

	private static String getSQLDelete() {	
		// Here INVOICELINETYPE_ID comes before TURNOVERGROUP_ID, unlike in STORE, and
		// removeCustomerInvLineTypeTogDef binds in this order.
		return "delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? "
			+ " AND INVOICELINETYPE_ID = ? AND TURNOVERGROUP_ID = ? ";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The "A." prefix matches the alias in the select-all query; any property other than these
		// two throws IllegalArgumentException.
		if (property.equals("customer")) return "A." + "CUSTOMER_ID";
		else if (property.equals("invoiceLineType")) return "A." + "INVOICELINETYPE_ID";
		else throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Removes a CustomerInvLineTypeTogDef record.
	 *
	 * @param customerID long
	 * @param invoiceLineTypeID long
	 * @param turnoverGroupID long
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeCustomerInvLineTypeTogDef(long customerID, long invoiceLineTypeID,
			long turnoverGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int result = 0;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
			stmt.setLong(3, turnoverGroupID);
			result = stmt.executeUpdate();
			// Deleting nothing is turned into NO_DATA_FOUND and passed to the exception handler
			// like any other SQL error.
			if (result < 1) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * @param customerID
	 * @param invoiceLineTypeID
	 * @param amount
	 * @param invoiceAmountDecimals
	 * @param invoiceLineActivities
	 * @return HashMap (key "turnoverGroupID||businessUnitID", value the amount for that turnover group;
	 *         the last entry also receives the rounding remainder)
	 */
	@Override
	public HashMap getCustomerProductTogForInvoiceLine(final long customerID,
			final long invoiceLineTypeID, final double amount,
			final int invoiceAmountDecimals, final ArrayList invoiceLineActivities)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap result = null;
		try {
			// Ordering by turnover group id decides which group is handled last and so which entry
			// receives the rounding remainder.
			stmt = conn
					.prepareStatement("select turnovergroup_id, percentage "
							+ "	from customerinvlinetypetogdef "
							+ "	where customer_id = ? and invoicelinetype_id = ? "
							+ "	order by turnovergroup_id");

			stmt.setLong(1, customerID); //customer id
			stmt.setLong(2, invoiceLineTypeID); //invoiceLineType_id

			rs = stmt.executeQuery();
			long tgID = 0;
			double amountPerTg = 0;
			double sumAmount = 0;
			double percentage = 0;
			InvoiceLineActivity ilA = null;
			Iterator it = null;
			// Without activities every share is keyed to the session's current business unit; with
			// activities this is replaced by each activity's processing unit.
			long usedBU_ID = getSession().getCurrentBusinessUnit().getID();
			while (rs.next()) {
				// The map is created only on the first row, so a customer with no rows for this
				// line type gets null rather than an empty map.
				if (result == null)
					result = new HashMap();
				tgID = rs.getLong(1);
				percentage = rs.getDouble(2);

				if (invoiceLineActivities != null) {
					it = invoiceLineActivities.iterator();
					while (it.hasNext()) {
						ilA = (InvoiceLineActivity) it.next();
						usedBU_ID = ilA.getProcessingBusinessUnit().getID();
						// Example: group 1 at 100 percent, activities of 60 for unit 7 and 40 for
						// unit 8, gives entries "1||7"=60 and "1||8"=40.
						amountPerTg = ilA.getAmount() * percentage / 100;

						// Each share is keyed by turnover group and the activity's processing
						// business unit, so activities with the same unit add up in one entry
						// for that group.
						sumAmount += amountPerTg;
						Double previous = (Double) result.get(tgID + "||" + usedBU_ID);
						if (previous != null)
							amountPerTg += previous.doubleValue();
						result.put(tgID + "||" + usedBU_ID, amountPerTg);
					} // end while
				} else {
					// Example: amount 100, group 1 at 33.33 and group 2 at 66.66, unit 5, gives
					// "1||5"=33.33 and "2||5"=66.66, with sumAmount 99.99.
					amountPerTg = amount * percentage / 100;
					result.put(tgID + "||" + usedBU_ID, amountPerTg);
					sumAmount += amountPerTg;
				}
			} // end while

			// The last key written is overwritten with amountPerTg plus amount minus the sum of
			// all shares, so "2||5" becomes 66.67 and the entries total 100. With activities,
			// amountPerTg already holds the accumulated value for that key, and any gap between
			// the activities' total and amount also lands here.
			if (result != null)
				result.put(tgID + "||" + usedBU_ID, amountPerTg + (amount - sumAmount));
		} // end try
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Errors while closing go through the same handler rather than escaping the finally
			// block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}
}
