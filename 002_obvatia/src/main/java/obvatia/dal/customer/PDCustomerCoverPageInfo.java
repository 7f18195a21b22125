/*
 * Stores a customer's cover page details in CUSTOMERCOVERPAGEINFO, keyed by the customer's id
 * rather than a generated id. The constructor sets the inherited insert, update, load, remove and
 * lock statements, and createOrStore binds in the same column order. The create and store hooks
 * also create or store the linked address through the generic methods. loadDetails then loads the
 * address and country objects whose ids the row mapping set. Two existence queries look for a
 * cover page by customer id or through an invoice's delivery customer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.CustomerCoverPageInfo;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerCoverPageInfo extends PersistenceDelegate<CustomerCoverPageInfo> implements IPDCustomerCoverPageInfo{

	public PDCustomerCoverPageInfo() {

		// customer_id comes first here, and nine placeholders match the nine columns.
		CREATE = "insert into CUSTOMERCOVERPAGEINFO (customer_id, name, extraname1, extraname2, contactperson, address_id, country_id, systemuser_id, timestamp) values ("
				+ getParams(9) + ")";
		// customer_id is the last placeholder, so store binds it after the timestamp.
		STORE = "update CUSTOMERCOVERPAGEINFO set name = ?, extraname1 = ?, extraname2 = ?, contactperson = ?, address_id = ?, country_id = ?, systemuser_id = ?, timestamp = ? where customer_id = ? ";
		LOAD = "select customer_id, name, extraname1, extraname2, contactperson, address_id, country_id, systemuser_id, timestamp from CUSTOMERCOVERPAGEINFO where customer_id = ? ";
		REMOVE = "delete from CUSTOMERCOVERPAGEINFO where customer_id = ?";
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from CUSTOMERCOVERPAGEINFO where customer_id = ?  for update";
	}

	@Override
	protected void actionsBeforeCreatePO(CustomerCoverPageInfo obj) throws ServerArchipelException {
		
		CustomerCoverPageInfo info = obj;
		
		// create the address
		this.genericCreate(info.getAddress());
	}
	
	@Override
	protected void actionsBeforeStorePO(CustomerCoverPageInfo obj) throws ServerArchipelException {
		
		CustomerCoverPageInfo info = obj;
		
		// store Address
		this.genericStore(info.getAddress());
	}
	
	/**
	 * Built the same way as the other getCollection: criteria follow "WHERE 0=0" and are bound
	 * only when present. On an error the handler runs and null or a partly filled list is
	 * returned.
	 */
	public   ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;

		try
		{

			sqlStatement = "SELECT CUSTOMER_ID,NAME,EXTRANAME1,EXTRANAME2,CONTACTPERSON,ADDRESS_ID, country_id,SYSTEMUSER_ID,TIMESTAMP  "
					+ "FROM CUSTOMERCOVERPAGEINFO WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));

			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			CustomerCoverPageInfo cover;
			long id;
			int index;
			
			while(rs.next())
			{
				index = 1;

				id = rs.getLong(index++);
						
				cover = new CustomerCoverPageInfo();
				cover.setCustomerID(id);
				cover.setName(rs.getString(index++));
				cover.setExtraname1(rs.getString(index++));
				cover.setExtraname2(rs.getString(index++));
				cover.setContactPerson(rs.getString(index++));
				
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing address from
				// id 0.
				long addressId = rs.getLong(index++);
				if (rs.wasNull())
					cover.setAddress(null);
				else 
					cover.setAddress(new Address(addressId));
				
				long idCountry = rs.getLong(index++);
				if (rs.wasNull()) {
					cover.setCountry(null);
				}
				else {
					cover.setCountry(new Country(idCountry));
				}
				
				cover.setSystemUserID(rs.getLong(index++));

				cover.setTimestamp(rs.getTimestamp(index++));
				
				al.add(cover);
			}
		} catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	public void loadInfo(PreparedStatement stmt, CustomerCoverPageInfo po) throws Exception {

		ResultSet rs = null;
		
		try {
			
			int index = 1;
			
			CustomerCoverPageInfo cover = po;
			
			// The customer id is both the key and the only bind variable of the LOAD statement.
			stmt.setLong(index++, cover.getCustomerID());
			
			rs = stmt.executeQuery();

			if (!rs.next()) {					
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
			// Column 1 is the customer id the object already holds, so reading starts at column 2.
			index = 2;
						
			cover.setName(rs.getString(index++));
			cover.setExtraname1(rs.getString(index++));
			cover.setExtraname2(rs.getString(index++));
			cover.setContactPerson(rs.getString(index++));
			
			long addressId = rs.getLong(index++);
			if (rs.wasNull())
				cover.setAddress(null);
			else 
				cover.setAddress(new Address(addressId));
			
			long idCountry = rs.getLong(index++);
			if (rs.wasNull()) {
				cover.setCountry(null);
			}
			else {
				cover.setCountry(new Country(idCountry));
			}
			
			cover.setSystemUserID(rs.getLong(index++));

			cover.setTimestamp(rs.getTimestamp(index++));
									
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * The address is loaded whether or not it is set, while the country is loaded only when one is
	 * linked.
	 */
	public void loadDetails(CustomerCoverPageInfo po) throws ServerArchipelException {
		
		CustomerCoverPageInfo cover = po;
		
		//Address
		genericLoadInfo(cover.getAddress());
		
		//COUNTRY
		if (cover.getCountry() != null) {
			genericLoadInfo(cover.getCountry());			
		}
	}
	
	/**
	 * For a create, the customer id takes slot 1 and the fields take slots 2 to 9. For a store,
	 * the fields take slots 1 to 8 and the customer id takes slot 9. The method always returns 0,
	 * since the key is the customer id the caller already has.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		
		long id = 0;
		int index = 1;
		
		CustomerCoverPageInfo cover = (CustomerCoverPageInfo) po;
		
		//set id if it is a create operation
		if (createOperation)
			stmt.setLong(index++,cover.getCustomerID());
		
		stmt.setString(index++,cover.getName());
		stmt.setString(index++,cover.getExtraname1());
		stmt.setString(index++,cover.getExtraname2());
		stmt.setString(index++,cover.getContactPerson());
		
		if (cover.getAddress() == null)
		{
			// A missing address or country is written as a NUMERIC NULL, which getCollection and
			// loadInfo read back as null via wasNull.
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++,cover.getAddress().getID());
		}
	
		if (cover.getCountry() == null)
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++,cover.getCountry().getID());
		}
		
		stmt.setLong(index++,sysUserID);
		
		// The timestamp is the current time at write, not the one held by the object.
		java.sql.Timestamp createdTS = new java.sql.Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++,createdTS);
		
		if (!createOperation)
			stmt.setLong(index++,cover.getCustomerID());
				
		int rows = stmt.executeUpdate();
		
		// Only a store that matched no row is reported, as NO_DATA_FOUND.
		if(!createOperation && rows == 0) // store operation
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, CustomerCoverPageInfo po, long sysUserID) throws Exception {
		
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCoverPageInfo po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
		
	}

	/**
	 * Returns true when any cover page row exists for the customer. Errors are handled and
	 * reported as false.
	 */
	public boolean existsCustomerCoverPageInfo(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMERCOVERPAGEINFO WHERE CUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			if (!rs.next())
				return false;
			else
				return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}

	/**
	 * Returns true only when the invoice with this id has documenttype 1, its delivery customer
	 * has usecoverpage 'Y', and that customer has a cover page row. Errors are handled and give
	 * false.
	 */
	@Override
	public boolean existsInvoiceCoverPageInfo(long invoiceID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select c.customer_id from invoiceheader h, customer c, customercoverpageinfo cp " +
						   "where c.customer_id = h.deltocustomer_link_id       and cp.customer_id = c.customer_id       and c.usecoverpage = 'Y'       and h.documenttype = 1       and h.invoiceheader_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceID);
			rs = stmt.executeQuery();
			
			if (!rs.next())
				return false;
			else
				return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
