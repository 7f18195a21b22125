/*
 * Sets up the shared plant fixture used by the billing export tests and checks the export of
 * purchase-order receptions. startServer creates the plant, business unit and currency only when
 * they are absent, so every test class may call it. inPlant runs a call in a session of that
 * plant's unit, and plantSetting writes a plant setting and rebuilds the settings list so that the
 * next run sees it. The test exports the same order three times: with an empty folder setting,
 * with a real folder, and again to show the reception is not written twice.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G9: the export of the receptions of a purchase order to the storage system's SHUTTLE_PO.EXP, started by a
 * client of a plant with an EXPDIRSTOCKHANDLING folder: one fixed-width line per reception not yet exported
 * (supplier, order number, product, size, grade, batch number, remark, type 3), the receptions then marked
 * exported, so that a second run finds nothing; without a folder it answers -2.
 */
public class ExportPOKardexShuttleTest {

    /**
     * Plant id shared by the billing export tests, which import it together with inPlant and
     * plantSetting.
     */
    static final long PLANT = 6500000;
    /** The business unit of the test plant the client's session works in. */
    static final long BU = 6500009;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "G9P");
            // Inserted only when missing, because several test classes call startServer from their
            // own @BeforeClass and a second plain insert would fail on the key.
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) select ?, 'G9BU', 'G9 billing unit', ? from DUAL "
                    + "where not exists (select 1 from BUSINESSUNIT where BUSINESSUNIT_ID = ?)", BU, PLANT, BU);
            // Currency 6500100, guarded the same way, is the one other tests of the package give
            // their invoices and AR transactions.
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) select 6500100, 'G9C', "
                    + "'G9 currency', 2, 2, 0 from DUAL where not exists (select 1 from CURRENCY where CURRENCY_ID = 6500100)");
        }
    }

    /** Runs the call in a session of the test plant's business unit, inside a committed transaction, as the client's manager does. */
    public static <R> R inPlant(long plant, Callable<R> call) throws Exception {
        // A dummy session bound to the plant. The business unit with code G9BU is set on it, and
        // that code appears in export outputs such as the G9BU_CUSTOMER.ASC file name.
        Session session = AppServer.getInstance().createDummySession(new Plant(plant));
        BusinessUnit bu = new BusinessUnit(BU);
        bu.setCode("G9BU");
        bu.setPlant(new Plant(plant));
        session.setBusinessUnit(bu);
        AppServer.startNestedSession(session);
        try {
            return BillingServiceTest.inTransaction().run(call);
        } finally {
            // Ended in finally so that a failing call does not leave the nested session active for
            // the tests that follow.
            AppServer.endNestedSession();
        }
    }

    /** A plant setting, with the settings list rebuilt. */
    public static void plantSetting(long plant, String name, String value, String type) throws Exception {
        try (Connection con = TestServer.connection()) {
            setting(con, plant, name, value, type);
        }
        // Settings are written straight to the database, and rebuilding makes the next export read
        // the new value instead of the earlier list.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void receptionsOfTheOrderAreWrittenOnceAndMarked() throws Exception {
        File dir = Files.createTempDirectory("g9-kardex").toFile();
        long language = AppServer.getInstance().getServerSession().getCurrentLanguage().getID();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (6500001, 6501, 'G9 supplier')");
            update(con, "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, EXPORTBATCHNUMBER, REMARK) "
                    + "values (6500002, 65002, 6500001, 77, 'G9 rush order')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (6500003, 'G9JAC')");
            update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (6500003, ?, 'G9 jacket')", language);
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6500004, 'XL')");
            update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (6500005, 'A')");
            update(con, "insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUALITYGRADE_ID, QUANTITY, "
                    + "PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER) values (6500006, 6500003, 6500004, 6500005, 4, 6500002, 65002)");
        }
        // An empty folder setting: the export must answer -2.
        plantSetting(PLANT, "EXPDIRSTOCKHANDLING", "", "S");
        assertEquals(-2L, (long) inPlant(PLANT, () -> Main.getBean(ExportPOKardexShuttle.class).exportPurchaseOrders(65002)));

        plantSetting(PLANT, "EXPDIRSTOCKHANDLING", dir.getPath(), "S");
        // With the folder set, the single reception of order 65002 is written and the answer is 1.
        assertEquals(1L, (long) inPlant(PLANT, () -> Main.getBean(ExportPOKardexShuttle.class).exportPurchaseOrders(65002)));
        List<String> lines = Files.readAllLines(new File(dir, "SHUTTLE_PO.EXP").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(1, lines.size());
        // Supplier 6501 and order 65002 are zero-padded to six digits, the product code is padded
        // to six and the description to thirty characters, followed by size and grade. Batch 77
        // becomes "000077", the remark is padded to eighty, and " 3" closes the line.
        String expected = "006501" + " ".repeat(9) + "065002" + "J" + "G9JAC " + String.format("%-30s", "G9 jacket") + "XL A" + "000077"
                + " ".repeat(24) + String.format("%-80s", "G9 rush order") + " 3";
        assertEquals(expected, lines.get(0));
        try (Connection con = TestServer.connection()) {
            // The reception is stamped with today's date as its export mark.
            assertEquals(1, number(con, "select count(*) from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = 6500006 and KARDEXEXPORTDATE = CURRENT_DATE"));
        }
        // A second run finds no unexported reception and answers 0, and the file still holds one
        // line.
        assertEquals(0L, (long) inPlant(PLANT, () -> Main.getBean(ExportPOKardexShuttle.class).exportPurchaseOrders(65002)));
        assertEquals(1, Files.readAllLines(new File(dir, "SHUTTLE_PO.EXP").toPath(), StandardCharsets.ISO_8859_1).size());
    }
}
