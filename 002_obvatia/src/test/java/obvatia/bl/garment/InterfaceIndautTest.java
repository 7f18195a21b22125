/*
 * Runs the Indaut export (process 77) and import (process 78) through the scheduler helper against
 * plants built in the class setup, then checks the written files and the stored run status. Two
 * plants with consecutive ids are created, but only PLANT gets export and import folder settings;
 * NO_FOLDER_PLANT gets neither. The setup also stores the processes, an INDAUT system user, and a
 * customer of PLANT with a product list line. Each test adds its own rows, calls runOnce with a
 * fresh plant process id, and then reads the files in the folder or the PLANTPROCESS status. In
 * these tests status 2 follows a run that writes its files, and 3 follows a refused line or a
 * missing folder.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-77 and D-78, run by the scheduler. The Indaut export: the customers of the plant and its other
 * master data go as csv files, each with its header line, into the export folder of the plant;
 * without an export folder the run fails. The Indaut import of scan files (IndautScan_unit_...txt):
 * lines that cannot be booked go with the file to the Error folder and fail the run.
 */
public class InterfaceIndautTest {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The loop in the setup walks from PLANT to NO_FOLDER_PLANT, so the two ids must stay
     * consecutive; PLANT + 2 is used later for a third plant.
     */
    private static final long PLANT = 5400401;
    private static final long NO_FOLDER_PLANT = 5400402;

