/*
 * Gives the import its own plant 9010000, whose IMPDIRBUNDLEIMPORT setting points at a fresh
 * temporary folder. Each test writes one CSV there and runs ImportInOutScans inside a transaction,
 * in a nested session of that plant's business unit. The flags select inscan only (true, false) or
 * outscan only (false, true). Each test checks the database effects of its single good row, and
 * that every bad row, but not the good one, is written to the .err file. The inscan test uses
 * items ID and ID+1 and the outscan test uses ID+2, so the tests do not depend on each other's
 * order.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G23 in/out scan import (ImportInOutScans, inscan.csv / outscan.csv in IMPDIRBUNDLEIMPORT of the
 * session plant): a row of a known item of the business unit is scanned in (scan of type 1, washes
 * counted at inscan, last inscan date) or out to the customer's distribution point (scan of type
 * 2); rows with an unknown ID code, a time that is not HHmmss, a date before the item's last scan,
 * an unknown customer or department go to the .err file, and the file is renamed so that it is
 * not read again. Plant, business unit, customer and items 90100xx, codes AU11-*.
 */
public class ImportInOutScansTest {

    /**
     * One id serves as plant, business unit, product, size, customer, master account, department,
     * distribution point and first item; the other items are ID+1 and ID+2.
     */
    private static final long ID = 9010000L;
    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // A new folder on each run, so no CSV or .err file left over from an earlier run is read
        // or appended to.
        folder = Files.createTempDirectory("au11-inscan").toFile();
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, ID, "AU11");
            // The import folder and two settings of the test plant. COUNTWASHESAT "I" is what
            // makes the good inscan row raise WASHESTOTAL from 4 to 5.
            TestServer.setting(con, ID, "IMPDIRBUNDLEIMPORT", folder.getPath(), "S");
            TestServer.setting(con, ID, "COUNTWASHESAT", "I", "C");
            TestServer.setting(con, ID, "INSCANALLOWHOURINTERVAL", "0", "I");
            // Rebuilds the server's settings list so that it holds the three rows just written
            // before the import reads them.
            AppServer.getInstance().buildSystemSettingsList();
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (?, 'AU11BU', 'Inscan import unit', ?)", ID, ID);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (?, 'AU11P', 'Y')", ID);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AU11S')", ID);
            // No last scan date, so yesterday's row is not older than the item's last scan.
            item(con, ID, "AU11-0001", null);
            // scanned last tomorrow: an imported scan of yesterday is older
            item(con, ID + 1, "AU11-0002", new java.sql.Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000));
            item(con, ID + 2, "AU11-0003", null);
            // Binding ?1 puts ID in every id column. The active range covers yesterday, the date
            // of every outscan row.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DATEACTIVE, DATEINACTIVE)"
                    + " values (?1, ?1, 'Outscan import customer', 'Y', ?1, ?1, DATE '2000-01-01', DATE '9999-12-31')", ID);
            // Department number 1 and distribution point number 1 match the "1,1" in the good
            // outscan row. The row with 7 in place of the department number is rejected.
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (?1, ?1, 1, 'Y')", ID);
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (?1, ?1, 1, 'Y')", ID);
            TestServer.update(con, "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " DATEACTIVE, DATEINACTIVE) values (?1, ?1, ?1, ?1, DATE '2000-01-01', DATE '9999-12-31')", ID);
        }
        // The session plant and business unit are both ID, so the import reads this plant's
        // settings and finds the items inserted on this business unit.
        Session session = AppServer.getInstance().createDummySession(new Plant(ID));
        BusinessUnit bu = new BusinessUnit(ID);
        bu.setPlant(new Plant(ID));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    /**
     * Inserts a pool item with 4 washes and an optional last scan date. Its UNIQUEITEMPOOL row is
     * where an outscan sets the distribution point.
     */
    private static void item(Connection con, long id, String code, java.sql.Timestamp lastScan) throws Exception {
        TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, WASHESTOTAL,"
                + " CUSTOMEROWNED, LASTSCANDATE) values (?, ?, ?, ?, ?, 1, 4, 'N', ?)", id, code, ID, ID, ID, lastScan);
        TestServer.update(con, "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (?)", id);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void knownRowsAreScannedInAndTheOthersGoToTheErrorFile() throws Exception {
        // Yesterday in yyyyMMdd. It comes after item 0001's empty last scan and before item 0002's
        // last scan of tomorrow.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        // Four rows: a good one, an unknown code, the time 256000 (hour 25, not HHmmss), and item
        // 0002 dated before its last scan.
        Files.write(new File(folder, "inscan.csv").toPath(), ("AU11-0001," + yesterday + ",080000\n"
                + "AU11-9999," + yesterday + ",080000\n"
                + "AU11-0001," + yesterday + ",256000\n"
                + "AU11-0002," + yesterday + ",080000\n").getBytes(StandardCharsets.UTF_8));

        TestServer.inTransaction(() -> {
            Main.getBean(ImportInOutScans.class).importInOutScans(null, true, false);
            return null;
        });

        // Only the removal of the CSV is checked, not its new name.
        assertFalse("the file is renamed", new File(folder, "inscan.csv").exists());
        // Exactly one type-1 scan, although two rows name AU11-0001: the row with the bad time
        // added nothing.
        assertEquals(1L, TestServer.number("select count(*) from SCAN where UNIQUEITEM_ID = ? and TRANSACTIONTYPE_ID = 1", ID));
        // 4 washes at insert, plus one counted at the inscan.
        assertEquals(5L, TestServer.number("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = ?", ID));
        // LASTINSCANDATE is the date and time of the good row.
        assertEquals(yesterday + " 080000", new SimpleDateFormat("yyyyMMdd HHmmss").format(
                TestServer.query("select LASTINSCANDATE from UNIQUEITEM where UNIQUEITEM_ID = ?", ID)));
        assertEquals(0L, TestServer.number("select count(*) from SCAN where UNIQUEITEM_ID = ?", ID + 1));

        // The error file is named "Inscan.err", with a capital letter, unlike the CSV.
        String errors = new String(Files.readAllBytes(new File(folder, "Inscan.err").toPath()), StandardCharsets.UTF_8);
        assertFalse(errors, errors.contains("AU11-0001," + yesterday + ",080000"));
        assertTrue(errors, errors.contains("AU11-9999," + yesterday + ",080000"));
        assertTrue(errors, errors.contains("AU11-0001," + yesterday + ",256000"));
        assertTrue(errors, errors.contains("AU11-0002," + yesterday + ",080000"));
    }

    @Test
    public void knownCustomerRowsAreScannedOutToTheDistributionPoint() throws Exception {
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        // A good row at 090000, then at 100000 a row with the unknown customer number 9019999 and
        // a row with department 7.
        Files.write(new File(folder, "outscan.csv").toPath(), ("AU11-0003," + ID + ",1,1," + yesterday + ",090000\n"
                + "AU11-0003,9019999,1,1," + yesterday + ",100000\n"
                + "AU11-0003," + ID + ",7,1," + yesterday + ",100000\n").getBytes(StandardCharsets.UTF_8));

        TestServer.inTransaction(() -> {
            Main.getBean(ImportInOutScans.class).importInOutScans(null, false, true);
            return null;
        });

        assertFalse("the file is renamed", new File(folder, "outscan.csv").exists());
        // One type-2 scan. The item now belongs to customer ID and sits at distribution point ID.
        assertEquals(1L, TestServer.number("select count(*) from SCAN where UNIQUEITEM_ID = ? and TRANSACTIONTYPE_ID = 2", ID + 2));
        assertEquals(ID, TestServer.number("select CUSTOMER_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", ID + 2));
        assertEquals(ID, TestServer.number("select DISTRIBUTIONPOINT_ID from UNIQUEITEMPOOL where UNIQUEITEM_ID = ?", ID + 2));
        // 090000 rather than 100000: neither rejected row changed LASTOUTSCANDATE.
        assertEquals(yesterday + " 090000", new SimpleDateFormat("yyyyMMdd HHmmss").format(
                TestServer.query("select LASTOUTSCANDATE from UNIQUEITEM where UNIQUEITEM_ID = ?", ID + 2)));

        // Only the two rejected rows appear in Outscan.err.
        String errors = new String(Files.readAllBytes(new File(folder, "Outscan.err").toPath()), StandardCharsets.UTF_8);
        assertFalse(errors, errors.contains("AU11-0003," + ID + ",1,1,"));
        assertTrue(errors, errors.contains("AU11-0003,9019999,1,1,"));
        assertTrue(errors, errors.contains("AU11-0003," + ID + ",7,1,"));
    }
}
