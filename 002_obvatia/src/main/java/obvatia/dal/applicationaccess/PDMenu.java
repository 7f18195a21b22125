/*
 * Reads and writes menus in the MENU table and their assignment to user groups in
 * MENUSPERUSERGROUP, and builds the menu, group, item and dialog tree shown to a user group.
 * Single-menu create, load and store bind parameters in the order of the SQL strings set in the
 * constructor, save descriptions through the description helper, and afterwards hand the menu's
 * groups to the generic create, store or remove calls according to each group's flag. Trees are
 * built either by getMenuTree, marked by getMenusPerUserGroup and then pruned in
 * getCollectionPerSystemUser, or by one joined query in getMenuTreeForUserGroup. The
 * per-user-group write helpers each call Transaction.commit after their statement.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDMenu extends PersistenceDelegate<Menu>
  implements IPDMenu
{
  /**
   * Columns come back in the order USERGROUP_ID, MENU_ID, DEFAULTMENU, SYSTEMUSER_ID, TIMESTAMP;
   * getMenusPerUserGroup reads MENU_ID as column 2 and DEFAULTMENU as column 3.
   */
  private static final String LOAD_USERMENU = "select USERGROUP_ID, MENU_ID,DEFAULTMENU, SYSTEMUSER_ID, TIMESTAMP from MENUSPERUSERGROUP where USERGROUP_ID = ? ";
  /**
   * Assigned in the static initializer at the end of the class; its five values are bound in
   * createMenusPerUserGroup in column order.
   */
  private static final String CREATE_USERMENU;
  /**
   * The changed values are bound first and the two key columns last, which is the order
   * storeMenusPerUserGroup uses.
   */
  private static final String STORE_USERMENU = "update MENUSPERUSERGROUP set DEFAULTMENU=?,SYSTEMUSER_ID=?,TIMESTAMP=? where USERGROUP_ID=? and MENU_ID=? ";
  private static final String REMOVE_USERMENU = "delete from MENUSPERUSERGROUP where USERGROUP_ID=? and MENU_ID=? ";
  /**
   * Menu-group delegate used to load the groups of a menu and to filter and update those groups
   * per user group.
   */
  private IPDMenuGroup pdMenuGroup;
  /**
   * Reads and writes the per-language description rows of menus; it is configured in initialize
   * before any description is loaded or stored.
   */
  private final DescriptionObjectPDHelper pdDescr;

  @Autowired
  public PDMenu(DescriptionObjectPDHelper pdDescriptionObject)
  {
    this.pdDescr = pdDescriptionObject;

    // The placeholder order in each of these statements must match the setLong and setTimestamp
    // order in create, store and loadInfo; moving a column here without changing those methods
    // binds values to the wrong columns.
    this.REMOVE = "delete from MENU where menu_id = ? ";

    this.CREATE = "insert into MENU (menu_id, sequence, plant_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";

    this.LOAD = "select menu_id, sequence, plant_id, systemuser_id, timestamp from MENU where menu_id = ? ";

    this.STORE = "update MENU set sequence = ?, plant_id = ?, systemuser_id = ?, timestamp = ? where menu_id = ? ";
  }

  @PostConstruct
  public void initialize()
  {
    // Runs after injection and points the helper at MENU_DESC, the same table the tree query reads
    // menu descriptions from.
    this.pdDescr.initialize("MENU_DESC");
  }

  @Override
  public void store(PreparedStatement stmt, Menu obj, long sysUserID)
    throws Exception
  {
    Menu menu = obj;
    // Bound in STORE order: sequence, plant, user, timestamp, then menu_id as the key.
    stmt.setLong(1, menu.getSequenceNumber());
    stmt.setLong(2, menu.getPlantID());

    stmt.setLong(3, sysUserID);
    // The row's timestamp is always the server time of this write, not a value carried on the
    // menu.
    stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
    stmt.setLong(5, obj.getID());
    int rows = stmt.executeUpdate();
    // Zero updated rows means no MENU row has this ID. The SQLException carries NO_DATA_FOUND as
    // its vendor code with an empty reason and state, and descriptions are then not stored.
    if (rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    this.pdDescr.storeDescriptions(menu.getID(), sysUserID, menu.getAllDescriptions());
  }

  @Override
  protected void actionsAfterStorePO(Menu obj)
    throws ServerArchipelException
  {
    Menu menu = obj;
    // The menu row is written before its groups, so each group is saved under an existing parent
    // ID.
    storeMenuGroups(menu.getID(), menu.getMenuGroups());
  }

  @Override
  public ArrayList getCollection(SelectionCriteria obj)
    throws ServerArchipelException
  {
    // The criteria argument is not used; every menu of every plant is returned.
    ArrayList dataArray = new ArrayList();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = "select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M ";
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      while (rs.next()) {
        Menu menu = new Menu();
        menu.setID(rs.getLong(1));
        menu.setSequenceNumber(rs.getInt(2));
        menu.setPlantID(rs.getLong(3));
        // The helper is called once per row, so loading N menus runs one extra description read
        // per menu.
        menu.setAllDescriptions(this.pdDescr.loadDescriptions(menu.getID()));
        dataArray.add(menu);
      }
    } catch (Exception e) {
      // If handle returns normally, the menus collected before the failure are still returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, Menu obj) throws Exception
  {
    Menu menu = obj;
    stmt.setLong(1, menu.getID());

    ResultSet rs = stmt.executeQuery();
    // Result columns follow LOAD: column 1 is menu_id, already known, so reading starts at column
    // 2.
    if (rs.next()) {
      menu.setSequenceNumber(rs.getInt(2));

      menu.setPlantID(rs.getLong(3));

      menu.setSystemUserID(rs.getLong(4));

      menu.setTimestamp(rs.getTimestamp(5));

      // 'U' marks the menu as an existing row, so a later save goes through the update path.
      menu.setDbFlag('U');

      menu.setAllDescriptions(this.pdDescr.loadDescriptions(menu.getID()));
    }
    else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
  }

  @Override
  public long create(PreparedStatement stmt, Menu obj, long sysUserID)
    throws Exception
  {
    Menu menu = obj;
    long id = 0L;

    // The new key is taken from getTableNextID before the insert and set on the menu, so the
    // description rows below and the groups stored in actionsAfterCreatePO use the new ID.
    id = getTableNextID(Transaction.getConnection(), "MENU");
    stmt.setLong(1, id);
    obj.setID(id);
    stmt.setLong(2, menu.getSequenceNumber());
    stmt.setLong(3, menu.getPlantID());
    stmt.setLong(4, sysUserID);
    stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
    stmt.execute();

    this.pdDescr.storeDescriptions(menu.getID(), sysUserID, menu.getAllDescriptions());

    return id;
  }

  @Override
  protected void actionsAfterCreatePO(Menu obj) throws ServerArchipelException
  {
    Menu menu = obj;
    // Runs once the insert has assigned the ID, so storeMenuGroups can set it on each group's
    // parent menu.
    storeMenuGroups(menu.getID(), menu.getMenuGroups());
  }

  @Override
  public ArrayList getCollectionPerSystemUser(long userGroupID, long plantID)
    throws ServerArchipelException
  {
    ArrayList dataArray = new ArrayList();
    try {
      // getMenuTree sets every menu to user flag 'X'; getMenusPerUserGroup then sets 'U' on the
      // menus assigned to the group, and the loop below drops everything that stayed unassigned or
      // was marked invisible.
      dataArray = getMenuTree(plantID);
      dataArray = getMenusPerUserGroup(userGroupID, dataArray);

      // Three nested prunes: menus without user flag 'U' are removed; in kept menus, groups with
      // flag 'U' and not visible are removed; in the remaining groups, items with flag 'U' and not
      // visible are removed. Groups or items without flag 'U' stay.
      for (int i = 0; i < dataArray.size(); i++) {
        Menu m = (Menu)dataArray.get(i);
        if (m.getDbUserFlag() == 'U') {
          ArrayList mgs = m.getMenuGroups();
          for (int j = 0; j < mgs.size(); j++) {
            MenuGroup mg = (MenuGroup)mgs.get(j);
            if ((mg.getDbUserFlag() != 'U') || 
              (mg.isVisible())) {
              ArrayList mis = mg.getMenuItems();
              for (int k = 0; k < mis.size(); k++) {
                MenuItem mi = (MenuItem)mis.get(k);
                if ((mi.getDbUserFlag() == 'U') && (!mi.isVisible())) {
                  mis.remove(k);
                  k--;
                }
              }
            }
            else {
              mgs.remove(j);
              j--;
            }
          }
        }
        else {
          dataArray.remove(i);
          // The index is stepped back after each remove because the next element shifts into the
          // freed slot. Example: [A(U), B(X), C(U)] at i = 1 removes B, i goes back to 0, then
          // rises to 1 and checks C.
          i--;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return dataArray;
  }

  @Override
  public ArrayList getMenuTree(long plantID)
    throws ServerArchipelException
  {
    ArrayList dataArray = new ArrayList();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = "select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M where plant_id = ? order by M.SEQUENCE";

    try
    {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        Menu menu = new Menu();
        menu.setID(rs.getLong(1));
        menu.setSequenceNumber(rs.getInt(2));
        menu.setPlantID(rs.getLong(3));
        menu.setDbFlag('U');
        // Every menu starts unassigned, invisible and not default, so getMenusPerUserGroup only
        // has to raise the ones the user group actually has.
        menu.setDbUserFlag('X');
        menu.setVisible(false);
        menu.setDefaultMenu(false);
        menu.setAllDescriptions(this.pdDescr.loadDescriptions(menu.getID()));
        dataArray.add(menu);
        // Each group gets a back-reference to its menu and is added to that menu, which gives the
        // two-level tree the filter methods work on.
        ArrayList l = this.pdMenuGroup.getAllForMenu(menu.getID());
        Iterator it = l.iterator();
        while (it.hasNext()) {
          MenuGroup mg = (MenuGroup)it.next();
          mg.setMenu(menu);
          menu.setMenuGroup(mg);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  @Override
  public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID)
    throws ServerArchipelException
  {
    // -1 means no filter on a single menu, so the query gets no MENU_ID condition.
    return getMenuTreeForUserGroup(userGroupID, plantID, -1L);
  }

  @Override
  public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID, long menuToSearchID)
    throws ServerArchipelException
  {
    ArrayList menus = new ArrayList();
    long menuID = -1L;
    Menu menu = new Menu();
    long menuGroupID = -1L;
    MenuGroup menuGroup = new MenuGroup();
    MenuItem menuItem = new MenuItem();
    long ID = -1L;

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // The description language is the session's menu language, then the session's current
    // language, then the server language; the server language is also the fallback inside each
    // COALESCE.
    Language userLanguage = getSession().getCurrentLanguageForMenu();

    Language laundryLanguage = AppServer.getInstance().getServerLanguage();

    if (userLanguage == null) {
      userLanguage = getSession().getCurrentLanguage();
    }
    if (userLanguage == null) {
      userLanguage = laundryLanguage;
    }

    String sqlStatement = "";

    // -999 selects the query that ignores user groups: every menu of the plant, DEFAULTMENU always
    // 'N' and READONLY always 'N'. Any other value joins MENUSPERUSERGROUP for that group.
    if (userGroupID == -999L)
    {
      sqlStatement = "select /*+index(d XPKDIALOGS) */\r\ndistinct MM.MENU_ID,\r\n         'N',\r\n         MG.MENUGROUP_ID,\r\n         MI.MENUITEM_ID,\r\n         MI.DIALOG_ID,\r\n         D.NLDESCRIPTION,\r\n         D.GEDESCRIPTION,\r\n         D.ENDESCRIPTION,\r\n         D.CODE,\r\n         D.ACTIVE,\r\n         D.DIALOGONLY,\r\n         D.GRIDONLY,\r\n         D.CONFPRINTPREVIEW,\r\n         D.CONTAINERSCAN,\r\n         D.ORPACKSCAN,\r\n         D.GARMENTSCAN,\r\n         D.SYSTEMUSER_ID,\r\n         D.TIMESTAMP,\r\n         MM.SEQUENCE,\r\n         MM.PLANT_ID,\r\n         MM.SYSTEMUSER_ID,\r\n         MM.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENU_DESC MMD\r\n                   where MMD.MENU_ID = MM.MENU_ID\r\n                     and MMD.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENU_DESC MMD\r\n                    where MMD.MENU_ID = MM.MENU_ID\r\n                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\r\n         MG.SEQUENCE,\r\n         MG.SYSTEMUSER_ID,\r\n         MG.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENUGROUP_DESC MGD\r\n                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                     and MGD.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENUGROUP_DESC MGD\r\n                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\r\n         MI.SEQUENCE,\r\n         MI.SYSTEMUSER_ID,\r\n         MI.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENUITEM_DESC MID\r\n                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                     and MID.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENUITEM_DESC MID\r\n                    where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\r\n         COALESCE((select MMD.LANGUAGE_ID\r\n                    from MENU_DESC MMD\r\n                   where MMD.MENU_ID = MM.MENU_ID\r\n                     and MMD.LANGUAGE_ID = ?),\r\n                  ?) MENULAN,\r\n         COALESCE((select MGD.LANGUAGE_ID\r\n                    from MENUGROUP_DESC MGD\r\n                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                     and MGD.LANGUAGE_ID = ?),\r\n                  ?) MENUGROUPLAN,\r\n         COALESCE((select MID.LANGUAGE_ID\r\n                    from MENUITEM_DESC MID\r\n                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                     and MID.LANGUAGE_ID = ?),\r\n                  ?) MENUITEMLAN,\r\n         'N' READONLY,\r\n         D.RESIDENTIALITEMSCAN\r\n  from MENUGROUP MG, MENUITEM MI, DIALOGS D, MENU MM\r\n where MM.MENU_ID = MG.MENU_ID\r\n   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n   and MI.DIALOG_ID = D.DIALOG_ID\r\n   and MM.PLANT_ID = ?\r\n" + (menuToSearchID != -1L ? " and MM.MENU_ID = ?\r\n" : " ") + " order by MM.SEQUENCE, MG.SEQUENCE, MI.SEQUENCE\r\n";
    }
    else
    {
      // Groups whose MENUGROUPSPERUSERGROUP row for this user group has VISIBLE = 'N' are left out,
      // and so are items whose access right has VISIBLE = 'N'. READONLY falls back to 'N' when the
      // group has no access-right row for the item.
      sqlStatement = "select /*+index(d XPKDIALOGS) */\r\ndistinct M.MENU_ID,\r\n         M.DEFAULTMENU,\r\n         MG.MENUGROUP_ID,\r\n         MI.MENUITEM_ID,\r\n         MI.DIALOG_ID,\r\n         D.NLDESCRIPTION,\r\n         D.GEDESCRIPTION,\r\n         D.ENDESCRIPTION,\r\n         D.CODE,\r\n         D.ACTIVE,\r\n         D.DIALOGONLY,\r\n         D.GRIDONLY,\r\n         D.CONFPRINTPREVIEW,\r\n         D.CONTAINERSCAN,\r\n         D.ORPACKSCAN,\r\n         D.GARMENTSCAN,\r\n         D.SYSTEMUSER_ID,\r\n         D.TIMESTAMP,\r\n         MM.SEQUENCE,\r\n         MM.PLANT_ID,\r\n         MM.SYSTEMUSER_ID,\r\n         MM.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENU_DESC MMD\r\n                   where MMD.MENU_ID = MM.MENU_ID\r\n                     and MMD.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENU_DESC MMD\r\n                    where MMD.MENU_ID = MM.MENU_ID\r\n                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\r\n         MG.SEQUENCE,\r\n         MG.SYSTEMUSER_ID,\r\n         MG.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENUGROUP_DESC MGD\r\n                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                     and MGD.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENUGROUP_DESC MGD\r\n                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\r\n         MI.SEQUENCE,\r\n         MI.SYSTEMUSER_ID,\r\n         MI.TIMESTAMP,\r\n         COALESCE((select DESCRIPTION\r\n                    from MENUITEM_DESC MID\r\n                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                     and MID.LANGUAGE_ID = ?),\r\n                  (select DESCRIPTION\r\n                     from MENUITEM_DESC MID\r\n                    where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\r\n         COALESCE((select MMD.LANGUAGE_ID\r\n                    from MENU_DESC MMD\r\n                   where MMD.MENU_ID = MM.MENU_ID\r\n                     and MMD.LANGUAGE_ID = ?),\r\n                  ?) MENULAN,\r\n         COALESCE((select MGD.LANGUAGE_ID\r\n                    from MENUGROUP_DESC MGD\r\n                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n                     and MGD.LANGUAGE_ID = ?),\r\n                  ?) MENUGROUPLAN,\r\n         COALESCE((select MID.LANGUAGE_ID\r\n                    from MENUITEM_DESC MID\r\n                   where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n                     and MID.LANGUAGE_ID = ?),\r\n                  ?) MENUITEMLAN,\r\n         COALESCE((select A.READONLY\r\n                    from ACCESSRIGHTSPERUSERGROUP A\r\n                   where A.MENUITEM_ID = MI.MENUITEM_ID\r\n                     and A.USERGROUP_ID = M.USERGROUP_ID),\r\n                  'N') READONLY,\r\n         D.RESIDENTIALITEMSCAN\r\n  from MENUSPERUSERGROUP M,\r\n       MENUGROUP         MG,\r\n       MENUITEM          MI,\r\n       DIALOGS           D,\r\n       MENU              MM,\r\n       LANGUAGES         L,\r\n       LANGUAGES         LDEF\r\n where M.MENU_ID = MG.MENU_ID\r\n   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n   and MI.DIALOG_ID = D.DIALOG_ID\r\n   and M.MENU_ID = MM.MENU_ID\r\n   and MM.PLANT_ID = ?\r\n   and M.USERGROUP_ID = ?\r\n   and MG.MENU_ID = MM.MENU_ID\r\n" + (menuToSearchID != -1L ? " and MM.MENU_ID = ?\r\n" : " ") + "   and not exists (select MUG.MENUGROUP_ID\r\n" + "          from MENUGROUPSPERUSERGROUP MUG\r\n" + "         where MUG.USERGROUP_ID = M.USERGROUP_ID\r\n" + "           and MUG.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" + "           and MUG.VISIBLE = 'N')\r\n" + "   and not exists (select AUG.MENUITEM_ID\r\n" + "          from ACCESSRIGHTSPERUSERGROUP AUG\r\n" + "         where AUG.USERGROUP_ID = M.USERGROUP_ID\r\n" + "           and AUG.MENUITEM_ID = MI.MENUITEM_ID\r\n" + "           and AUG.VISIBLE = 'N') " + "order by MM.SEQUENCE, M.MENU_ID, MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE\r\n";
    }

    try
    {
      stmt = con.prepareStatement(sqlStatement);
      // The 12 language values come in pairs (user ID, then server ID): three pairs for the menu,
      // group and item description COALESCEs, then three for the language COALESCEs. After them
      // come the plant, the user group (only when it is not -999) and the menu ID (only when it is
      // not -1). This follows the order of the placeholders in both queries.
      int index = 1;
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, userLanguage.getID());
      stmt.setLong(index++, laundryLanguage.getID());
      stmt.setLong(index++, plantID);
      if (userGroupID != -999L) {
        stmt.setLong(index++, userGroupID);
      }
      if (menuToSearchID != -1L) {
        stmt.setLong(index++, menuToSearchID);
      }
      rs = stmt.executeQuery();

      // Dialog definitions for the plant, loaded once and passed to fillDialogInfo for each new
      // dialog ID.
      ArrayList dialogs = ServerMgr.getInstance().getAllDialogsPerPlant(plantID);

      // Cache of Dialogs keyed by dialog ID, so a dialog reached from several menu items is built
      // only once.
      HashMap licensedDialogs = new HashMap();

      // Rows are sorted by menu, then group, then item, so the loop uses change detection. A new
      // value in column 1 starts a menu, a new value in column 3 starts a group, and every row
      // adds one item.
      while (rs.next())
      {
        ID = rs.getLong(1);
        if (ID != menuID) {
          // The finished menu is added only when a new one starts. On the first row menuID is
          // still -1, so the initial placeholder menu is not added; only positive IDs count as a
          // previous menu.
          if (menuID > 0L) {
            menus.add(menu);
          }
          Menu m = new Menu();
          m.setID(ID);
          m.setDefaultMenu(rs.getString(2).equals("Y"));
          m.setSequenceNumber(rs.getInt(19));
          m.setPlantID(rs.getLong(20));
          m.setSystemUserID(rs.getLong(21));

          m.setTimestamp(rs.getTimestamp(22));
          m.setDbFlag('U');

          ArrayList menuDescriptions = new ArrayList(1);
          DescriptionObject dObj = new DescriptionObject();
          dObj.setDbFlag('U');
          String desc = rs.getString(23);
          // A null or empty description is shown as "???".
          dObj.setDescription(desc != null && !desc.equals("") ? desc : "???");
          // Column 32 holds the user language ID if a description exists in it, otherwise the
          // server ID. Example: user language 3 and server 1; if there is no MENU_DESC row for 3,
          // column 32 is 1 and the server language is attached.
          dObj.setLanguage(rs.getLong(32) == userLanguage.getID() ? userLanguage : laundryLanguage);

          menuDescriptions.add(dObj);

          m.setAllDescriptions(menuDescriptions);

          menu = m;
          menuID = ID;
        }
        ID = rs.getLong(3);
        // The group is linked to the menu that is current at this row, which is correct because
        // rows of one menu are contiguous.
        if (ID != menuGroupID) {
          MenuGroup mg = new MenuGroup();
          mg.setID(ID);
          mg.setSequenceNumber(rs.getInt(24));
          mg.setSystemUserID(rs.getLong(25));

          mg.setTimestamp(rs.getTimestamp(26));
          mg.setDbFlag('U');

          ArrayList menuGroupDescriptions = new ArrayList(1);
          DescriptionObject dObj = new DescriptionObject();
          dObj.setDbFlag('U');
          String desc = rs.getString(27);
          dObj.setDescription(desc != null && !desc.equals("") ? desc : "???");
          dObj.setLanguage(rs.getLong(33) == userLanguage.getID() ? userLanguage : laundryLanguage);

          menuGroupDescriptions.add(dObj);

          mg.setAllDescriptions(menuGroupDescriptions);

          mg.setMenu(menu);
          menu.setMenuGroup(mg);
          menuGroup = mg;
          menuGroupID = ID;
        }
        ID = rs.getLong(4);

        // Each row creates one item for the current group; it is attached to the group only once
        // its dialog is resolved below.
        MenuItem mi = new MenuItem();
        mi.setID(ID);
        mi.setSequenceNumber(rs.getInt(28));

        mi.setSystemUserID(rs.getLong(29));

        mi.setTimestamp(rs.getTimestamp(30));
        mi.setDbFlag('U');

        ArrayList menuItemDescriptions = new ArrayList(1);
        DescriptionObject dObj = new DescriptionObject();
        dObj.setDbFlag('U');
        String desc = rs.getString(31);
        dObj.setDescription(desc != null && !desc.equals("") ? desc : "???");
        dObj.setLanguage(rs.getLong(34) == userLanguage.getID() ? userLanguage : laundryLanguage);

        menuItemDescriptions.add(dObj);

        mi.setAllDescriptions(menuItemDescriptions);

        mi.setMenuGroup(menuGroup);
        menuItem = mi;

        ID = rs.getLong(5);

        Dialogs d = (Dialogs)licensedDialogs.get(Long.valueOf(ID));
        // Cache hit: the shared Dialogs instance is reused and the item is attached at once.
        if (d != null) {
          menuItem.setDialogs(d);
          menuGroup.setMenuItem(menuItem);
        }
        else {
          try { Dialogs dialog = new Dialogs(ID);
            // If fillDialogInfo throws DialogNotFoundException, the setMenuItem below is skipped,
            // so the item is left out of the tree and only a log entry is written.
            ServerMgr.getInstance().fillDialogInfo(dialog, dialogs);
            menuGroup.setMenuItem(mi);

            // Column map: 9 code, 8/6/7 the EN/NL/GE descriptions, 10 to 16 the Y/N flags, 36
            // RESIDENTIALITEMSCAN, 17 and 18 the dialog's user and timestamp. A null in any flag
            // column throws here.
            dialog.setFields(rs.getString(9), rs.getString(8), rs.getString(6), rs.getString(7), rs.getString(10).equals("Y"), rs.getString(11).equals("Y"), rs.getString(12).equals("Y"), rs.getString(13).equals("Y"), rs.getString(14).equals("Y"), rs.getString(15).equals("Y"), rs.getString(16).equals("Y"), rs.getString(36).equals("Y"), rs.getLong(17), rs.getTimestamp(18));

            menuItem.setDialogs(dialog);
            licensedDialogs.put(Long.valueOf(ID), dialog);
          } catch (Exception ex) {
            // Any other failure closes the cursor and rethrows to the outer catch, which discards
            // the whole tree.
            if (!(ex instanceof DialogNotFoundException)) {
              DbUtils.close(rs, stmt);

              throw ex;
            }
            ExceptionHandlerServer.addToLog(ex.getMessage(), 2);
          }
        }
        // Column 35 is 'N' whenever the group has no access-right row for the item, so items
        // default to writable.
        menuItem.setReadOnly(rs.getString(35).equals("Y"));
      }
      // The last menu has no following row to flush it, so it is added here after the loop,
      // unless no row was read and menu is still the initial placeholder.
      if (menuID > 0L) {
        menus.add(menu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Callers receive null rather than a partial tree when handle returns normally.
      menus = null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return menus;
  }

  @Override
  public ArrayList getMenusPerUserGroup(long userGroupID, ArrayList menus)
    throws ServerArchipelException
  {
    Menu menu = new Menu();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    boolean hasRights = false;
    try
    {
      // One row per menu assigned to the user group; a menu with no row keeps the 'X' flag set by
      // getMenuTree.
      stmt = con.prepareStatement("select USERGROUP_ID, MENU_ID,DEFAULTMENU, SYSTEMUSER_ID, TIMESTAMP from MENUSPERUSERGROUP where USERGROUP_ID = ? ");

      stmt.setLong(1, userGroupID);
      rs = stmt.executeQuery();
      boolean firstLoopOnly = true;
      while (rs.next()) {
        hasRights = true;
        long ID = rs.getLong(2);
        // Every assignment row scans the whole menu list and marks the menu whose ID matches as
        // visible with user flag 'U'.
        for (Iterator itm = menus.iterator(); itm.hasNext(); ) {
          menu = (Menu)itm.next();
          if (menu.getID() == ID) {
            menu.setDefaultMenu(rs.getString(3).equals("Y"));
            menu.setVisible(true);
            menu.setDbUserFlag('U');
          }
          // Only during the first row's scan is every menu's group list replaced by the
          // group-level filter, so that call runs once per menu and not once per row.
          if (firstLoopOnly)
            menu.setMenuGroups(this.pdMenuGroup.getMenuGroupsPerUserGroup(userGroupID, menu.getMenuGroups()));
        }
        firstLoopOnly = false;
      }

      // With no assignment rows, every menu is reset to unassigned, but its groups still go
      // through the group-level filter so their per-group flags are set.
      if (!hasRights)
        for (Iterator itm = menus.iterator(); itm.hasNext(); ) {
          menu = (Menu)itm.next();
          menu.setDbUserFlag('X');
          menu.setDefaultMenu(false);
          menu.setVisible(false);
          menu.setMenuGroups(this.pdMenuGroup.getMenuGroupsPerUserGroup(userGroupID, menu.getMenuGroups()));
        }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return menus;
  }

  @Override
  public ArrayList updateMenusPerUserGroup(long userGroupID, ArrayList menus)
    throws ServerArchipelException
  {
    // A null list is returned as is, without touching the database.
    if (menus == null) {
      return menus;
    }
    try
    {
      Transaction.getConnection();
      Menu menu = new Menu();

      for (Iterator itm = menus.iterator(); itm.hasNext(); ) {
        menu = (Menu)itm.next();
        // 'D' deletes the assignment and leaves the menu unassigned ('X'); 'I' inserts it and 'U'
        // updates it, both leaving 'U'. Any other flag writes nothing for the menu itself.
        switch (menu.getDbUserFlag()) {
        case 'D':
          removeMenusPerUserGroup(userGroupID, menu.getID());
          menu.setDbUserFlag('X');
          break;
        case 'I':
          createMenusPerUserGroup(userGroupID, menu);
          menu.setDbUserFlag('U');
          break;
        case 'U':
          storeMenusPerUserGroup(userGroupID, menu);
          menu.setDbUserFlag('U');
        }

        // Runs for every menu whatever its flag, so group-level changes are saved even under
        // unchanged or removed menus.
        menu.setMenuGroups(this.pdMenuGroup.updateMenuGroupsPerUserGroup(userGroupID, menu.getMenuGroups()));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }

    return menus;
  }

  private void createMenusPerUserGroup(long userGroupID, PersistentObject obj)
    throws ServerArchipelException
  {
    Menu menu = (Menu)obj;
    Connection con = Transaction.getConnection();
    long sysUserID = getSysUserID();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(CREATE_USERMENU);

      stmt.setLong(1, userGroupID);
      stmt.setLong(2, menu.getID());
      // DEFAULTMENU is stored as 'Y' or 'N', the values getMenusPerUserGroup and the tree query
      // compare against.
      stmt.setString(3, menu.isDefaultMenu() ? "Y" : "N");

      stmt.setLong(4, sysUserID);
      stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

      stmt.execute();

      Transaction.commit();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  private void removeMenusPerUserGroup(long userGroupID, long menuID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement("delete from MENUSPERUSERGROUP where USERGROUP_ID=? and MENU_ID=? ");

      stmt.setLong(1, userGroupID);
      stmt.setLong(2, menuID);

      int rows = stmt.executeUpdate();
      // Zero deleted rows means the menu was not assigned to the group; the NO_DATA_FOUND
      // exception goes to handle and the commit is skipped.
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

  private void storeMenusPerUserGroup(long userGroupID, PersistentObject obj)
    throws ServerArchipelException
  {
    Menu menu = (Menu)obj;
    Connection con = Transaction.getConnection();
    long sysUserID = getSysUserID();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement("update MENUSPERUSERGROUP set DEFAULTMENU=?,SYSTEMUSER_ID=?,TIMESTAMP=? where USERGROUP_ID=? and MENU_ID=? ");

      stmt.setString(1, menu.isDefaultMenu() ? "Y" : "N");

      stmt.setLong(2, sysUserID);
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      stmt.setLong(4, userGroupID);
      stmt.setLong(5, menu.getID());
      int rows = stmt.executeUpdate();
      // As in removeMenusPerUserGroup, a missing assignment row skips the commit and is passed to
      // handle.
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

  private void storeMenuGroups(long parentID, ArrayList menuGroups)
    throws ServerArchipelException
  {
    if (menuGroups == null) {
      return;
    }
    MenuGroup menuGroup = null;

    Iterator it = menuGroups.iterator();
    while (it.hasNext()) {
      menuGroup = (MenuGroup)it.next();
      // Copies the menu's ID onto each group's parent menu so groups of a newly created menu are
      // written under the new key.
      menuGroup.getMenu().setID(parentID);
      // Groups flagged 'D', 'I' or 'U' go to the generic remove, create or store; any other flag
      // is skipped.
      switch (menuGroup.getDbFlag())
      {
      case 'D':
        genericRemove(menuGroup.getID(), MenuGroup.class);
        break;
      case 'I':
        genericCreate(menuGroup);
        break;
      case 'U':
        genericStore(menuGroup);
      }
    }
  }

  @Override
  public ArrayList getMenuItemsIDsIfDialogDefinedForUserGroup(long userGroupID, String dialogCode)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList menuItemsIDs = new ArrayList();
    try {
      // Returns the item IDs (column 3) of menu items that open the dialog with this code in the
      // group's menus, leaving out groups and items the user group has marked invisible, in the
      // same way as the tree query.
      String sqlStmt = "select m.menu_id, mg.menugroup_id, mi.menuitem_id, d.code, m.plant_id \nfrom MENUSPERUSERGROUP mu, MENU m, menugroup mg, menuitem mi, dialogs d \nwhere mu.usergroup_id = ? \n      and mu.menu_id = m.menu_id \n      and mg.menu_id = m.menu_id \n      and mi.menugroup_id = mg.menugroup_id \n      and d.dialog_id = mi.dialog_id \n      and d.code = ? \n      and m.plant_id = ? \n      and not exists (select msg.usergroup_id from menugroupsperusergroup msg             where msg.usergroup_id = mu.usergroup_id and msg.menugroup_id = mg.menugroup_id                   and msg.visible = 'N')       and not exists (select arug.usergroup_id from  accessrightsperusergroup arug \n            where arug.usergroup_id = mu.usergroup_id \n                  and arug.menuitem_id = mi.menuitem_id \n                  and arug.visible = 'N') ";

      stmt = con.prepareStatement(sqlStmt);

      stmt.setLong(1, userGroupID);
      stmt.setString(2, dialogCode);
      // The plant comes from the session's current business unit, not from a parameter, so results
      // depend on the caller's session.
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());

      rs = stmt.executeQuery();
      while (rs.next())
        menuItemsIDs.add(Long.valueOf(rs.getLong(3)));
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return menuItemsIDs;
  }

  @Override
  public boolean isDialogDefinedForUserGroup(long userGroupID, String dialogCode)
    throws ServerArchipelException
  {
    // True when at least one visible menu item of the group opens the dialog; an empty or null
    // list gives false.
    ArrayList menuItems = getMenuItemsIDsIfDialogDefinedForUserGroup(userGroupID, dialogCode);
    if ((menuItems != null) && (menuItems.size() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Builds the insert for a user-group menu assignment with five parameters, one for each listed
   * column.
   */
  static
  {
    CREATE_USERMENU = "insert into MENUSPERUSERGROUP ( USERGROUP_ID,MENU_ID,DEFAULTMENU,SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(5) + ")";
  }
}
