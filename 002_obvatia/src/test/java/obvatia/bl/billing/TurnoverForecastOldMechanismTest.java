/*
 * Checks the turnover forecast plant process when REDESIGN is set to NO in the server's settings
 * file. The class setup starts the test server, rewrites that file and keeps its former bytes, and
 * registers process 35. It then inserts a currency, country, plant, business unit, turnover group,
 * three plant invoice line types, a product and one customer that the unit invoices and processes.
 * The single test adds a sale and a miscellaneous charge dated today, runs process 35 once for the
 * plant, and checks the forecast header and detail it stored. The class teardown writes the saved
 * bytes back to the settings file.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.runOnce;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;

import obvatia.bl.ServerMgr;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-35 with REDESIGN=NO in the server's settings file: the turnover forecast plant process runs the
 * older generator (TurnoverForecastGenerator on InvoiceGenerator), which forecasts the current week
 * of each business unit of the plant from the customers the unit invoices.
 */
public class TurnoverForecastOldMechanismTest {

    /**
     * The plant and the unit share one id value; they sit in different tables, and both are bound
     * as query parameters below.
     */
    private static final long PLANT = 7600000;
    private static final long BU = 7600000;

    /**
     * Set by startServer from setProperty's answer and written back by restoreSettingsFile.
     */
    private static byte[] settingsFile;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Changed before process 35 runs in the test method, so that run goes through the
        // REDESIGN=NO path.
        settingsFile = setProperty("REDESIGN", "NO");
        try (Connection con = TestServer.connection()) {
            // Registers process 35; the same process number is passed to runOnce in the test.
            TestServer.process(con, 35, "Turnover forecast");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD, EXCHANGERATE) "
                    + "values (7600000, 'OMF', 'Old forecast', 2, 2, 0, 1)");
            update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID) values (7600000, 'OF', 'Old forecast country', 7600000)");
            // Copies LANGUAGE_ID from plant 1, so plant 1 must exist; without it this
            // insert-select adds no row and every later plant reference fails.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'OMF', 'Old forecast plant', LANGUAGE_ID, 'Y', 'N', 0, 7600000, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.setting(con, PLANT, "LOGDESTINATION", "0", "I");
            // Plant-level setting that turns on turnover groups, which the forecast details are
            // keyed on.
            TestServer.setting(con, PLANT, "USETURNOVERGROUP", "Y", "B");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'OMFBU', 'Old forecast unit', ?)", BU, PLANT);
            update(con, "insert into TURNOVERGROUP (TURNOVERGROUP_ID) values (7600000)");
            // Each of the three line types belongs to turnover group 7600000 and is linked to the
            // plant with its own sequence number.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (7600001, 'OMF rent', 1, 7600000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 7600001, 1)", PLANT);
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (7600005, 'OMF sales', 5, 7600000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 7600005, 2)", PLANT);
            // Type 15 gives the miscellaneous charge a line type of the plant; the test expects
            // its 40 to stay out of the forecast total.
            update(con, "insert into INVOICELINETYPE (INVOICELINETYPE_ID, FACTORYDESCRIPTION, TYPE, TURNOVERGROUP_ID) values (7600015, 'OMF misc', 15, 7600000)");
            update(con, "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER) values (?, 7600015, 3)", PLANT);
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (7600000, 'OMFPG', 7600000)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (7600000, 'OMFSHIRT', 7600000)");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (7600000, 'Forecast street 2', '7600', 'Forecast city')");
            update(con, "insert into PAYMENTTERMS (PAYMENTTERMS_ID) values (7600000)");
            // The customer is its own debtor and master account, and the unit is both its default
            // unit and its default invoice unit.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, "
                    + "DEBTOR_ID, LANGUAGE_ID, COUNTRY_ID, INVOICEADDRESS_ID, VISITADDRESS_ID, MASTERACCOUNT_ID, RENTPERIOD) "
                    + "values (7600000, 7600000, 'OMF customer', 'Y', 7600000, ?, ?, 7600000, 1, 7600000, 7600000, 7600000, 7600000, 0)", BU, BU);
            // The link id equals the customer id; the sale and the charge in the test refer to
            // link 7600000.
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (7600000, 7600000)");
            update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, PAYMENTTERMS_ID) values (7600000, 7600000)");
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (7600000, 'OMF', 'OMF cost center', 7600000)");
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (7600000, 'OMF')");
            // The cutoff date lies a week back, so the activity is already in force today.
            update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, CUTOFFDATE) "
                    + "values (7600000, 7600000, ?, ?, CURRENT_DATE - 7)", BU, BU);
        }
        // The plant settings were written straight into the database, so the server's system
        // settings list is rebuilt to pick them up.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void restoreSettingsFile() throws Exception {
        // Restores the exact former bytes, including any comments and key order that
        // Properties.store would not keep.
        Files.write(settingsFileOfServer().toPath(), settingsFile);
    }

    @Test
    public void oldGeneratorForecastsTheWeekOfTheUnit() throws Exception {
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        // The year is the year of the ISO-style week, which can differ from the calendar year
        // around New Year, so the header lookup uses both year and week.
        int year = ABSUtil.getYearNumberOfWeek(today);
        int week = ABSUtil.getWeekNumber(today);
        try (Connection con = TestServer.connection()) {
            // a garment sold to the customer today: 3 at 4.50
            update(con, "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                    + "PROCESSBUSINESSUNIT_ID, PRODUCT_ID, SALESDATE, QUANTITY, SALESPRICE, AMOUNT, STATUS) "
                    + "values (7600001, 7600000, ?, ?, 7600000, CURRENT_TIMESTAMP, 3, 4.5, 13.5, 0)", BU, BU);
            // a miscellaneous charge of the week: the forecast takes only line types 1 to 5
            update(con, "insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, CREATIONDATE, DESCRIPTION, "
                    + "QUANTITY, PRICE, AMOUNT, TURNOVERGROUP_ID) values (7600001, 7600000, ?, CURRENT_DATE, 'OMF charge', 1, 40, 40, 7600000)", BU);
            // Runs process 35 once for the plant under plant process id 7600035.
            runOnce(con, 7600035, PLANT, 35);

            // STATUS 2 is the state the test expects the plant process row to have after the run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 7600035"));
            // the week's forecast of the unit: the sale (not the charge) under the turnover group of the sales line type
            long header = number(con, "select TURNOVERFORECASTHEADER_ID from TURNOVERFORECASTHEADER where INVOICEBUSINESSUNIT_ID = ? "
                    + "and YEAR = ? and WEEK = ? and TURNOVERFORECASTDATE = CURRENT_DATE", BU, year, week);
            // Amounts are multiplied by 100 so they compare as whole numbers: 3 at 4.50 gives
            // 13.50, that is 1350. Had the charge of 40 been counted, the total would be 5350.
            assertEquals(1350, number(con, "select TOTALAMOUNT * 100 from TURNOVERFORECASTHEADER where TURNOVERFORECASTHEADER_ID = ?", header));
            // Only one detail row may match: the customer's link together with the single turnover
            // group.
            assertEquals(1350, number(con, "select AMOUNT * 100 from TURNOVERFORECASTDETAIL where TURNOVERFORECASTHEADER_ID = ? "
                    + "and DELTOCUSTOMER_LINK_ID = 7600000 and TURNOVERGROUP_ID = 7600000", header));
            // the invoice is only computed: the sale stays to be invoiced
            assertEquals(0, number(con, "select STATUS + nvl(INVOICEHEADER_ID, 0) from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = 7600001"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** The settings file the server reads (ServerMgr.getRefreshedPropertiesFile). */
    static File settingsFileOfServer() {
        // The folder string is joined to the file name without a separator, so getConfigFolder
        // must end with one.
        return new File(ABSFolders.getInstance().getConfigFolder() + ServerMgr.PROPERTY_FILE_NAME);
    }

    /** Sets one property in the server's settings file; answers the file's former content. */
    static byte[] setProperty(String name, String value) throws Exception {
        File file = settingsFileOfServer();
        // The raw bytes are read before loading, so the original can be restored byte for byte.
        byte[] former = Files.readAllBytes(file.toPath());
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        // Replaces the value when the name exists and adds it otherwise.
        props.setProperty(name, value);
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store with a null comment writes a date comment line and then every
            // entry. Comments in the file are lost and the key order is not kept, which is why the
            // raw bytes are returned.
            props.store(out, null);
        }
        return former;
    }
}
