/*
 * Calls storeFixedInfo directly with one flat string array in which each five entries are dialog
 * code, report file and the three descriptions. It then checks the PREDEFINEDREPORT rows of the
 * test dialog. The first call mixes two reports of the known dialog, one of an unknown dialog code
 * and a trailing group of only two entries. The second call changes one report's descriptions and
 * must update that row, not add another.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the predefined reports shipped with the server are stored per dialog (records of dialog
 * code, report file and Dutch, English and German description): a report is added once and
 * updated on the next start; a report of an unknown dialog is skipped. Dialog 9780001.
 */
public class PredefinedReportFixedInfoTest {

    private static final long DIALOG = 9780001L;

    private static ApplicationAccessService service;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(ApplicationAccessService.class);
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC13DLG', 'Acc13 dialog', 'Y', 1, CURRENT_TIMESTAMP)", DIALOG);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Report rows of the dialog are removed before the dialog row, so no report is left
        // carrying the removed dialog's id.
        TestServer.update("delete from PREDEFINEDREPORT where DIALOG_ID = ?", DIALOG);
        TestServer.update("delete from DIALOGS where DIALOG_ID = ?", DIALOG);
        AppServer.endNestedSession();
    }

    private static void store(String... fixedInfo) throws Exception {
        // The store runs inside a transaction opened by the helper; the lambda returns null only
        // because the helper expects a result.
        TestServer.inTransaction(() -> {
            // 1L is passed as the system user id and the current time as the timestamp.
            service.storeFixedInfo(fixedInfo, 1L, new Timestamp(System.currentTimeMillis()));
            return null;
        });
    }

    private static Object report(String column, String file) throws Exception {
        return TestServer.query("select " + column + " from PREDEFINEDREPORT where DIALOG_ID = ? and RPTFILENAME = ?", DIALOG, file);
    }

    @Test
    public void reportsAreAddedOnceUpdatedLaterAndThoseOfUnknownDialogsSkipped() throws Exception {
        // Groups: acc13a and acc13c are stored; acc13b is skipped because ACC13NODLG has no
        // dialog; acc13d has only dialog and file, no descriptions, and must not be stored either.
        store("ACC13DLG", "acc13a.rpt", "Lijst A", "List A", "Liste A",
                "ACC13NODLG", "acc13b.rpt", "Lijst B", "List B", "Liste B",
                "ACC13DLG", "acc13c.rpt", "Lijst C", "List C", "Liste C",
                "ACC13DLG", "acc13d.rpt");
        assertEquals("List A", report("ENDESCRIPTION", "acc13a.rpt"));
        assertEquals("Liste C", report("GEDESCRIPTION", "acc13c.rpt"));
        assertEquals(0L, ((Number) TestServer.query("select count(*) from PREDEFINEDREPORT where RPTFILENAME in ('acc13b.rpt', 'acc13d.rpt')")).longValue());
        Object idA = report("PREDEFINEDREPORT_ID", "acc13a.rpt");

        // next start with a new description: the same row is updated
        store("ACC13DLG", "acc13a.rpt", "Lijst A2", "List A2", "Liste A2");
        assertEquals(idA, report("PREDEFINEDREPORT_ID", "acc13a.rpt"));
        assertEquals("Lijst A2", report("NLDESCRIPTION", "acc13a.rpt"));
        // Two rows, acc13a and acc13c: the second store replaced acc13a's descriptions under the
        // same id without adding a row.
        assertEquals(2L, ((Number) TestServer.query("select count(*) from PREDEFINEDREPORT where DIALOG_ID = ?", DIALOG)).longValue());
    }
}
