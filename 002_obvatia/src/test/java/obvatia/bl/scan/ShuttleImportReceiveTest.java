/*
 * Receives laundry-owned items for a business unit through the shuttle import, order type 1. The
 * unit is served by two stockrooms with priorities 1 and 2, and only the first has a location. Of
 * two products, only G14P1 is linked to the size G14S. One test receives 4 pieces and checks where
 * the stock definition, the transaction and the quantities end up. The other sends G14P2 with that
 * size, expects an exception and checks that no stock definition was written.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 shuttle import (ImportShuttleProcessServer, order type 1): laundry owned items received
 * into the stockroom with the highest priority for the business unit, through
 * StockRoomService.receiveItemIntoStock; a product without the size is refused. Ids 98800xx.
 */
public class ShuttleImportReceiveTest {

    private static final long BU = 9880001L;
    private static final long STOCKROOM = 9880001L;
    private static final long LOC = 9880001L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session reuses the server session; this test does not bind its own unit.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'G14BU', 'Gar14 bu', 1)", BU);
        // Both stockrooms are inserted in one multi-row statement; only the first is bound to the
        // STOCKROOM constant.
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (?, 'G14SR', 'Gar14 stockroom'), (9880002, 'G14SR2', 'Gar14 second')",
                STOCKROOM);
        // the second stockroom serves the business unit with a lower priority
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (?, ?, 1), (9880002, ?, 2)", STOCKROOM, BU, BU);
        // The only location belongs to the priority 1 stockroom.
        TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (?, ?, 'G14', 'L1')", LOC, STOCKROOM);
        // RECORDPASSIVESTOCK 'N' on both products; the comment in the first test relies on it.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (9880001, 'G14P1', 'N'), (9880002, 'G14P2', 'N')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9880001, 'G14S')");
        // Only G14P1 gets the size, which is what the second test relies on.
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (9880001, 9880001)");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT, DEFECTITEM) values (9880001, 'G14NEW', 9880, 'Y', 'N')");
        // IMPORTSHUTTLEPROCESS 'Y' makes this reason code available to the import.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, IMPORTSHUTTLEPROCESS) values (9880001, 'G14SHUTTLE', 'Y', 'Y')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each import line runs in its own transaction through the import bean.
     */
    private static ArrayList importLine(String line) throws Exception {
        return TestServer.inTransaction(() -> Main.getBean(ImportShuttleProcessServer.class).parseAndProcessShuttleImportLine(BU, line));
    }

    @Test
    public void receivedQuantityIsBookedInTheStockroomOfHighestPriority() throws Exception {
        // fields: 4 laundry owned, 5 product, 7 size, 8 grade state (N new), 9 quantity, 13 order type 1
        importLine(";;;;Y;G14P1;;G14S;N;4;;;;1;");

        // Expected result: the definition sits in stockroom 9880001, the priority 1 one, and is
        // not customer owned.
        assertEquals("general stock of the first stockroom", "9880001 N", TestServer.query("select STOCKROOM_ID || ' ' || CUSTOMEROWNED"
                + " from STOCKDEFINITIONPERITEM where PRODUCT_ID = 9880001 and SIZEDEFINITION_ID = 9880001"));
        // The query returns one value, so one transaction is expected: +4 of type 10, carrying the
        // reason code inserted above.
        assertEquals("4 type 10 reason 9880001", TestServer.query("select T.QUANTITY || ' type ' || T.TRANSACTIONTYPE_ID || ' reason ' || T.REASONCODE_ID"
                + " from STOCKTRANSACTION T join STOCKRESERVATIONPERGRADE G on G.STOCKRESERVATIONPERGRADE_ID = T.STOCKRESERVATIONPERGRADE_ID"
                + " join STOCKDEFINITIONPERITEM D on D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID where D.PRODUCT_ID = 9880001"));
        // no passive stock per location: the pieces are stock of the grade, as ragging from stock takes them off
        assertEquals("4 on grade, 0 on locations", TestServer.query("select G.QTYNONUNIQUE || ' on grade, ' || (select count(*) from STOCKQUANTITY Q"
                + " where Q.STOCKRESERVATIONPERGRADE_ID = G.STOCKRESERVATIONPERGRADE_ID) || ' on locations' from STOCKRESERVATIONPERGRADE G"
                + " join STOCKDEFINITIONPERITEM D on D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID where D.PRODUCT_ID = 9880001"));
    }

    @Test
    public void productWithoutTheSizeIsRefused() throws Exception {
        // The refusal has to reach the caller as a ServerArchipelException with a non-empty
        // message; any other exception type fails the test.
        try {
            importLine(";;;;Y;G14P2;;G14S;N;2;;;;1;");
            fail("a product without the size must be refused");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage() != null && expected.getMessage().length() > 0);
        }
        // Nothing was created for the refused product: no stock definition exists afterwards.
        assertEquals(0, ((Number) TestServer.query("select count(*) from STOCKDEFINITIONPERITEM where PRODUCT_ID = 9880002")).intValue());
    }
}
