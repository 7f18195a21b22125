/*
 * Integration tests for the two stock count imports, each run as one scheduler task against the
 * test server database. The class setup seeds customers, departments, distribution points, norms
 * for today's day of week and count schedules, and points the plant setting IMPDIRSTOCKCOUNT at a
 * temporary folder. Each test writes an input file into that folder and calls runOnce with a plant
 * process id equal to the customer's id. It then checks the file rename, the status left on the
 * plant process and the booked DELIVERYVARIATIONS rows. Handheld tests also point the system
 * property dictionaryLoc at the same folder and restore it afterwards. Seeded rows and the folder
 * last for the whole class, so each test uses its own ids and cleanup runs once.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-14: the import of counts from the handheld terminal reads data/hscan.odb under the dictionary
 * folder (renamed to hscan.old) and books norm minus count of each product of a department
 * ("BG" header lines) as a delivery variation on its first distribution point with a norm.
 * D-16: the import of stock counts from EasyMobiDik (StockCountingService through the scheduler)
 * reads export.dat from the plant's IMPDIRSTOCKCOUNT folder, renames it to export.old, and turns
 * each counted product of a distribution point into a delivery variation (origin 2) of norm stock
 * minus count on the counting day, and registers the count (internet order, status 3). Ids 51000(3x)
 * and 51000(4x).
 */
public class ImportStockCountsTest {

