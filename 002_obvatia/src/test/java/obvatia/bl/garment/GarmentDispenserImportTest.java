/*
 * Runs the scheduled garment dispenser import once against a temporary transfer directory, then
 * checks the database rows and where the log file ended up. Setup seeds a plant and its
 * transfer-path setting, a customer whose type 5 dispenser interface has import switched on, three
 * transactions and one process log line in the customer's UPLOAD folder. runOnce then executes
 * plant process 5200320 for process 20. Afterwards the test reads back the answered transaction's
 * fields, each transaction's status code through the STATUS table, and both folders. If the
 * process status is wrong, the job log lines gathered by log() become the failure message.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.plant;
import static obvatia.dal.garment.ProcessCleanUpWearersTest.runOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.Test;

/**
 * D-20: the plant process "import from garment dispenser" run by the scheduler reads the process
 * log of a standard-interface (type 5) dispenser: each answered transaction gets the dispenser's
 * priority, message, field index and remark; the customer's exported transactions the log did not
 * answer go back to be resent (11); the log is moved to Processed; ids 52003xx.
 */
public class GarmentDispenserImportTest {

    /**
     * Serves as the plant id, as the plant id of both settings, and as the customer's default
     * business unit id.
     */
    private static final long PLANT = 5200300;

    @Test
    public void processLogAnswersAreStoredAndUnansweredTransactionsResent() throws Exception {
        // The port returned by the started server is handed to runOnce, so the process runs
        // against this server.
        int port = TestServer.start();
        // This directory becomes the PATHFORTRANSFERGDINFO value, and the process works below it
        // in a folder named after the customer number. With customer 5200300, that is
        // dir/5200300/UPLOAD for input and dir/5200300/Processed for handled logs.
        Path dir = Files.createTempDirectory("p5b-gd");
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "P5BG");
            // The merge keys on NAME and PLANT_ID, so a rerun on the same database replaces the
            // setting instead of failing on a duplicate.
            update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (NAME, PLANT_ID) values ('PATHFORTRANSFERGDINFO', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT, dir.toString());
            update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (NAME, PLANT_ID) values ('LOGDESTINATION', ?, 'General', '0', 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, DATEACTIVE, MASTERACCOUNT_ID) values (5200300, 5200300, 'P5B dispenser customer', ?, DATE '2026-01-01', 5200300)", PLANT);
            // Only the interface type 5 and the IMPORTGARMTRANS flag are set on the customer;
            // everything else the process needs comes from the plant settings.
            update(con, "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACEI, IMPORTGARMTRANS, SYSTEMUSER_ID, TIMESTAMP) values (5200300, 5, 'Y', 1, CURRENT_TIMESTAMP)");
            // exported and answered, exported and not answered, new
            transaction(con, 5200301, "20");
            transaction(con, 5200302, "20");
            transaction(con, 5200303, "10");
            Path upload = dir.resolve("5200300").resolve("UPLOAD");
            Files.createDirectories(upload);
            // One semicolon-separated answer line for transaction 5200301, ending in CRLF. The
            // assertions below map its fields: priority 2, message code P5BN1, field index 4 and
            // remark "Size too small". Transaction 5200302 has no line, which is why it should go
            // back to 11.
            Files.write(upload.resolve("processlog_5200300_1.txt"), "5200301;ISSUE;2;P5BN1;4;Size too small\r\n".getBytes(StandardCharsets.US_ASCII));
            // Merged like the settings, so the process row for id 20 exists with a log file name
            // whatever state the database is in.
            update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (20, 'Import from garment dispenser', 'ImportGarmentDispenser', 'Y', 1, CURRENT_TIMESTAMP)");
            // Reloads the settings list after the merges above, so the run below sees the new
            // path.
            AppServer.getInstance().buildSystemSettingsList();

            runOnce(con, 5200320, PLANT, 20, port);

            assertEquals(log(con), 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5200320"));
            // CREDIT = 3 is the value the transaction helper inserted; the import is expected to
            // leave it unchanged while it fills in the other fields.
            assertEquals(1, number(con, "select count(*) from GDTRANSACTION G, GARMENTDISPENSERMESSAGE M where M.GARMENTDISPENSERMESSAGE_ID = G.GARMENTDISPENSERMESSAGE_ID "
                    + "and G.GDTRANSACTION_ID = 5200301 and M.CODE = 'P5BN1' and G.PRIORITY = 2 and G.FIELDINDEX = 4 and G.REMARK = 'Size too small' and G.CREDIT = 3"));
            assertEquals("20", status(con, 5200301));
            assertEquals("11", status(con, 5200302));
            assertEquals("10", status(con, 5200303));
            File[] processed = dir.resolve("5200300").resolve("Processed").toFile().listFiles();
            assertEquals(1, processed.length);
            // The moved log keeps its base name with a suffix inserted before the .OK extension,
            // so only the prefix and the ending are checked.
            assertTrue(processed[0].getName(), processed[0].getName().startsWith("processlog_5200300_1_") && processed[0].getName().endsWith(".OK"));
            assertEquals(0, upload.toFile().listFiles().length);
        }
    }

    /**
     * The status is given as a GD status code and turned into its STATUS_ID by the insert-select.
     * If no GD status has that code, the select yields no row and no transaction is inserted.
     */
    private static void transaction(Connection con, long id, String status) throws Exception {
        update(con, "insert into GDTRANSACTION (GDTRANSACTION_ID, CUSTOMER_ID, TRANSACTIONTYPE, GARMENTDISPENSERCODE, WEARERNUMBER, CREDIT, CREATIONDATE, STATUS_ID) "
                + "select ?, 5200300, 10, 'GD1', 12, 3, CURRENT_TIMESTAMP, STATUS_ID from STATUS where STATUSTYPE = 'GD' and CODE = ?", id, status);
    }

    /**
     * Joins job lines to their part and job for plant process 5200320 and returns the messages in
     * line id order, one per line.
     */
    private static String log(Connection con) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (java.sql.ResultSet rs = con.createStatement().executeQuery("select l.MESSAGE from ABSLOGPROCESSJOBLINE l "
                + "join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID where j.PLANTPROCESS_ID = 5200320 order by l.ABSLOGPROCESSJOBLINE_ID")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String status(Connection con, long id) throws Exception {
        // The code of the transaction's status, compared as text with the expected codes.
        return String.valueOf(number(con, "select S.CODE from GDTRANSACTION G, STATUS S where S.STATUS_ID = G.STATUS_ID and G.GDTRANSACTION_ID = ?", id));
    }
}
