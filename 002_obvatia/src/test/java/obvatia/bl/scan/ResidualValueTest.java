package obvatia.bl.scan;

import static obvatia.bl.scan.ScanProcedureJobsTest.exec;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23/H2: the residual value percentage of a garment at the return to stock screen and the
 * checkpoint scan (scan manager, remote bridge, logged-in session). The residual value scheme of
 * the customer's product list line gives the percentage by its definitions: per range of weeks in
 * use (a started week counts) or of washes, a percentage going linearly from the range's start to
 * its end, or a fixed one; past the last range the garment has no value left. D-37 reads the same
 * schemes for the weekly internal value: the maximum weeks of the scheme write the garment off.
 * Ids 6920xxx, codes R69*.
 */
public class ResidualValueTest {

    /**
     * Logs in through the helper of ExportDeliveryNoteToCSVTest and returns a scan manager proxy
     * in that session.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IScanMgr.class);
        exec("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (6920001, 'R69', 'R69 test', 2, 2, 0)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (6920001, 6920001, 'R69 customer', 6920001, 1, 6920001)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (6920001, 'R69W', 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (6920002, 'R69X', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6920001, 'R69M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (6920001, 'R69F')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (6920001)",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (6920001, 6920001, 69, 'R69 wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (6920001, 6920001, 1, 6920001)",
                // by weeks in use: weeks 1..11 from 100% down to 50%, weeks 12..20 a fixed 40%
                "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (6920001, 'R69WEEKS', 1)",
                "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, STARTPERCENTAGE,"
                        + " ENDPERCENTAGE) values (6920001, 6920001, 1, 1, 11, 100, 50)",
                "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, FIXEDPERCENTAGE)"
                        + " values (6920002, 6920001, 2, 12, 20, 40)",
                // by washes: washes 1..101 from 100% down to 0%
                "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS) values (6920002, 'R69WASH', 2)",
                "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, STARTPERCENTAGE,"
                        + " ENDPERCENTAGE) values (6920003, 6920002, 1, 1, 101, 100, 0)",
                plpc(6920001, 6920001, 6920001, 6920001), plpc(6920002, 6920001, 6920002, 6920002));
    }

    /**
     * A product list line of the customer and product, pointing at the given residual value
     * scheme, with the fixed size and finishing method 6920001.
     */
    private static String plpc(long id, long customerID, long productID, long schemeID) {
        return "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " RESIDUALVALUESCHEME_ID, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + customerID + ", " + productID + ", 6920001, 6920001, " + schemeID
                + ", DATE '2020-01-01', DATE '2099-12-31')";
    }

    /** A garment of the test wearer of the product, last issued the given days ago, with its washes. */
    private static long garment(long id, long productID, int daysInUse, int washes) throws Exception {
        // The issue date is counted back from today, so the weeks in use are the same whenever the
        // test runs.
        String issued = LocalDate.now().minusDays(daysInUse).toString();
        // First and last issue on the same day, one issue; WASHESTOTAL gives the washes a scheme
        // by washes reads.
        exec("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, POOLITEM,"
                + " CUSTOMEROWNED, WASHESTOTAL) values (" + id + ", 'R69-" + id + "', 1, 6920001, " + productID + ", 6920001, 6920001, 0, 'N', " + washes + ")",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER) values (" + id + ", 6920001, 1)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, FIRSTISSUEDATE, LASTISSUEDATE, ENDDATEFULLRENT, NUMBEROFISSUES) values (" + id + ", DATE '"
                        + issued + "', DATE '" + issued + "', DATE '2099-12-31', 1)");
        // Returns the id so that the call can sit inside getResidualValue.
        return id;
    }

    /**
     * A scheme by weeks ignores the three washes: 35 days are five weeks, and 100% less 4 × 5%
     * gives 80%.
     */
    @Test
    public void garmentInUseForWeeksGetsThePercentageOfItsScheme() throws Exception {
        // five weeks in use: four fifths of the way from 100% to 50% over weeks 1..11 gives 80%
        assertEquals(80.0, mgr.getResidualValue(garment(6920011, 6920001, 35, 3)), 0.001);
    }

    /**
     * Each assertion uses a garment of its own, so none of them sees another's rows.
     */
    @Test
    public void rangesOfTheSchemeAndPastTheLastOne() throws Exception {
        // the end of the first range, and a day later a started twelfth week in the fixed range
        assertEquals(50.0, mgr.getResidualValue(garment(6920021, 6920001, 77, 0)), 0.001);
        // 78 days are 11 weeks and a day; the started twelfth week falls in the fixed range
        // 12..20.
        assertEquals(40.0, mgr.getResidualValue(garment(6920022, 6920001, 78, 0)), 0.001);
        // past week 20 no range holds the garment: no value left
        assertEquals(0.0, mgr.getResidualValue(garment(6920023, 6920001, 21 * 7 + 1, 0)), 0.001);
        // a scheme by washes goes by the washes, not by the weeks: 26 washes, a quarter of the way over washes 1..101, give 75%
        assertEquals(75.0, mgr.getResidualValue(garment(6920024, 6920002, 300, 26)), 0.001);
    }

    @Test
    public void internalValueGoesDownByTheMaximumWeeksOfTheScheme() throws Exception {
        // Makes the "processes" folder under the log folder before process 37 runs; mkdirs does
        // nothing when it already exists.
        new java.io.File(obvatia.util.ABSFolders.getInstance().getLogFolder(), "processes").mkdirs();
        try (Connection con = TestServer.connection()) {
            // a plant of its own, so that the run takes only this garment
            TestServer.plant(con, 6920001, "R69P");
            // The settings list is rebuilt right after the setting is written so that the app
            // server reads the new value.
            TestServer.setting(con, 6920001, "PURGEINTERNALVALUEHISTORY", "0", "I");
            obvatia.bl.session.AppServer.getInstance().buildSystemSettingsList();
            exec("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (6920001, 'R69BU', 'R69 unit', 6920001)",
                    "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                            + "values (37, 'Internal value calculation', 'InternalValueCalculation', 'Y', 1, CURRENT_TIMESTAMP)",
                    "update RESIDUALVALUESCHEME set INTERNALVALUEMAXWEEKS = 50 where RESIDUALVALUESCHEME_ID = 6920001",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (6920002, 6920002, 'R69 plant customer', 6920001, 6920001, 6920002)",
                    "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (6920002, 6920002, 692, 'R69 plant wearer', 'N')",
                    "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (6920002, 6920002, 1)",
                    "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY,"
                            + " SYSTEMUSER_ID, TIMESTAMP) values (6920002, 6920002, 6920001, 6920001, 6920001, 1, 1, 1, CURRENT_TIMESTAMP)",
                    "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE) values (6920002, 6920002, 1, DATE '"
                            + LocalDate.now().minusDays(15) + "')",
                    plpc(6920003, 6920002, 6920001, 6920001));
            // 15 days in use are three started weeks; 100% over 50 weeks is 2% a week, so 3 × 2%
            // leaves 94.
            TestServer.runOnce(con, 6920001, 6920001, 37);
            // three started weeks in use at 100% / 50 weeks each
            assertEquals(94, TestServer.number(con, "select PERCENTAGE from INTERNALVALUEHISTORY where NONUNIQUEITEM_ID = 6920002 and PLANT_ID = 6920001"));
        }
    }
}
