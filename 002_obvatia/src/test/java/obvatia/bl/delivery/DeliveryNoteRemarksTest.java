package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the remarks printed on the delivery notes of a plant, as the remark screen checks and saves
 * them through the delivery manager: one remark valid per day; plant 94401.
 */
public class DeliveryNoteRemarksTest {

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // an open remark from March and a remark of January
            st.executeUpdate("insert into DELIVERYNOTEREMARK (DELIVERYNOTEREMARK_ID, PLANT_ID, REMARK, DATEACTIVE) values (94401, 94401, 'DEL open', DATE '2026-03-01')");
            // The January remark ends on 2026-02-01, before the open one starts, so the two never
            // overlap.
            st.executeUpdate("insert into DELIVERYNOTEREMARK (DELIVERYNOTEREMARK_ID, PLANT_ID, REMARK, DATEACTIVE, DATEINACTIVE) values (94402, 94401, 'DEL jan', "
                    + "DATE '2026-01-01', DATE '2026-02-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Milliseconds of local midnight on the date, as java.sql.Date.valueOf reads it in the default
     * time zone.
     */
    private static long day(String date) {
        return Date.valueOf(date).getTime();
    }

    /**
     * The job: a new remark overlapping the open one is found as overlapping, one in February or
     * on another plant is not; after the other remarks are ended on the new remark's start the open
     * remark ends there and no longer overlaps.
     */
    @Test
    public void oneRemarkPerDayOfPlant() throws Exception {
        // An end of -1 means open-ended. 94403 is the id of the remark being saved, which has no
        // row.
        assertTrue(deliveryMgr.existsOverlappingDeliveryNoteRemark(94401, day("2026-04-01"), -1, 94403));
        assertTrue(deliveryMgr.existsOverlappingDeliveryNoteRemark(94401, day("2026-02-10"), day("2026-03-05"), 94403));
        // February 1 to March 1 touches the January end and the March start but overlaps neither:
        // an end day and a start day on the same date do not count.
        assertFalse(deliveryMgr.existsOverlappingDeliveryNoteRemark(94401, day("2026-02-01"), day("2026-03-01"), 94403));
        // Plant 94499 has no remarks, so nothing overlaps there.
        assertFalse(deliveryMgr.existsOverlappingDeliveryNoteRemark(94499, day("2026-04-01"), -1, 94403));

        deliveryMgr.inactivateAllOtherDeliveryNoteRemarks(94401, day("2026-04-01"), 94403);
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select DATEINACTIVE from DELIVERYNOTEREMARK where DELIVERYNOTEREMARK_ID = ?")) {
            ps.setLong(1, 94401);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(Date.valueOf("2026-04-01"), rs.getDate(1));
            }
            ps.setLong(1, 94402);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(Date.valueOf("2026-02-01"), rs.getDate(1));
            }
        }
        assertFalse(deliveryMgr.existsOverlappingDeliveryNoteRemark(94401, day("2026-04-01"), -1, 94403));
        // No packing note refers to remark 94401.
        assertFalse(deliveryMgr.existsPackingNoteLinkedToDeliveryNoteRemark(94401));
    }
}
