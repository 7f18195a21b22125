package obvatia.dal.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDSizeDefinition pdSizeDefinition;

    @Override
    public boolean isAutoLoadPacking(long distributionPointID) throws ServerArchipelException{
        // The connection belongs to the current Transaction, so only the statement and result set
        // are closed here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement = "select C.AUTOLOADPACKING "
                                      + "from CUSTOMER C, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                                      + "where DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
                                      +   "and D.CUSTOMER_ID = C.CUSTOMER_ID "
                                      +   "and DP.DISTRIBUTIONPOINT_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, distributionPointID);

            rs = stmt.executeQuery();

            // Only the first row counts. Any value other than "Y", including NULL, means false,
            // and so does an unknown distribution point.
            while (rs.next()) {
                return "Y".equals(rs.getString(1));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // This is also reached after a handled exception, if ExceptionHandlerServer.handle returns
        // instead of throwing.
        return false;
    }
    
    @Override
    public Customer loadCustInfoForEbizWeb(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = new Customer(customerID);

        try {
            // This uses left joins, so a missing invoice or visit address still returns the
            // customer, with null address fields. The billing info is an inner join, so a customer
            // without a CUSTOMERBILLINGINFO row yields no row here.
            final String sqlStatement = "select C.CUSTOMERNUMBER, C.LEGALNAME, C.PHONENO, C.FAXNO, C.EMAIL, C.DEBTOR_ID,\n"+
			"       A1.STREET, A1.STREET2, A1.CITY, A1.STATE, A1.ZIPCODE,\n"+
			"       A2.STREET, A2.STREET2, A2.CITY, A2.STATE, A2.ZIPCODE,\n"+
			"       CBI.PROFILENUMBER\n"+
			"  from CUSTOMER C\n"+
			"  left outer join ADDRESS A1\n"+
			"    on C.INVOICEADDRESS_ID = A1.ADDRESS_ID\n"+
			"  left outer join ADDRESS A2\n"+
			"    on C.VISITADDRESS_ID = A2.ADDRESS_ID, CUSTOMERBILLINGINFO CBI\n"+                                     
            " where C.CUSTOMER_ID = CBI.CUSTOMER_ID\n"+
            "   and C.CUSTOMER_ID = ? ";

            
            stmt = con.prepareStatement(sqlStatement);
            
            int idx;
            idx = 1;
            stmt.setLong(idx, customerID);
           
            rs = stmt.executeQuery();

            // When no row is found, the returned Customer carries only the ID it was built with.
            // It is never null.
            if(rs.next() ) {
                // The column reads depend on the select order. idx advances through 18 columns,
                // and the last one is read without incrementing.
                idx = 1;                
                cust.setNumber(rs.getLong(idx++));                	
        	    cust.setLegalName(rs.getString(idx++));
        	    cust.setPhoneNo(rs.getString(idx++));
        	    cust.setFaxNo(rs.getString(idx++));
        	    cust.setEMail(rs.getString(idx++));
        	    
        	    Debtor debtor = new Debtor(rs.getLong(idx++));
        	    
        	    cust.setDebtor(debtor);
        	    
        	    Address invoiceAddress = new Address();
        	    invoiceAddress.setStreet(rs.getString(idx++));
        	    invoiceAddress.setStreet2(rs.getString(idx++));
        	    invoiceAddress.setCity(rs.getString(idx++));
        	    invoiceAddress.setState(rs.getString(idx++));
        	    invoiceAddress.setZipCode(rs.getString(idx++));
        	    
        	    cust.setInvoiceAddress(invoiceAddress);
        	    
        	    Address vizitAddress = new Address();
        	    vizitAddress.setStreet(rs.getString(idx++));
        	    vizitAddress.setStreet2(rs.getString(idx++));
        	    vizitAddress.setCity(rs.getString(idx++));
        	    vizitAddress.setState(rs.getString(idx++));
        	    vizitAddress.setZipCode(rs.getString(idx++));                        

        	    cust.setVisitAddress(vizitAddress);
        	    
        	    cust.setCustomerBillingInfo(new CustomerBillingInfo());
        	    
        	    // The profile number is passed through ABSCripto.decryptPassword before it is
        	    // stored on the billing info.
        	    cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx)));                 	  
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Closing is wrapped in its own handler, so a close failure goes through the same
            // exception handling as a query failure.
            try {
                DbUtils.close(rs, stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return cust;
    }
    
    @Override
    public int getCustomerGarmentRentSpecification(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	final String sqlStatement = " select C.GARMENTRENTSPECIFICATION \n"+
        	"  from CUSTOMER C  \n"+
        	" where  C.CUSTOMER_ID = ? ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	
        	int idx;
        	idx = 1;
        	stmt.setLong(idx, customerId);
        	
        	rs = stmt.executeQuery();
        	
        	// A missing customer gives 0. A NULL column also reads as 0 through getInt.
        	if (rs.next()) {
        		return rs.getInt(1);
        	}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }
    
    @Override
    public ArrayList<Customer> getCustomersForTemporaryAssignmentComboBox(long uniqueItemID) throws ServerArchipelException {
        ArrayList<Customer> list = new ArrayList<Customer>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;

        try {
            // A customer qualifies when the item's related-customer ID matches the column chosen
            // by CUSTOMERRELATED (2 to 5), or matches its own ID directly. The customer must also
            // have an activity for the product's group and a product-list entry for the item's
            // size or the star size.
            final String sqlStatement = "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n" + 
            			"  from CUSTOMER C, UNIQUEITEM UI\r\n" + 
            			" where ((C.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID) or\r\n" + 
            			"       ((C.DEBTOR_ID = UI.RELATEDCUSTOMER_ID) and (C.CUSTOMERRELATED = 2)) or\r\n" + 
            			"       ((C.MASTERACCOUNT_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 3)) or\r\n" + 
            			"       ((C.COMMONCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 4)) or\r\n" + 
            			"       ((C.OTHERCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" + 
            			"       (C.CUSTOMERRELATED = 5)))\r\n" + 
            			"   and UI.UNIQUEITEM_ID = ?\r\n" + 
            			"   and exists\r\n" + 
            			" (select 1\r\n" + 
            			"          from CUSTOMERACTIVITIES CA, PRODUCT P, PRODUCTGROUP PG\r\n" + 
            			"         where CA.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
            			"           and P.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
            			"           and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" + 
            			"           and CA.ACTIVITY_ID = PG.PRODUCTGROUP_ID\r\n" + 
            			"           and CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT_ID)\r\n" + 
            			"   and exists (select 1\r\n" + 
            			"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
            			"         where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
            			"           and PLPC.PRODUCT_ID = UI.PRODUCT_ID\r\n" + 
            			"           and ((PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID) or\r\n" + 
            			"               (PLPC.SIZEDEFINITION_ID = ?))\r\n" + 
            			"           and PLPC.DATEACTIVE <= SYSDATE\r\n" + 
            			"           and PLPC.DATEACTIVE > SYSDATE)\r\n" +
						"";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The first placeholder is the unique item, and the second is the star size definition
            // ID from pdSizeDefinition.
            stmt.setLong(index++, uniqueItemID);
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());

            rs = stmt.executeQuery();

            // An empty list means no customer matched, or the query failed and the handler did not
            // rethrow.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                list.add(cust);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
    
    @Override
    public List<DTOCustomerInfo> getCustomersForSearch(String customerSearchName, Date date, boolean pendingNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Status IDs are looked up by group "PN" and code in the session locale. New and
        // in-progress are always included. Printed is added only when pendingNotes is false.
        long statusNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());        
        long statusInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
        long statusPrinted = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
        
        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();

        try {
        	// Setting value 0 filters on the production date, anything else on the delivery date.
        	final String sqlStatement = new StringBuilder(
        			"select distinct C.CUSTOMER_ID, "+
        	                "                C.CUSTOMERNUMBER, "+ 
        	                "                C.SEARCHNAME, "+
        	                "                C.NAME, "+ 
        	                "                A.CITY "+  
        	        "  from PACKINGNOTE PN "+
        	        "  join DISTRIBUTIONPOINT DP "+
        	        "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "+
        	        "  join DEPARTMENT D "+
        	        "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "+
        	        "  join CUSTOMER C "+
        	        "    on D.CUSTOMER_ID = C.CUSTOMER_ID "+
        	        "  join ADDRESS A "+
        	        "    on C.VISITADDRESS_ID = A.ADDRESS_ID "+
        	        " where PN.PROCESSBUSINESSUNIT_ID = ? "+
        	        "   and C.SEARCHNAME like ? ")
        	        .append((getSSPackingNoteOverviewDate() == 0) ? 
        	        		"   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ")
        	        .append(pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?) ")
        	        .append(" order by C.SEARCHNAME")
        	        .toString();
        	        
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The value is used as a prefix match, so "ab" searches with "ab%". String.valueOf
            // turns a null name into the text "null", so null does not mean "match all".
            stmt.setString(index++, new StringBuilder(String.valueOf(customerSearchName)).append("%").toString());
            stmt.setDate(index++, date);
            stmt.setLong(index++, statusNew);
            stmt.setLong(index++, statusInProgress);            
            // The third status is bound only when the query asked for three. Binding it for
            // pending notes would point at a placeholder that does not exist.
            if (!pendingNotes) {
            	stmt.setLong(index, statusPrinted);
            }
            
            rs = stmt.executeQuery();

            while (rs.next()) {
            	index = 1;
                DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));
                customer.setCity(rs.getString(index++));
                customerList.add(customer);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }
    
    //System setting telling which packing note date the overview search filters on; 0 if it cannot be read.
   private int getSSPackingNoteOverviewDate() {
        try {
    		return AppServer.getInstance().getIntSettingValue(
            		getSession().getCurrentBusinessUnit().getPlant(),
            		"PACKINGNOTEOVERVIEWDATE");        	
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, 
            		"Error getting system setting PACKINGNOTEOVERVIEWDATE");            
        }
        return 0;
    }
   
    @Override
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();

        try {
        	// The WITH block keeps a customer when its default business unit is the current one,
        	// or when it has an activity processed by that unit. Both placeholders get the same
        	// unit ID. The age columns split "sysdate - oldest timestamp" into whole days, hours
        	// and minutes. For example, 2.5 days gives DAYS 2, HRS 12 (24 * 0.5) and MINS 0.
        	final String sqlStatement = 
        			"with CUSTOMERINFO as\n"+ 
        			" (select C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER, DP.DISTRIBUTIONPOINT_ID\n"+
        			"    from CUSTOMER C, DEPARTMENT DT, DISTRIBUTIONPOINT DP\n" +
        			"   where C.CUSTOMER_ID = DT.CUSTOMER_ID\n" +
        			"     and DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
        			"     and (C.DEFAULTBUSINESSUNIT_ID = ? or exists\n" +
        			"          (select 1\n" + 
        			"             from CUSTOMERACTIVITIES CA\n" + 
        			"            where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
        			"              and CA.PROCESSBUSINESSUNIT_ID = ?)))\n" + 
                    "select CUSTOMERINFO.CUSTOMER_ID,\n"+ 
                	"       CUSTOMERINFO.CUSTOMERNUMBER,\n"+ 
                	"       CUSTOMERINFO.NAME,\n"+ 
                	"       TRUNC(sysdate - min(DV.TIMESTAMP)) DAYS,\n"+ 
                	"       TRUNC(24 * mod(sysdate - min(DV.TIMESTAMP), 1)) as HRS,\n"+ 
                	"       TRUNC(mod(mod(sysdate - min(DV.TIMESTAMP), 1) * 24, 1) * 60) as MINS\n"+ 
        			"  from DELIVERYVARIATIONS DV join CUSTOMERINFO on DV.DISTRIBUTIONPOINT_ID = CUSTOMERINFO.DISTRIBUTIONPOINT_ID\n"+ 
        			" where DV.PROCESSED = ?\n"+ 
        			"   and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"+ 
        			"   and DV.ORIGIN = ?\n"+ 
        			" group by CUSTOMERINFO.CUSTOMER_ID,\n"+ 
        			"          CUSTOMERINFO.CUSTOMERNUMBER,\n"+ 
        			"          CUSTOMERINFO.NAME,\n"+ 
        			"          DV.DISTRIBUTIONPOINT_ID\n"+ 
        			" order by min(DV.TIMESTAMP)\n"
                    ;
 
        	 // The rows come back oldest first, because they are ordered by min(DV.TIMESTAMP).
        	 // Each distribution point forms its own group, so one customer can appear once for
        	 // each of its distribution points.
        	 stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The binds must follow the placeholder order: unit, unit, PROCESSED = 'N', ORIGIN =
            // 1. Only unprocessed variations that have no packing note (NULL or 0) are counted.
            stmt.setString(index++, "N");
            stmt.setInt(index++,
                        1);
            
                        
            rs = stmt.executeQuery();

            while (rs.next()) {
            	index = 1;
            	DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setDays(rs.getInt(index++));
                customer.setHours(rs.getInt(index++));                
                customer.setMin(rs.getInt(index++));
               
                customerList.add(customer);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }    
}
