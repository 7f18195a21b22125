/*
 * Reads and writes contact person rows of the CONTACTPERSON table over JDBC, each contact
 * belonging to a customer or to a supplier. The constructor hands the insert, update and delete
 * SQL to the PDPOChild base. The create and store overloads only bind values into a statement they
 * are given and execute it. The query methods take their connection from Transaction, close their
 * own statements and, in most cases, pass exceptions to ExceptionHandlerServer.handle. A full load
 * references customer, supplier and function only by ID, and the function alone gets more data
 * through loadDetails.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.cache.CacheManager;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactPerson extends PDPOChild <ContactPerson> 
					implements IPDContactPerson{
	
	/**
	 * Inserts 21 columns in the order create binds them: the ID first, then customer, number,
	 * function and so on, with podcontact last. getParams(21) fills the values list with one entry
	 * per column.
	 */
	private final static String STORE_OBJ = 
			"insert into CONTACTPERSON " +
			"(contactperson_id, customer_id, contactpersonnumber," +
			" contactpersonfunction_id, name, phone " +
			" , salutation, firstname, middlename, lastname, suffix, title " +
			"\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, timestamp, supplier_id, active, podcontact) " +
			"values (" +
			getParams(21) +
			")";
	
	/**
	 * Twenty SET placeholders are followed by the ID in the WHERE clause. The store overloads
	 * therefore bind the same 20 values as create, shifted one place, and put the ID in as
	 * parameter 21.
	 */
	private final static String UPDATE_OBJ =
			"update CONTACTPERSON set " +
			"customer_id = ?, contactpersonnumber = ?, contactpersonfunction_id = ?, name = ?, phone = ?, " +
			" salutation = ?, firstname = ?, middlename = ?, lastname = ?, suffix = ?, title = ?," +
			" \t mobilephone = ?, email = ?, invoicecontactperson = ?, fax = ?, systemuser_id = ?," +
			" \ttimestamp=?, supplier_id=?, active = ?, podcontact = ?  " +
			" where contactperson_id = ? ";
	
	/**
	 * Selects the same 21 columns as the insert, in the same order, because load reads them by a
	 * running index.
	 */
	private static final String LOAD_OBJ = 
			"select " +
			"contactperson_id, customer_id, contactpersonnumber, " +
			"contactpersonfunction_id, name, phone " +
			" , salutation, firstname, middlename, lastname, suffix, title " +
			"\t, mobilephone, email, invoicecontactperson, fax, systemuser_id, " +
			"timestamp, supplier_id, active, podcontact " +
			"from CONTACTPERSON " +
			"where contactperson_id = ? ";

	private static final String DELETE_OBJ = 
			"delete from CONTACTPERSON where contactperson_id = ?";

	/**
	 * LOAD is not declared in this class, so this sets the inherited field that load uses to
	 * prepare its query.
	 */
	public PDContactPerson() {
		super(STORE_OBJ, UPDATE_OBJ, DELETE_OBJ);
		LOAD = LOAD_OBJ;
	}

	//	****************************************************************************************
	//	********************************  Persistence Methods  *********************************
	//	****************************************************************************************

	@Override
	public void store(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception {

		// Binds an update of every column from the object itself. Customer and supplier come from
		// its own references, with NULL when a reference is absent, and the ID goes last to match
		// the WHERE clause of UPDATE_OBJ.
		ContactPerson cp = obj;
		
		int idx = 1;
		if(cp.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else {
			stmt.setLong(idx++, cp.getCustomer().getID());
		}
		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		stmt.setString(idx++, cp.getEMail());
		// Boolean flags are stored as the strings "Y" and "N"; load and the listing queries turn
		// them back into booleans by comparing with "Y".
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		// systemuser_id comes from the caller and the timestamp from the current time of this JVM,
		// not from values held by the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if(cp.getSupplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} 
		else {
			stmt.setLong(idx++, cp.getSupplier().getID());
		}
		
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		
		stmt.setLong(idx++, obj.getID());
		
		// Zero affected rows means no row has this ID. That case is raised as an SQLException that
		// carries ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}		
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, ContactPerson obj, long sysUserID) throws Exception {
		// In this variant for saving under a given parent, the object's own customer and supplier
		// references are ignored. parentID goes to customer_id or supplier_id depending on the
		// object's type.
		ContactPerson cp = obj;
		
		long customerID = -1;
		long supplierID = -1;

		// type 1 = customer contact person, otherwise supplier contact person
		if(cp.getType() == 1) {
			customerID = parentID;
		} 
		else {
			supplierID = parentID;
		}
		
		// Only a positive ID is written, and the other column gets NULL. Example: type 2 with
		// parentID 42 leaves customerID at -1, so customer_id is NULL and supplier_id is 42. A
		// parentID of 0 leaves both columns NULL.
		int idx = 1;
		if(customerID > 0) {
			stmt.setLong(idx++, customerID);
		} 
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}

		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		
		if(supplierID > 0) {
			stmt.setLong(idx++, supplierID);
		} 
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}		
		
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());

		stmt.setLong(idx++, obj.getID());
		
		// A missing row is detected here the same way as in the other store overload.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}	
	}
	
	@Override
	public void load(ContactPerson obj) throws ServerArchipelException {
		// Runs LOAD on the transaction's connection and fills every field of the passed object in
		// place, then loads its function's info. A missing row raises NO_DATA_FOUND, which, like
		// any other exception here, goes to ExceptionHandlerServer.handle.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = Transaction.getConnection(); 
			stmt = conn.prepareStatement(LOAD);
			
			ContactPerson cp = obj;
			
			int idx = 1;
			stmt.setLong(idx++, cp.getID());
			
			rs = stmt.executeQuery();
			if(rs.next()) {
				
				// reading starts at column 2 (customer_id), continuing the index used above
				long customerID = rs.getLong(idx++);
				// Type starts at 1 and switches to 2 only when customer_id is NULL, so a row with
				// neither a customer nor a supplier also gets type 2. wasNull is needed because
				// getLong returns 0 for NULL.
				cp.setType(1);
				if(rs.wasNull()) {
					cp.setCustomer(null);
					cp.setType(2);
				} 
				else {
					cp.setCustomer(new Customer(customerID));
				}
				cp.setContactPersonNumber(rs.getInt(idx++));
				// Customer, function and supplier are created from their IDs alone; only the
				// function receives further data, through loadDetails.
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
				cp.setName(rs.getString(idx++));
				cp.setPhone(rs.getString(idx++));
				
				cp.setSalutation(rs.getString(idx++));
				cp.setFirstName(rs.getString(idx++));
				cp.setMiddleName(rs.getString(idx++));
				cp.setLastName(rs.getString(idx++));
				cp.setSuffix(rs.getString(idx++));
				cp.setTitle(rs.getString(idx++));
				
				cp.setMobilePhone(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
				cp.setInvoiceContactPerson(rs.getString(idx++).equals("Y"));
				cp.setFax(rs.getString(idx++));
				cp.setSystemUserID(rs.getLong(idx++));
				cp.setTimestamp(rs.getTimestamp(idx++));
				
				long supplierID = rs.getLong(idx++);
				if(rs.wasNull()) {
					cp.setSupplier(null);
				}
				else {
					cp.setSupplier(new Supplier(supplierID));
				}
				
				cp.setActive(rs.getString(idx++).equals("Y"));
				
				cp.setProofOfDeliveryContact(rs.getInt(idx++));
				
				loadDetails(cp);
			} 
			else {				
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} 
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Only the result set and the statement are closed; the connection, obtained from
			// Transaction, is left open.
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(ContactPerson cp) throws ServerArchipelException {
		// Fills the function's info through genericLoadInfo, so a loaded contact carries more than
		// the bare function ID.
		genericLoadInfo(cp.getContactPersonFunction());
	}

	@Override
	public long create(PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception {	
		// Binds the insert in STORE_OBJ column order. A new ID from getTableNextID comes first,
		// then the same values store writes, with customer and supplier taken from the object's
		// own references.
		ContactPerson cp = obj;
		
		long id = 0;
		
		id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
		
		int idx = 1;
		stmt.setLong(idx++, id);
		// The ID is set on the object before the insert runs, so the object keeps the new ID even
		// if execute later throws.
		obj.setID(id);	// Set the ID value for the object
		
		if(cp.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else {
			stmt.setLong(idx++, cp.getCustomer().getID());
		}		
		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if(cp.getSupplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else {
			stmt.setLong(idx++, cp.getSupplier().getID());
		}
		
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		
		// Unlike store, no row count is checked here; a failed insert surfaces as the SQLException
		// thrown by execute.
		stmt.execute();
		
		return id;
	}	

	@Override
	public long create(PreparedStatement stmt, long parentID, ContactPerson obj, long sysUserID) throws SQLException {
		// Parent variant of create: it uses the same ID generation and column order. customer_id
		// or supplier_id is taken from parentID according to the type, as in the parent store
		// overload.
		ContactPerson cp = obj;
		
		long id = 0;
		
		// Any failure to get the next ID is rethrown as an SQLException with the localized
		// msgFail_to_get_nextID text, which keeps within the SQLException-only throws clause.
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTACTPERSON");
		} 
		catch(Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
		}
		
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);	// Set the ID value for the object
		
		long customerID = -1;
		long supplierID = -1;
		
		// type 1 = customer contact person, otherwise supplier contact person
		if(cp.getType() == 1) {
			customerID = parentID;
		}
		else {
			supplierID = parentID;
		}
		
		if(customerID > 0) {
			stmt.setLong(idx++, customerID);
		}
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, cp.getContactPersonNumber());
		stmt.setLong(idx++, cp.getContactPersonFunction().getID());
		stmt.setString(idx++, cp.getName());
		stmt.setString(idx++, cp.getPhone());
		
		stmt.setString(idx++, cp.getSalutation());
		stmt.setString(idx++, cp.getFirstName());
		stmt.setString(idx++, cp.getMiddleName());
		stmt.setString(idx++, cp.getLastName());
		stmt.setString(idx++, cp.getSuffix());
		stmt.setString(idx++, cp.getTitle());
		
		stmt.setString(idx++, cp.getMobilePhone());
		stmt.setString(idx++, cp.getEMail());
		stmt.setString(idx++, cp.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, cp.getFax());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if(supplierID > 0) {
			stmt.setLong(idx++, supplierID);
		}
		else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		stmt.setString(idx++, cp.isActive() ? "Y" : "N");
		
		stmt.setInt(idx++, cp.getProofOfDeliveryContact());
		
		stmt.execute();
		
		return id;		
	}

	@Override
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}

	@Override
	public ArrayList getInfoCollectionCache(long customerID, long supplierID) throws ServerArchipelException {
		// Defaults to listing every contact, active or not.
		return getInfoCollectionCache(customerID, supplierID, false);
	}
	
	@Override
	public ArrayList getInfoCollectionCache(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException {
		// Caching for the CONTACTPERSON cache is switched on only around the query. The finally
		// block switches it off even when the query throws.
		try	{
			Transaction.startCaching(CacheManager.CONTACTPERSON);
			return  getInfoCollection(customerID, supplierID, showActiveOnly);
		}
		finally {
			Transaction.stopCaching();		
		}
	}

	@Override
	public ArrayList getInfoCollection(long customerID, long supplierID) throws ServerArchipelException {
		return getInfoCollection(customerID, supplierID, false);			
	}
	
	@Override
	public ArrayList getInfoCollection(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException {
		// Lists the contacts of one customer, or of one supplier when customerID is not positive,
		// each with its function description in the session language. loadAll and
		// loadAllForSupplier pass -1 for the unused ID.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			// The column order here differs from LOAD_OBJ: name comes before the function ID, and
			// active and podcontact come before user and timestamp. The list ends with the
			// function description as column 20, and the loop below reads in this order. The
			// subquery takes parameter 1, the language, and WHERE 1=1 lets each filter be appended
			// with AND.
			String sqlStatement = "SELECT "
									+ " CONTACTPERSON_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID, PHONE, "
									+ " salutation, firstname, middlename, lastname, suffix, title, "
									+ " MOBILEPHONE, EMAIL, INVOICECONTACTPERSON, FAX, ACTIVE, PODCONTACT, SYSTEMUSER_ID, TIMESTAMP, "
									+ " (select cpd.description from contactpersonfunction_desc cpd where cpd.contactpersonfunction_id = CONTACTPERSON.CONTACTPERSONFUNCTION_ID and cpd.language_id = ? )"
									+ "FROM CONTACTPERSON "
									+ "WHERE 1=1";
			   
			// Example: customerID 5 adds CUSTOMER_ID = ? bound to 5, while customerID -1 with
			// supplierID 8 adds SUPPLIER_ID = ? bound to 8. The binding below repeats this same
			// test so that parameter 2 fills whichever placeholder was added.
			if(customerID > 0) {
				sqlStatement += " AND CUSTOMER_ID = ? ";
			}
			else {
				sqlStatement += " AND SUPPLIER_ID = ? ";
			}
			if (showActiveOnly) {
				sqlStatement += " AND ACTIVE = ?" ;
			}
			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			if(customerID > 0) {
				stmt.setLong(2, customerID);
			}
			else {
				stmt.setLong(2, supplierID);
			}
			// The active filter is always parameter 3, because exactly one owner filter comes
			// before it.
			if (showActiveOnly) {
				stmt.setString(3, "Y");
			}
			rs = stmt.executeQuery();
			
			// getFetchSize only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			
			int idx = 1;
			while (rs.next()) {
	    	  	// idx is reset for each row so that every row is read from column 1.
	    	  	idx = 1;
	    	    ContactPerson cp = new ContactPerson(rs.getLong(idx++));
	    	    // Owner and type come from the method arguments rather than the row, since the
	    	    // WHERE clause already fixed the owner.
	    	    cp.setType(1);
	    	    if (customerID > 0) {
	    	    	cp.setCustomer(new Customer(customerID));
	    	    }
	    	    else {
	    	    	cp.setSupplier(new Supplier(supplierID));
	    	    	cp.setType(2);
	    	    }
	    	    cp.setContactPersonNumber(rs.getInt(idx++));
	    	    cp.setName(rs.getString(idx++));
	    	    cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(idx++)));
	    	    cp.setPhone(rs.getString(idx++));
	    	    
	    	    cp.setSalutation(rs.getString(idx++));
	    	    cp.setFirstName(rs.getString(idx++));
	    	    cp.setMiddleName(rs.getString(idx++));
	    	    cp.setLastName(rs.getString(idx++));
	    	    cp.setSuffix(rs.getString(idx++));
	    	    cp.setTitle(rs.getString(idx++));
	    	    
	    	    cp.setMobilePhone(rs.getString(idx++));
	    	    cp.setEMail(rs.getString(idx++));
	    	    cp.setInvoiceContactPerson(rs.getString(idx++).equals("Y"));
	    	    cp.setFax(rs.getString(idx++));
	    	    cp.setActive(rs.getString(idx++).equals("Y"));
	    	    
	    	    cp.setProofOfDeliveryContact(rs.getInt(idx++));
	    	    
	    	    cp.setSystemUserID(rs.getLong(idx++));
	    	    cp.setTimestamp(rs.getTimestamp(idx++));
				
	    	    // The subquery's description is attached to the function under the session's
	    	    // current language, so the function carries its description without a separate
	    	    // load.
	    	    cp.getContactPersonFunction().addDescription(
	  					new DescriptionObject(
	  							'X', 
	  							getSession().getCurrentLanguage(), 
	    	    					rs.getString(idx++)));
	    	    	    	    
				al.add(cp);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}	
	
	@Override
	public ContactPerson getInvoiceContactPerson(long customerID) throws ServerArchipelException {

		// Finds a customer's invoice contact in two steps. First it reads the customer's debtor
		// and SENDINVOICETO, then it fetches a contact flagged INVOICECONTACTPERSON 'Y' from
		// either the debtor or the customer itself.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		
		boolean otherDebtor = false;
		int sendInvoiceTo = 0;
	
		try {
			String sqlStatement = "SELECT C.DEBTOR_ID, C.SENDINVOICETO FROM CUSTOMER C WHERE C.CUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if(rs.next()) {
				// When no customer row exists, sendInvoiceTo stays 0 and the customer's own
				// contacts are searched.
				if(rs.getLong(1) != customerID) {
					otherDebtor = true;
				}
				sendInvoiceTo = rs.getInt(2);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}

		// Example: customer 10 with debtor 20 and SENDINVOICETO 1 takes this branch and returns an
		// invoice contact of customer 20. With SENDINVOICETO 0, or when customer 10 is its own
		// debtor, the contacts of customer 10 are searched instead.
		if(sendInvoiceTo > 0 && otherDebtor) {
			try {
				DbUtils.close(rs, stmt);
				
				String sqlStatement = "SELECT  CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.CONTACTPERSONFUNCTION_ID, CP.PHONE, CP.MOBILEPHONE, CP.EMAIL, CP.INVOICECONTACTPERSON, CP.FAX, CP.ACTIVE "
				+ "FROM CONTACTPERSON CP, CUSTOMER C WHERE C.CUSTOMER_ID = ? AND CP.CUSTOMER_ID = C.DEBTOR_ID  AND CP.INVOICECONTACTPERSON = 'Y'";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);

				rs = stmt.executeQuery();

				// Voorlopig maar een of nul CP terugsturen !
				if(rs.next()) {
			    	// Only ID, number, name, function, phone, mobile, email, invoice flag, fax and
			    	// active are read. Name parts, customer and supplier stay unset, and
			    	// loadDetails adds the function info.
			    	cp = new ContactPerson(rs.getLong(1));
			    	
					cp.setContactPersonNumber(rs.getInt(2));
					cp.setName(rs.getString(3));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
					cp.setPhone(rs.getString(5));
					cp.setMobilePhone(rs.getString(6));
					cp.setEMail(rs.getString(7));
					cp.setInvoiceContactPerson(rs.getString(8).equals("Y"));
					cp.setFax(rs.getString(9));
					cp.setActive(rs.getString(10).equals("Y"));
   
					loadDetails(cp);
				}
			}
			catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			}    
			finally {
				DbUtils.close(rs, stmt);
			}
		}
		else {
			try {
				DbUtils.close(rs, stmt);
				
				String sqlStatement = "SELECT  CONTACTPERSON_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID, PHONE, MOBILEPHONE, EMAIL, INVOICECONTACTPERSON, FAX, ACTIVE FROM CONTACTPERSON "
				+ "WHERE CUSTOMER_ID = ? AND INVOICECONTACTPERSON = 'Y'";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);

				rs = stmt.executeQuery();

				// Voorlopig maar een of nul CP terugsturen !
				if(rs.next()) {
			    	cp = new ContactPerson(rs.getLong(1));
			    	
					cp.setContactPersonNumber(rs.getInt(2));
					cp.setName(rs.getString(3));
					cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
					cp.setPhone(rs.getString(5));
					cp.setMobilePhone(rs.getString(6));
					cp.setEMail(rs.getString(7));
					cp.setInvoiceContactPerson(rs.getString(8).equals("Y"));
					cp.setFax(rs.getString(9));
					cp.setActive(rs.getString(10).equals("Y"));
   
					loadDetails(cp);
				}
			}
			catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			}    
			finally {
				DbUtils.close(rs, stmt);
			}
		}

		// Null when no flagged contact was found for the chosen customer.
		return cp;
	}	
	
	
	@Override
	public ContactPerson getFirstContactPersonForFunctionCode(long customerID, String functionCode) throws ServerArchipelException {
		// Returns a contact of the customer whose function has the given code, filling the same
		// ten fields as the invoice lookup but without loading function details. When several
		// contacts match, only the first row returned is used.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		
		try {
			String sqlStatement = 
			"SELECT  C.CONTACTPERSON_ID, C.CONTACTPERSONNUMBER, C.NAME, C.CONTACTPERSONFUNCTION_ID, C.PHONE, C.MOBILEPHONE, C.EMAIL, C.INVOICECONTACTPERSON, C.FAX, C.ACTIVE " +
			" FROM CONTACTPERSON C, CONTACTPERSONFUNCTION CF" +
			" WHERE C.CONTACTPERSONFUNCTION_ID = CF.CONTACTPERSONFUNCTION_ID" +
			" AND C.CUSTOMER_ID = ?" +
			" AND CF.CODE = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, functionCode);

			rs = stmt.executeQuery();
			if(rs.next()) {
		    	cp = new ContactPerson(rs.getLong(1));
		    	
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
				cp.setContactPersonFunction(new ContactPersonFunction(rs.getLong(4)));
				cp.setPhone(rs.getString(5));
				cp.setMobilePhone(rs.getString(6));
				cp.setEMail(rs.getString(7));
				cp.setInvoiceContactPerson(rs.getString(8).equals("Y"));
				cp.setFax(rs.getString(9));
				cp.setActive(rs.getString(10).equals("Y"));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}

	@Override
	public ArrayList loadAll(long customerID) throws ServerArchipelException {
		// Customer listing: -1 as the supplier ID, with inactive contacts included.
		return getInfoCollection(customerID, -1);
	}
	
	@Override
	protected String getErrorMessage(PersistentObject po) {

		// Example: contact number 3 gives the bundle text for key ContactPerson followed by " 3".
		ContactPerson cp = (ContactPerson)po; 
		
		String message = 
				getResourceBundle().getString("ContactPerson") + " " +
				cp.getContactPersonNumber();
		return message; 
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The supplier takes precedence when set. Otherwise a customer is required, because its ID
		// is read without a null check.
		ContactPerson cp = (ContactPerson)po;

		if(cp.getSupplier() == null) {
			return cp.getCustomer().getID();
		}

		return cp.getSupplier().getID();
	}

	@Override
	public ArrayList loadAllForSupplier(long supplierID)
			throws ServerArchipelException {
		
		return getInfoCollection(-1, supplierID);
	}
	
	@Override
	public ContactPerson getFirstContactPersonForCustomer(long customerID) throws ServerArchipelException {
		// Picks the customer's contact with the lowest contactpersonnumber through a correlated
		// MIN subquery. Only ID, number and name are filled, and null is returned when the
		// customer has no contacts.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		
		try {
			String sqlStatement = 
					"select cps.contactperson_id, cps.contactpersonnumber, cps.name " +
					"from contactperson cps where cps.customer_id = ? " +
					"      and cps.contactpersonnumber = (select MIN(cp.contactpersonnumber) " +
					"                                     from contactperson cp " +
					"                                     where cp.customer_id = cps.customer_id) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if(rs.next()) {
		    	cp = new ContactPerson(rs.getLong(1));
		    	
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	@Override
	public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException {
		// Same as the lowest-number lookup but with MAX; for example, numbers 1, 2 and 5 return
		// the contact numbered 5.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContactPerson cp = null;
		
		try {
			String sqlStatement = 
					"select cps.contactperson_id, cps.contactpersonnumber, cps.name " +
					"from contactperson cps where cps.customer_id = ? " +
					"      and cps.contactpersonnumber = (select MAX(cp.contactpersonnumber) " +
					"                                     from contactperson cp " +
					"                                     where cp.customer_id = cps.customer_id) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			if(rs.next()) {
		    	cp = new ContactPerson(rs.getLong(1));
		    	
				cp.setContactPersonNumber(rs.getInt(2));
				cp.setName(rs.getString(3));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	// custType: 1 = common customer, 2 = debtor, 3 = master account
	private PreparedStatement prepContactPersonOverviewStmt(long customerNumber, int custType, 
			boolean selectOnly) throws ServerArchipelException
	{
		// Builds and binds the overview query for the customer with the given customer number,
		// which is not its ID, covering contacts of every customer in the same group. With
		// selectOnly the query returns eight display columns that include each owning customer's
		// default business unit. Otherwise it is wrapped as an EXISTS test that returns at most
		// one row.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = " ";
			// The EXISTS wrapper opened here is closed by the " ) " appended after the branches.
			if(!selectOnly) {
				sqlStatement = "select 1 from dual where exists ( ";
			}
			if(custType == 2) {
				sqlStatement += "select " +
						(selectOnly ? "cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
						"  from contactperson cp, customer c, customer debt, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.debtor_id = debt.customer_id " +
						"   and c1.debtor_id = debt.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			if(custType == 3) {
				sqlStatement += "select " +
						(selectOnly ? "cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
						"  from contactperson cp, customer c, customer ma, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.masteraccount_id = ma.customer_id " +
						"   and c1.masteraccount_id = ma.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// The first half lists the common customer's own contacts, and the second lists
			// contacts of every customer pointing at that common customer. A common customer that
			// points at itself also appears in the second half, so the NVL condition drops it from
			// the first half and no contact is listed twice.
			if(custType == 1) {
				sqlStatement += 
						" select " +
						(selectOnly ? "cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, cc.customer_id, b.businessunit_id, cc.customernumber, b.description " : " 1 ") +
						"  from contactperson cp, customer c, customer cc " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.customernumber = ? " +
						" and c.commoncustomer_id = cc.customer_id " +
						" and cc.customer_id = cp.customer_id " +
						" and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) " +
						(selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "") +
						"union all " +
						"select " +
						(selectOnly ? "cp.contactpersonnumber, cp.name, b.code, cp.contactperson_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
						"  from contactperson cp, customer c, customer cc, customer c1 " +
						(selectOnly ? ", businessunit b " : "") +
						" where c.commoncustomer_id = cc.customer_id " +
						"   and c1.commoncustomer_id = cc.customer_id " +
						"   and c1.customer_id = cp.customer_id " +
						"   and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// In select mode, rows are sorted by column 2 and then column 7, that is by contact
			// name and then owning customer number.
			sqlStatement += (selectOnly ? " order by 2, 7  " : " ) ");
			stmt = con.prepareStatement(sqlStatement);

			// Types 2 and 3 have one placeholder each. Type 1 has one in each half of the UNION
			// ALL, and both are bound to the same customer number.
			int index = 1;
			if(custType == 2) {
				stmt.setLong(index++, customerNumber);
			}
			if(custType == 3) {
				stmt.setLong(index++, customerNumber);
			}
			if(custType == 1) {
				stmt.setLong(index++, customerNumber);
				stmt.setLong(index++, customerNumber);
			}		
			return stmt;
		} catch (Exception e) {
			// Null is returned after the handler runs; the two callers treat it as no overview and
			// as false.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	@Override
	public ArrayList getContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException {
		// The list is created on the first row, so null comes back both when nothing matches and
		// when preparing the statement failed.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList cc = null;
		
		try {
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, true);
			if (stmt == null) {
				return null;
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 4 is the contact ID. Columns 5 to 8 describe the owning customer and its
				// default business unit, attached through the contact's customer reference.
				ContactPerson cp = new ContactPerson(rs.getLong(4));
				cp.setContactPersonNumber(rs.getInt(1));
				cp.setName(rs.getString(2));
				cp.setCustomer(new Customer(rs.getLong(5)));
				cp.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
				cp.getCustomer().getDefaultBU().setCode(rs.getString(3));
				cp.getCustomer().getDefaultBU().setDescription(rs.getString(8));
				cp.getCustomer().setNumber(rs.getLong(7));
				if(cc == null) {
					cc = new ArrayList();
				}
				cc.add(cp);
			}
			return cc;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return cc;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public boolean existsContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Uses the EXISTS form, so any returned row means the group has at least one contact.
			stmt = prepContactPersonOverviewStmt(customerNumber, custType, false);
			if (stmt == null) {
				return false;
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ContactPerson getContactPersonForPHSFibuExport(long customerID) throws ServerArchipelException {
		// Reads the customer's contact numbered 99 and fills only its ID, phone, mobile, fax and
		// email; null when there is none.
		Connection con = Transaction.getConnection();   	
		ContactPerson cp = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStmt;
		try {
			sqlStmt = "select cp.contactperson_id, cp.phone, cp.mobilephone, cp.fax, cp.email \n" +
					"from contactperson cp \n" +
					"where cp.customer_id = ? \n" +
					"      and cp.contactpersonnumber = 99 ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				cp = new ContactPerson(rs.getLong(idx++));
				cp.setPhone(rs.getString(idx++));
				cp.setMobilePhone(rs.getString(idx++));
				cp.setFax(rs.getString(idx++));
				cp.setEMail(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return cp;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}
	
	@Override
	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException {
		// The CASE picks a check by the customer's CONSIGNMENTNOTELEVEL. At 1 it tests whether
		// this contact is the customer's consignment contact, at 2 whether a department of the
		// customer with CONSIGNMENTNOTETOEMAIL 'Y' names it, and at 3 the same for a delivery
		// point. Any other level yields NULL.
		Connection con = Transaction.getConnection();   
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean result = false;
		
		try {
			String sqlStatement = "SELECT (CASE " +
		        "C.CONSIGNMENTNOTELEVEL WHEN 1 THEN " +
		          "(SELECT 1 " +
		          "FROM CONTACTPERSON CP1 " +
		          "WHERE C.CONSIGNMENTCONTACTPERSON_ID = CP1.CONTACTPERSON_ID " +
		          "AND CP1.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) " +
		        "WHEN 2 THEN " +
		          "(SELECT 2 " +
		          "FROM DEPARTMENT DT " +
		          "WHERE DT.CUSTOMER_ID = C.CUSTOMER_ID " +
		          "AND DT.CONSIGNMENTNOTETOEMAIL='Y' " +
		          "AND CP.CONTACTPERSON_ID = DT.CONTACTPERSON_ID) " +
		        "WHEN 3 THEN " +
		          "(SELECT 3 " +
		          "FROM DELIVERYPOINT DP " +
		          "WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID " +
		          "AND DP.CONSIGNMENTNOTETOEMAIL='Y' " +
		          "AND CP.CONTACTPERSON_ID = DP.CONTACTPERSON_ID) " +
		        "END ) A " +
			"FROM CONTACTPERSON CP " +
			"JOIN CUSTOMER C ON CP.CUSTOMER_ID = C.CUSTOMER_ID " +
			"WHERE CP.CONTACTPERSON_ID  = ? ";
			   
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contactPersonID);
		  
   			rs = stmt.executeQuery();
   			// The value itself is unused; it is read only so that wasNull can be asked. Example:
   			// level 3 with no delivery point naming this contact gives NULL, so result is true.
   			rs.next();
   			rs.getInt(1);
   			// the contact person can be inactivated when it is not used as consignment note contact
   			result = rs.wasNull();    	
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	@Override
	public void updateInvoiceContactPerson(long contactpersonID, long customerID) throws ServerArchipelException {

		// Makes the given contact the customer's only invoice contact: it is flagged 'Y', then
		// every other contact of the customer is flagged 'N'. A contactpersonID of -1 skips the
		// first update, so the second update clears the flag on every contact of the customer
		// whose ID is not -1.
		Connection con = Transaction.getConnection();    
		PreparedStatement stmt = null;
		
		try {
			
			String sqlStatement="update CONTACTPERSON set invoicecontactperson = ? where contactperson_id = ? ";
			if (contactpersonID > -1) {
				stmt = con.prepareStatement(sqlStatement); 
	  		
				stmt.setString(1, "Y");    	
				stmt.setLong(2, contactpersonID);    
 	           
				stmt.executeUpdate();
  
				// The first statement is closed here because stmt is reassigned below, and finally
				// closes only the second.
				DbUtils.close(stmt);
			}
			
			sqlStatement = "update CONTACTPERSON set invoicecontactperson = ? where contactperson_id <> ? and customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);     
			
			stmt.setString(1, "N");
			stmt.setLong(2, contactpersonID);
			stmt.setLong(3, customerID);
  	        
			stmt.executeUpdate();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);	
		}

	}	
	
	@Override
	public ContactPerson loadContactPersonByNumber(int contactNumber, long customerID) throws ServerArchipelException {
		// Finds the ID by contact number within the customer, given by ID, then runs the full load
		// on it. Returns null when no such contact exists.
		Connection con = Transaction.getConnection();    
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select contactperson_id from " + " CONTACTPERSON where contactpersonnumber = ? " + " and customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, contactNumber);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				ContactPerson obj = new ContactPerson(rs.getLong(1));
				load(obj);
				return obj;
			} 
			else {
				return null;
			}
		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} 
		finally {
			DbUtils.close(stmt);
		}
	}	
	
	@Override
	public ContactPerson getContactPersonForContactPersonNumberAndCustomerNumber(long contactPersonNumber, long customerNumber) 
																							throws ServerArchipelException {
        
		// Matches by customer number rather than ID and only among customer contacts, those with a
		// NULL supplier_id. After the full load, the customer reference, which load builds from
		// the ID alone, also gets the customer number, and genericLoad fills the function.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try { 
			String sqlStatement = " select cp.contactperson_id " +
			  "  from contactperson cp, customer c " + 
			  " where cp.supplier_id is null " +
			  "   and cp.customer_id = c.customer_id " +
			  "   and cp.supplier_id is null " +
			  "   and c.customernumber = ? " + 
			  " and cp.contactpersonnumber = ? ";
				   
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerNumber);
			stmt.setLong(2, contactPersonNumber);

			rs = stmt.executeQuery();

			if(rs.next()) {
				ContactPerson cp = new ContactPerson(rs.getLong(1));
				load(cp);
				if (cp.getCustomer() != null) {
					cp.getCustomer().setNumber(customerNumber);	
				}
				genericLoad(cp.getContactPersonFunction());
				
				return cp; 
			}

				return null;
			
		} 
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}    
		finally {
			DbUtils.close(rs, stmt);
		}	
	}	
	
	@Override
	public void updateAllContactPersons(long customerID, long contactPersonID) throws ServerArchipelException {
		// Clears the invoice flag on every other contact of the customer that has it. Unlike
		// updateInvoiceContactPerson, this leaves the given contact's own flag unchanged.
		Connection con = Transaction.getConnection();    
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " update contactperson cp " + 
								 " set cp.invoicecontactperson = 'N' " + 
								 " where cp.customer_id = ? " + 
								 " and cp.contactperson_id <> ? " + 
			                      " and cp.invoicecontactperson = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	@Override
	public ContactPerson getContactPersonForCPNumberOrCPNameAndCustomerNumber(long contactPersonNumber, String contactPersonName, boolean isContactPersonNumberSet, 
																				long customerNumber) throws ServerArchipelException{
		
		// isContactPersonNumberSet chooses the second filter: the contact number when true,
		// otherwise an exact name match. Parameter 2 is bound with the matching type, and only the
		// first matching contact is fully loaded.
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try { 
			String sqlStatement = " select cp.contactperson_id "+
								  " from contactperson cp, customer c " +
								  " where cp.customer_id = c.customer_id "+
								  " and c.customernumber = ? ";
								  
			if (isContactPersonNumberSet) {
				sqlStatement += " and cp.contactpersonnumber = ? ";
			}
			else {
				sqlStatement += " and cp.name = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerNumber);
			if (isContactPersonNumberSet) {
				stmt.setLong(2, contactPersonNumber);
			}
			else {
				stmt.setString(2, contactPersonName);
			}
			rs = stmt.executeQuery();

			if(rs.next()) {
				ContactPerson cp = new ContactPerson(rs.getLong(1));
				load(cp);
				return cp; 
			}
			
				return null;
			
		} 
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);	
			return null;
		}    
		finally {
			DbUtils.close(rs, stmt);
		}		
	}

	@Override
	public List<ContactPersonDTO> getContactPersonsForRA(List<Long> customerIDList) throws ServerArchipelException {
		
		// A null or empty list returns null, while IDs with no matching rows give an empty list.
		if (customerIDList == null || customerIDList.isEmpty())
			return null;
		
		Connection con = Transaction.getConnection();   	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContactPersonDTO> al = null;
		
		try {
			// The WHERE condition text comes from ABSUtil.prepareConditionsForSqlInSplitted for
			// CP.CUSTOMER_ID and the whole list. No parameters are bound, so the IDs are part of
			// that text. Rows are ordered by contact number across all customers.
			String sqlStatement = new StringBuilder("select CP.CONTACTPERSON_ID,\r\n")
					.append("       CP.CUSTOMER_ID,\r\n")
					.append("       CP.CONTACTPERSONNUMBER,\r\n")
					.append("       CP.NAME,\r\n")
					.append("       CP.PHONE,\r\n")
					.append("       CP.MOBILEPHONE,\r\n")
					.append("       CP.EMAIL,\r\n")
					.append("       CP.ACTIVE,\r\n")
					.append("       CP.CONTACTPERSONFUNCTION_ID,\r\n")
					.append("\t\t\t\tCP.INVOICECONTACTPERSON\r\n")
					.append("  from CONTACTPERSON CP\r\n")
					.append(" where ")
					.append(ABSUtil.prepareConditionsForSqlInSplitted("CP.CUSTOMER_ID", customerIDList, customerIDList.size()))
					.append(" order by CP.CONTACTPERSONNUMBER\r\n")
					.toString();
			   
			stmt = con.prepareStatement(sqlStatement);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<>(rs.getFetchSize());
			
			int idx;
			while (rs.next()) {
				idx = 1;
				ContactPersonDTO cpDTO = new ContactPersonDTO();
				cpDTO.setOriginalID(rs.getLong(idx++));
				cpDTO.setCustomerID(rs.getLong(idx++));
				cpDTO.setNumber(rs.getInt(idx++));
				cpDTO.setName(rs.getString(idx++));
				cpDTO.setPhoneNumber(rs.getString(idx++));
				cpDTO.setMobileNumber(rs.getString(idx++));
				cpDTO.setEmail(rs.getString(idx++));
				String active = rs.getString(idx++);
				// Flags are compared case-insensitively here, and a NULL flag reads as false.
				cpDTO.setActive("Y".equalsIgnoreCase(active));
				cpDTO.setContactPersonFunctionID(rs.getLong(idx++));
		    	cpDTO.setInvoiceContactPerson("Y".equalsIgnoreCase(rs.getString(idx++)));
				al.add(cpDTO);
			}
			
			return al;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		}    
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
}
