/*
 * Tests the HL7 import plant process end to end: admitting, refusing, discharging, removing,
 * transferring, and admitting a private person. @BeforeClass starts the server and creates a
 * temporary import folder. It registers process 67, a plant whose IMPDIRHL7 setting names that
 * folder, a residential customer with ward code PWBW1, a customer without settings, and a
 * private-person customer with ward code PWBH1. Each test writes message files with message and
 * write, then calls runOnce, which stores a plant process under a new id and runs its scheduler
 * task on this thread. The test then checks the database rows and whether each file landed in Done
 * or Error. All tests share the folder, and files leave it when processed.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-67: the HL7 import plant process reads every *.hl7 file of the plant's IMPDIRHL7 folder, one
 * ADT message per file: A01/A04 admit a resident of the customer named in ZPV (its room is created
 * on the ward's first distribution point when missing), A03 discharges, A23 removes. Accepted files
 * go to Done, refused ones (unknown customer, customer without residential settings, client
 * already there) to Error.
 */
public class HL7ImportTest {

    /**
     * Milliseconds in one day; runOnce schedules the process this far ahead and then runs it
     * directly.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Plant, customer, department and distribution point share one numeric id. The assertions
     * compare room rows against DEPARTMENT and DISTRIBUTIONPOINT.
     */
    private static final long PLANT = 97001L;
    private static final long CUSTOMER = 97001L;
    private static final long DEPARTMENT = 97001L;
    private static final long DISTRIBUTIONPOINT = 97001L;
    /**
     * Customers are found by these names, which message places in the ZPV segment.
     */
    private static final String CUSTOMER_NAME = "PWB Care Home";
    private static final String PRIVATE_NAME = "PWB Home Care";

