package obvatia.dal.customer;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException {
        String sqlStatement = "";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            sqlStatement = "" +
                    "SELECT C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.PAYMENTTYPE,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.LEGALNAME,\n" +
                    "       C.GARMENTINSURANCE,\n" +
                    "       C.EDIMETHOD,\n" +
                    "       C.OWNEDCONTAINER,\n" +
                    "       C.INSCANBASEDFORECAST,\n" +
                    "       C.MASTERACCOUNT_ID,\n" +
                    "       C.DEFAULTBUSINESSUNIT_ID,\n" +
                    "       P.PLANTDEPARTMENT_ID,\n" +
                    "       P.CODE,\n" +
                    "       P.DESCRIPTION,\n" +
                    "       C.USEWEARERGARMENTSBUDGET,\n" +
                    "       C.ORDERINGSTOCKROOM_ID,\n" +
                    "       C.DEBTOR_ID,\n" +
                    "       C.COMMONCUSTOMER_ID,\n" +
                    "       C.OTHERCUSTOMER_ID,\n" +
                    "       C.CUSTOMERRELATED,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       C.SERVICETEAM_ID,\n" +
                    "       C.CUSTOMERRANKING_ID, \n" +
                    "       C.CURRENCY_ID,\n" +
                    "       CC.DECIMALS,\n" +
                    "       CC.CODE,\n" +
                    "       C.INOUTSCANCONFIRMDEPTCHANGE,\n" +
                    "       C.INVOICEFREQUENCY_ID,\n" +
                    "       C.EMAIL, " +
                    "C.VISITADDRESS_ID, " +
                    "C.COUNTRY_ID, " +
                    "C.MARKETSEGMENT_ID, " +
                    "C.SALESAREA_ID, " +
                    "C.REMARK, " +
                    "C.DELIVERYTERM_ID, " +
                    "C.CUSTOMERTYPE, \n" +
                    "       CBI.CUSTOMER_ID, " +
                    "CBI.BANKINSTITUTION_ID, " +
                    "CBI.LAUNDRYBANKINSTITUTION_ID,\n" +
                    "       C.DEFAULTINVOICEBUSINESSUNIT_ID, " +
                    "C.DIRECTINVSALESNOTES\n" +
                "  FROM CUSTOMER C\n" +
                  "  LEFT OUTER JOIN PLANTDEPARTMENT P\n" +
                    "    ON C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n"  +
                  "  JOIN CURRENCY CC\n" +
                    "    ON CC.CURRENCY_ID = C.CURRENCY_ID\n" +
                    "LEFT OUTER JOIN CUSTOMERBILLINGINFO CBI ON C.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                " WHERE C.CUSTOMER_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx, id);
            // execute the statement
            rs = stmt.executeQuery();

            long id101;
            // An unknown id is turned into ExhaustedResultSetException, which the catch below
            // passes to the handler, so the caller gets null back if the handler does not rethrow.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            Customer cust = new Customer(id);

            // The reads below depend on the SELECT column order; idx starts at 1 because the same
            // variable was just used as the parameter index and never advanced.
            cust.setNumber(rs.getLong(idx++));
            cust.setName(rs.getString(idx++));
            cust.setPaymentType(rs.getInt(idx++));
            cust.setSearchName(rs.getString(idx++));
            cust.setLegalName(rs.getString(idx++));
            cust.setGarmentInsurance(rs.getInt(idx++));
            cust.setEdiMethod(rs.getInt(idx++));
            cust.setOwnedContainer(rs.getInt(idx++));
            // getString returns null when INSCANBASEDFORECAST is NULL, so this call would throw;
            // the value must be present for the customer to load.
            cust.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
            cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

            // Plant Department
            id101 = rs.getLong(idx++);
            if (rs.wasNull()) {
                cust.setPlantDepartment(null);
                // The code and description columns are still in the row when there is no plant
                // department, so idx skips both to stay aligned with the SELECT.
                idx++;
                idx++;
            } else {
                cust.setPlantDepartment(new PlantDepartment(id101));
                cust.getPlantDepartment().setCode(rs.getString(idx++));
                cust.getPlantDepartment().setDescription(rs.getString(idx++));
            }
            // end of Plant Department

            cust.setWearerGarmentsBudget(rs.getString(idx++).equals("Y"));

            // Stock Room
            long idStockroom = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setOrderingStockRoom(new StockRoom(idStockroom));
            } else {
                cust.setOrderingStockRoom(null);
            }
            // Debtor
            long idDebtor = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setDebtor(new Debtor(idDebtor));
            }
            // Common & Other customer
            long idCommonCust = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCommonCustomer(new Customer(idCommonCust));
            }
            long idOtherCust = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setOtherCustomer(new Customer(idOtherCust));
            }
            cust.setCustomerRelated(rs.getInt(idx++));
            cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
            cust.setDateActive(rs.getDate(idx++));
            cust.setDateInactive(rs.getDate(idx++));

            // Service team & Ranking
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setServiceTeam(new ServiceTeam(id));
                genericLoad(cust.getServiceTeam());
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCustomerRanking(new CustomerRanking(id));
                genericLoadInfo(cust.getCustomerRanking());
            }
            // The inner JOIN on CURRENCY means a customer whose currency row is missing yields no
            // row at all and ends in the No_data_found exception.
            cust.setCurrency(new Currency(rs.getLong(idx++)));
            cust.getCurrency().setDecimals(rs.getInt(idx++));
            cust.getCurrency().setCode(rs.getString(idx++));

            // The constant is compared first so a NULL flag reads as false instead of throwing.
            cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));

            // E-Mail
            cust.setEMail(rs.getString(idx++));

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setVisitAddress(new Address(id));
                genericLoadInfo(cust.getVisitAddress());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCountry(new Country(id));
                genericLoadInfo(cust.getCountry());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setMarketSegment(new MarketSegment(id));
                genericLoadInfo(cust.getMarketSegment());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setSalesArea(new SalesArea(id));
                genericLoadInfo(cust.getSalesArea());
            }

            cust.setRemark(rs.getString(idx++));

            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setDeliveryTerm(new DeliveryTerm(id));
                genericLoadInfo(cust.getDeliveryTerm());
            }

            cust.setCustomerType(rs.getInt(idx++));

            // CBI.CUSTOMER_ID is NULL when the left join finds no billing info, and then the two
            // bank institution columns are NULL too.
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                genericLoad(cust.getCustomerBillingInfo());
            }

            id = rs.getLong(idx++);
            // A bank institution is attached only when billing info was loaded, because it is
            // stored on that object.
            if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                cust.getCustomerBillingInfo().setBankInstitution(new BankInstitution(id));
                genericLoad(cust.getCustomerBillingInfo().getBankInstitution());
            }

            id = rs.getLong(idx++);
            if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                cust.getCustomerBillingInfo().setLaundryBankInstitution(new BankInstitution(id));
                genericLoad(cust.getCustomerBillingInfo().getLaundryBankInstitution());
            }

            // A NULL DEFAULTINVOICEBUSINESSUNIT_ID still creates a BusinessUnit, with id 0, since
            // getLong returns 0 for NULL.
            cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));

            cust.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));

            return cust;

        } catch (SQLException | ServerArchipelException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException {
        String sqlStatement = "" + 
        		"select cu.customerrelated\n" +
        		"  from customer cu, workorder wo\n" + 
            	" where cu.customer_id = wo.customer_link_id\n" + 
            	"   and wo.workorder_id = ?"; 
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, workorderID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            int customerrelated = rs.getInt(1);
            if (customerrelated != 0) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public boolean getCleanReturnFreeOfCharge(long customerID) throws ServerArchipelException {
        String sqlStatement = "select cleanReturnFreeOfCharge  from customer where customer_id = ? ";


        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        con = Transaction.getConnection();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            String cleanReturnFreeOfCharge = rs.getString(1);
            if (rs.wasNull()) {
                return false;
            }
            return cleanReturnFreeOfCharge.equals("Y");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public int getCustomerSortingPriority(long customerID) throws ServerArchipelException {
        ArrayList visitDays = getVisitDaysOfCustomer(customerID, 0, 0);
        int priority = (visitDays != null ? visitDays.size() : 0);
        // maps the number of visit days to a sorting priority:
        // 1 visit day -> 4, 5 visit days -> 1, 6 or 7 visit days -> 2, otherwise 3

        switch (priority) {
        case 1:
            priority = 4;
            break;
        case 5:
            priority = 1;
            break;
        case 6:
        case 7:
            priority = 2;
            break;
        default:
            priority = 3;
            break;
        }

        return priority;
    }

    @Override
    public ArrayList getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select c.customer_id, c.customernumber, c.name, c.searchname, c.systemuser_id from customer c where c.siccode_id = ?"; 
            int idx = 1;
            stmtLoadAll = con.prepareStatement(sqlStatement);
            // Execute the Query
            stmtLoadAll.setLong(1, sicCodeID);
            rs = stmtLoadAll.executeQuery();

            ArrayList customers = new ArrayList();
            while (rs.next()) {
                idx = 1;
                Customer c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setSearchName(rs.getString(idx++));
                c.setSystemUserID(rs.getLong(idx++));
                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The statement is closed here and the result set by DbUtils, so a failure while
                // closing goes to the handler and not to the caller.
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }

    @Override
    public boolean isWearerGarmentBudget(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.usewearergarmentsbudget from customer c where c.customer_id = ?"; 
            stmt = con.prepareStatement(sqlStatement);
            /* Parameters */
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            int idx = 1;
            if (!rs.next()) {
                return false;
            } else {
                return "Y".equals(rs.getString(idx));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public void addCustomerSpecialPriceList(long customerID) throws ServerArchipelException {
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short) 10);
        plpc.setGeneralPriceList(null);
        plpc.setPriority((short) 1);
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        genericCreate(plpc);
    }

    @Override
    public ArrayList getCustomersWithSpecialScan(long batchID) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        try {

            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // If either setting can't be read, both fall back to 0, so items show at once and the
            // day window starts at today.
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // Both settings are put into the SQL text as ints, not bound, so only batch_id is a ?
            // parameter.
            sqlStatement = "select c.customer_id, c.name, c.customernumber , count(uri.primaryid)\n" + 
            		"from " + 
            		"uniqueresidentialitem uri," + 
            		"customer_link c, " + 
            		"client cl , specialscans ss\n" +
            		"where uri.client_id = cl.client_id\n"+ 
            		"and cl.customer_id = c.customer_id\n" + 
            		"and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?)\n" +
            		"and uri.stay_id = ss.stay_id "+ 
            		"   and ss.stay_id != (select s.stay_id from stay s where s.staynr = 25 "+ 

            		" and s.staytype = 5) "+ 
            		"and uri.timestamp < sysdate - numtodsinterval("+showSpecialScansAfter+" ,'hour')\n" +
            		"and getdateonly(uri.timestamp) > sysdate - ("+specialScansExpiration+")\n" + 
            		"group by c.customer_id, c.name, c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();

            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                Customer c = new Customer(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setNumber(rs.getLong(idx++));
                // The fourth column is the item count, which is kept in the allocation method
                // field.
                c.setAllocationMethod(rs.getInt(idx++));
                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(long batchID) throws ServerArchipelException {
        // -1 for both filters turns off the client and presort conditions, since each is applied
        // only when greater than 0.
        return getCustomersWithSpecialScanInfo(batchID, -1, -1);
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        try {

            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            sqlStatement = "select uri.primaryid, " +
                    " c.customernumber, cl.clientnumber, p.code,\n"+
                    getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + ", "+
                    getCFsDescriptionSubSelect("s.stay_id", "stay", "" + getSession().getCurrentLanguage().getID())+","+
                    "(select Max (RIS.Timestamp) from residentialitemscan RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UniqueResidentialItem_ID and RIS.TransactionType_ID = ss.TransactionType_ID )\n"+
                    "from " +
                    "uniqueresidentialitem uri," +
                    "customer_link c, " +
                    "client cl , " +
                    "specialscans ss, "+
                    "product_link p, "+
                    "uniqueresidentialitemproduct up, "+
                    "stay s \n"+
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote" +
                    " cdn where cdn.customer_link_id = c.customer_id" +
                    " and cdn.batch_id = ?"+
                    ((presortNumber > 0) ? " and cdn.presortnumber = ? ": "") +
                    " )\n" +
                    "and uri.stay_id = ss.stay_id\n"+
                    "and uri.uniqueresidentialitem_id = up.uniqueresidentialitem_id\n" +
                    "and up.product_id = p.product_id and s.stay_id = ss.stay_id \n"+
                    "and uri.timestamp < sysdate - numtodsinterval("+showSpecialScansAfter+" , 'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    ((clientID > 0) ? "and cl.client_id = ?\n" : "") +
                    "order by c.CustomerNumber, cl.ClientNumber, p.Code";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);

            if(presortNumber > 0) {
                stmt.setInt(index++, presortNumber);
            }

            if (clientID > 0) {
                stmt.setLong(index++, clientID);
            }
            rs = stmt.executeQuery();

            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                ArrayList row = new ArrayList();
                idx = 1;
                row.add(rs.getString(  idx++));
                row.add(Long.valueOf(rs.getLong(idx++)));
                row.add(Long.valueOf(rs.getLong(idx++)));
                row.add(rs.getString(idx++));
                row.add(rs.getString(idx++));
                row.add(rs.getString(idx++));
                row.add(rs.getTimestamp(idx++));
                customers.add(row);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<Customer> getAllCustomersWithWebPlannedData(long webUserID) throws ServerArchipelException {
        String sqlStatement = "";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<Customer> result = new ArrayList<Customer>();


        try {
            sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.ALLOWRECALCPLANNEDDATA from WEBUSERCUSTOMER, CUSTOMER where "+
                    "WEBUSERCUSTOMER.WEBUSER_ID = ? and WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"+
                    " order by CUSTOMER.CUSTOMERNUMBER";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setAllowRecalcPlannedData(rs.getInt(4));

                // add the customer to the list
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled error this returns the rows read so far, not null like the other list
        // methods.
        return result;
    }



}
