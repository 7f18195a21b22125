/*
 * Seeds a dialog, an access rights list that allows add and change but not delete, and two field
 * rights on that list (price 1, remark 0). It then works through ApplicationAccessMgr in a nested
 * server session. The first test creates a group holding the list and loads it back to check the
 * list, its dialog, its flags and its fields in order. It then adds a member by SQL and updates
 * the group, which copies the rights to that member. The second test selects lists by dialog with
 * SelectionCriteria.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21 user groups and G1 login (which loads the user's group): a group with general access rights
 * is stored and loaded with them, each rights list with its dialog, its add/change/delete rights
 * and its rights per field of the dialog; storing the group again gives its members the group's
 * rights. Dialog, rights list and fields 9990071-9990072, user 9990073.
 */
public class UserGroupAccessRightsTest {

    /**
     * The dialog, the rights list and the price field share one id value; they are rows of
     * different tables.
     */
    private static final long DIALOG = 9990071L;
    private static final long RIGHTS = 9990071L;
    private static final long PRICE_FIELD = 9990071L;
    private static final long REMARK_FIELD = 9990072L;
    private static final long MEMBER = 9990073L;

    private static ApplicationAccessMgr mgr;
    /**
     * Set by the first test. endSession deletes by it, so it stays 0 if that test never ran.
     */
    private static long groupID;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16ARDLG', 'Acc16 rights dialog', 'Y', 1, CURRENT_TIMESTAMP)", DIALOG);
        TestServer.update("insert into ACCESSRIGHTSLIST (ACCESSRIGHTSLIST_ID, CODE, NAME, DIALOG_ID, ADDRIGHT, MODIFYRIGHT, DELETERIGHT, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16ARL', 'Acc16 add and change', ?, 'Y', 'Y', 'N', 1, CURRENT_TIMESTAMP)", RIGHTS, DIALOG);
        field(PRICE_FIELD, "txtPrice", 1);
        field(REMARK_FIELD, "txtRemark", 0);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    /**
     * Adds one field of DIALOG and its right in RIGHTS, with the right value stored as given.
     */
    private static void field(long id, String name, int right) throws Exception {
        TestServer.update("insert into FIELDSPERDIALOG (FIELDSPERDIALOG_ID, DIALOG_ID, FIELD, TIMESTAMP) values (?, ?, ?, CURRENT_TIMESTAMP)", id, DIALOG, name);
        TestServer.update("insert into ACCESSRIGHTFIELDLISTS (ACCESSRIGHTSLIST_ID, FIELDSPERDIALOG_ID, ACCESSRIGHT, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 1, CURRENT_TIMESTAMP)", RIGHTS, id, right);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Rows that point at others are deleted first: member and group rights before the user and
        // group, field rights before fields, the list before the dialog. The nested session is
        // closed last.
        TestServer.update("delete from USERACCESSRIGHTSLIST where USER_ID = ?", MEMBER);
        TestServer.update("delete from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ?", groupID);
        TestServer.update("delete from SYSTEMUSER where SYSTEMUSER_ID = ?", MEMBER);
        TestServer.update("delete from USERGROUP where USERGROUP_ID = ?", groupID);
        TestServer.update("delete from ACCESSRIGHTFIELDLISTS where ACCESSRIGHTSLIST_ID = ?", RIGHTS);
        TestServer.update("delete from FIELDSPERDIALOG where DIALOG_ID = ?", DIALOG);
        TestServer.update("delete from ACCESSRIGHTSLIST where ACCESSRIGHTSLIST_ID = ?", RIGHTS);
        TestServer.update("delete from DIALOGS where DIALOG_ID = ?", DIALOG);
        AppServer.endNestedSession();
    }

