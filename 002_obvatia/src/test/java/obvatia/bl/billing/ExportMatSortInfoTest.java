/*
 * Drives the mat sorting export end to end against the test server. A one-time setup inserts one
 * route control with a single stop, packing note, delivered line and standard delivery scheme. The
 * test then runs the export twice through the shared plant session helper. The first run points
 * EXPDIRMATSORT at a folder that does not exist and the second at a real one. The test checks the
 * written file's name, both of its records and the route control's export date.
 */
package obvatia.bl.billing;

import static obvatia.bl.billing.ExportPOKardexShuttleTest.PLANT;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.inPlant;
import static obvatia.bl.billing.ExportPOKardexShuttleTest.plantSetting;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.AppServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G9: the mat sorting export of the routes a client selects (ExportMatSortInfo.exportMatSortInfo) writes one
 * file per route control into the plant's EXPDIRMATSORT folder, named route(4) year(2) week(2) "." weekday, with
 * a header record and one record per delivered line of the route's notes (customer, distribution point,
 * product, delivery scheme before its "/", amount); the route control is then marked exported. With a folder
 * that does not exist nothing is written.
 */
public class ExportMatSortInfoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses the shuttle test's startup, which starts the server and creates the plant,
        // business unit and currency that the rows below refer to.
        ExportPOKardexShuttleTest.startServer();
        // Scheme descriptions are stored per language, so the one below is written in the server
        // session's current language for the export to find it.
        long language = AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID) values (6500201, 6520, ?)", PLANT);
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PLANT_ID) values (6500200, 6500201, DATE '2026-11-04', ?)", PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (6500204, 6500204, 'G9 mat customer')");
            update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) values (6500203, 6500200, 6500204, 1)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (6500205, 3)");
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID, STOP_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE) "
                    + "values (6500202, 6500200, 6500203, 6500204, 6500205, DATE '2026-11-04')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (6500207, 'G9MAT')");
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT) values (6500206, 6500202, 6500207, 12)");
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (6500208, 6500205, 6500207)");
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (6500210, 'G9AB', 1)");
            // The export keeps only the part before "/", so 'AB/Weekly' becomes the "AB" field of
            // the line record.
            update(con, "insert into DELIVERYSCHEME_DESC (DELIVERYSCHEME_ID, LANGUAGE_ID, DESCRIPTION) values (6500210, ?, 'AB/Weekly')", language);
            // DATEACTIVE lies before the driving date 2026-11-04, so this scheme applies to the
            // exported note.
            update(con, "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, DATEACTIVE) "
                    + "values (6500209, 6500208, 6500210, DATE '2026-01-01')");
        }
    }

    private static void export() throws Exception {
        // Builds in memory the route control a client would pass, with ids, route number and
        // driving date matching the inserted rows; the file name is formed from the route number
        // and this date.
        RouteControl rc = new RouteControl(6500200);
        Route route = new Route(6500201);
        route.setRouteNumber(6520);
        rc.setRoute(route);
        rc.setDrivingDate(Date.valueOf("2026-11-04"));
        ArrayList routes = new ArrayList();
        routes.add(rc);
        // The export runs inside the test plant's session and a committed transaction, so its
        // writes are visible to the separate connection used for the checks.
        inPlant(PLANT, () -> {
            Main.getBean(ExportMatSortInfo.class).exportMatSortInfo(new ProxyCallbackProgressListener(), routes);
            return null;
        });
    }

    @Test
    public void routeFileHasHeaderAndDeliveredLines() throws Exception {
        File dir = Files.createTempDirectory("g9-matsort").toFile();
        // A subfolder that was never created: the run must write nothing, which leaves the
        // temporary folder empty.
        plantSetting(PLANT, "EXPDIRMATSORT", new File(dir, "missing").getPath(), "S");
        export();
        assertEquals(0, dir.list().length);

        plantSetting(PLANT, "EXPDIRMATSORT", dir.getPath(), "S");
        export();
        // Route 6520, year 26, week 45 and weekday 3, because 2026-11-04 is a Wednesday in ISO
        // week 45; there is exactly one file for the one route control.
        assertArrayEquals(new String[] { "65202645.3" }, dir.list());
        List<String> lines = Files.readAllLines(new File(dir, "65202645.3").toPath(), StandardCharsets.ISO_8859_1);
        // The header carries the day of the export, so the expected value is built from today's
        // date instead of a fixed one.
        String today = new SimpleDateFormat("yy.MM.dd").format(new java.util.Date());
        // Fields are padded with spaces to fixed widths, and the driving date appears as 26.11.04
        // near the end.
        assertEquals("    " + today + " ".repeat(20) + "6520" + " ".repeat(6) + "NORMAALI KUOARMA    26.11.04E  .  .    .  .  ", lines.get(0));
        // One record for the single delivered line: distribution point 3 zero-padded to "03",
        // product code and scheme code each padded to six characters, and amount 12 padded to
        // four.
        assertEquals("650020401" + "03" + "G9MAT " + "AB    " + "12  ", lines.get(1));
        assertEquals(2, lines.size());
        try (Connection con = TestServer.connection()) {
            // After the second run the route control must carry an export date.
            assertEquals(1, number(con, "select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 6500200 and EXPORTDATE is not null"));
        }
    }
}
