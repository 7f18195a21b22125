/*
 * Issues garments by their id codes directly to a wearer inventory line, and checks the unique
 * item, its non-pool link, its scan and, for a wearer served by a garment dispenser, the dispenser
 * transaction. The setup inserts a customer with currency, department and distribution point, a
 * product, size, finishing method, grade and reason code. It adds two wearers whose employment ids
 * equal their inventory line ids: 9450201 with no dispenser, and 9450202 tied to dispenser SPI-GD.
 * Each test calls issue with its own id code; issue opens a business unit 1 session, runs
 * issueNonPoolItemDirect in a transaction and closes the session, and the test then finds the item
 * by that code.
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: issuing a garment with its ID code directly to a wearer (ScanService.issueNonPoolItemDirect,
 * as the garment dispenser interface does, through ScanProcedures.issueNonPoolUniqueItem): a new
 * unique item of the wearer inventory line with the washes it has had, and its issue scan.
 * Ids 94502xx.
 */
public class IssueUniqueItemDirectTest {

    /**
     * Runs once for the class; the two tests share these rows and differ only in the inventory
     * line and the id code they use.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        String[] rows = {
            "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9450201, 'SPI', 'SPI', 2, 2, 0)",
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9450201, 9450201, 'SPI customer',"
                    + " 9450201, 1, 9450201)",
            "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (9450201, 9450201, 1, 'Y')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (9450201, 9450201, 1, 'Y')",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450201, 'SPI-A', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9450201, 'SPI-M')",
            "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9450201, 'SPI-F')",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9450201, 'SPI-N', 9, 'Y')",
            "insert into REASONCODE (REASONCODE_ID, CODE) values (9450201, 'SPI-ISSUE')",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (9450201, 9450201, 1, 'SPI wearer', 'N')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (9450201, 9450201, 1, 9450201)",
            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                    + " CIRCINVENTORY, SYSTEMUSER_ID, TIMESTAMP) values (9450201, 9450201, 9450201, 9450201, 9450201, 2, 0, 1, CURRENT_TIMESTAMP)",
            // a second wearer, whose employment takes its garments from a garment dispenser
            "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (9450201, 9450201, 5, 'SPI-GD', 1)",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (9450202, 9450201, 2, 'SPI dispenser wearer', 'N')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID) values (9450202, 9450202, 1,"
                    + " 9450201, 9450201)",
            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                    + " CIRCINVENTORY, SYSTEMUSER_ID, TIMESTAMP) values (9450202, 9450202, 9450201, 9450201, 9450201, 2, 0, 1, CURRENT_TIMESTAMP)"};
        for (String row : rows) {
            TestServer.update(row);
        }
    }

    /** Issues the garment with the ID code in a session of business unit 1, as the dispenser interface does. */
    private static void issue(String idCode, int washes) throws Exception {
        // Defaults to the first wearer's inventory line, 9450201, whose employment has no garment
        // dispenser.
        issue(idCode, washes, 9450201L);
    }

    /** Issues the garment to the wearer inventory line (of the employment with the same id). */
    private static void issue(String idCode, int washes, long inventory) throws Exception {
        // Builds a session for plant 1 whose business unit 1 is also set to plant 1.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        // The finally block ends the nested session even if the issue throws, so the next test
        // does not start inside it.
        AppServer.startNestedSession(session);
        try {
            // washes becomes the item's WASHESTOTAL and idCode its PRIMARYID; the inventory id is
            // passed a second time further along the argument list, and every other argument is
            // the same for each call.
            TestServer.inTransaction(() -> Main.getBean(ScanService.class).issueNonPoolItemDirect(washes, null,
                    -1L, inventory, 1L, true, 9450201L, 9450201L, 9450201L, 0, null, null, null, false, false, false, false, idCode, 1, null, null, -1L, -1L,
                    false, 0.0, false, null, null, null, null, null, false, null, inventory, 9450201L, -1L, null, -1L, null, true));
        } finally {
            AppServer.endNestedSession();
        }
    }


    @Test
    public void theGarmentBecomesAUniqueItemOfTheWearer() throws Exception {
        // 12 washes are passed so the assertion below can look for WASHESTOTAL 12; each test uses
        // its own code, SPI-0001 or SPI-0002, so the lookups by PRIMARYID stay apart whatever
        // order the tests run in.
        issue("SPI-0001", 12);
        // The key is generated by the issue, so the item is found by its code.
        long id = number("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = 'SPI-0001'");
        // assigned (status 30) until it goes out: the rent starts from the delivery
        assertEquals(1, number("select count(*) from UNIQUEITEM UI join STATUS S on S.STATUS_ID = UI.STATUS_ID where UI.UNIQUEITEM_ID = ?"
                + " and UI.PRODUCT_ID = 9450201 and UI.SIZEDEFINITION_ID = 9450201 and UI.WASHESTOTAL = 12 and S.CODE = '30'", id));
        // The item is linked to both the inventory line and its employment, 9450201 for each.
        assertEquals(1, number("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and WEARERINVENTORY_ID = 9450201"
                + " and WEAREREMPLOYMENT_ID = 9450201", id));
        // The single scan row is the issue scan.
        assertEquals(1, number("select count(*) from SCAN where UNIQUEITEM_ID = ?", id));
    }

    @Test
    public void theIssueAtADispenserIsReportedToIt() throws Exception {
        issue("SPI-0002", 3, 9450202L);
        long id = number("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = 'SPI-0002'");
        // an issue transaction (type 20) of the dispenser, as the dispenser export reads it
        assertEquals(1, number("select count(*) from GDTRANSACTION where PRIMARYID = 'SPI-0002' and TRANSACTIONTYPE = 20"
                + " and GARMENTDISPENSERCODE = 'SPI-GD' and CUSTOMER_ID = 9450201 and WEARERNUMBER = 2"));
        // The item is linked to the dispenser wearer's employment 9450202, not to the first
        // wearer's employment.
        assertEquals(1, number("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and WEAREREMPLOYMENT_ID = 9450202", id));
    }
}
