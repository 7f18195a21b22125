/*
 * Rags laundry-owned new garments through the shuttle import, order type 2, against stock prepared
 * by hand: 5 pieces of the grade that GarmentService returns for new garments, 1 of them reserved.
 * The session is bound to business unit 1, while every import passes the unit under test, 9880011.
 * Two rag lines run one after the other on the same stock row, so their order matters. onStock
 * follows the remaining quantity, and a final query adds up the rag transactions.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 shuttle import (ImportShuttleProcessServer, order type 2): laundry owned new garments ragged
 * from the general stock of the new grade (GarmentService.getQualityGradeForNewGarment) in the
 * stockroom of highest priority for the business unit; ragging more than is free of reservations
 * is done but warned about. Ids 98800xx.
 */
public class ShuttleImportRagTest {

    /**
     * This unit is the one passed to each import; the session's own unit stays 1.
     */
    private static final long BU = 9880011L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session runs on plant 1 and unit 1; the stockroom below serves only BU, so
        // stock is found through the unit given to the import.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        BusinessUnit bu = new BusinessUnit(1L);
        bu.setPlant(new Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'G14BU2', 'Gar14 rag bu', 1)", BU);
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (9880011, 'G14SRR', 'Gar14 rag stockroom')");
        TestServer.update("insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY) values (9880011, ?, 1)", BU);
        // The product is linked to a supplier and to exactly one size, G14RS.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SUPPLIER_ID) values (9880011, 'G14RAG', 9880011)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9880011, 'G14RS')");
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (9880011, 9880011)");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT, DEFECTITEM) values (9880011, 'G14NEWR', 9881, 'Y', 'N')");
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, IMPORTSHUTTLEPROCESS) values (9880011, 'G14SHUTTLER', 'Y', 'Y')");
        // IMPORTSHUTTLEPROCESS 'Y' makes this rag reason one the import can use.
        TestServer.update("insert into RAGREASON (RAGREASON_ID, CODE, IMPORTSHUTTLEPROCESS) values (9880011, 'G14RAG', 'Y')");
        // The grade id comes from the service inside a transaction rather than from the row
        // inserted above, so the seeded stock is in whatever grade the import will look up.
        long gradeNew = TestServer.inTransaction(() -> Main.getBean(GarmentService.class).getQualityGradeForNewGarment().getID());
        // One general, non-customer-owned stock definition of the product and size in the only
        // stockroom serving BU.
        TestServer.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED)"
                + " values (9880011, 9880011, 9880011, 9880011, 'N')");
        // 5 pieces of the new grade, 1 of them reserved
        TestServer.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE,"
                + " QTYNONUNIQUERESERVED) values (9880011, 9880011, ?, 5, 1)", gradeNew);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static ArrayList importLine(String line) throws Exception {
        return TestServer.inTransaction(() -> Main.getBean(ImportShuttleProcessServer.class).parseAndProcessShuttleImportLine(BU, line));
    }

    /**
     * Reads the grade quantity of the seeded row, which the rag lines reduce.
     */
    private static long onStock() throws Exception {
        return ((Number) TestServer.query("select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 9880011")).longValue();
    }

    @Test
    public void raggedFromTheNewGradeAndWarnedWhenMoreThanFree() throws Exception {
        // fields: 4 laundry owned, 5 product, 7 size, 8 grade state, 9 quantity, 13 order type 2
        ArrayList result = importLine(";;;;Y;G14RAG;;G14RS;N;3;;;;2;");
        // 5 on stock minus 1 reserved leaves 4 free; ragging 3 fits, so no warning, and 5 - 3 = 2
        // remain.
        assertNull("3 of 4 free pieces: no warning", result.get(0));
        assertEquals(2L, onStock());

        // 2 on stock with 1 reserved leaves 1 free; ragging 2 exceeds it, so a warning comes back,
        // yet both are ragged and 0 remain.
        result = importLine(";;;;Y;G14RAG;;G14RS;N;2;;;;2;");
        assertNotNull("2 ragged with 1 free piece", result.get(0));
        assertEquals(0L, onStock());
        // Type 40 transactions add up to -3 + -2 = -5, one negative booking per ragged quantity.
        assertEquals(-5L, ((Number) TestServer.query("select sum(QUANTITY) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 9880011"
                + " and TRANSACTIONTYPE_ID = 40")).longValue());
    }
}
