/*
 * Pick lists are exercised end to end against the test server's database. The class setup starts
 * the server, opens a nested session on the server session and puts it in business unit 1, and the
 * class teardown undoes both. Each test writes its fixture rows with plain SQL through execute,
 * calls PickListGenerator inside TestServer.inTransaction, and then compares query results
 * flattened by values against expected strings. The helpers insertPickedWorkOrder and
 * insertReservedWorkOrder build the work orders that a pick list line points back to.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G18: pick lists through PickListGenerator (PDPickList, PDPickListLine, PDPickListLineOrigin,
 * PDPickListLineLocation): made for work orders from their stock reservations, and completed; in the
 * server session of business unit 1; ids 953xx.
 */
public class PickListTest {

    /**
     * True only when serverSessionBusinessUnit reports that it set the unit, so endSession clears
     * the unit only in that case and otherwise leaves the session as it found it.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session opened here is the one endNestedSession closes in endSession, so the
        // two calls are paired.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // pick lists are made in the session of a business unit (1), as a client's
        businessUnitSet = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        // The flag is checked so that a unit this class did not set is not cleared.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in the given order on one connection and one statement, and closes both
     * through try-with-resources even when a statement throws.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Flattens a query result into one string so that a whole result can be checked with a single
     * assertEquals. Two rows ("a","b") and ("c","d") give "a b|c d|", and an empty result gives
     * "".
     */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    // Columns are separated by a space and each row ends with "|". A SQL null is
                    // appended by StringBuilder as the text "null".
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    /** Work order (number = id) in WO status code with the origin, one line (id) picked on the pick list line. */
    private static void insertPickedWorkOrder(long id, int origin, String status, long pickListLineID) throws Exception {
        // The work order takes its STATUS_ID from the STATUS row of type WO with the given code,
        // so if that row is missing no work order is inserted. WORKORDERPICKED starts as 'N', the
        // line orders 2, and the origin row carries BASELINETYPE equal to the order's origin,
        // pointing at that line with 2 to pick.
        execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, WORKORDERPICKED, SYSTEMUSER_ID, TIMESTAMP) select " + id
                + ", " + id + ", STATUS_ID, 1, " + origin + ", 'N', 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '" + status + "'",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED) values (" + id + ", " + id + ", 2)",
                "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, BASELINETYPE, BASELINETABLE, BASELINETABLE_LINK_ID, QTYTOPICK) values ("
                        + id + ", " + pickListLineID + ", " + origin + ", 'WorkOrderLine', " + id + ", 2)");
    }

    /**
     * The line of list 95301 has QTYPICKED equal to QTYTOPICK (4 of 4), while the line of list
     * 95302 has picked 0 of 2.
     */
    @Test
    public void completedPickingConfirmsTheListAndPicksItsWorkOrders() throws Exception {
        // pick lists 95301 and 95302 in picking (20); the line of 95301 is picked for work order 95301
        // (origin 1) and for mounting order 95302 (origin 10); work order 95303 is on the other list
        execute("insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, BUSINESSUNIT_ID, ORIGIN, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) select 95301, 95301, 1, 1, "
                + "STATUS_ID, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PL' and CODE = '20'",
                "insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, BUSINESSUNIT_ID, ORIGIN, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) select 95302, 95302, 1, 1, "
                        + "STATUS_ID, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PL' and CODE = '20'",
                "insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, LINENUMBER, STOCKTYPE, QTYTOPICK, QTYPICKED, CONFIRMEDCOMPLETELY, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (95301, 95301, 1, 1, 4, 4, 'N', 1, CURRENT_TIMESTAMP), (95302, 95302, 1, 1, 2, 0, 'N', 1, CURRENT_TIMESTAMP)");
        insertPickedWorkOrder(95301, 1, "10", 95301);
        execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, WORKORDERPICKED) select 95302, 95302, STATUS_ID, 1, 10, 'N' "
                + "from STATUS where STATUSTYPE = 'MO' and CODE = '10'",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED) values (95302, 95302, 2)",
                "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, BASELINETYPE, BASELINETABLE, BASELINETABLE_LINK_ID, QTYTOPICK) "
                        + "values (95302, 95301, 10, 'WORKORDERLINE', 95302, 2)");
        insertPickedWorkOrder(95303, 1, "10", 95302);

        TestServer.inTransaction(() -> {
            // Completing picking for list 95301 is expected to update only the orders whose origin
            // rows point at its line.
            Main.getBean(PickListGenerator.class).processCompletePicking(95301, 95301, false);
            return null;
        });

        // The line is now confirmed completely.
        assertEquals("Y|", values("select CONFIRMEDCOMPLETELY from PICKLISTLINE where PICKLISTLINE_ID = 95301"));
        // The list goes to status 30 with today's date as its completion date, because
        // java.sql.Date prints as yyyy-mm-dd like the TO_CHAR pattern, and the current system user
        // as its pick user.
        assertEquals("30 " + new java.sql.Date(System.currentTimeMillis()) + " " + AppServer.getCurrentSysUserID() + "|",
                values("select S.CODE, TO_CHAR(PL.COMPLETIONDATE, 'YYYY-MM-DD'), PL.PICKUSER_ID from PICKLIST PL, STATUS S where S.STATUS_ID = PL.STATUS_ID and PL.PICKLIST_ID = 95301"));
        // the work order is picked (15), the mounting order in progress (MO 20); the other list's order is untouched
        assertEquals("95301 WO 15 Y|95302 MO 20 Y|95303 WO 10 N|", values("select W.WORKORDER_ID, S.STATUSTYPE, S.CODE, W.WORKORDERPICKED from WORKORDER W, STATUS S "
                + "where S.STATUS_ID = W.STATUS_ID and W.WORKORDER_ID in (95301, 95302, 95303) order by 1"));
    }

    /**
     * Stock room 95311 (of business unit 1) with the stock of reservation 95311: 5 non-unique items,
     * 2 on location 95311 (picked first) and 3 on 95312; work order (id) in WO status 10 with one
     * line reserving the quantity on it.
     */
    private static void insertReservedWorkOrder(long id, int reserved) throws Exception {
        // The work order processes from stock room 95311 without phased delivery. Its single line
        // orders the reserved quantity of product 95311 in size 95311, and its reservation row
        // takes the same quantity from STOCKRESERVATIONPERGRADE 95311.
        execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, PROCESSINGSTOCKROOM_ID, ALLOWPHASEDELIVERY, SYSTEMUSER_ID, "
                + "TIMESTAMP) select " + id + ", " + id + ", STATUS_ID, 1, 1, 95311, 'N', 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED) values (" + id + ", " + id
                        + ", 95311, 95311, " + reserved + ")",
                "insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY) values (" + id + ", 1, 95311, 1, "
                        + reserved + ")");
    }

    @Test
    public void workOrdersArePutOnAPickListOfTheirStockRoomAndLocations() throws Exception {
        // Stock of 5 is spread as 2 on location 95311 (picking sequence 1) and 3 on 95312
        // (sequence 2), and the grade row already counts 3 as reserved, matching the first work
        // order below.
        execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID, SYSTEMUSER_ID, TIMESTAMP) values (95311, 'GAR311', 'Picking test', 1, 1, CURRENT_TIMESTAMP)",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, PICKINGSEQUENCE) values (95311, 95311, 'A', '1', 1), "
                        + "(95312, 95311, 'A', '2', 2)",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (95311, 'GARPL', 7)",
                "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (95311, 'GAR311', 1)",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (95311, 'GARL')",
                "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (95311, 95311, 95311, 95311)",
                "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE, QTYNONUNIQUERESERVED) "
                        + "values (95311, 95311, 95311, 5, 3)",
                "insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (95311, 95311, 2), (95311, 95312, 3)");
        // The first work order reserves 3 of the 5 on stock.
        insertReservedWorkOrder(95311, 3);
        TestServer.inTransaction(() -> {
            // processWOForPickList takes a list of objects, here a single WorkOrder built from its
            // id.
            Main.getBean(PickListGenerator.class).processWOForPickList(new java.util.ArrayList<Object>(java.util.Arrays.asList(new WorkOrder(95311))));
            return null;
        });
        // one new pick list (10) of the stock room, one line of 3 for the work order line, picked 2 + 1 over the locations
        assertEquals("10 95311 1|", values("select S.CODE, PL.PROCESSINGSTOCKROOM_ID, count(*) from PICKLIST PL, STATUS S, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO "
                + "where S.STATUS_ID = PL.STATUS_ID and PLL.PICKLIST_ID = PL.PICKLIST_ID and PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLO.BASELINETABLE_LINK_ID = 95311 "
                + "group by S.CODE, PL.PROCESSINGSTOCKROOM_ID"));
        // A single origin feeds the line, so the line's and the origin's quantity to pick are both
        // 3, and BASELINETYPE 1 is the work order's origin.
        assertEquals("3 3 1|", values("select PLL.QTYTOPICK, PLO.QTYTOPICK, PLO.BASELINETYPE from PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO "
                + "where PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLO.BASELINETABLE_LINK_ID = 95311"));
        // The 3 are taken in picking-sequence order: all 2 from location 95311, then the remaining
        // 1 from 95312.
        assertEquals("95311 2|95312 1|", values("select PLLL.STOCKROOMLOCATION_ID, PLLL.QTYTOPICK from PICKLISTLINELOCATION PLLL, PICKLISTLINEORIGIN PLO "
                + "where PLLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID and PLO.BASELINETABLE_LINK_ID = 95311 order by 1"));

        // more than the stock of the reservation (6 of 5): refused, no pick list
        insertReservedWorkOrder(95312, 6);
        // The second order reserves 6 while only 5 are on stock.
        try {
            TestServer.inTransaction(() -> {
                Main.getBean(PickListGenerator.class).processWOForPickList(new java.util.ArrayList<Object>(java.util.Arrays.asList(new WorkOrder(95312))));
                return null;
            });
            // Reaching this line means no exception was thrown, which fails the test.
            org.junit.Assert.fail("picked without stock");
        } catch (obvatia.exceptions.ServerArchipelException expected) {
            // The refusal message has to name the product code GAR311.
            org.junit.Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("GAR311"));
        }
        // An empty string means the refused order got no origin row, and so it is on no pick list
        // line.
        assertEquals("", values("select PLO.PICKLISTLINE_ID from PICKLISTLINEORIGIN PLO where PLO.BASELINETABLE_LINK_ID = 95312"));
    }
}
