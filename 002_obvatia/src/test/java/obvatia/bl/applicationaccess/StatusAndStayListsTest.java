/*
 * Inserts four statuses and three stays with ids from 9780001, then checks the nested lookup
 * tables the access manager builds from them. Statuses are keyed by status type and then code, and
 * stays by stay type and then stay number, each leading to the row id. One status has a null code
 * and must not appear. endSession deletes exactly the inserted id ranges before it ends the nested
 * session opened in startServer.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: at start-up the server builds its lists to find a status id by status type and code, and a
 * stay id by stay type and stay number; a status without code is not listed. Statuses and stays
 * 9780001...
 */
public class StatusAndStayListsTest {

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
        status(9780001L, "ACC13TYPE", "OPEN");
        status(9780002L, "ACC13TYPE", "CLOSED");
        // A status with a null code is the one the status list must leave out.
        status(9780003L, "ACC13TYPE", null);
        status(9780004L, "ACC13OTHER", "OPEN");
        stay(9780001L, 9781, 1);
        stay(9780002L, 9781, 2);
        stay(9780003L, 9782, 1);
    }

    private static void status(long id, String type, String code) throws Exception {
        // The code is bound as given, so a null code is stored as SQL NULL.
        TestServer.update("insert into STATUS (STATUS_ID, STATUSTYPE, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 1, CURRENT_TIMESTAMP)", id, type, code);
    }

    private static void stay(long id, int type, int number) throws Exception {
        // Each stay gets a code built from its id, for example 9780002 becomes ACC13-9780002, so
        // every inserted row has a different code.
        TestServer.update("insert into STAY (STAY_ID, STAYTYPE, STAYNR, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 1, CURRENT_TIMESTAMP)",
                id, type, number, "ACC13-" + id);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // These id ranges cover exactly the rows inserted in startServer.
        TestServer.update("delete from STATUS where STATUS_ID between 9780001 and 9780004");
        TestServer.update("delete from STAY where STAY_ID between 9780001 and 9780003");
        AppServer.endNestedSession();
    }

    @Test
    public void statusesAreListedByTypeAndCode() throws Exception {
        Hashtable<String, Hashtable<String, Long>> statuses = mgr.buildStatusesList();
        Hashtable<String, Long> type = statuses.get("ACC13TYPE");
        // Type ACC13TYPE has three statuses but only two with a code, so the inner table must hold
        // two entries.
        assertEquals(2, type.size());
        assertEquals(Long.valueOf(9780001L), type.get("OPEN"));
        assertEquals(Long.valueOf(9780002L), type.get("CLOSED"));
        assertEquals(Long.valueOf(9780004L), statuses.get("ACC13OTHER").get("OPEN"));
        // Confirms the codeless status 9780003 was not stored under any key of its type.
        assertFalse(type.containsValue(9780003L));
    }

    @Test
    public void staysAreListedByTypeAndNumber() throws Exception {
        Hashtable<Integer, Hashtable<Integer, Long>> stays = mgr.buildStaysList();
        // Stay type 9781 holds numbers 1 and 2; type 9782 holds only number 1.
        assertEquals(2, stays.get(9781).size());
        assertEquals(Long.valueOf(9780001L), stays.get(9781).get(1));
        assertEquals(Long.valueOf(9780002L), stays.get(9781).get(2));
        assertEquals(Long.valueOf(9780003L), stays.get(9782).get(1));
    }
}
