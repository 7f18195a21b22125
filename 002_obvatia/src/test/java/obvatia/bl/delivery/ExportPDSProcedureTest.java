/*
 * Logs in once through ExportDeliveryNoteToCSVTest and keeps a remote IDeliveryMgr, reusing that
 * class's plant, setting and seed helpers. The test seeds a route control, a stop and its packing
 * note, plus a standard delivery for an article the note lacks. It then builds a RouteControl
 * object whose ids match those rows and passes it to exportPDS. The file name and fields come
 * partly from that object (route number, driver, truck, dates) and partly from the rows. Both the
 * written records and the resulting database rows are checked.
 */
package obvatia.bl.delivery;

import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.PLANT;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.article;
import static obvatia.bl.delivery.ExportDeliveryNoteToCSVTest.line;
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
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: a packed route control exported for the drivers' handhelds through the delivery manager
 * (remote bridge, logged-in session) first gets a zero-price line on its notes for each article of
 * the stop's standard delivery the note lacks (linked to the delivery scheme), then is written to
 * &lt;plant&gt;&lt;route&gt;&lt;yyMMdd&gt; in the plant's EXPDIRPDA folder: a TRIP record, per note a RCHDR
 * stop record (stop, customer, delivery point, name) and a RCPOS record per line (product code,
 * description, quantities); the route control is marked as sent (handheld status 1).
 */
public class ExportPDSProcedureTest {

    /**
     * Session-bound delivery manager proxy, set once before the tests run.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
    }

    @Test
    public void packedRouteControlIsExportedWithThePickArticles() throws Exception {
        File dir = Files.createTempDirectory("g13pds").toFile();
        // A new folder per run, so the only file it holds is this export's.
        plantSetting("EXPDIRPDA", dir.getAbsolutePath(), "S");
        try (Connection con = TestServer.connection()) {
            // Article 6400090 appears only in the standard delivery and becomes the pick line;
            // 6400095 is on the note with amount 7.
            article(con, 6400090);
            article(con, 6400095);
            note(con, 6400091, "G13 Handheld Client", true);
            update(con, "update CUSTOMER set SIGNATUREREQUIRED = 'N' where CUSTOMER_ID = 6400091");
            // Driving day 4 goes with the "TH" field expected in the TRIP record.
            update(con, "update ROUTE set PLANT_ID = ?, DRIVINGDAY_ID = 4 where ROUTE_ID = 6400091", PLANT);
            // Packed route control with handheld status 0; the export must move it to 1.
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PACKINGSTATUS, POCKETPCSTATUS)"
                    + " values (6400091, 6400091, ?, DATE '2031-07-10', DATE '2031-07-10', 2, 0)", PLANT);
            // Stop number 3 appears zero-padded as "0003" in the RCHDR record.
            update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (6400091, 6400091, 6400091,"
                    + " 6400091, 3, 0)");
            // Ties the note to the route control and stop and gives it PN status code 20.
            update(con, "update PACKINGNOTE set ROUTECONTROL_ID = 6400091, STOP_ID = 6400091, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '20') where PACKINGNOTE_ID = 6400091");
            line(con, 6400091, 6400091, 6400095, 7);
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (6400091, 'G13W1', 1)");
            update(con, "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (6400091, 6400091)");
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (6400091, 6400091, 6400090, 6400001, 6400001)");
            // Active from 2026-01-01, before the 2031-07-10 driving date, so this line applies to
            // the stop.
            update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID,"
                    + " DATEACTIVE) values (6400091, 6400091, 6400091, 6400091, DATE '2026-01-01')");
        }
        // The object carries the row ids; the export reads route, driver and truck from it, not
        // from the database.
        RouteControl rc = new RouteControl(6400091L);
        rc.setPackingstatus(2);
        rc.setPlant(new Plant(PLANT));
        Route route = new Route(6400091L);
        // Route number 91 is written as "000091". Together with plant code G13P and date 310710,
        // it forms the file name G13P000091310710.
        route.setRouteNumber(91);
        route.setDrivingDay(new Day(4L));
        rc.setRoute(route);
        Employee driver = new Employee(6400091L);
        // Employee number 17 appears as "00000017" in the TRIP record.
        driver.setEmployeeNumber(17);
        rc.setDriver(driver);
        rc.setTruckcode("G13TRUCK");
        rc.setDrivingDate(Date.valueOf("2031-07-10"));
        rc.setOriginalDrivingDate(Date.valueOf("2031-07-10"));
        ArrayList<RouteControl> list = new ArrayList<RouteControl>();
        list.add(rc);
        // No first argument; the single route control is the whole batch.
        mgr.exportPDS(null, list);

        List<String> records = Files.readAllLines(new File(dir, "G13P000091310710").toPath(), StandardCharsets.UTF_8);
        // One TRIP, one RCHDR for the only note, and two RCPOS: the note's own line and the added
        // pick line.
        assertEquals(records.toString(), 4, records.size());
        assertTrue(records.get(0), records.get(0).startsWith("TRIP\t0006400091\t00000017\tG13TRUCK\t20310710\t20310710\t000091\t28\tTH\t28\tG13P\t"));
        assertTrue(records.get(1), records.get(1).startsWith("RCHDR\t0006400091\t0006400091\t0003\t0006400091\tDP6400091\t \tG13 Handheld Client\tG13 extra\t"));
        // RCPOS records are matched with anyMatch, so their order is not part of the contract.
        assertTrue("zero-price pick line: " + records, records.stream().anyMatch(r -> r.startsWith("RCPOS\t") && r.contains("\tP6400090\t")
                && r.contains("\tG13 towel\t000000000.000\t000000000.000\t")));
        assertTrue("the note's line, to deliver and standard: " + records, records.stream().anyMatch(r -> r.startsWith("RCPOS\t")
                && r.contains("\tP6400095\t") && r.contains("\tG13 towel\t000000007.000\t000000010.000\t")));
        try (Connection con = TestServer.connection()) {
            assertEquals(1, number(con, "select POCKETPCSTATUS from ROUTECONTROL where ROUTECONTROL_ID = 6400091"));
            // Exactly one line for the pick article, so the export saved the added line to the
            // note.
            assertEquals("the pick article's line", 1, number(con, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = 6400091 and PRODUCT_ID = 6400090"));
            // The added line is also linked to the delivery scheme through
            // PACKINGNOTELINEPERDELSCHEME.
            assertEquals("linked to the scheme", 1, number(con, "select count(*) from PACKINGNOTELINEPERDELSCHEME L, PACKINGNOTELINE PNL where"
                    + " PNL.PACKINGNOTELINE_ID = L.PACKINGNOTELINE_ID and PNL.PACKINGNOTE_ID = 6400091 and L.DELIVERYSCHEME_ID = 6400091"));
        }
    }
}
