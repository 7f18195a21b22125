/*
 * Reads and writes menu items in the MENUITEM table and per-user-group access rights in
 * ACCESSRIGHTSPERUSERGROUP, and hands item descriptions to a DescriptionObjectPDHelper bound to
 * MENUITEM_DESC. The constructor fills the inherited CREATE, LOAD, STORE and REMOVE statements.
 * create, loadInfo and store bind their parameters on statements that the caller supplies.
 * getAllForMenuGroup builds items with default flags and rights, getAccessRightsPerUserGroup
 * overlays stored rights onto such a list, and updateAccessRightsPerUserGroup writes changes back
 * according to each item's user flag. Every query runs on the connection from
 * Transaction.getConnection(), and each access-rights write commits by itself.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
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

/**
 * A Spring-managed bean: the description helper is injected through the constructor and then set
 * up in initialize.
 */
@Repository
public class PDMenuItem extends PersistenceDelegate<MenuItem>
        implements IPDMenuItem {

    /**
     * Loads and stores the description rows for each menu item by its ID, after initialize has
     * pointed it at MENUITEM_DESC.
     */
    private final DescriptionObjectPDHelper pdDescr;

    /**
     * Column positions matter: getAccessRightsPerUserGroup reads MENUITEM_ID as column 2, READONLY
     * as column 3 and VISIBLE as column 4.
     */
    private static final String LOAD_ACCESSRIGHTS =
        "select USERGROUP_ID, MENUITEM_ID, " +
        "READONLY, VISIBLE, SYSTEMUSER_ID, TIMESTAMP " +
        "from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID=? ";
        
    /**
     * The placeholder list from getParams(6) has to match the six columns, which
     * createAccessRightsPerUserGroup binds in this order; the string is built once when the class
     * loads.
     */
    private static final String CREATE_ACCESSRIGHTS = new StringBuilder(
        "insert into ACCESSRIGHTSPERUSERGROUP(USERGROUP_ID,MENUITEM_ID,READONLY,VISIBLE,SYSTEMUSER_ID,TIMESTAMP) " +
        "values (").append(getParams(6)).append(")").toString();
    
    /**
     * The rights fields come first and the two key columns last, so storeAccessRightsPerUserGroup
     * binds the user group at position 5 and the menu item at 6.
     */
    private static final String STORE_ACCESSRIGHTS =
        "update ACCESSRIGHTSPERUSERGROUP set " +
        "READONLY = ?," +
        "VISIBLE = ?," +
        "SYSTEMUSER_ID=?, " +
        "TIMESTAMP=? " +
        "where USERGROUP_ID=? and MENUITEM_ID = ? ";

    private static final String REMOVE_ACCESSRIGHTS =
        "delete from ACCESSRIGHTSPERUSERGROUP " +
        "where USERGROUP_ID = ? and MENUITEM_ID = ? ";

    /**
     * Initializes the SQL statements used by this persistence delegate.
     */
    @Autowired
    public PDMenuItem(DescriptionObjectPDHelper pdDescriptionObject) {
        super();
        pdDescr = pdDescriptionObject;
        // STORE puts menuitem_id last, so store binds the ID at position 6, while CREATE puts it
        // first and create binds it at position 1.
        REMOVE =
            "delete from MENUITEM where menuitem_id = ?";

        CREATE =
            "insert into MENUITEM "
                    + "(menuitem_id, menugroup_id, dialog_id, sequence, systemuser_id, timestamp ) "
                    + "values (?, ?, ?, ?, ?, ?)";


        LOAD =
            "select menuitem_id, menugroup_id, dialog_id, sequence, systemuser_id, timestamp  "
                    + "from MENUITEM where menuitem_id = ? ";

        STORE =
            "update MENUITEM set menugroup_id = ?, dialog_id = ?, sequence = ?, systemuser_id = ?,  "
                    + "timestamp = ?   where menuitem_id = ?";
    }

    @PostConstruct
    public void initialize() {
        // Runs once after construction and injection, pointing the helper at MENUITEM_DESC before
        // any descriptions are loaded or stored.
        pdDescr.initialize("MENUITEM_DESC");
    }

    @Override
    public void store(
        PreparedStatement stmt,
        MenuItem obj,
        long sysUserID)
        throws Exception {

        MenuItem mi = obj;
              
        // Binds in STORE's column order; the menu group and dialog must be non-null, because their
        // IDs are read directly.
        stmt.setLong(1, mi.getMenuGroup().getID());
        stmt.setLong(2, mi.getDialogs().getID());
        stmt.setLong(3, mi.getSequenceNumber());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(6, obj.getID());

        int rows;

        rows = stmt.executeUpdate();

        // No updated row means no MENUITEM row has this ID; the exception is thrown before
        // descriptions are written, so they are not stored for a missing item.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        pdDescr.storeDescriptions(
            mi.getID(),
            sysUserID,
            mi.getAllDescriptions());

    }

    @Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {

        ArrayList dataArray = new ArrayList();

        return dataArray;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, MenuItem obj) throws Exception {
        
        MenuItem mi = obj;
        
        stmt.setLong(1, mi.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
                                                        
            // Only the first row is used, since menuitem_id is the only filter in LOAD.
            if (rs.next()) {
                // The menu group and dialog get only their IDs here; loadDetails is what fills in
                // the dialog.
                MenuGroup mg = new MenuGroup();
                mg.setID(rs.getLong(2));
                mi.setMenuGroup(mg);
                Dialogs d = new Dialogs();
                d.setID(rs.getLong(3));
                mi.setDialogs(d);
                mi.setSequenceNumber(rs.getInt(4));
                mi.setSystemUserID(rs.getLong(5));
                mi.setTimestamp(rs.getTimestamp(6));
                // Flag 'U' is set on every item read from MENUITEM, both here and in
                // getAllForMenuGroup.
                mi.setDbFlag('U');

                mi.setAllDescriptions(pdDescr.loadDescriptions(mi.getID()));
                
                return;
            } 
            // Reached only when no row matched; the finally block closes the result set but not
            // the statement, which the caller supplied.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(MenuItem obj) throws ServerArchipelException {
        MenuItem mi = obj;
        // Uses the ID-only dialog left by loadInfo as the key for genericLoadInfo, then sets that
        // dialog back on the item.
        Dialogs d = mi.getDialogs();
        genericLoadInfo(d);
        mi.setDialogs(d);
    }

    @Override
    public long create( 
            PreparedStatement stmt,
            MenuItem obj,
            long sysUserID)
            throws Exception {
    
        MenuItem mi = obj;
        long id = 0;

        // The new key comes from getTableNextID on the current transaction's connection, not from
        // the insert itself.
        id = getTableNextID(
            Transaction.getConnection(), 
            "MENUITEM");
                    
        stmt.setLong(1, id);
        // Set before the descriptions are stored, because storeDescriptions reads mi.getID() and
        // mi is the same object as obj.
        obj.setID(id);
        stmt.setLong(2, mi.getMenuGroup().getID());
        stmt.setLong(3, mi.getDialogs().getID());
        stmt.setLong(4, mi.getSequenceNumber());

        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.execute();

        pdDescr.storeDescriptions(
            mi.getID(),
            sysUserID,
            mi.getAllDescriptions());

        return id;
    }
    
    @Override
    public ArrayList getAllForMenuGroup(long id) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();
        
        Connection con = Transaction.getConnection();
         
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The inner join with dialogs drops items whose dialog row is missing, and the results
        // come back in SEQUENCE order.
        String sqlStatement =
               "select mi.MENUITEM_ID, " +
                      "mi.DIALOG_ID, " +
                      "mi.SEQUENCE " +
               "from MENUITEM mi, dialogs d where d.dialog_id = mi.dialog_id and  mi.MENUGROUP_ID = ? " + 
               "order by mi.SEQUENCE";

        try {

            stmt =
            con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            // Each row costs one extra dialog load and one description load on top of this query.
            while (rs.next()) {
                MenuItem mi = new MenuItem();
                mi.setID(rs.getLong(1));
                Dialogs d = new Dialogs();
                d.setID(rs.getLong(2));
                genericLoadInfo(d);
                mi.setDialogs(d);
                mi.setSequenceNumber(rs.getInt(3));
                // New items start with user flag 'X', visible and editable, which are the same
                // defaults that getAccessRightsPerUserGroup applies when a group has no stored
                // rights.
                mi.setDbFlag('U');
                mi.setDbUserFlag('X');
                mi.setVisible(true);
                mi.setReadOnly(false);
                
                mi.setAllDescriptions(pdDescr.loadDescriptions(mi.getID()));
                
                dataArray.add(mi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return dataArray;
    }

    @Override
    public ArrayList getAccessRightsPerUserGroup(
        long userGroupID,
        ArrayList menuItems) throws ServerArchipelException {

        MenuItem menuItem = new MenuItem();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasRights = false;
        
        try {
            stmt = con.prepareStatement(LOAD_ACCESSRIGHTS);
            stmt.setLong(1, userGroupID);
            rs = stmt.executeQuery();

            // For each stored row, every item in the list is scanned for a matching ID, so 50
            // items and 10 rows take 500 comparisons. When the group has some rows, items without
            // a row keep the flags and rights they already had.
            while (rs.next()) {
                hasRights = true;
                             
                Iterator itmi = menuItems.iterator();
                long ID = rs.getLong(2);
                
                while (itmi.hasNext()) {
                    menuItem = (MenuItem) itmi.next();
                    
                    if (menuItem.getID() == ID) {
                        
                        // Any value other than "Y" counts as false; column 4 is VISIBLE and column
                        // 3 is READONLY.
                        menuItem.setVisible(rs.getString(4).equals("Y"));
                        menuItem.setReadOnly(rs.getString(3).equals("Y"));
                        
                        // 'U' makes updateAccessRightsPerUserGroup update this item's existing row
                        // instead of inserting one.
                        menuItem.setDbUserFlag('U');
                    }
                }
            }

            // no stored rights for this group: every item is visible and editable
            if (!hasRights) {
                Iterator itmi = menuItems.iterator();
                            
                while (itmi.hasNext()) {
                    menuItem = (MenuItem) itmi.next();
                    
                    menuItem.setDbUserFlag('X');
                    menuItem.setVisible(true);
                    menuItem.setReadOnly(false);                    
                }
            }
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // Returns the same list that was passed in, with its items changed in place.
        return menuItems;
    }    

    @Override
    public ArrayList updateAccessRightsPerUserGroup(
        long userGroupID,
        ArrayList menuItems) throws ServerArchipelException {

        // A null list passes straight through; otherwise the list is changed in place and
        // returned.
        if (menuItems == null) {
            return menuItems;
        }
        
        MenuItem menuItem = new MenuItem();
        Iterator itm = menuItems.iterator();

        while (itm.hasNext()) {
            menuItem = (MenuItem) itm.next();
            
            // Flags without a case here are left unchanged and nothing is written for those items.
            switch (menuItem.getDbUserFlag()) {
                case 'X' :
                    continue;
                case 'D' :
                    removeAccessRightsPerUserGroup(
                        userGroupID,
                        menuItem.getID());
                    // After the delete the item gets 'X', so a later call skips it.
                    menuItem.setDbUserFlag('X');
                    break;
                    case 'I' :
                    createAccessRightsPerUserGroup(userGroupID, menuItem);
                    // After the insert the item becomes 'U', so a later call updates the row
                    // instead of inserting it again.
                    menuItem.setDbUserFlag('U');
                    break;
                case 'U' :
                    storeAccessRightsPerUserGroup(userGroupID, menuItem);
                    menuItem.setDbUserFlag('U');
                    break;
            }
        }
        return menuItems;
    }

    private void createAccessRightsPerUserGroup(
        long userGroupID,
        PersistentObject obj)
        throws ServerArchipelException {
            
        MenuItem menuItem = (MenuItem) obj;

        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        
        try {
            stmt = con.prepareStatement(CREATE_ACCESSRIGHTS);
            
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuItem.getID());        
            // Booleans are stored as "Y" or "N", the values that getAccessRightsPerUserGroup and
            // isMenuItemReadOnly compare against.
            stmt.setString(3, menuItem.isReadOnly() ? "Y" : "N");
            stmt.setString(4, menuItem.isVisible() ? "Y" : "N");
            stmt.setLong(5, sysUserID);
            stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));

            stmt.execute();
            // Commits right after this single insert, before updateAccessRightsPerUserGroup moves
            // on to the next item.
            Transaction.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private void removeAccessRightsPerUserGroup(
        long userGroupID,
        long menuItemID) throws ServerArchipelException {
            
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(REMOVE_ACCESSRIGHTS);

            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuItemID);

            int rows = stmt.executeUpdate();
            
            // Deleting a row that does not exist is reported as NO_DATA_FOUND, and the commit is
            // skipped.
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

    private void storeAccessRightsPerUserGroup(
        long userGroupID,
        PersistentObject obj)
        throws ServerArchipelException {
        
        MenuItem menuItem = (MenuItem) obj;        
        Connection con = Transaction.getConnection();
        
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        
        try {
            stmt =
                con.prepareStatement(STORE_ACCESSRIGHTS);
                
            stmt.setString(1, menuItem.isReadOnly() ? "Y" : "N");    
            stmt.setString(2, menuItem.isVisible() ? "Y" : "N");
            stmt.setLong(3, sysUserID);
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, userGroupID);
            stmt.setLong(6, menuItem.getID());
            
            int rows = stmt.executeUpdate();
            
            // A 'U' item whose row is missing is reported as NO_DATA_FOUND instead of being
            // inserted, and no commit happens.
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
    
    @Override
    public boolean isMenuItemReadOnly(long userGroupID, long menuItemID) 
    throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
         
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = 
            "select accessrightsperusergroup.readonly from accessrightsperusergroup " +
            "where accessrightsperusergroup.usergroup_id = ? and " + 
            "  accessrightsperusergroup.menuitem_id = ? ";

        try {

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, userGroupID);
            stmt.setLong(2, menuItemID);
            rs = stmt.executeQuery();

            // Only the first row is read. With no row the method falls through and returns false,
            // so an item without stored rights is editable. For example, a READONLY value of "Y"
            // for group 5 and item 12 gives true.
            if (rs.next()) {
                return rs.getString(1).equals("Y");                    
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        
        return false; 
    }
}
