package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers.
 */
@Repository
public class PDCustomer extends PersistenceDelegate <Customer> implements IPDCustomer {

	protected final String TABLE_FIELDS_INI;
	
	private IPDCustomerBillingInfo pdCustomerBillingInfo;

	/**
	*	Checks whether the customer, with consolidated invoicing, has invoice business units
	*	that the debtor has neither as activity nor as default business unit
	*/
	@Override
	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		// The customer's activity business units are compared with the debtor's activity units and
		// with the debtor's default unit; a row counts only if it matches neither.
		String sqlStatement =		
			" select count(1) "		
			+ " from customer cu, customeractivities cca "			
			+ " where cu.customer_id = cca.customer_id"			
			+ " and cu.customer_id = ? "			
			+ " and 'Y' = (select cbi.consolidatedinvoice"			
				+ "             from customerbillinginfo cbi"
				+ "             where cbi.customer_id = ?) "
			+ " and cca.invoicebusinessunit_id not in (select dca.invoicebusinessunit_id"								
				+ "   from customer deb, customeractivities dca"
				+ "   where deb.customer_id = dca.customer_id"
				+ " and deb.customer_id = ?) " 
			+ " and cca.invoicebusinessunit_id != (select deb.defaultbusinessunit_id"
				+ "   from customer deb"
				+ " where deb.customer_id = ?) "
				;
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Only the first parameter is the customer; the other three all bind the debtor id.
			stmt.setLong(1, customerID);
			stmt.setLong(2, debtorID);
			stmt.setLong(3, debtorID);
			stmt.setLong(4, debtorID);
			
			rs = stmt.executeQuery();

