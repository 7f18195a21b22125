/*
 * Runs plant process 19 for two plants and two dispenser interfaces, each from its own temporary
 * transfer folder. The first test inserts the plant, settings, customer, dispenser, transactions
 * and a plant process row itself, finds that row among the server's processes and runs it directly
 * through TaskScheduledProcess. The second builds its plant with TestServer helpers and uses
 * runOnce. Both read what the run writes under the folder's customer-number/DOWNLOAD subfolder,
 * and the first also checks transaction status and the customer's export counters afterwards.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.Test;

/**
 * D-19: the plant process "export to garment dispenser" run by the scheduler writes the open
 * transactions of a customer with a standard-interface dispenser (type 5) to its CSV file and
 * marks them exported; ids 954xx.
 */
public class GarmentDispenserExportTest {

    /**
     * Milliseconds in one day, used to put the process row's times a day ahead of now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 95401;

    @Test
    public void openTransactionsAreWrittenAndMarkedExported() throws Exception {
        int port = TestServer.start();
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("gar-gd");
        try (Connection con = TestServer.connection()) {
            // The insert runs only when no plant with that id exists, so running the test again
            // does not fail on the plant.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'GAR', 'Garment dispenser plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (95401, 'GAR', 'Dispenser BU', ?, 1, CURRENT_TIMESTAMP)", PLANT);
            // merge keyed on NAME and PLANT_ID inserts or updates the setting, so a repeated run
            // does not fail on duplicates.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (NAME, PLANT_ID) values ('LOGDESTINATION', ?, 'General', '0', 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
            // The transfer path is the temporary folder; the run writes beneath it, per customer
            // number.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (NAME, PLANT_ID) values ('PATHFORTRANSFERGDINFO', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT, dir.toString());
            // customer 95401 of the plant exports to its standard dispenser GD1; wearer 12 is new (type 10),
            // a transaction that does not apply (90) and one already exported (20) are not written
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (95401, 95401, 'Dispenser customer', 95401, DATE '2026-01-01')");
            // Interface 5 with EXPORTTOGD 'Y' selects this customer for the export; the dispenser
            // GD1 has the same interface type.
            TestServer.update(con, "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACEI, EXPORTTOGD, SYSTEMUSER_ID, TIMESTAMP) values (95401, 5, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (95401, 95401, 5, 'GD1', 1)");
            // The only transaction expected in the file: type 10 with GD status code 10. 95402 has
            // type 90 and no status, 95403 has status code 20.
            TestServer.update(con, "insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, TRANSACTIONTYPE, GARMENTDISPENSERCODE, WEARERNUMBER, WEARERNAME, SEX, DUMMYFORPOOL, "
                    + "CREATIONDATE, STATUS_ID) select 95401, 95401, 10, 'GD1', 12, 'Jansen', 'M', 'N', CURRENT_TIMESTAMP, STATUS_ID from STATUS where STATUSTYPE = 'GD' and CODE = '10'");
            TestServer.update(con, "insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, TRANSACTIONTYPE, CREATIONDATE) values (95402, 95401, 90, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, TRANSACTIONTYPE, GARMENTDISPENSERCODE, WEARERNUMBER, WEARERNAME, SEX, DUMMYFORPOOL, "
                    + "CREATIONDATE, STATUS_ID) select 95403, 95401, 10, 'GD1', 13, 'Smit', 'F', 'N', CURRENT_TIMESTAMP, STATUS_ID from STATUS where STATUSTYPE = 'GD' and CODE = '20'");
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (19, 'Export to garment dispenser', 'ExportGarmentDispenser', 'Y', 1, CURRENT_TIMESTAMP)");
            // Rebuilt after the setting merges, so the run reads this plant's folder setting.
            AppServer.getInstance().buildSystemSettingsList();
            // Start and scheduled time lie one DAY past now; the test does not wait for them and
            // runs the process directly below.
            Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
            TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                    + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (95401, ?, 19, 20, ?, ?, 0, 'Y', "
                    + "(select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?), 1, CURRENT_TIMESTAMP)", PLANT, tomorrow, tomorrow, port);
            // If the loop finds no process with id 95401, plantProcess stays null when handed to
            // TaskScheduledProcess.
            PlantProcess plantProcess = null;
            for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
                if (pp.getID() == 95401) {
                    plantProcess = pp;
                }
            }
            // run is called on this thread; the finally sets the row inactive even when run
            // throws.
            try {
                new TaskScheduledProcess(plantProcess, null, null, null).run();
            } finally {
                TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = 95401");
            }
            // The plant process row is expected to have STATUS 2 after the run.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 95401"));
            // one file for the customer, with the new wearer only
            java.io.File[] files = dir.resolve("95401").resolve("DOWNLOAD").toFile().listFiles();
            // Exactly one file for the customer, named Exp2gd_95401_ followed by twelve digits and
            // .csv.
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().matches("Exp2gd_95401_\\d{12}\\.csv"));
            java.util.List<String> lines = java.nio.file.Files.readAllLines(files[0].toPath());
            assertEquals(lines.toString(), 1, lines.size());
            // Record 30 for the new wearer: customer 95401 twice, wearer number 12, the wearer's
            // name, dispenser GD1, then 0 and 0.
            assertTrue(lines.get(0), lines.get(0).startsWith("30;95401;95401;12;Jansen;GD1;0;0;"));
            // written and not applying transactions count as exported; the customer's export is recorded
            assertEquals("20", string(con, "select S.CODE from GDTRANSACTION G, STATUS S where S.STATUS_ID = G.STATUS_ID and G.GDTRANSACTION_ID = 95401"));
            // Transaction 95402, type 90, also ends with status code 20 though no line is written
            // for it.
            assertEquals("20", string(con, "select S.CODE from GDTRANSACTION G, STATUS S where S.STATUS_ID = G.STATUS_ID and G.GDTRANSACTION_ID = 95402"));
            // Only the written transaction is counted (1), and LASTEXPORT is today, compared as
            // yyyy-mm-dd, the form java.sql.Date's toString gives.
            assertEquals("1 " + new java.sql.Date(System.currentTimeMillis()), string(con, "select NUMBERTRANSEXPORTED || ' ' || TO_CHAR(LASTEXPORT, 'YYYY-MM-DD') "
                    + "from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = 95401"));
        }
    }

    /**
     * A KR customer (interface 2): the wearer record (400) of a new wearer transaction carries the cost center of the
     * department of the wearer's employment at the transaction's dispenser, found by customer, dispenser code and wearer number.
     */
    @Test
    public void krWearerRecordCarriesTheCostCenterOfTheEmploymentAtTheDispenser() throws Exception {
        // A separate plant and id range, so this test does not meet the rows of the first.
        long plant = 95411;
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("gar-kr");
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, plant, "GKR");
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (95411, 'GKR', 'KR BU', ?, 1, CURRENT_TIMESTAMP)", plant);
            TestServer.setting(con, plant, "PATHFORTRANSFERGDINFO", dir.toString(), "S");
            // EXPORTSECONDARYIDCODE is a boolean setting (B) set to N; GARMENTSDISPENSERFIXCODE is
            // a string setting set to -1.
            TestServer.setting(con, plant, "EXPORTSECONDARYIDCODE", "N", "B");
            TestServer.setting(con, plant, "GARMENTSDISPENSERFIXCODE", "-1", "S");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DATEACTIVE) values (95411, 95411, 'KR customer', 95411, DATE '2026-01-01')");
            TestServer.update(con, "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACEI, EXPORTTOGD, SYSTEMUSER_ID, TIMESTAMP) values (95411, 2, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (95411, 95411, 2, 'K1', 3)");
            // The chain the wearer record follows: cost center CCK7, department 1 naming it,
            // distribution point 1 of that department, and wearer 7's employment at dispenser
            // 95411 (code K1) on that point.
            TestServer.update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID) values (95411, 'CCK7', 95411)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, COSTCENTER_ID) values (95411, 95411, 1, 95411)");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (95411, 95411, 1)");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (95412, 95411, 7, 'Visser')");
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, GARMENTDISPENSER_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (95412, 95412, 95411, 95411, 1)");
            // The transaction names the dispenser by its code K1 and the wearer by number 7, the
            // keys the employment is found by, with the customer.
            TestServer.update(con, "insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, TRANSACTIONTYPE, GARMENTDISPENSERCODE, WEARERNUMBER, WEARERNAME, SEX, DUMMYFORPOOL, "
                    + "CREATIONDATE, STATUS_ID) select 95411, 95411, 10, 'K1', 7, 'Visser', 'M', 'N', CURRENT_TIMESTAMP, STATUS_ID from STATUS where STATUSTYPE = 'GD' and CODE = '10'");
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (19, 'Export to garment dispenser', 'ExportGarmentDispenser', 'Y', 1, CURRENT_TIMESTAMP)");
            AppServer.getInstance().buildSystemSettingsList();
            // Runs process 19 once for this plant as plant process 95411.
            TestServer.runOnce(con, 95411, plant, 19);
            // Only files ending in .TXT are counted, so other files in DOWNLOAD do not change the
            // count.
            java.io.File[] files = dir.resolve("95411").resolve("DOWNLOAD").toFile().listFiles((d, name) -> name.endsWith(".TXT"));
            assertEquals(1, files.length);
            String wearerLine = null;
            // If several lines start with 400, the last one is kept.
            for (String line : java.nio.file.Files.readAllLines(files[0].toPath())) {
                if (line.startsWith("400")) {
                    wearerLine = line;
                }
            }
            // String.valueOf makes the failure message read null when no 400 line was found.
            assertTrue(String.valueOf(wearerLine), wearerLine != null && wearerLine.contains("CCK7"));
        }
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows; any
     * further rows are ignored.
     */
    private static String string(Connection con, String sql) throws Exception {
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

}
