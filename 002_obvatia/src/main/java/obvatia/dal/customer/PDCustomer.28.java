package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDPriceListPerCustomer pdPriceListPerCustomer;

    @Override
    public boolean isCustomerAcceptAllProducts(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT acceptallproduct FROM customerresidentialsettings WHERE customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // A missing settings row counts as "not accepting all products"; any value other than
            // "Y" is also false.
            if (!rs.next()) {
                return false;
            } else {
                // A null column value makes equals throw, which the catch turns into false.
                return rs.getString(1).equals("Y");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select getmaxlegacycustomernumber() from dual ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // When the database function yields null, getLong gives 0, the same as the no-row and
            // failure results.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public boolean isMasterAccountInheritPriceList(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT inheritmapricelist FROM customer WHERE customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // Only the exact value "Y" enables inheriting; a missing customer or a failure yields
            // false.
            if (!rs.next()) {
                return false;
            } else {
                return rs.getString(1).equals("Y");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerForRecordLost(Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        // One timestamp is taken per call and stored as the row's modification time next to the
        // acting user.
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "UPDATE CUSTOMER SET LOSTDATE = ?, CONTRACTWEEKSLEFT = ?, LOSTREVENUEAMOUNT = ? , " +
                              "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                              "WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, customer.getLostDate());
            stmt.setLong(index++, customer.getContractWeeksLeft());
            stmt.setDouble(index++, customer.getLostRevenueAmount());
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            // The update changes nothing if no row has this ID, and no error is raised.
            stmt.setLong(index++, customer.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }
    @Override
    public long getCustomerContainerOwner(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.ownedcontainer, a.debtor_id, a.masteraccount_id, a.commoncustomer_id, a.othercustomer_id from customer a where a.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing customer row is thrown here, but the catch below hands it to the
                // exception handler and the method then returns 0, the same as an unknown
                // ownedcontainer value.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            } else {
                // ownedcontainer selects which related customer owns the containers
                int ownedContainer = rs.getInt(1);
                switch (ownedContainer) {
                    case 1:
                        return customerID;
                    case 2:
                        return rs.getLong(2);
                    case 3:
                        return rs.getLong(3);
                    case 4:
                        return rs.getLong(4);
                    case 5:
                        return rs.getLong(5);
                    default:
                        return 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    private int getMaxPriorityPriceList(long customerID, int priceType)
                                        throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select max(priority) from pricelistpercustomer where customer_id = ? and pricetype = ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            // An aggregate always returns a row, so 0 here only covers failures.
            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void createCogPriceListPerCustomer(long customerID)
                                         throws ServerArchipelException{
        long cogGenPriceID = 0;
        try {
            cogGenPriceID =
                HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE",
                                          AppServer.getStringSettingValue("COGPRICETABLECODE"),
                                          "PRICETYPE", Integer.valueOf(1));
        } catch (ServerArchipelException e) {
            // Don't do anything, ID stays 0, return from method
        } catch (IllegalArgumentException e) {
            // Don't do anything, ID stays 0, return from method
        }
        // Without a COG price table code setting or a matching general price list the lookup fails
        // or yields 0, and the method then creates nothing.
        if(cogGenPriceID<= 0) return;
        // The new entry goes below every existing type-1 entry for this customer: with priorities
        // 1 and 3 present it gets 4, and with none present max() is SQL NULL, getInt gives 0, and
        // it gets 1.
        int priority = getMaxPriorityPriceList(customerID, 1) + 1;
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short)1);
        plpc.setPriority((short)priority);
        plpc.setGeneralPriceList(new GeneralPriceList(cogGenPriceID));
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());

        // The row is inserted only when this customer, price type and price list are not yet
        // linked, so repeated calls add no duplicates; the priority computed above is then simply
        // discarded.
        if(!pdPriceListPerCustomer.existsCustAndPriceTypeAndPriceListCodeCombination(customerID,
                                                                                 1,
                                                                                 cogGenPriceID)){
            genericCreate(plpc);
        }
    }
    @Override
    public ArrayList getCustomerForCobraExport(String minClusterCode,
                                               String maxClusterCode,
                                               Language lang)
                                               throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select DISTINCT c.customer_id, d.customer_id, d.customernumber, d.name, d.invoiceaddress_id, "
                           + "       c.customernumber, c.name, c.visitaddress_id, "
                           + "       c.phoneno, c.faxno, c.dateactive, c.dateinactive, "
                           + "       c.marketsegment_id, mg.code, "
                           + "       (select mgd.description from marketsegment_desc mgd "
                           + "        where mgd.marketsegment_id = mg.marketsegment_id "
                           + "              and mgd.language_id = ?) "
                           + "from customer c, customer d, customercluster cc, marketsegment mg, customerspercluster cpc "
                           + "where cpc.customer_id = c.customer_id and cpc.cluster_id = cc.cluster_id "
                           + "      and cc.code >= ? and cc.code <= ? "
                           + "      and c.debtor_id <> c.customer_id "
                           + "      and c.debtor_id = d.customer_id "
                           + "      and c.marketsegment_id = mg.marketsegment_id ORDER BY c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            // The language binds first because its placeholder sits in the select list, before the
            // two cluster-code bounds. Both bounds are inclusive string comparisons.
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setString(idx++, minClusterCode);
            stmt.setString(idx++, maxClusterCode);
            Customer cust = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx =1;
                cust = new Customer(rs.getLong(idx++));
                cust.setDebtor(new Debtor(rs.getLong(idx++)));
                cust.getDebtor().setNumber(rs.getLong(idx++));
                cust.getDebtor().setName(rs.getString(idx++));
                long id = rs.getLong(idx++);
                // wasNull must be checked right after the getLong it refers to; a null invoice
                // address leaves the debtor without an address instead of one with ID 0.
                if(rs.wasNull())
                   cust.getDebtor().setInvoiceAddress(null);
                else
                   cust.getDebtor().setInvoiceAddress(new Address(id));
                if(cust.getDebtor().getInvoiceAddress() != null){
                    genericLoadInfo(cust.getDebtor().getInvoiceAddress());
                }
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                // The visit address is always built and loaded, even when the column is null and
                // getLong therefore gives 0.
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                genericLoadInfo(cust.getVisitAddress());
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));
                // Only the description in the requested language is attached; the subselect yields
                // null when none exists.
                cust.getMarketSegment().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                all.add(cust);
            }
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, so a partial list is indistinguishable
            // from a complete one.
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public ArrayList getAllCustomersForAverageCalcDelStd(long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = "select DISTINCT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.STANDARDSBASEDON " +
                "from CUSTOMER, PLANT, BUSINESSUNIT where CUSTOMER.ACTIVE = 'Y' " +
                "AND PLANT.PLANT_ID = ? " +
                "AND BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID " +
                "AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID)) " +
                 "AND CUSTOMER.STANDARDSBASEDON > 0 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust  = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setStandardsBasedOn(rs.getInt(4));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on failure but an empty list when the plant has no matching customers.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getScansOnDeliveryNoteForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = " select c.scansondeliverynote from customer c where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // -1 marks an unknown customer or a failed query; a null column value gives 0.
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "  SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2 " + //Kledij
                            "  and cd.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // The customer counts as garment only while at least one delivery day has merchandise
            // type 2.
            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerEdiMethod(long customer_id, int value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update customer set edimethod = ? where customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, customer_id);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    @Override
    public ArrayList getAllCustomersForPosExport(java.sql.Date cDate, Language lang)
                                                 throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList result = null;
        try {
            sqlStatement = "select c.customer_id, c.customernumber, c.phoneno, c.legalname, \n"
                + "       c.exportdatefin, c.dateactive, c.dateinactive, c.remark, \n"
                + "       c.mailaddress_id, \n"
                + "       cbi.district, cbi.statementflagcode, \n"
                + "       cbi.paymentterms_id, (select pyd.description from paymentterms_desc pyd where pyd.paymentterms_id = cbi.paymentterms_id and pyd.language_id = ?), \n"
                + "       c.country_id, country.code, \n"
                + "       c.defaultbusinessunit_id, bu.code, plant.plant_id, plant.code, plant.name \n"
                + "from customer c, customerbillinginfo cbi, businessunit bu, plant, country \n"
                + "where c.customer_id = cbi.customer_id AND \n"
                + "      c.defaultbusinessunit_id = bu.businessunit_id AND \n"
                + "      c.country_id = country.country_id AND \n" +
                "      bu.plant_id = plant.plant_id and \n"
                + "      (nvl(c.exportdatefin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or (c.exportdatefin is not null and c.exportdatefin < cbi.timestamp)) AND \n"
                + "      c.dateinactive >= ? \n"
                + "order by c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders in the SQL text: the language of the payment
            // terms subselect comes first, then the inactive-date cutoff.
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setDate(idx++, cDate);
            Customer cust = null;
            result = new ArrayList();
            rs = stmt.executeQuery();
            while(rs.next()) {
                // Column indexes restart at 1 for every row, and the reads below must keep the
                // exact order of the select list.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setExportDateFin(rs.getTimestamp(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setRemark(rs.getString(idx++));

                cust.setMailAddress(new Address(rs.getLong(idx++)));
                genericLoadInfo(cust.getMailAddress());

                // The billing info gets the customer's own ID, matching the join on c.customer_id
                // = cbi.customer_id.
                cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
                cust.getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setStatementFlagCode(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

                cust.setCountry(new Country(rs.getLong(idx++)));
                cust.getCountry().setCode(rs.getString(idx++));

                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on a failed query but an empty list when no customer qualifies, and
            // must tell the two apart.
            result = null;
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public void updateCustomerForPosExport(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "UPDATE CUSTOMER SET EXPORTDATEFIN = ?, " +
                              "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                              "WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
          DbUtils.close(stmt);
        }
    }
    @Override
    public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Type 1 counts the debtor's customers that have no EDI info, type 2 counts billing
            // infos paid by this ID that have no EDI info, and type 3 counts all of the debtor's
            // customers. In all three the debtor's own row is left out, and any other type returns
            // -1.
            if(type == 1) {
                String sqlStatement = "SELECT count(C.CUSTOMER_ID)\n" +
                    "  from CUSTOMER C " +
                    " where C.DEBTOR_ID = ? and c.customer_id != c.debtor_id " +
                    "   and not exists (SELECT cei.CUSTOMER_ID " +
                    "          FROM CUSTOMEREDIINFO cei " +
                    "         WHERE C.CUSTOMER_ID = CEI.CUSTOMER_ID) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                // A count query always returns one row, so this branch only guards against an
                // unexpected driver result.
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else if (type == 2) {
                String sqlStatement = "select count(*) from customerbillinginfo cbi where cbi.paybycustomer_link_id = ? and " +
                      "      not exists (SELECT cei.CUSTOMER_ID " +
                      "          FROM CUSTOMEREDIINFO cei " +
                      "         WHERE Cbi.CUSTOMER_ID = CEI.CUSTOMER_ID)";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else if (type == 3) {
                String sqlStatement = "SELECT count(C.CUSTOMER_ID) from CUSTOMER C " +
                		" where C.DEBTOR_ID = ? and C.customer_id != C.debtor_id" ;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                } else {
                    return rs.getInt(1);
                }
            } else
                return -1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public Customer getCustomerAndCurrencyByCustomerNumber(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = " select c.customer_id from customer c where c.customernumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            // The customer number is assumed unique; only the first matching row is used, and null
            // is returned when none matches or the load fails.
            if (rs.next()) {
                cust = new Customer(rs.getLong(1));
                loadInfo(cust);
                // The currency is loaded after loadInfo, which is expected to set it on the
                // customer.
                genericLoadInfo(cust.getCurrency());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }
}
