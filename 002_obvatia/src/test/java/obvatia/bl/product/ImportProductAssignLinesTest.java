/*
 * Runs the product-assignment import end to end against the test database, writing PWBIMP.CSV
 * lines and then checking PWBIMP.err, the item rows and the import logs. The class setup runs
 * once. It inserts two customers with one client each, four residential items with status code 20,
 * two products, two finishing methods and a single product list line for the first customer. It
 * then points IMPDIRPWBASSIGN at a temporary folder. Each test goes through runImport, which runs
 * a real import in a nested transaction of its own and returns the error file. The logged helper
 * looks up the reason each line was refused. Every test works on items of its own, so no test
 * relies on rows another test changes.
 */
package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.IConfigurationMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.util.ABSFolders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: the product-assignment import (ImportProductAssign.importProduct, a real run in a user
 * session of business unit 1) assigns the product and finishing method of a line to the
 * customer's residential item: the item gets status 10 and the quality grade, its product record
 * is written and an assignment scan (transaction type 34) is made. An item of another customer's
 * client and a product without a product list line of the customer go to PWBIMP.err.
 */
public class ImportProductAssignLinesTest {

    /**
     * Base of every id the setup makes: customers and clients ID and ID+1, items ID to ID+3,
     * products and finishing methods ID and ID+1. The customer number is the same value, which is
     * why each CSV line starts with 9370001.
     */
    private static final long ID = 9370001L;
    /**
     * Temporary import folder. runImport writes PWBIMP.CSV into it and reads PWBIMP.err back from
     * it.
     */
    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Session server = AppServer.getInstance().getServerSession();
        // A session made as a login makes it. The same id as ID is passed as the first argument.
        Session user = AppServer.getInstance().createSessionForLogin(9370001L, server.getSysUserProfile(), false, new Workstation(), "127.0.0.1", 0);
        user.setCurrentLanguage(server.getCurrentLanguage());
        // The user works in business unit 1 of plant 1, the unit every inserted item has as
        // BUSINESSUNIT_ID.
        BusinessUnit bu = new BusinessUnit(1L, "1");
        bu.setPlant(new Plant(1L));
        user.setBusinessUnit(bu);
        // The session stays current for the whole class and is ended in endSession.
        AppServer.startNestedSession(user);
        folder = Files.createTempDirectory("au16assign").toFile();

