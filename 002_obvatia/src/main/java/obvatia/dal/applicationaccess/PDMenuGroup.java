/*
 * Persists MenuGroup rows in MENUGROUP together with their descriptions and menu items, and keeps
 * per-user-group visibility in MENUGROUPSPERUSERGROUP. The constructor sets the inherited LOAD,
 * CREATE, STORE and REMOVE text; loadInfo, create and store bind those statements and call the
 * description helper, while the after-create and after-store hooks pass the group's items to
 * storeMenuItems. One-letter flags select the work: dbFlag on items and dbUserFlag on groups,
 * where 'I' inserts, 'U' updates, 'D' deletes and any other value does nothing. getAllForMenu and
 * getMenuGroupsPerUserGroup build groups with their items and rights through IPDMenuItem.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDMenuGroup extends PersistenceDelegate<MenuGroup> implements IPDMenuGroup {

    /**
     * Column 2 is the menu group ID and column 3 the Y/N visibility flag, which is how
     * getMenuGroupsPerUserGroup reads them.
     */
    private static final String LOAD_USERMENUGROUP = "select USERGROUP_ID, MENUGROUP_ID, VISIBLE, SYSTEMUSER_ID, TIMESTAMP from MENUGROUPSPERUSERGROUP where USERGROUP_ID=? ";
    /**
     * Five placeholders in the order userGroup, menuGroup, visible, user, timestamp, as
     * createMenuGroupsPerUserGroup binds them.
     */
    private static final String CREATE_USERMENUGROUP = new StringBuilder("insert into MENUGROUPSPERUSERGROUP( USERGROUP_ID,MENUGROUP_ID,VISIBLE,SYSTEMUSER_ID, TIMESTAMP) values (")
            .append(getParams(5)).append(") ").toString();
    /**
     * Values come first and the two key columns last, matching the binding order in
     * storeMenuGroupsPerUserGroup.
     */
    private static final String STORE_USERMENUGROUP = "update MENUGROUPSPERUSERGROUP set VISIBLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID=? and MENUGROUP_ID=? ";
    private static final String REMOVE_USERMENUGROUP = "delete from MENUGROUPSPERUSERGROUP where USERGROUP_ID=? and MENUGROUP_ID=? ";
    private IPDMenuItem pdMenuItem;
    /**
     * Reads and writes the group's descriptions, keyed by the group ID.
     */
    private final DescriptionObjectPDHelper pdDescr;

    @Autowired
    public PDMenuGroup(DescriptionObjectPDHelper pdDescriptionObject) {
        super();
        pdDescr = pdDescriptionObject;
        REMOVE = "delete from MENUGROUP where menugroup_id = ?";
        CREATE = "insert into MENUGROUP (menugroup_id, menu_id, sequence, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
        LOAD = "select menugroup_id, menu_id, sequence, systemuser_id, timestamp from MENUGROUP where menugroup_id = ? ";
        STORE = "update MENUGROUP set menu_id = ?, sequence = ?, systemuser_id = ?, timestamp = ? where menugroup_id = ?";
    }

    /**
     * Binds the description helper to MENUGROUP_DESC after injection, before any description is
     * loaded or stored.
     */
    @PostConstruct
    public void initialize() {

        pdDescr.initialize("MENUGROUP_DESC");
    }

    /**
     * Binds menu, sequence, user and time, then the ID for the where clause; descriptions are
     * written only after the row update succeeds, and items follow later in actionsAfterStorePO.
     */
    @Override
    public void store(PreparedStatement stmt, MenuGroup obj, long sysUserID) throws Exception {
        MenuGroup mg = obj;
        stmt.setLong(1, mg.getMenu().getID());
        stmt.setLong(2, mg.getSequenceNumber());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(5, ((PersistentObject) obj).getID());

        // Zero rows means no group has this ID, and the descriptions are not touched.
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        pdDescr.storeDescriptions(mg.getID(), sysUserID, mg.getAllDescriptions());


    }

    @Override
    protected void actionsAfterStorePO(MenuGroup obj) throws ServerArchipelException {
        MenuGroup mg = obj;
        storeMenuItems(mg.getID(), mg.getMenuItems());
    }

    @Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {

        ArrayList dataArray = new ArrayList();
        //not implemented

        return dataArray;
    }

    /**
     * Rebuilds the group from its row; the Menu carries only its ID.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, MenuGroup obj) throws Exception {
        MenuGroup mg = obj;
        stmt.setLong(1, obj.getID());
        ResultSet rs = null;
        try {

            rs = stmt.executeQuery();
            if (rs.next() == false) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            Menu menu = new Menu();
            menu.setID(rs.getLong(2));
            mg.setMenu(menu);
            mg.setSequenceNumber(rs.getInt(3));
            mg.setSystemUserID(rs.getLong(4));
            mg.setTimestamp(rs.getTimestamp(5));
            // The 'U' flag makes a later save update this group rather than insert it.
            mg.setDbFlag('U');

            mg.setAllDescriptions(pdDescr.loadDescriptions(mg.getID()));
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Allocates the next MENUGROUP key, binds it and the other columns in the order of the CREATE
     * column list, inserts the row, then stores descriptions under the new ID.
     */
    @Override
    public long create(PreparedStatement stmt, MenuGroup obj, long sysUserID) throws Exception {

        MenuGroup mg = obj;
        long id = 0;

        //get the next ID for the table
        id = getTableNextID(Transaction.getConnection(), "MENUGROUP");




        //(menugroup_id, menu_id, sequence, systemuser_id, timestamp)
        stmt.setLong(1, id);
        // The ID must be on the object before storeDescriptions, which keys on mg.getID().
        obj.setID(id);
        stmt.setLong(2, mg.getMenu().getID());
        stmt.setLong(3, mg.getSequenceNumber());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

        // Unlike store, the insert result is not checked.
        stmt.execute();




        pdDescr.storeDescriptions(mg.getID(), sysUserID, mg.getAllDescriptions());

        return id;

    }

    @Override
    protected void actionsAfterCreatePO(MenuGroup obj) throws ServerArchipelException {
        MenuGroup mg = obj;
        storeMenuItems(mg.getID(), mg.getMenuItems());
    }

    /**
     * Loads the menu's groups in sequence order, each flagged 'U' for the row and 'X' for user
     * rights and made visible by default, then links each group to its items in both directions.
     */
    @Override
    public ArrayList getAllForMenu(long id) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //Load MenuGroups
        String sqlStatement = "select MENUGROUP_ID, SEQUENCE from MENUGROUP where MENU_ID = ? order by SEQUENCE";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            while (rs.next()) {
                MenuGroup mg = new MenuGroup();
                mg.setID(rs.getLong(1));
                mg.setSequenceNumber(rs.getInt(2));
                mg.setDbFlag('U');
                mg.setDbUserFlag('X');
                mg.setVisible(true);

                mg.setAllDescriptions(pdDescr.loadDescriptions(mg.getID()));
                dataArray.add(mg);

                //load MenuItems

                ArrayList l = pdMenuItem.getAllForMenuGroup(mg.getID());
                Iterator it = l.iterator();

                while (it.hasNext()) {
                    MenuItem mi = (MenuItem) it.next();
                    mi.setMenuGroup(mg);
                    mg.setMenuItem(mi);
                }
            }
        } catch (Exception e) {
            // If the handler returns, the groups collected so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dataArray;
    }

    /**
     * Applies a user group's stored visibility to the given groups. For each permission row the
     * matching group takes Y/N visibility and flag 'U'; only while reading the first row does
     * every group also get its item rights loaded. Example: groups A(1) and B(2) with rows (2,'N')
     * and (1,'Y'): on the first row rights load for A and B and B becomes hidden; on the second, A
     * becomes visible. Groups without a row keep their flags.
     */
    @Override
    public ArrayList<MenuGroup> getMenuGroupsPerUserGroup(long userGroupID, ArrayList<MenuGroup> menuGroups)
            throws ServerArchipelException {

        MenuGroup menuGroup = new MenuGroup();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasRights = false;

        try {
            stmt = con.prepareStatement(LOAD_USERMENUGROUP);
            stmt.setLong(1, userGroupID);
            rs = stmt.executeQuery();

            boolean firstLoopOnly = true;
            while (rs.next()) {
                hasRights = true;
                Iterator itmg = menuGroups.iterator();
                long ID = rs.getLong(2);
                while (itmg.hasNext()) {
                    menuGroup = (MenuGroup) itmg.next();
                    if (menuGroup.getID() == ID) {
                        menuGroup.setVisible(rs.getString(3).equals("Y"));
                        menuGroup.setDbUserFlag('U');
                    }
                    // Load rights for Menu Items (just one time, obviously)
                    if (firstLoopOnly) {
                        menuGroup.setMenuItems(pdMenuItem.getAccessRightsPerUserGroup(userGroupID, menuGroup.getMenuItems()));
                    }
                }
                firstLoopOnly = false;
            }
            // With no stored rows, every group gets 'X' and visible, and item rights still load
            // for each one.
            if (!hasRights) {
                // Load rights only for Menu Groups and Menu items
                Iterator itmg = menuGroups.iterator();
                while (itmg.hasNext()) {
                    menuGroup = (MenuGroup) itmg.next();
                    menuGroup.setDbUserFlag('X');
                    menuGroup.setVisible(true);
                    menuGroup.setMenuItems(pdMenuItem.getAccessRightsPerUserGroup(userGroupID, menuGroup.getMenuItems()));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return menuGroups;
    }

    /**
     * Runs the statement chosen by each group's dbUserFlag, then resets the flag to match the
     * database: a delete leaves 'X' and an insert or update leaves 'U'. Item rights are updated
     * for every group whatever its flag, and a null list comes back unchanged.
     */
    @Override
    public ArrayList<MenuGroup> updateMenuGroupsPerUserGroup(long userGroupID, ArrayList<MenuGroup> menuGroups) throws ServerArchipelException {

        if (menuGroups == null) {
            return menuGroups;
        }


        for (MenuGroup menuGroup : menuGroups) {
            switch (menuGroup.getDbUserFlag()) {
                case 'D':
                    removeMenuGroupsPerUserGroup(userGroupID, menuGroup.getID());
                    menuGroup.setDbUserFlag('X');
                    break;
                case 'I':
                    createMenuGroupsPerUserGroup(userGroupID, menuGroup);
                    menuGroup.setDbUserFlag('U');
                    break;
                case 'U':
                    storeMenuGroupsPerUserGroup(userGroupID, menuGroup);
                    menuGroup.setDbUserFlag('U');
                    break;
                default: // 'X' or others: nothing to do
                    break;
            }

            // Store rights for Menu Items
            menuGroup.setMenuItems(pdMenuItem.updateAccessRightsPerUserGroup(userGroupID, menuGroup.getMenuItems()));
        }
        return menuGroups;
    }

    /**
     * Each helper commits its own change right away, so a batch from updateMenuGroupsPerUserGroup
     * is committed row by row rather than as one unit.
     */
    private void createMenuGroupsPerUserGroup(long userGroupID, PersistentObject obj) throws ServerArchipelException {
        MenuGroup menuGroup = (MenuGroup) obj;
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(CREATE_USERMENUGROUP);
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuGroup.getID());
            stmt.setString(3, (menuGroup.isVisible()) ? "Y" : "N");
            stmt.setLong(4, sysUserID);
            stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.execute();
            Transaction.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private void removeMenuGroupsPerUserGroup(long userGroupID, long menuGroupID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(REMOVE_USERMENUGROUP);
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuGroupID);
            stmt.execute();
            Transaction.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * When zero rows match, the thrown exception skips the commit and goes to the handler.
     */
    private void storeMenuGroupsPerUserGroup(long userGroupID, PersistentObject obj) throws ServerArchipelException {
        MenuGroup menuGroup = (MenuGroup) obj;
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;

        try {

            stmt = con.prepareStatement(STORE_USERMENUGROUP);
            stmt.setString(1, (menuGroup.isVisible()) ? "Y" : "N");
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, userGroupID);
            stmt.setLong(5, menuGroup.getID());
            int rows = stmt.executeUpdate();
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            Transaction.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private void storeMenuItems(long parentID, ArrayList<MenuItem> menuItems) throws ServerArchipelException {
        if (menuItems == null) {
            return;
        }

        Iterator iterator = menuItems.iterator();
        while (iterator.hasNext()) {
            MenuItem menuItem = (MenuItem) iterator.next();

            // Each item must already reference a MenuGroup object, since its ID is overwritten
            // here.
            menuItem.getMenuGroup().setID(parentID);

            switch (menuItem.getDbFlag()) {
                case 'D':
                    genericRemove(menuItem.getID(), MenuItem.class);
                    break;
                case 'I':
                    genericCreate(menuItem);
                    break;
                case 'U':
                    genericStore(menuItem);
                    break;
            }
        }
    }
}
