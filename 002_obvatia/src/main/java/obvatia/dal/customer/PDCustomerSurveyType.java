/*
 * Reads and writes a customer's survey type rows as children of the customer. The PDPOChild base
 * receives the insert, update and delete statements from the constructor and calls create and
 * store with a prepared statement. Every finder goes through query, which runs SELECT with extra
 * conditions and maps each row into a CustomerSurveyType. SELECT joins SURVEYTYPE, so conditions
 * can filter on the survey type's code, status and service contract flag. Due checks compare
 * NEXTSURVEYDATE with a given date or today's date, and updateCustomerSurveyTypeDate moves both
 * survey dates forward after a survey is taken. All work uses the connection of the current
 * Transaction.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.SurveyType;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the surveys a customer takes part in (table CUSTOMERSURVEYTYPE, children
 * of the customer): per survey type the interval in weeks, the last survey date and the date the
 * next survey is due. A survey type may be one of service contracts (SURVEYTYPE.SERVICECONTRACT).
 */
@Repository
public class PDCustomerSurveyType extends PDPOChild<CustomerSurveyType> implements IPDCustomerSurveyType {

	/**
	 * The column order here fixes the indexes 1 to 7 that query reads. Callers append a where
	 * clause, which may use the st alias of the joined survey type.
	 */
	private static final String SELECT = "select cst.CUSTOMERSURVEYTYPE_ID, cst.SURVEYTYPE_ID, cst.SURVEYINTERVAL, cst.LASTSURVEYDATE, cst.NEXTSURVEYDATE, "
			+ "cst.SYSTEMUSER_ID, cst.TIMESTAMP from CUSTOMERSURVEYTYPE cst join SURVEYTYPE st on st.SURVEYTYPE_ID = cst.SURVEYTYPE_ID ";

	public PDCustomerSurveyType() {
		// The three statements go to the base class. The placeholder order of the insert and the
		// update must match the bind order in create and store.
		super("insert into CUSTOMERSURVEYTYPE (CUSTOMERSURVEYTYPE_ID, CUSTOMER_ID, SURVEYTYPE_ID, SURVEYINTERVAL, LASTSURVEYDATE, NEXTSURVEYDATE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update CUSTOMERSURVEYTYPE set SURVEYTYPE_ID = ?, SURVEYINTERVAL = ?, LASTSURVEYDATE = ?, NEXTSURVEYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CUSTOMERSURVEYTYPE_ID = ?",
				"delete from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ?");
		TABLENAME = "CUSTOMERSURVEYTYPE";
		TABLENAME_ID = "CUSTOMERSURVEYTYPE_ID";
		// Deletes every row of one customer and is bound with the customer's id.
		REMOVE_ALL = "delete from CUSTOMERSURVEYTYPE where CUSTOMER_ID = ?";
	}

	/** The object does not carry its customer: the customer's list is stored with the customer's id. */
	@Override
	protected long getParentID(PersistentObject po) {
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Gives an empty message when there is no object; otherwise it names the row by its id,
		// for example Customer survey type 17.
		return po == null ? "" : "Customer survey type " + po.getID();
	}

