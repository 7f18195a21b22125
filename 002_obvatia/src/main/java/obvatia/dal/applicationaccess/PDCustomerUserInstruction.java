package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CustomerUserInstruction;
import obvatia.bl.applicationaccess.UserInstructionPerScreen;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This SERVER class handles methods needed to deal with PFC
 * {@link obvatia.bl.applicationaccess.CustomerUserInstruction}
 * 
 */
@Repository
public final class PDCustomerUserInstruction
			extends PersistenceDelegate<CustomerUserInstruction>
			implements IPDCustomerUserInstruction {

	/** The PDHelper for Description */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/*
	 * Constructor.
	 */
	@Autowired
	public PDCustomerUserInstruction(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		// The statements are built once, here in the constructor, and the parent class runs them
		// by name.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void initialize() {
		// The description helper is bound to its table only after injection, so descriptions
		// cannot be used before this runs.
		pdDescriptionObject.initialize("CUSTOMERUSERINSTRUCTION_DESC");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#actionsAfterStorePO(obvatia.bl.PersistentObject)
	 */
	@Override
	protected void actionsAfterStorePO(CustomerUserInstruction obj)
			throws ServerArchipelException {
		// cast obj to CustomerUserInstruction
		CustomerUserInstruction customerUserInstruction = obj;
		// Store All Screens Per User
		storeAllScreens(customerUserInstruction, customerUserInstruction.getAllScreens());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#actionsAfterCreatePO(obvatia.bl.PersistentObject)
	 */
	@Override
	protected void actionsAfterCreatePO(CustomerUserInstruction obj)
			throws ServerArchipelException {
		// Create and store both cascade to the screen children in the same way.
		actionsAfterStorePO(obj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#getCollection(obvatia.util.SelectionCriteria)
	 */
	@Override
	public java.util.ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// Get the connection
		java.sql.Connection con = Transaction.getConnection();
		// declare objects that hold values
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		java.util.ArrayList al = null;
		try {
			// Prepare the selectAll prepared statement
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The select-all text ends in "where 0=0", so any criteria can always be joined with
			// AND.
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			stmt = con.prepareStatement(sqlStatement);
			// Values are bound only when a where clause was added, so the placeholders and the
			// binds stay in step.
			if (sqlWhere != null) doBindVariables(stmt, sc);
			// Execute the query
			rs = stmt.executeQuery();
			// Get all data
			al = new java.util.ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is the id, so the remaining columns are read from index 2 onwards.
				int index = 1;
				index++;
				// CustomerUserInstruction
				CustomerUserInstruction customeruserinstruction = new CustomerUserInstruction(id);
				// customer
				long customerId = rs.getLong(index++);
				// wasNull tells a NULL CUSTOMER_ID apart from a stored 0, and a NULL gives a null
				// customer.
				if (rs.wasNull()) {
					customeruserinstruction.setCustomer(null);
				} else {
					customeruserinstruction.setCustomer(new Customer(customerId));
				}
				// dateActive
				customeruserinstruction.setDateActive(rs.getDate(index++));
				// dateInactive
				customeruserinstruction.setDateInactive(rs.getDate(index++));
				// systemUserID
				customeruserinstruction.setSystemUserID(rs.getLong(index++));
				// timestamp
				customeruserinstruction.setTimestamp(rs.getTimestamp(index++));
				// Load All Descriptions
				customeruserinstruction.setAllDescriptions(pdDescriptionObject.loadDescriptions(customeruserinstruction.getID()));
				// enddateAutoMsg
				customeruserinstruction.setEndDateAutoMsg(rs.getDate(index++));
				// add the CustomerUserInstruction object to the list
				al.add(customeruserinstruction);
			}
		} catch (Exception e) {
			// throw the exception for further handling
			ExceptionHandlerServer.handle(e);
		} finally {
			// close all opened resources
			DbUtils.close(rs, stmt);
		}
		// If the handler does not throw, this returns null instead of an empty list.
		return al;
	}

	/**
	 * Loads a single CustomerUserInstruction object based on the id
	 * provided.
	 * 
	 * @param stmt
	 *            The SQL statement to be used
	 * @param po
	 *            CustomerUserInstruction with the id specified
	 * @throws Exception
	 *             Any unexpected exception
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerUserInstruction po)
			throws Exception {
		int index = 1;

		// Cast the po provide
		CustomerUserInstruction customeruserinstruction = po;

		// Set the search condition(PK)
		stmt.setLong(1, customeruserinstruction.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();

			if (!rs.next()) throw new java.sql.SQLException("", "",
							ExceptionHandlerServer.NO_DATA_FOUND);
			// start index for all queries
			index = 2;
			// customer
			long customerId = rs.getLong(index++);
			if (rs.wasNull()) {
				customeruserinstruction.setCustomer(null);
			} else {
				customeruserinstruction.setCustomer(new Customer(customerId));
			}
			// dateActive
			customeruserinstruction.setDateActive(rs.getDate(index++));
			// dateInactive
			customeruserinstruction.setDateInactive(rs.getDate(index++));

			// managed as PROPERTIES
			// systemUserID
			customeruserinstruction.setSystemUserID(rs.getLong(index++));
			// timestamp
			customeruserinstruction.setTimestamp(rs.getTimestamp(index++));
			
			// Load All Descriptions
			customeruserinstruction.setAllDescriptions(pdDescriptionObject.loadDescriptions(customeruserinstruction.getID()));

			// Load End Date of Auto Msg
			customeruserinstruction.setEndDateAutoMsg(rs.getDate(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#loadDetails(obvatia.bl.PersistentObject)
	 */
	@Override
	public void loadDetails(CustomerUserInstruction po)
			throws ServerArchipelException {
		CustomerUserInstruction customeruserinstruction = po;
		customeruserinstruction.setAllScreens(loadAllScreens(customeruserinstruction.getID()));
	}

	/**
	 * Helper method for storing a CustomerUserInstruction.
	 * 
	 * @param stmt
	 *            the prepared statement
	 * @param po
	 *            the store object
	 * @param sysUserID
	 *            the system user's id
	 * @param createOperation
	 *            true if is create operation false if is update operation
	 * @return the new object's id
	 * @throws Exception
	 *             thrown if some error occure
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		// the new object's id
		long id = 0;
		int index = 1;
		// cast p0 to CustomerUserInstruction
		CustomerUserInstruction customeruserinstruction = (CustomerUserInstruction) po;
		if (createOperation) {
			try {
				// On create the id comes from the table sequence and is written back into the
				// object before it is bound.
				id = getTableNextID(Transaction.getConnection(), "CUSTOMERUSERINSTRUCTION");
			} catch (Exception ex) {
				// The original cause is dropped here, and only the message from the bundle is
				// kept.
				throw new java.sql.SQLException(getResourceBundle()
						.getString("msgFail_to_get_nextID"));
			}
			customeruserinstruction.setID(id);
			stmt.setLong(1, customeruserinstruction.getID());
			index++;
		}

		// customer
		if (customeruserinstruction.getCustomer() == null) stmt.setNull(index, Types.NUMERIC);
		else stmt.setLong(index, customeruserinstruction.getCustomer().getID());

		// The customer slot advances the index in both branches, whether it was bound as a value
		// or as NULL.
		index++;

		// dateActive
		stmt.setDate(index++, customeruserinstruction.getDateActive());

		// dateInactive
		stmt.setDate(index++, customeruserinstruction.getDateInactive());

		// systemUserID
		stmt.setLong(index++, sysUserID);

		// timestamp
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// enddateAutoMsg
		stmt.setDate(index++, customeruserinstruction.getEndDateAutoMsg());

		// CUSTOMERUSERINSTRUCTION_ID if create operation false
		if (!createOperation) stmt.setLong(index++, po.getID());

		// Execute the update because create is the same as store
		int rows = stmt.executeUpdate();

		// Check whether the object to update was found
		if (!createOperation && rows == 0)
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Descriptions are stored on both create and update, keyed by the id that is now set on
		// the object.
		pdDescriptionObject.storeDescriptions(customeruserinstruction.getID(), sysUserID, customeruserinstruction.getAllDescriptions());
		// On store this returns 0, because only create assigns an id.
		return id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#create(java.sql.PreparedStatement,
	 *      obvatia.bl.PersistentObject, long)
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerUserInstruction po,
			long sysUserID) throws Exception {
		
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.PersistenceDelegate#store(java.sql.PreparedStatement,
	 *      obvatia.bl.PersistentObject, long)
	 */
	@Override
	public void store(PreparedStatement stmt, CustomerUserInstruction po,
			long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Helper method for producing the sql statement used for loading all
	 * CustomerUserInstruction objects.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLSelectAll() {
		return new StringBuilder().append(
				"select CUSTOMERUSERINSTRUCTION_ID,").append(
				" CUSTOMER_ID,").append(
				" DATEACTIVE,").append(
				" DATEINACTIVE,").append(
				" SYSTEMUSER_ID,").append(
				" TIMESTAMP,").append(
				" ENDDATEAUTOMSG").append(
			 " from CUSTOMERUSERINSTRUCTION where 0=0").toString();
	}

	/**
	 * Helper method for producing the sql statement used for loading a specific
	 * CustomerUserInstruction object.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLSelectOneRecord() {
		return new StringBuilder().append(
				"select CUSTOMERUSERINSTRUCTION_ID,").append(
				" CUSTOMER_ID,").append(
				" DATEACTIVE,").append(
				" DATEINACTIVE,").append(
				" SYSTEMUSER_ID,").append(
				" TIMESTAMP,").append(
				" ENDDATEAUTOMSG").append(
			 " from CUSTOMERUSERINSTRUCTION where CUSTOMERUSERINSTRUCTION_ID = ?").toString();
	}

	/**
	 * Helper method for producing the sql statement used for inserting a
	 * CustomerUserInstruction object into the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLInsert() {
		return new StringBuilder().append(
				"insert into CUSTOMERUSERINSTRUCTION (CUSTOMERUSERINSTRUCTION_ID,").append(
				" CUSTOMER_ID,").append(
				" DATEACTIVE,").append(
				" DATEINACTIVE,").append(
				" SYSTEMUSER_ID,").append(
				" TIMESTAMP,").append(
				" ENDDATEAUTOMSG").append(
						" ) values ( ").append(getParams(7)).append(" )").toString();
	}

	/**
	 * Helper method for producing the sql statement used for updating a
	 * CustomerUserInstruction object into the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLUpdate() {
		return new StringBuilder().append(
				"update CUSTOMERUSERINSTRUCTION set CUSTOMER_ID = ?,").append(
				" DATEACTIVE = ?,").append(
				" DATEINACTIVE = ?,").append(
				" SYSTEMUSER_ID = ?,").append(
				" TIMESTAMP = ?,").append(
				" ENDDATEAUTOMSG = ?").append(
			 " where CUSTOMERUSERINSTRUCTION_ID = ? ").toString();
	}

	/**
	 * Helper method for producing the sql statement used for deleting a
	 * CustomerUserInstruction object into the database.
	 * 
	 * @return the sql statement
	 */
	private static String getSQLDelete() {
		return new StringBuilder().append(
				"delete from CUSTOMERUSERINSTRUCTION").append(
			 " where CUSTOMERUSERINSTRUCTION_ID = ? ").toString();
	}
	
	
	/**
	 * Helper method for producing the sql statement used for locking and retrieving CustomerUserInstruction 
	 * audit information.
	 * 
	 * @return the sql statement
	 */
	private static String getLockAndGetUpdateInfo() {
		return new StringBuilder().append(
				"select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERUSERINSTRUCTION").append(
				" where CUSTOMERUSERINSTRUCTION_ID = ? ").append(
				"for update ").toString();
	}


	/**
	 * Helper method for loading all Screens for a specific UserCustomer Per Instruction.
	 * 
	 * @param customerUserInstructionID
	 *            The Customer User Instruction's id
	 * @throws ServerArchipelException
	 *             thrown if some error occure
	 * @return the list with the User Customer Per Instruction
	 */
	private java.util.ArrayList loadAllScreens(long customerUserInstructionID)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customerUserInstruction", 
				1, Long.valueOf(customerUserInstructionID), 
				9);
		// The numbers 1 and 9 are passed through to SelectionCriteria as they are.
		return genericGetAll(sc, UserInstructionPerScreen.class);
	}
	
	/**
	 * Helper method for storing the PO-Childs.
	 *
	 * @param customerUserInstruction 	parent object
	 * @param screens 	children instances
	 * @throws ServerArchipelException
	 *             If a database error occurs.
	 */
	private void storeAllScreens(CustomerUserInstruction customerUserInstruction, ArrayList screens)
											throws ServerArchipelException {
		// A null list means there are no screen changes to apply.
		if(screens == null) {
			return;
		}

		Iterator it = screens.iterator();
		while (it.hasNext()) {
			UserInstructionPerScreen uips = (UserInstructionPerScreen) it.next();
			// Set the parent
			uips.setCustomerUserInstruction(customerUserInstruction);
			
			// The db flag picks the action for each child. Any other flag leaves the child as it
			// is.
			switch(uips.getDbFlag()) {
			case 'I':
				genericCreate(uips);
				break;
			case 'U':
				genericStore(uips);
				break;
			case 'D':
				genericRemove(uips.getID(), UserInstructionPerScreen.class);
				break;
			default:
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.applicationaccess.IPDCustomerUserInstruction#getDBColumnByProperty(java.lang.String)
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Only these three properties can be mapped. Any other name is rejected.
		if (property.equals("customer")) {
			return "CUSTOMER_ID";
		} else if (property.equals("dateInactive")) {
			return "DATEINACTIVE";
		} else if (property.equals("enddateAutoMsg")) {
			return "ENDDATEAUTOMSG";
		}
		
		throw new IllegalArgumentException(new StringBuilder("Wrong property : ")
			.append(property).toString());
	}
	
}
