/*
 * Starts the test server once, registers process 68 and the plant with one business unit, then
 * each test seeds packing notes and runs the process once. Each test first points EXPDIRTVN at a
 * new temporary folder, so the folder holds only that run's file. The process finds the plant's
 * notes only through PROCESSBUSINESSUNIT_ID = BU. The tests then check the plant process status,
 * the file text and the EXPORTED flags.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-68: the plant process that exports the plant's delivery notes, run by the scheduler, writes one
 * line per note not yet exported (delivery date; customer number, legacy number first; reference or remark;
 * delivered total; note number) to a file in the EXPDIRTVN folder and marks the notes as exported.
 */
public class ExportDeliveryNotesTest {

    static final long PLANT = 5800000;
    /**
     * The business unit inserted under PLANT; note() gives every seeded packing note this unit.
     */
    static final long BU = 5800001;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            process(con, 68, "Export delivery notes");
            plant(con, PLANT, "P6C");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'P6CBU1', 'P6C unit', ?)", BU, PLANT);
        }
    }

    @Test
    public void exportsUnexportedNotesOfThePlant() throws Exception {
        File dir = Files.createTempDirectory("p6c-delnotes").toFile();
        try (Connection con = TestServer.connection()) {
            setting(con, PLANT, "EXPDIRTVN", dir.getAbsolutePath(), "S");
            // Rebuilds the server's settings list after EXPDIRTVN was written and before the run.
            AppServer.getInstance().buildSystemSettingsList();
            // The legacy number holds the field separator; the expected line shows "LEG1", so the
            // export drops the semicolon. The second customer has no legacy number, so its
            // customer number 5800011 is written instead.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LEGACYCUSTOMERNUMBER) values (5800010, 5800010, 'P6C one', 'L;EG1')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (5800011, 5800011, 'P6C two')");
            note(con, 5800020, 5800020, 5800010, "REF1", null, 0);
            note(con, 5800021, 5800021, 5800011, null, "remark", 0);
            // Already exported, so it gets no line in the file, yet it counts toward the three
            // EXPORTED rows checked at the end.
            note(con, 5800022, 5800022, 5800011, "OLD", null, 1);
            // Note 5800020 delivers 5 + 7 = 12, written as "12.0"; note 5800021 has no lines and
            // gets "0.0".
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, DELIVEREDAMOUNT) values (5800030, 5800020, 5)");
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, DELIVEREDAMOUNT) values (5800031, 5800020, 7)");
            runOnce(con, 5800040, PLANT, 68);
            // The run is expected to leave its plant process row at status 2.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800040"));
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            // Each record ends with a semicolon and CRLF. The date 2026-03-01 is written as
            // 20260301, and the remark stands in for the missing reference of note 5800021.
            assertEquals("20260301;LEG1;REF1;12.0;5800020;\r\n20260301;5800011;remark;0.0;5800021;\r\n", text);
            assertEquals(3, number(con, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID between 5800020 and 5800022 and EXPORTED = 1"));
        }
    }

    @Test
    public void cancelledNoteIsNotMarkedExported() throws Exception {
        File dir = Files.createTempDirectory("p6c-cancelled").toFile();
        try (Connection con = TestServer.connection()) {
            setting(con, PLANT, "EXPDIRTVN", dir.getAbsolutePath(), "S");
            AppServer.getInstance().buildSystemSettingsList();
            note(con, 5800023, 5800023, 0, "CANC", null, 0);
            // Gives the note the PN status with code 40, the cancelled case this test covers.
            update(con, "update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '40') where PACKINGNOTE_ID = 5800023");
            runOnce(con, 5800041, PLANT, 68);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5800041"));
            // The run still ends at status 2, but this note keeps EXPORTED = 0.
            assertEquals(0, number(con, "select EXPORTED from PACKINGNOTE where PACKINGNOTE_ID = 5800023"));
        }
    }

    /**
     * Every note gets delivery date 2026-03-01 and business unit BU; number becomes NOTENUMBER and
     * exported the starting EXPORTED flag.
     */
    private static void note(Connection con, long id, long number, long customer, String reference, String remark, int exported) throws Exception {
        update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, REFERENCENUMBER, REMARK, EXPORTED) "
                + "values (?, ?, ?, ?, DATE '2026-03-01', ?, ?, ?)", id, number, customer, BU, reference, remark, exported);
    }
}