	/**
	 * Turns a missing reference, or a key of zero or less, into null so the foreign key column is
	 * written as SQL NULL rather than 0.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerSurveyType cst, long sysUserID) throws Exception {
		// The new key is taken from the table's id source before the insert. It is written back to
		// the object only after the insert has run, so a failed insert leaves the object without a
		// key.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSURVEYTYPE");
		// Values follow the insert's column order. A parent id of zero or less is stored as NULL,
		// and the timestamp is the current time.
		DbUtils.bind(stmt, id, parentID > 0 ? Long.valueOf(parentID) : null, id(cst.getSurveyType()), cst.getSurveyInterval(), cst.getLastSurveyDate(),
				cst.getNextSurveyDate(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		cst.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerSurveyType cst, long sysUserID) throws Exception {
		// Values are bound in the update's order, with the row's key last for the where clause.
		DbUtils.bind(stmt, id(cst.getSurveyType()), cst.getSurveyInterval(), cst.getLastSurveyDate(), cst.getNextSurveyDate(), sysUserID,
				new Timestamp(System.currentTimeMillis()), cst.getID());
		// No updated row means the key no longer exists, which is reported as the NO_DATA_FOUND
		// error.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Runs the statement with the given bind values and maps each row, giving each survey type
	 * only its key. Errors go to ExceptionHandlerServer.handle; if it returns, the rows read so
	 * far are returned, so an empty list can mean no rows or a handled failure.
	 */
	private ArrayList<CustomerSurveyType> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerSurveyType> al = new ArrayList<CustomerSurveyType>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerSurveyType cst = new CustomerSurveyType(rs.getLong(1));
				cst.setSurveyType(new SurveyType(rs.getLong(2)));
				cst.setSurveyInterval(rs.getInt(3));
				cst.setLastSurveyDate(rs.getDate(4));
				cst.setNextSurveyDate(rs.getDate(5));
				cst.setSystemUserID(rs.getLong(6));
				cst.setTimestamp(rs.getTimestamp(7));
				// Rows read from the database are flagged 'U' so that a later save updates them
				// instead of inserting them.
				cst.setDbFlag('U');
				al.add(cst);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList<CustomerSurveyType> loadAll(long customerID) throws ServerArchipelException {
		// The earliest due survey comes first.
		return query(SELECT + "where cst.CUSTOMER_ID = ? order by cst.NEXTSURVEYDATE", customerID);
	}

	@Override
	public void load(CustomerSurveyType cst) throws ServerArchipelException {
		load(cst, true);
	}

