/*
 * Runs PDF archiving (process 117) once for a new plant whose business unit processed one delivery
 * note. It then checks the files written under PDFARCHIVING in a temporary export folder and the
 * note's ARCHIVED flag. The first connection inserts the plant and its settings, the export rule,
 * the customer structure and the note. The settings list is then rebuilt before the run on a
 * second connection.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
import static obvatia.bl.TestServer.setting;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-117 for delivery notes: with report 1 archived in keyword file format 1, the PDF archiving of
 * the plant writes each processed delivery note of its business units as a PDF with a keyword text
 * file in the PDFARCHIVING folder and flags it archived. Ids 97311xx.
 */
public class DeliveryNotePDFArchivingTest {

    private static final long PLANT = 9731101;
    private static final long NOTE = 9731111;

    @Test
    public void processedDeliveryNoteIsArchivedAsPDF() throws Exception {
        TestServer.start();
        // This temporary folder becomes the plant's PDFEXPORTPATH, so the archive files land in
        // its PDFARCHIVING subfolder.
        File exportFolder = Files.createTempDirectory("dnarchive").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 117, "PDF archiving");
            // The plant copies its LANGUAGE_ID from plant 1 and uses keyword file format 1.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, KEYWORDFILEFORMAT, SYSTEMUSER_ID, "
                    + "TIMESTAMP) select ?, 'DNA', 'Note archive plant', LANGUAGE_ID, 'Y', 'N', 0, 1, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            // The business unit reuses the plant id; its code DNABU is the one that appears in the
            // file names and keyword text.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'DNABU', 'Note archive unit', ?)", PLANT, PLANT);
            setting(con, PLANT, "LOGDESTINATION", "0", "I");
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath(), "S");
            setting(con, PLANT, "WEIGHTUNIT", "kg", "S");
            setting(con, PLANT, "EXPORTCHARSET", "0", "I");
            // This row archives report 1 as PDF in keyword format 1 for the plant.
            update(con, "insert into PLANTPDFEXPORT (PLANTPDFEXPORT_ID, PLANT_ID, REPORTNUMBER, KEYWORDFILEFORMAT, EXPORTPDF) values (?, ?, 1, 1, 'Y')", PLANT,
                    PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, 97311, 'Note archive customer', 1)", PLANT);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 3, 'Archive ward')", PLANT, PLANT);
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, 4, "
                    + "'Archive point')", PLANT, PLANT);
            // The note is processed (PN 30) and not yet archived, with the same unit as both
            // process and invoice business unit.
            update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                    + "INVOICEBUSINESSUNIT_ID, DELIVERYDATE, ARCHIVED, STATUS_ID) select ?, ?, ?, ?, ?, ?, ?, DATE '2026-11-30', 0, STATUS_ID from STATUS "
                    + "where STATUSTYPE = 'PN' and CODE = '30'", NOTE, NOTE, PLANT, PLANT, PLANT, PLANT, PLANT);
        }
        // The settings list is rebuilt after the inserts so the run can read the new plant
        // settings.
        AppServer.getInstance().buildSystemSettingsList();
        try (Connection con = TestServer.connection()) {
            // Run id 9731121 is also the key logLines reads the run's log by; the log is the
            // message if the PDF check fails.
            runOnce(con, 9731121, PLANT, 117);
            String log = logLines(con, 9731121);
            File archive = new File(exportFolder, "PDFARCHIVING");
            // The name gives DELIVERYNOTE_9731111_DNABU_DNABU: the note id followed by the process
            // and invoice unit codes.
            String name = "DELIVERYNOTE_" + NOTE + "_DNABU_DNABU";
            assertTrue(log, new File(archive, name + ".pdf").isFile());
            // The keyword line holds customer number 97311, the note number, both unit codes,
            // department 3, point 4 and the delivery date 2026-11-30 written as 30112026.
            assertEquals("97311," + NOTE + ",DNABU,DNABU,3,4,30112026", new String(Files.readAllBytes(new File(archive, name + ".txt").toPath())).trim());
            assertEquals(1, number(con, "select ARCHIVED from PACKINGNOTE where PACKINGNOTE_ID = ?", NOTE));
        }
    }
}
