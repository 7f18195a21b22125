package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: when the quantity of a work order line changes, its emblems follow: an emblem quantity
 * that is a multiple of the line's open quantity changes by that multiple, another one by the
 * change itself; the emblem's stock reservation is given back and made again for the new
 * quantity (emblems are only reserved in the grade of new items). Ids 9790401...
 */
public class WorkOrderLineEmblemQuantityTest {

    /**
     * True only when this class set the server session's business unit, so endSession clears only
     * what it set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Reservations are made for the plant of the session's business unit.
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9790401, 'GAR13E', 'Gar13 emblems', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9790401, 'GAR13EMB', 2)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9790401, 'GAR13E')");
        // NEWGARMENT 'N': this grade is a used one, so the emblem reservation made in it is not
        // made again.
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9790401, 'GAR13EU', 9793, 'N')");
        // The status id is taken from STATUS (type 'WO', code '10') rather than written as a
        // number.
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, DELIVERFROM, PROCESSINGSTOCKROOM_ID,"
                + " SYSTEMUSER_ID, TIMESTAMP) select 9790401, 9790401, STATUS_ID, 1, 1, 1, 9790401, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO'"
                + " and CODE = '10'");
        // Nothing is filled or cancelled on the line. It already holds 7, the quantity the test
        // changes it to.
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9790401, 9790401, 7, 0, 0, 1, CURRENT_TIMESTAMP)");
        // 20 is a multiple of the previous 10 (2 per piece); 7 is not a multiple of 10.
        emblem(9790401L, 20);
        emblem(9790402L, 7);
        // five emblems of the first line are reserved on stock of a used grade
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9790401, 9790401, 9790401, 9790401, 'N')");
        // The first emblem's five pieces are counted as reserved in grade row 9790401, which is
        // the row the test expects to drop back to 0.
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUERESERVED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (9790401, 9790401, 9790401, 5, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (9790401, 9790401, 5, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static void emblem(long id, int requested) throws Exception {
        TestServer.update("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYREQUESTED, QTYISSUED,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (?, 9790401, 9790401, 9790401, ?, 0, 1, CURRENT_TIMESTAMP)", id, requested);
    }

    /**
     * Reads the single value of the query as an int. The query must return a number.
     */
    private static int number(String sql) throws Exception {
        return ((Number) TestServer.query(sql)).intValue();
    }

    @Test
    public void emblemsFollowTheChangedLineQuantity() throws Exception {
        // Both objects have the line's id and differ only in the quantity ordered: the line before
        // (10) and after (7) the change.
        WorkOrderLine previous = new WorkOrderLine(9790401L);
        previous.setQuantityOrdered(10);
        WorkOrderLine changed = new WorkOrderLine(9790401L);
        changed.setQuantityOrdered(7);
        TestServer.inTransaction(() -> {
            Main.getBean(GarmentService.class).updateEmblemsWhenChangingWorkOrderLine(previous, changed);
            return null;
        });
        // 10 open became 7: two emblems per piece lose 6, the other emblem loses 3
        assertEquals(14, number("select QTYREQUESTED from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = 9790401"));
        // 7 is not a multiple of 10, so it changes by the change itself: 7 − 3 = 4.
        assertEquals(4, number("select QTYREQUESTED from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = 9790402"));
        // the reservation in the used grade is given back; there is no stock of new emblems to reserve again
        assertEquals(0, number("select count(*) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = 9790401"));
        // The five reserved pieces are given back to the grade row.
        assertEquals(0, number("select QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9790401"));
    }
}