    @Test
    public void groupIsLoadedWithItsRightsPerFieldAndItsMembersGetTheRights() throws Exception {
        // The list object carries only its id and dialog; its code and flags are checked on the
        // loaded copy.
        AccessRightsList list = new AccessRightsList(RIGHTS);
        list.setDialog(new Dialogs(DIALOG));
        UserGroupAccessRightsList rights = new UserGroupAccessRightsList(RIGHTS);
        rights.setArl(list);
        // 'I' flags the entry to be inserted together with the group.
        rights.setDbFlag('I');
        ArrayList<UserGroupAccessRightsList> all = new ArrayList<UserGroupAccessRightsList>();
        all.add(rights);
        UserGroup group = new UserGroup();
        group.setGroupName("ACC16RIGHTS");
        group.setDescription("Acc16 group with rights");
        group.setActive(true);
        group.setGeneralAccessRightsList(all);
        // Returns the id of the new group, which endSession later uses.
        groupID = mgr.genericCreate(group);

        UserGroup loaded = mgr.genericLoad(groupID, UserGroup.class);
        assertEquals(1, loaded.getGeneralAccessRightsList().size());
        AccessRightsList arl = loaded.getGeneralAccessRightsList().get(0).getArl();
        assertEquals("ACC16ARL", arl.getCode());
        assertEquals(DIALOG, arl.getDialog().getID());
        assertTrue(arl.isAdd() && arl.isModify() && !arl.isDelete());
        // Exactly two field rights come back; the checks below rely on price at index 0 and remark
        // at index 1.
        assertEquals(2, arl.getListArfl().size());
        AccessRightFieldLists price = arl.getListArfl().get(0);
        // The field right's id equals the id of its FIELDSPERDIALOG row.
        assertEquals(PRICE_FIELD, price.getID());
        assertEquals("txtPrice", price.getFieldsPerDialog().getField());
        assertEquals(1, price.getAccessRight());
        assertEquals("txtRemark", arl.getListArfl().get(1).getFieldsPerDialog().getField());
        assertEquals(0, arl.getListArfl().get(1).getAccessRight());

        // a member joins; the group is stored again with its rights
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN,"
                + " CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16RIGHTSUSER', 'ACC16RIGHTSUSER', 'Acc16 member', ?, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", MEMBER, groupID);
        // The loaded entries are flagged 'I' again so the update stores them anew. After this
        // update the member has the group's list, as checked below.
        for (UserGroupAccessRightsList r : loaded.getGeneralAccessRightsList()) {
            r.setDbFlag('I');
        }
        mgr.genericUpdate(loaded);
        // The member gets a USERACCESSRIGHTSLIST row for RIGHTS.
        assertEquals(RIGHTS, ((Number) TestServer.query("select ACCESSRIGHTSLIST_ID from USERACCESSRIGHTSLIST where USER_ID = ?", MEMBER)).longValue());
        // The group still holds a single entry, so storing it again left no duplicate.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ?", groupID)).longValue());
        // the field rights of the list are not touched by the group
        assertEquals(2L, ((Number) TestServer.query("select count(*) from ACCESSRIGHTFIELDLISTS where ACCESSRIGHTSLIST_ID = ?", RIGHTS)).longValue());
    }

    @Test
    public void allRightsListsOfADialogAreListed() throws Exception {
        // A second dialog with every scan and display flag set to 'N'. Its id 96500001 is also
        // used, written out, in the queries below.
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, GRIDONLY, DIALOGONLY, GARMENTSCAN, ORPACKSCAN,"
                + " CONTAINERSCAN, CONFPRINTPREVIEW, RESIDENTIALITEMSCAN, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (96500001, 'ACC965DLG', 'Acc965 dialog', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 1, CURRENT_TIMESTAMP)");
        // Two lists, 96500001 and 96500002, each coded 'ACC965ARL' plus its id, so the loop below
        // can check each code from its own id.
        for (long id = 96500001L; id <= 96500002L; id++) {
            TestServer.update("insert into ACCESSRIGHTSLIST (ACCESSRIGHTSLIST_ID, CODE, NAME, DIALOG_ID, ADDRIGHT, MODIFYRIGHT, DELETERIGHT, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, 'Acc965 list', 96500001, 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", id, "ACC965ARL" + id);
        }
        // The finally block removes the lists and the dialog even when an assertion fails, so the
        // fixed ids can be inserted again.
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // The DIALOG_ID condition matches only the two lists just inserted.
            sc.addEqualCondition("DIALOG_ID", Long.valueOf(96500001L));
            ArrayList<AccessRightsList> lists = mgr.genericGetAll(sc, AccessRightsList.class);
            assertEquals(2, lists.size());
            for (AccessRightsList arl : lists) {
                assertEquals("ACC965ARL" + arl.getID(), arl.getCode());
                // Both lists were seeded with add and delete 'Y' and modify 'N'.
                assertTrue(arl.isAdd() && !arl.isModify() && arl.isDelete());
            }
        } finally {
            TestServer.update("delete from ACCESSRIGHTSLIST where DIALOG_ID = 96500001");
            TestServer.update("delete from DIALOGS where DIALOG_ID = 96500001");
        }
    }
}
