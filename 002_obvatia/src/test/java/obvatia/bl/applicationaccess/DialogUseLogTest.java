package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the client registers each dialog the user opens and closes (registerFormName): an open adds
 * a use row, a close ends one open use of the same user, plant and workstation; an unknown dialog
 * is refused and a close without an open changes nothing. Ids 9000601...
 */
public class DialogUseLogTest {

    private static final long DIALOG = 9000601L;
    private static final long WS = 9000601L;
    /**
     * A second workstation keeps the counts of the other test apart from the rows left by the
     * first, whatever order the tests run in.
     */
    private static final long OTHER_WS = 9000602L;

    private static IApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'ACC_DIALOG', 'Access dialog',"
                + " 'Y', 1, CURRENT_TIMESTAMP)", DIALOG);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Counts only rows that have an open time, for this dialog, plant 1 and user 1 on the given
     * workstation. The flag picks rows still open (no close time) or rows already closed.
     */
    private static long uses(long workstationID, boolean open) throws Exception {
        return ((Number) TestServer.query("select count(*) from DIALOGUSELOG where DIALOG_ID = ? and WORKSTATION_ID = ? and PLANT_ID = 1"
                + " and SYSTEMUSER_ID = 1 and OPENTIMESTAMP is not null and CLOSETIMESTAMP is " + (open ? "null" : "not null"),
                DIALOG, workstationID)).longValue();
    }

    @Test
    public void eachOpenIsLoggedAndACloseEndsOneOpenUse() throws Exception {
        // The 1L arguments have to match the plant 1 and user 1 that uses() filters on.
        assertTrue(mgr.registerFormName(1L, true, "ACC_DIALOG", 1L, WS));
        assertTrue(mgr.registerFormName(1L, true, "ACC_DIALOG", 1L, WS));
        // Opening the same dialog twice gives two rows, not one.
        assertEquals(2, uses(WS, true));

        assertTrue(mgr.registerFormName(1L, false, "ACC_DIALOG", 1L, WS));
        // A close ends exactly one of the two open uses.
        assertEquals(1, uses(WS, true));
        assertEquals(1, uses(WS, false));
        assertTrue(mgr.registerFormName(1L, false, "ACC_DIALOG", 1L, WS));
        assertEquals(0, uses(WS, true));
        assertEquals(2, uses(WS, false));
    }

    @Test
    public void closeWithoutOpenAndUnknownDialogChangeNothing() throws Exception {
        // closed on a workstation where it was never opened: accepted, nothing logged
        assertTrue(mgr.registerFormName(1L, false, "ACC_DIALOG", 1L, OTHER_WS));
        // The sum is zero, so no row was written at all, either open or closed.
        assertEquals(0, uses(OTHER_WS, true) + uses(OTHER_WS, false));
        // a dialog the server does not know
        assertFalse(mgr.registerFormName(1L, true, "ACC_NO_SUCH_DIALOG", 1L, OTHER_WS));
        // This counts over the whole workstation and not only DIALOG, so the refused open added no
        // row under any dialog.
        assertEquals(0, ((Number) TestServer.query("select count(*) from DIALOGUSELOG where WORKSTATION_ID = ?", OTHER_WS)).longValue());
    }
}
