/*
 * Drives the delivery manager as a client would, through a dynamic proxy over the remote bridge.
 * login creates the test plant, unit, region, user and workstation on first use, logs in, and
 * wraps the wanted manager in a proxy that carries the session id. note, article and line insert
 * one note, its product and one of its lines over a given connection. plantSetting writes a plant
 * setting and rebuilds the server's settings list. Each test points the export folder at a new
 * temporary directory, sets the file name pattern, inserts notes, calls the export, and checks
 * file names and row contents. Plant settings stay in the database between tests, so each test
 * sets the folder and pattern it needs.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the delivery notes a client exports through the delivery manager (remote bridge, logged-in
 * session of a station of the test plant) are written to the plant's EXPDIRDELNOTEINFO folder, one
 * file per note (note number, unit code, time), one quoted CSV row per note line: the note's header
 * fields (number, customer, department, distribution point, delivery point, cost center, dates,
 * plant department, transport article, units, route) followed by the line's product, size and
 * finishing, quantities and invoice number. Notes of customers without the export flag are skipped.
 * File name pattern 1 starts with the time and carries the master account's number (customers
 * related to it with relation 3) or twelve zeros; a folder that does not exist writes nothing.
 */
public class ExportDeliveryNoteToCSVTest {

    /** The test plant, its unit (region G13R) and the station the tests log in at. */
    public static final long PLANT = 6400000;
    /**
     * Used as both process and invoice unit of every note, which is why the code G13BU appears
     * twice in each exported row.
     */
    public static final long BU = 6400001;

