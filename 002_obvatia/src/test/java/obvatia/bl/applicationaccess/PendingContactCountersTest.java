package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: after the login the client shows the user's pending contacts: the new ones the user created,
 * those waiting for the user's follow-up and those the user has in progress (in that order);
 * contacts of other users and closed ones do not count. User 9780051, contacts 9780051-9780057.
 */
public class PendingContactCountersTest {

    private static final long USER = 9780051L;
    private static final long OTHER = 9780052L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The counters are those of the session's user, so USER is set on a dummy session.
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        SysUserProfile user = new SysUserProfile(USER);
        user.setName("ACC13CONTACTS");
        session.setSysUserProfile(user);
        AppServer.startNestedSession(session);
        mgr = Main.getBean(ApplicationAccessMgr.class);
        // Expected [2, 1, 1]. New: 9780051 and 9780052, created by USER; 9780053 is another
        // user's. Follow-up: 9780056. In progress: 9780054; 9780055 is in progress by OTHER.
        // 9780057 has status 4 and counts nowhere, though every user column is USER.
        contact(9780051L, 1, USER, null, null);
        contact(9780052L, 1, USER, null, null);
        contact(9780053L, 1, OTHER, null, null);
        contact(9780054L, 3, OTHER, USER, null);
        contact(9780055L, 3, USER, OTHER, null);
        contact(9780056L, 2, OTHER, null, USER);
        contact(9780057L, 4, USER, USER, USER);
    }

    private static void contact(long id, int status, long createdBy, Long inProgressBy, Long followUpBy) throws Exception {
        TestServer.update("insert into CONTACT (CONTACT_ID, STATUS, CREATEDBYUSER_ID, INPROGRESSBYUSER_ID, FOLLOWUPBYUSER_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, ?, 1, 1, CURRENT_TIMESTAMP)", id, status, createdBy, inProgressBy, followUpBy);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // The inserts have no existence check, so without this delete a second run would fail on
        // the contact ids.
        TestServer.update("delete from CONTACT where CONTACT_ID between 9780051 and 9780057");
        AppServer.endNestedSession();
    }

    @Test
    public void newFollowUpAndInProgressContactsOfTheUserAreCounted() throws Exception {
        assertEquals(Arrays.asList(2, 1, 1), mgr.getCounterPendingContacts());
    }
}
