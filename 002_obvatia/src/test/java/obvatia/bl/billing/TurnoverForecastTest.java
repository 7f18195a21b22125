/*
 * Checks the turnover forecast plant process, process 35, of a dedicated test plant against the
 * rows it leaves in TURNOVERFORECASTHEADER and TURNOVERFORECASTDETAIL. The class setup merges
 * process 35 into place and inserts a currency, country, plant, unit, one turnover group with a
 * rent line type, and one customer that the unit invoices. It then rebuilds the server's settings
 * list. Each test runs the process once under its own plant process id and reads the results back
 * through TestServer.number. The tests share the week's forecasts, so a test that adds sales
 * deletes them in a finally block, and forecastCountsEveryCustomerOfADebtor merges the rows that
 * forecastTotalIsTheSumOfItsDetails leaves behind.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-35: the turnover forecast plant process (ApplicationAccessService, REDESIGN mechanism:
 * InvoiceGeneratorTurnoverForecast) forecasts the current week per business unit of the plant from
 * the customers the unit invoices; a new run replaces the week's earlier forecast.
 */
public class TurnoverForecastTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 98100;
    private static final long BU = 98100;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // A merge keyed on PROCESS_ID inserts the row or updates the existing one, so setup
            // does not fail when process 35 is already present.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (35, 'Turnover forecast', 'TurnoverForecast', 'Y', 1, CURRENT_TIMESTAMP)");
            // Two decimals for both amounts and invoice amounts; the forecast amounts below are
            // compared in hundredths.
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (98100, 'BIF', 'Forecast test', 2, 2, 0)");
            TestServer.update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (98100, 'BF', 'Forecast country', 98100)");
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'BIF', 'Forecast test plant', LANGUAGE_ID, 'Y', 'N', 0, 98100, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'BIFBU', 'Forecast test unit', ?)", BU, PLANT);
            // the forecast is split on turnover groups; without them no forecast is made
            TestServer.setting(con, PLANT, "USETURNOVERGROUP", "Y", "B");
            TestServer.update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (98100)");
            // A rent line type of type 1 in the turnover group, linked to the plant with sequence
            // number 1.
            TestServer.update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (98100, 'BIF rent', 1, 98100)");
            TestServer.update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 98100, 1)", PLANT);
            // a customer the unit invoices
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (98100, 'Forecast street 1', '9810', 'Forecast city')");
            TestServer.update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (98100)");
            // Customer 98100 is its own debtor and master account; the second customer in
            // forecastCountsEveryCustomerOfADebtor names it as its debtor.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, RENTPERIOD) "
                    + "values (98100, 98100, 'BIF customer', 'Y', 98100, ?, ?, 98100, 1, 98100, 98100, 98100, 98100, 0)", BU, BU);
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (98100, 98100)");
            TestServer.update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (98100, 98100)");
            TestServer.update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (98100, 'BIF', 'BIF cost center', 98100)");
            TestServer.update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (98100, 'BIF')");
            // The cutoff date lies a week back, so the activity is in force during the current
            // week.
            TestServer.update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, CUTOFFDATE) "
                    + "values (98100, 98100, ?, ?, CURRENT_DATE - 7)", BU, BU);
        }
        // The USETURNOVERGROUP row was inserted directly, so the server's settings list is rebuilt
        // to include it.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void forecastOfTheWeekReplacesTheEarlierOne() throws Exception {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        // The year of the week and the week number together identify the forecast; the week-based
        // year can differ from the calendar year near New Year.
        int year = ABSUtil.getYearNumberOfWeek(today);
        int week = ABSUtil.getWeekNumber(today);
        try (Connection con = TestServer.connection()) {
            // an earlier forecast of this week and one of last week
            TestServer.update(con, "insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT) "
                    + "values (98101, ?, CURRENT_DATE - 1, ?, ?, 999)", BU, year, week);
            // Stored under week - 1, which is 0 in the first week of a year; that still differs
            // from the current week, so the row must survive.
            TestServer.update(con, "insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, INVOICEBUSINESSUNIT_ID, TURNOVERFORECASTDATE, YEAR, WEEK, TOTALAMOUNT) "
                    + "values (98102, ?, CURRENT_DATE - 7, ?, ?, 555)", BU, year, week - 1);

            // Plant process id 98135 is unique to this test, so its STATUS can be read back
            // without clashing with the other tests.
            runOnce(con, 98135);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 98135"));
            // the week has one forecast again, made today; the customer has nothing to charge this week
            assertEquals(0, number(con, "select count(*) from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = 98101"));
            // A count of exactly 1 shows the run wrote a single header for the week, dated today.
            // The total is 0 because nothing is sold or charged in this test; a leftover sale from
            // another test would break this.
            assertEquals(1, number(con, "select count(*) from TURNOVERFORECASTHEADER where INVOICEBUSINESSUNIT_ID = ? and YEAR = ? and WEEK = ? "
                    + "and TURNOVERFORECASTDATE = CURRENT_DATE and TOTALAMOUNT = 0", BU, year, week));
            // other weeks keep theirs
            assertEquals(555, number(con, "select TOTALAMOUNT from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = 98102"));
        }
    }

    @Test
    public void forecastTotalIsTheSumOfItsDetails() throws Exception {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        // The sale is dated on the first day of the current week, so it falls in the forecast's
        // week whatever weekday the test runs. Calendar.getFirstDayOfWeek depends on the default
        // locale, for example SUNDAY in a US locale and MONDAY in many European ones.
        java.sql.Date weekStart = ABSUtil.getDateFromYearWeekDayClear(ABSUtil.getYearNumberOfWeek(today), ABSUtil.getWeekNumber(today),
                java.util.Calendar.getInstance().getFirstDayOfWeek());
        try (Connection con = TestServer.connection()) {
            // a garment sold to the customer in the week the forecast invoices: 3 at 4.50, taken away again afterwards
            TestServer.update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (98105, 'BIF sales', 5, 98100)");
            TestServer.update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 98105, 2)", PLANT);
            TestServer.update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (98100, 'BIFPG', 98100)");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (98100, 'BIFSHIRT', 98100)");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (98100, 'BIFM')");
            // AMOUNT 13.5 is QUANTITY 3 times SALESPRICE 4.5.
            TestServer.update(con, "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                    + "PROCESSBUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID, SALESDATE, QUANTITY, SALESPRICE, AMOUNT, STATUS) "
                    + "values (98100, 98100, ?, ?, 98100, 98100, 98100, ?, 3, 4.5, 13.5, 0)", BU, BU, weekStart);
            try {
                runOnce(con, 98136);
                // max picks a single header when several for this unit are dated today.
                long header = number(con, "select max(TURNOVERFORECASTHEADER_ID) from TURNOVERFORECASTHEADER where INVOICEBUSINESSUNIT_ID = ? "
                        + "and TURNOVERFORECASTDATE = CURRENT_DATE", BU);
                // The detail sum in hundredths: one sale of 13.50 gives 1350.
                long details = number(con, "select sum(AMOUNT) * 100 from TURNOVERFORECASTDETAIL where TURNOVERFORECASTHEADER_ID = ?", header);
                assertEquals(1350, details);
                // The header total must equal the sum of its details, so both read 1350.
                assertEquals(details, number(con, "select TOTALAMOUNT * 100 from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ?", header));
            } finally {
                // Only the sale is removed, because forecastOfTheWeekReplacesTheEarlierOne expects
                // a zero total. The line type, product group, product and size stay, which is why
                // the next test merges them.
                TestServer.update(con, "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = 98100");
            }
        }
    }

    @Test
    public void forecastCountsEveryCustomerOfADebtor() throws Exception {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        java.sql.Date weekStart = ABSUtil.getDateFromYearWeekDayClear(ABSUtil.getYearNumberOfWeek(today), ABSUtil.getWeekNumber(today),
                java.util.Calendar.getInstance().getFirstDayOfWeek());
        // Deletes run in order, child rows before the rows they refer to: sales, the activity, the
        // plant link of the line type, the line type, the product, its group, and the size.
        // Customer 98101 with its link, billing info and cost center stays; the merges below
        // tolerate that on a later run.
        String[] cleanUp = {"delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID in (98110, 98111)",
                "delete from CUSTOMERACTIVITIES where CUSTOMER_ID = 98101", "delete from PLANTINVOICELINETYPE where INVOICELINETYPE_ID = 98105",
                "delete from INVOICELINETYPE where INVOICELINETYPE_ID = 98105", "delete from PRODUCT where PRODUCT_ID = 98100",
                "delete from PRODUCTGROUP where PRODUCTGROUP_ID = 98100", "delete from SIZEDEFINITION where SIZEDEFINITION_ID = 98100"};
        try (Connection con = TestServer.connection()) {
            // a second customer billed to the first one; each buys 3 at 4.50 in the week
            TestServer.update(con, "merge into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) key (INVOICELINETYPE_ID) values (98105, 'BIF sales', 5, 98100)");
            TestServer.update(con, "merge into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) key (PLANT_ID, INVOICELINETYPE_ID) values (?, 98105, 2)", PLANT);
            TestServer.update(con, "merge into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) key (PRODUCTGROUP_ID) values (98100, 'BIFPG', 98100)");
            TestServer.update(con, "merge into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) key (PRODUCT_ID) values (98100, 'BIFSHIRT', 98100)");
            TestServer.update(con, "merge into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) key (SIZEDEFINITION_ID) values (98100, 'BIFM')");
            // DEBTOR_ID 98100 bills the second customer to the first, while its master account is
            // its own id.
            TestServer.update(con, "merge into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, RENTPERIOD) key (CUSTOMER_ID) "
                    + "values (98101, 98101, 'BIF second customer', 'Y', 98100, ?, ?, 98100, 1, 98100, 98100, 98100, 98101, 0)", BU, BU);
            TestServer.update(con, "merge into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) key (CUSTOMER_LINK_ID) values (98101, 98101)");
            TestServer.update(con, "merge into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) key (CUSTOMER_ID) values (98101, 98100)");
            TestServer.update(con, "merge into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) key (COSTCENTER_ID) values (98101, 'BIF2', 'BIF cost center', 98101)");
            // A plain insert, possible because the cleanup deletes this activity row each time.
            TestServer.update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, CUTOFFDATE) "
                    + "values (98101, 98100, ?, ?, CURRENT_DATE - 7)", BU, BU);
            // Gives sale 98110 on link 98100 and sale 98111 on link 98101, each worth 13.50.
            for (long customer = 98100; customer <= 98101; customer++) {
                TestServer.update(con, "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                        + "PROCESSBUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, DISTRIBUTIONPOINT_ID, SALESDATE, QUANTITY, SALESPRICE, AMOUNT, STATUS) "
                        + "values (?, ?, ?, ?, 98100, 98100, 98100, ?, 3, 4.5, 13.5, 0)", customer + 10, customer, BU, BU, weekStart);
            }
            try {
                runOnce(con, 98137);
                long header = number(con, "select max(TURNOVERFORECASTHEADER_ID) from TURNOVERFORECASTHEADER where INVOICEBUSINESSUNIT_ID = ? "
                        + "and TURNOVERFORECASTDATE = CURRENT_DATE", BU);
                // Both customers count: 2 times 13.50 is 27.00, which is 2700 in hundredths.
                assertEquals(2700, number(con, "select sum(AMOUNT) * 100 from TURNOVERFORECASTDETAIL where TURNOVERFORECASTHEADER_ID = ?", header));
                assertEquals(2700, number(con, "select TOTALAMOUNT * 100 from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ?", header));
            } finally {
                // Runs even when an assertion fails, so the next test starts without these sales
                // or the sales line type.
                for (String sql : cleanUp) {
                    TestServer.update(con, sql);
                }
            }
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores the forecast plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Always process 35 for the test plant, under the plant process id that the test passes
        // in.
        TestServer.runOnce(con, id, PLANT, 35);
    }

}