        // Runs twice, for c = ID and ID+1. Each customer is its own master account and gets a
        // client with the same id and number.
        for (long c = ID; c <= ID + 1; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'AU16 home', 1, ?)", c, c, c);
            TestServer.update("insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, 'AU16 Ann', 'AU16 Ann', 0, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", c, c, c);
        }
        // items AU16RI1 and AU16RI3 of the first customer's client, AU16RI2 of the other customer's
        long[][] items = { { ID, ID }, { ID + 1, ID + 1 }, { ID + 2, ID }, { ID + 3, ID } };
        // Each pair is {item id, client id}. The primary id is "AU16RI" plus (item id - ID + 1),
        // so {ID + 2, ID} gives AU16RI3 of the first client. Every item gets the lowest STATUS_ID
        // of type UR with code 20.
        for (long[] item : items) {
            TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, NUMBEROFWASHES, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 1, (select min(STATUS_ID) from STATUS where STATUSTYPE = 'UR' and CODE = '20'), 0, 1, CURRENT_TIMESTAMP)",
                    item[0], "AU16RI" + (item[0] - ID + 1), item[1]);
        }
        // AU16P5 (ID) is the product the lines assign. AU16OLD (ID+1) is only the earlier product
        // of AU16RI4.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (?, 'AU16P5', 5), (?, 'AU16OLD', 5)", ID, ID + 1);
        // AU16RI4 has a product already
        TestServer.update("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 1, CURRENT_TIMESTAMP)", ID + 3, ID + 1);
        // AU16F is ID and AU16H is ID+1.
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'AU16F'), (?, 'AU16H')", ID, ID + 1);
        // AU16P5 is linked to both methods. A line with AU16H therefore only fails on the missing
        // product list line, not on the product.
        TestServer.update("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (?, ?), (?, ?)", ID, ID, ID, ID + 1);
        // The first customer's only product list line: AU16P5 with AU16F, active from 2026-01-01
        // to 2099-12-31. The second customer has none.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, ?, DATE '2026-01-01', DATE '2099-12-31')", ID, ID, ID, ID);

        // The setting is changed through the configuration manager, so the import finds the
        // temporary folder when it reads IMPDIRPWBASSIGN.
        IConfigurationMgr configuration = Main.getBean(IConfigurationMgr.class);
        SystemSetting setting = (SystemSetting) configuration.getSystemSetting(1L, "IMPDIRPWBASSIGN");
        setting.setValue(folder.getPath());
        configuration.updateSystemSetting(setting);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** A real run of the import over the lines, in a transaction of its own on the session. */
    private static List<String> runImport(List<String> lines) throws Exception {
        // Overwrites the CSV on every run. Lines are joined with CRLF, and the last line ends with
        // CRLF too.
        Files.write(new File(folder, "PWBIMP.CSV").toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ImportProductAssignLinesTest", "importProduct");
        // The import runs inside this transaction, made for the current system user.
        AppServer.startNestedTransaction(trans);
        try {
            // false makes it a real run, which writes refused lines to PWBIMP.err instead of only
            // checking them.
            Main.getBean(ImportProductAssign.class).importProduct(null, false);
        } finally {
            // In finally, so the nested transaction is ended and released even when the import
            // throws.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
        // Files.readAllLines throws if PWBIMP.err does not exist, so every test relies on the
        // import having written it.
        return Files.readAllLines(new File(folder, "PWBIMP.err").toPath(), StandardCharsets.UTF_8);
    }

    /** Whether a log of the import holds a line of the ID code that ends with the text. */
    private static boolean logged(String idCode, String end) throws Exception {
        // Only files named ImportProductAssignLog... in the PROCESSED_DIR subfolder of the log
        // folder are searched.
        File[] logs = new File(ABSFolders.getInstance().getLogFolder(), ImportProductAssign.PROCESSED_DIR)
                .listFiles((dir, name) -> name.startsWith("ImportProductAssignLog"));
        for (File log : logs) {
            for (String l : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                // A line matches when it contains the ID code anywhere and its trimmed text ends
                // with the reason. The reason must therefore be at the end of the log line.
                if (l.contains(idCode) && l.trim().endsWith(end)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void lineOfTheCustomersItemIsAssignedAndTheOthersGoToTheErrorFile() throws Exception {
        List<String> lines = Arrays.asList("9370001,010126,AU16RI1,AU16P5,AU16F,B", "9370001,010126,AU16RI2,AU16P5,AU16F,A",
                "9370001,010126,AU16RI3,AU16P5,AU16H,A");
        List<String> errors = runImport(lines);

        // The item's status code and REMARK joined by a space. The grade B of the line ends up in
        // REMARK.
        assertEquals("10 B", TestServer.query("select s.CODE || ' ' || u.REMARK from UNIQUERESIDENTIALITEM u, STATUS s "
                + "where u.UNIQUERESIDENTIALITEM_ID = ? and s.STATUS_ID = u.STATUS_ID", ID));
        // Product ID and finishing method ID: AU16P5 with AU16F.
        assertEquals(ID + " " + ID, TestServer.query("select PRODUCT_ID || ' ' || FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEMPRODUCT "
                + "where UNIQUERESIDENTIALITEM_ID = ?", ID));
        // Exactly one assignment scan of transaction type 34 for AU16RI1.
        assertEquals(1L, TestServer.number("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ? and TRANSACTIONTYPE_ID = 34", ID));
        // the other customer's item and the line without a product list line are not imported
        assertEquals(-1L, TestServer.number("select 1 from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID in (?, ?)", ID + 1, ID + 2));
        // subList(1, 3) covers the second and third lines.
        assertTrue(errors.containsAll(lines.subList(1, 3)));
        assertFalse(errors.contains(lines.get(0)));
        // the log tells why: the code belongs to another customer, the customer has no product list line
        assertTrue(logged("AU16RI2", "ID code customer"));
        assertTrue(logged("AU16RI3", "Error product list line"));
    }

    @Test
    public void lineTooShortGoesToTheErrorFileAndTheNextLinesAreStillImported() throws Exception {
        // A fifth item, AU16RI960, of the first client with status code 20, used only by this
        // test.
        TestServer.update("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, NUMBEROFWASHES, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9600001, 'AU16RI960', ?, 1, (select min(STATUS_ID) from STATUS where STATUSTYPE = 'UR' and CODE = '20'), 0, 1, "
                + "CURRENT_TIMESTAMP)", ID);
        // The first line has only three fields. The second is a full valid line for the same item
        // and must still be imported after the short one.
        List<String> lines = Arrays.asList("9370001,010126,AU16RI960", "9370001,010126,AU16RI960,AU16P5,AU16F,A");
        List<String> errors = runImport(lines);

        assertTrue(errors.contains(lines.get(0)));
        assertFalse(errors.contains(lines.get(1)));
        // The row exists only because the second line went through.
        assertEquals(ID + " " + ID, TestServer.query("select PRODUCT_ID || ' ' || FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEMPRODUCT "
                + "where UNIQUERESIDENTIALITEM_ID = 9600001"));
    }

    @Test
    public void productOfAnItemIsReplacedWithAWarningNamingTheOldOne() throws Exception {
        // AU16RI4 already holds AU16OLD from the setup. This line puts AU16P5 with AU16F in its
        // place.
        String line = "9370001,010126,AU16RI4,AU16P5,AU16F,C";
        assertFalse(runImport(Arrays.asList(line)).contains(line));

        // The product row of AU16RI4 now holds AU16P5 and AU16F instead of AU16OLD.
        assertEquals(ID + " " + ID, TestServer.query("select PRODUCT_ID || ' ' || FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEMPRODUCT "
                + "where UNIQUERESIDENTIALITEM_ID = ?", ID + 3));
        // The warning ends with the code of the replaced product.
        assertTrue(logged("AU16RI4", "Warning Product warning AU16OLD"));
    }
}