    /**
     * Both temporary folders are created once per class and are stored only as settings of PLANT,
     * so every run of PLANT writes to or reads from the same folders.
     */
    private static File exportDir;
    private static File importDir;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        exportDir = Files.createTempDirectory("p5d-indaut").toFile();
        importDir = Files.createTempDirectory("p5d-indaut-in").toFile();
        // One connection serves all setup statements and is closed when the block ends.
        try (Connection con = TestServer.connection()) {
            // A merge keyed on PROCESS_ID leaves a single row for process 77 even when the row
            // already exists.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (77, 'Indaut export', 'IndautExport', 'Y', 1, CURRENT_TIMESTAMP)");
            for (long plant = PLANT; plant <= NO_FOLDER_PLANT; plant++) {
                // The new plant copies the language of plant 1. The codes follow the offset from
                // PLANT: the plant codes are P5DI0 and P5DI1 and the unit codes are P5DIB0 and
                // P5DIB1, the unit id being the plant id.
                TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                        + "select ?, ?, 'P5D Indaut plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", plant, "P5DI" + (plant - PLANT));
                TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, ?, 'P5D Indaut unit', ?)",
                        plant, "P5DIB" + (plant - PLANT), plant);
            }
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('EXPDIRINDAUT', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, exportDir.getPath());
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (78, 'Indaut import', 'IndautImport', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('IMPDIRINDAUT', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, importDir.getPath());
            // The INDAUT user is added with id 5400490 only when no user of that name, compared in
            // upper case, exists yet.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) select 5400490, 'INDAUT', 'INDAUT', 'Indaut interface', 'x',"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from SYSTEMUSER where upper(USERNAME) = 'INDAUT')");
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (5400411, 'P5D street 1', '5400', 'P5D city')");
            TestServer.update(con, "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (5400411, 'P5DM')");
            TestServer.update(con, "insert into SALESAREA (SALESAREA_ID, CODE) values (5400411, 'P5DS')");
            // The customer's default business unit is PLANT, which ties it to the export of that
            // plant; its debtor, addresses, segment and area all use id 5400411.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, SEARCHNAME, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DEBTOR_ID, MAILADDRESS_ID, "
                    + "VISITADDRESS_ID, INVOICEADDRESS_ID, MARKETSEGMENT_ID, SALESAREA_ID, DATEACTIVE) values (5400411, 5400411, 'P5DIND', 'P5D Indaut customer', ?, 'Y', 5400411, "
                    + "5400411, 5400411, 5400411, 5400411, 5400411, DATE '2026-01-05')", PLANT);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (5400411, 'P5DART')");
            // The product list line has been active since ten days before today, so it is active
            // on the day of a run.
            TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE) values (5400411, 5400411, 5400411, CURRENT_DATE - 10)");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void exportWritesTheFilesOfThePlant() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400477, PLANT);
            // The process log is passed as the assertion message, so a failing status shows why
            // the run failed.
            assertEquals(logLines(con, 5400477), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400477"));
            List<String> customers = Files.readAllLines(new File(exportDir, "MAL_REL.csv").toPath(), StandardCharsets.ISO_8859_1);
            // The customer file must hold exactly the header and one customer line.
            assertEquals(2, customers.size());
            assertTrue(customers.get(0).startsWith("CLIENTNR;SHORT_NAME;NAME;"));
            assertTrue(customers.get(1), customers.get(1).startsWith("5400411;P5DIND;P5D Indaut customer;"));
            List<String> productLines = Files.readAllLines(new File(exportDir, "MAL_ARR.csv").toPath(), StandardCharsets.ISO_8859_1);
            assertEquals(productLines.toString(), 2, productLines.size());
            // For these six files only their existence is checked, not their content.
            for (String name : new String[] {"MAL_AFD", "MAL_A43", "MAL_ARG", "MAL_ART", "MAL_ARR", "MAL_A42"}) {
                assertTrue(name, new File(exportDir, name + ".csv").isFile());
            }
        }
    }

    /** A department line starts with the number of its customer, not 0. */
    @Test
    public void departmentsGoWithTheirCustomerNumber() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The department is linked to a plant department of PLANT and to customer 5400411 with
            // department number 5, which are the first two fields of the expected line.
            TestServer.update(con, "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, PLANT_ID) values (5400421, 'P5DPD', ?)", PLANT);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, PLANTDEPARTMENT_ID)"
                    + " values (5400421, 5400411, 5, 'Indaut dept A', 'Y', 5400421)");
            runOnce(con, 5400475, PLANT);
            List<String> departments = Files.readAllLines(new File(exportDir, "MAL_AFD.csv").toPath(), StandardCharsets.ISO_8859_1);
            // The whole line is matched, including its trailing blank fields.
            assertTrue(departments.toString(), departments.contains("5400411;5;Indaut dept A;0;N; ; ; "));
        }
    }

    /** A non-pool item of the plant is written with all 54 columns of the MAL_A42 header. */
    @Test
    public void uniqueItemsGoWithAllColumnsOfTheHeader() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5400431, 'P5DL')");
            TestServer.update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (5400431, 'P5DA')");
            TestServer.update(con, "insert into LOCKER (LOCKER_ID, BANK, LOCKER) values (5400431, 'B7', 'L12')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (5400431, 5400411, 431)");
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, LOCKER_ID) values (5400431, 5400431, 1, 5400431)");
            // The item belongs to the unit with the id of PLANT and to customer 5400411, and
            // carries size 5400431.
            TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID, STAY_ID)"
                    + " values (5400431, 'P5DUI431', ?, 5400411, 5400411, 5400431, 1452, 1453)", PLANT);
            TestServer.update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (5400431, 5400431)");
            TestServer.update(con, "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, QUALITYGRADE_ID, PURCHASEDATE, FIRSTISSUEDATE, LASTISSUEDATE)"
                    + " values (5400431, 5400431, DATE '2026-01-05', DATE '2026-01-12', DATE '2026-01-12')");
            runOnce(con, 5400476, PLANT);
            List<String> items = Files.readAllLines(new File(exportDir, "MAL_A42.csv").toPath(), StandardCharsets.ISO_8859_1);
            // Splitting with limit -1 keeps trailing empty fields, so a line that ends in empty
            // columns still counts all 54.
            assertEquals(54, items.get(0).split(";", -1).length);
            String[] item = items.get(1).split(";", -1);
            assertEquals(items.get(1), 54, item.length);
            // Ten columns are picked by index: the item's primary id, wearer number 431, 2026 as
            // the purchase year, the first issue date written as yyyyMMdd, the product, size and
            // grade codes, a fixed "I", and the locker's bank and locker.
            assertEquals(java.util.Arrays.asList("P5DUI431", "431", "2026", "20260112", "P5DART", "P5DL", "P5DA", "I", "B7", "L12"), java.util.Arrays.asList(
                    item[0], item[2], item[5], item[8], item[10], item[11], item[24], item[26], item[41], item[42]));
        }
    }

    /** A customer of the plant only through the invoice unit of its activity goes with its wearers. */
    @Test
    public void customerOfTheInvoiceUnitGoesWithItsWearers() throws Exception {
        // A third plant, PLANT + 2 = 5400403, lies outside the setup loop, so its unit code is
        // P5DIB2 and the two setup plants are not changed.
        long plant = PLANT + 2;
        // A folder of its own keeps this run's files apart from those of PLANT.
        File dir = Files.createTempDirectory("p5d-indaut-inv").toFile();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P5DI2', 'P5D Indaut plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", plant);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P5DIB2', 'P5D Indaut unit', ?)", plant, plant);
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('EXPDIRINDAUT', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", plant, dir.getPath());
            AppServer.getInstance().buildSystemSettingsList();
            // The customer's default unit is NO_FOLDER_PLANT, and it reuses the addresses, segment
            // and area of customer 5400411 with its own debtor 5400441.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, SEARCHNAME, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DEBTOR_ID, MAILADDRESS_ID, "
                    + "VISITADDRESS_ID, INVOICEADDRESS_ID, MARKETSEGMENT_ID, SALESAREA_ID, DATEACTIVE) values (5400441, 5400441, 'P5DINV', 'P5D invoiced customer', ?, 'Y', "
                    + "5400441, 5400411, 5400411, 5400411, 5400411, 5400411, DATE '2026-01-05')", NO_FOLDER_PLANT);
            // The activity is processed by the unit of NO_FOLDER_PLANT and invoiced by the unit of
            // the new plant, which is the customer's only link to that plant.
            TestServer.update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (5400441, 1, ?, ?)",
                    NO_FOLDER_PLANT, plant);
            // The wearer is active from the start of 2026 to the end of 2099, so it is active on
            // the day of the run.
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, DATEACTIVE, DATEINACTIVE) "
                    + "values (5400441, 5400441, 441, 'M', DATE '2026-01-05', DATE '2099-12-31')");
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (5400441, 5400441, 1)");
            runOnce(con, 5400479, plant);
            // Index 1 is the first line after the header; the customer line starts with its number
            // and search name, and the wearer line with the customer number and wearer number 441.
            assertTrue(Files.readAllLines(new File(dir, "MAL_REL.csv").toPath(), StandardCharsets.ISO_8859_1).get(1).startsWith("5400441;P5DINV;"));
            assertTrue(Files.readAllLines(new File(dir, "MAL_A43.csv").toPath(), StandardCharsets.ISO_8859_1).get(1).startsWith("5400441;441;"));
        }
    }

    @Test
    public void withoutExportFolderTheRunFails() throws Exception {
        try (Connection con = TestServer.connection()) {
            // NO_FOLDER_PLANT has no EXPDIRINDAUT setting.
            runOnce(con, 5400478, NO_FOLDER_PLANT);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400478"));
        }
    }

    @Test
    public void importRejectsLinesThatCannotBeBooked() throws Exception {
        // Month 13 in 20261345 makes the date invalid; the second line has a valid date of today
        // but a primary id that no item has.
        String bad = "1;P5DUNKNOWN01;20261345;101500;WS1";
        String unknown = "1;P5DUNKNOWN02;" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ";101500;WS1";
        // The file name carries P5DIB0, the unit code of PLANT, whose IMPDIRINDAUT setting points
        // to importDir; the lines end in CRLF and are written as ISO-8859-1.
        Files.write(new File(importDir, "IndautScan_P5DIB0_1.txt").toPath(), (bad + "\r\n" + unknown + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        try (Connection con = TestServer.connection()) {
            // The fourth argument selects process 78, the import, instead of the export that the
            // three-argument overload uses.
            runOnce(con, 5400479, PLANT, 78);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400479"));
            List<String> rejected = Files.readAllLines(new File(importDir, "Error/IndautScan_P5DIB0_1.ABS").toPath(), StandardCharsets.ISO_8859_1);
            // Both rejected lines appear, in file order and unchanged, in a file of the same name
            // with extension .ABS in the Error subfolder.
            assertEquals(java.util.Arrays.asList(bad, unknown), rejected);
            // The scan file no longer exists in the import folder after the run.
            assertTrue(!new File(importDir, "IndautScan_P5DIB0_1.txt").exists());
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores a plant process of the plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long plant) throws Exception {
        // Process 77, the export, is the default for tests that do not name a process.
        runOnce(con, id, plant, 77);
    }

    private static void runOnce(Connection con, long id, long plant, int process) throws Exception {
        TestServer.runOnce(con, id, plant, process);
    }

}