			if(rs.next()) {
					result = rs.getLong(1) > 0;
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


    @Override
    public ArrayList getCustomerInfoForCFD(long id) throws ServerArchipelException {
            
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customerInfo = null;
        try {
            String sqlStatement = " select c.customernumber, c.name, \n" +
                "       c.defaultbusinessunit_id, \n" +
                "       c.phoneno, \n" +
                "       c.debtor_id, \n" +
                "       cu.currency_id, cu.code, cu.description, cu.exchangerate, cu.decimals, cu.invoiceamountdecimals \n" +
                "  from customer c, currency cu \n" +
                " where c.customer_id = ? \n" +
                "   and c.currency_id = cu.currency_id ";        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerInfo = new ArrayList();
                Customer cust = new Customer(id);
                int idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.setPhoneNo(rs.getString(idx++));
                long debtor_id = rs.getLong(idx++);
                cust.setDebtor(new Debtor(debtor_id));
                // The billing info is keyed by the debtor id, not the customer id, and its fields
                // are read by the genericLoad call below.
                cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(debtor_id));
                Currency curr = new Currency(rs.getLong(idx++));
                cust.setCurrency(curr);
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.getCurrency().setDescription(rs.getString(idx++));
                cust.getCurrency().setExchangeRate(rs.getDouble(idx++));
                cust.getCurrency().setDecimals(rs.getInt(idx++));
                cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                
                genericLoad(cust.getDebtor().getCustomerBillingInfo());
                customerInfo.add(cust);
                // The returned list always holds the customer first and the debtor's credit
                // history second; callers depend on this order.
                CustomerCreditHistory custCreditHist = pdCustomerBillingInfo.getCustomerCreditHistory(cust.getDebtor().getID());
                customerInfo.add(custCreditHist);
            }else throw new ExhaustedResultSetException (getResourceBundle().getString("No_data_found"));
        } catch (SQLException | IllegalArgumentException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerInfo;
    }	

	
	/**
	* 
	* returns the occurrences of the customer cost specification in the tables productlistpercustomer and weighingcategpercustomer
	*/
	@Override
	public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) 
    throws ServerArchipelException {
		// Both counts are summed so usages in either table are found. UNION removes duplicate
		// rows, so if both tables give the same count, e.g. 2 and 2, the sum is 2, not 4.
		String sql = new StringBuilder(" SELECT SUM(TC.OCCURRENCES) FROM ( ")
			.append("SELECT COUNT(*) OCCURRENCES ")
			.append("FROM PRODUCTLISTPERCUSTOMER PLPC ")
			.append("WHERE PLPC.CUSTOMER_ID = ").append(customerID)
			.append(" AND PLPC.CUSTOMERCOSTSPECIFICATION_ID = ").append(customerCostSpecificationID)
			.append(" UNION")
			.append(" SELECT COUNT(*) OCCURRENCES")
			.append(" FROM WEIGHINGCATEGPERCUSTOMER WCPC")
			.append(" WHERE WCPC.CUSTOMER_ID = ").append(customerID)
			.append(" AND WCPC.CUSTOMERCOSTSPECIFICATION_ID = ").append(customerCostSpecificationID)
			.append(") TC ").toString();
		
		// A null or unreadable result becomes 0.
		int count = ABSUtil.toInt(selectOneColumnGeneric(sql),0);

		return count;
	}


	/**
	* 
	* Counts the other active customer cost specifications of the customer
	*/
	@Override
	public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) 
		throws ServerArchipelException {
		// Counts active specifications of the customer other than the given one, so a result of 0
		// means the given one is the only active one or there is none.
		String sql = new StringBuilder("SELECT COUNT(*) FROM CUSTOMERCOSTSPECIFICATION CCS")
			.append(" WHERE CCS.ACTIVE = 'Y'")
			.append(" AND CCS.CUSTOMER_LINK_ID = ").append(customerID)
			.append(" AND CCS.CUSTOMERCOSTSPECIFICATION_ID != ").append(customerCostSpecificationID)
			.toString();
		
		int count = ABSUtil.toInt(selectOneColumnGeneric(sql),0);

		return count;	
	}


	@Override
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException{
		String csvFileSeparator = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			Connection con = Transaction.getConnection();
			String sqlStatement = " select c.csvFileSeparator from customer c" +
			" where c.customernumber=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customernumber);
			rs = stmt.executeQuery();
			if(rs.next())
				csvFileSeparator = rs.getString(1);
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return csvFileSeparator;
	}

	
	/**
	*	Is the customer set to export the delivery notes to CSV?
	*/
	@Override
	public boolean isExportDeliveryNotesToCSV(long ID) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select exportdelnoteinfo" +
					" from customer c" +
					" where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			// A missing customer and a value other than 'Y' in any case both give false.
			if (!rs.next()) {
				return false;

			}
			return "Y".equalsIgnoreCase(rs.getString(1));

		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	/**
	* 
	*load the customer with the given search name for LC transactions
	*/
	@Override
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1) 
		throws ServerArchipelException{	
		return getCustomerForLCTTransaction(customerName, res1, false);
		}
			
			
	@Override
	public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1, boolean forIssueBagContents) 
		throws ServerArchipelException{	
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Customer cust=null;
			try {
	
				String sqlStatement = 
		"SELECT C.CUSTOMERNUMBER, C.NAME" +
		",C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME" +
		", C.GARMENTINSURANCE, C.EDIMETHOD" +
		", C.OWNEDCONTAINER,  C.INSCANBASEDFORECAST" + 
		" , C.MASTERACCOUNT_ID" +
		",  C.DEFAULTBUSINESSUNIT_ID" +
		", P.PLANTDEPARTMENT_ID" +
		",  P.CODE" +
		", P.DESCRIPTION" +
		",  C.USEWEARERGARMENTSBUDGET" +
		", C.ORDERINGSTOCKROOM_ID" +
		", C.DEBTOR_ID" +
		", C.COMMONCUSTOMER_ID" +
		", C.OTHERCUSTOMER_ID" +
		", C.CUSTOMERRELATED" +
		"  , C.ACTIVE" +
		", C.DATEACTIVE" +
		", C.DATEINACTIVE" +
		" , C.SERVICETEAM_ID" +
		" ,(select cr.ranking" +
		" from customerranking cr" +
		"  where cr.customerranking_id = C.customerranking_id)" +
		" , C.CURRENCY_ID" +
		", CC.DECIMALS" +
		", CC.CODE" +
		", C.CUSTOMER_ID" + 
		
		"  FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P" +
		" ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID" +
		"  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID" +

		"  WHERE searchname = ? ";			

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, customerName);
				
				int rows = 0;

				
				rs = stmt.executeQuery();
		
				while(rs.next()) {
					++rows;	
					// More than one customer with the same search name is an error, not a pick of
					// the first match; the message key depends on whether the lookup is for bag
					// contents.
					if(rows > 1)
						throw new ServerArchipelException(forIssueBagContents ? 
							res1.getString("msgMultipleCustomers1") : 
							res1.getString("msgMultipleCustomers"));
					// The customer id is read from the last select column, 29; the other fields
					// are read by fixed position 1 to 28, so any column added or moved in the
					// select list shifts every index below.
					cust = new Customer(rs.getLong(29));				
					cust.setNumber(rs.getLong(1));
					cust.setName(rs.getString(2));
					cust.setPaymentType(rs.getInt(3));
					cust.setSearchName(rs.getString(4));
					cust.setLegalName(rs.getString(5));
					cust.setGarmentInsurance(rs.getInt(6));
					cust.setEdiMethod(rs.getInt(7));
					cust.setOwnedContainer(rs.getInt(8));
					// A null INSCANBASEDFORECAST, USEWEARERGARMENTSBUDGET or ACTIVE value throws a
					// NullPointerException here, which the catch clause does not list.
					cust.setInscanBasedForecast(rs.getString(9).equals("Y"));
					cust.setMasterAccount(new MasterAccount(rs.getLong(10)));
					
					cust.setDefaultBU(new BusinessUnit(rs.getLong(11)));
		
					// The plant department comes from a left outer join, so its id may be null;
					// wasNull must be checked right after this getLong, before any other column is
					// read.
					long plantDepartmentId = rs.getLong(12);
					if (rs.wasNull())
						cust.setPlantDepartment(null);
					else{
						cust.setPlantDepartment(new PlantDepartment(plantDepartmentId));
						cust.getPlantDepartment().setCode(rs.getString(13));
						cust.getPlantDepartment().setDescription(rs.getString(14));
					}
					
					 cust.setWearerGarmentsBudget(rs.getString(15).equals("Y"));
		
					 long idStockroom = rs.getLong(16);
		
					 if(!rs.wasNull()){
						 cust.setOrderingStockRoom(new StockRoom(idStockroom));
					 }else{
						 cust.setOrderingStockRoom(null);
					 }
					 long idDebtor = rs.getLong(17); 
					 if (!rs.wasNull())
						 cust.setDebtor(new Debtor(idDebtor));
					 long idCommonCust = rs.getLong(18);
					 if (!rs.wasNull())
						 cust.setCommonCustomer(new Customer(idCommonCust));
					 
					 long idOtherCust = rs.getLong(19);
					 if (!rs.wasNull())
						 cust.setOtherCustomer(new Customer(idOtherCust));
					 
					 cust.setCustomerRelated(rs.getInt(20));
					 
					cust.setActive(rs.getString(21).equalsIgnoreCase("Y"));
					cust.setDateActive(rs.getDate(22));
					cust.setDateInactive(rs.getDate(23));
					
					long idServiceTeam = rs.getLong(24);
					if (!rs.wasNull())
						cust.setServiceTeam(new ServiceTeam(idServiceTeam));
					
					// The ranking comes from a scalar subquery and is null when the customer has
					// no ranking; the id -1 only carries the ranking text and names no stored row.
					CustomerRanking cr = new CustomerRanking(-1);
					cr.setRanking(rs.getString(25));
					cust.setCustomerRanking(cr);
					cust.setCurrency(new Currency(rs.getLong(26)));
					cust.getCurrency().setDecimals(rs.getInt(27));
					cust.getCurrency().setCode(rs.getString(28));
				}				
				// No matching search name is also an error, so a non-null result always means
				// exactly one row matched.
				if(rows == 0){
					throw new ServerArchipelException(forIssueBagContents ? 
						res1.getString("msgCustomerNotFound1") : 
						res1.getString("msgCustomerNotFound"));
				}

			} catch (SQLException | IllegalArgumentException| ServerArchipelException e) {
				// Both the not-found and the duplicate exceptions are thrown inside the try and
				// land in this catch, so they reach the caller only through the handler, and this
				// method then returns null.
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return cust;			
		}	
	
	/**
	 * if CRM number already exists then display existing
	 * -if True ->throws Exception with the name and code of the customer for which
	 * CRM Number already exists.	
	 * @param exceptThisID - except this customer ID
	 * @param crmNo
	 * @throws ServerArchipelException
	 */
	private void checkCRMNumber(long exceptThisID, String crmNo) 
			throws ServerArchipelException {
			// The customer's own id is excluded so that saving an existing customer does not clash
			// with its own CRM number.
			DTONumber dto = getCustomerForCrmNumber(exceptThisID, crmNo);
			
			if (dto != null)
				throw new ServerArchipelException(getResourceBundle().getString(
						"CRMAlreadyExists") 
						+" "+dto.getNumber()+" "+dto.getName());
	}
	
	/**
	 * Returns the customer dto for the passed CRM Number
	 * 
	 * @param exceptThisID - except this customer ID
	 * @param crmNo 
	 * @return the customer id, number and name, or null if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTONumber dto = null;

		try{
			String sqlStatement = "select c.customer_id"
				+ ", c.customernumber"
				+ ", c.name" 
			+ "   from customer c "
			+ " where c.customer_id <> ? " 
			+ "   and c.crmcustomernumber = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, exceptThisID);
			stmt.setString(2, crmNo);
			
			rs = stmt.executeQuery();
			if (rs.next()){
				int i=1;
				// load DtoNumber id, number,name
				dto = new DTONumber(rs.getLong(i++), rs.getLong(i++), rs.getString(i++));

			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return dto;
	}
	/**
	 * Returns the highest customer number of the internal business unit, apart from the given one,
	 * or -1 if there is none.
	 */
	@Override
	public long getHighstCustNoForInternalBU(long internalBUID,
			long exceptCustNo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// nvl turns an empty max into -1, so a row always comes back; -1 means no other
			// customer number exists for the business unit.
			String sqlStatement = "select " + 
			"nvl(max(c.customernumber), -1) "+
					"  from customer c "
					+ " where c.internalbusinessunit_id = ? " 
					+ "   and c.customernumber <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, exceptCustNo);
			
			rs = stmt.executeQuery();
			if (!rs.next()){
				return -1; // no valid customer number
			}else
			    return rs.getLong(1);
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return -1;
	}

