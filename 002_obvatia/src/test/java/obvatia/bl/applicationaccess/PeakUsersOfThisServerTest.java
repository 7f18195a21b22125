package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the server keeps one peak-users row per day for itself (host name and port): the row is added
 * once, and the numbers of logged-in single-task and full users only ever rise during the day.
 */
public class PeakUsersOfThisServerTest {

    private static ApplicationAccessMgr mgr;
    private static String host;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
        // The peak row is looked up with SERVERNAME in upper case, so the host is upper-cased to
        // match.
        host = AppServer.getInstance().getHostName().toUpperCase();
        port = AppServer.getInstance().getApplicationServerPort();
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long today(String column) throws Exception {
        return ((Number) TestServer.query("select " + column + " from PEAKUSERS where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = CURRENT_DATE",
                host, port)).longValue();
    }

    @Test
    public void todaysRowIsAddedOnceAndKeepsTheHighestNumbers() throws Exception {
        // A second call on the same day must not add a second row.
        mgr.addPeakUsersTotalsRow();
        mgr.addPeakUsersTotalsRow();
        assertEquals(1L, today("count(*)"));

        // The new numbers are set above today's stored values: 3 stored single users give 10. This
        // makes them a rise even when the row already had numbers from an earlier run today.
        long single = today("SINGLEUSERS") + 7;
        long full = today("FULLUSERS") + 9;
        mgr.storeUsers(single, full);
        assertEquals(single, today("SINGLEUSERS"));
        assertEquals(full, today("FULLUSERS"));
        // fewer users later in the day: the peak stays
        mgr.storeUsers(1L, 2L);
        // The lower numbers given just before (1 and 2) leave the peak unchanged.
        assertEquals(single, today("SINGLEUSERS"));
        assertEquals(full, today("FULLUSERS"));
        assertEquals(1L, today("count(*)"));
    }
}
