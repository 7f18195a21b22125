/*
 * Feeds text files to process 69 through a temporary folder set as the IMPDIRDW setting of a
 * dedicated plant. It runs the process once via TestServer.runOnce, then checks the packing notes,
 * the Ok and Fail copies and the removal of the source file. Setup creates the plant with plant
 * 1's language, a business unit, the setting, a customer on that unit, one delivery point, a
 * product and a size, then rebuilds the server's settings list. Each file line holds a point code,
 * a yyyyMMdd date, product code, size code and quantity, separated by semicolons. Both tests share
 * the folder and data but use their own files and plant process ids.
 */
package obvatia.dal.garment;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-69: the DW import, run by the scheduler: the delivered quantities of the text files in the
 * plant's import folder become delivery notes, one per delivery point and date; the lines taken are
 * copied to Ok, the rejected ones with their reason to Fail, and the file is removed.
 */
public class ImportDWProcessTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 5400601;

    private static File importDir;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A fresh temporary folder per class run, so no files from earlier runs are present.
        importDir = Files.createTempDirectory("p5d-dw").toFile();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (69, 'DW import', 'ImportDW', 'Y', 1, CURRENT_TIMESTAMP)");
            // The plant copies LANGUAGE_ID from plant 1, so plant 1 must exist for the insert to
            // add a row.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P5D6', 'P5D DW plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5400602, 'P5DBU6', 'P5D DW unit', ?)", PLANT);
            // Merge keyed on NAME and PLANT_ID, so the setting for this plant is replaced rather
            // than duplicated.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('IMPDIRDW', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, importDir.getPath());
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (5400611, 5400611, 'P5D DW customer', 5400602, 'Y')");
            TestServer.update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (5400611, 5400611, 'P5DDP1', 'P5D dock')");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (5400611, 'P5DDWART')");
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5400611, 'P5DM')");
        }
        // Rebuilt after the setting insert and before any run, so the settings list the server
        // holds includes IMPDIRDW for this plant.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void deliveredQuantitiesBecomeDeliveryNotes() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // Two good lines for the same point, date, product and size, with 4 and 3, which must add
        // up to 7 on one note.
        String first = "P5DDP1;" + today + ";P5DDWART;P5DM;4";
        String second = "P5DDP1;" + today + ";P5DDWART;P5DM;3";
        // unknownPoint names a code with no delivery point and noQuantity has quantity 0; both
        // must reach Fail with the reason appended after a semicolon.
        String unknownPoint = "P5DXX;" + today + ";P5DDWART;P5DM;1";
        String noQuantity = "P5DDP1;" + today + ";P5DDWART;P5DM;0";
        // Written in the order good, unknown, good, zero; Ok and Fail are expected to keep the
        // relative order of their lines.
        Files.write(new File(importDir, "dw1.txt").toPath(), Arrays.asList(first, unknownPoint, second, noQuantity), Charset.defaultCharset());
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400669);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400669"));
            // One note per delivery point and date, so both good lines land on a single note.
            assertEquals(1, number(con, "select count(*) from PACKINGNOTE where DELIVERYPOINT_ID = 5400611"));
            assertEquals(7, number(con, "select sum(L.DELIVEREDAMOUNT) from PACKINGNOTELINE L, PACKINGNOTE P where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID "
                    + "and P.DELIVERYPOINT_ID = 5400611 and L.PRODUCT_ID = 5400611 and L.SIZEDEFINITION_ID = 5400611"));
            assertEquals(Arrays.asList(first, second), Files.readAllLines(new File(importDir, "Ok/dw1.txt").toPath(), Charset.defaultCharset()));
            assertEquals(Arrays.asList(unknownPoint + ";Delivery point P5DXX not found", noQuantity + ";Quantity 0 is not above 0"),
                    Files.readAllLines(new File(importDir, "Fail/dw1.txt").toPath(), Charset.defaultCharset()));
            // The source file must be gone from the import folder after the run.
            assertTrue(!new File(importDir, "dw1.txt").exists());
        }
    }

    @Test
    public void deliveryNoteGetsNumberStatusAndUnitOfThePlant() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        Files.write(new File(importDir, "dw2.txt").toPath(), Arrays.asList("P5DDP2;" + today + ";P5DDWART;P5DM;2"), Charset.defaultCharset());
        try (Connection con = TestServer.connection()) {
            // P5DDP2 is inserted only in this test; the file was written before, but it is read
            // only when runOnce runs.
            TestServer.update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (5400612, 5400611, 'P5DDP2', 'P5D gate')");
            runOnce(con, 5400670);
            // One count checks at once a positive note number, the plant's business unit 5400602
            // and the status of type 'PN' with code '30'.
            assertEquals(1, number(con, "select count(*) from PACKINGNOTE where DELIVERYPOINT_ID = 5400612 and NOTENUMBER > 0 "
                    + "and PROCESSBUSINESSUNIT_ID = 5400602 and STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30')"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Delegates with this class's plant and process 69.
        TestServer.runOnce(con, id, PLANT, 69);
    }

}
