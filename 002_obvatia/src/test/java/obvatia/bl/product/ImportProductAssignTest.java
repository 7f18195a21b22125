package obvatia.bl.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.IConfigurationMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.util.ABSFolders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G22: the product-assignment import of residential items reads PWBIMP.CSV from the folder of the
 * IMPDIRPWBASSIGN setting; lines it cannot import go to PWBIMP.err (not in a test run) and the
 * file is removed after a real run.
 */
public class ImportProductAssignTest {

    /**
     * Temporary folder shared by every test in the class; the IMPDIRPWBASSIGN setting points at
     * it, so the import reads and writes only here.
     */
    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // a user session working in business unit 1 of plant 1, as a login leaves it
        Session server = AppServer.getInstance().getServerSession();
        Session user = AppServer.getInstance().createSessionForLogin(9991L, server.getSysUserProfile(), false, new Workstation(), "127.0.0.1", 0);
        user.setCurrentLanguage(server.getCurrentLanguage());
        BusinessUnit bu = new BusinessUnit(1L, "1");
        bu.setPlant(new Plant(1L));
        user.setBusinessUnit(bu);
        // The user session is started before the setting is changed and before any import, so both
        // run as this user in business unit 1.
        AppServer.startNestedSession(user);
        folder = Files.createTempDirectory("pwbimport").toFile();
        // the import folder is set the way the configuration screen sets a system setting
        IConfigurationMgr configuration = Main.getBean(IConfigurationMgr.class);
        SystemSetting setting = (SystemSetting) configuration.getSystemSetting(1L, "IMPDIRPWBASSIGN");
        setting.setValue(folder.getPath());
        configuration.updateSystemSetting(setting);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Runs the import inside a transaction of its own on the session. */
    private static void runImport(boolean testRun) throws Exception {
        // The transaction is tagged with this class and "importProduct" for the database log.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "ImportProductAssignTest", "importProduct");
        AppServer.startNestedTransaction(trans);
        try {
            Main.getBean(ImportProductAssign.class).importProduct(null, testRun);
        } finally {
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    @Test
    public void lineOfAnUnknownCustomerGoesToTheErrorFile() throws Exception {
        File csv = new File(folder, "PWBIMP.CSV");
        File err = new File(folder, "PWBIMP.err");
        String line = "99999901,010126,MTID1,MTPROD,MTF1,A";
        // Customer 99999901 is unknown. The line ends in CRLF, as a file from another system
        // would.
        Files.write(csv.toPath(), (line + "\r\n").getBytes(StandardCharsets.UTF_8));

        // a test run writes no error lines and keeps the file
        runImport(true);
        assertTrue(csv.exists());
        // After a test run the error file may be missing or empty; both count as "no error lines".
        assertTrue(!err.exists() || Files.readAllLines(err.toPath()).isEmpty());

        runImport(false);
        assertFalse("the imported file is removed", csv.exists());
        List<String> errors = Files.readAllLines(err.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, errors.size());
        // The error file holds the rejected line exactly as read, without its CRLF.
        assertEquals(line, errors.get(0));
        // the log of the run names the customer number and why the line was not imported
        File[] logs = new File(ABSFolders.getInstance().getLogFolder(), ImportProductAssign.PROCESSED_DIR)
                .listFiles((dir, name) -> name.startsWith("ImportProductAssignLog"));
        // Every import log in the processed folder is searched, and one matching line is enough.
        boolean logged = false;
        for (File log : logs) {
            for (String l : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                logged |= l.startsWith("99999901") && l.contains("Customer not exist");
            }
        }
        assertTrue(logged);
    }
}
