/*
 * Issues one line of a sales work order from stock and checks that it becomes a pool garment with
 * its own id code. The setup inserts a currency, customer, department and distribution point,
 * product, size with its link, finishing method, quality grade, reason code, a business unit, and
 * a work order with one line to code uniquely, all keyed by the single id ID. It then opens one
 * business unit 1 session, which stays open across the tests until endSession closes it after the
 * class. The test calls issueSalesItem in a transaction, finds the new item by its code AU11-S001,
 * and checks its columns, its pool row and its scan.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 issue of a pool item: a sales work order line issued from stock (ScanService.issueSalesItem,
 * as the shuttle import does for sales work orders, through ScanProcedures.issuePoolItem) makes a
 * unique pool item of the line's product and size for the customer, in circulation, with its
 * issue scan. Ids 90102xx, codes AU11-S*.
 */
public class IssueSalesItemTest {

    /**
     * Every setup row uses this one id, both as its own key and for each key it refers to, so the
     * customer, currency, business unit, work order and line all point at one another.
     */
    private static final long ID = 9010200L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Each ?1 is bound to the one argument ID, so a statement can repeat the id as often as it
        // needs; the work order insert selects the status id of work order status code 10 from
        // STATUS, and if no such status exists it inserts no row.
        String[] rows = {
            "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?1, 'AUS', 'Au11', 2, 2, 0)",
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DATEACTIVE, DATEINACTIVE)"
                    + " values (?1, ?1, 'Sales customer', 'Y', ?1, 1, ?1, DATE '2000-01-01', DATE '9999-12-31')",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?1, 'AU11SP', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?1, 'AU11SS')",
            "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (?1, ?1, 'AU11SS')",
            "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?1, 'AU11SF')",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (?1, 'AU11NEW', 9, 'Y')",
            "insert into REASONCODE (REASONCODE_ID, CODE) values (?1, 'AU11SALE')",
            "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?1, ?1, 1, 'Y')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?1, ?1, 1, 'Y')",
            "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?1, 'AU11SBU', 'Sales issue unit', 1)",
            "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, ORIGIN, REASONCODE_ID,"
                    + " STATUS_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, SYSTEMUSER_ID, TIMESTAMP) select ?1, ?1, ?1, ?1, ?1, 6, ?1, STATUS_ID, CURRENT_DATE,"
                    + " CURRENT_DATE, CURRENT_DATE, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'",
            "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID,"
                    + " REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, CODEUNIQUELY, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?1, ?1, ?1, ?1, ?1, ?1, ?1, 1, 0, 0, 'Y', 1, CURRENT_TIMESTAMP)"};
        for (String row : rows) {
            TestServer.update(row, ID);
        }
        // The session's business unit is 1, while the work order belongs to business unit ID; the
        // assertions below show which of the two the item takes.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        // Closes the nested session that startServer opened for the whole class.
        AppServer.endNestedSession();
    }

    @Test
    public void theSalesLineBecomesAPoolItemOfTheCustomer() throws Exception {
        // the shuttle import line itself (order type 4) stops on H2 in the work order line load of PDWorkOrderLine
        // (Oracle's "end case" column alias), so the test calls the issue the shuttle import makes for a sales order
        TestServer.inTransaction(() -> Main.getBean(ScanService.class).issueSalesItem(ID, ID, "AU11-S001", 1, -1L, null, null, null, false,
                System.currentTimeMillis(), null, null, false, 0, false, -1L, -1L));

        // The new item's key is not known in advance, so it is found by the id code passed to the
        // issue.
        long item = TestServer.number("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = 'AU11-S001'");
        // The item takes business unit ID from the work order, not business unit 1 from the
        // session.
        assertEquals(ID, TestServer.number("select BUSINESSUNIT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", item));
        assertEquals(1L, TestServer.number("select POOLITEM from UNIQUEITEM where UNIQUEITEM_ID = ?", item));
        assertEquals(ID, TestServer.number("select PRODUCT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", item));
        assertEquals(ID, TestServer.number("select SIZEDEFINITION_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", item));
        // The customer may be held in either column; nvl takes CUSTOMER_ID when it is set and
        // otherwise RELATEDCUSTOMER_ID.
        assertEquals(ID, TestServer.number("select nvl(CUSTOMER_ID, RELATEDCUSTOMER_ID) from UNIQUEITEM where UNIQUEITEM_ID = ?", item));
        // The status is compared by its code, read through STATUS, and returned as a string.
        assertEquals("20", TestServer.query("select s.CODE from UNIQUEITEM u join STATUS s on s.STATUS_ID = u.STATUS_ID where u.UNIQUEITEM_ID = ?", item));
        // Exactly one pool row and one scan row show that the item was created once, together with
        // its issue scan.
        assertEquals(1L, TestServer.number("select count(*) from UNIQUEITEMPOOL where UNIQUEITEM_ID = ?", item));
        assertEquals(1L, TestServer.number("select count(*) from SCAN where UNIQUEITEM_ID = ?", item));
    }
}
