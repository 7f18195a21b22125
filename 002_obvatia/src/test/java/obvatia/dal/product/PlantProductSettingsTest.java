/*
 * The delegate is fetched once after the session is open. Each test writes rows for a plant of its
 * own, runs one delegate call in a transaction and reads the stored columns back with
 * TestServer.number or TestServer.query. The helper given builds the smallest settings object the
 * calls are fed with. Each test checks a single outcome, such as a field that must survive a save,
 * a copy or a group update.
 */
package obvatia.dal.product;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plant product (size) settings saved, copied between plants and set for a product group as the
 * plant product screens do (ids 7731xxx, size settings 8473xxx).
 */
public class PlantProductSettingsTest {

    /**
     * Shared by all tests and set in startServer; it stays null until then.
     */
    private static IPDPlantProductSettings pd;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        pd = Main.getBean(IPDPlantProductSettings.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only the plant, the product and a minimum approval quantity of 0 are set. Every other field
     * keeps the object's defaults, so each test sets what it checks itself.
     */
    private static PlantProductSettings given(long plant, long product) {
        PlantProductSettings pps = new PlantProductSettings();
        pps.setPlant(new Plant(plant));
        pps.setProduct(new Product(product));
        pps.setMinApprovalQty(0);
        return pps;
    }

    @Test
    public void settingsWithOnlyAPackingGroupAreKept() throws Exception {
        PlantProductSettings pps = given(7731001L, 7731001L);
        // The packing group is the only setting given, and the row must still be saved with
        // PACKINGGROUP 5.
        pps.setPackingGroup(5);
        ArrayList<PlantProductSettings> lines = new ArrayList<>();
        lines.add(pps);
        TestServer.inTransaction(() -> {
            pd.saveAllPlantProductSettings(lines);
            return null;
        });
        assertEquals(5, TestServer.number("select PACKINGGROUP from PLANTPRODUCTSETTINGS where PLANT_ID = 7731001 and PRODUCT_ID = 7731001"));
    }

    @Test
    public void copiedSettingsKeepTheWashingProcess() throws Exception {
        // The source plant 7731002 has one row with a washing process. Copying to plant 7731003
        // with the third argument 1 must carry WASHINGPROCESS_ID over to the new row.
        TestServer.update("insert into PLANTPRODUCTSETTINGS (PLANT_ID, PRODUCT_ID, WASHINGPROCESS_ID, PACKINGSEQUENCE) values (7731002, 7731002, 7731002, 3)");
        TestServer.inTransaction(() -> {
            pd.copyPlantProductSettings(7731002L, 7731003L, 1);
            return null;
        });
        assertEquals(7731002, TestServer.number("select WASHINGPROCESS_ID from PLANTPRODUCTSETTINGS where PLANT_ID = 7731003 and PRODUCT_ID = 7731002"));
    }

    @Test
    public void groupUpdateTakesEachProductsDefaultsAndKeepsStoredPairScan() throws Exception {
        // Three products share group 7731004 and have packing sequences 7, 9 and 1, all with
        // put-up type 0.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, PACKINGSEQUENCE, PUTUPTYPE) values "
                + "(7731004, 'P1-4', 7731004, 7, 0), (7731005, 'P1-5', 7731004, 9, 0), (7731006, 'P1-6', 7731004, 1, 0)");
        // Product 7731006 already has a settings row with pair scan 'Y'; the other two products
        // have none before the update.
        TestServer.update("insert into PLANTPRODUCTSETTINGS (PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, CLEANROOMBATCHPAIRSCAN) values (7731004, 7731006, 1, 'Y')");
        PlantProductSettings pps = given(7731004L, 7731004L);
        // The template gets put-up type -1 and is active. The expected values show that each
        // product's packing sequence comes from its own PRODUCT row, not from the template.
        pps.setPutUpType(-1);
        pps.setActive(true);
        TestServer.inTransaction(() -> {
            // The second and third arguments are the plant and the product group, both 7731004,
            // followed by the flags true and false.
            pd.updatePlantProduct(pps, 7731004L, 7731004L, true, false);
            return null;
        });
        // Product 7731004 must get packing sequence 7 from its PRODUCT row.
        assertEquals(7, TestServer.number("select PACKINGSEQUENCE from PLANTPRODUCTSETTINGS where PLANT_ID = 7731004 and PRODUCT_ID = 7731004"));
        // Product 7731005 must get 9 in the same way.
        assertEquals(9, TestServer.number("select PACKINGSEQUENCE from PLANTPRODUCTSETTINGS where PLANT_ID = 7731004 and PRODUCT_ID = 7731005"));
        // The pair scan flag already stored for 7731006 must survive the group update.
        assertEquals("Y", TestServer.query("select CLEANROOMBATCHPAIRSCAN from PLANTPRODUCTSETTINGS where PLANT_ID = 7731004 and PRODUCT_ID = 7731006"));
    }

    @Test
    public void sizeSettingsCopiedOverExistingOnesTakeMaxCartQtyAndStockRoom() throws Exception {
        // source plant 8473001: cart max 9 and stock room 8473005; target plant 8473002: cart max 7
        TestServer.update("insert into PLANTPRODUCTSIZESETTINGS (PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, MAXCARTQTY) "
                + "values (8473001, 8473003, 8473004, 5, 8473005, 'Y', 9), (8473002, 8473003, 8473004, 5, null, 'N', 7)");
        TestServer.inTransaction(() -> {
            // The target plant already has a row for the same size and product, so this copy, with
            // third argument 2, must overwrite it.
            Main.getBean(IPDPlantProductSizeSettings.class).copyPlantSizeSettings(8473001L, 8473002L, 2);
            return null;
        });
        // TestServer.number works here because plant 8473002 has only one size settings row. Its 7
        // must be replaced by the source's 9.
        assertEquals(9, TestServer.number("select MAXCARTQTY from PLANTPRODUCTSIZESETTINGS where PLANT_ID = 8473002"));
        // The target's null stock room must be replaced by the source's 8473005.
        assertEquals(8473005, TestServer.number("select DEFAULTSTOCKROOM_ID from PLANTPRODUCTSIZESETTINGS where PLANT_ID = 8473002"));
    }
}
