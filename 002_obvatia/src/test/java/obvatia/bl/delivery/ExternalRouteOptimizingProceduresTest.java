package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.note;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the stops of the plant's routes of a driving day exported for external route optimization
 * through the delivery manager (remote bridge, logged-in session) to the ROUTEOPTIMIZINGEXPFILENM
 * file: a "D" type record, then per stop a customer record (route, stop, customer, market segment,
 * delivery point), an article record per note with a transport article (code, description,
 * lockers, garments per locker, distribution point) and the route list instructions; the route
 * controls are marked as sent (optimizing status 1). (The import of the route stop changes stops
 * in the route control load's SQL, which compares a date difference with a number.)
 */
public class ExternalRouteOptimizingProceduresTest {

    /**
     * Remote bridge proxy from the logged-in session; every call below goes through it.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void stopsOfTheDayAreExportedWithTheirTransportArticles() throws Exception {
        // A fresh temporary directory per run, so records from an earlier run can never be read
        // back.
        File file = new File(Files.createTempDirectory("g13routeopt").toFile(), "ROUTES.TXT");
        // The export writes to the path in this plant setting, so it must be stored before the
        // export runs.
        plantSetting("ROUTEOPTIMIZINGEXPFILENM", file.getAbsolutePath(), "S");
        try (Connection con = TestServer.connection()) {
            // The updates below change the customer, route and packing note rows with this id, so
            // they rely on this call creating them.
            note(con, 6400061, "G13 Route Client", true);
            update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (6400001, 'G13M')");
            update(con, "update CUSTOMER set MARKETSEGMENT_ID = 6400001, DEBTOR_ID = 6400061 where CUSTOMER_ID = 6400061");
            // The export selects the plant's routes of a driving day, so the route must belong to
            // the plant and to day 1.
            update(con, "update ROUTE set PLANT_ID = ?, DRIVINGDAY_ID = 1 where ROUTE_ID = 6400061", PLANT);
            // Optimizing status starts at 0, so the status 1 checked at the end can only come from
            // the export.
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGSTATUS, OPTIMIZINGSTATUS)"
                    + " values (6400061, 6400061, ?, DATE '2031-07-07', DATE '2031-07-07', 2, 0)", PLANT);
            update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS, ROUTELISTINSTRUCTIONS)"
                    + " values (6400061, 6400061, 6400061, 6400061, 3, 0, 'Ring twice')");
            // These locker and garment counts belong to the note whose transport article becomes
            // the article record.
            update(con, "update PACKINGNOTE set STOP_ID = 6400061, ROUTECONTROL_ID = 6400061, NOOFLOCKERS = 2, NOOFGARMENTSINLOCKER = 5 where PACKINGNOTE_ID = 6400061");
        }
        // Date.valueOf gives local midnight of the driving date, passed as epoch milliseconds.
        mgr.exportToExternalRouteOptimization(null, Date.valueOf("2031-07-07").getTime(), 0, 0, true, false);

        // ISO-8859-1 maps every byte to a character, so reading cannot fail on the file's
        // encoding.
        List<String> records = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(records.toString(), "D", records.get(0));
        assertTrue(records.toString(), records.size() >= 3);
        String customer = records.get(1);
        assertTrue(customer, customer.startsWith("1") && customer.contains("000061") && customer.contains("G13 Route ClientG13 extra")
                && customer.contains("G13DP6400061"));
        String article = records.get(2);
        // The article record must directly follow the customer record of its stop.
        assertTrue(article, article.startsWith("2G13TA G13 cart") && article.contains("G13 point"));
        // The instructions may sit on any record, so every line is searched.
        assertTrue(records.toString(), records.stream().anyMatch(r -> r.contains("Ring twice")));
        try (Connection con = TestServer.connection()) {
            assertEquals(1, number(con, "select OPTIMIZINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 6400061"));
        }
    }
}
