/*
 * Reads rows inserted straight with SQL through application-access persistence beans looked up
 * with Main.getBean, then asserts on the fields of the objects they fill or return. Every bean
 * call runs inside TestServer.inTransaction, and the server starts once before all tests. Each
 * test inserts its own rows under its own ids, so no test depends on another's data.
 */
package obvatia.dal.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.ViewMiscFilter;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.applicationaccess.Workstation;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading stored rows through the application-access delegates: a grid view's misc filter by its
 * view and component name, a web user session with its web user, the UHF monitor's workstations
 * of one plant, the menu tree of a plant without menus and of a user group with a visible group.
 */
public class ApplicationAccessLoadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void miscFilterIsLoadedByItsViewAndComponentName() throws Exception {
        // The VALUE column is double-quoted so it is read as an identifier.
        TestServer.update("insert into VIEWMISCFILTER (GRIDVIEW_ID, COMPONENTNAME, \"VALUE\", SYSTEMUSER_ID, TIMESTAMP) values (9470001, 'onlyOpen', 'Y', 1, CURRENT_TIMESTAMP)");
        // Only the key fields, grid view and component name, are set; the test expects load to
        // fill the value into this same object.
        ViewMiscFilter filter = new ViewMiscFilter();
        filter.setGridView(new GridView(9470001L));
        filter.setComponentName("onlyOpen");
        // inTransaction takes a callback that returns a value, so calls that return nothing end
        // with return null.
        TestServer.inTransaction(() -> {
            Main.getBean(IPDViewMiscFilter.class).load(filter);
            return null;
        });
        assertEquals("Y", filter.getValue());
    }

    @Test
    public void webUserSessionIsLoadedWithItsWebUser() throws Exception {
        // CUSTOMER_ID is null and no WEBUSER row is inserted. The test still expects the session
        // to carry web user id 9470003.
        TestServer.update("insert into WEBUSERSESSION (WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID) values (9470002, 'S-9470002', null, 9470003)");
        WebUserSession session = new WebUserSession(9470002L);
        TestServer.inTransaction(() -> {
            Main.getBean(IPDWebUserSession.class).loadInfo(session);
            return null;
        });
        assertEquals("S-9470002", session.getWebSessionID());
        assertEquals(9470003L, session.getWebUser().getID());
    }

    @Test
    public void monitorWorkstationsWithProductionProcessScansAreThoseOfThePlant() throws Exception {
        // Two workstations, 9470011 and 9470012, each in a plant with its own id. Each gets a scan
        // whose SCANSTATION equals its code, for example AAW9470011.
        for (long id = 9470011; id <= 9470012; id++) {
            TestServer.update("insert into WORKSTATION (WORKSTATION_ID, PLANT_ID, CODE, DESCRIPTION, SHOWATUHFMONITOR) values (?, ?, ?, 'PP monitor', 'Y')", id, id, "AAW" + id);
            TestServer.update("insert into PRODUCTIONPROCESSSCAN (PRODUCTIONPROCESSSCAN_ID, SCANSTATION, SCANDATE) values (?, ?, CURRENT_TIMESTAMP)", id, "AAW" + id);
        }
        // The second argument 9470011 matches the plant of the first workstation only, so exactly
        // one result, with code AAW9470011, is expected.
        List<Workstation> workstations = TestServer.inTransaction(
                () -> Main.getBean(IPDWorkstation.class).getWorkstationsByMultiReadTransactionType(9470019L, 9470011L));
        assertEquals(1, workstations.size());
        assertEquals("AAW9470011", workstations.get(0).getCode());
    }

    @Test
    public void menuTreeOfAPlantWithoutMenusIsEmpty() throws Exception {
        // With no MENU rows for the plant, the result is expected to be an empty list; size() is
        // called on it directly.
        List<Menu> menus = TestServer.inTransaction(
                () -> Main.getBean(IPDMenu.class).getMenuTreeForUserGroup(-999L, 4550001L));
        assertEquals(0, menus.size());
    }

    @Test
    public void menuGroupSetUpVisibleForTheUserGroupIsInItsMenuTree() throws Exception {
        // Builds one menu of plant 5760002, one group visible to user group 5760003 and one item
        // on an active dialog, so the tree is expected to hold one of each.
        TestServer.update("insert into MENU (MENU_ID, SEQUENCE, PLANT_ID) values (5760001, 1, 5760002)");
        TestServer.update("insert into MENUSPERUSERGROUP (USERGROUP_ID, MENU_ID, DEFAULTMENU) values (5760003, 5760001, 'N')");
        TestServer.update("insert into MENUGROUP (MENUGROUP_ID, MENU_ID, SEQUENCE) values (5760004, 5760001, 1)");
        TestServer.update("insert into MENUGROUPSPERUSERGROUP (USERGROUP_ID, MENUGROUP_ID, VISIBLE) values (5760003, 5760004, 'Y')");
        TestServer.update("insert into MENUITEM (MENUITEM_ID, MENUGROUP_ID, DIALOG_ID, SEQUENCE) values (5760005, 5760004, 5760006, 1)");
        TestServer.update("insert into DIALOGS (DIALOG_ID, CODE, ACTIVE, DIALOGONLY, GRIDONLY, CONFPRINTPREVIEW, CONTAINERSCAN, ORPACKSCAN, GARMENTSCAN, RESIDENTIALITEMSCAN) values (5760006, 'MNU576', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
        List<Menu> menus = TestServer.inTransaction(
                () -> Main.getBean(IPDMenu.class).getMenuTreeForUserGroup(5760003L, 5760002L));
        assertEquals(1, menus.size());
        assertEquals(1, menus.get(0).getMenuGroups().size());
        // getMenuGroups elements are cast to MenuGroup before their items are read.
        assertEquals(1, ((MenuGroup) menus.get(0).getMenuGroups().get(0)).getMenuItems().size());
    }
}
