/*
 * Seeds one business unit, opens a nested server session and drives generic create, load and
 * update of a UserGroup through ApplicationAccessMgr. Each business-unit entry carries a db flag:
 * 'I' adds the unit and 'D' removes it. units() counts the group's link rows for one unit, and
 * each step is checked that way. Afterwards the links, the group and the unit are deleted,
 * children first.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21 user groups: a user group is stored with the business units its members may work for;
 * loading it gives them back with their codes, and a later change adds and removes business
 * units of the group only. Business unit 9990053.
 */
public class UserGroupBusinessUnitsTest {

    private static final long BU = 9990053L;

    private static ApplicationAccessMgr mgr;
    /**
     * Set by the test and used by units() and endSession.
     */
    private static long groupID;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16BU', 'Acc16 business unit', 1, 1, CURRENT_TIMESTAMP)", BU);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        TestServer.update("delete from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ?", groupID);
        TestServer.update("delete from USERGROUP where USERGROUP_ID = ?", groupID);
        TestServer.update("delete from BUSINESSUNIT where BUSINESSUNIT_ID = ?", BU);
        AppServer.endNestedSession();
    }

    /**
     * Only the id and the flag are set; the unit's code is filled in when the group is loaded.
     */
    private static BusinessUnitPerUserGroup unit(long id, char dbFlag) {
        BusinessUnitPerUserGroup bu = new BusinessUnitPerUserGroup(id);
        bu.setDbFlag(dbFlag);
        return bu;
    }

    /**
     * Counts link rows for the created group and one unit; 0 or 1 are the values expected here.
     */
    private static long units(long businessUnitID) throws Exception {
        return ((Number) TestServer.query("select count(*) from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?",
                groupID, businessUnitID)).longValue();
    }

    @Test
    public void groupIsStoredWithItsBusinessUnitsAndChangedLater() throws Exception {
        UserGroup group = new UserGroup();
        group.setGroupName("ACC16GROUP");
        group.setDescription("Acc16 user group");
        group.setActive(true);
        ArrayList<BusinessUnitPerUserGroup> list = new ArrayList<BusinessUnitPerUserGroup>();
        list.add(unit(BU, 'I'));
        group.setAllBusinessUnits(list);
        // Creating the group also inserts its 'I' entry, so one link row exists straight away.
        groupID = mgr.genericCreate(group);
        assertEquals(1L, units(BU));

        UserGroup loaded = mgr.genericLoad(groupID, UserGroup.class);
        assertEquals("ACC16GROUP", loaded.getGroupName());
        assertEquals(1, loaded.getAllBusinessUnits().size());
        assertEquals(BU, loaded.getAllBusinessUnits().get(0).getID());
        // The code comes from the seeded BUSINESSUNIT row, not from the entry that was stored.
        assertEquals("ACC16BU", loaded.getAllBusinessUnits().get(0).getCode());

        // business unit 1 is added, the own one taken away
        list = new ArrayList<BusinessUnitPerUserGroup>();
        list.add(unit(BU, 'D'));
        list.add(unit(1L, 'I'));
        loaded.setAllBusinessUnits(list);
        mgr.genericUpdate(loaded);
        assertEquals(0L, units(BU));
        assertEquals(1L, units(1L));
        // After the update the group holds one unit, unit 1.
        assertEquals(1, mgr.genericLoad(groupID, UserGroup.class).getAllBusinessUnits().size());
        // the other groups keep theirs
        assertEquals(1L, ((Number) TestServer.query("select count(*) from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = 1 and BUSINESSUNIT_ID = 1")).longValue());
    }
}
