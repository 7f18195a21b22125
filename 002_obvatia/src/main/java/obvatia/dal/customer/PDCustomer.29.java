package obvatia.dal.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public ArrayList getDeltoCustomersForDebtorMasterAccount(long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        // A missing current business unit becomes -1, which disables the business-unit filter
        // below even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;

        try {
            // Retrieve list of customers with the same debtor/masteraccount
            String sqlStatement = new StringBuilder(
                    " select c.customer_id, c.customernumber, c.name, "
                    + "       c.visitaddress_id, a.street, a.zipcode, a.city, "
                    + "        c.systemuser_id, c.timestamp, \n"
                    + "         c.defaultbusinessunit_id, bu.code, bu.description \n"
                    + "  from customer c, businessunit bu, address a \n"
                    + "  where c.customer_id <> ? and \n"
                    + "        c.defaultbusinessunit_id = bu.businessunit_id and"
                    + "        a.address_id = c.visitaddress_id and \n"
                    + "       (c.debtor_id = ? ")
                    .append(searchForMasterAccount ? " or c.masteraccount_id = ? " : " ")
                    .append(" ) ")
                    .append(!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ")
                    .append(" order by c.customernumber ")
                    .toString();

            // Parameter order must follow the SQL text: the excluded customer, the debtor match,
            // then the master-account match only when searchForMasterAccount adds its placeholder,
            // then the business unit only when that filter was appended. Changing a condition in
            // one place without the other shifts every later index.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, customerID);
            // The same customerID is bound as the debtor id, so this only finds customers whose
            // debtor_id equals the given customer's id, not customers sharing that customer's
            // debtor.
            stmt.setLong(idx++, customerID);
            if (searchForMasterAccount) {
                stmt.setLong(idx++, customerID);
            }

            if (!allBu && businessUnitId != -1) {
                stmt.setLong(idx++, businessUnitId);
            }

            rs = stmt.executeQuery();

            // getFetchSize is only a driver hint and may be 0; it is used just as the starting
            // capacity, and the list grows as rows are added.
            ArrayList customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column positions restart at 1 for each row and must match the select list order:
                // id, number, name, address id, street, zipcode, city, user, timestamp, business
                // unit id, code, description.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));
                cust.setSystemUserID(rs.getLong(idx++));
                cust.setTimestamp(rs.getTimestamp(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setDescription(rs.getString(idx++));
                customers.add(cust);
            }
            return customers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Any failure is passed to the handler; if the handler returns instead of throwing,
            // callers get null rather than an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts billing-info rows that name this customer as their pay-by customer; 0 is returned
     * both when none exist and when the query fails after handling.
     */
    @Override
    public int getNumberOfCustomersConnectedToPayBy(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int nr = 0;

        try {
            String sqlStatement = " select count(cb.customer_id) from customerbillinginfo cb where cb.paybycustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                nr = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nr;
    }

    /**
     * Returns null when no customer has this id. Debtor and MasterAccount are built from getLong,
     * so a NULL column yields an object with id 0 rather than no object.
     */
    @Override
    public Customer getCustomerInfoMasterAcc(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id, c.customernumber, c.name, c.debtor_id, c.masteraccount_id, c.masteraccount\n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(1, custID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setDebtor(new Debtor(rs.getLong(idx++)));
                c.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                // The masteraccount column is read as an int flag for whether the master account
                // is used.
                c.setUseMasterAccount(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Only the id is read here; the remaining fields come from loadInfo. If several customers
     * share a number, only the first row returned is used.
     */
    @Override
    public Customer getCustomerInfoByNumber(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id from customer c where c.customernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                c = new Customer(rs.getLong(1));
                loadInfo(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * The name match ignores case on both sides. With several matches the row chosen is whichever
     * the database returns first, since there is no ordering.
     */
    @Override
    public Customer getFirstCustomerByName(String customerName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer c = null;

        try {
            String sqlStatement = " select c.customer_id from customer c where UPPER(c.name) = UPPER(?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, customerName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                c = new Customer(rs.getLong(1));
                loadInfo(c);
                loadCustomerResidentialSettings(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Only active customers joined to a market segment and sales area are returned. With isMer the
     * customercluster table is added to the from list and the extra where conditions join it, so
     * both appends must change together.
     */
    @Override
    public ArrayList getCustomersForRoutePlanningExport(boolean isMer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;

        try {
            String sqlStatement = new StringBuilder(
                    " select c.customer_id, c.customernumber, c.name, c.dateactive, c.dateinactive, "
                    + "\n         c.marketsegment_id, m.code, "
                    + "\n         c.salesarea_id, s.code \n"
                    + "         , (Select count(cdd.day_id) from CustomerDeliveryDay cdd where cdd.Typeofmerchadise = 1 and cdd.customer_id = c.customer_id) \n"
                    + "  from customer c, marketsegment m, salesarea s \n ")
                    .append(isMer ? "     , customercluster cc \n " : " ")
                    .append(" where c.active = 'Y' \n ")
                    .append(
                            "      and c.marketsegment_id = m.marketsegment_id \n "
                            + "      and c.salesarea_id = s.salesarea_id \n ")
                    .append(isMer
                            ? "      and c.cluster_id = cc.cluster_id and cc.code >= '40' and cc.code <= '49' \n"
                            + "       and exists (select pg.productgroup_id from productgrouppercustomer pgc, productgroup pg where pgc.customer_id = c.customer_id \n"
                            + "                   and pgc.productgroup_id = pg.productgroup_id and pg.code = '30') \n"
                            + "       and not exists (select 1 from routestop rs, route r \n"
                            + "                      where rs.customer_id = c.customer_id \n"
                            + "                            and rs.route_id = r.route_id \n"
                            + "                            and ((r.routenumber = 42 and r.drivingday_id = 1) or (r.routenumber between 0 and 39))) "
                            : " ")
                    .append(" order by c.customernumber ").toString();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            rs = stmt.executeQuery();

            // On failure after the handler returns, customers stays null; with no rows it is an
            // empty list.
            customers = new ArrayList(rs.getFetchSize());
            Customer cust = null;
            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));
                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                // The tenth column is the delivery-day count from the subquery, kept in the
                // charge-repairs field.
                cust.setChargeRepairs(rs.getInt(idx++));
                customers.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customers;
    }

}
