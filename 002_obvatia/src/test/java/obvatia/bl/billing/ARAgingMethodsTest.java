package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the AR aging of a debtor (BillingService.getFinancialAggingInformation, as the route assistant web services and
 * the statement print ask it, with the reference date of a delinquency letter) under the plant's ARAGINGMETHOD: 1 ages
 * the open amounts by days since the transaction date, 2 by calendar month. Ids 95503xx.
 */
public class ARAgingMethodsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        for (int method = 1; method <= 2; method++) {
            // Gives ids 9550301 and 9550302. The debtor, plant and unit of a method share one id.
            long id = 9550300 + method;
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'G7 aging plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", id, "AG" + method);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'G7 aging unit', ?)", id, "AGB" + method, id);
            // The method number is stored as the setting's text value.
            TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                    + "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('ARAGINGMETHOD', ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, "
                    + "CURRENT_TIMESTAMP)", id, String.valueOf(method));
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'G7 aging debtor')", id, id);
            TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", id, id);
            TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", id);
        }
        // Reloads the settings so each plant's method is seen.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** An open AR transaction of the debtor of the plant. */
    private static void ar(long id, long debtor, String debitCredit, long typeId, double amount, double applied, String date) throws Exception {
        TestServer.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, "
                + "ARTRANSACTIONTYPE_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, ISOPEN_YN) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y')", id, debtor, debtor, Date.valueOf(date), debitCredit, typeId, amount, applied, debtor, id);
    }

    /** The aging of the debtor of the plant of the method at the reference date, in a session of the plant's business unit. */
    private static ARAgingControlDTO aging(long debtor, String referenceDate) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("open", 1, "null", 9);
        sc.addCondition("not_child_consolid", 1, "null", 9);
        sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(debtor), 9);
        // Ages are counted to this reference date, not to today.
        sc.addCondition("from_date_report_delinquency_letter", 1, Long.valueOf(ABSUtil.fromDateToLong(Date.valueOf(referenceDate))), 9);
        Plant plant = new Plant(debtor);
        Session session = AppServer.getInstance().createDummySession(plant);
        BusinessUnit bu = new BusinessUnit(debtor);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return BillingServiceTest.inTransaction().run(() -> Main.getBean(BillingService.class).getFinancialAggingInformation(sc));
        } finally {
            // The nested session ends even on failure.
            AppServer.endNestedSession();
        }
    }

    private static void assertBelts(ARAgingControlDTO aging, Double... expected) {
        // Belts are in the order current, 30, 60, 90, 120, then unapplied.
        assertEquals(Arrays.asList(expected), Arrays.asList(aging.getAmountCurrent(), aging.getAmount30(), aging.getAmount60(), aging.getAmount90(),
                aging.getAmount120(), aging.getAmountUnapplied()));
    }

    /** Method 1: 29 days old is still current, 30 days is the 30-day belt, 120 days and older the 120-day belt. */
    @Test
    public void method1AgesByDaysSinceTheTransactionDate() throws Exception {
        long debtor = 9550301;
        ar(9550311, debtor, "D", 1, 100, 40, "2026-05-03");  // 29 days: 60 open, current
        ar(9550312, debtor, "D", 1, 10, 0, "2026-05-02");    // 30 days
        ar(9550313, debtor, "D", 3, 20, 0, "2026-03-23");    // 70 days
        ar(9550314, debtor, "D", 1, 30, 0, "2026-02-21");    // 100 days
        ar(9550315, debtor, "D", 1, 50, 0, "2026-02-01");    // 120 days
        ar(9550316, debtor, "C", 4, 25, 5, "2026-05-20");    // payment, 20 not applied
        // Current is 100 − 40 = 60. Seventy days lands in the 60 belt and 100 days in the 90 belt.
        // Unapplied is 25 − 5 = 20.
        assertBelts(aging(debtor, "2026-06-01"), 60.0, 10.0, 20.0, 30.0, 50.0, 20.0);
    }

    /** Method 2: after the first of last month is current, each month before it one belt further, before the fourth month back 120. */
    @Test
    public void method2AgesByCalendarMonth() throws Exception {
        long debtor = 9550302;
        ar(9550321, debtor, "D", 1, 100, 0, "2026-02-02");   // after Feb 1: current
        ar(9550322, debtor, "D", 1, 10, 0, "2026-02-01");    // Feb 1 itself: 30
        ar(9550323, debtor, "D", 1, 20, 0, "2025-12-31");    // December: 60
        ar(9550324, debtor, "D", 1, 30, 0, "2025-11-02");    // November: 90
        ar(9550325, debtor, "D", 1, 50, 0, "2025-11-01");    // Nov 1 and before: 120
        ar(9550326, debtor, "C", 4, 7, 0, "2026-03-01");
        // The credit has nothing applied, so all 7 is unapplied. The debits each land in one belt
        // by their month.
        assertBelts(aging(debtor, "2026-03-15"), 100.0, 10.0, 20.0, 30.0, 50.0, 7.0);
    }
}
