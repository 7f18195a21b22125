package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-37: the internal value calculation (plant process 37, InternalValueCalculationProcess) writes
 * this week's internal value percentage of the plant's non-unique garments: a garment issued this
 * week keeps 100 percent; one in circulation for weeks without a residual value scheme is an error
 * and gets no history. A rerun in the same week recalculates instead of adding rows. Ids 963xx.
 */
public class InternalValueCalculationProcessTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // the process writes its log into the installation's log/processes folder
        new java.io.File(obvatia.util.ABSFolders.getInstance().getLogFolder(), "processes").mkdirs();
        try (Connection con = TestServer.connection()) {
            // Merge, not insert, so an existing process 37 row does not fail the setup.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (37, 'Internal value calculation', 'InternalValueCalculation', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (96301, 'SCV', 'Value test', 2, 2, 0)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (96301, 96301, 'Value test customer', 96301, 1, 96301)");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (96301, 'SCNV', 'Y')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (96301, 'SCNV')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (96301, 96301, 96301)");
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (96301, 96301, 1)");
            TestServer.update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (96301, 96301, 96301, 96301, 2, 2, 1, CURRENT_TIMESTAMP)");
            // Issued today, so it keeps 100 percent for this week.
            TestServer.update(con, "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE) values (96301, 96301, 1, CURRENT_DATE)");
            // In circulation since 2025 with no residual value scheme: logged as an error, with no
            // history row.
            TestServer.update(con, "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE) values (96302, 96301, 2, DATE '2025-03-03')");
        }
    }

    @Test
    public void internalValueOfTheNonUniqueGarmentsIsWrittenForTheWeek() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The first argument is the id of the stored plant process row; the second run uses
            // another id in the same week.
            runOnce(con, 96301);
            assertEquals(1, number(con, "select count(*) from INTERNALVALUEHISTORY where NONUNIQUEITEM_ID = 96301 and PERCENTAGE = 100 and PLANT_ID = 1"));
            assertEquals(0, number(con, "select count(*) from INTERNALVALUEHISTORY where NONUNIQUEITEM_ID = 96302"));
            runOnce(con, 96302);
            // Still one row for 96301 after the rerun, so the week's value was recalculated, not
            // added.
            assertEquals(1, number(con, "select count(*) from INTERNALVALUEHISTORY where NONUNIQUEITEM_ID = 96301"));
        }
    }

    /**
     * A pool item related to a customer loses the rate of its residual value scheme (52 weeks: 4 weeks give
     * 92.3, not the pool rate), and a never-issued stock item starts at its quality grade (new garment: 100, grade B: 70).
     */
    @Test
    public void poolItemsGetTheSchemeRateAndTheGradeValue() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (96301, 'SCNV')");
            TestServer.update(con, "insert into COSTPRICELIST (COSTPRICELIST_ID, CODE, PRICETYPE, ACTIVE) values (96301, 'SCNV', 1, 'Y')");
            TestServer.update(con, "insert into COSTPRICELISTPERPLANT (COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE)"
                    + " values (96301, 1, 96301, 1, 1, CURRENT_DATE - 100, CURRENT_DATE + 100)");
            TestServer.update(con, "insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_ID, PRICE,"
                    + " STARTDATE, DEPRECIATIONPERCENTAGESTOCK, DEPRECIATIONSTARTWEEK, DEPRECIATIONPERCENTAGEPOOL, PRICETYPE) values (96301, 96301, 96301, 96301, 96301, 10,"
                    + " CURRENT_DATE - 100, 1, 0, 3, 1)");
            TestServer.update(con, "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS, INTERNALVALUEMAXWEEKS) values (96301, 'SCNV52', 1, 52)");
            TestServer.update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, INTERNALVALUEPERCENTAGE) values (96301, 'NEW', 'Y', 0)");
            TestServer.update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, INTERNALVALUEPERCENTAGE) values (96302, 'B', 'N', 70)");
            // Related to customer 96301, so it gets the 52-week scheme. Last issued 28 days ago,
            // which is 4 weeks.
            poolItem(con, 96311, 1452, 96301L, null, "CURRENT_DATE - 28", null);
            // Never issued, with the new-garment grade: 100, though that grade's own percentage is
            // 0.
            poolItem(con, 96312, 1451, null, 96301L, null, "CURRENT_DATE");
            poolItem(con, 96313, 1451, null, 96302L, null, "CURRENT_DATE");
            runOnce(con, 96303);
            // Taking 4 of 52 weeks off 100 leaves 92.3. Times 10, it compares as the whole number
            // 923.
            assertEquals(923, number(con, "select PERCENTAGE * 10 from INTERNALVALUEHISTORY where UNIQUEITEM_ID = 96311"));
            assertEquals(100, number(con, "select PERCENTAGE from INTERNALVALUEHISTORY where UNIQUEITEM_ID = 96312"));
            assertEquals(70, number(con, "select PERCENTAGE from INTERNALVALUEHISTORY where UNIQUEITEM_ID = 96313"));
        }
    }

    /** A pool item of business unit 1 with its fixed info; an item with a related customer has the 52-week scheme. */
    private static void poolItem(Connection con, long id, long status, Long customer, Long grade, String lastIssue, String lastOnStock) throws Exception {
        TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, RELATEDCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID, POOLITEM)"
                + " values (?, ?, 1, ?, 96301, 96301, ?, 1)", id, "SCNV" + id, customer, status);
        // Only an item with a related customer gets the scheme.
        TestServer.update(con, "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID, RESIDUALVALUESCHEME_ID) values (?, ?)", id, customer == null ? null : 96301L);
        // The dates are SQL expressions pasted in. A Java null becomes the text null, which SQL
        // reads as NULL. The first and last issue dates get the same value.
        TestServer.update(con, "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, QUALITYGRADE_ID, FIRSTISSUEDATE, LASTISSUEDATE, LASTONSTOCKDATE) values (?, ?, "
                + lastIssue + ", " + lastIssue + ", " + lastOnStock + ")", id, grade);
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Plant 1, process 37.
        TestServer.runOnce(con, id, 1, 37);
    }

}
