/*
 * Each test builds one item row with item() in a chosen UR status and stay number, then takes it
 * out through takeOut(). It checks with count() and direct queries which rows remain in
 * UNIQUERESIDENTIALITEM, RAGGEDRESIDENTIALITEM and RESIDENTIALITEMSCAN. startServer opens a nested
 * session on the server session, looks up the service and inserts the customer, client, product,
 * size and finishing rows that every item points to. endSession closes that session. Each test has
 * its own item id, so no test reads another's rows.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G24: a residential item taken out of circulation (PwbService.takeUniqueResidentialItemOutOfCirculation):
 * an item in circulation (status UR 10) becomes a ragged item (status UR 30) with an out of
 * circulation scan (type 43 from a batch, 42 otherwise); an item in stay 90 is only removed.
 * Ids 98801xx.
 */
public class ResidentialItemOutOfCirculationTest {

    /**
     * Looked up once in startServer and shared by every test through takeOut().
     */
    private static PwbService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(PwbService.class);
        // The customer is its own master account, and every shared row uses id 9880101 because
        // item() hard-codes that id for client, product, size and finishing method.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9880101, 9880101, 'G14 home', 1, 9880101)");
        TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9880101, 9880101, 9880101, 'G14 Quinn', 'G14 Quinn', 1, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9880101, 'G14RSHIRT', 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9880101, 'G14R')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9880101, 'G14RF')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The status and stay are picked by subqueries: STATUS by type UR and the given code, STAY by
     * type 5 and the given number. item(9880101L, "10", 20) gives primary id G14R9880101. If no
     * row matches, the scalar subquery yields null.
     */
    private static void item(long id, String statusCode, int stayNr) throws Exception {
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, STATUS_ID, STAY_ID,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9880101, 1, 2, (select STATUS_ID from STATUS where STATUSTYPE = 'UR' and CODE = ?),"
                + " (select STAY_ID from STAY where STAYTYPE = 5 and STAYNR = ?), 1, CURRENT_TIMESTAMP)", id, "G14R" + id, statusCode, stayNr);
        // Links the item to the shared product, size and finishing method; the ragged row's
        // PRODUCT_ID is expected to be 9880101, the product given here.
        TestServer.update("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
                + " values (?, 9880101, 9880101, 9880101)", id);
    }

    /**
     * Loads the item by its primary id "G14R" + id and passes it to the service with scan station
     * G14ST, inside a transaction; the lambda returns null because inTransaction takes a
     * value-returning block.
     */
    private static void takeOut(long id, boolean fromBatch) throws Exception {
        TestServer.inTransaction(() -> {
            service.takeUniqueResidentialItemOutOfCirculation((UniqueResidentialItem) service.getUniqueResidentialItem("G14R" + id), fromBatch, "G14ST");
            return null;
        });
    }

    /**
     * The count comes back as some Number subtype, so it is cast to Number before intValue rather
     * than to a fixed type.
     */
    private static int count(String sql, long id) throws Exception {
        return ((Number) TestServer.query(sql, id)).intValue();
    }

    @Test
    public void itemInCirculationIsRaggedWithAScanOfTheBatch() throws Exception {
        // Status 10 in stay 20, taken out from a batch: the item row must be gone, replaced by a
        // ragged row that reads "G14R9880101 30 9880101" and by a scan of type 43 at station
        // G14ST.
        item(9880101L, "10", 20);
        takeOut(9880101L, true);

        assertEquals(0, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", 9880101L));
        assertEquals("G14R9880101 30 9880101", TestServer.query("select R.PRIMARYID || ' ' || S.CODE || ' ' || R.PRODUCT_ID from RAGGEDRESIDENTIALITEM R"
                + " join STATUS S on S.STATUS_ID = R.STATUS_ID where R.RAGGEDRESIDENTIALITEM_ID = ?", 9880101L));
        assertEquals("43 G14ST", TestServer.query("select TRANSACTIONTYPE_ID || ' ' || SCANSTATION from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?",
                9880101L));
    }

    @Test
    public void itemOutOfABatchGetsTheOtherScanType() throws Exception {
        item(9880102L, "10", 20);
        takeOut(9880102L, false);

        // Concatenating with '' turns the numeric type into text so it compares with the string
        // "42".
        assertEquals("42", TestServer.query("select TRANSACTIONTYPE_ID || '' from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?", 9880102L));
    }

    @Test
    public void droppedItemIsOnlyRemoved() throws Exception {
        // Same status 10 as the other tests, but in stay 90, so none of the three tables may hold
        // a row for this id afterwards.
        item(9880103L, "10", 90);
        takeOut(9880103L, false);

        assertEquals(0, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", 9880103L));
        assertEquals(0, count("select count(*) from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ?", 9880103L));
        assertEquals(0, count("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?", 9880103L));
    }
}
