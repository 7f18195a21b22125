package obvatia.bl.scan;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.scan.CleanUpScansTest.runOnce;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-29: the seasonal flag process (PDUniqueItem.putSeasonalFlag through the scheduler) puts the
 * plant's SEASONAL automatic flag, once, on the items of a customer whose product list line of
 * the item's product has a season type; the same product at a customer without a seasonal line
 * stays unflagged. Ids 51000xx.
 */
public class SeasonalFlagTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the shared server of CleanUpScansTest, whose runOnce helper drives the scheduled
        // processes.
        CleanUpScansTest.start();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (5100011, 'P5A-SEAS', 1, 'Y')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (5100011, 'P5A-SKI', 'Y')");
            // Customer 5100011's product list line for the product has a season type.
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SEASONTYPE_ID) values (5100011, 5100011, 5100011, 5100001)");
            // Customer 5100012's line for the same product has none, so its item must stay
            // unflagged.
            update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (5100012, 5100012, 5100011)");
            update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, CUSTOMER_ID) values (5100011, 'P5A5100011', 1, 0, 5100011, 5100011)");
            update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, CUSTOMER_ID) values (5100012, 'P5A5100012', 1, 0, 5100011, 5100012)");
        }
    }

    @Test
    public void seasonalItemsGetTheFlagOnce() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The automatic flag is added in the test and deleted in finally, so it does not
            // remain for other tests on the same database.
            update(con, "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, CODE, FLAG_ID, PLANT_ID) values (5100011, 'SEASONAL', 5100011, 1)");
            assertEquals(2, runOnce(con, 5100011, 29, "Seasonal flag"));
            // The process runs a second time. The count below stays 1, which shows a rerun adds no
            // duplicate flag.
            assertEquals(2, runOnce(con, 5100012, 29, "Seasonal flag"));
            assertEquals(1, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 5100011 and FLAG_ID = 5100011"));
            assertEquals(0, number(con, "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 5100012"));
        } finally {
            try (Connection con = TestServer.connection()) {
                update(con, "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = 5100011");
            }
        }
    }
}
