package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: closing and reopening a financial period of the accounts receivable (MaintainARBalance),
 * in a session of its own business unit, as the AR balance screen runs it.
 */
public class MaintainARBalanceTest {

    /** Callback of the screen: keeps the error messages. */
    static class Callback extends CallbackObject {
        /**
         * Errors are kept in the order they arrive, so a test can compare the whole list with one
         * expected message.
         */
        private static final long serialVersionUID = 1L;
        final List<String> errors = new ArrayList<String>();

        Callback() {
            super("ARBALANCETEST");
        }

        @Override
        public void setErrorMessage(String message) {
            errors.add(message);
        }
    }

    /**
     * Runs once for the class. Each test closes periods of its own unit (9502, 9503, 9506), so one
     * test's periods never enter another's balances.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a plant of its own, so that no route control of another test takes part in the route balance check
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (9502, 'TBARP', 'AR balance test plant')");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9502, 'TBAR1', 'AR balance test 1', 9502)");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9503, 'TBAR2', 'AR balance test 2', 9502)");
        // Currency 9502, with two decimals, is the currency of every AR transaction inserted by
        // insertAr.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9502, 'TBD', 'AR balance test', 2, 2, 0)");
        // a write-off credit type (misc minus) of the test
        TestServer.update("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, TYPENUMBER, DEBITCREDIT, CODE, PREDEFINED, USAGE) values (9502, 3, 'C', 'TBARWO', 'N', 0)");
    }

    /**
     * The bill-to link and the currency are fixed to 9502, and the process unit is the business
     * unit itself. A null arBalanceId leaves the transaction outside any closed period.
     */
    private static void insertAr(long id, long businessUnitId, String debitCredit, long typeId, double amount, Long arBalanceId) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, PROCESSBUSINESSUNIT_ID, ARBALANCE_ID) "
                        + "values (?, ?, 9502, CURRENT_DATE, ?, ?, 9502, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, businessUnitId);
            ps.setString(3, debitCredit);
            ps.setLong(4, typeId);
            ps.setDouble(5, amount);
            ps.setLong(6, businessUnitId);
            ps.setObject(7, arBalanceId);
            ps.executeUpdate();
        }
    }

    /** Start balance, end balance, invoices, payments, discounts, misc plus, misc minus of the periods of a business unit, oldest first. */
    private static List<List<Double>> balances(long businessUnitId) throws Exception {
        // JDBC reads a NULL amount as 0.0, so empty columns compare as 0.0 in the expected lists.
        List<List<Double>> result = new ArrayList<List<Double>>();
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select STARTBALANCE, ENDBALANCE, INVOICEAMOUNT, PAYMENTAMOUNT, DISCOUNTAMOUNT, "
                        + "MISCPLUSAMOUNT, MISCMINUSAMOUNT from ARBALANCE where BUSINESSUNIT_ID = ? order by ARBALANCE_ID")) {
            ps.setLong(1, businessUnitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Double> row = new ArrayList<Double>();
                    for (int i = 1; i <= 7; i++) {
                        row.add(rs.getDouble(i));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static Long balanceOf(long arTransactionId) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select ARBALANCE_ID from ARTRANSACTION where ARTRANSACTION_ID = ?")) {
            ps.setLong(1, arTransactionId);
            try (ResultSet rs = ps.executeQuery()) {
                // The transaction must exist: with no row, reading the column throws instead of
                // returning null.
                rs.next();
                long id = rs.getLong(1);
                // getLong returns 0 for NULL, so wasNull tells an open transaction (null) apart
                // from a real id.
                return rs.wasNull() ? null : id;
            }
        }
    }

    /** Closes (arBalanceID 0) or reopens a period in a session of the business unit, in a committed transaction. */
    private static Callback run(long businessUnitId, long reopenBalanceId) throws Exception {
        // A session of plant 9502 with the given unit, because the close works on the session's
        // business unit.
        Session session = AppServer.getInstance().createDummySession(new Plant(9502L));
        BusinessUnit bu = new BusinessUnit(businessUnitId);
        bu.setPlant(new Plant(9502L));
        session.setBusinessUnit(bu);
        Callback callback = new Callback();
        AppServer.startNestedSession(session);
        try {
            // The transaction is committed, so the queries that follow on new connections see the
            // new periods.
            BillingServiceTest.inTransaction().run(() -> {
                MaintainARBalance maintain = Main.getBean(MaintainARBalance.class);
                maintain.initialize();
                // Any id above 0 reopens that period, and 0 closes the current one.
                if (reopenBalanceId > 0) {
                    maintain.reopenFinancialPeriod(callback, reopenBalanceId);
                } else {
                    maintain.closeFinancialPeriod(callback);
                }
                return null;
            });
        } finally {
            // The nested session ends even when the call fails, so it is never left in place for
            // the next test.
            AppServer.endNestedSession();
        }
        return callback;
    }

    @Test
    public void closeTwoPeriodsAndReopenTheLast() throws Exception {
        // first period: invoice 200, payment 50, discount 10 less a reversed discount 3, write-off 7
        insertAr(9601, 9502, "D", 1, 200, null);
        insertAr(9602, 9502, "C", 4, 50, null);
        insertAr(9603, 9502, "C", 5, 10, null);
        insertAr(9604, 9502, "D", 3, 3, null);
        insertAr(9605, 9502, "C", 9502, 7, null);
        assertTrue(run(9502, 0).errors.isEmpty());
        // 0 + invoices 200 - payments 50 - discounts (10 - 3 = 7) - misc minus 7 = end balance
        // 136.
        assertEquals(Arrays.asList(Arrays.asList(0.0, 136.0, 200.0, 50.0, 7.0, 0.0, 7.0)), balances(9502));
        Long first = balanceOf(9601);
        // Closing stamps every open transaction of the unit with the same new period.
        assertEquals(first, balanceOf(9605));

        // second period starts from the end balance of the first
        insertAr(9606, 9502, "D", 1, 100, null);
        assertTrue(run(9502, 0).errors.isEmpty());
        List<List<Double>> periods = balances(9502);
        // 136 + 100 = 236.
        assertEquals(Arrays.asList(136.0, 236.0, 100.0, 0.0, 0.0, 0.0, 0.0), periods.get(1));
        Long second = balanceOf(9606);
        // The ids of the periods grow, so ordering by ARBALANCE_ID lists the periods oldest first.
        assertTrue(second > first);

        // reopening the second period frees its transactions and removes it
        run(9502, second);
        assertEquals(1, balances(9502).size());
        assertNull(balanceOf(9606));
        // Reopening leaves the older period and its transactions as they are.
        assertEquals(first, balanceOf(9601));
    }

    @Test
    public void splitPaymentCountsOnceInTheEndBalance() throws Exception {
        // The first close, for the invoice of 100, gives the split payment a second period whose
        // start balance is 100.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9506, 'TBAR3', 'AR balance test 3', 9502)");
        insertAr(9633, 9506, "D", 1, 100, null);
        assertTrue(run(9506, 0).errors.isEmpty());
        // a payment of 30 split into a parent row (its own parent) and two child rows
        insertAr(9634, 9506, "C", 4, 30, null);
        insertAr(9635, 9506, "C", 4, 10, null);
        insertAr(9636, 9506, "C", 4, 20, null);
        // If the parent and both children counted, the payments would be 60 and the end balance
        // 40; the expected end is 100 - 30 = 70.
        TestServer.update("update ARTRANSACTION set PARENTARTRANSACTION_ID = 9634 where ARTRANSACTION_ID in (9634, 9635, 9636)");
        assertTrue(run(9506, 0).errors.isEmpty());
        assertEquals(Arrays.asList(100.0, 70.0, 0.0, 30.0, 0.0, 0.0, 0.0), balances(9506).get(1));
    }

    @Test
    public void periodIsNotClosedWhenBalanceOrRoutesDoNotAddUp() throws Exception {
        insertAr(9611, 9503, "D", 1, 80, null);
        assertTrue(run(9503, 0).errors.isEmpty());
        Long first = balanceOf(9611);
        // an invoice booked afterwards into the closed period: the end balance no longer follows
        // from the previous one and the new movements
        insertAr(9612, 9503, "D", 1, 20, first);
        insertAr(9613, 9503, "D", 1, 5, null);
        Callback callback = run(9503, 0);
        assertEquals(Arrays.asList(ABSResourceBundle.getBundle("ServerMessages_Res").getString("proxyPL_ErrorMessage1")), callback.errors);
        // The failed close adds no period and leaves the new invoice open.
        assertEquals(1, balances(9503).size());
        assertNull(balanceOf(9613));

        // a settled route whose charges are not in the AR stops the close before the balance check
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER) values (9502, 95)");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, ORIGINALDRIVINGDATE, SETTLEMENTSTATUS, TOTALCHARGEPAYTHISAMNT, "
                + "TOTALCODPAYTHISAMNT) values (9502, 9502, 9502, CURRENT_DATE, 3, 50, 0)");
        // The route control is deleted even when an assertion fails, so it never takes part in
        // other closes of plant 9502.
        try {
            callback = run(9503, 0);
            assertEquals(Arrays.asList(ABSResourceBundle.getBundle("ServerMessages_Res").getString("proxyPL_ErrorMessage2")), callback.errors);
            assertEquals(1, balances(9503).size());
        } finally {
            TestServer.update("delete from ROUTECONTROL where ROUTECONTROL_ID = 9502");
        }
    }
}
