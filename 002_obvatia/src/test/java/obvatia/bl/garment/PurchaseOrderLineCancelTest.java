/*
 * Sets up one product, size, two quality grades and a purchase stock definition with a reservation
 * per grade of 12 ordered, 5 of them for direct issue. Each test then inserts an order with one
 * line, cancels that line and checks which grade's reservation lost the open quantity. Setup runs
 * once in a nested server session, and each test uses its own id for both order and line. Each
 * test puts the reservation it changed back to 12/5, because the other test expects that
 * reservation untouched.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: cancelling a purchase order line (GarmentService.cancelPurchaseOrderLine) marks the whole
 * line cancelled and takes what was still open off the ordered quantities of the stock
 * reservation: of the line's own grade on an order of type 1, else of the grade given (the
 * new-garment grade); ids 9970101...
 */
public class PurchaseOrderLineCancelTest {

    /**
     * Fetched from Main once the nested session has started, and shared by both tests.
     */
    private static GarmentService garmentService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session is opened before any bean is fetched and closed again in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970101, 'G16P', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9970101, 9970101, 'G16P')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9970101, 'G16P')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9970101, 9970101, 'G16P')");
        // grade 9970101 stands for the new-garment grade, 9970102 is the grade of the lines
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9970101, 'G16N', 9972, 'Y')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9970102, 'G16U', 9973, 'N')");
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9970101, 'G16P', 'Gar16 purchase', 1)");
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9970101, 9970101, 9970101, 9970101, 'N')");
        // One reservation per grade, with its id equal to the grade id, so ordered(...) can look a
        // reservation up by grade number.
        for (long grade = 9970101; grade <= 9970102; grade++) {
            TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUEORDERED,"
                    + " QTYNONUNIQUEORDEREDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) values (?, 9970101, ?, 12, 5, 1, CURRENT_TIMESTAMP)", grade, grade);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Order (id) of the given type with one non-unique line of grade 9970102: 10 ordered, 2 cancelled, 3 of them for direct issue. */
    private static void cancelLineOfOrder(long id, int purchaseOrderType) throws Exception {
        // The header takes the STATUS_ID of PO status code 10 by an insert-select, so it is
        // inserted only if that status row exists; header and line share the id passed in.
        TestServer.update("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STATUS_ID, STOCKROOM_ID, PURCHASEORDERTYPE, SYSTEMUSER_ID,"
                + " TIMESTAMP) select ?, ?, STATUS_ID, 9970101, ?, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '10'", id, id, purchaseOrderType);
        TestServer.update("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID,"
                + " UNIQUEITEM, QUANTITYORDERED, QUANTITYCANCELLED, QUANTITYRECEIVED, QUANTITYORDEREDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 9970101, 9970101, 9970102, 'N', 10, 2, 0, 3, 1, CURRENT_TIMESTAMP)", id, id);
        // Header and line are loaded through their data-access beans and cancelled inside one
        // TestServer transaction.
        TestServer.inTransaction(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(id);
            Main.getBean(IPDPurchaseOrderHeader.class).loadInfo(po);
            PurchaseOrderLine line = new PurchaseOrderLine(id);
            Main.getBean(IPDPurchaseOrderLine.class).loadInfo(line);
            garmentService.cancelPurchaseOrderLine(new QualityGrade(9970101), po, line);
            return null;
        });
        // Afterwards the whole line counts as cancelled: QUANTITYCANCELLED goes from 2 to the full
        // 10 ordered.
        assertEquals(10, ((Number) TestServer.query("select QUANTITYCANCELLED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?", id)).intValue());
    }

    /**
     * Both ordered quantities of one reservation as "ordered/direct issue", for example "12/5"
     * before any cancel.
     */
    private static String ordered(long reservationID) throws Exception {
        return TestServer.query("select QTYNONUNIQUEORDERED || '/' || QTYNONUNIQUEORDEREDDIRECTISSUE from STOCKRESERVATIONPERGRADE"
                + " where STOCKRESERVATIONPERGRADE_ID = ?", reservationID).toString();
    }

    @Test
    public void openQuantityOfAnOrderOfType1LeavesTheReservationOfTheLinesGrade() throws Exception {
        // Type 1, so the line's own grade 9970102 is reduced: 12 - 8 = 4 ordered and 5 - 3 = 2 for
        // direct issue.
        cancelLineOfOrder(9970101, 1);
        // 8 still open (10 - 2), of which 3 for direct issue
        assertEquals("4/2", ordered(9970102));
        // The reservation of the grade passed to the cancel stays at 12/5 for an order of type 1.
        assertEquals("12/5", ordered(9970101));
        // Restores 12/5, which the other test asserts for this reservation.
        TestServer.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUEORDERED = 12, QTYNONUNIQUEORDEREDDIRECTISSUE = 5 where STOCKRESERVATIONPERGRADE_ID = 9970102");
    }

    @Test
    public void openQuantityOfAnotherOrderLeavesTheReservationOfTheGivenGrade() throws Exception {
        // Any type other than 1 reduces the given grade 9970101 instead, by the same 8 open and 3
        // direct issue: 12/5 becomes 4/2.
        cancelLineOfOrder(9970102, 2);
        assertEquals("12/5", ordered(9970102));
        assertEquals("4/2", ordered(9970101));
        TestServer.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUEORDERED = 12, QTYNONUNIQUEORDEREDDIRECTISSUE = 5 where STOCKRESERVATIONPERGRADE_ID = 9970101");
    }
}
