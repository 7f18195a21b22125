/*
 * Tests ShipmentProcedures against the test server inside a nested server session. One test closes
 * shipment lists and checks the status code and completion date that result. The other scans work
 * orders against a list and checks which scans are accepted and what message each refusal carries.
 * Setup inserts two stock rooms, one moving items into transit and one not. Each test inserts its
 * own rows through plain JDBC helpers, calls the procedures inside TestServer.inTransaction and
 * compares the database rows, flattened to one string by values.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G18: shipment lists through ShipmentProcedures (PDShipmentList, PDShipmentListLine, PDStockRoom)
 * in the server session; ids 952xx.
 */
public class ShipmentListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started before the session is opened, so the nested session and the setup
        // inserts below have a server and connections to use.
        TestServer.start();
        // The ShipmentProcedures calls in the tests run in this nested session over the server
        // session, and endSession closes it after the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // stock room 95201 ships without transit, 95202 moves the items into a transit location it lacks
        execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, MOVEITEMSINTOTRANSIT) values (95201, 'GAR201', 'Shipping', 1, 0), "
                + "(95202, 'GAR202', 'Shipping via transit', 1, 1)");
    }

    @AfterClass
    public static void endSession() {
        // Closes the session opened in startServer; the rows the tests inserted are not deleted
        // here.
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in order on one connection; if one fails, the rest are skipped and the
     * exception propagates, while try-with-resources still closes the statement and connection.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    // Columns are joined by a space and each row ends with "|"; a null column
                    // appends "null", so an open list with status 20 and no completion date reads
                    // "20 null|".
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    /** Shipment list id (number = id) in progress (SL 20) from the stock room to business unit 1. */
    private static void insertList(long id, long stockRoomID) throws Exception {
        // INSERT ... SELECT takes STATUS_ID from the status row of type SL with code 20; without
        // such a row no list is inserted at all.
        execute("insert into SHIPMENTLIST (SHIPMENTLIST_ID, SHIPMENTLISTNUMBER, SUPPLYINGSTOCKROOM_ID, STATUS_ID, SHIPTOBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) select " + id
                + ", " + id + ", " + stockRoomID + ", STATUS_ID, 1, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'SL' and CODE = '20'");
    }

    private static String listStatus(long id) throws Exception {
        // TO_CHAR gives the date as YYYY-MM-DD, the same form java.sql.Date.toString produces for
        // the expected value in the tests.
        return values("select S.CODE, TO_CHAR(SL.COMPLETIONDATE, 'YYYY-MM-DD') from SHIPMENTLIST SL, STATUS S where S.STATUS_ID = SL.STATUS_ID and SL.SHIPMENTLIST_ID = " + id);
    }

    @Test
    public void closingAShipmentCompletesIt() throws Exception {
        insertList(95201, 95201);
        TestServer.inTransaction(() -> {
            Main.getBean(ShipmentProcedures.class).closeShipment(95201);
            return null;
        });
        // After the close, the list has status code 30 and today's date as its completion date.
        assertEquals("30 " + new java.sql.Date(System.currentTimeMillis()) + "|", listStatus(95201));

        // a stock room that moves shipped items into transit needs its transit location: the list stays open
        insertList(95202, 95202);
        // fail sits inside the try, but its AssertionError is not a ServerArchipelException, so it
        // is not caught and still fails the test.
        try {
            TestServer.inTransaction(() -> {
                Main.getBean(ShipmentProcedures.class).closeShipment(95202);
                return null;
            });
            fail("closed without a transit location");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("GAR202"));
        }
        // After the refused close, the list is still in status 20 with no completion date.
        assertEquals("20 null|", listStatus(95202));
    }

    /** Work order (number = id) of business unit bu, origin, in WO status code, with one line (id). */
    private static void insertWorkOrder(long id, long bu, int origin, String status) throws Exception {
        // Two statements: the work order, whose STATUS_ID is looked up from the WO status with the
        // given code, then a single line with the same id and quantity 1.
        execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, ALLOWPHASEDELIVERY) select " + id + ", " + id
                + ", STATUS_ID, " + bu + ", " + origin + ", 'N' from STATUS where STATUSTYPE = 'WO' and CODE = '" + status + "'",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED) values (" + id + ", " + id + ", 1)");
    }

    private static String refusal(String woNumber, long shipmentListID) throws Exception {
        try {
            // The procedure's result is dropped; only whether it throws matters here, with the
            // exception message returned in place of "accepted".
            TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).validateWOScanForShipmentList(woNumber, shipmentListID, 1, 95201));
            return "accepted";
        } catch (ServerArchipelException e) {
            return e.getMessage();
        }
    }

    @Test
    public void scannedWorkOrderIsCheckedBeforeItIsShipped() throws Exception {
        insertList(95211, 95201);
        insertWorkOrder(95211, 1, 1, "30");
        // a completed garment work order of the ship-to business unit: its id and business unit
        assertEquals("[95211, 1]", TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).validateWOScanForShipmentList("95211", 95211, 1, 95201)).toString());
        // refused: unknown, new, not for garments, of another business unit, already on the list
        assertTrue(refusal("95299", 95211).contains("95299"));
        insertWorkOrder(95212, 1, 1, "10");
        assertTrue(refusal("95212", 95211).endsWith("Status new"));
        insertWorkOrder(95213, 1, 2, "30");
        assertTrue(refusal("95213", 95211).endsWith("Not for pers garments"));
        // The business unit gets code GARBU so that the refusal for work order 95214 can name it.
        execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (95201, 'GARBU', 'Other', 1)");
        insertWorkOrder(95214, 95201, 1, "30");
        assertTrue(refusal("95214", 95211).endsWith("Other business unit GARBU"));
        execute("insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, WORKORDERLINE_ID, QUANTITYSHIPPED) values (95211, 95211, 95211, 1)");
        assertTrue(refusal("95211", 95211).endsWith("Work order already added to SL"));
    }
}
