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
 * G16: cancelling a work order through GarmentService releases its stock reservations and the
 * flagged items waiting for it (replacement flag), in the server session of business unit 1; ids 950xx.
 */
public class WorkOrderCancelTest {

    private static GarmentService garmentService;
    private static boolean businessUnitSet;
    /**
     * The flag is found or made once per class, and every item inserted below carries it.
     */
    private static long replacementFlagID;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // the replacement flag is the automatic flag (event 4) of the plant of the session's business unit
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // This is the plant of the business unit set just above, and the flag must belong to it.
        long plantID = AppServer.getInstance().getServerSession().getCurrentBusinessUnit().getPlant().getID();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // another test may have given the plant its replacement flag already: the items take that one
            try (ResultSet rs = st.executeQuery("select min(FLAG_ID) from AUTOMATICFLAG where EVENTTYPE_ID = 4 and PLANT_ID = " + plantID)) {
                rs.next();
                // min over no rows is SQL NULL, which getLong reads as 0; that is why the test
                // below checks for 0 or less.
                replacementFlagID = rs.getLong(1);
            }
            // Flag 95001 is made only here, and endSession removes its AUTOMATICFLAG row again.
            if (replacementFlagID <= 0) {
                replacementFlagID = 95001;
                st.executeUpdate("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (95001, 'GAR', 1, 'Y')");
                st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, PLANT_ID) values (95001, 4, 95001, " + plantID + ")");
            }
            st.executeUpdate("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (95001, 'GAR', 1, 'Y')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (95001, 'GAR1', 1)");
            st.executeUpdate("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (95001, 95001, 'GAR1')");
            st.executeUpdate("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (95001, 95001, 'M')");
            st.executeUpdate("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (95001, 'GAR', 'Garment test', 1)");
            st.executeUpdate("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (95001, 95001, 95001, 95001)");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        // a replacement flag made here is taken away again: other tests make their own
        execute("delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = 95001");
        // The business unit is cleared only if this class set it.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Work order (id = line id) of business unit 1 in status 10, processed in stock room 95001, one line
     * of product 95001 with the given quantities and a non-unique reservation of the open quantity on
     * stock reservation srpg (5 reserved); items: unique items and non-unique items waiting for the
     * line with the replacement flag, of wearer inventory id (maximum 1, in circulation 2).
     */
    private static void insertWorkOrder(long id, int ordered, int filled, int uniqueItems, int nonUniqueItems) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // The status id is looked up by code 10. DELIVERFROM is 1 here, unlike in the
            // direct-issue test.
            st.executeUpdate("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN, "
                    + "DELIVERFROM, PROCESSINGSTOCKROOM_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) select " + id + ", " + id + ", STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE, "
                    + "CURRENT_DATE, 1, 1, 95001, 95001, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
            st.executeUpdate("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, "
                    + "QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (" + id + ", " + id + ", 95001, 95001, " + ordered + ", " + filled + ", 0, 1, CURRENT_TIMESTAMP)");
            // Each order gets its own grade line with the same id and 5 reserved.
            st.executeUpdate("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUERESERVED) "
                    + "values (" + id + ", 95001, 1, 5)");
            // The line reserves its open quantity: 3 ordered and 1 filled reserve 2.
            st.executeUpdate("insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY) values ("
                    + id + ", 1, " + id + ", 1, " + (ordered - filled) + ")");
            st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, MAXINVENTORY, CIRCINVENTORY) values (" + id + ", 1, 2)");
            for (int i = 0; i < uniqueItems; i++) {
                // Item ids are id*10+i, for example 950010 and 950011 for order 95001. Unique and
                // non-unique items share these numbers because they sit in different tables.
                long item = id * 10 + i;
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (" + item + ", 'GAR" + item + "')");
                st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, REPLACEMENTWORKORDERLINE_ID) values (" + item + ", " + id + ", " + id + ")");
                // The start dates run 2026-01-01, 2026-01-02 and so on, so later items are newer.
                // The single date digit holds for at most 9 unique items.
                st.executeUpdate("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (" + item + ", " + item + ", " + replacementFlagID
                        + ", DATE '2026-01-0" + (i + 1) + "')");
            }
            for (int i = 0; i < nonUniqueItems; i++) {
                long item = id * 10 + i;
                st.executeUpdate("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, REPLACEMENTWORKORDERLINE_ID, FLAG_ID, FLAGSTARTDATE) values ("
                        + item + ", " + id + ", " + id + ", " + replacementFlagID + ", CURRENT_DATE)");
            }
        }
    }

    private static void cancel(long id) throws Exception {
        TestServer.inTransaction(() -> {
            garmentService.updateWorkOrderStatusToCancel(id, false);
            return null;
        });
    }

    /** The first column of the rows of the query, each followed by a blank. */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // getString gives null for a SQL NULL, which appends as "null". No rows give "",
                // and one row gives, for example, "3 ".
                sb.append(rs.getString(1)).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void cancelReleasesReservationAndFlaggedItems() throws Exception {
        // 2 are ordered and none filled, with one unique and one non-unique item waiting.
        insertWorkOrder(95001, 2, 0, 1, 1);
        cancel(95001);
        // nothing filled: cancelled (40), the open quantity cancelled
        assertEquals("40 2 ", values("select S.CODE || ' ' || L.QUANTITYCANCELLED from WORKORDER W, STATUS S, WORKORDERLINE L "
                + "where S.STATUS_ID = W.STATUS_ID and L.WORKORDER_ID = W.WORKORDER_ID and W.WORKORDER_ID = 95001"));
        // the reservation is given back to the stock and removed
        assertEquals("3 ", values("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 95001"));
        // 5 reserved less the 2 open gives the 3 asserted above; after that the line's reservation
        // row is removed.
        assertEquals("", values("select QUANTITY from WORKORDERLINERESERVATION where WORKORDERLINE_ID = 95001"));
        // the items no longer wait for the line and lose the replacement flag
        assertEquals("0 ", values("select count(REPLACEMENTWORKORDERLINE_ID) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 950010"));
        assertEquals("", values("select FLAG_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID = 950010"));
        // count skips NULLs, so "0 0" means both FLAG_ID and REPLACEMENTWORKORDERLINE_ID are
        // empty.
        assertEquals("0 0 ", values("select count(FLAG_ID) || ' ' || count(REPLACEMENTWORKORDERLINE_ID) from NONUNIQUEITEM where NONUNIQUEITEM_ID = 950010"));
        // the wearer inventory keeps its items in circulation: maximum raised to 2
        assertEquals("2 ", values("select MAXINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 95001"));
    }

    @Test
    public void partlyFilledOrderIsCompletedAndReleasesOnlyTheCancelledNumberOfItems() throws Exception {
        // 3 ordered, 1 filled: 2 cancelled, the order completed (30); three flagged items wait for
        // the line, the two newest unique items are released, the non-unique one keeps its flag
        insertWorkOrder(95002, 3, 1, 2, 1);
        cancel(95002);
        assertEquals("30 2 ", values("select S.CODE || ' ' || L.QUANTITYCANCELLED from WORKORDER W, STATUS S, WORKORDERLINE L "
                + "where S.STATUS_ID = W.STATUS_ID and L.WORKORDER_ID = W.WORKORDER_ID and W.WORKORDER_ID = 95002"));
        // java.sql.Date.toString gives yyyy-mm-dd, the same form as the TO_CHAR format, so the
        // completion date must be today.
        assertEquals("" + new java.sql.Date(System.currentTimeMillis()) + " ", values("select TO_CHAR(COMPLETIONDATE, 'YYYY-MM-DD') from WORKORDER where WORKORDER_ID = 95002"));
        // Both unique items, 950020 and 950021, no longer wait for the line.
        assertEquals("", values("select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where REPLACEMENTWORKORDERLINE_ID = 95002"));
        // The non-unique item 950020 keeps both the flag and the line.
        assertEquals(replacementFlagID + "/95002 ", values("select FLAG_ID || '/' || REPLACEMENTWORKORDERLINE_ID from NONUNIQUEITEM where NONUNIQUEITEM_ID = 950020"));
        // a picked quantity already left the reservation: the 2 reserved are released in full here
        assertEquals("3 ", values("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 95002"));
    }

    @Test
    public void directIssueCancelGivesBackOnlyNewPurchaseOrderQuantities() throws Exception {
        // a passive-stock product, ordered for the work order lines on a new purchase order (10)
        // and on one already sent (20); direct-issue quantities go back to the grade of priority 1
        execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (95001, 'GAR', 1, 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, RECORDPASSIVESTOCK) values (95002, 'GAR2', 1, 'Y')",
                "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (95002, 95001, 95002, 95001)",
                "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUEORDERED, "
                        + "QTYNONUNIQUEORDEREDDIRECTISSUE) values (95009, 95002, 95001, 8, 5)",
                "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, STOCKROOM_ID) select 95001, 95001, STATUS_ID, 95001 "
                        + "from STATUS where STATUSTYPE = 'PO' and CODE = '10'",
                "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, STOCKROOM_ID) select 95002, 95002, STATUS_ID, 95001 "
                        + "from STATUS where STATUSTYPE = 'PO' and CODE = '20'",
                "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, UNIQUEITEM, "
                        + "QUANTITYORDERED, QUANTITYORDEREDDIRECTISSUE) values (95001, 95001, 95002, 95001, 'N', 5, 3), (95002, 95002, 95002, 95001, 'N', 3, 2)",
                "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, DELIVERFROM, PROCESSINGSTOCKROOM_ID, REASONCODE_ID) "
                        + "select 95003, 95003, STATUS_ID, 1, 1, 2, 95001, 95001 from STATUS where STATUSTYPE = 'WO' and CODE = '10'",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, "
                        + "QUANTITYCANCELLED, PURCHASEORDERLINE_ID) values (95003, 95003, 95002, 95001, 2, 0, 0, 95001), (95004, 95003, 95002, 95001, 2, 0, 0, 95002)");
        // The finally block removes the grade even if the cancel throws.
        try {
            TestServer.inTransaction(() -> {
                garmentService.updateWorkOrderStatusToCancel(95003, true);
                return null;
            });
        } finally {
            // no other test expects a grade of priority 1
            execute("delete from QUALITYGRADE where QUALITYGRADE_ID = 95001");
        }
        // The order is cancelled in full, so its status code is 40.
        assertEquals("40 ", values("select S.CODE from WORKORDER W, STATUS S where S.STATUS_ID = W.STATUS_ID and W.WORKORDER_ID = 95003"));
        // new order: 2 taken back from the line's direct issue and from the stock's ordered quantities
        assertEquals("3/1 ", values("select QUANTITYORDERED || '/' || QUANTITYORDEREDDIRECTISSUE from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 95001"));
        assertEquals("6/3 ", values("select QTYNONUNIQUEORDERED || '/' || QTYNONUNIQUEORDEREDDIRECTISSUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 95009"));
        // the sent order is left to the supplier
        assertEquals("3/2 ", values("select QUANTITYORDERED || '/' || QUANTITYORDEREDDIRECTISSUE from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 95002"));
    }

    /**
     * The statements run in order on one connection; the first failure throws and the rest are not
     * run.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }
}
