/*
 * Lists setting groups through IConfigurationMgr.getAllSettingGroups for two user names and
 * compares what each one sees. The setup inserts one open group without a password and one
 * ABSACCESSONLY group with a password. groupsFor runs the listing inside a nested session whose
 * user carries the given name, and the test compares the two resulting maps.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the system-settings screen lists the setting groups (with their password); groups reserved
 * for the supplier's administrator (ABSACCESSONLY) are listed only to the user ABSADM.
 */
public class SettingGroupsForUserTest {

    private static IConfigurationMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        mgr = Main.getBean(IConfigurationMgr.class);
        TestServer.update("insert into SETTINGGROUP (GROUPNAME, ABSACCESSONLY, PASSWORD, SYSTEMUSER_ID, TIMESTAMP) values ('ACC13 OPEN', 'N', null, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into SETTINGGROUP (GROUPNAME, ABSACCESSONLY, PASSWORD, SYSTEMUSER_ID, TIMESTAMP) values ('ACC13 ABS', 'Y', 'secret13', 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        TestServer.update("delete from SETTINGGROUP where GROUPNAME in ('ACC13 OPEN', 'ACC13 ABS')");
    }

    /** Group names and passwords listed to the user of the given name. */
    private static Map<String, String> groupsFor(String userName) throws Exception {
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        SysUserProfile user = new SysUserProfile(9780061L);
        user.setName(userName);
        session.setSysUserProfile(user);
        // The nested session is ended in finally, so a failed listing does not leave it open for
        // the next call.
        AppServer.startNestedSession(session);
        try {
            Map<String, String> groups = new HashMap<String, String>();
            for (Object o : mgr.getAllSettingGroups()) {
                // The list is untyped, so each element is cast to SettingGroup.
                SettingGroup group = (SettingGroup) o;
                // HashMap accepts the open group's null password, so the presence of that group is
                // checked with containsKey rather than get.
                groups.put(group.getGroupName(), group.getPassword());
            }
            return groups;
        } finally {
            AppServer.endNestedSession();
        }
    }

    @Test
    public void groupsForTheAdministratorOnlyAreListedToABSADMAlone() throws Exception {
        Map<String, String> admin = groupsFor("ABSADM");
        assertTrue(admin.containsKey("ACC13 OPEN"));
        // The administrator sees the reserved group together with its password.
        assertEquals("secret13", admin.get("ACC13 ABS"));

        Map<String, String> user = groupsFor("ACC13USER");
        assertTrue(user.containsKey("ACC13 OPEN"));
        assertFalse(user.containsKey("ACC13 ABS"));
    }
}
