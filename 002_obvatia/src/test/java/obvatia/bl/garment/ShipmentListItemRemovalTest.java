/*
 * Seeds two shipment-list lines with one issue-history item each, takes both items off in a single
 * transaction and reads the rows back. The line that shipped 3 must drop to 2 and remain, while
 * the line that shipped 1 loses its last item and must be gone.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Taking an issued item off a shipment list (ShipmentProcedures.deleteItemFromShipmentList): the
 * item leaves its line, the line's shipped quantity (read by the line's id) goes down by one, and a
 * line whose last item is taken off is removed.
 */
public class ShipmentListItemRemovalTest {

    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, TRANSPORTUNITNUMBER, QUANTITYSHIPPED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9900601, 9900600, 1, 3, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, TRANSPORTUNITNUMBER, QUANTITYSHIPPED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9900602, 9900600, 2, 1, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into ISSUEHISTORY (ISSUEHISTORY_ID, SHIPMENTLISTLINE_ID) values (9900611, 9900601)");
        TestServer.update("insert into ISSUEHISTORY (ISSUEHISTORY_ID, SHIPMENTLISTLINE_ID) values (9900612, 9900602)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lineQuantityGoesDownAndTheLastItemRemovesTheLine() throws Exception {
        TestServer.inTransaction(() -> {
            // Each call names the item and the line it sits on, and both calls run inside one
            // transaction.
            Main.getBean(ShipmentProcedures.class).deleteItemFromShipmentList(9900611L, 9900601L, -1L);
            Main.getBean(ShipmentProcedures.class).deleteItemFromShipmentList(9900612L, 9900602L, -1L);
            return null;
        });
        assertEquals(2, ((Number) TestServer.query("select QUANTITYSHIPPED from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = 9900601")).intValue());
        assertNull(TestServer.query("select SHIPMENTLISTLINE_ID from ISSUEHISTORY where ISSUEHISTORY_ID = 9900611"));
        assertNull(TestServer.query("select 1 from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = 9900602"));
    }
}