@Override
public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    Customer customer = new Customer(id);
    ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            String sqlString ="" + TABLE_FIELDS_INI +
                // invoice address of the customer, else of the debtor
                "      ,coalesce(c.invoiceaddress_id,d.invoiceaddress_id), " +
                "\t\t\t\tcoalesce(CIA.street, DIA.street), " +
                "       coalesce(CIA.street2, DIA.street2), " +
                "       coalesce(CIA.zipcode, DIA.zipcode), " +
                "       coalesce(CIA.city, DIA.city), " +
                "       coalesce(CIA.state, DIA.state), " +
                "       coalesce(CIA.county, DIA.county), " +
                "       coalesce(CIA.housenumber, DIA.housenumber), " +
                "       coalesce(CIA.housenumberext, dIA.housenumberext) " +
                
                "" +
                "  from customer c " + 
                "  left outer join address CIA on c.invoiceaddress_id = cia.address_id, " +
            		" customer d " + 
                "  left outer join address DIA on d.invoiceaddress_id = dia.address_id, " +
            		" CUSTOMER ma " + 
                 " where c.customer_id = ? " +
                 "   and c.debtor_id = d.customer_id " +
                 "   and c.masteraccount_id = ma.customer_id ";

            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index, customer.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // readDataIntoObject fills the fields of TABLE_FIELDS_INI and returns the index of
                // the next unread column, where the invoice address columns start.
                int idx = readDataIntoObject(rs, customer, 1, true);
                // load invoice address
                long idInvoiceAddress = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    Address address =
                        new Address(idInvoiceAddress);
                    customer.setInvoiceAddress(address);
                    customer.getInvoiceAddress().setStreet(rs.getString(idx++));
                    customer.getInvoiceAddress().setStreet2(rs.getString(idx++));
                    customer.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
                    customer.getInvoiceAddress().setCity(rs.getString(idx++));
                    customer.getInvoiceAddress().setState(rs.getString(idx++));
                    customer.getInvoiceAddress().setCounty(rs.getString(idx++));
                    customer.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
                    customer.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));                    
                }else{
                    // Skips the eight address columns so that idx stays aligned with the select
                    // list if more columns are ever read after the address.
                    ++idx;++idx;++idx;++idx;++idx;++idx;++idx;++idx;
                }
            } else {
                // An unknown id is raised as a no-data SQLException so the common handler treats
                // it like any other missing row.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
        } catch (IllegalArgumentException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    // A Customer object is returned even when no row matched; only its id is certain to be set.
    return customer;
}

	/**
	* Checks whether unique items are related to the customer, its debtor and, when given,
	* its master account, common customer or other customer
	* @return true if at least one such item exists
	* @throws ServerArchipelException
	*/
	@Override
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID,
										long commonCustomerID, long otherCustomerID) 
											throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	// The IN list always holds the customer and the debtor; each optional id adds a placeholder
	// only when positive, so 0 or a negative value means "not given".
	int noParam = 2;
	
	if (masterAccountID > 0)
	    noParam ++;
	if (commonCustomerID > 0)
	    noParam ++;
	if (otherCustomerID > 0)
	    noParam ++;
	try{
		String sqlStatement = " select 1 from uniqueitem ui "
				+ " where "
				+ " ui.relatedcustomer_id"+
					" in (" + getParams(noParam) + ")";

		stmt = con.prepareStatement(sqlStatement);

		int index = 1;
		// Bind order must match the order of the counts above. Example: master account 7, common
		// customer 0, other customer 9 gives four placeholders bound as customer, debtor, 7, 9.
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, debtorID);
		if (masterAccountID > 0)
		    stmt.setLong(index++, masterAccountID);
		if (commonCustomerID > 0)
		    stmt.setLong(index++, commonCustomerID);
		if (otherCustomerID > 0)
		    stmt.setLong(index++, otherCustomerID);

		rs = stmt.executeQuery();
		// One matching row is enough; the query is not counted, only checked for any result.
		if (!rs.next())
			return false;
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} finally {
		DbUtils.close(rs, stmt);
	}
	return true;
	} 

	/**
	*	return customer number, name and profile number
	*/
	@Override
	public Customer loadCustInfoForCCT(long customerID)
		throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = new Customer(customerID);
		try {
			String sqlStatement = " select c.customernumber, c.name" + ", cbi.profilenumber" + "\n"+
								  "  from customer c, customerbillinginfo cbi" +"\n"+
								  " where c.customer_id = cbi.customer_id" +"\n"+
								  "   and c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// The inner join returns no row when the customer has no billing info; then only the
			// customer id is set.
			if(rs.next()){
					cust.setNumber(rs.getLong(1));
					cust.setName(rs.getString(2));
					CustomerBillingInfo custBillingInfo = new CustomerBillingInfo();
					cust.setCustomerBillingInfo(custBillingInfo);
					// The profile number is stored encrypted and is decrypted on read.
					cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(3)));
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}
	
}
