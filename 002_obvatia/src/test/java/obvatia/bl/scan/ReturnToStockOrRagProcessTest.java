/*
 * Sets up, once for the class, a plant, business unit, currency, one active and one inactive
 * customer, a product, size, finishing method and two wearer items, then opens a nested session of
 * that business unit for the return-to-stock process. Each test calls the process bean inside a
 * transaction: find looks an item up by ID code, and refusal turns a ScanException from validation
 * into its message, or null when validation passes. All tests share the fixture rows. The last
 * test adds a third item and two plant settings, then rebuilds the settings list before calling
 * the batch lookup.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 return to stock or rag (ReturnToStockOrRagProcess): a wearer item (POOLITEM 2) is found by
 * its ID code as a non-pool item with a wearer inventory built for it when it has none; before
 * the return the item of an inactive customer is refused, and so is the item without an active
 * product line of its customer, unless the action only decreases the maximum inventory. An item
 * in stock (status 10) gets no action when the plant fixes confirm picking without scan to yes.
 * Plant, business unit, customers, wearer inventory and items 90101xx, codes AU11-R*.
 */
public class ReturnToStockOrRagProcessTest {

    /**
     * Base id of the fixture. The plant, business unit, currency, product, size, finishing method
     * and wearer inventory take it as is; the second customer and the second and third items take
     * ID + 1 and ID + 2.
     */
    private static final long ID = 9010100L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The settings list is rebuilt right after the plant row exists and before any process
            // call reads plant settings.
            TestServer.plant(con, ID, "AU11R");
            AppServer.getInstance().buildSystemSettingsList();
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?1, 'AU11RBU', 'Return unit', ?1)", ID);
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (?, 'AUR', 'Au11', 2, 2, 0)", ID);
            // Customer ID is active and customer ID + 1 inactive; the helper gives both the
            // fixture currency and default business unit.
            customer(con, ID, "Y");
            customer(con, ID + 1, "N");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'AU11RP', 'Y')", ID);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AU11RS')", ID);
            TestServer.update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'AU11RF')", ID);
            // The owners are crossed: AU11-R001 belongs to the inactive customer ID + 1, and
            // AU11-R002 to the active customer ID. The two refusal tests rely on this.
            item(con, ID, "AU11-R001", ID + 1);
            item(con, ID + 1, "AU11-R002", ID);
            TestServer.update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE)"
                    + " values (?1, ?1, ?1, DATE '2000-01-01', DATE '9999-12-31')", ID);
            // Only item ID + 1 (AU11-R002) gets a stored wearer inventory, so AU11-R001 takes the
            // path where the lookup builds one for it.
            TestServer.update(con, "update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = ?1 where UNIQUEITEM_ID = ?2", ID, ID + 1);
        }
        // The session runs under plant ID and business unit ID, so the process sees the fixture
        // plant and its settings.
        Session session = AppServer.getInstance().createDummySession(new Plant(ID));
        BusinessUnit bu = new BusinessUnit(ID);
        bu.setPlant(new Plant(ID));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    /**
     * Inserts a customer whose number and master account are its own id, with the fixture currency
     * and default business unit. Its ACTIVE flag is the passed 'Y' or 'N', and its validity window
     * is wide open.
     */
    private static void customer(Connection con, long id, String active) throws Exception {
        TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID,"
                + " DATEACTIVE, DATEINACTIVE) values (?1, ?1, 'Return customer', ?2, ?3, ?3, ?1, DATE '2000-01-01', DATE '9999-12-31')", id, active, ID);
    }

    /**
     * Writes the UNIQUEITEM row of a wearer item (POOLITEM 2, three washes, not customer owned)
     * together with its UNIQUEITEMNONPOOL row and its UNIQUEITEMFIXEDINFO row showing one issue.
     */
    private static void item(Connection con, long id, String code, long customer) throws Exception {
        TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM,"
                + " FINISHINGMETHOD_ID, WASHESTOTAL, CUSTOMEROWNED) values (?, ?, ?, ?, ?, ?, 2, ?, 3, 'N')", id, code, ID, customer, ID, ID, ID);
        TestServer.update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (?)", id);
        TestServer.update(con, "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES) values (?, 1)", id);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static UniqueItem find(String code) throws Exception {
        // The cast holds for whatever subtype the process returns. The first test then checks that
        // this subtype is UniqueItemNonPool.
        return TestServer.inTransaction(() -> (UniqueItem) Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStock(code));
    }

    /**
     * Validates with true as the third argument. It returns null when validation passes and the
     * message when a ScanException is thrown; any other exception propagates and fails the test.
     */
    private static String refusal(UniqueItem ui, int action) throws Exception {
        try {
            TestServer.inTransaction(() -> {
                Main.getBean(ReturnToStockOrRagProcess.class).validateUIForReturnToStockOrRag(ui, action, true);
                return null;
            });
            return null;
        } catch (ScanException e) {
            return e.getMessage();
        }
    }

    @Test
    public void aWearerItemIsFoundAsNonPoolItemWithAWearerInventory() throws Exception {
        UniqueItem ui = find("AU11-R001");
        assertTrue(ui.getClass().getName(), ui instanceof UniqueItemNonPool);
        // A wearer inventory id of -1 shows that the inventory was built for AU11-R001, which has
        // no stored one, and not read from the database.
        assertEquals(-1L, ((UniqueItemNonPool) ui).getWearerInventory().getID());
        try {
            // An unknown code must throw ServerArchipelException whose message contains that code.
            find("AU11-R999");
            fail("unknown ID code");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("AU11-R999"));
        }
    }

    @Test
    public void theItemOfAnInactiveCustomerIsRefused() throws Exception {
        // AU11-R001 belongs to the inactive customer, so it is refused even when no action has
        // been determined yet.
        String message = refusal(find("AU11-R001"), ReturnToStockOrRagProcess.ACTION_NOT_DETERMINED);
        assertTrue(String.valueOf(message), message != null && message.contains("return to stock"));
    }

    @Test
    public void withoutAnActiveProductLineOnlyTheDecreaseOfTheInventoryPasses() throws Exception {
        // The customer of AU11-R002 is active but has no product list line in the fixture.
        // Creating a replacement work order is therefore refused, while decreasing the maximum
        // inventory passes.
        UniqueItem ui = find("AU11-R002");
        String message = refusal(ui, ReturnToStockOrRagProcess.ACTION_CREATE_WO_REPLACEMENT);
        assertTrue(String.valueOf(message), message != null && message.contains("Product list line"));
        assertEquals(null, refusal(ui, ReturnToStockOrRagProcess.ACTION_DECREASE_MAX_INVENTORY));
    }

    @Test
    public void anItemInStockGetsNoActionWhenThePlantFixesConfirmPickingWithoutScan() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The item and the two settings are added only in this test, so the earlier tests do
            // not see them. The settings list is rebuilt afterwards so the process reads the new
            // values.
            item(con, ID + 2, "AU11-R003", ID);
            TestServer.update(con, "update UNIQUEITEM set STATUS_ID = 1451 where UNIQUEITEM_ID = ?", ID + 2);
            TestServer.setting(con, ID, "OUTOFCIRCACTION", "1", "I");
            TestServer.setting(con, ID, "CONFIRMPICKNOSCAN", "1", "I");
        }
        AppServer.getInstance().buildSystemSettingsList();
        DTOUniqueItemReturnToStock dto = TestServer.inTransaction(
                () -> Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStockInBatch(-1L, "AU11-R003", true));
        assertEquals(ReturnToStockOrRagProcess.ACTION_NO_ACTION, dto.getReturnAction());
    }
}
