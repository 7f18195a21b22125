package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.LinkedList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3 dialog use log: when a user has the same dialog open twice on a workstation, one since
 * yesterday and one opened today, closing it ends today's use; the use left open overnight stays
 * open until the next close. Dialog 9990031, workstation 9990031.
 */
public class DialogLeftOpenOvernightTest {

    /**
     * The same value serves as dialog id and workstation id; the key at 43 and 54 is built from
     * both.
     */
    private static final long DIALOG = 9990031L;
    private static final long WS = 9990031L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'ACC16_DIALOG', 'Acc16 dialog',"
                + " 'Y', 1, CURRENT_TIMESTAMP)", DIALOG);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        // The dialog-use map belongs to the shared server, so this test's key is removed before
        // the nested session ends and no entry carries into later tests.
        AppServer.getInstance().getDialogUse().remove(new DialogUseLogKey(DIALOG, WS, 1L, 1L));
        AppServer.endNestedSession();
    }

    private static Object closed(long dialogUseLogID) throws Exception {
        return TestServer.query("select CLOSETIMESTAMP from DIALOGUSELOG where DIALOGUSELOG_ID = ?", dialogUseLogID);
    }

    @Test
    public void closingEndsTodaysUseAndLeavesTheOneOpenSinceYesterday() throws Exception {
        assertTrue(mgr.logDialogUse(1L, true, "ACC16_DIALOG", 1L, WS));
        // The test changes this list in place and checks its size after later calls, so it depends
        // on getting the list the server keeps rather than a copy.
        LinkedList<DialogUseLogValue> open = AppServer.getInstance().getDialogUse().get(new DialogUseLogKey(DIALOG, WS, 1L, 1L));
        // the first use was opened yesterday evening
        long overnight = open.removeFirst().getID();
        // 24 * 3600 * 1000 = 86,400,000 ms, one day back from now.
        Timestamp yesterday = new Timestamp(System.currentTimeMillis() - 24L * 3600 * 1000);
        // The list entry and the DIALOGUSELOG row are both moved back a day so that the list and
        // the table agree on when the overnight use began.
        open.addFirst(new DialogUseLogValue(overnight, yesterday));
        TestServer.update("update DIALOGUSELOG set OPENTIMESTAMP = ? where DIALOGUSELOG_ID = ?", yesterday, overnight);

        assertTrue(mgr.logDialogUse(1L, true, "ACC16_DIALOG", 1L, WS));
        // The second open is added at the end of the list, after the overnight use.
        long today = open.getLast().getID();

        // The close ends today's use although the overnight use is first in the list.
        assertTrue(mgr.logDialogUse(1L, false, "ACC16_DIALOG", 1L, WS));
        assertNotNull(closed(today));
        assertNull(closed(overnight));
        assertEquals(1, open.size());

        // the next close ends the use left open overnight
        assertTrue(mgr.logDialogUse(1L, false, "ACC16_DIALOG", 1L, WS));
        assertNotNull(closed(overnight));
        assertTrue(open.isEmpty());
    }
}
