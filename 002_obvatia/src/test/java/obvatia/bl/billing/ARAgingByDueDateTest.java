/*
 * Tests AR aging under ARAGINGMETHOD 3 for a single debtor. Setup stores the plant, business unit,
 * customer, link, billing info and the plant's method setting under one id, then rebuilds the
 * settings list. The test inserts open transactions, some with an invoice due date, builds
 * selection criteria for that debtor with a reference date of 2026-06-01, and runs
 * getFinancialAggingInformation in a dummy session of the plant's unit. It then compares the six
 * amounts to fixed values.
 */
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
 * G7: the AR aging of a debtor under ARAGINGMETHOD 3 (BillingService.getFinancialAggingInformation
 * -> getARTransForAragingControl -> populateAgeAmounts): open debits are aged by the days past
 * their due date, the payment terms due date of their invoice (INVOICEHEADEREXTRAINFO) or, without
 * an invoice, their own date; not yet due (due today included) is current. Plant, unit and debtor
 * 9870401.
 */
public class ARAgingByDueDateTest {

    /**
     * Used as the plant, business unit, customer, customer number and customer link id alike.
     */
    private static final long DEBTOR = 9870401;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'BIL2AG', 'Due date aging plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", DEBTOR);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'BIL2AGB', 'Due date aging unit', ?)", DEBTOR,
                DEBTOR);
        // The merge is keyed on NAME and PLANT_ID, so a rerun replaces the setting instead of
        // adding a second row; the value '3' selects the due date method.
        TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                + "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('ARAGINGMETHOD', ?, 'General', '3', 'I', '0', 'Y', 'N', 'Y', 1, "
                + "CURRENT_TIMESTAMP)", DEBTOR);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Due date aging debtor')", DEBTOR, DEBTOR);
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (?, ?)", DEBTOR, DEBTOR);
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID) values (?)", DEBTOR);
        // Rebuilt after the merge so that getFinancialAggingInformation sees method 3 for this
        // plant.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /** An open AR transaction of the debtor; with a due date it belongs to an invoice of that due date. */
    private static void ar(long id, String debitCredit, long typeId, double amount, double applied, String date, String dueDate) throws Exception {
        // When a due date is given, the transaction's own id also serves as its invoice id;
        // without one, INVOICEHEADER_ID stays null and the transaction date is used instead.
        Long invoice = dueDate == null ? null : Long.valueOf(id);
        if (dueDate != null) {
            // The due date the aging reads for invoiced debits is PAYMENTTERMSDUEDATE.
            TestServer.update("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYMENTTERMSDUEDATE) values (?, ?)", id, Date.valueOf(dueDate));
        }
        // Each transaction is its own original transaction, and the debtor's unit is both its unit
        // and its process unit; open amount is AMOUNT minus TOTALAPPLIEDAMOUNT.
        TestServer.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, "
                + "ARTRANSACTIONTYPE_ID, AMOUNT, TOTALAPPLIEDAMOUNT, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, INVOICEHEADER_ID, ISOPEN_YN) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y')", id, DEBTOR, DEBTOR, Date.valueOf(date), debitCredit, typeId, amount, applied, DEBTOR, id,
                invoice);
    }

    @Test
    public void openDebitsAreAgedByTheDaysPastTheirDueDate() throws Exception {
        ar(9870411, "D", 1, 100, 0, "2026-05-01", "2026-06-01"); // due today: current
        ar(9870412, "D", 1, 10, 0, "2026-04-01", "2026-05-02");  // 30 days past due
        ar(9870413, "D", 1, 20, 0, "2026-04-01", "2026-05-01");  // 31 days
        ar(9870414, "D", 1, 30, 0, "2026-02-01", "2026-03-03");  // 90 days
        ar(9870415, "D", 1, 50, 0, "2026-02-01", "2026-03-02");  // 91 days
        ar(9870416, "D", 3, 7, 0, "2026-05-20", null);           // no invoice: 12 days past its date
        ar(9870417, "C", 4, 25, 5, "2026-05-25", null);          // payment, 20 not applied
        ar(9870418, "D", 1, 40, 0, "2026-05-25", "2026-06-20");  // not due yet: current

        // Expected at 2026-06-01: current 100 + 40 = 140; 30-day belt 10 + 7 = 17; then 20 at 31
        // days, 30 at 90 days, 50 at 91 days; unapplied credit 25 - 5 = 20.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("open", 1, "null", 9);
        sc.addCondition("not_child_consolid", 1, "null", 9);
        sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(DEBTOR), 9);
        // The reference date is passed as the long that ABSUtil.fromDateToLong gives for
        // 2026-06-01.
        sc.addCondition("from_date_report_delinquency_letter", 1, Long.valueOf(ABSUtil.fromDateToLong(Date.valueOf("2026-06-01"))), 9);
        Plant plant = new Plant(DEBTOR);
        // The session's plant and unit are the debtor's, so the plant's ARAGINGMETHOD setting
        // applies.
        Session session = AppServer.getInstance().createDummySession(plant);
        BusinessUnit bu = new BusinessUnit(DEBTOR);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        ARAgingControlDTO aging;
        try {
            // Runs inside a TestServer transaction while the nested session is open.
            aging = TestServer.inTransaction(() -> Main.getBean(BillingService.class).getFinancialAggingInformation(sc));
        } finally {
            // Ends the nested session even when the aging call throws, so no session is left open.
            AppServer.endNestedSession();
        }
        assertEquals(Arrays.asList(140.0, 17.0, 20.0, 30.0, 50.0, 20.0), Arrays.asList(aging.getAmountCurrent(), aging.getAmount30(), aging.getAmount60(),
                aging.getAmount90(), aging.getAmount120(), aging.getAmountUnapplied()));
    }
}