	@Override
	public void load(CustomerSurveyType cst, boolean logNoDataFound) throws ServerArchipelException {
		// Reuses query by key. At most one row is expected, and only the first is copied into the
		// object.
		ArrayList<CustomerSurveyType> al = query(SELECT + "where cst.CUSTOMERSURVEYTYPE_ID = ?", cst.getID());
		if (al.isEmpty()) {
			// A missing row is passed to the handler as NO_DATA_FOUND, and the object is left as
			// it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		cst.setSurveyType(al.get(0).getSurveyType());
		cst.setSurveyInterval(al.get(0).getSurveyInterval());
		cst.setLastSurveyDate(al.get(0).getLastSurveyDate());
		cst.setNextSurveyDate(al.get(0).getNextSurveyDate());
		cst.setDbFlag('U');
	}

	@Override
	public boolean hasCustSurveyTypeforCustomer(long customerId, Date orderDate) throws ServerArchipelException {
		// True when at least one of the customer's surveys, of any type, has its next date on or
		// before the order date. A row with a NULL next date never matches the comparison.
		return !query(SELECT + "where cst.CUSTOMER_ID = ? and cst.NEXTSURVEYDATE <= ?", customerId, orderDate).isEmpty();
	}

	/** True when a survey of the customer (of a service contract, or not) is due by the date. */
	@Override
	public boolean hasCustSurveyTypeforCustomer(long customerId, Date orderDate, boolean isForServiceContract) throws ServerArchipelException {
		// The flag is compared as the text Y or N.
		return !query(SELECT + "where cst.CUSTOMER_ID = ? and cst.NEXTSURVEYDATE <= ? and st.SERVICECONTRACT = ?", customerId, orderDate,
				isForServiceContract ? "Y" : "N").isEmpty();
	}

	/** The contact person of the customer's survey (customer survey type id, customer id); null when it has none. */
	@Override
	public PersistentObject getContactPerson(long customerSurveyTypeId, long customerId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only a row of this customer that has a contact person set can match, so a survey of
			// another customer, or one without a contact, gives null.
			stmt = Transaction.getConnection().prepareStatement("select CONTACTPERSON_ID from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = ? "
					+ "and CUSTOMER_ID = ? and CONTACTPERSON_ID is not null");
			DbUtils.bind(stmt, customerSurveyTypeId, customerId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				ContactPerson cp = new ContactPerson(rs.getLong(1));
				// Fills the contact person from its own row before returning it.
				genericLoadInfo(cp);
				return cp;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matched, or when the handler returned after an error.
		return null;
	}

	/** The customer took the survey on the date: the next one is due the interval (weeks) later. */
	@Override
	public void updateCustomerSurveyTypeDate(long customerId, long surveyTypeId, Date date) throws ServerArchipelException {
		// Every row of the customer for that survey type is updated, each with its own interval.
		// If no row matches, nothing changes.
		for (CustomerSurveyType cst : query(SELECT + "where cst.CUSTOMER_ID = ? and cst.SURVEYTYPE_ID = ?", customerId, surveyTypeId)) {
			PreparedStatement stmt = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("update CUSTOMERSURVEYTYPE set LASTSURVEYDATE = ?, NEXTSURVEYDATE = ?, TIMESTAMP = ? "
						+ "where CUSTOMERSURVEYTYPE_ID = ?");
				// The last date becomes the survey date, and the next date is computed from it
				// using the row's interval in weeks. For example, an interval of 4 puts the next
				// survey four weeks after it.
				DbUtils.bind(stmt, date, ABSUtil.getDatePlusWeeks(date, cst.getSurveyInterval()), new Timestamp(System.currentTimeMillis()), cst.getID());
				stmt.executeUpdate();
			} catch (Exception e) {
				// A failing row is handed to the handler; if the handler returns, the loop
				// continues with the next row.
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}
	}

	@Override
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(long customerId, String surveyType, String status, boolean checkValid)
			throws ServerArchipelException {
		// A null service contract flag leaves that condition out, so surveys of both kinds match.
		return find(customerId, surveyType, status, checkValid, null);
	}

	@Override
	public CustomerSurveyType getCustomerSurveyTypeForSurveyType(long customerId, String surveyType, String status, boolean checkValid,
			boolean isForSurveyContract) throws ServerArchipelException {
		// The boolean becomes the stored text Y or N before filtering.
		return find(customerId, surveyType, status, checkValid, isForSurveyContract ? "Y" : "N");
	}

	/**
	 * The customer's survey of the survey type code (any when null), of the survey type status (any
	 * when null), due today (checkValid) and of a service contract or not (when given); the one due
	 * first, null when there is none.
	 */
	private CustomerSurveyType find(long customerId, String surveyTypeCode, String status, boolean checkValid, String serviceContract)
			throws ServerArchipelException {
		// Conditions and bind values are appended in step, so the n-th value always belongs to the
		// n-th placeholder. For example, code X with no status and checkValid set gives where
		// cst.CUSTOMER_ID = ? and st.CODE = ? and cst.NEXTSURVEYDATE <= ?, with the values
		// customer id, X and today.
		StringBuilder sql = new StringBuilder(SELECT + "where cst.CUSTOMER_ID = ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		if (surveyTypeCode != null) {
			sql.append("and st.CODE = ? ");
			params.add(surveyTypeCode);
		}
		if (status != null) {
			sql.append("and st.STATUS = ? ");
			params.add(status);
		}
		if (checkValid) {
			sql.append("and cst.NEXTSURVEYDATE <= ? ");
			// Uses the date from ABSUtil.getTruncSysdate, so a survey whose next date equals that
			// value still counts as due.
			params.add(ABSUtil.getTruncSysdate());
		}
		if (serviceContract != null) {
			sql.append("and st.SERVICECONTRACT = ? ");
			params.add(serviceContract);
		}
		ArrayList<CustomerSurveyType> al = query(sql.append("order by cst.NEXTSURVEYDATE").toString(), params.toArray());
		// The ordering makes the first row the one due earliest; no row gives null.
		return al.isEmpty() ? null : al.get(0);
	}
}
