package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

     /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomerInACluster(obvatia.util.ProxyCallbackProgressListener, java.util.ArrayList, long, java.sql.Date, long)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL, ArrayList customersIDs, long clusterID, Date invoiceDate, long currentBU_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ArrayList custnotInvoiced = null;
        ResultSet rs = null;

        try {
            int nr = 0 ;
             String sqlStatement = "select cu.customer_id, cu.customernumber, cu.name, bu.code\n" +
             	                   "  from customer cu, customerspercluster cc, businessunit bu, customeractivities cua \n" +
             	                   " where cu.customer_id = cc.customer_id \n" +
             	                   "   and cu.defaultbusinessunit_id = bu.businessunit_id\n" +
                                   "   and cc.cluster_id = ? " +
                                   "   and cu.dateactive < ? " +
                                   "   and bu.businessunit_id = ? " +
                                   "   and cua.customer_id = cu.customer_id " +
                                   "   and cua.invoicebusinessunit_id = ? and cua.cutoffdate <= ? ";
            if (customersIDs != null && customersIDs.size() > 0 ) {
                String sqlStatement1 = null ;
                // Each "not in" list holds at most 900 placeholders, so longer id lists are split
                // into several lists joined with "and". For example, 1900 ids give three lists of
                // 900, 900 and 100.
                int iCustSize = 900 ;  // maximum number of ids per "not in" list
                int k ;
                int j ;
                Iterator itVar = customersIDs.iterator() ;
                Iterator itValue = customersIDs.iterator() ;
                sqlStatement1 = sqlStatement ;
                
                StringBuilder sBuilder = new StringBuilder();
      		    ABSUtil.concatenateStringsToStringBuilder(sBuilder, sqlStatement1) ;
                 // The outer bound allows size/900 + 1 lists, but the hasNext check stops early
                 // when the size is an exact multiple. For example, 1800 ids give two lists, not
                 // three.
                 for (k=0; k<= (customersIDs.size()/iCustSize) && itVar.hasNext(); k++) {
                    // The first id of each list is used up here, so the inner loop starts at 1 and
                    // adds at most 899 more placeholders.
                    itVar.next() ;
                    ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ " and cu.customer_id not in (? " }) ;
                    for (j=1; itVar.hasNext() && j < iCustSize; j++) {
                        itVar.next() ;
                        ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ ",? "}) ;
                    }
                    ABSUtil.concatenateStringsToStringBuilder(sBuilder, new String[]{ " ) "} ) ;
                    if (logger.isDebugEnabled())
                        logger.debug("sqlStatement = " + sBuilder.toString());
                }  
                sqlStatement1 = sBuilder.toString() ;
                stmt = con.prepareStatement(sqlStatement1);
                // Five fixed parameters come first, in the order of the base statement. The ids
                // follow from index 6 in the same iteration order used to write the placeholders,
                // so both loops must walk the list the same way.
                int i = 1 ;
                stmt.setLong(i++, clusterID);
                stmt.setDate(i++, invoiceDate);
                stmt.setLong(i++, currentBU_ID);
                // The current business unit is bound twice: once for the customer's default unit
                // and once for the invoicing unit in customeractivities.
                stmt.setLong(i++, currentBU_ID);
                stmt.setDate(i++, invoiceDate);
                for (k=0; k<=(customersIDs.size()/iCustSize); k++) {
                    for (j=0; itValue.hasNext() && j<iCustSize; j++)  {
                        long customerID = (Long)itValue.next() ;
                        if (logger.isDebugEnabled())
                            logger.debug("customerID = " + i + " " + customerID);
                        stmt.setLong(i++, customerID);
                    }
                }
                rs = stmt.executeQuery(); 
            }
            else {
                stmt = con.prepareStatement(sqlStatement) ;
                stmt.setLong(1, clusterID);
                stmt.setDate(2, invoiceDate);
                stmt.setLong(3, currentBU_ID);
                stmt.setLong(4, currentBU_ID);
                stmt.setDate(5, invoiceDate);
                rs = stmt.executeQuery();
            }
            // The list is created only when the first row arrives, so the method returns null, not
            // an empty list, when no customer qualifies or the query fails.
            while (rs.next()) {
                long custId = rs.getLong(1) ;
                if (custnotInvoiced == null)
                    custnotInvoiced = new ArrayList() ;
                String buCode = rs.getString(4) ;
                // Rows whose business unit code isIBUCodeFromLST accepts are skipped. They are
                // neither returned nor counted in nr.
                if (!AppServer.getInstance().isBUCodeFromLST(buCode)) {
                    custnotInvoiced.add(custId) ;
                    // The progress line shows the customer id and the customer number, each
                    // left-padded to 20 characters.
                    proxyPL.setMessage(ABSUtil.LeftPadAndTrim(String.valueOf(custId), 20, ' ') + ABSUtil.LeftPadAndTrim(String.valueOf(rs.getLong(2)), 20, ' ')) ;
                    nr++ ;
                }
            }
            proxyPL.setMessage("Number of customers updated  " + nr) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return custnotInvoiced ;
    }
    
    public String getExtraname1ByCustomerId(long customerId)throws ServerArchipelException{
    	Connection con = Transaction.getConnection();        
    	String extraname1 = null;      	
		PreparedStatement stmt     = null;
        ResultSet  	      rs       = null;
        Customer	      c        = null;
        
        try{
        	String sqlStatement = " select c.extraname1 from customer c where c.customer_id=?";
            stmt = con.prepareStatement(sqlStatement);  
            stmt.setLong(1, customerId );
            rs = stmt.executeQuery();
            // Only the first row is read. extraname1 stays null when the customer does not exist
            // or the query fails.
            if(rs.next()){                	
            	extraname1 =rs.getString(1);                	                
            }           
        }catch(Exception e){
            	ExceptionHandlerServer.handle(e);
        }finally{
                DbUtils.close(rs, stmt);
        }
        return extraname1;
    }
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#updateSalesPerson(int, java.lang.String, int, long, java.lang.String, long, java.lang.String)
     */
    @SuppressWarnings("unchecked")
	public ArrayList updateSalesPerson(int selectZIPCode, String zipCode, int selectReplace, 
            long currentSalesPersonID, 
            String currentPerson, 
            long newSalesPersonID, String newPerson) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet  rs = null ;
        ArrayList result = new ArrayList() ;
        String line = "" ;
        String plpcIDs = "" ;
        try {
            String sqlStatement = "SELECT CU.CUSTOMERNUMBER, CU.NAME, A.ZIPCODE, (SELECT AC.CODE FROM ACTIVITY AC WHERE AC.ACTIVITY_ID = CA.ACTIVITY_ID) \"ACTIVITY\", PG.CODE \"PRODUCTGROUP\"," +
                                 "PR.CODE \"PRODUCT\", (SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) \"SIZE\", " +
                                 "(SELECT FM.CODE FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) \"FM\", " +
                                 " PLPC.SALESEMPLOYEE_ID, PLPC.PRODUCTLISTPERCUSTOMER_ID, (SELECT RPAD(TO_CHAR(E.EMPLOYEENUMBER),5,' ') || RPAD(E.SEARCHNAME,10,' ') FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = PLPC.SALESEMPLOYEE_ID) \"OLDEMP\"" +
            				     " FROM CUSTOMER CU, ADDRESS A, CUSTOMERACTIVITIES CA,  PRODUCTGROUPPERCUSTOMER PGC, PRODUCTGROUP PG, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT PR " +
            				     "WHERE CU.VISITADDRESS_ID = A.ADDRESS_ID ";
            // A selectZIPCode of 1 matches the zip code exactly. Any other value does a prefix
            // match, and the "%" is appended at bind time below.
            if (selectZIPCode == 1 )
                sqlStatement += "AND A.ZIPCODE = ? " ;
            else
                sqlStatement += "AND A.ZIPCODE LIKE ? " ;
            sqlStatement += "AND CA.CUSTOMER_ID = CU.CUSTOMER_ID AND (CU.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) " + 
                            "AND PGC.CUSTOMER_ID = CU.CUSTOMER_ID AND PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID AND PG.ACTIVITY_ID = CA.ACTIVITY_ID AND PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID AND PLPC.CUSTOMER_ID = CU.CUSTOMER_ID AND PLPC.PRODUCT_ID = PR.PRODUCT_ID AND PLPC.DATEINACTIVE > SYSDATE ";
            // A selectReplace of 2 limits the rows to those assigned to currentSalesPersonID.
            // Otherwise every active product list row in the selection is reassigned.
            if (selectReplace == 2)
                sqlStatement += " AND PLPC.SALESEMPLOYEE_ID = ? "  ;
            sqlStatement += " ORDER BY CU.CUSTOMERNUMBER," +
                            "\"ACTIVITY\", PG.CODE, \"PRODUCT\", \"SIZE\"," +
                            "\"FM\" ";
            stmt = con.prepareStatement(sqlStatement);  
            // Parameters are bound in the order the clauses were appended: zip code, the business
            // unit twice, then the optional sales employee.
            int index = 1 ;
            if (selectZIPCode == 1 )
                stmt.setString(index++, zipCode);
            else
                stmt.setString(index++, zipCode + "%" );
                // These two binds run for both zip code branches. They fill the default and
                // process business unit placeholders with the session's current unit.
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            if (selectReplace == 2)
                stmt.setLong(index++, currentSalesPersonID);
            rs = stmt.executeQuery() ;
            StringBuilder buffr = new StringBuilder() ;
            ABSUtil.concatenateStringsToStringBuilder(buffr, plpcIDs) ;
            // Each row becomes a fixed-width report line. Column 11 is the "OLDEMP" subselect, so
            // the old sales person is placed after the zip code even though it is selected last.
            while(rs.next()) {
            // line : customer number, name, zip code, old sales person, activity, product group, product, size, finishing method
                line = ABSUtil.rightPad(rs.getString(1), 9, ' ') + 
                       ABSUtil.rightPad(rs.getString(2), 20, ' ') +
                       ABSUtil.rightPad(rs.getString(3), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(11), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(4), 8, ' ') +
                       ABSUtil.rightPad(rs.getString(5), 10, ' ') +
                       ABSUtil.rightPad(rs.getString(6), 15, ' ') +
                       ABSUtil.rightPad(rs.getString(7), 4, ' ') +
                       ABSUtil.rightPad(rs.getString(8), 4, ' ') ;
                result.add(line) ;
                // The product list ids are collected as "id, id, " so that one update can cover
                // every row that was listed.
                ABSUtil.concatenateStringsToStringBuilder(buffr, new String[]{rs.getString(10), ", "}) ;
            }
            plpcIDs = buffr.toString() ;
            // A length above 2 means at least one id was collected. The trailing ", " is cut off;
            // for example, "12, 34, " becomes "( 12, 34 )".
            if (plpcIDs.length() > 2) {
                plpcIDs = "( " + plpcIDs.substring(0, plpcIDs.length()-2) + " )" ;
                String sqlUpdate = "UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.SALESEMPLOYEE_ID = ?, PLPC.TIMESTAMP = ?" +
                                   " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID IN " + plpcIDs ;
                // The select statement is closed before the variable is reused, because the
                // finally block closes only the statement it holds last.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlUpdate) ;
                stmt.setLong(1, newSalesPersonID);
                // All reassigned rows get the same timestamp, taken once from the clock.
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis())); 
                stmt.executeUpdate() ;
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(rs, stmt) ;
            }
            catch(Exception e) { 
                ExceptionHandlerServer.handle(e) ;
            }
        }
        // The report lines are returned even when the update fails, because errors are passed to
        // the handler rather than rethrown.
        return result ;
    }
    

    
    
    
    
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomersForProductConversion(long, int)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getCustomersForProductConversion(long customerID, int selectionType) throws ServerArchipelException {
        Connection  con     = Transaction.getConnection();    
        PreparedStatement 	stmt  		= null; 
        ResultSet  	      	rs    		= null;  
        ArrayList data = null; 
        
        try{
            String sqlStatement = "SELECT c.customer_id, c.customernumber, c.name, c.contractusage \n" +
                                  "FROM customer c \n" +
                                  "WHERE " ;
            String sqlWhere = "" ;
            // Types 1 to 4 select the active customers linked through the debtor, master account,
            // common customer or other customer. Any other value returns just the given customer,
            // whether active or not.
            switch(selectionType) {
            case 1:
                sqlWhere = " c.debtor_id = ? AND c.active = 'Y' " ;
                break;
            case 2:
                sqlWhere = " c.masteraccount_id = ? AND c.masteraccount in (?, ?) AND c.active = 'Y' " ;
                break;
            case 3:
                sqlWhere = " c.commoncustomer_id = ? AND c.active = 'Y' " ;
                break;
            case 4:
                sqlWhere = " c.othercustomer_id = ? AND c.active = 'Y' " ;
                break;
            default:
                sqlWhere = " c.customer_id = ? " ;
                break;
            }
            sqlStatement += sqlWhere +
                            " ORDER BY c.customernumber " ;
            stmt = con.prepareStatement(sqlStatement);  
            int idx = 1;
            Customer c = null ;
            stmt.setLong(idx++, customerID);
            // Type 2 also restricts the master account kind to the values 2 and 3.
            if (selectionType == 2) {
                // master account types 2 and 3
                stmt.setInt(idx++, 2) ;
                stmt.setInt(idx++, 3) ;
            }
            rs = stmt.executeQuery(); 
            // The fetch size is used only as the initial capacity. The list still grows with every
            // row read.
            data = new ArrayList(rs.getFetchSize() );
            while( rs.next() ){
                idx = 1;
                c = new Customer(rs.getLong( idx++ ), rs.getLong( idx++ ));
                c.setName  (rs.getString( idx++ )) ;
                c.setContractUsage(rs.getInt(idx++)) ;
                data.add( c );
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);        	
        }finally{
            DbUtils.close(rs, stmt);
        }
        // data stays null if the query fails before the list is created.
        return data;        
    }

        /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCountryIDForCustomerID(long)
     */
    public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // The result is 0 when the customer does not exist.
        long countryID = 0 ;
        try {
            String sqlStatement = "SELECT COUNTRY_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, customerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next())
                countryID = rs.getLong(1) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return countryID ;
    }
    
    
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getDeltoCustomersForDebtorOrPayBy(long, boolean)
     */
    @SuppressWarnings("unchecked")
	public ArrayList getDeltoCustomersForDebtorOrPayBy(long customerID, boolean allBu) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        ArrayList customers = null;
        // Without a current business unit, -1 is used, and the unit filter below is then left out
        // even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1 ;
        try {
            // Delivery customers are returned if their bill-to customer either is the given
            // customer or names it as pay-by customer. The given customer itself is excluded.
            String sqlStatement = " select c.customer_id,\n" +
                                  "       c.customernumber,\n" +
                                  "       c.name,\n" +
                                  "       c.visitaddress_id, " +
                                  "      a.street, a.zipcode, a.city, \n" +
                                  "       c.systemuser_id,\n" +
                                  "       c.timestamp,\n" +
                                  "       c.defaultbusinessunit_id,\n" +
                                  "       bu.code, bu.description,\n" +
                                  "       billTo.Customernumber, billTo.Name,\n" +
                                  "       p.code, p.name\n" +
                                  "  from customer c, businessunit bu, customerbillinginfo cbi, customer_link billTo, plant p, " +
                                  "      address a \n" +
                                  " where c.customer_id <> ? \n" +
                                  "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
                                  "   and bu.plant_id = p.plant_id\n" +
                                  "   and c.debtor_id = billTo.Customer_Link_Id\n" +
                                  "   and cbi.customer_id = billTo.Customer_Link_Id\n" +
                                  "   and (cbi.paybycustomer_link_id = ? OR cbi.customer_id = ?) " +
                                  "   and a.address_id = c.visitaddress_id \n " +                            
                                  (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ")+
                                  " order by c.customernumber " ;
            stmt = con.prepareStatement(sqlStatement) ;
            int idx = 1;
            // customerID fills three placeholders: the exclusion, the pay-by match and the bill-to
            // match.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            if (!allBu && businessUnitId != -1)
                stmt.setLong(idx++, businessUnitId);
            rs = stmt.executeQuery() ;
            customers = new ArrayList(rs.getFetchSize()) ;
            Customer cust = null ;
            // The idx reads must follow the select list column by column. Adding or reordering a
            // column shifts every later value.
            while(rs.next()) {
                idx = 1 ;
                cust = new Customer(rs.getLong(idx++)) ;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++)) ;
                cust.setVisitAddress(new Address(rs.getLong(idx++))) ;
                cust.getVisitAddress().setStreet(rs.getString(idx++)) ;
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++)) ;
                cust.getVisitAddress().setCity(rs.getString(idx++)) ;
                cust.setSystemUserID(rs.getLong(idx++)) ;
                cust.setTimestamp(rs.getTimestamp(idx++)) ;
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++))) ;
                cust.getDefaultBU().setCode(rs.getString(idx++)) ;
                cust.getDefaultBU().setDescription(rs.getString(idx++)) ;
                // The debtor and plant objects carry only the number/name and code/name read here.
                // No ids are set on them.
                cust.setDebtor(new Debtor()) ;
                cust.getDebtor().setNumber(rs.getLong(idx++)) ;
                cust.getDebtor().setName(rs.getString(idx++)) ;
                cust.getDefaultBU().setPlant(new Plant()) ;
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++)) ;
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++)) ;
                customers.add(cust) ;
            }
        } 
        catch(Exception e) {
            // On failure this method returns null, while an empty result gives an empty list.
            ExceptionHandlerServer.handle(e);
            return null ;
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return customers ;
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isRestrictOnMAProducts(long)
     */
    public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"} ;
        Object[] colValues = {customerID} ;
        Object result = HelperService.getObjectByCode("CUSTOMER", "RESTRICTONMAPRODUCTS", 1, colNames, colValues) ;
        // Only the exact value "Y" counts as restricted. Any other value returns false.
        return result.toString().equals("Y");
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getBillToCustomerID(long)
     */
    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // -1 marks a customer that does not exist. A row with a null DEBTOR_ID yields 0 from
        // getLong.
        long billToCustomerID = -1 ;
        try {
            String sqlStatement = "SELECT DEBTOR_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, delToCustomerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next())
                billToCustomerID = rs.getLong(1) ;
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return billToCustomerID ;
    }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getAddressForCustomer(long, java.lang.String)
     */
    public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        // An empty Address is returned when the type is rejected, no row matches or the query
        // fails.
        Address address = new Address() ;
        try {
            // addressType is part of a column name, so only word characters are accepted
            if (addressType != null && !addressType.matches("\\w*"))
                return address ;
            // addressType is the prefix of the customer column that holds the address id. For
            // example, "visit" selects c.visitaddress_id.
            String sqlStatement = "select a.street, a.zipcode, a.city\n" +
                                  "  from customer c, address a\n" +
                                  " where c."+ addressType + "address_id = a.address_id\n" +
                                  "   and c.customer_id = ?\n" ;
            stmt = con.prepareStatement(sqlStatement) ;
            stmt.setLong(1, customerID) ;
            rs = stmt.executeQuery() ;
            if (rs.next()) {
                address.setStreet(rs.getString(1)) ;
                address.setZipCodeNotNull(rs.getString(2)) ;
                address.setCity(rs.getString(3)) ;
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt) ;
        }
        return address ;
    }
    
}
