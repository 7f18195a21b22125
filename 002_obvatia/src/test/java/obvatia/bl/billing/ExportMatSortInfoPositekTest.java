/*
 * Tests the comma separated mat sorting export for one route control. The fixture builds a route
 * with a delivery scheme, its route control and one stop of one customer. It adds a packing note
 * with two lines, one for a product with a description in the session's language and one for a
 * product without. export wraps the route control id in a RouteControl list and runs the bean
 * inside PLANT. The test calls it first with a folder that does not exist, then with a real temp
 * folder, and afterwards checks the file and the route control's EXPORTDATE.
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
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.Test;

/**
 * G9: the mat sorting export in the comma separated layout (ExportMatSortInfoPositek.exportMatSortInfoPositek)
 * writes the lines of the selected route controls into CAM&lt;yyMMdd&gt;01.TXT in the plant's EXPDIRMATSORT folder:
 * per stop one stop record (week day, route number, customer, stop number, amount delivered at the stop, driving
 * date, plant code, frequency code of the route's delivery scheme), then one detail record per line (product
 * description in the session's language or "0", product code); the route control is marked exported. With a
 * folder that does not exist nothing is written.
 */
public class ExportMatSortInfoPositekTest {

    @Test
    public void stopRecordThenOneDetailPerLine() throws Exception {
        ExportPOKardexShuttleTest.startServer();
        // The description is stored in the server session's current language so that the export
        // finds it.
        long language = AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (6940102, 'G9BPOS', 2, 1)");
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DELIVERYSCHEME_ID) values (6940101, 6941, 'G9B route', ?, 6940102)", PLANT);
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, PLANT_ID) values (6940100, 6940101, DATE '2026-11-05', ?)", PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (6940104, 6940104, 'G9B mat customer')");
            update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) values (6940103, 6940100, 6940104, 2)");
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, ROUTECONTROL_ID, STOP_ID, CUSTOMER_ID, DELIVERYDATE) values (6940105, 6940100, 6940103, 6940104, DATE '2026-11-05')");
            update(con, "insert into ACTIVITY (ACTIVITY_ID, CODE) values (6940109, 'G9BA')");
            update(con, "insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (6940108, 6940109)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (6940107, 'G9BMA', 6940108)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (6940112, 'G9BMB', 6940108)");
            update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6940107, ?, 'Mat 85x150')", language);
            // The delivered amounts 5 and 3 add up to the 8 in the stop record.
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) values (6940106, 6940105, 6940107, 5, 5)");
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) values (6940111, 6940105, 6940112, 3, 3)");
        }
        File dir = Files.createTempDirectory("g9b-positek").toFile();
        // The setting points at a subfolder that was never created, so the first export must leave
        // the temp folder empty.
        plantSetting(PLANT, "EXPDIRMATSORT", new File(dir, "missing").getPath(), "S");
        export();
        assertEquals(0, dir.list().length);

        plantSetting(PLANT, "EXPDIRMATSORT", dir.getPath(), "S");
        export();
        // The file name is CAM, then the driving date 2026-11-05 as yyMMdd, then 01.
        assertArrayEquals(new String[] { "CAM26110501.TXT" }, dir.list());
        // The stop record carries route number 6941, customer number 6940104, stop number 2, stop
        // id 6940103, the delivered total 8, the driving date as ddMMyy and the customer name.
        String stop = "\"1\",\"0\",\"4\",\"6941\",\"6940104\",\"2\",\"0\",\"0\",\"0\",\"6940103\",\"8\",\"110526\",\"0\",\"G9B mat customer\",\" \",\"G9P\",\"0\",\"1\",\"0\"";
        // Each detail record starts with 2 and the stop id; product G9BMB has no PRODUCT_DESC row
        // and gets "0" in place of a description.
        assertEquals(Arrays.asList(stop,
                "\"2\",\"6940103\",\"Mat 85x150\",\"G9BMA\",\" \",\"0\",\"0\",\"0\",\"N\",\"0\",\"0\"",
                "\"2\",\"6940103\",\"0\",\"G9BMB\",\" \",\"0\",\"0\",\"0\",\"N\",\"0\",\"0\""),
                Files.readAllLines(new File(dir, "CAM26110501.TXT").toPath(), StandardCharsets.ISO_8859_1));
        try (Connection con = TestServer.connection()) {
            // After the successful run the route control has an EXPORTDATE.
            assertEquals(1, number(con, "select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 6940100 and EXPORTDATE is not null"));
        }
    }

    private static void export() throws Exception {
        // The export takes a raw list of RouteControl objects, here only route control 6940100.
        ArrayList routes = new ArrayList();
        routes.add(new RouteControl(6940100));
        inPlant(PLANT, () -> {
            Main.getBean(ExportMatSortInfoPositek.class).exportMatSortInfoPositek(new ProxyCallbackProgressListener(), routes);
            return null;
        });
    }
}
