package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17 stock of the stockrooms: the quantity a work order line can pick (the approval of work
 * order lines asks it per line, with and without modifications, for general or customer owned
 * stock) and the non-unique stock of new items taken off when a client delivery note of the
 * residential laundry is closed (module MAG, so the stock room service is called directly); the
 * picking assistant's pick is refused for a picking sequence not of its pick list; a counted
 * quantity (shuttle import) corrects the difference to the non-unique stock over all locations.
 * Ids 9790001...
 */
public class StockRoomPickableAndNewStockTest {

    private static final long STOCKROOM = 9790001L;
    private static final long LOC1 = 9790001L;
    private static final long LOC2 = 9790002L;
    private static final long PRODUCT = 9790001L;
    private static final long PRODUCT_NEW = 9790002L;
    private static final long SIZE = 9790001L;
    private static final long CUSTOMER = 9790001L;

    /**
     * Fetched once in startServer and shared by all tests.
     */
    private static StockRoomService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(StockRoomService.class);
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (?, 'GAR13', 'Gar13 stockroom')", STOCKROOM);
        for (long loc : new long[] { LOC1, LOC2 }) {
            TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (?, ?, 'R', ?)", loc, STOCKROOM,
                    "L" + loc);
        }
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'GAR13SH'), (?, 'GAR13NW'), (9790003, 'GAR13CT')", PRODUCT, PRODUCT_NEW);
        TestServer.update("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE) values (9790001, 'GAR13')");
        TestServer.update("update STOCKROOMLOCATION set LOCATIONTYPE_ID = 9790001 where STOCKROOM_ID = ?", STOCKROOM);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'GAR13M')", SIZE);
        // The new-garment grade has priority 9790, far above the requested 3.
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9790001, 'GAR13A', 2, 'N'),"
                + " (9790002, 'GAR13B', 4, 'N'), (9790003, 'GAR13N', 9790, 'Y')");
        // general stock and the customer's own stock of the shirt
        sdi(9790001L, PRODUCT, null, "N");
        sdi(9790002L, PRODUCT, CUSTOMER, "Y");
        // General grade A has 2 non-unique and 1 unique reserved, 3 in all. General grade B has
        // none. The customer's grade A has 1 non-unique reserved.
        srpg(9790001L, 9790001L, 9790001L, 2, 1);
        srpg(9790002L, 9790001L, 9790002L, 0, 0);
        srpg(9790003L, 9790002L, 9790001L, 1, 0);
        // Only LOC1 holds the shirt. The 50 pieces of grade B (priority 4) are never pickable at
        // priority 3.
        stock(9790001L, LOC1, 5, 3, 2);
        stock(9790002L, LOC1, 50, 0, 0);
        stock(9790003L, LOC1, 7, 4, 0);
        // one piece is already reserved for the line itself
        TestServer.update("insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY) values (9790001, 9790001, 1)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void sdi(long id, long product, Long customer, String customerOwned) throws Exception {
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID,"
                + " CUSTOMEROWNED) values (?, ?, ?, ?, ?, ?)", id, STOCKROOM, product, SIZE, customer, customerOwned);
    }

    private static void srpg(long id, long sdi, long grade, int nonUniqueReserved, int uniqueReserved) throws Exception {
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID,"
                + " QTYNONUNIQUERESERVED, QTYUNIQUERESERVED) values (?, ?, ?, ?, ?)", id, sdi, grade, nonUniqueReserved, uniqueReserved);
    }

    private static void stock(long srpg, long location, int nonUnique, int unique, int withModifications) throws Exception {
        TestServer.update("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS)"
                + " values (?, ?, ?, ?, ?)", srpg, location, nonUnique, unique, withModifications);
    }

    /**
     * requested grade priority 3 is passed as the 7th argument.
     */
    private static long pickable(long wol, long customer, boolean customerOwned, boolean onlyNonUnique, boolean modifications) throws Exception {
        // requested grade priority 3: grade A (2) counts, grade B (4) does not
        return TestServer.inTransaction(() -> service.getQuantityPickableForWOL(wol, customer, customerOwned, PRODUCT, SIZE, 3, onlyNonUnique, modifications,
                -1L, false, 0L, 0, false));
    }

    @Test
    public void pickableIsStockOfTheAllowedGradesMinusReservedPlusTheLinesOwn() throws Exception {
        // 5 non-unique + 3 unique + 2 with modifications, 3 reserved, 1 of them for this line
        assertEquals(8L, pickable(9790001L, -1L, false, false, true));
        // 5 + 3 - 3 + 1 = 6.
        assertEquals("without the stock with modifications", 6L, pickable(9790001L, -1L, false, false, false));
        // 5 non-unique - 2 non-unique reserved + 1 = 4.
        assertEquals("non-unique only", 4L, pickable(9790001L, -1L, false, true, false));
    }

    @Test
    public void customerOwnedLineCountsOnlyTheCustomersOwnStock() throws Exception {
        // 7 non-unique + 4 unique of the customer, 1 reserved; the general stock does not count
        assertEquals(10L, pickable(9790002L, CUSTOMER, true, false, false));
    }

    @Test
    public void pickOfAPickingSequenceOfAnotherPickListIsRefused() throws Exception {
        // the picking assistant confirms sequence 9790001, which belongs to pick list 9790001 only
        TestServer.update("insert into PICKLISTPICKINGSEQUENCE (PICKLISTPICKINGSEQUENCE_ID, PICKLIST_ID, PICKLISTLINE_ID, PICKLISTLOCATION_ID, QTYTOPICK)"
                + " values (9790001, 9790001, 9790001, 9790001, 2)");
        try {
            TestServer.inTransaction(() -> {
                // Pick list 9790002 with sequence 9790001 of pick list 9790001.
                service.storePickedQuantityAndUpdateStock(9790002L, 9790001L, LOC1, 2, 0);
                return null;
            });
            fail("a sequence of another pick list must be refused");
        } catch (ServerArchipelException expected) {
            // The refusal names the sequence's pick list or sequence id 9790001.
            assertTrue(expected.getMessage(), expected.getMessage().contains("9790001"));
        }
    }

    @Test
    public void countedStockCorrectsTheDifferenceOnTheLocation() throws Exception {
        // the shuttle import's count correction: 3 + 4 non-unique pieces over two locations, 10 counted
        sdi(9790004L, 9790003L, null, "N");
        srpg(9790005L, 9790004L, 9790001L, 0, 0);
        stock(9790005L, LOC1, 3, 0, 0);
        stock(9790005L, LOC2, 4, 0, 0);
        // 3 on LOC1 + 4 on LOC2 = 7.
        long onStock = TestServer.inTransaction(() -> service.getSumQtyNonUnique(9790005L));
        assertEquals(7L, onStock);
        TestServer.inTransaction(() -> {
            // A difference of 10 - 7 = 3 is booked to LOC1 only. LOC2 keeps 4.
            service.correctStockReservation(new StockReservationPerGrade(9790005L), 10 - onStock, null, LOC1, false);
            return null;
        });
        // 3 + 3 = 6.
        assertEquals(6, ((Number) TestServer.query("select QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9790005 and STOCKROOMLOCATION_ID = ?",
                LOC1)).intValue());
        // Exactly one stock transaction: +3 into LOC1 with transaction type 93.
        assertEquals("3 to " + LOC1 + " type 93", TestServer.query("select QUANTITY || ' to ' || TOSTOCKROOMLOCATION_ID || ' type ' || TRANSACTIONTYPE_ID"
                + " from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 9790005"));
    }

    @Test
    public void deliveredNewItemsAreTakenOffTheFirstLocationOfTheNewGrade() throws Exception {
        // The new grade is the first NEWGARMENT grade by priority, then id, the same order as the
        // query in this test.
        long gradeNew = ((Number) TestServer.query("select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = 'Y' order by PRIORITY, QUALITYGRADE_ID")).longValue();
        sdi(9790003L, PRODUCT_NEW, null, "N");
        srpg(9790004L, 9790003L, gradeNew, 0, 0);
        // LOC2 is the only location with stock of the new grade.
        stock(9790004L, LOC2, 10, 0, 0);

        TestServer.inTransaction(() -> {
            // -3 takes three pieces off. 4711 is recorded as the document number.
            service.updateNonUniqueStockForNEW(STOCKROOM, PRODUCT_NEW, SIZE, -3, 4711L, "client delivery note");
            return null;
        });

        // 10 - 3 = 7.
        assertEquals(7, ((Number) TestServer.query("select QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 9790004 and STOCKROOMLOCATION_ID = ?",
                LOC2)).intValue());
        // A removal is booked as a negative quantity from the location, with the document number
        // and type 93.
        assertEquals("-3 from " + LOC2 + " doc 4711 type 93", TestServer.query("select QUANTITY || ' from ' || FROMSTOCKROOMLOCATION_ID || ' doc ' || DOCUMENTNUMBER"
                + " || ' type ' || TRANSACTIONTYPE_ID from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 9790004"));
    }
}
