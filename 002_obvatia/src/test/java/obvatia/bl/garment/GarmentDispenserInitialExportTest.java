/*
 * Sets up one customer with two wearers at two dispensers and four garments, then checks that two
 * exports write only the single garment that fits the dispenser code range, the issue dates and
 * its status. The class-level setup inserts all rows through a plain connection, points
 * PATHFORTRANSFERGDINFO at a temporary directory, reloads the settings and starts a nested dummy
 * session whose business unit belongs to the plant; endSession closes it. Both tests call
 * GarmentDispenserInterface inside a transaction and read the files it writes under
 * dir/<customer>/DOWNLOAD.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The initial export of a customer's garments to its dispensers (GarmentDispenserInterface, as the client calls it)
 * writes the garments in circulation of the wearers at a dispenser whose code lies in the given range, last issued
 * within the given dates; ids 95460xx.
 */
public class GarmentDispenserInitialExportTest {

    /**
     * Shares its value with CUSTOMER and is also used as the business unit id, so the customer's
     * default business unit lies in this plant.
     */
    private static final long PLANT = 9546001L;
    private static final long CUSTOMER = 9546001L;
    /**
     * Set once in startSession and read by both tests to locate the written files.
     */
    private static File dir;

    @BeforeClass
    public static void startSession() throws Exception {
        TestServer.start();
        dir = Files.createTempDirectory("gar-init").toFile();
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, PLANT, "GIE");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'GIE', 'Initial export BU', ?, 1, CURRENT_TIMESTAMP)", PLANT, PLANT);
            TestServer.setting(con, PLANT, "PATHFORTRANSFERGDINFO", dir.getAbsolutePath(), "S");
            // Stored as setting type B, unlike the path setting, which is type S.
            TestServer.setting(con, PLANT, "EXPORTSECONDARYIDCODE", "N", "B");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE) values (9546001, 'GIE')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, CURRENCY_ID, DATEACTIVE) values (?, ?, 'Initial export customer', 'GIE', ?, ?, 9546001, DATE '2026-01-01')", CUSTOMER, CUSTOMER, PLANT, CUSTOMER);
            // The customer's dispenser link: interface type 5 with export to the dispenser
            // switched on.
            update(con, "insert into CUSTOMERGARMENTDISPENSER (CUSTOMER_ID, INTERFACEI, EXPORTTOGD, SYSTEMUSER_ID, TIMESTAMP) values (?, 5, 'Y', 1, CURRENT_TIMESTAMP)", CUSTOMER);
            update(con, "merge into PRODUCT (PRODUCT_ID, CODE) key (PRODUCT_ID) values (9546001, 'GIEJACK')");
            update(con, "merge into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) key (SIZEDEFINITION_ID) values (9546001, 'L')");
            // NEWGARMENT is set to 'Y' on this grade, and every test garment refers to it.
            update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT) values (9546001, 'GIEN', 'Y')");
            // wearer 1 at dispenser G1, wearer 2 at dispenser G9
            for (long n = 1; n <= 2; n++) {
                // For n = 1 the id is 9546001, for n = 2 it is 9546002. Each loop reuses the same
                // id for the dispenser, wearer, employment and inventory row, so each employment
                // links its wearer to the dispenser of the same id.
                long id = 9546000L + n;
                // The export range below is G1 to G5, so only dispenser G1 is inside it and G9
                // lies outside.
                update(con, "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CUSTOMER_ID, INTERFACETYPE, CODE, DISPENSERNUMBER) values (?, ?, 5, ?, 1)", id, CUSTOMER, n == 1 ? "G1" : "G9");
                update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME) values (?, ?, ?, ?, ?)", id, CUSTOMER, n, "Wearer " + n, "W" + n);
                update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, GARMENTDISPENSER_ID, SEQUENCENUMBER) values (?, ?, ?, 1)", id, id, id);
                // wearer 1 holds personalized garments only, wearer 2 also others
                update(con, "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, PERSONALIZEDGARMENT) values (?, ?, 9546001, ?)", id, id, n == 1 ? 1 : 0);
            }
            // in range: GIE1 issued 2026-03-01; out: GIE2 at dispenser G9, GIE3 issued before the dates, GIE4 assigned only
            garment(con, 9546001L, 9546001L, "20", "2026-03-01");
            garment(con, 9546002L, 9546002L, "20", "2026-03-01");
            garment(con, 9546003L, 9546001L, "20", "2025-03-01");
            garment(con, 9546004L, 9546001L, "30", "2026-03-01");
        }
        // Reloads the settings so the path and export settings merged above are read by the
        // export.
        AppServer.getInstance().buildSystemSettingsList();
        // The dummy session gets a business unit with id PLANT whose plant is set. That gives the
        // exports a current plant and business unit while the nested session is open.
        Session session = AppServer.getInstance().createDummySession(new Plant(PLANT));
        BusinessUnit bu = new BusinessUnit(PLANT);
        bu.setPlant(new Plant(PLANT));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
    }

    /**
     * Creates one non-pool garment tied to a wearer employment. The primary id is built as "GIE"
     * plus (id - 9546000), so 9546003 becomes GIE3. The status is looked up by UI code through an
     * insert-select, WASHESTOTAL is fixed at 3, and the last issue date is stored in the fixed
     * info.
     */
    private static void garment(Connection con, long id, long employment, String status, String lastIssue) throws Exception {
        update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID, WASHESTOTAL) "
                + "select ?, ?, ?, 9546001, 9546001, STATUS_ID, 3 from STATUS where STATUSTYPE = 'UI' and CODE = ?", id, "GIE" + (id - 9546000L), CUSTOMER, status);
        update(con, "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (?, ?)", id, employment);
        update(con, "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, QUALITYGRADE_ID) values (?, ?, 9546001)", id, Date.valueOf(lastIssue));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void garmentsOfTheDispenserRangeAndIssueDatesAreExported() throws Exception {
        TestServer.inTransaction(() -> {
            // Customer, dispenser code range G1 to G5, and issue dates for the whole of 2026,
            // followed by four flags passed as shown.
            Main.getBean(GarmentDispenserInterface.class).exportInitialABSStandardOrWKNCData(new CallbackObject("gie"), CUSTOMER, "G1", "G5",
                    Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"), false, true, false, false);
            return null;
        });
        // Only files whose names start with INIT_ are counted, which keeps the Garment.txt written
        // by the other test out of the count.
        File[] files = new File(dir, CUSTOMER + File.separator + "DOWNLOAD").listFiles((d, name) -> name.startsWith("INIT_"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(lines.toString(), 1, lines.size());
        // GIE1 is the only match: GIE2's wearer is at G9, GIE3 was last issued in 2025 and GIE4
        // has status 30. The expected fields are GIE1, GIEJACK, size L, the customer, wearer 1,
        // dispenser G1, 2026-03-01 and 3 washes.
        assertTrue(lines.get(0), lines.get(0).startsWith("50;0;GIE1;;0;GIEJACK;L;" + CUSTOMER + ";1;G1;1;2026-03-01;3;"));
    }

    /** The garment file of the initial upload (Garment.txt) holds the same garment, flagged 90 as its wearer has personalized lines only. */
    @Test
    public void garmentFileHoldsTheGarmentsOfTheRangeWithTheWearersPersonalizedFlag() throws Exception {
        TestServer.inTransaction(() -> {
            Main.getBean(GarmentDispenserInterface.class).exportGarments(new obvatia.util.ProxyCallbackProgressListener(new CallbackObject("gie2")), CUSTOMER,
                    "G1", "G5", Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"));
            return null;
        });
        // Garment.txt has a fixed name in the same DOWNLOAD folder and is read as three lines.
        List<String> lines = Files.readAllLines(new File(dir, CUSTOMER + File.separator + "DOWNLOAD" + File.separator + "Garment.txt").toPath());
        assertEquals(lines.toString(), 3, lines.size());
        assertEquals("GIE", lines.get(0));
        // A fixed-width record: wearer search name W1 padded with spaces, the product code cut to
        // GIEJAC, GIE1, the issue date 2026-03-01 written as 01032026, and size L padded.
        assertTrue(lines.get(2), lines.get(2).startsWith("2000000000000001W1              GIEJAC00000000000GIE101032026L  190"));
    }
}