    /**
     * The manager proxy shared by all tests, logged in once in startServer.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = login(IDeliveryMgr.class);
    }

    /**
     * Logs in at station G13-WS of unit G13BU (plant G13P, created once) and gives the manager of
     * the type through the remote bridge.
     */
    public static synchronized <T> T login(Class<T> type) throws Exception {
        // start returns the port the remote bridge is then reached on.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // User 6400001 marks that the plant data already exists, so the inserts run once even
            // when several test classes call login. The method is synchronized so two callers
            // cannot both see a count of zero and insert twice.
            if (number(con, "select count(*) from SYSTEMUSER where SYSTEMUSER_ID = 6400001") == 0) {
                plant(con, PLANT, "G13P");
                update(con, "insert into REGION (REGION_ID, CODE) values (6400001, 'G13R')");
                // The ? placeholders are bound in order, here to BU and PLANT.
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, REGION_ID) values (?, 'G13BU', 'G13 unit', ?, 6400001)",
                        BU, PLANT);
                // The stored hash takes the same id as the inserted SYSTEMUSER_ID together with
                // the password that login later sends in plain form.
                update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID,"
                        + " ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (6400001, 'G13USER',"
                        + " 'G13USER', 'G13 user', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(6400001L, "pw-g13"));
                // G13-WS is the station name the login call passes.
                update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (6400001, 'G13-WS', 'G13 station', ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", BU, PLANT);
            }
        }
        // The bridge is fetched for localhost at the port the server started on.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy carries no session id because none exists before login. The returned
        // session's UUID goes into the manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("G13USER", "pw-g13", false, "G13-WS", "127.0.0.1", 0, null, false);
        return proxy(bridge, type, session.getSessionUUID());
    }

    /** Stores a setting of the test plant and rebuilds the settings list. */
    public static void plantSetting(String name, String value, String type) throws Exception {
        try (Connection con = TestServer.connection()) {
            setting(con, PLANT, name, value, type);
        }
        // The list is rebuilt after every write so the next export sees the new value. The
        // separator test relies on the same rebuild after deleting its setting.
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * A customer (number = id, its own master account) with department 1, distribution point 1 with cost center CC&lt;id&gt;,
     * delivery point DP&lt;id&gt;, and a note (number = id) of unit G13BU delivered on 2026-11-04 on
     * route &lt;id % 1000&gt;, stop 3, with plant department G13PD and transport article G13TA.
     */
    public static void note(Connection con, long id, String customerName, boolean exportFlag) throws Exception {
        // Every row of the note uses the same id: customer number, department, cost center,
        // distribution point, delivery point, route and note number. For example, note 6400011
        // gets cost center CC6400011 and route number 11, which is 6400011 % 1000.
        update(con, "insert into ADDRESS (ADDRESS_ID, STREET, STREET2, CITY) values (?, 'Main street 1', 'Hall B', 'Gent')", id);
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, EXTRANAME1, VISITADDRESS_ID, EXPORTDELNOTEINFO, MASTERACCOUNT_ID) values (?, ?, ?, 'G13 extra', ?, ?, ?)",
                id, id, customerName, id, exportFlag ? "Y" : "N", id);
        update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'G13 ward')", id, id);
        update(con, "insert into COSTCENTER (COSTCENTER_ID, CODE, CUSTOMER_ID) values (?, ?, ?)", id, "CC" + id, id);
        update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, COSTCENTER_ID) values (?, ?, 1, 'G13 point', ?)",
                id, id, id);
        update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (?, ?, ?)", id, id, "DP" + id);
        // The plant department, transport article and its description share id 6400001 across all
        // notes. Merging on the key lets the first note create them and later notes leave them as
        // they are, where a plain insert would hit the existing key.
        update(con, "merge into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, CODE, DESCRIPTION, PLANT_ID) key (PLANTDEPARTMENT_ID) values (6400001, 'G13PD', 'G13 packing', ?)", PLANT);
        update(con, "merge into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) key (TRANSPORTARTICLE_ID) values (6400001, 'G13TA')");
        update(con, "merge into TRANSPORTARTICLE_DESC (TRANSPORTARTICLE_ID, LANGUAGE_ID, DESCRIPTION) key (TRANSPORTARTICLE_ID, LANGUAGE_ID) values (6400001, 1, 'G13 cart')");
        update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (?, ?, 'G13 route')", id, id % 1000);
        // The first seven placeholders take id, stop number 3 is fixed, and the next two take BU.
        // The production date lies one day before the delivery date, and the row lists them in
        // that order.
        update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, ROUTE_ID, STOPNUMBER,"
                + " PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, DELIVERYDATE, PRODUCTIONDATE) values (?, ?, ?, ?, ?, ?, ?, 3,"
                + " ?, ?, 6400001, 6400001, DATE '2026-11-04', DATE '2026-11-03')", id, id, id, id, id, id, id, BU, BU);
    }

    /** Product P&lt;id&gt; "G13 towel" in size M and finishing STD (ids 6400001), created once. */
    public static void article(Connection con, long id) throws Exception {
        // Merge rather than insert, so calling the helper again with the same id keeps the rows
        // that are already there.
        update(con, "merge into PRODUCT (PRODUCT_ID, CODE) key (PRODUCT_ID) values (?, ?)", id, "P" + id);
        update(con, "merge into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) key (PRODUCT_ID) values (?, 1, 'G13 towel')", id);
        update(con, "merge into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) key (SIZEDEFINITION_ID) values (6400001, 'M')");
        update(con, "merge into SIZEDEFINITION_DESC (SIZEDEFINITION_ID, LANGUAGE_ID, DESCRIPTION) key (SIZEDEFINITION_ID, LANGUAGE_ID) values (6400001, 1, 'Medium')");
        update(con, "merge into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) key (FINISHINGMETHOD_ID) values (6400001, 'STD')");
        update(con, "merge into FINISHINGMETHOD_DESC (FINISHINGMETHOD_ID, LANGUAGE_ID, DESCRIPTION) key (FINISHINGMETHOD_ID, LANGUAGE_ID) values (6400001, 1, 'Standard')");
    }

    /** A line of the note with the product, size M and finishing STD. */
    public static void line(Connection con, long id, long noteID, long productID, int delivered) throws Exception {
        // Standard amount 10, the delivered value used for both to-be-delivered and delivered
        // amount, cog quantity 2 and packing sequence 1.
        update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT,"
                + " TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, DELIVEREDCOGQTY, PACKINGSEQUENCE) values (?, ?, ?, 6400001, 6400001, 10, ?, ?, 2, 1)",
                id, noteID, productID, delivered, delivered);
    }

    @Test
    public void notesAreExportedOneRowPerLineAndUnflaggedCustomersSkipped() throws Exception {
        // A new temporary directory per test, so the file count sees only this test's output.
        File dir = Files.createTempDirectory("g13delnote").toFile();
        plantSetting("EXPDIRDELNOTEINFO", dir.getAbsolutePath(), "S");
        // With pattern 0 the name is note number, unit code and two six-digit time parts, as the
        // regex below expects.
        plantSetting("EXPFILENAMEDELNOTEINFO", "0", "I");
        try (Connection con = TestServer.connection()) {
            article(con, 6400010);
            note(con, 6400011, "G13 Care, Home", true);
            line(con, 6400011, 6400011, 6400010, 7);
            note(con, 6400012, "G13 Unflagged", false);
            line(con, 6400012, 6400012, 6400010, 4);
        }
        // Both notes go to the export, but only the note of the flagged customer is written.
        mgr.exportDeliveryNotesToCSV(null, Arrays.asList(6400011L, 6400012L));

        String[] files = dir.list();
        // One file, because note 6400012 belongs to a customer whose export flag is N.
        assertEquals(Arrays.toString(files), 1, files.length);
        assertTrue(files[0], files[0].matches("6400011_G13BU_\\d{6}_\\d{6}\\.CSV"));
        List<String> rows = Files.readAllLines(new File(dir, files[0]).toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(1, rows.size());
        String row = rows.get(0);
        // The row starts with note number, three pairs of 0 and empty fields, customer number
        // 6400011, department 1, distribution point 1, delivery point, cost center, an empty
        // field, production date and delivery date.
        assertTrue(row, row.startsWith("\"6400011\",\"0\",\"\",\"0\",\"\",\"0\",\"6400011\",\"1\",\"1\",\"DP6400011\",\"CC6400011\",\"\",\"20261103\",\"20261104\","));
        // "11" is route number 6400011 % 1000, and "3" is the fixed stop number.
        assertTrue(row, row.contains(",\"G13 packing\",\"G13 cart\",\"G13BU\",\"G13BU\",\"11\",\"G13 route\",\"3\","));
        // The product code and description, two empty fields, the size and finishing descriptions,
        // and then 1.
        assertTrue(row, row.contains(",\"P6400010\",\"G13 towel\",\"\",\"\",\"Medium\",\"Standard\",\"1\","));
        // Shipped 7 and delivered 7 come from line(…, 7). Without cog is 7 - 2 = 5, and cog is the
        // fixed 2.
        assertTrue("shipped, delivered, without cog, cog: " + row, row.contains(",\"7\",\"7\",\"5\",\"2\","));
        // The row closes with an empty quoted field.
        assertTrue(row, row.endsWith(",\"\""));
    }

    @Test
    public void fileNamePatternWithMasterAccountAndMissingFolder() throws Exception {
        File dir = Files.createTempDirectory("g13delnote1").toFile();
        plantSetting("EXPDIRDELNOTEINFO", dir.getAbsolutePath(), "S");
        plantSetting("EXPFILENAMEDELNOTEINFO", "1", "I");
        try (Connection con = TestServer.connection()) {
            article(con, 6400013);
            note(con, 6400014, "G13 Chain Store", true);
            line(con, 6400014, 6400014, 6400013, 1);
            note(con, 6400015, "G13 Chain Head", true);
            // Customer 6400014 now has master account 6400015 with relation 3. Note 6400015 has no
            // line and is not in the export list.
            update(con, "update CUSTOMER set MASTERACCOUNT_ID = 6400015, MASTERACCOUNTRELATION = 3 where CUSTOMER_ID = 6400014");
            note(con, 6400016, "G13 Own Account", true);
            line(con, 6400016, 6400016, 6400013, 1);
        }
        // Only notes 6400014 and 6400016 are exported, giving one file each.
        mgr.exportDeliveryNotesToCSV(null, Arrays.asList(6400014L, 6400016L));
        List<String> names = Arrays.asList(dir.list());
        assertEquals(names.toString(), 2, names.size());
        assertTrue("relation 3: the master account's number " + names,
                names.stream().anyMatch(n -> n.matches("\\d{6}_\\d{9}_6400014_G13BU_6400015_6400014\\.CSV")));
        // Customer 6400016 is its own master account with no relation set, so the master account
        // part is twelve zeros.
        assertTrue("otherwise twelve zeros " + names, names.stream().anyMatch(n -> n.matches("\\d{6}_\\d{9}_6400016_G13BU_000000000000_6400016\\.CSV")));

        // A subfolder that was never created.
        File missing = new File(dir, "missing");
        plantSetting("EXPDIRDELNOTEINFO", missing.getAbsolutePath(), "S");
        mgr.exportDeliveryNotesToCSV(null, Arrays.asList(6400016L));
        // The export neither creates the missing folder nor adds a file to the old one, which
        // still holds two.
        assertTrue("no folder, nothing written", !missing.exists() && dir.list().length == 2);
        // Puts pattern 0 back for whatever runs next.
        plantSetting("EXPFILENAMEDELNOTEINFO", "0", "I");
    }

    @Test
    public void semicolonSeparatorHoldsOnlyForExportsMadeWhileItIsSet() throws Exception {
        File dir = Files.createTempDirectory("g13delnote2").toFile();
        plantSetting("EXPDIRDELNOTEINFO", dir.getAbsolutePath(), "S");
        plantSetting("EXPFILENAMEDELNOTEINFO", "0", "I");
        try (Connection con = TestServer.connection()) {
            article(con, 6400017);
            note(con, 6400018, "G13 Semicolon", true);
            line(con, 6400018, 6400018, 6400017, 1);
            note(con, 6400019, "G13 Comma", true);
            line(con, 6400019, 6400019, 6400017, 1);
        }
        try {
            // With the separator setting at 2, the row of note 6400018 is expected to be separated
            // by semicolons.
            plantSetting("CSVGRIDEXPORTSEPARATOR", "2", "I");
            mgr.exportDeliveryNotesToCSV(null, Arrays.asList(6400018L));
        } finally {
            // The finally block deletes the setting and rebuilds the list, so later exports go
            // back to commas even if the export above throws.
            update("delete from SYSTEMSETTING where NAME = 'CSVGRIDEXPORTSEPARATOR' and PLANT_ID = ?", PLANT);
            AppServer.getInstance().buildSystemSettingsList();
        }
        // Exported after the setting is removed, so this row is expected with commas.
        mgr.exportDeliveryNotesToCSV(null, Arrays.asList(6400019L));
        for (String name : dir.list()) {
            String row = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1).get(0);
            // Pattern 0 names start with the note number, so the name picks which prefix the row
            // must have.
            assertTrue(row, row.startsWith(name.startsWith("6400018_") ? "\"6400018\";\"0\";" : "\"6400019\",\"0\","));
        }
        // Each of the two exports wrote exactly one file.
        assertEquals(2, dir.list().length);
    }

    /**
     * A JDK dynamic proxy of the interface whose handler, RemoteBridgeProxy, forwards each call
     * through bridge::invoke with the given session UUID. type.cast returns it as the requested
     * type.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
