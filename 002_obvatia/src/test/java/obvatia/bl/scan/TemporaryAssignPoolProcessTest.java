/*
 * Opens, once for the class, a nested dummy session of plant 1 (code P1) and business unit 1. It
 * then inserts a customer, product, size, distribution point and one wearer with one employment,
 * plus a pool item in stay 1451 with its pool and fixed-info rows. The first test runs the
 * temporary assignment in a transaction and reads the rows it wrote back through values. The
 * second test creates a delivery load line through its delegate and finds it again in a separate
 * transaction. The helpers execute and values each open a connection of their own.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.scan.IPDDeliveryLoadDetail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Temporarily assigning a pool garment to a wearer at a scan (TemporaryAssignPoolProcess, a generic
 * scan procedure, in a session of business unit 1; PDWearerTempAssignment): the assignment is
 * recorded for the wearer's employment and distribution point, the garment is issued by process and
 * the scan is registered for the wearer; the delivery load line of a wearer inventory line is found
 * for its load (PDDeliveryLoadDetail). Ids 45004xx, codes G4*.
 */
public class TemporaryAssignPoolProcessTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The plant gets a code, and the session is built from this same plant object, which the
        // business unit also points at.
        obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(1L);
        plant.setCode("P1");
        obvatia.bl.session.Session session = AppServer.getInstance().createDummySession(plant);
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(1L);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        // Employment 4500401 of the wearer points at distribution point 4500401, which the
        // assignment is expected to record. The item starts in stay 1451.
        execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (4500401, 4500401, 'G4 pool customer', 1, 4500401)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4500401, 'G4POOL', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4500401, 'G4L')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (4500401)",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, DUMMYFORPOOL) values (4500401, 4500401, 1, 'G4 pool wearer', 'N')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (4500401, 4500401, 1, 4500401)",
                "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STAY_ID, POOLITEM, CUSTOMEROWNED) "
                        + "values (4500401, 'G4-POOL-401', 1, 4500401, 4500401, 4500401, 1451, 1, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (4500401)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE) values (4500401, DATE '2026-01-05')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements in the given order on one Statement. The first statement that fails
     * throws, and the statements after it are skipped.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Joins every row of the query, with columns separated by spaces and each row closed by '|'.
     * One row of two columns reads "a b|", no rows give an empty string, and SQL null prints as
     * "null".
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

    @Test
    public void poolGarmentIsAssignedToTheWearerForTheTimeBeing() throws Exception {
        // Only the id and the pool flag of the scan info are set.
        UniqueItemScanInfo scanned = new UniqueItemScanInfo();
        scanned.setId(4500401);
        scanned.setPoolItem(true);
        // Passes the employment built by id and null as third argument, and expects a result of 1.
        int result = TestServer.inTransaction(() -> Main.getBean(TemporaryAssignPoolProcess.class).processTemporaryAssignPoolGarments(scanned,
                new WearerEmployment(4500401), null));
        assertEquals(1, result);
        // The assignment must carry the employment and its distribution point with origin 3, and
        // must be open: issued to the wearer and not yet returned soiled.
        assertEquals("4500401 4500401 3 1|", values("select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, ORIGIN, "
                + "case when ISSUETOWEARERDATE is not null and RETURNEDSOILEDDATE is null then 1 else 0 end from WEARERTEMPASSIGNMENT where UNIQUEITEM_ID = 4500401"));
        // The stay moves from 1451 to 1453, and the old stay becomes the previous one.
        assertEquals("1453 1451|", values("select STAY_ID, PREVSTAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 4500401"));
        // The scan of transaction type 71 for this item must carry the customer, the employment
        // and the new stay 1453.
        assertEquals("4500401 4500401 1453|", values("select CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, STAY_ID from SCAN where UNIQUEITEM_ID = 4500401 and TRANSACTIONTYPE_ID = 71"));
    }

    /** A delivery load line made through its delegate is the line of its load for its wearer inventory line, with its quantity. */
    @Test
    public void newLoadLineIsFoundForItsWearerInventory() throws Exception {
        IPDDeliveryLoadDetail pd = Main.getBean(IPDDeliveryLoadDetail.class);
        // The line is built in memory for load 4500402 and wearer inventory 4500402 with quantity
        // 2; create is expected to give it the id compared below.
        DeliveryLoadDetail line = new DeliveryLoadDetail();
        line.setDeliveryLoad(new DeliveryLoad(4500402));
        line.setWearerInventory(new WearerInventory(4500402));
        line.setQuantity(2);
        TestServer.inTransaction(() -> pd.create(line));
        // The line is looked up by load and wearer inventory in a new transaction.
        DeliveryLoadDetail found = TestServer.inTransaction(() -> pd.getDeliveryLoadDetailForWearerInventory(4500402, 4500402));
        // A missing line gives null, which fails against the expected id and quantity.
        assertEquals(line.getID() + " 2", found == null ? null : found.getID() + " " + found.getQuantity());
    }
}
