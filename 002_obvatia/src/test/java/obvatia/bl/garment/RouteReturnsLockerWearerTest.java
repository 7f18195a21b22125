package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.util.SmartBarcodeUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A smart barcode scanned in route returns (route, day, sort sequence, locker, product sort group) is matched with the
 * wearer employment at the locker that holds products of the code's sort group; ids 95480xx.
 */
public class RouteReturnsLockerWearerTest {

    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        // Runs in a dummy session of plant 1 and business unit 1, nested so the bean uses it. It
        // is ended in endSession.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void theEmploymentAtTheLockerWithProductsOfTheSortGroupIsTaken() throws Exception {
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9548001, 9548001, 'Route returns customer')");
        update("insert into LOCKER (LOCKER_ID, CUSTOMER_ID, CODE) values (9548001, 9548001, '123')");
        update("insert into PRODUCTSORTGROUP (PRODUCTSORTGROUP_ID, CODE) values (9548001, '7')");
        update("insert into PRODUCTSORTGROUP (PRODUCTSORTGROUP_ID, CODE) values (9548002, '8')");
        // wearer 1 holds two products of sort group 7, wearer 2 one of sort group 8, both at locker 123
        long[][] products = { { 9548001, 9548001, 9548001 }, { 9548002, 9548001, 9548001 }, { 9548003, 9548002, 9548002 } };
        for (long n = 9548001; n <= 9548002; n++) {
            update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (?, 9548001, ?, ?)", n, n, "Wearer " + n);
            // Both employments use the same locker and sequence number, so only the sort group can
            // tell them apart.
            update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, LOCKER_ID, SEQUENCENUMBER) values (?, ?, 9548001, 1)", n, n);
        }
        for (long[] p : products) {
            update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTSORTGROUP_ID) values (?, ?, ?)", p[0], "RRP" + p[0], p[1]);
            // Each inventory line's id equals its product id.
            update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY) values (?, ?, ?, 1)", p[0], p[2], p[0]);
        }
        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setPrimaryID("0110041237");
        RouteReturnsPO po = new RouteReturnsPO(ui);
        // This is the customer that owns locker 9548001 above.
        po.setCustomerIdForSmartBarcode(9548001L);
        RouteReturnsPO answer = TestServer.inTransaction(() -> Main.getBean(RouteReturnsProcedures.class).validateAndBuildUI(po, -1L));
        // only wearer 1 holds sort group 7, so the next choice is between its two products
        assertEquals(9548001L, answer.getUniqueItemNonPool().getWearerEmployment().getID());
        assertEquals(SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_PRODUCT, answer.getCurrentSelectionStep());
    }
}