    /**
     * Application server row listening on the test server's port; runOnce assigns every plant
     * process to it and then looks the process up among this server's processes.
     */
    private static long serverId;
    /**
     * Temporary folder shared by all tests: IMPDIRSTOCKCOUNT points at it for export.dat, and
     * handheld tests use it as dictionaryLoc with hscan.odb in its data subfolder.
     */
    private static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        dir = Files.createTempDirectory("p5a-stockcount").toFile();
        // Today's day of week is the DAY_ID of every norm and count day, so the norm and the count
        // schedule match the day the import runs.
        int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, LEGACYCUSTOMERNUMBER) "
                    + "values (5100031, 5100031, 'Stock count customer', 'Y', 1, '5100031')");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, LEGACYDEPARTMENTCODE) values (5100031, 5100031, '31')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, LEGACYDISTRIBUTIONPOINTNUMBER) values (5100031, 5100031, '31')");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, LEGACYPRODUCTCODE) values (5100031, 'P5A-SHEET', 'Y', '510000031')");
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5100031, 5100031, 5100031)");
            // Norm 10 for today; the export.dat test counts 4, so it expects 10 - 4 = 6.
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (5100031, 5100031, ?, 10)", today);
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID) values (5100031, 5100031)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (5100031, 5100031, 5100031)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, PACKONCOUNTDAY) values (5100031, 5100031, ?, 'Y')", today);
            // HHT: customer 510043 (legacy), department 43, one distribution point with a norm of 8
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (5100041, 'P5H', 2)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, LEGACYCUSTOMERNUMBER, MASTERACCOUNT_ID, CURRENCY_ID) "
                    + "values (5100041, 5100041, 'HHT customer', 'Y', 1, '510043', 5100041, 5100041)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, LEGACYDEPARTMENTCODE) values (5100041, 5100041, '43')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (5100041, 5100041, 1, 'Y')");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, LEGACYPRODUCTCODE) values (5100041, 'P5A-APRON', 'Y', '51041')");
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5100041, 5100041, 5100041)");
            // Norm 8 for today; handheld tests count 3 of product 51041, so they expect 8 - 3 = 5.
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (5100041, 5100041, ?, 8)", today);
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID) values (5100041, 5100041)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (5100041, 5100041, 5100041)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, PACKONCOUNTDAY) values (5100041, 5100041, ?, 'Y')", today);
            // The merge is keyed on NAME and PLANT_ID, so a leftover row from an earlier run is
            // overwritten rather than duplicated.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID)"
                    + " values ('IMPDIRSTOCKCOUNT', 1, 'General', ?, 'S', 'Y', 1, CURRENT_TIMESTAMP)", dir.getAbsolutePath());
        }
        // Settings are read from a list built by the server, so it is rebuilt after the database
        // change before any import reads the folder.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void removeSetting() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "delete from SYSTEMSETTING where NAME = 'IMPDIRSTOCKCOUNT' and PLANT_ID = 1");
        }
        // Rebuilt again so the removed folder setting no longer stays in the server's list.
        AppServer.getInstance().buildSystemSettingsList();
        // The data subfolder is listed here too, but File.delete fails on it while it still holds
        // files; it is emptied and removed below.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        for (File f : new File(dir, "data").listFiles()) {
            f.delete();
        }
        // The folders go last, since File.delete only removes an empty directory.
        new File(dir, "data").delete();
        dir.delete();
    }

    @Test
    public void countsBecomeDeliveryVariationsOfNormMinusCount() throws Exception {
        // The count date in the header is today, which is why the variation is expected with
        // DELIVERYDATE = CURRENT_DATE.
        String yymmdd = new SimpleDateFormat("yyMMdd").format(new java.util.Date());
        // header: A, customer (7), blank, department (3), count date YYMMDD, distribution point; lines: product (9) at 4, amount (4); E ends
        Files.write(new File(dir, "export.dat").toPath(), ("A5100031 031" + yymmdd + "31\r\nD   5100000310004\r\nE\r\n").getBytes(StandardCharsets.UTF_8));
        try (Connection con = TestServer.connection()) {
            // A run that found and processed a file is expected to leave status 2.
            assertEquals(2, runOnce(con, 5100031));
            assertFalse(new File(dir, "export.dat").exists());
            assertTrue(new File(dir, "export.old").exists());
            // Origin 2 marks the variation as coming from the count; amount 6 is norm 10 minus
            // count 4.
            assertEquals(6, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100031 and PRODUCT_ID = 5100031 "
                    + "and ORIGIN = 2 and DELIVERYDATE = CURRENT_DATE"));
            // The count is also registered as exactly one internet order with status 3.
            assertEquals(1, number(con, "select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 5100031 and STATUS = 3"));
            // no new file: the run fails and creates nothing
            assertEquals(3, runOnce(con, 5100032));
            // Still one variation for the point, so the failed run booked nothing.
            assertEquals(1, number(con, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100031"));
        }
    }

    @Test
    public void handheldCountsBecomeDeliveryVariationsOfNormMinusCount() throws Exception {
        File data = new File(dir, "data");
        // mkdirs also succeeds when another test already created the folder.
        data.mkdirs();
        // header: customer (0-5), department (7-9), BG (11-12), occupancy (14-16); product line: product (11-16), amount (18-21)
        Files.write(new File(data, "hscan.odb").toPath(), ("510043 043 BG 000\r\n00000000000051041 0003\r\n").getBytes(StandardCharsets.UTF_8));
        String dictionaryLoc = System.getProperty("dictionaryLoc");
        // The handheld import finds data/hscan.odb under this property, so it is redirected for
        // the run and restored in finally.
        System.setProperty("dictionaryLoc", dir.getAbsolutePath());
        try (Connection con = TestServer.connection()) {
            // Process 14 is the handheld import; runOnce defaults to 16, the export.dat import.
            assertEquals(2, runOnce(con, 5100041, 14));
            // The input is renamed to hscan.old once read.
            assertTrue(new File(data, "hscan.old").exists());
            assertEquals(5, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100041 and PRODUCT_ID = 5100041 "
                    + "and ORIGIN = 2 and DELIVERYDATE = CURRENT_DATE"));
            assertEquals(1, number(con, "select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 5100041 and STATUS = 3"));
        } finally {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (dictionaryLoc == null) {
                System.clearProperty("dictionaryLoc");
            } else {
                System.setProperty("dictionaryLoc", dictionaryLoc);
            }
        }
    }

    @Test
    public void handheldCountOnAPackedCountDayIsDeliveredTodayAlsoWithALaterCountDay() throws Exception {
        // Taken again here because this test seeds its own norm and count days.
        int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        File data = new File(dir, "data");
        data.mkdirs();
        try (Connection con = TestServer.connection()) {
            // customer 510053, department 53: counted today (packed that day) and on the next day (not packed)
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, LEGACYCUSTOMERNUMBER, MASTERACCOUNT_ID, CURRENCY_ID) "
                    + "values (5100051, 5100051, 'HHT customer 2', 'Y', 1, '510053', 5100051, 5100041)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, LEGACYDEPARTMENTCODE) values (5100051, 5100051, '53')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (5100051, 5100051, 1, 'Y')");
            // The point reuses product 5100041, whose legacy code 51041 is what the handheld line
            // names.
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5100051, 5100051, 5100041)");
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (5100051, 5100051, ?, 8)", today);
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID) values (5100051, 5100051)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (5100051, 5100051, 5100051)");
            // Two count days: today, packed on the count day, and the next day, not packed.
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, PACKONCOUNTDAY) values (5100051, 5100051, ?, 'Y'), "
                    + "(5100052, 5100051, ?, 'N')", today, today % 7 + 1);
        }
        Files.write(new File(data, "hscan.odb").toPath(), ("510053 053 BG 000\r\n00000000000051041 0003\r\n").getBytes(StandardCharsets.UTF_8));
        String dictionaryLoc = System.getProperty("dictionaryLoc");
        System.setProperty("dictionaryLoc", dir.getAbsolutePath());
        try (Connection con = TestServer.connection()) {
            assertEquals(2, runOnce(con, 5100051, 14));
            // Despite the later unpacked count day, the variation must fall on today: 8 - 3 = 5.
            assertEquals(5, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100051 and PRODUCT_ID = 5100041 "
                    + "and ORIGIN = 2 and DELIVERYDATE = CURRENT_DATE"));
        } finally {
            if (dictionaryLoc == null) {
                System.clearProperty("dictionaryLoc");
            } else {
                System.setProperty("dictionaryLoc", dictionaryLoc);
            }
        }
    }

    @Test
    public void handheldCountUnderAnUnknownCustomerIsNotBookedForThePreviousCustomer() throws Exception {
        int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        File data = new File(dir, "data");
        data.mkdirs();
        try (Connection con = TestServer.connection()) {
            // customer 510063, department 63, counted and packed today; customer 999963 does not exist
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, LEGACYCUSTOMERNUMBER, MASTERACCOUNT_ID, CURRENCY_ID) "
                    + "values (5100061, 5100061, 'HHT customer 3', 'Y', 1, '510063', 5100061, 5100041)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, LEGACYDEPARTMENTCODE) values (5100061, 5100061, '63')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (5100061, 5100061, 1, 'Y')");
            TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5100061, 5100061, 5100041)");
            TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (5100061, 5100061, ?, 8)", today);
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID) values (5100061, 5100061)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (5100061, 5100061, 5100061)");
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, PACKONCOUNTDAY) values (5100061, 5100061, ?, 'Y')", today);
        }
        // The product line follows two headers naming customer 999963, which has no row, so the
        // last header seen belongs to an unknown customer while 510063 was read first.
        Files.write(new File(data, "hscan.odb").toPath(), ("510063 063 BG 000\r\n999963 063 BG 000\r\n999963 063 BG 000\r\n00000000000051041 0003\r\n")
                .getBytes(StandardCharsets.UTF_8));
        String dictionaryLoc = System.getProperty("dictionaryLoc");
        System.setProperty("dictionaryLoc", dir.getAbsolutePath());
        try (Connection con = TestServer.connection()) {
            // The status is not checked; only the rename and the absence of any booking matter
            // here.
            runOnce(con, 5100061, 14);
            assertTrue(new File(data, "hscan.old").exists());
            // Zero rows: the count must not be booked under the earlier, valid customer 510063.
            assertEquals(0, number(con, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100061"));
        } finally {
            if (dictionaryLoc == null) {
                System.clearProperty("dictionaryLoc");
            } else {
                System.setProperty("dictionaryLoc", dictionaryLoc);
            }
        }
    }

    @Test
    public void handheldCountAfterABlankOrShortLineIsStillBooked() throws Exception {
        try (Connection con = TestServer.connection()) {
            // Each handheld test seeds a fresh customer so its counts cannot mix with another
            // test's rows.
            hhtCustomer(con, 5100071, "510073", "73");
        }
        // a blank line between the header and its product line, and a cut-off line at the end
        assertEquals(2, importHandheld(5100071, "510073 073 BG 000\r\n\r\n00000000000051041 0003\r\n00000000000051\r\n"));
        try (Connection con = TestServer.connection()) {
            assertEquals(5, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100071 and PRODUCT_ID = 5100041 "
                    + "and ORIGIN = 2 and DELIVERYDATE = CURRENT_DATE"));
        }
    }

    @Test
    public void handheldCountUnderABlankOccupancyIsStillBooked() throws Exception {
        try (Connection con = TestServer.connection()) {
            hhtCustomer(con, 5100081, "510083", "83");
            // With IMPORTOCCUPANCYHHT on, the header's occupancy field is read, and here it holds
            // only blanks.
            TestServer.update(con, "update CUSTOMER set IMPORTOCCUPANCYHHT = 'Y' where CUSTOMER_ID = 5100081");
        }
        // The status is left unchecked; the test only requires the count to be booked.
        importHandheld(5100081, "510083 083 BG    \r\n00000000000051041 0003\r\n");
        try (Connection con = TestServer.connection()) {
            assertEquals(5, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5100081 and PRODUCT_ID = 5100041 "
                    + "and ORIGIN = 2 and DELIVERYDATE = CURRENT_DATE"));
        }
    }

    /** A handheld customer (legacy number, department code) with one distribution point counted and packed today, norm 8 of product 5100041. */
    private static void hhtCustomer(Connection con, long id, String legacy, String dept) throws Exception {
        // Every row below uses the same id, so id must be unused in all these tables; the
        // department code and legacy number must match the header written to hscan.odb.
        int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, LEGACYCUSTOMERNUMBER, MASTERACCOUNT_ID, CURRENCY_ID) "
                + "values (?, ?, 'HHT customer', 'Y', 1, ?, ?, 5100041)", id, id, legacy, id);
        TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, LEGACYDEPARTMENTCODE) values (?, ?, ?)", id, id, dept);
        TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?, ?, 1, 'Y')", id, id);
        TestServer.update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, ?, 5100041)", id, id);
        TestServer.update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, ?, 8)", id, id, today);
        TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID) values (?, ?)", id, id);
        TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)", id, id, id);
        TestServer.update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, PACKONCOUNTDAY) values (?, ?, ?, 'Y')", id, id, today);
    }

    /** Writes data/hscan.odb with the given text and runs the handheld import (process 14) once under the plant process id; answers its status. */
    private static long importHandheld(long id, String text) throws Exception {
        File data = new File(dir, "data");
        // The data folder may already exist from an earlier test; mkdirs then leaves it as is.
        data.mkdirs();
        // Overwrites any earlier hscan.odb; a previous run left only hscan.old.
        Files.write(new File(data, "hscan.odb").toPath(), text.getBytes(StandardCharsets.UTF_8));
        String dictionaryLoc = System.getProperty("dictionaryLoc");
        System.setProperty("dictionaryLoc", dir.getAbsolutePath());
        try (Connection con = TestServer.connection()) {
            // The plant process id is the customer's id, matching the convention of the other
            // tests.
            return runOnce(con, id, 14);
        } finally {
            if (dictionaryLoc == null) {
                System.clearProperty("dictionaryLoc");
            } else {
                System.setProperty("dictionaryLoc", dictionaryLoc);
            }
        }
    }

    /** Stores the plant process of plant 1 for the process (16 unless given) and runs its scheduler task once; answers the status it left. */
    private static long runOnce(Connection con, long id) throws Exception {
        // Process 16 reads export.dat from the IMPDIRSTOCKCOUNT folder.
        return runOnce(con, id, 16);
    }

    private static long runOnce(Connection con, long id, int processId) throws Exception {
        // The process row is merged by id, so repeated calls for the same process only refresh it.
        TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", processId, "Import stock counts " + processId, "Process" + processId);
        // Start and scheduled time are set one day ahead; the task is then run directly below
        // rather than waited for.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        // The merge reactivates the row with status 0 and this server's id, since a previous run
        // left it inactive with its last status.
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, 1, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, processId, tomorrow, tomorrow, serverId);
        // The loop keeps the last process with a matching id; if none matches, plantProcess stays
        // null and is passed on as such.
        PlantProcess plantProcess = null;
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // run executes the import in this thread, so the status can be read as soon as it
            // returns.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // Deactivated in finally so the plant process is switched off even when the run
            // throws.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
        // The status the task wrote, e.g. 2 after a processed file and 3 when export.dat was
        // missing.
        return number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id);
    }

}
