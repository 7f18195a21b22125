package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: cost price lists of a plant: a client (remote bridge, logged-in session) looks up the cost
 * price of an article in the plant's active lists by priority, and the cost-price-list dialogs
 * check for a list already used or a priority already taken by another entry of the plant, and
 * whether a list has lines.
 */
public class CostPriceListPerPlantTest {

    private static final long PLANT = 7900701L;
    private static final int TYPE = 2;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Also starts the test server and creates the system user and workstation for the session.
        mgr = EmployeeDialogCheckTest.remotePlantMgr(7900701L, "PL79CPL");
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PL79CP', 'Cost price test plant')", PLANT);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7900701, 'PL79PA')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7900702, 'PL79PB')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7900701, 'PL79S')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, ACTIVE) values (7900701, 'PL79F', 'Y')");
            // Lists 1, 2 and 4 are active, list 3 is not; list 4 gets neither a plant entry nor
            // detail lines.
            list(con, 7900701L, "Y");
            list(con, 7900702L, "Y");
            list(con, 7900703L, "N");
            list(con, 7900704L, "Y");
            // entries of the plant: list 1 priority 2, list 2 priority 3, the inactive list priority 1
            perPlant(con, 7900701L, 7900701L, 2);
            perPlant(con, 7900702L, 7900702L, 3);
            perPlant(con, 7900703L, 7900703L, 1);
            // Article A costs 1.5 in list 1, 2.5 in list 2 and 9.0 in the inactive list 3; article
            // B is priced only by list 2, at 4.0.
            detail(con, 7900701L, 7900701L, 7900701L, 1.5);
            detail(con, 7900702L, 7900702L, 7900701L, 2.5);
            detail(con, 7900703L, 7900702L, 7900702L, 4.0);
            detail(con, 7900704L, 7900703L, 7900701L, 9.0);
            // a third article with an older and a newer price in list 1
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7900703, 'PL79PC')");
            detail(con, 7900705L, 7900701L, 7900703L, 3.0);
            detail(con, 7900706L, 7900701L, 7900703L, 3.5);
            // From 2026-03-01 the price of 3.5 applies; before that only 3.0 has started.
            update(con, "update COSTPRICELISTDETAIL set STARTDATE = DATE '2026-03-01' where COSTPRICELISTDETAIL_ID = 7900706");
        }
    }

    private static void list(Connection con, long id, String active) throws Exception {
        update(con, "insert into COSTPRICELIST (COSTPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, ?, 'Plant test costs', ?, ?)",
                id, "PL79L" + (id - 7900700L), TYPE, active);
    }

    private static void perPlant(Connection con, long id, long listID, int priority) throws Exception {
        update(con, "insert into COSTPRICELISTPERPLANT (COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE) "
                + "values (?, ?, ?, ?, ?, DATE '2026-01-01', DATE '2026-12-31')", id, PLANT, listID, TYPE, priority);
    }

    private static void detail(Connection con, long id, long listID, long productID, double price) throws Exception {
        update(con, "insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRODUCT_ID, "
                + "PRICE, STARTDATE, PRICETYPE) values (?, ?, 7900701, 7900701, ?, ?, DATE '2026-01-01', ?)", id, listID, productID, price, TYPE);
    }

    private static CostPriceListDetail price(long productID, String date) throws Exception {
        return mgr.getCostPriceListDetail(PLANT, productID, 7900701L, 7900701L, Date.valueOf(date).getTime(), TYPE);
    }

    @Test
    public void costPriceComesFromTheActiveListOfLowestPriority() throws Exception {
        // the inactive list comes first by priority but is skipped
        CostPriceListDetail detail = price(7900701L, "2026-06-01");
        assertEquals(1.5, detail.getPrice(), 0.0001);
        assertEquals(7900701L, detail.getCostPriceList().getID());
        // an article only the second list prices
        assertEquals(4.0, price(7900702L, "2026-06-01").getPrice(), 0.0001);
        // outside the period of the plant's entries there is no cost price
        assertNull(price(7900701L, "2027-02-01"));
    }

    @Test
    public void newestPriceStartedBeforeTheDateIsTaken() throws Exception {
        assertEquals(3.5, price(7900703L, "2026-06-01").getPrice(), 0.0001);
        assertEquals(3.0, price(7900703L, "2026-02-01").getPrice(), 0.0001);
    }

    @Test
    public void entriesOfThePlantAreCheckedForTheSameListOrPriority() throws Exception {
        // -1L is an entry id none of the rows has; the last argument matches entry 1's priority 2
        // here and entry 2's list id 7900702 further down.
        assertTrue(mgr.isThereAnotherCostPriceListPerPlantCount(-1L, PLANT, TYPE, 2));
        // the entry itself does not count, nor another price type
        assertFalse(mgr.isThereAnotherCostPriceListPerPlantCount(7900701L, PLANT, TYPE, 2));
        assertFalse(mgr.isThereAnotherCostPriceListPerPlantCount(-1L, PLANT, TYPE + 1, 2));
        assertTrue(mgr.isThereAnotherCostPriceListPerPlantCount(-1L, PLANT, TYPE, 7900702L));
        assertFalse(mgr.isThereAnotherCostPriceListPerPlantCount(7900702L, PLANT, TYPE, 7900702L));

        assertTrue(mgr.existsCostPriceListDetail(7900701L));
        // List 4 has no detail rows.
        assertFalse(mgr.existsCostPriceListDetail(7900704L));
    }
}