    /**
     * Id of the application server row for the port this run listens on; every plant process
     * runOnce stores is assigned to it.
     */
    private static long serverId;
    private static File importDir;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // A fresh temporary directory per run, so files from an earlier run are not picked up.
        importDir = Files.createTempDirectory("pwb-hl7").toFile();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            // merge ... key inserts or updates by PROCESS_ID, so the row is written whether or not
            // process 67 is already present.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (67, 'HL7 import', 'ImportHL7', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'PWB1', 'PWB HL7 plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", PLANT);
            // The plant's import folder setting holds importDir's path; VALUE is quoted as an
            // identifier.
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID) values ('IMPDIRHL7', ?, 'General', ?, 'S', '', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)",
                    PLANT, importDir.getPath());
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, 97001, ?, 1, ?)", CUSTOMER, CUSTOMER_NAME, CUSTOMER);
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, OUTREGISTRATION, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 0, 1, 1, CURRENT_TIMESTAMP)", CUSTOMER);
            // The ward code PWBW1 matches the ward part of the PV1 location "PWBW1^room", and new
            // rooms are expected on this department.
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, LEGACYDEPARTMENTCODE) "
                    + "values (?, ?, 1, 'PWB ward', 'Y', 'PWBW1')", DEPARTMENT, CUSTOMER);
            // The ward's only distribution point, which a newly created room is expected to use.
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                    + "values (?, ?, 1, 'PWB ward point', 'Y')", DISTRIBUTIONPOINT, DEPARTMENT);
            // a customer without residential settings
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (97004, 97004, "
                    + "'PWB Plain Laundry', 1, 97004)");
            // a customer whose clients are private persons (customer clients 1)
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (97002, 97002, ?, 1, 97002)",
                    PRIVATE_NAME);
            // CUSTOMERCLIENTS 1 makes this the private-person customer; admissions create a
            // CLIENTPRIVATEPERSON row and no resident.
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS, SYSTEMUSER_ID, TIMESTAMP) values (97002, 1, 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, LEGACYDEPARTMENTCODE) "
                    + "values (97002, 97002, 1, 'PWB home care', 'Y', 'PWBH1')");
            // Point 97003 has an id different from its department 97002, so the private-person
            // assertion shows the point was taken from the ward.
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                    + "values (97003, 97002, 2, 'PWB home point', 'Y')");
        }
        // Reloads the system settings so the IMPDIRHL7 row inserted above is seen by the process.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void admittedPatientBecomesAResidentInANewRoom() throws Exception {
        // Admits client number 97011 to room R12, which does not exist yet on ward PWBW1.
        write("admit97011.hl7", message("A01", 97011, "Smith^Anna", "PWBW1^R12", CUSTOMER_NAME, null, null));

        try (Connection con = TestServer.connection()) {
            // Each run gets its own plant process id, from 97067 upward, so runs never overwrite
            // each other's row.
            runOnce(con, 97067);

            long clientId = number(con, "select CLIENT_ID from CLIENT where CUSTOMER_ID = ? and CLIENTNUMBER = 97011", CUSTOMER);
            assertTrue("the client is created", clientId > 0);
            // The "last^first" name becomes NAME "last first", SEARCHNAME the last name and
            // FIRSTNAME the first. The F in PID is expected as GENDER 2.
            assertEquals("Smith Anna|Smith|Anna|2", text(con, "select NAME || '|' || SEARCHNAME || '|' || FIRSTNAME || '|' || GENDER from CLIENT where CLIENT_ID = ?", clientId));
            // Room R12 was created by the import on the ward's distribution point. The label name
            // is the joined name.
            assertEquals("as a resident of the new room R12 on the ward's distribution point", "R12|" + DISTRIBUTIONPOINT + "|Smith Anna",
                    text(con, "select DR.ROOMNUMBER || '|' || DR.DISTRIBUTIONPOINT_ID || '|' || CR.LABELNAME from CLIENTRESIDENT CR, DEPARTMENTROOM DR "
                            + "where CR.CLIENT_ID = ? and DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID and DR.DEPARTMENT_ID = ?", clientId, DEPARTMENT));
            // Exactly one client link, with the same id as the client.
            assertEquals(1, number(con, "select count(*) from CLIENT_LINK where CLIENT_LINK_ID = ?", clientId));
            assertTrue("the file is done", new File(importDir, "Done/admit97011.hl7").exists());
            // The file is moved to Done, not copied.
            assertFalse(new File(importDir, "admit97011.hl7").exists());
        }
    }

    @Test
    public void refusedMessagesGoToErrorAndChangeNothing() throws Exception {
        // Three files go into one run: a known customer, a name matching no customer, and the
        // customer without residential settings.
        write("admit97012.hl7", message("A01", 97012, "Brown^Bob", "PWBW1^R14", CUSTOMER_NAME, null, null));
        write("unknown97013.hl7", message("A01", 97013, "Grey^Carl", "PWBW1^R14", "PWB Unknown Home", null, null));
        write("nosettings97019.hl7", message("A01", 97019, "Grey^Ida", "PWBW1^R14", "PWB Plain Laundry", null, null));
        try (Connection con = TestServer.connection()) {
            runOnce(con, 97068);
            // the same patient admitted again
            write("again97012.hl7", message("A04", 97012, "Brown^Bob", "PWBW1^R15", CUSTOMER_NAME, null, null));
            runOnce(con, 97069);

            assertTrue(new File(importDir, "Done/admit97012.hl7").exists());
            assertTrue("unknown customer", new File(importDir, "Error/unknown97013.hl7").exists());
            assertTrue("client already exists", new File(importDir, "Error/again97012.hl7").exists());
            assertTrue("customer without residential settings", new File(importDir, "Error/nosettings97019.hl7").exists());
            // The two refused admissions created no client.
            assertEquals(0, number(con, "select count(*) from CLIENT where CLIENTNUMBER in (97013, 97019)"));
            // The client keeps room R14, so the repeated admission to R15 changed nothing.
            assertEquals("R14", text(con, "select DR.ROOMNUMBER from CLIENT C, CLIENTRESIDENT CR, DEPARTMENTROOM DR where C.CUSTOMER_ID = ? "
                    + "and C.CLIENTNUMBER = 97012 and CR.CLIENT_ID = C.CLIENT_ID and DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID", CUSTOMER));
        }
    }

    @Test
    public void dischargeSetsTheEndDateAndA23RemovesTheClient() throws Exception {
        write("admit97014.hl7", message("A01", 97014, "White^Dora", "PWBW1^R16", CUSTOMER_NAME, null, null));
        write("admit97015.hl7", message("A01", 97015, "Black^Emil", "PWBW1^R16", CUSTOMER_NAME, null, null));
        try (Connection con = TestServer.connection()) {
            runOnce(con, 97070);
            // A03 carries the deceased date in ZPI and the discharge date in PV1, which become
            // CLIENTRESIDENT.DECEASEDDATE and CLIENT.DATEINACTIVE.
            write("discharge97014.hl7", message("A03", 97014, "White^Dora", "PWBW1^R16", CUSTOMER_NAME, "20261130", "20261201"));
            // The removal goes into the same run as the discharge.
            write("remove97015.hl7", message("A23", 97015, "Black^Emil", "PWBW1^R16", CUSTOMER_NAME, null, null));
            runOnce(con, 97071);

            // to_char formats both dates as text, so the assertion reads "discharge|deceased".
            assertEquals("2026-12-01|2026-11-30", text(con, "select to_char(C.DATEINACTIVE, 'YYYY-MM-DD') || '|' || to_char(CR.DECEASEDDATE, 'YYYY-MM-DD') "
                    + "from CLIENT C, CLIENTRESIDENT CR where C.CUSTOMER_ID = ? and C.CLIENTNUMBER = 97014 and CR.CLIENT_ID = C.CLIENT_ID", CUSTOMER));
            assertEquals("A23 removes the client", 0, number(con, "select count(*) from CLIENT where CUSTOMER_ID = ? and CLIENTNUMBER = 97015", CUSTOMER));
            assertTrue(new File(importDir, "Done/remove97015.hl7").exists());
        }
    }

    @Test
    public void transferMovesToTheRoomAndTooLongRoomNumbersAreRefused() throws Exception {
        write("admit97016.hl7", message("A01", 97016, "Green^Fay", "PWBW1^R17", CUSTOMER_NAME, null, null));
        // The room part "R1234567890123" is 14 characters, two more than the 12 allowed.
        write("admit97017.hl7", message("A01", 97017, "Blue^Gus", "PWBW1^R1234567890123", CUSTOMER_NAME, null, null));
        try (Connection con = TestServer.connection()) {
            runOnce(con, 97072);
            // A02 moves the client admitted in the previous run to room R18.
            write("transfer97016.hl7", message("A02", 97016, "Green^Fay", "PWBW1^R18", CUSTOMER_NAME, null, null));
            runOnce(con, 97073);

            assertEquals("moved to the new room R18", "R18", text(con, "select DR.ROOMNUMBER from CLIENT C, CLIENTRESIDENT CR, DEPARTMENTROOM DR "
                    + "where C.CUSTOMER_ID = ? and C.CLIENTNUMBER = 97016 and CR.CLIENT_ID = C.CLIENT_ID and DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID", CUSTOMER));
            assertTrue(new File(importDir, "Done/transfer97016.hl7").exists());
            assertTrue("room numbers have at most 12 characters", new File(importDir, "Error/admit97017.hl7").exists());
            assertEquals(0, number(con, "select count(*) from CLIENT where CUSTOMER_ID = ? and CLIENTNUMBER = 97017", CUSTOMER));
        }
    }

    @Test
    public void privatePersonIsAdmittedOnThePointOfTheWard() throws Exception {
        // The location has an empty room part, because a private person gets a point and not a
        // room.
        write("admit97018.hl7", message("A04", 97018, "Grey^Hal", "PWBH1^", PRIVATE_NAME, null, null));
        try (Connection con = TestServer.connection()) {
            runOnce(con, 97074);

            // "97003|0" means the private-person row points to the ward's point and no resident
            // row exists.
            assertEquals("a private person at the ward's point, no room", "97003|0", text(con, "select CPP.DISTRIBUTIONPOINT_ID || '|' || "
                    + "(select count(*) from CLIENTRESIDENT CR where CR.CLIENT_ID = C.CLIENT_ID) from CLIENT C, CLIENTPRIVATEPERSON CPP "
                    + "where C.CUSTOMER_ID = 97002 and C.CLIENTNUMBER = 97018 and CPP.CLIENT_ID = C.CLIENT_ID"));
        }
    }

    // ------------------------------------------------------------ helpers

    /**
     * One ADT message: MSH with the event, EVN, PID (number, name "last^first", female), a ZPI
     * with the deceased date when given, PV1 with the location "ward^room" and the discharge date
     * when given, ZPV with the institution (customer) name as the 4th part of its 7th field.
     */
    private static String message(String event, long clientNumber, String name, String location, String customer,
            String deceased, String discharge) {
        // Index 0 holds the segment name, so after join index i is PV1 field i: location in field
        // 3 and discharge date in field 45. The size 46 is the smallest that makes index 45 valid.
        String[] pv1 = new String[46];
        pv1[0] = "PV1";
        pv1[3] = location;
        pv1[45] = discharge;
        StringBuilder sb = new StringBuilder();
        // In MSH the "|" after the segment name is itself field 1, and the Java literal "^~\\&"
        // yields the four encoding characters. Message type ADT^event is the ninth field, and
        // segments end with \r\n.
        sb.append("MSH|^~\\&|ADT|HOSP|LAUNDRY|PWB|202612010800||ADT^").append(event).append("|97000||2.4\r\n");
        sb.append("EVN|").append(event).append("|202612010800\r\n");
        // PID field 3 is the client number with "^^^HOSP", field 5 the name, field 7 the birth
        // date and field 8 the sex F.
        sb.append("PID|||").append(clientNumber).append("^^^HOSP||").append(name).append("||19400101|F\r\n");
        if (deceased != null) {
            // The ZPI segment is written only when a deceased date is given; the date follows the
            // empty fields.
            sb.append("ZPI|||||||||||").append(deceased).append("\r\n");
        }
        sb.append(join(pv1)).append("\r\n");
        sb.append("ZPV|||||||^^^").append(customer).append("^PWB\r\n");
        return sb.toString();
    }

    /**
     * A null field becomes empty, and separators go only between fields, so 46 entries produce 45
     * "|".
     */
    private static String join(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : "|").append(fields[i] == null ? "" : fields[i]);
        }
        return sb.toString();
    }

    private static void write(String name, String content) throws Exception {
        // Written straight into the import folder, where the next runOnce picks it up; UTF-8
        // matches the process reading the files as text.
        Files.write(new File(importDir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the plant process and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Start time and scheduled time are one day ahead of now; the task is then run directly.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
        // Merges the plant process row for process 67 on PLANT with frequency 20, status 0 and
        // active 'Y', assigned to serverId.
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, 67, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, PLANT, tomorrow, tomorrow, serverId);
        PlantProcess plantProcess = null;
        // Picks from the server's process list the entry whose id matches the row just merged; a
        // later match replaces an earlier one.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // Runs the scheduled task once, synchronously on this thread, with only the plant
            // process given.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // In finally, so the row is set inactive even when the run throws.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
        // After a successful run the process row is expected to have status 2.
        assertEquals("process status ok", 2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id));
    }

    /**
     * Binds the values in order to parameters 1, 2, … and returns the first column of the first
     * row as a string, or null when no row comes back.
     */
    private static String text(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static long number(Connection con, String sql, Object... values) throws Exception {
        String value = text(con, sql, values);
        // Returns -1 when text gives null, meaning no row or a null value; otherwise it parses the
        // text as a long.
        return value == null ? -1 : Long.parseLong(value);
    }
}
