package obvatia.bl.garment;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-78, action 3 of an Indaut scan line: the outscan of an item at the customer (stay 1/20) is undone
 * by ScanProcedures.undoOutscanSortBatch unless its delivery scan is on a packing note: delivered in
 * the past, nothing is undone; delivered today or later, the line is refused (not BNL). Ids 97000xx.
 */
public class IndautUndoOutscanTest {

    /**
     * ID serves as plant, unit, customer, product and workstation id. The items use ID + 10 to ID
     * + 12 and the plant process uses ID + 70.
     */
    private static final long ID = 9700001;
    private static final long AT_CUSTOMER = 1452;
    private static final long INSCANNED = 1456;

    private static File importDir;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        importDir = Files.createTempDirectory("undo-indaut-in").toFile();
        TestServer.update("merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (78, 'Indaut import', 'IndautImport', 'Y', 1, CURRENT_TIMESTAMP)");
        // The language is copied from plant 1, so plant 1 must exist.
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, 'UNDOP', 'Undo plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", ID);
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'UNDOB', 'Undo unit', ?)", ID, ID);
        TestServer.update("merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('IMPDIRINDAUT', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                ID, importDir.getPath());
        // Inserted only when no INDAUT user exists, compared case-insensitively, so a user made by
        // another test class on the same server is reused.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) select ?, 'INDAUT', 'INDAUT', 'Indaut interface', 'x',"
                + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from SYSTEMUSER where upper(USERNAME) = 'INDAUT')", ID);
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'UNDOWS', 'Undo station', ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", ID, ID, ID);
        // The item codes U9700011 to U9700013 must lie inside this range.
        TestServer.update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE) "
                + "values (?, ?, 1, 8, 'U9700000', 'U9709999')", ID, ID);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Undo customer', ?, ?)", ID, ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'UNDOP', 'Y')", ID);
        // The settings list is rebuilt so it holds the import folder merged above; without it the
        // import cannot find the folder.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void outscanIsUndoneUnlessItsNoteIsDelivered() throws Exception {
        // 11: on a note delivered three days ago; 12: on a note delivered in three days; 13: on no note
        item(ID + 10, "U9700011", -3);
        item(ID + 11, "U9700012", 3);
        item(ID + 12, "U9700013", null);
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // A line holds the action, the item code, the date, the time and the workstation code.
        String past = "3;U9700011;" + today + ";000100;UNDOWS";
        String future = "3;U9700012;" + today + ";000100;UNDOWS";
        String noNote = "3;U9700013;" + today + ";000100;UNDOWS";
        // The file name carries the unit code UNDOB. Lines end in CRLF and are written in
        // ISO-8859-1, as the error file is read back.
        Files.write(new File(importDir, "IndautScan_UNDOB_1.txt").toPath(), (past + "\r\n" + future + "\r\n" + noNote + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        runOnce(ID + 70);
        // The line time is today at 00:01:00 (today + "000100"). The items were outscanned a day
        // earlier, so a LASTOUTSCANDATE below it means nothing was replayed.
        Timestamp lineTime = new Timestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(today + "000100").getTime());

        // the delivered note: nothing undone (0), no scan written, the item as it was
        assertEquals(AT_CUSTOMER, number("select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", ID + 10));
        assertEquals(0, number("select count(*) from SCAN where UNIQUEITEM_ID = ?", ID + 10));
        assertEquals(1, number("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and LASTOUTSCANDATE < ?", ID + 10, lineTime));
        // the note still to be delivered: the line is refused (the item is on a packing note) and rolled back
        List<String> rejected = Files.readAllLines(new File(importDir, "Error/IndautScan_UNDOB_1.ABS").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(Arrays.asList(future), rejected);
        assertEquals(0, number("select count(*) from SCAN where UNIQUEITEM_ID = ?", ID + 11));
        // no note: undone; the item goes back to its previous stay and the outscan is replayed at the
        // line's time as a scan of type 22, so it is at the customer again, out since the line's time
        assertEquals(1, number("select count(*) from SCAN where UNIQUEITEM_ID = ? and TRANSACTIONTYPE_ID = 22 and SCANTIMESTAMP = ?", ID + 12, lineTime));
        assertEquals(1, number("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and STAY_ID = ? and PREVSTAY_ID = ? and LASTOUTSCANDATE = ?",
                ID + 12, AT_CUSTOMER, INSCANNED, lineTime));
        // one refused line fails the run
        assertEquals(3, number("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", ID + 70));
    }

    /** An outscanned item of the unit, scanned yesterday, with its delivery scan on a note delivered days from today (null: on no note). */
    private static void item(long id, String code, Integer days) throws Exception {
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, POOLITEM, STATUS_ID, STAY_ID, PREVSTAY_ID, "
                + "LASTSCANDATE, LASTOUTSCANDATE) values (?, ?, ?, ?, ?, 0, 1452, ?, ?, CURRENT_TIMESTAMP - 1, CURRENT_TIMESTAMP - 1)", id, code, ID, ID, ID, AT_CUSTOMER, INSCANNED);
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, GARMENTSEQUENCENUMBER) values (?, 1)", id);
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES) values (?, 1)", id);
        if (days != null) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, "
                    + "?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)", id, id, ID,
                    java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(days)));
        }
        // The note id equals the item id, so each item has its own note. With no days given,
        // PACKINGNOTE_ID stays null and the item is on no note.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID, "
                + "PREVIOUSSTAY_ID, TOTALNUMBEROFPIECES, SCANTIMESTAMP, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP - 1, CURRENT_TIMESTAMP)",
                id, ID, ID, ID, id, days == null ? null : Long.valueOf(id), INSCANNED);
    }

    /** Stores a D-78 plant process of the plant and runs its scheduler task once, at once. */
    private static void runOnce(long id) throws Exception {
        // Start and schedule time lie a day ahead, so the process is not due; the task is run
        // directly below.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        long serverId = number("select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", TestServer.start());
        TestServer.update("merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, 78, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, ID, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        // If no process has the id, plantProcess stays null.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // Done in finally, so the process stays inactive after this test even when the task
            // throws.
            TestServer.update("update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

}
