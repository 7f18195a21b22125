package obvatia.dal.customer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements
        IPDCustomer {

    /*
       Get the contractUsage value for a given customer.
     */
     @Override
     public int getCustomerContractType(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                       "select c.contractusage from customer c where c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().
                        getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }

    @Override
    public ArrayList getAllDebtors() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement =
                    "select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = DEBTOR_ID order by CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            while (rs.next()) {
                Debtor debt =
                    new Debtor(rs.getLong(1));
                result.add(debt);
            }
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }

    @Override
    public ArrayList<Customer> getAllPayByCustomers(long plantID,
                                                    int documentType,
                                                    boolean directInvoice,
                                                    boolean sendEmail) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            // Parameter order is fixed: paybycustomer, the two sendinvoiceby values, the plant for
            // the exists subquery, then documenttype, status code, email/fax status, status type
            // and the plant again. The text appended below must keep exactly nine placeholders in
            // this order.
            sqlStatement =
                "select c.customer_id, c.customernumber, c.name, bu.businessunit_id, p.plant_id, p.name, p.code\n" +
                "  from customerbillinginfo cbi, customer c, businessunit bu, plant p\n" +
                " where cbi.customer_id = c.customer_id\n" +
                "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
                "   and bu.plant_id = p.plant_id \n" +
                "   and cbi.paybycustomer = ?\n" +
                "   and cbi.sendinvoiceby in (?, ?)\n" +
                "   and exists\n" +
                " (select 1 from invoiceheader i\n" +
                " where i.billtocustomer_link_id = cbi.customer_id\n" +
                " and i.invoicebusinessunit_id in ( \n" +
                "           select bu.businessunit_id \n" +
                "             from businessunit bu\n" +
                "             where bu.plant_id = ? \n" +
                "     )) \n" +
                "   and not exists\n" +
                " (select 1\n" +
                "  from invoiceheader i, status s \n" +
                " where i.billtocustomer_link_id = cbi.customer_id \n" +
                " and i.status_id = s.status_id \n" +
                 "  and i.documenttype = ? \n" +  // 1 - Invoice, 2 = Statement
                "  and s.code = ? \n ";
                // Only one of the email or fax status columns is compared, so the same
                // ninth-from-last slot (parameter 7) serves both channels.
                sqlStatement +=
                        sendEmail ? " and i.emailstatus = ? " : " and i.faxstatus = ? ";
            // documentType 1 is an invoice. A direct invoice is one with invoicefrequency_id 0, so
            // the direct and periodic runs never pick the same invoice header.
            if (documentType == 1) {
                if (directInvoice) { // direct invoice
                    sqlStatement +=
                            sendEmail ? " and cbi.senddirectinvoicebyemail = 'Y' \n " :
                            " and cbi.senddirectinvoicebyfax = 'Y' \n ";
                    sqlStatement += " and i.invoicefrequency_id = 0 \n";
                } else {
                    sqlStatement +=
                            sendEmail ? " and cbi.sendinvoicebyemail = 'Y' \n " :
                            " and cbi.sendinvoicebyfax = 'Y' \n ";
                    sqlStatement +=
                            " and i.invoicefrequency_id <> 0\n ";
                }
            }
            // documentType 2 is a statement; it checks only the statement send flag, with no
            // frequency filter. Any other value adds no flag condition at all.
            if (documentType == 2)
                sqlStatement +=
                        sendEmail ? " and cbi.sendstatementbyemail = 'Y' \n " :
                        " and cbi.sendstatementbyfax = 'Y' \n ";
            // This closes the not exists subquery. A customer is returned only if it has no
            // invoice header of this type at the plant that still carries the matching email or
            // fax status.
            sqlStatement +=
                    " and s.statustype=?\n" +
                    "  and i.invoicebusinessunit_id in ( \n" +
                    "           select bu.businessunit_id \n" +
                    "             from businessunit bu\n" +
                    "             where bu.plant_id = ? \n" +
                    "     )) \n" +
                    "order by c.defaultbusinessunit_id" ;
            stmt = con.prepareStatement(sqlStatement);
            // The sendinvoiceby filter accepts values 1 and 2, and paybycustomer must be 1.
            stmt.setLong(1, 1L);
            stmt.setLong(2, 1L);
            stmt.setLong(3, 2L);
            stmt.setLong(4, plantID);
            stmt.setInt(5, documentType);
            stmt.setString(6, "2");
            stmt.setInt(7, 1);
            // The status code follows the document type: "IN" for invoices, anything else is
            // treated as a statement ("ST").
            stmt.setString(8, (documentType == 1) ? "IN" : "ST");
            stmt.setLong(9, plantID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust =
                    new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(4)));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(5)));
                cust.getDefaultBU().getPlant().setName(rs.getString(6));
                cust.getDefaultBU().getPlant().setCode(rs.getString(7));
                result.add(cust);
            }
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }
    }
   
    @Override
    public Address getVisitAddress(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement =
                "select a.visitaddress_id,b.street,b.zipcode,b.city, b.street2" +
                " from customer a, address b where a.customer_id = ? and a.visitaddress_id = b.address_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            Address address = new Address(rs.getLong(1));
            address.setStreet(rs.getString(2));
            address.setZipCodeNotNull(rs.getString(3));
            address.setCity(rs.getString(4));
            address.setStreet2(rs.getString(5));
            return address;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    @Override
    public ArrayList getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException {
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;
         try {
            Connection con = Transaction.getConnection();
            // The first branch takes a customer's stops with a delivery point only when none of
            // its stops on this route control lacks one. The second branch takes the stops without
            // a delivery point. This keeps the two kinds from being mixed for one customer. The
            // union also removes duplicate rows across the branches.
            String sqlStatement = "select * from " +
                    "(select distinct a.customer_id, " +
                    "               b.stopnumber, " +
                    "               b.routestop_id, " +
                    "               b.deliverypoint_id, " +
                    "               r.routenumber || ' ' || r.description " +
                    " from customer a, stop b, communicationmethod c, routestop rs, route r"+
                    " where a.customer_id = b.customer_link_id "+
                    "  and a.communicationmethod_id = c.communicationmethod_id "+
                    "  and c.code = 'ORDER' "+
                    "  and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id "+
                    "  and b.status in (0,3)  "+
                    "  and b.deliverypoint_id is not null and not exists (select "+
                    "                b1.deliverypoint_id "+
                    " from stop b1, routestop rs1 where a.customer_id = b1.customer_link_id "+
                    "  and b1.routecontrol_id = ? and b1.routestop_id = rs1.routestop_id "+
                    "  and b1.deliverypoint_id is null)"+
                    " union "+
                    "select distinct a.customer_id, "+
                    "               b.stopnumber, "+
                    "               b.routestop_id, "+
                    "               b.deliverypoint_id, "+
                    "               r.routenumber || ' ' || r.description " +
                    " from customer a, stop b, communicationmethod c, routestop rs, route r"+
                    " where a.customer_id = b.customer_link_id "+
                    "  and a.communicationmethod_id = c.communicationmethod_id "+
                    "  and c.code = 'ORDER' "+
                    "  and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id "+
                    "  and b.status in (0,3)  "+
                    "  and b.deliverypoint_id is null) order by 2" ;

            // printOrderForm 1 sorts by stop number ascending; any other value sorts descending.
            // The keyword is appended after "order by 2", so it must stay the last text in the
            // statement.
            if (rc.getRoute().getPrintOrderForm() == 1)
                sqlStatement += " asc";
             else
                sqlStatement += " desc";

            stmt = con.prepareStatement(sqlStatement);
            // All three placeholders are the same route control ID, one for each branch and one
            // for the not exists subquery.
            stmt.setLong(1, rc.getID());
            stmt.setLong(2, rc.getID());
            stmt.setLong(3, rc.getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as rows are read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer c = new Customer(rs.getLong(1));
                long id = rs.getLong(3);
                // The columns are numeric and can be null, so wasNull is checked after getLong,
                // which reads a null as 0. Both cases end up storing 0, so a real 0 cannot be told
                // apart from null.
                if (!rs.wasNull()) {
                    c.setTdcCode(id);
                } else
                    c.setTdcCode(0L);
                id = rs.getLong(4);
                if (!rs.wasNull()) {
                     c.setIlnNumber(id);
                } else
                    c.setIlnNumber(0L);
                // This column holds the route number and description joined with a space.
                c.setExtraname1(rs.getString(5));
                al.add(c);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);         
        }
        // On failure the handler is called and the result is still returned; it is null if the
        // failure came before the list was created.
        return al;
    }

    @Override
    public boolean isCustomerCommMethodOrder(ArrayList customerIDs) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (customerIDs == null || customerIDs.size() == 0)
            return false;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                "select c.customer_id" +
                " from customer c, communicationmethod cm" +
                " where c.communicationmethod_id = cm.communicationmethod_id " +
                "      and cm.code = 'ORDER' " +
                "      and (  ";

            StringBuilder builder = new StringBuilder();
            ABSUtil.concatenateStringsToStringBuilder(builder,
                                                      sqlStatement);

            // One "c.customer_id = ?" term is added per ID, joined by OR. A large list gives a
            // long statement with as many bind parameters.
            for (int k = 0; k < customerIDs.size(); k++) {
                ABSUtil.concatenateStringsToStringBuilder(builder,
                                                          " (c.customer_id = ? ) ");
                if (k < customerIDs.size() - 1)
                    ABSUtil.concatenateStringsToStringBuilder(builder,
                                                              " OR ");

            }
            ABSUtil.concatenateStringsToStringBuilder(builder,
                                                      "          ) ");
            sqlStatement = builder.toString();

            stmt = con.prepareStatement(sqlStatement);
            for (int k = 0; k < customerIDs.size(); k++) {
                long custID = (Long)customerIDs.get(k);
                stmt.setLong(k + 1, custID);
            }

            rs = stmt.executeQuery();
            if (rs.next()) { // there is at least one record returned by the query.
                return true;
            }
            return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Conditions handled here with hand-written SQL are removed from sc before
            // getSQLWhere, so they are not rendered twice. The garment dispenser condition is the
            // exception: it stays in sc and is bound by doBindVariables.
            SelectionCriteria.ConditionObject co =
                sc.getConditionForField("DPbusinessunit_id");
            // -1 marks "no business unit filter", so a real ID of -1 would skip binding its two
            // parameters.
            long filterForBUID = -1;
            String sqlFilters = "";
            if (co != null) {

                sqlFilters =
                        " (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID " +
                        "IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES " +
                        "CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
                filterForBUID = (Long)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterForDebtorsOnly");
            String sqlFilterForDebtors = "";
            if (co != null) {
                sqlFilterForDebtors =
                        " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("usesgarmentdispenser");
            String sqlCustomerGD = "";
            if (co != null) {
                // the condition stays in sc and is part of the generated where clause
                sqlCustomerGD =
                        " AND CUSTOMER.CUSTOMER_ID = CGD.CUSTOMER_ID ";
            }

            co = sc.getConditionForField("CustomerRole");
            String sqlCustomerRole = "";
            if (co != null) {
                sqlCustomerRole = 
                        " AND CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID  AND CBI.CUSTOMERROLE = ?" + 
                        " AND  CUSTOMER.ACTIVE = ?";
                sc.removeCondition(co);
            }

            String sqlWhere = getSQLWhere(sc);

            // "0 = 0" lets every following fragment start with AND. Extra tables are joined only
            // when their fragment is present, so a missing join condition never produces a cross
            // product.
            String sqlStatement =
                "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, " +
                " CUSTOMER.NAME " + (!sqlCustomerGD.isEmpty() ? " , CGD.INTERFACE " : "") + 
                "from CUSTOMER" + (!sqlCustomerRole.isEmpty() ? " , CustomerBillingInfo cbi " : "") + 
                (!sqlCustomerGD.isEmpty() ? " ,CUSTOMERGARMENTDISPENSER CGD " : "") + 
                "  WHERE  0 = 0 " + sqlFilterForDebtors + " " + sqlCustomerRole + " " + sqlCustomerGD;

            if (!sqlFilters.trim().equals("")) {

                sqlStatement =
                        sqlStatement.concat(" AND " + sqlFilters);
            }
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement =
                    sqlStatement.concat(" ORDER BY CUSTOMER.CUSTOMERNUMBER");
            stmt = con.prepareStatement(sqlStatement);
            // Binding order must match the textual order of the fragments. The customer-role
            // fragment comes before the business unit filter in the text, yet the business unit
            // IDs are bound first, so combining both filters misaligns parameters 1–4.
            int i = 1;
            if (filterForBUID != -1) {
                stmt.setLong(i++, filterForBUID);

                stmt.setLong(i++, filterForBUID);
            }
            if(!sqlCustomerRole.isEmpty()){
                // Customer role 1 and active 'Y' are fixed for the role filter; the role
                // condition's own value is not used.
                stmt.setInt(i++, 1);

                stmt.setString(i++, "Y");
            }
            if (sqlWhere != null)
                doBindVariables(i, stmt, sc);

            rs = stmt.executeQuery();
            dataArray = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Customer customer = new Customer();
                customer.setID(rs.getLong(1));
                customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                if (!sqlCustomerGD.isEmpty())
                    customer.setGarmentBatchSorting(rs.getInt(4));
                dataArray.add(customer);
            }

        } catch (IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);         
        }

        return dataArray;
    }

    @Override
    public int getNrActiveDepartments(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select count(*) from DEPARTMENT where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            // count(*) always returns one row, so this branch is a guard only.
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().
                        getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);         
        }

    }

    /**
     * This updates every active department of the customer at once. The flag is stored as 'Y' or
     * 'N', along with the current user and timestamp.
     */
    public void updateStandardPackAmount(long customerID,
                                         boolean value) throws ServerArchipelException {                            
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is taken before the update, so all rows changed by this statement get the
        // same value.
        java.sql.Timestamp timestamp =
            new Timestamp(System.currentTimeMillis()); //get current system timestamp

        try {
            String sqlStatement = "update DEPARTMENT set STANDARDPACKAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);         
        }
    }
    
    @Override
    public void updateUsesBundles(long customerID, boolean value) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.Timestamp timestamp =
            new Timestamp(System.currentTimeMillis()); //get current system timestamp

        try {
            // The flag is stored as 'Y' or 'N' together with the current user and timestamp. An
            // unknown customer ID updates no rows and gives no error.
            String sqlStatement = "update CUSTOMER set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, value ? "Y" : "N");
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);         
        }
    }
}
