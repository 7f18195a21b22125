/*
 * Sets up a plant whose transfer-path setting points at a temporary directory. It adds a customer
 * with a type-5 garment dispenser and a wearer with an employment at that dispenser. The test then
 * sets the wearer inactive through GarmentService.updateWearer and runs plant process 19 once. The
 * steps run in a fixed order: settings and process rows are stored, the system settings list is
 * rebuilt, the change is saved inside a nested server session, and only then does the process run.
 * At the end the test reads the single file under the customer's DOWNLOAD folder and matches its
 * one line.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDWearerEmployment;

import org.junit.Test;

/**
 * D-19: a wearer change made through GarmentService.updateWearer for a wearer whose employment is at a standard-interface
 * dispenser (type 5) is written by the plant process "export to garment dispenser" as a change-wearer record (32);
 * ids 95482xx.
 */
public class WearerDispenserTransactionExportTest {

    @Test
    public void changedWearerAtADispenserIsExported() throws Exception {
        TestServer.start();
        long plant = 9548201;
        // Each run gets a fresh temporary directory, so the listing at the end can only see files
        // from this run.
        Path dir = Files.createTempDirectory("gar-we-gd");
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, plant, "GWE");
            // The export is expected below this directory, in a subfolder named after customer
            // 9548201 and then DOWNLOAD.
            TestServer.setting(con, plant, "PATHFORTRANSFERGDINFO", dir.toString(), "S");
            TestServer.setting(con, plant, "EXPORTSECONDARYIDCODE", "N", "B");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (9548201, 'GWE', 'Wearer GD BU', ?, 1, CURRENT_TIMESTAMP)", plant);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (9548201, 9548201, 'Wearer GD customer', 9548201, DATE '2026-01-01')");
            update(con, "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACEI, EXPORTTOGD, SYSTEMUSER_ID, TIMESTAMP) values (9548201, 5, 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (9548201, 9548201, 5, 'WG1', 1)");
            update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID) values (9548201, 'CCW', 9548201)");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, COSTCENTER_ID) values (9548201, 9548201, 4, 9548201)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (9548201, 9548201, 1)");
            update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME, SEX, TIMESTAMP) values (9548201, 9548201, 21, 'Bakker', 'BAKKER', 'F', CURRENT_TIMESTAMP)");
            update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, GARMENTDISPENSER_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, CARDNUMBER, TIMESTAMP)"
                    + " values (9548201, 9548201, 9548201, 9548201, 1, '777', CURRENT_TIMESTAMP)");
            TestServer.process(con, 19, "Export to garment dispenser");
            // Rebuilt after the setting rows are inserted, so that the list includes them when the
            // service and the process run.
            AppServer.getInstance().buildSystemSettingsList();
            // the wearer leaves on 1 March: the program stores the change and makes the dispenser transaction
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                // The wearer is loaded in one transaction, changed outside it, and saved in a
                // second one.
                Wearer wearer = TestServer.inTransaction(() -> Main.getBean(IPDWearerEmployment.class).loadWearerAndEmployments(9548201));
                wearer.setDateInactive(java.sql.Date.valueOf("2026-03-01"));
                TestServer.inTransaction(() -> {
                    Main.getBean(GarmentService.class).updateWearer(wearer, false, false, -1, false);
                    return null;
                });
            } finally {
                // Ending the nested session in finally means a failed load or update cannot leave
                // the rest of the test running inside it.
                AppServer.endNestedSession();
            }
            TestServer.runOnce(con, 9548201, plant, 19);
            File[] files = dir.resolve("9548201").resolve("DOWNLOAD").toFile().listFiles();
            // Exactly one file must exist; a missing folder makes listFiles return null, which
            // fails here as well.
            assertTrue("no export file", files != null && files.length == 1);
            List<String> lines = Files.readAllLines(files[0].toPath());
            assertEquals(lines.toString(), 1, lines.size());
            // The pattern fixes record type 32 and accepts any number in the second field. It
            // expects customer 9548201, wearer number 21, name Bakker, dispenser code WG1, card
            // 777, department number 4, cost center CCW and the inactive date 2026-03-01 from the
            // rows and the change above.
            assertTrue(lines.get(0), lines.get(0).matches("32;\\d+;9548201;21;Bakker;WG1;1;0;777;;4;CCW;;2026-03-01;;;"));
        }
    }
}
