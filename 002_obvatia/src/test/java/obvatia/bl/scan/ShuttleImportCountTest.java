/*
 * Builds its own plant, business unit, one-location stockroom, sized product, new-garment grade
 * and shuttle-import reason code, then binds a nested session to that unit and plant so the import
 * runs in that plant's context. The single test feeds the same counted line twice to
 * ImportShuttleProcessServer, each in its own transaction. After the first import it reads three
 * things through joined queries: the per-location quantity row, the grade quantity and the summed
 * stock transactions. The second import must leave those figures as they were and return a warning
 * instead of null.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 shuttle import (ImportShuttleProcessServer, order type 5): a counted quantity of a product
 * without stock yet creates the stock of the new grade on the first location of the stockroom of
 * highest priority and corrects the stock of the grade by the count (the row was not counted
 * before, so no location is corrected; StockRoomService.correctStockReservation) at a plant that
 * keeps non-unique stock per grade (no STORENONUNIQUEPERLOCATION); the same count again changes
 * nothing and warns.
 * Ids 98803xx.
 */
public class ShuttleImportCountTest {

    /**
     * Plant and business unit share one numeric id; they are rows of different tables, so the
     * values do not collide.
     */
    private static final long PLANT = 9880301L;
    private static final long BU = 9880301L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'G14CNT', 'G14 count plant', 1, 'Y', 1, CURRENT_TIMESTAMP)",
                PLANT);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'G14CNTBU', 'G14 count unit', ?, 1,"
                + " CURRENT_TIMESTAMP)", BU, PLANT);
        // The dummy session has to carry this plant and unit before the nested session starts, so
        // the import sees a plant without a STORENONUNIQUEPERLOCATION setting.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // The stockroom serves the unit at priority 1 and has exactly one location, 9880301, so
        // the expected location in the stock query has only one candidate.
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (9880301, 'G14SRC', 'Gar14 count stockroom')");
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (9880301, ?, 1)", BU);
        TestServer.update("insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE) values (9880301, 'G14')");
        TestServer.update("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, LOCATIONTYPE_ID) values (9880301, 9880301, 'G14', 'C1',"
                + " 9880301)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9880301, 'G14CNT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9880301, 'G14CS')");
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (9880301, 9880301)");
        // NEWGARMENT 'Y' marks the grade the counted stock is created in; its priority value only
        // has to differ from the other test grades.
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT, DEFECTITEM) values (9880301, 'G14NEWC', 9882, 'Y', 'N')");
        // IMPORTSHUTTLEPROCESS 'Y' makes this reason code usable by the shuttle import.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, IMPORTSHUTTLEPROCESS) values (9880301, 'G14SHUTTLEC', 'Y', 'Y')");
    }

    /**
     * The nested session is the only state ended here; the inserted rows stay in the test
     * database.
     */
    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The first element of the returned raw list is the warning for the line: null when the line
     * went through silently, non-null when it was only warned about.
     */
    private static ArrayList importLine(String line) throws Exception {
        return TestServer.inTransaction(() -> Main.getBean(ImportShuttleProcessServer.class).parseAndProcessShuttleImportLine(BU, line));
    }

    @Test
    public void countCreatesTheStockOnTheFirstLocationAndTheSameCountChangesNothing() throws Exception {
        // fields: 4 laundry owned, 5 product, 7 size, 8 grade state, 13 order type 5, 14 counted quantity
        ArrayList result = importLine(";;;;Y;G14CNT;;G14CS;N;;;;;5;4");
        assertNull(result.get(0));
        String stock = "select Q.STOCKROOMLOCATION_ID || ' ' || Q.QTYNONUNIQUE || ' counted ' || Q.QTYCOUNTED from STOCKQUANTITY Q"
                + " join STOCKRESERVATIONPERGRADE G on G.STOCKRESERVATIONPERGRADE_ID = Q.STOCKRESERVATIONPERGRADE_ID"
                + " join STOCKDEFINITIONPERITEM D on D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID where D.PRODUCT_ID = 9880301";
        // Expected values for location 9880301: 0 pieces booked there, 4 counted.
        assertEquals("9880301 0 counted 4", TestServer.query(stock));
        String grade = "select G.QTYNONUNIQUE from STOCKRESERVATIONPERGRADE G join STOCKDEFINITIONPERITEM D"
                + " on D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID where D.PRODUCT_ID = 9880301";
        // The grade holds the 4 counted pieces, even though the location row itself shows 0.
        assertEquals(4L, ((Number) TestServer.query(grade)).longValue());
        String corrections = "select sum(T.QUANTITY) || ' type ' || max(T.TRANSACTIONTYPE_ID) from STOCKTRANSACTION T"
                + " join STOCKRESERVATIONPERGRADE G on G.STOCKRESERVATIONPERGRADE_ID = T.STOCKRESERVATIONPERGRADE_ID"
                + " join STOCKDEFINITIONPERITEM D on D.STOCKDEFINITIONPERITEM_ID = G.STOCKDEFINITIONPERITEM_ID where D.PRODUCT_ID = 9880301";
        // The correction is a single figure of +4, so the sum is 4 and the highest transaction
        // type is 93.
        assertEquals("4 type 93", TestServer.query(corrections));

        // The identical count is repeated; the test expects a warning and no new booking.
        result = importLine(";;;;Y;G14CNT;;G14CS;N;;;;;5;4");
        assertNotNull("unchanged count", result.get(0));
        assertEquals(4L, ((Number) TestServer.query(grade)).longValue());
        // The sum is still 4, so the repeated count added no transaction, not even one of 0.
        assertEquals("4 type 93", TestServer.query(corrections));
    }
}
