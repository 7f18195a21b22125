package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
/**
 * 
 * Customer Persistence Delegate
 * 
 */
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Fills the given DTO in place from the customer, its visit address, country and internet
	 * options, and returns that same object, or null when nothing matched or loading failed.
	 */
	@Override
	public GACustomerDTO loadGACustomer(GACustomerDTO customer)
			throws ServerArchipelException {
		// The inner joins on ADDRESS, BUSINESSUNIT, SYSTEMSETTING and COUNTRY mean no row comes
		// back when any of them is missing, including a plant without a RECORDONSITEINVENTORY
		// setting, so the method then returns null. Only the internet options are outer-joined,
		// and their absent flags fall back to 'N' through NVL.
		final String sqlStatement = "select C.CUSTOMER_ID,\r\n" + 
				"       C.NAME,\r\n" + 
				"       C.CUSTOMERNUMBER,\r\n" + 
				"       A.STREET,\r\n" + 
				"       A.STREET2,\r\n" + 
				"       A.ZIPCODE,\r\n" + 
				"       A.CITY,\r\n" + 
				"       A.STATE,\r\n" + 
				"       CO.CODE,\r\n" + 
				"       CO.DESCRIPTION,\r\n" + 
				"       case\r\n" + 
				"         when S.VALUE = 'Y' then\r\n" + 
				"          case\r\n" + 
				"            when (select count(1)\r\n" + 
				"                    from PRODUCTLISTPERCUSTOMER P\r\n" + 
				"                   where P.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
				"                     and P.DATEACTIVE <= TRUNC(sysdate)\r\n" + 
				"                     and P.DATEINACTIVE >= TRUNC(sysdate)\r\n" + 
				"                     and P.ONSITEINVENTORYCOUNT = 'Y') > 0 then\r\n" + 
				"             'Y'\r\n" + 
				"            else\r\n" + 
				"             'N'\r\n" + 
				"          end\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       end INVENTORYYN,\r\n" + 
				"       NVL(CI.ORDERLINEN, 'N') ORDERLINENYN,\r\n" + 
				"       NVL(CI.ORDERGARMENTS, 'N') ORDERGARMENTSYN,\r\n" + 
				"       NVL(CI.ORDERSALESITEMS, 'N') ORDERSALESITEMSYN,\r\n" + 
				"       case\r\n" + 
				"         when CI.GASALOCKERFEEDSCAN > 0 then\r\n" + 
				"          'Y'\r\n" + 
				"         else\r\n" + 
				"          'N'\r\n" + 
				"       end LOCKERFEEDSCANYN\r\n" + 
				"  from CUSTOMER C\r\n" + 
				"  left outer join CUSTOMERINTERNETOPTIONS CI\r\n" + 
				"    on (CI.CUSTOMER_ID = C.CUSTOMER_ID), ADDRESS A, BUSINESSUNIT B,\r\n" + 
				" SYSTEMSETTING S, COUNTRY CO\r\n" + 
				" where C.CUSTOMER_ID = ?\r\n" + 
				"   and A.ADDRESS_ID = C.VISITADDRESS_ID\r\n" + 
				"   and B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID\r\n" + 
				"   and S.PLANT_ID = B.PLANT_ID\r\n" + 
				"   and C.COUNTRY_ID = CO.COUNTRY_ID\r\n" + 
				"   and S.NAME = 'RECORDONSITEINVENTORY'\r\n";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
	
			stmt.setLong(1, customer.getCustomerID());
	
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 (CUSTOMER_ID) is skipped because the DTO already carries the ID that
				// was bound as the parameter; reading starts at column 2 and the order of the
				// getters must match the select list exactly.
				int index = 2;
				customer.setCustomerName(rs.getString(index++));
				customer.setCustomerNumber(rs.getLong(index++));
	
				String street1 = rs.getString(index++);
				String street2 = rs.getString(index++);
				String zipCode = rs.getString(index++);
				String city = rs.getString(index++);
				String state = rs.getString(index++);
				String countryCode = rs.getString(index++);
				String countryDescription = rs.getString(index++);
	
				Address address = new Address();
				address.setStreet(street1);
				address.setStreet2(street2);
				address.setZipCode(zipCode);
				address.setCity(city);
				address.setState(state);

				// Defaults to true so that when the DISPLAYSTREET2 setting cannot be read, the
				// handler records the error and street2 is still shown.
				boolean displayStreet = true;
	
				try {
					displayStreet = AppServer
							.getBooleanSettingValue("DISPLAYSTREET2");
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
	
				customer.setCustomerAddressString(address
						.getAddressFormatedByCountryCode(countryCode,
								countryDescription, displayStreet));
	
				// The index continues from the address columns: INVENTORYYN is column 11, then
				// ORDERLINENYN, ORDERGARMENTSYN, ORDERSALESITEMSYN and LOCKERFEEDSCANYN as 12 to
				// 15. Inserting a column in the select shifts every later read.
				customer.setInventoryYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderLinenYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setOrderSalesYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
				customer.setLockerFeedScanYN("Y".equalsIgnoreCase(rs
						.getString(index++)));
	
			} else {
				// Null tells the caller the customer was not found; the same null is returned
				// after any exception, so callers cannot tell the two cases apart.
				customer = null;
			}
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			customer = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customer;
	}

	/**
	 * Returns the plant's time zone offset in hours for the customer's default business unit; 0
	 * when the customer is unknown, the plant has no offset, or the query fails.
	 */
	@Override
	public long getTimeZoneHrsDiff(long customerID) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long timestampDiff = 0;
		try {
			String sqlStatement = "select nvl(p.timezonehrsdiff, 0)\n" +
					"  from plant p, businessunit b, customer c\n" +
					" where p.plant_id = b.plant_id\n" +
					"   and b.businessunit_id = c.defaultbusinessunit_id\n" +
					"   and c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				timestampDiff = rs.getLong(1);
			}
			
			else {
				timestampDiff = 0;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return timestampDiff;
	}
	
	/**
	 * Lists other customers the web user is linked to that have delivery days for merchandise type
	 * 2 and the garments web portal enabled, excluding the current customer. Returns null on
	 * failure, not an empty list.
	 */
	@Override
	public ArrayList<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadCustomers = null;
		ResultSet rs = null;
		// One timestamp from the application clock is used; trunc() in the query cuts it to
		// midnight, so customers inactive from today onward are excluded.
		final Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		
		final String query = "select c.customer_id, c.customernumber, c.name from customer c, " +
			     "\nwebusercustomer wuc, customerinternetoptions cio" +
			     "\nwhere c.customer_id = wuc.customer_id" +
			     "\nand c.customer_id = cio.customer_id" +     
			     "\nand c.dateinactive > trunc( ? )" +
			     "\nand c.customer_id != ?" +
			     "\nand wuc.webuser_id = ?" +
			     "\nand wuc.customer_id != ?" +
			     "\nand exists (select 1 from customerdeliveryday cdd where cdd.customer_id = c.customer_id and cdd.typeofmerchadise = ?) and cio.garmentsWebPortal= ? ";
		
		try {
			stmtLoadCustomers = con.prepareStatement(query);
			
			stmtLoadCustomers.setTimestamp(1, sysDate);
			// Parameters 2 and 4 both bind customerID, excluding it both on the customer and on
			// the web user link.
			stmtLoadCustomers.setLong(2, customerID);
			stmtLoadCustomers.setLong(3, webUserID);
			stmtLoadCustomers.setLong(4, customerID);
			stmtLoadCustomers.setLong(5, 2L);
			stmtLoadCustomers.setString(6, "Y");
			
			rs = stmtLoadCustomers.executeQuery();
			ArrayList customersForMoveWearerEmployment = new ArrayList<Customer>();
			while(rs.next()){
				Customer customer;
				int idx = 1;
				
				customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
					
				customersForMoveWearerEmployment.add(customer);
			}
			return customersForMoveWearerEmployment;
				
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			try {
				DbUtils.close(rs);
				if(stmtLoadCustomers != null)
					stmtLoadCustomers.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * The department clause limits the count to the user's assigned departments when any exist,
	 * and counts all active departments when the user has none. Each subquery repeats the customer
	 * and web user, hence six bindings in pairs.
	 */
	@Override
	public int countMoveToCostCentersForCustomerWebUserCount(long customerID,
			long webUserID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int costCenterCount = 0;
		try {
			final String sqlStatement = "select count(distinct cc.costcenter_id)\n" +
					"from webusercustomer wcu, costcenter cc, distributionpoint dp, department dpt \n" +
					"where cc.customer_id = wcu.customer_id \n" +
					"and dp.costcenter_id = cc.costcenter_id\n" +
					"and dpt.department_id = dp.department_id\n" +
					"and dpt.active = 'Y'\n" +
					"and wcu.customer_id = ?\n" +
					"and wcu.webuser_id = ?\n" +
					"and ((dp.department_id in (select wd.department_id\n" +
					"                             from webusercustomer wc, webuserdepartment wd\n" +
					"                            where wd.webusercustomer_id = wc.webusercustomer_id\n" +
					"                              and wc.customer_id = ?\n" +
					"                              and wc.webuser_id = ?))\n" + 
					" or  (not exists (select 1\n" + 
					"                    from webusercustomer wc, webuserdepartment wd\n" + 
					"                   where wd.webusercustomer_id = wc.webusercustomer_id\n" + 
					"                     and wc.customer_id = ?\n" + 
					"                     and wc.webuser_id = ?)))\n";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, webUserID);
			stmt.setLong(5, customerID);
			stmt.setLong(6, webUserID);
			rs = stmt.executeQuery();
			if (rs.next()){
				costCenterCount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return costCenterCount;

	}

	/**
	 * True only when a customer with this ID exists and has CUSTOMERRELATED = 1. Only SQLException
	 * is caught here, so other runtime failures propagate to the caller.
	 */
	@Override
	public boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean valueLoadedSuccessfully = true;
		
		try {
			sqlStatement = 	"SELECT C.CUSTOMER_ID FROM CUSTOMER C " +
					"WHERE C.CUSTOMER_ID = ? " +
					"      AND C.CUSTOMERRELATED = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, commonCustomerID);
			stmt.setInt(2, 1);
			rs = stmt.executeQuery();
			if (!rs.next()) return false;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return valueLoadedSuccessfully;	
	}

	/**
	 * Returns [bonuspaidto, debtor_id, masteraccount_id, bonuscustomer_id] in that fixed order, or
	 * an empty list when the customer is missing or the query fails. A NULL ID column comes back
	 * as 0 from getLong, not as the -1 default.
	 */
	@Override
	public ArrayList getDebtorMAAndBonusCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList debtMABns = new ArrayList();
		try {
			final String sqlStatement = 
				"select c.bonuspaidto, c.debtor_id, c.masteraccount_id, c.bonuscustomer_id\n" +
				"  from customer c\n" +
				" where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int bonuspaidto = 0;
			long debtID = -1;
			long maID = -1;
			long bnsID = -1;
			
			if (rs.next()) {
				bonuspaidto = rs.getInt(1);
				debtID = rs.getLong(2);
				maID = rs.getLong(3);
				bnsID = rs.getLong(4);
				debtMABns.add(bonuspaidto);
				debtMABns.add(debtID);
				debtMABns.add(maID);
				debtMABns.add(bnsID);
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return debtMABns;
	}
	
	/**
	 * Builds the SET clause only from the selected flags, for example ident2 and ident4 give " set
	 * c.edivalue2 = ? , c.edivalue4 = ? ". The bind loop below must follow the same flag order,
	 * with the ediinfo_id as the last parameter.
	 */
	@Override
	public void updateCustomerEdiValues(long ediinfo_id, boolean ident1, 
			boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		
		try {
			if(ident1) setString = " set c.edivalue1 = ? ";
			if(ident2)
				if(setString.equals("")) setString = " set c.edivalue2 = ? ";
				else setString += ", c.edivalue2 = ? ";
			if(ident3)
				if(setString.equals("")) setString = " set c.edivalue3 = ? ";
				else setString += ", c.edivalue3 = ? ";
			if(ident4)
				if(setString.equals("")) setString = " set c.edivalue4 = ? ";
				else setString += ", c.edivalue4 = ? ";
			
			sqlStatement = "update customer c " +
					setString + " where c.ediinfo_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (ident1) stmt.setString(index++, "");
			if (ident2) stmt.setString(index++, "");
			if (ident3) stmt.setString(index++, "");
			if (ident4) stmt.setString(index++, "");
			// The index already points past the SET values, so this is parameter n + 1 for n
			// selected flags.
			stmt.setLong(index++, ediinfo_id);
			stmt.execute();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Repoints the consignment, EDI and survey type contact references from one person to the
	 * replacement. Each statement is closed before the variable is reused, so the finally block
	 * closes only the last one.
	 */
	@Override
	public void updateCustomerForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException { 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			DbUtils.close(stmt);
			/*consignment*/
			sqlStatement = 	"update customer c\n" +
					"   set c.consignmentcontactperson_id = ?\n" +
					" where c.consignmentcontactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			
			/*EDI*/
			sqlStatement = 	"update customerediinfo c\n" +
					"   set c.edicontactperson_id = ?\n" +
					" where c.edicontactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			
			/*Survey Type*/
			sqlStatement = "update customersurveytype c\n" +
					"   set c.contactperson_id = ?\n" +
					" where c.contactperson_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
			
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns -1 when no customer has this ID or the lookup fails.
	 */
	@Override
	public long getCustomerNumberById(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long customerNumber = -1;

		try {
			sqlStatement = "select c.customernumber from customer c where c.customer_id = ? "; 


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerNumber = rs.getLong(1);	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerNumber;
	}
	
	/**
	 * Only customers whose default and default invoice business units both belong to the plant are
	 * updated; the timestamp and system user are stamped on each changed row.
	 */
	@Override
	public void updateCustomerSubContractor(int subcontractorValue, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		String setString = "";
		try {
			sqlStatement = "update customer c " +
					"   set c.subcontractor = ?, c.timestamp = ?, c.systemuser_id = ? " +
					" where c.defaultbusinessunit_id in " +
					"       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) " +
					"   and c.defaultinvoicebusinessunit_id in " +
					"       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, subcontractorValue);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.execute();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Copies encrypted IDs onto the customer and onto any debtor, master account and common
	 * customer objects already attached; linked objects that are not set are left untouched.
	 */
	public void loadEncryptedIds(Customer customer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement = 
				" select c.encryptedid, " +
				"\t\t\t\t(select dp.encryptedid from customer dp where dp.customer_id = c.debtor_id), " +
				"\t\t\t\t(select ma.encryptedid from customer ma where ma.customer_id = c.masteraccount_id), " +
				"\t\t\t\t(select cc.encryptedid from customer cc where cc.customer_id = c.commoncustomer_id) " +
				" from customer c " +
				" where c.customer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			
			// A missing customer raises the exception, which the catch below passes to the
			// handler, so the customer keeps its previous values.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle()
						.getString("No_data_found"));
			}
			
			customer.setEncryptedId(rs.getString(1));
			
			if(customer.getDebtor() != null) customer.getDebtor().setEncryptedId(rs.getString(2));
			if(customer.getMasterAccount() != null) customer.getMasterAccount().setEncryptedId(rs.getString(3));
			if(customer.getCommonCustomer() != null) customer.getCommonCustomer().setEncryptedId(rs.getString(4));
		
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private boolean hasFlexFields(){
		boolean hasFlexFields = false;
		try{
			hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
		} catch(Exception ex){
			hasFlexFields = false;
		}
		return hasFlexFields;
	}

	/**
	 * Returns null when the delivery point does not exist or the query fails.
	 */
	@Override
	public Customer getCustomerForDeliveryPoint(long deliveryPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {

			String sqlStatement = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME " +
					" FROM DELIVERYPOINT DP, CUSTOMER C " +
					" WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID " +
					" AND DP.DELIVERYPOINT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}
	
	/**
	 * Finds customers the web user is linked to with CUSTOMERCLIENTS = 0 and delivery days for
	 * merchandise type 5, excluding the given customer. Returns an empty list when none match or
	 * the query fails.
	 */
	@Override
	public List<Customer> getCustomersForMoveClientOnWeb(long excludedCustomerId,
			long webUserId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Customer> customersList = new ArrayList<Customer>();
		try {

			final String sqlStatement =
				"select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME \n" +
				"  from CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS \n" +
				" where C.CUSTOMER_ID <> ? \n" +
				"   and CRS.CUSTOMER_ID = C.CUSTOMER_ID \n" +
				"   and CRS.CUSTOMERCLIENTS = ? \n" +
				"   and exists (select 1 \n" +
				"          from CUSTOMERDELIVERYDAY CDD \n" +
				"         where CDD.CUSTOMER_ID = C.CUSTOMER_ID \n" +
				"           and CDD.TYPEOFMERCHADISE = ?) \n" +
				"   and exists (select 1 \n" +
				"          from WEBUSERCUSTOMER WUC \n" +
				"         where WUC.WEBUSER_ID = ? \n" +
				"           and WUC.CUSTOMER_ID = C.CUSTOMER_ID) \n";

			stmt = con.prepareStatement(sqlStatement);
			int index =1;
			stmt.setLong(index++, excludedCustomerId);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 5);
			stmt.setLong(index++, webUserId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				customersList.add(cust);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customersList;
	}

	
}
