package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: confirming purchase orders through GarmentService (PDPurchaseOrderHeader, PDPurchaseOrderLine)
 * in the server session of business unit 1; ids 951xx.
 */
public class PurchaseOrderTest {

    private static GarmentService garmentService;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * All statements run in turn on one connection and statement; a failing one stops the rest.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /** The columns of the rows of the query joined by blanks, rows separated by '|'. */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    // getString gives null for an SQL NULL, and StringBuilder appends it as the
                    // text "null", which the assertions below expect.
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    /** Purchase order id (number = id) of business unit 1 in PO status code status, confirmed on confirmDate (SQL literal). */
    private static void insertOrder(long id, String status, String confirmDate) throws Exception {
        // status and confirmDate are pasted into the SQL as they are, so confirmDate must be a
        // complete literal such as DATE '2026-04-01'. If no PO status has the code, no row is
        // inserted.
        execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, CONFIRMDATE, ORDERDATE) "
                + "select " + id + ", " + id + ", STATUS_ID, 1, " + confirmDate + ", CURRENT_DATE from STATUS where STATUSTYPE = 'PO' and CODE = '" + status + "'");
    }

    /** Loads the order with its lines as the client sends it, sets the confirm date and confirms it. */
    private static void confirm(long id, java.sql.Date confirmDate) throws Exception {
        TestServer.inTransaction(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(id);
            Main.getBean(IPDPurchaseOrderHeader.class).loadInfo(po);
            // Only the header object gets the new date; the lines carry their stored confirmed
            // dates into the service.
            po.setAllPurchaseOrderLines(Main.getBean(IPDPurchaseOrderLine.class).loadAll(id));
            po.setConfirmDate(confirmDate);
            garmentService.confirmPurchaseOrder(po);
            return null;
        });
    }

    @Test
    public void sentOrderIsConfirmedWithItsOpenLines() throws Exception {
        // sent (20), not confirmed yet (max date); line 1: 5 ordered, 1 cancelled; line 2 was
        // confirmed by the supplier on another date: left as it is
        insertOrder(95101, "20", "DATE '2099-12-31'");
        // 95101 has 5 - 1 = 4 open, and that is what gets confirmed. 95102 keeps its own date,
        // with 0 confirmed and no user.
        execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, QUANTITYORDERED, QUANTITYCANCELLED, CONFIRMEDDATE) values "
                + "(95101, 95101, 5, 1, DATE '2099-12-31'), (95102, 95101, 3, 0, DATE '2026-03-01')");
        confirm(95101, java.sql.Date.valueOf("2026-04-10"));
        // Sent (20) becomes confirmed (25) with the given date and the current user.
        assertEquals("25 2026-04-10 " + AppServer.getCurrentSysUserID() + "|", values("select S.CODE, TO_CHAR(P.CONFIRMDATE, 'YYYY-MM-DD'), P.CONFIRMEDUSER_ID from PURCHASEORDERHEADER P, STATUS S "
                + "where S.STATUS_ID = P.STATUS_ID and P.PURCHASEORDERHEADER_ID = 95101"));
        assertEquals("95101 4 2026-04-10 " + AppServer.getCurrentSysUserID() + "|95102 0 2026-03-01 null|", values("select PURCHASEORDERLINE_ID, QUANTITYCONFIRMED, "
                + "TO_CHAR(CONFIRMEDDATE, 'YYYY-MM-DD'), CONFIRMATIONUSER_ID from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = 95101 order by 1"));
    }

    @Test
    public void confirmedOrderGetsNewDateOnlyForLinesConfirmedWithTheOrder() throws Exception {
        // already confirmed (25) on 1 April: the status stays; lines confirmed with the order (same
        // date) and lines not confirmed take the new date, a line confirmed on its own date keeps it
        insertOrder(95111, "25", "DATE '2026-04-01'");
        execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, QUANTITYORDERED, QUANTITYCANCELLED, CONFIRMEDDATE) values "
                + "(95111, 95111, 2, 0, DATE '2026-04-01'), (95112, 95111, 2, 0, DATE '2099-12-31'), (95113, 95111, 2, 0, DATE '2026-03-20')");
        confirm(95111, java.sql.Date.valueOf("2026-04-15"));
        // The status stays 25 and only the date moves.
        assertEquals("25 2026-04-15|", values("select S.CODE, TO_CHAR(P.CONFIRMDATE, 'YYYY-MM-DD') from PURCHASEORDERHEADER P, STATUS S where S.STATUS_ID = P.STATUS_ID and P.PURCHASEORDERHEADER_ID = 95111"));
        // 95111 had the order's old date and 95112 the far date, so both take 15 April; 95113
        // keeps its own date of 20 March.
        assertEquals("95111 2026-04-15|95112 2026-04-15|95113 2026-03-20|", values("select PURCHASEORDERLINE_ID, TO_CHAR(CONFIRMEDDATE, 'YYYY-MM-DD') from PURCHASEORDERLINE "
                + "where PURCHASEORDERHEADER_ID = 95111 order by 1"));
        // a new order not confirmed (max date) stays new and its lines are left alone
        insertOrder(95121, "10", "DATE '2099-12-31'");
        execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, QUANTITYORDERED, CONFIRMEDDATE) values (95121, 95121, 2, DATE '2099-12-31')");
        confirm(95121, java.sql.Date.valueOf("2099-12-31"));
        assertEquals("10|", values("select S.CODE from PURCHASEORDERHEADER P, STATUS S where S.STATUS_ID = P.STATUS_ID and P.PURCHASEORDERHEADER_ID = 95121"));
        assertEquals("0 null|", values("select QUANTITYCONFIRMED, CONFIRMATIONUSER_ID from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 95121"));
    }

    @Test
    public void receivingAPurchaseOrderLineBooksTheStockAndTheReceivedQuantity() throws Exception {
        // line of 10 ordered of product 95131 size 95131 for stock room 95131; two deliveries of
        // 4 and 2 non-unique items on location 95131, grade 95131
        insertOrder(95131, "25", "DATE '2026-04-01'");
        execute("update PURCHASEORDERHEADER set STOCKROOM_ID = 95131 where PURCHASEORDERHEADER_ID = 95131",
                "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (95131, 'GAR131', 'Receiving test')",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (95131, 95131, 'R1', 'L1')",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (95131, 'GAR', 5, 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (95131, 'GAR131', 1)",
                "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED) "
                        + "values (95131, 95131, 95131, 95131, 10)");
        StockRoomService stockRoomService = Main.getBean(StockRoomService.class);
        // Two separate receipts, each in its own transaction. The delivery note number "GARDN"
        // plus the quantity tells them apart.
        for (int quantity : new int[] { 4, 2 }) {
            TestServer.inTransaction(() -> stockRoomService.receiveItemIntoStockPO(false, false, null, 0, 95131, 95131, 95131, 95131, 95001, false, -1,
                    new java.util.ArrayList<Object>(java.util.Arrays.asList(95131L)), new java.util.ArrayList<Object>(java.util.Arrays.asList(quantity)), false,
                    null, -1, false, 95131, 95131, false, "GARDN" + quantity, null));
        }
        // one stock definition and reservation, the stock on the location adds up
        assertEquals("6|", values("select SQ.QTYNONUNIQUE from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
                + "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                + "and SDI.STOCKROOM_ID = 95131 and SRG.QUALITYGRADE_ID = 95131 and SQ.STOCKROOMLOCATION_ID = 95131"));
        // a stock transaction per delivery, each tied to the line with its delivery note
        assertEquals("2 GARDN2|4 GARDN4|", values("select POST.QUANTITY, POST.SUPPLIERDELNOTENUMBER from PURCHASEORDERSTOCKTRANSACTION POST, STOCKTRANSACTION ST "
                + "where ST.STOCKTRANSACTION_ID = POST.STOCKTRANSACTION_ID and POST.PURCHASEORDERLINE_ID = 95131 order by 1"));
        // 4 + 2 = 6 received in all, last on today's date; java.sql.Date prints as yyyy-mm-dd, the
        // same form as the TO_CHAR.
        assertEquals("6 " + new java.sql.Date(System.currentTimeMillis()) + "|", values("select QUANTITYRECEIVED, TO_CHAR(LASTRECEIVEDATE, 'YYYY-MM-DD') "
                + "from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 95131"));
    }
}
