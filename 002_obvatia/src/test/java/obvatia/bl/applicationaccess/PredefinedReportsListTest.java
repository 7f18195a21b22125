package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2 server start: the predefined reports listed with the server (PredefinedReports.txt, one
 * report a line: dialog code;report file;Dutch;English;German) are stored under their dialog as
 * the first system user, fields trimmed; comment, blank and short lines and reports of unknown
 * dialogs are skipped, fields past the fifth ignored. Dialog 9990041.
 */
public class PredefinedReportsListTest {

    private static final long DIALOG = 9990041L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16RPTDLG', 'Acc16 report dialog', 'Y', 1, CURRENT_TIMESTAMP)", DIALOG);
    }

    @AfterClass
    public static void removeRows() throws Exception {
        TestServer.update("delete from PREDEFINEDREPORT where DIALOG_ID = ?", DIALOG);
        TestServer.update("delete from DIALOGS where DIALOG_ID = ?", DIALOG);
    }

    private static Object report(String column, String file) throws Exception {
        return TestServer.query("select " + column + " from PREDEFINEDREPORT where DIALOG_ID = ? and RPTFILENAME = ?", DIALOG, file);
    }

    @Test
    public void listedReportsAreStoredUnderTheirDialog() throws Exception {
        // Reads the report list shipped with the server. The test relies on that list holding
        // acc16-list.rpt and acc16-totals.rpt under ACC16RPTDLG, and acc16-none.rpt under a dialog
        // that is not known.
        AppServer.getInstance().storeFixedInfoPredefinedReport();
        assertEquals("Lijst per klant", report("NLDESCRIPTION", "acc16-list.rpt"));
        assertEquals("List per customer", report("ENDESCRIPTION", "acc16-list.rpt"));
        assertEquals("Liste pro Kunde", report("GEDESCRIPTION", "acc16-list.rpt"));
        assertEquals("Summen", report("GEDESCRIPTION", "acc16-totals.rpt"));
        // The first system user is the lowest id other than ABSADM.
        Object firstUser = TestServer.query("select min(SYSTEMUSER_ID) from SYSTEMUSER where USERNAME <> 'ABSADM'");
        assertEquals(((Number) firstUser).longValue(), ((Number) report("SYSTEMUSER_ID", "acc16-list.rpt")).longValue());
        // Two rows: the line of the unknown dialog added none.
        assertEquals(2L, ((Number) TestServer.query("select count(*) from PREDEFINEDREPORT where DIALOG_ID = ?", DIALOG)).longValue());
        assertEquals(0L, ((Number) TestServer.query("select count(*) from PREDEFINEDREPORT where RPTFILENAME = 'acc16-none.rpt'")).longValue());

        // the next start finds them stored: no second row
        Object id = report("PREDEFINEDREPORT_ID", "acc16-list.rpt");
        // A second run must find the row by dialog and file and keep its id rather than insert
        // again.
        AppServer.getInstance().storeFixedInfoPredefinedReport();
        assertEquals(id, report("PREDEFINEDREPORT_ID", "acc16-list.rpt"));
        assertEquals(2L, ((Number) TestServer.query("select count(*) from PREDEFINEDREPORT where DIALOG_ID = ?", DIALOG)).longValue());
    }
}
