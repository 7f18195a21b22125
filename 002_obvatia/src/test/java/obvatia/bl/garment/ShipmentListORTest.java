package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * G18: shipment lists of OR packs (ShipmentProcedures; PDShipmentListOR, PDShipmentListLineOR) in a session
 * of business unit 1: packs scanned onto a list for another business unit, and a list received at
 * business unit 1, with or without scanning its packs; ids 45000xx, codes G4-*.
 */
public class ShipmentListORTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a session of business unit 1, the business unit the lists are shipped to
        obvatia.bl.session.Session session = AppServer.getInstance().createDummySession(new obvatia.bl.plant.Plant(1L));
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(1L);
        bu.setPlant(new obvatia.bl.plant.Plant(1L));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // OR business unit 4500001 stores what it delivers to business unit 1 in a deposit, 4500002 has no deposit for it
        execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (4500001, 'G4OR1', 'OR unit', 1), (4500002, 'G4OR2', 'OR unit 2', 1)",
                "insert into ORDELIVERBUSINESSUNIT (ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, DEPOSITINNONSTERILE) values (4500001, 1, 'G4-DEPOSIT')",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4500001, 'G4ORP', 'Y')",
                "insert into PRODUCTORPACK (PRODUCT_ID, STERILE) values (4500001, '0')",
                "insert into STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION) values (4500001, 3, 4501, 'G4AS', 'Assembled test stay')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in order on one statement of a fresh connection. The first failing
     * statement stops the rest.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Columns are joined by a space and every row ends with "|". A SQL NULL prints as "null". No
     * rows gives "". For example, two rows of one column give "1|2|".
     */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    /** List id (number = id) in progress from the OR business unit to business unit 1, with one line (id) of transport unit 1. */
    private static void insertList(long id, long shipByBU, int packs) throws Exception {
        // Copies STATUS_ID from the SL status with code 20. If that status row is missing, no list
        // is inserted and the line insert has no list to belong to. The list number equals the id,
        // and nothing is received yet.
        execute("insert into SHIPMENTLISTOR (SHIPMENTLISTOR_ID, SHIPMENTLISTNUMBER, SHIPBYBUSINESSUNIT_ID, SHIPTOBUSINESSUNIT_ID, STATUS_ID, RECEIVESTATUS) select "
                + id + ", " + id + ", " + shipByBU + ", 1, STATUS_ID, 0 from STATUS where STATUSTYPE = 'SL' and CODE = '20'",
                "insert into SHIPMENTLISTLINEOR (SHIPMENTLISTLINEOR_ID, SHIPMENTLISTOR_ID, TRANSPORTUNITNUMBER, PRODUCT_LINK_ID, QUANTITYSHIPPED, QUANTITYRECEIVED) values ("
                        + id + ", " + id + ", 1, 4500001, " + packs + ", 0)");
    }

    /** Pack id (ID code G4-OR-id) of the OR business unit in transit on line (id), assembled before. */
    private static void insertPack(long id, long shipByBU, long lineID) throws Exception {
        // The pack is owned by the shipper, sits in stay 1346 with previous stay 4500001, and is
        // linked to the given line as one of its packs.
        execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, STAY_ID, PREVSTAY_ID, POOLITEM, CUSTOMEROWNED) values (" + id
                + ", 'G4-OR-" + id + "', " + shipByBU + ", 4500001, 1346, 4500001, 3, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (" + id + ")",
                "insert into UNIQUEORPACK (UNIQUEITEM_ID, PRODUCEDBYBU_ID) values (" + id + ", " + shipByBU + ")",
                "insert into SHIPMENTLISTLINEORPACK (SHIPMENTLISTLINEORPACK_ID, SHIPMENTLISTLINEOR_ID, UNIQUEITEM_ID) values (" + id + ", " + lineID + ", " + id + ")");
    }

    /**
     * One row per line: "status code, receive status, quantity received|".
     */
    private static String list(long id) throws Exception {
        return values("select S.CODE, SLOR.RECEIVESTATUS, L.QUANTITYRECEIVED from SHIPMENTLISTOR SLOR, STATUS S, SHIPMENTLISTLINEOR L where S.STATUS_ID = SLOR.STATUS_ID "
                + "and L.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID and SLOR.SHIPMENTLISTOR_ID = " + id);
    }

    /**
     * One row: "stay, owning business unit, deposit location, number of scans of transaction type
     * 418|".
     */
    private static String pack(long id) throws Exception {
        return values("select UI.STAY_ID, UI.BUSINESSUNIT_ID, UP.DEPOSITSTOCKLOCATION, (select count(*) from SCAN where UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "and TRANSACTIONTYPE_ID = 418) from UNIQUEITEM UI, UNIQUEORPACK UP where UP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID = " + id);
    }

    @Test
    public void receivingAListWithoutScanPutsItsPacksInTheDeposit() throws Exception {
        // One line shipping 2 packs, matched by the two packs inserted below.
        insertList(4500001, 4500001, 2);
        insertPack(4500001, 4500001, 4500001);
        insertPack(4500002, 4500001, 4500001);
        TestServer.inTransaction(() -> {
            Main.getBean(ShipmentProcedures.class).receiveShipmentORWithoutScan(4500001);
            return null;
        });
        // Status 30, receive status 2, and both packs counted as received on the line.
        assertEquals("30 2 2|", list(4500001));
        // Each pack moves to stay 1345, is owned by business unit 1, sits in the deposit of
        // 4500001, and has one scan of type 418.
        assertEquals("1345 1 G4-DEPOSIT 1|", pack(4500001));
        assertEquals("1345 1 G4-DEPOSIT 1|", pack(4500002));
    }

    /**
     * Returns "accepted" or the refusal message, so an unexpected acceptance fails as a plain
     * string mismatch.
     */
    private static String scanRefusal(String idCode, long listID, long shipByBU) throws Exception {
        try {
            TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).scanORPackForReceiveShipmentList(idCode, listID, shipByBU));
            return "accepted";
        } catch (ServerArchipelException e) {
            return e.getMessage();
        }
    }

    @Test
    public void scannedPacksAreReceivedOneByOneUntilTheListIsComplete() throws Exception {
        // no deposit between 4500002 and business unit 1: a received pack goes back to the stay it had before the shipment
        insertList(4500011, 4500002, 2);
        insertPack(4500011, 4500002, 4500011);
        insertPack(4500012, 4500002, 4500011);
        insertPack(4500013, 4500002, 4500001);
        // false: 1 of 2 packs received. The list stays at status 20 with receive status 1.
        assertFalse(TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).scanORPackForReceiveShipmentList("G4-OR-4500011", 4500011, 4500002)));
        assertEquals("20 1 1|", list(4500011));
        // With no deposit, the pack is back in stay 4500001 (its previous stay), now owned by
        // business unit 1, with no deposit location.
        assertEquals("4500001 1 null 1|", pack(4500011));

        // refused: a pack of another list; a pack already received (it now belongs to business unit 1, not to the shipper)
        assertEquals("msgNotShippedOnThisShipment", scanRefusal("G4-OR-4500013", 4500011, 4500002));
        // The message ends with the scanned ID code.
        assertTrue(scanRefusal("G4-OR-4500011", 4500011, 4500002).endsWith("G4-OR-4500011"));
        // Neither refusal changed the list or its line.
        assertEquals("20 1 1|", list(4500011));

        // the last pack completes and closes the list
        assertTrue(TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).scanORPackForReceiveShipmentList("G4-OR-4500012", 4500011, 4500002)));
        assertEquals("30 2 2|", list(4500011));
    }

    /** Pack id (ID code G4-OR-id) of business unit 1, produced there, assembled, in the OR status. */
    private static void insertAssembledPack(long id, long statusID) throws Exception {
        // The pack is in stay 1330 and owned by business unit 1. Status 1361 is accepted for
        // shipping below, 1366 is refused as cancelled.
        execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, STAY_ID, STATUS_ID, POOLITEM, CUSTOMEROWNED) values (" + id
                + ", 'G4-OR-" + id + "', 1, 4500001, 1330, " + statusID + ", 3, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (" + id + ")",
                "insert into UNIQUEORPACK (UNIQUEITEM_ID, PRODUCEDBYBU_ID) values (" + id + ", 1)");
    }

    private static long addPack(String idCode, long listID, int transportUnit) throws Exception {
        // Ships from business unit 1 to 4500003. A listID of 0 opens a new list, and the returned
        // id is the list the pack was added to.
        return TestServer.inTransaction(() -> Main.getBean(ShipmentProcedures.class).scanORPackForAddToShipmentList(idCode, listID, 4500003, 1, transportUnit));
    }

    private static String addRefusal(String idCode, long listID) throws Exception {
        try {
            addPack(idCode, listID, 1);
            return "accepted";
        } catch (ServerArchipelException e) {
            return e.getMessage();
        }
    }

    @Test
    public void scannedPacksAreShippedInOneLinePerItemAndTransportUnit() throws Exception {
        // The receiving business unit must exist before a list can be addressed to it.
        execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (4500003, 'G4TO', 'Receiving unit', 1)");
        insertAssembledPack(4500031, 1361);
        insertAssembledPack(4500032, 1361);
        insertAssembledPack(4500033, 1361);
        insertAssembledPack(4500034, 1366);
        // the first pack opens a new list in progress, the others are added to it
        long listID = addPack("G4-OR-4500031", 0, 1);
        assertEquals(listID, addPack("G4-OR-4500032", listID, 1));
        assertEquals(listID, addPack("G4-OR-4500033", listID, 2));
        // A new list in progress (20), shipped by 1 to 4500003.
        assertEquals("20 1 4500003|", values("select S.CODE, SLOR.SHIPBYBUSINESSUNIT_ID, SLOR.SHIPTOBUSINESSUNIT_ID from SHIPMENTLISTOR SLOR, STATUS S "
                + "where S.STATUS_ID = SLOR.STATUS_ID and SLOR.SHIPMENTLISTOR_ID = " + listID));
        // Transport unit 1 holds two packs and unit 2 holds one. Each line's QUANTITYSHIPPED
        // equals its pack rows.
        assertEquals("1 2 2|2 1 1|", values("select L.TRANSPORTUNITNUMBER, L.QUANTITYSHIPPED, (select count(*) from SHIPMENTLISTLINEORPACK P where "
                + "P.SHIPMENTLISTLINEOR_ID = L.SHIPMENTLISTLINEOR_ID) from SHIPMENTLISTLINEOR L where L.SHIPMENTLISTOR_ID = " + listID + " order by L.TRANSPORTUNITNUMBER"));
        // the packs are in transit, each with its scan naming list and transport unit
        assertEquals("1346 1330 " + listID + "/2|", values("select UI.STAY_ID, UI.PREVSTAY_ID, SC.BATCHNUMBER from UNIQUEITEM UI, SCAN SC where SC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "and SC.TRANSACTIONTYPE_ID = 417 and UI.UNIQUEITEM_ID = 4500033"));

        // refused: a pack already in transit, a cancelled pack
        assertEquals("msgAlreadyInTransit", addRefusal("G4-OR-4500031", listID));
        assertEquals("msgWrongStatusCancelled", addRefusal("G4-OR-4500034", listID));
        // The refusals added no pack and changed no quantity.
        assertEquals("1 2 2|2 1 1|", values("select L.TRANSPORTUNITNUMBER, L.QUANTITYSHIPPED, (select count(*) from SHIPMENTLISTLINEORPACK P where "
                + "P.SHIPMENTLISTLINEOR_ID = L.SHIPMENTLISTLINEOR_ID) from SHIPMENTLISTLINEOR L where L.SHIPMENTLISTOR_ID = " + listID + " order by L.TRANSPORTUNITNUMBER"));
    }
}
