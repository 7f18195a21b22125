/*
 * Seeds one product, size and grade stock definition with two grade reservations. Reservation
 * 9450101 holds 5 non-unique garments on the grade row. Reservation 9450102 holds 0 on the grade
 * row but 4 on location 9450101 in STOCKQUANTITY. The rag helper opens a session, runs
 * ragNonUniqueItemFromStock in a transaction and ends the session in a finally block. The first
 * test rags from the grade row twice, and the second rags from the location. The tests use
 * different reservations, so neither changes the figures the other reads, whatever order they run
 * in.
 */
package obvatia.bl.scan;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23: ragging a quantity of non-unique garments from stock (ScanProcedures.ragNonUniqueItemFromStock,
 * as the shuttle import calls it): the quantity leaves the stock of the grade, or of the location
 * when non-unique stock is kept per location, never below 0, and is written to the out-of-stock
 * history and as a rag stock transaction (type 40). Ids 94501xx.
 */
public class RagNonUniqueFromStockTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The second reservation row starts at 0 so the location test can show that only the
        // STOCKQUANTITY row moves.
        String[] rows = {
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9450101, 'SPR-A', 'Y')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9450101, 'SPR-M')",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9450101, 'SPR-U', 9, 'N')",
            "insert into REASONCODE (REASONCODE_ID, CODE) values (9450101, 'SPR-RC')",
            "insert into RAGREASON (RAGREASON_ID, CODE) values (9450101, 'SPR-RR')",
            "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (9450101, 'SPR', 'SPR stock')",
            "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (9450101, 9450101, 'R', '1')",
            "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (9450101, 9450101, 9450101, 9450101)",
            "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE, QTYNONUNIQUERESERVED)"
                    + " values (9450101, 9450101, 9450101, 5, 0), (9450102, 9450101, 9450101, 0, 0)",
            "insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9450102, 9450101, 4, 1, CURRENT_TIMESTAMP)"};
        // Inserts run in array order, so the stock definition exists before the reservations and
        // the stock quantity that name it.
        for (String row : rows) {
            TestServer.update(row);
        }
    }

    /** Rags the quantity of the grade in a session of business unit 1, in a transaction of its own. */
    private static void rag(int quantity, boolean perLocation, long srgID) throws Exception {
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            TestServer.inTransaction(() -> {
                ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
                scanProcedures.initialize(null);
                // Every id argument is the seeded 9450101, except two -1L values. Only quantity,
                // perLocation and srgID vary between calls.
                scanProcedures.ragNonUniqueItemFromStock(9450101L, false, -1L, 9450101L, -1L, 9450101L, 9450101L, 9450101L, quantity, 9450101L,
                        perLocation, 9450101L, srgID);
                return null;
            });
        } finally {
            AppServer.endNestedSession();
        }
    }


    @Test
    public void theQuantityLeavesTheStockOfTheGradeButNotBelowZero() throws Exception {
        // Trace: 5 - 2 = 3 after the first rag. The second asks for 7, which would give -4, so the
        // stored quantity stops at 0.
        rag(2, false, 9450101L);
        assertEquals(3, number("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9450101"));
        rag(7, false, 9450101L);
        assertEquals(0, number("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9450101"));
        // The transactions add up to -(2 + 7) = -9: the full requested quantity is recorded,
        // although only 3 were left before the second call.
        assertEquals(-9, number("select sum(QUANTITY) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 9450101 and TRANSACTIONTYPE_ID = 40"
                + " and REASONCODE_ID = 9450101"));
        // The out-of-stock history also records the full 9, on rows with no unique item.
        assertEquals(9, number("select sum(QUANTITY) from OUTOFSTOCKHISTORY where STOCKROOM_ID = 9450101 and PRODUCT_ID = 9450101 and RAGREASON_ID = 9450101"
                + " and REASONCODE_ID = 9450101 and PROCESSEDBUSINESSUNIT_ID = 1 and UNIQUEITEM_ID is null"));
    }

    @Test
    public void withStockPerLocationTheQuantityLeavesTheLocation() throws Exception {
        // The location row goes from 4 to 3, and the grade row stays 0.
        rag(1, true, 9450102L);
        assertEquals(3, number("select QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9450102 and STOCKROOMLOCATION_ID = 9450101"));
        assertEquals(0, number("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9450102"));
    }
}
