/*
 * Tests cash application, AR aging and invoice deletion through the BillingService bean. Each
 * service call runs inside a committed transaction opened by the InTransaction bean, within a
 * nested server session held for the whole class. Class setup seeds currency 9501, customer 9501
 * and write-off type 9501 once. Each test inserts its own AR or invoice rows with distinct ids
 * over plain JDBC, calls the service, and reads the outcome back with row or count on new
 * connections.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * G7: cash application of a payment on open invoices (BillingService.applyCash), run inside the
 * server session and a committed transaction, as the credit card processing calls it.
 */
public class BillingServiceTest {

    /**
     * Both are set once in startServer and used by every test and helper.
     */
    private static BillingService billingService;
    private static InTransaction inTransaction;

    /** Runs a call in a transaction of its own, committed at the end, as @AbsTransactional callers do. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        /**
         * Returns whatever the call returns and lets its exception pass through, so the
         * transaction around it can react to a failure.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    /** The transaction runner, registered once as a bean of the server context so that the transaction aspect applies. */
    static synchronized InTransaction inTransaction() {
        // The cast relies on the server context being a GenericApplicationContext, the only kind
        // that supports registerBean here.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // Registering a bean name twice would fail; the check together with synchronized makes the
        // registration happen once.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        // The instance is taken from the context rather than created with new, so that the context
        // can apply the transaction handling to it.
        return (InTransaction) context.getBean(InTransaction.class.getName());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested server session gives the service calls a session to run in; endSession ends
        // it after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        inTransaction = inTransaction();
        billingService = Main.getBean(BillingService.class);
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9501, 'TBC', 'Billing test', 2, 2, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID) values (9501, 9501, 'Billing test customer', 9501, 1)");
        // a write-off type of the test
        TestServer.update("insert into ARTRANSACTIONTYPE (ARTRANSACTIONTYPE_ID, TYPENUMBER, DEBITCREDIT, CODE, PREDEFINED, USAGE) values (9501, 3, 'C', 'TBWO', 'N', 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** An open AR transaction of the test customer (type 1 = invoice D1, 4 = payment C5). */
    private static void insertAr(long id, String debitCredit, long typeId, double amount, long invoiceNumber) throws Exception {
        // Every row is open with nothing applied, dated today, for business unit 1 and customer
        // link 9501. It is its own original transaction and carries the remit id "R" plus its id.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                        + "ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, REMITIDENTIFICATION, INVOICENUMBER, "
                        + "PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, TOTALAPPLIEDAMOUNT, ISOPEN_YN) "
                        + "values (?, 1, 9501, CURRENT_DATE, ?, ?, 9501, ?, ?, ?, 1, ?, 0, 'Y')")) {
            ps.setLong(1, id);
            ps.setString(2, debitCredit);
            ps.setLong(3, typeId);
            ps.setDouble(4, amount);
            ps.setString(5, "R" + id);
            ps.setLong(6, invoiceNumber);
            ps.setLong(7, id);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the first row, or null when there is none. BigDecimal values become doubles, so
     * whole rows can be compared with lists of double literals, such as 100.0.
     */
    private static Object[] row(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Object[] values = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                    if (values[i] instanceof java.math.BigDecimal) {
                        values[i] = ((java.math.BigDecimal) values[i]).doubleValue();
                    }
                }
                return values;
            }
        }
    }

    /** Open flag and applied total of an AR transaction. */
    private static String openAndApplied(long id) throws Exception {
        Object[] r = row("select ISOPEN_YN, TOTALAPPLIEDAMOUNT from ARTRANSACTION where ARTRANSACTION_ID = ?", id);
        // For example, a closed, fully paid invoice of 100 reads "N 100.0".
        return r[0] + " " + r[1];
    }

    /**
     * Builds the invoice selection that applyCash receives: amount applied, discount, and a
     * write-off type or null.
     */
    private static ARTransaction debit(long id, double applied, double discount, ARTransactionType writeOff) {
        ARTransaction at = new ARTransaction(id);
        at.setAppliedAmount(applied);
        at.setDiscount(discount);
        at.setWriteOff(writeOff);
        return at;
    }

    /**
     * Applies one invoice to one payment inside a committed transaction. The difference is the
     * amount the payment exceeds what is applied.
     */
    private static void applyCash(ARTransaction debit, long paymentId, double difference, boolean overpayment) throws Exception {
        inTransaction.run(() -> {
            billingService.applyCash(Arrays.asList(debit), paymentId, difference, overpayment);
            return null;
        });
    }

    @Test
    public void paymentClosesTheInvoiceItCovers() throws Exception {
        insertAr(9511, "D", 1, 100, 9511);
        insertAr(9512, "C", 4, 100, 0);
        applyCash(debit(9511, 100, 0, null), 9512, 0, false);

        Object[] ca = row("select CREDITARTRANSACTION_ID, AMOUNT, UNAPPLIED_YN, ORIGIN from CASHAPPLICATION where DEBITARTRANSACTION_ID = ?", 9511);
        // The credit id and amount come back as doubles (9512.0 and 100.0) because of the
        // conversion in row.
        assertEquals(Arrays.asList(9512.0, 100.0, "N", 1.0), Arrays.asList(ca));
        assertEquals("N 100.0", openAndApplied(9511));
        assertEquals("N 100.0", openAndApplied(9512));
    }

    @Test
    public void unappliedPaymentReopensTheInvoice() throws Exception {
        insertAr(9551, "D", 1, 100, 9551);
        insertAr(9552, "C", 4, 100, 0);
        applyCash(debit(9551, 100, 0, null), 9552, 0, false);
        inTransaction.run(() -> {
            // The payment id is passed as a Long, and the second argument is null.
            Main.getBean(obvatia.dal.billing.IPDARTransaction.class).unapplyPayment(9552L, null);
            return null;
        });
        assertEquals("Y", row("select UNAPPLIED_YN from CASHAPPLICATION where DEBITARTRANSACTION_ID = ?", 9551)[0]);
        assertEquals("Y 0.0", openAndApplied(9551));
        assertEquals("Y 0.0", openAndApplied(9552));
    }

    @Test
    public void restOfAPartialPaymentIsWrittenOffOrDiscounted() throws Exception {
        // 99.50 paid on 100.00 with a write-off type: the 0.50 rest becomes a write-off credit
        insertAr(9521, "D", 1, 100, 9521);
        insertAr(9522, "C", 4, 99.5, 0);
        // Worked: 100.00 minus 99.50 applied leaves 0.50, which must become a credit of type 9501
        // applied to the invoice, closing it at 100.
        applyCash(debit(9521, 99.5, 0, new ARTransactionType(9501)), 9522, 0, false);
        Object[] writeOff = row("select DEBITCREDIT, AMOUNT, ORIGIN from ARTRANSACTION where ARTRANSACTIONTYPE_ID = 9501 and BILLTOCUSTOMER_LINK_ID = 9501 "
                + "and ARTRANSACTION_ID in (select CREDITARTRANSACTION_ID from CASHAPPLICATION where DEBITARTRANSACTION_ID = ?)", 9521);
        assertEquals(Arrays.asList("C", 0.5, 6.0), Arrays.asList(writeOff));
        assertEquals("N 100.0", openAndApplied(9521));

        // a rest below a cent is rounding, not a rest: nothing is written off
        insertAr(9527, "D", 1, 100, 9527);
        insertAr(9528, "C", 4, 99.999, 0);
        // 100 minus 99.999 leaves 0.001, below one cent, so no type 9501 credit may be applied,
        // yet the invoice still closes at 100.
        applyCash(debit(9527, 99.999, 0, new ARTransactionType(9501)), 9528, 0, false);
        assertNull(row("select 1 from CASHAPPLICATION c, ARTRANSACTION a where c.DEBITARTRANSACTION_ID = ? "
                + "and a.ARTRANSACTION_ID = c.CREDITARTRANSACTION_ID and a.ARTRANSACTIONTYPE_ID = 9501", 9527));
        assertEquals("N 100.0", openAndApplied(9527));

        // without a write-off type the rest stays open on the invoice
        insertAr(9523, "D", 1, 100, 9523);
        insertAr(9524, "C", 4, 99.5, 0);
        applyCash(debit(9523, 99.5, 0, null), 9524, 0, false);
        assertEquals("Y 99.5", openAndApplied(9523));

        // 95.00 paid with 5.00 discount: a discount credit (C4) closes the invoice
        insertAr(9525, "D", 1, 100, 9525);
        insertAr(9526, "C", 4, 95, 0);
        // 95 applied plus 5 discount covers the 100 invoice; the discount must appear as a type 5
        // credit of 5.0 applied to it.
        applyCash(debit(9525, 95, 5, null), 9526, 0, false);
        Object[] discount = row("select a.DEBITCREDIT, a.AMOUNT from ARTRANSACTION a, CASHAPPLICATION c where c.DEBITARTRANSACTION_ID = ? "
                + "and a.ARTRANSACTION_ID = c.CREDITARTRANSACTION_ID and a.ARTRANSACTIONTYPE_ID = 5", 9525);
        assertEquals(Arrays.asList("C", 5.0), Arrays.asList(discount));
        assertEquals("N 100.0", openAndApplied(9525));
        assertEquals("N 95.0", openAndApplied(9526));
    }

    @Test
    public void overpaymentIsBookedAsADebitOnThePayment() throws Exception {
        insertAr(9541, "D", 1, 100, 9541);
        insertAr(9542, "C", 4, 120, 0);
        // The difference is 20 (120 paid on 100). With the overpayment flag, a type 3 debit of 20
        // carrying the invoice number 9541 is created and applied to the payment, closing it at
        // 120.
        applyCash(debit(9541, 100, 0, null), 9542, 20, true);
        Object[] over = row("select a.DEBITCREDIT, a.AMOUNT, a.INVOICENUMBER, c.AMOUNT from ARTRANSACTION a, CASHAPPLICATION c where c.CREDITARTRANSACTION_ID = ? "
                + "and a.ARTRANSACTION_ID = c.DEBITARTRANSACTION_ID and a.ARTRANSACTIONTYPE_ID = 3", 9542);
        assertEquals(Arrays.asList("D", 20.0, 9541.0, 20.0), Arrays.asList(over));
        assertEquals("N 120.0", openAndApplied(9542));

        // no overpayment flag: the 20.00 stays unapplied on the payment
        insertAr(9543, "D", 1, 100, 9543);
        insertAr(9544, "C", 4, 120, 0);
        applyCash(debit(9543, 100, 0, null), 9544, 20, false);
        // Only 100 of the 120 is applied, so the payment stays open.
        assertEquals("Y 100.0", openAndApplied(9544));
        assertNull(row("select 1 from ARTRANSACTION where ARTRANSACTIONTYPE_ID = 3 and INVOICENUMBER = ?", 9543));
    }

    /** An open AR transaction of customer link 9505 dated days ago, with or without an invoice due in dueInDays. */
    private static void insertAging(long id, String debitCredit, long typeId, double amount, double applied, int daysAgo, Integer dueInDays, boolean open)
            throws Exception {
        // The row is dated daysAgo back. INVOICEHEADER_ID is set to the row id only when a due
        // date is given, and the extra-info row then holds the due date as today plus dueInDays.
        try (Connection con = TestServer.connection()) {
            PreparedStatement ps = con.prepareStatement("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                    + "ARTRANSACTIONDATE, DEBITCREDIT, ARTRANSACTIONTYPE_ID, CURRENCY_ID, AMOUNT, TOTALAPPLIEDAMOUNT, INVOICEHEADER_ID, "
                    + "PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) values (?, 1, 9505, ?, ?, ?, 9501, ?, ?, ?, 1, ?, ?)");
            ps.setLong(1, id);
            ps.setDate(2, java.sql.Date.valueOf(java.time.LocalDate.now().minusDays(daysAgo)));
            ps.setString(3, debitCredit);
            ps.setLong(4, typeId);
            ps.setDouble(5, amount);
            ps.setDouble(6, applied);
            ps.setObject(7, dueInDays == null ? null : id);
            ps.setLong(8, id);
            ps.setString(9, open ? "Y" : "N");
            ps.executeUpdate();
            if (dueInDays != null) {
                ps = con.prepareStatement("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (?, ?)");
                ps.setLong(1, id);
                ps.setDate(2, java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(dueInDays)));
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void openItemsOfADebtorAreAgedByDueDate() throws Exception {
        // Customer 9505 has its own customer link and billing info, so the aging reads only the
        // six rows inserted below.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (9505, 9505, 'Aging test customer', 9501)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9505, 9505)");
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (9505)");
        insertAging(9701, "D", 1, 100, 0, 20, 10, true);    // not due yet: current
        insertAging(9702, "D", 1, 200, 50, 75, -45, true);  // 45 days overdue, 150 open: 60-day belt
        insertAging(9703, "D", 3, 30, 0, 100, null, true);  // no invoice: aged from its own date, 120-day belt
        insertAging(9704, "C", 4, 80, 0, 5, null, true);    // payment not applied yet
        insertAging(9705, "D", 2, 999, 0, 5, null, true);   // invoice part (type 2): left out
        insertAging(9706, "D", 1, 500, 0, 5, 5, false);     // settled invoice: left out

        obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
        sc.addCondition("open", 1, "null", 9);
        sc.addCondition("not_child_consolid", 1, "null", 9);
        sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(9505), 9);
        // in a client session of business unit 1 (the AR aging screen)
        obvatia.bl.session.Session session = AppServer.getInstance().createDummySession(new obvatia.bl.plant.Plant(1L));
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(1L);
        bu.setPlant(new obvatia.bl.plant.Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        ARAgingControlDTO aging;
        // The finally makes sure the client session is ended even if the aging call fails, so the
        // server session is current again for later tests.
        try {
            aging = inTransaction.run(() -> billingService.getFinancialAggingInformation(sc));
        } finally {
            AppServer.endNestedSession();
        }
        // Worked: current 100 (9701), 60-day 200 - 50 = 150 (9702), 120-day 30 (9703), unapplied
        // 80 (9704). The 30- and 90-day belts get 0, and 9705 and 9706 add nothing.
        assertEquals(Arrays.asList(100.0, 0.0, 150.0, 0.0, 30.0, 80.0), Arrays.asList(aging.getAmountCurrent(), aging.getAmount30(),
                aging.getAmount60(), aging.getAmount90(), aging.getAmount120(), aging.getAmountUnapplied()));
    }

    /**
     * Inserts an invoice whose number equals its id, with status code statusCode of type IN, for
     * bill-to link 9801 and the given end date. It adds an extra-info row, a currency row, one
     * line and one line-product row, all keyed by the same id.
     */
    private static void insertInvoice(long id, String endDate, String statusCode) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, STATUS_ID, "
                        + "INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, CURRENCY_ID, ENDDATE) values (?, ?, 1, "
                        + "(select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?), 1, 9801, 9501, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, id);
            ps.setString(3, statusCode);
            ps.setDate(4, java.sql.Date.valueOf(endDate));
            ps.executeUpdate();
        }
        TestServer.update("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID) values (" + id + ")");
        TestServer.update("insert into INVOICEHEADERCURRENCY (INVOICEHEADER_ID, CURRENCY_ID) values (" + id + ", 9501)");
        TestServer.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID) values (" + id + ", " + id + ")");
        TestServer.update("insert into INVOICELINEPRODUCT (INVOICELINE_ID) values (" + id + ")");
    }

    /**
     * Counts the rows of table whose column equals id; table and column are pasted into the SQL as
     * given.
     */
    private static long count(String table, String column, long id) throws Exception {
        Object[] r = row("select count(*) from " + table + " where " + column + " = ?", id);
        return ((Number) r[0]).longValue();
    }

    @Test
    public void deletedFinalInvoiceGivesBackTheCutOffDate() throws Exception {
        // The cut-off date starts equal to the end date of invoice 9802, the invoice that is
        // deleted first.
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CUTOFFDATE) values (9801, DATE '2026-03-31')");
        insertInvoice(9801, "2026-02-28", "2");
        insertInvoice(9802, "2026-03-31", "2");
        insertInvoice(9803, "2026-04-30", "3");   // cancelled: does not count for the cut-off date
        // Ensures the status lookup found status code 3; otherwise STATUS_ID would be null and the
        // cancelled case would not be tested.
        assertNotNull(row("select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", 9803)[0]);
        inTransaction.run(() -> {
            // After deleting 9802, the cut-off date must fall back to 2026-02-28, the end date of
            // 9801; 9803 is ignored. The header, extra-info and currency rows of 9802 must be
            // gone, while 9801 stays.
            billingService.deleteOneInvoice(2, 9802, true);
            return null;
        });
        assertEquals(java.sql.Date.valueOf("2026-02-28"), row("select CUTOFFDATE from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", 9801)[0]);
        assertEquals(Arrays.asList(0L, 0L, 0L), Arrays.asList(count("INVOICEHEADER", "INVOICEHEADER_ID", 9802),
                count("INVOICEHEADEREXTRAINFO", "INVOICEHEADER_ID", 9802), count("INVOICEHEADERCURRENCY", "INVOICEHEADER_ID", 9802)));
        assertEquals(1L, count("INVOICEHEADER", "INVOICEHEADER_ID", 9801));

        // an old final invoice goes with its lines, without touching the cut-off date
        inTransaction.run(() -> {
            // Called with false this time: 9801 and its line rows go, and the cut-off date remains
            // 2026-02-28.
            billingService.deleteOneInvoice(3, 9801, false);
            return null;
        });
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), Arrays.asList(count("INVOICEHEADER", "INVOICEHEADER_ID", 9801),
                count("INVOICELINE", "INVOICEHEADER_ID", 9801), count("INVOICELINEPRODUCT", "INVOICELINE_ID", 9801),
                count("INVOICEHEADEREXTRAINFO", "INVOICEHEADER_ID", 9801)));
        assertEquals(java.sql.Date.valueOf("2026-02-28"), row("select CUTOFFDATE from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", 9801)[0]);
    }
}
