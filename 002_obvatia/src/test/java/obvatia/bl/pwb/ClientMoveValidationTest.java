package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: the check before a resident moves to another home (PwbService.validateClientMove): under
 * the plant's MISSINGPRODUCTSCLIENTMOVE setting every product of the resident's own items must be
 * on the destination customer's product list (setting 3: with a wash price); 0 checks nothing.
 * Items of other residents do not count. Ids 9980301...
 */
public class ClientMoveValidationTest {

    /**
     * Ids ID to ID+2 are used for plants, units, products, customers, clients and items.
     */
    private static final long ID = 9980301;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Plant ID gets MISSINGPRODUCTSCLIENTMOVE 3 and plant ID+1 gets 0; each has a unit with
        // the same id and code.
        for (int p = 0; p < 2; p++) {
            long plant = ID + p;
            TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Client move plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", plant, "B16M" + p);
            TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'Client move unit', ?)", plant, "B16M" + p, plant);
            // Merging on NAME and PLANT_ID keeps a single setting row per plant even when one
            // already exists.
            TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, "
                    + "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('MISSINGPRODUCTSCLIENTMOVE', ?, 'PWB', ?, 'I', '0', 'Y', 'N', 'Y', 1, "
                    + "CURRENT_TIMESTAMP)", plant, p == 0 ? "3" : "0");
        }
        // This runs after the merges so the settings list that is built holds both plant values.
        AppServer.getInstance().buildSystemSettingsList();
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'B16M')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'B16M')", ID);
        for (int i = 0; i < 3; i++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, ?, 'Y')", ID + i, "B16M" + i);
        }
        // Customer ID is the home being left and ID+1 is the destination.
        for (long c = ID; c <= ID + 1; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?1, ?1, 'bil16 home', 1, ?1)", c);
        }
        // the resident of home ID (two items: products 0 and 1) and another resident of that home (product 2)
        for (long client = ID; client <= ID + 1; client++) {
            // Both clients live in home ID, under numbers equal to their ids.
            TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (?, ?, ?, 'bil16 resident', 'bil16 resident', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", client, ID, client);
        }
        // The arguments are item id, client and product: the resident ID holds products ID and
        // ID+1, and client ID+1 holds ID+2.
        item(ID, ID, ID);
        item(ID + 1, ID, ID + 1);
        item(ID + 2, ID + 1, ID + 2);
        // the destination home has product 0 on its list (no wash price), products 1 and 2 not
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE) values (?1, ?2, ?1, ?1, ?1, DATE '2026-01-01', DATE '2099-12-31')", ID, ID + 1);
    }

    private static void item(long id, long client, long product) throws Exception {
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, 1, 1, CURRENT_TIMESTAMP)", id, "B16M" + id, client);
        // Every item uses size definition and finishing method ID, like the list line, so only the
        // product can differ.
        TestServer.update("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?)",
                id, product, ID, ID);
    }

    /** Runs the call in a session of the unit of the plant, as a user of that plant. */
    private static <R> R inPlant(long plantId, Callable<R> call) throws Exception {
        // The plant id is also used as the business unit id, matching the rows inserted above.
        Plant plant = new Plant(plantId);
        Session session = AppServer.getInstance().createDummySession(plant);
        BusinessUnit bu = new BusinessUnit(plantId);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return TestServer.inTransaction(call);
        } finally {
            AppServer.endNestedSession();
        }
    }

    private static String validate(long plantId) throws Exception {
        // Both plants check the same client and homes; only the plant setting differs.
        return inPlant(plantId, () -> Main.getBean(PwbService.class).validateClientMove(ID, ID, ID + 1, ID + 1));
    }

    @Test
    public void theResidentsOwnProductsMustBeOnTheDestinationList() throws Exception {
        // product 0: listed without wash price; product 1: not listed; product 2 belongs to another resident
        assertEquals("Missing wash price\r\nMissing product list line\r\n", validate(ID));

        // The wash price is attached to list line ID and stays in place for the rest of the class.
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) "
                + "values (?1, ?1, 1, 2.5, DATE '2026-01-01')", ID);
        // With the wash price in place, only the unlisted product ID+1 is still reported.
        assertEquals("Missing product list line\r\n", validate(ID));
    }

    @Test
    public void settingZeroChecksNothing() throws Exception {
        // Setting 0 yields null, not an empty string.
        assertNull(validate(ID + 1));
    }
}
