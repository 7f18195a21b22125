/*
 * Stores and reads USERACCESSRIGHTSLIST rows, each linking a user ID to an access rights list
 * together with the ID of the system user who wrote it and a timestamp. The static SQL builders at
 * the bottom supply the insert, update and delete texts given to the superclass constructor, and
 * the create and store overrides both bind their parameters through createOrStore. Every method
 * takes its connection from Transaction and passes caught exceptions to ExceptionHandlerServer.
 * The user-group methods apply one list of items to each member of a group, deleting rows for the
 * same dialog before inserting. getAccessRights merges add/modify/delete flags and per-field
 * rights for one user and dialog into a single map.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * <p/>
 * Title: Persistency delegate for access rights list per user.
 * 
 */
@Repository
public final class PDUserAccessRightsList extends PDPOChild<UserAccessRightsList>
  implements IPDUserAccessRightsList {

  /**
   * Built once per class load; it has the same text as the select-all query and filters only on
   * USER_ID.
   */
  private static final String LOAD = getSQLSelectOneRecord();

  public PDUserAccessRightsList() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    REMOVE_ALL = " delete from USERACCESSRIGHTSLIST where user_id = ? ";
  }

  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      stmtLoadAll = con.prepareStatement(getSQLSelectAll());
      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();
      al = new ArrayList();
      while (rs.next()) {
        long id = rs.getLong(1);

        int index = 1;
        UserAccessRightsList garl = new UserAccessRightsList();
        garl.setSystemUser(new SysUserProfile(rs.getLong(index++)));

        AccessRightsList arl = new AccessRightsList(rs.getLong(index++));
        this.genericLoad(arl);

        garl.setArl(arl);
        garl.setSystemUserID(rs.getLong(index++));
        garl.setTimestamp(rs.getTimestamp(index++));
        al.add(garl);
      } // while

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs);
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
    return al;
  }

  @Override
  public void load(UserAccessRightsList po) throws ServerArchipelException {
    int index = 1;
    // The row's first column, USER_ID, is the lookup key already held by the object, and
    // ACCESSRIGHTSLIST_ID is not read, so reading starts at column 3.
    UserAccessRightsList garl = po;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The object's ID is bound as USER_ID, so a user with several rows loads only from whichever
      // row the query returns first.
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, garl.getID());
      index++;

      rs = stmt.executeQuery();
      if (rs.next()) {
        index = 3;
        garl.setSystemUserID(rs.getLong(index++));
        garl.setTimestamp(rs.getTimestamp(index++));
      } else {
        // An empty result is turned into an SQLException carrying the handler's NO_DATA_FOUND
        // code, which the catch below passes to the handler.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  /**
   * Deletes every row of this user whose access rights list belongs to the same dialog as the
   * item's list, not only the row for that exact list. The item must already carry an access
   * rights list with a dialog.
   */
  public void removeAccessRightsList(PersistentObject po,
    long user_id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      UserAccessRightsList garl = (UserAccessRightsList)po;
      stmt = con.prepareStatement(
        "DELETE FROM useraccessrightslist uarl WHERE uarl.user_id = ? AND "+
        "uarl.accessrightslist_id IN (SELECT arl.accessrightslist_id "+
        "FROM accessrightslist arl WHERE arl.dialog_id = ?) ");
      stmt.setLong(1, user_id);
      stmt.setLong(2, garl.getArl().getDialog().getID());
      stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  @Override
  public void deleteRecordsFromUserGroup(long userGroup_id,
    ArrayList insItems) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = con.prepareStatement(
        "SELECT u.systemuser_id FROM systemuser u WHERE u.usergroup_id = ? ");
      stmt.setLong(1, userGroup_id);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long user_id = rs.getLong(1);
        Iterator it = insItems.iterator();
        while (it.hasNext()) {
          UserAccessRightsList obj = (UserAccessRightsList) it.next();
          obj.setSystemUser(new SysUserProfile(user_id));
          removeAccessRightsList(obj,user_id);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  @Override
  public void storeRecordsFromUserGroup(long userGroup_id,
    ArrayList insItems) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtInsert = null;
    ResultSet rs = null;
    try {
      stmt = con.prepareStatement(
        "SELECT u.systemuser_id FROM systemuser u WHERE u.usergroup_id = ? ");
      // One prepared insert is reused for every user and item pair; only its parameters change per
      // call.
      stmtInsert = con.prepareStatement(getSQLInsert());
      stmt.setLong(1, userGroup_id);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long user_id = rs.getLong(1);
        Iterator it = insItems.iterator();
        while (it.hasNext()) {
          UserAccessRightsList obj = (UserAccessRightsList) it.next();
          // The items are changed in place, so after the loops each item holds the last user of
          // the group.
          obj.setSystemUser(new SysUserProfile(user_id));
          //make sure the info doesn't duplicate
          removeAccessRightsList(obj,user_id);
          
          // parentID -1 makes createOrStore take USER_ID from the system user set just above, and
          // user_id is also written as SYSTEMUSER_ID.
          this.createOrStore(stmtInsert, -1, obj, user_id, true);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtInsert);
    }
  }
  @Override
  public HashMap<String,Integer> getAccessRights(long userId, String dialogCode
    ) throws ServerArchipelException {
    // Returns null when the user has no rights list for the dialog. Otherwise the map holds ADD,
    // MODIFY and DELETE with 0 for allowed and 1 otherwise, plus one entry per field name.
    long arl_id = getAccessRightsListId(userId, dialogCode);
    //if no record found -> return null
    if(arl_id == -1) {
      return null;
    }
    ArrayList<Integer> addModifDel = new ArrayList<Integer>(3);
    addModifDel = getAddModifDel(arl_id);
    HashMap<String,Integer> amd = new HashMap<String,Integer>(3);
    amd.put("ADD", addModifDel.get(0));
    amd.put("MODIFY", addModifDel.get(1));
    amd.put("DELETE", addModifDel.get(2));
     //prepare fields for return
    HashMap<String,Integer> fields = new HashMap<String,Integer>();
    fields = getFields(arl_id);
    HashMap<String,Integer> finalList = new HashMap<String,Integer>();
    finalList.putAll(amd);
    // Field entries are added last, so a field named ADD, MODIFY or DELETE replaces the flag with
    // that key.
    finalList.putAll(fields);
  return finalList;
  }
  private long getAccessRightsListId(long userId, String dialogCode
  ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The dialog code is matched with LIKE, so % and _ in it act as wildcards. The rownum < 2
      // condition keeps at most one row, so only one list ID is used when several dialogs match.
      stmt = con.prepareStatement(
      "select uarl.accessrightslist_id\n"+
      "  from useraccessrightslist uarl\n"+
      " WHERE uarl.user_id = ?\n"+
      "   and uarl.accessrightslist_id IN\n"+
      "       (select arl.accessrightslist_id\n"+
      "          from accessrightslist arl\n"+
      "         where arl.dialog_id IN\n"+
      "               (select d.dialog_id\n"+
      "                  from dialogs d\n"+
      "                 where d.code like ?))\n"+
      "   AND rownum < 2\n"); 
      stmt.setLong(1, userId);
      stmt.setString(2, dialogCode);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
    // -1 signals that no row was found, and getAccessRights checks for exactly this value.
    return -1;
  }
  private ArrayList<Integer> getAddModifDel(long arl_id) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Stays empty when the rights list has no row; otherwise it gets three entries in the order
    // add, modify, delete.
    ArrayList<Integer> amd = new ArrayList<Integer>(3);
    try {
      stmt = con.prepareStatement(
        "SELECT arl.addright, arl.modifyright,arl.deleteright FROM accessrightslist arl WHERE arl.accessrightslist_id = ? ");
      stmt.setLong(1, arl_id);
      rs = stmt.executeQuery();
        if(rs.next()) {
          //1-add ; 2-modify ; 3-delete
          amd.add((rs.getString(1).equals("Y"))?0:1 );
          amd.add((rs.getString(2).equals("Y"))?0:1 );
          amd.add((rs.getString(3).equals("Y"))?0:1 );
        }
  
      } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  return amd;
  }
  private HashMap<String,Integer> getFields(long arl_id) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    HashMap<String,Integer> hm = new HashMap<String,Integer>();
    ArrayList<String> unique = new ArrayList<String>();
    try {
      // The outer join keeps fields that have no successor, in which case column 3 is null. A
      // field with several successors appears on several rows.
      stmt = con.prepareStatement(
        "SELECT fpd.field, arfl.accessright, fr.field_successor \n"+
        "  FROM accessrightfieldlists arfl\n"+
        "  JOIN(fieldsperdialog fpd\n"+
        "  LEFT OUTER JOIN fieldsrelations fr\n"+
        "    ON fpd.fieldsperdialog_id = fr.fieldsperdialog_id) ON arfl.fieldsperdialog_id = fpd.fieldsperdialog_id\n"+
        " WHERE arfl.accessrightslist_id = ? ");
      stmt.setLong(1, arl_id);
      rs = stmt.executeQuery();
        // The first row seen for a name wins, and a successor takes the access right of its row.
        // Example rows (A,2,B) and (A,1,C) give A=2, B=2 and C=1.
        while(rs.next()) {
          String field = rs.getString(1);
          Integer value = rs.getInt(2);
          String succesor = rs.getString(3);
          //if not already in, load field
          if(!unique.contains(field) && field != null){
          hm.put(field, value);
          unique.add(field);
          }
          //if not already in, load field_successor
          if(!unique.contains((succesor)) && succesor != null) {
          hm.put(succesor, value);
          unique.add(succesor);
          }
          
        }
  
      } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  return hm;
  }//end getFields

  /**
   * For a create, parameters follow the insert order USER_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID,
   * TIMESTAMP. For a store, they follow the update order SYSTEMUSER_ID, TIMESTAMP and then USER_ID
   * from po.getID(). The statement passed in must match the flag.
   */
  public long createOrStore(PreparedStatement stmt, long parentID,
    PersistentObject po, long sysUserID, boolean createOperation) throws
    SQLException {
    long id = 0;
    UserAccessRightsList garl = (UserAccessRightsList) po;

    int index = 1;
    if (createOperation) {
      // A positive parentID is used as USER_ID; zero or a negative value such as -1 falls back to
      // the item's system user ID.
      stmt.setLong(index++, (parentID > 0) ? parentID :
        garl.getSystemUser().getID());
      stmt.setLong(index++, garl.getArl().getID());

    }
    stmt.setLong(index++, sysUserID);
    // The timestamp is the current server time, not any timestamp held by the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();

    // An update that matches no row raises NO_DATA_FOUND; a create that affects no row does not.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    // id is never assigned after its declaration, so 0 is returned for both creates and stores.
    return id;
  }

  @Override
  public void removeAll(long id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement(REMOVE_ALL);
      stmt.setLong(1, id);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // The commit sits in the finally block, so it runs whether or not the delete succeeded.
      Transaction.commit();
      try {
        DbUtils.close(stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  @Override
  public long create(PreparedStatement stmt, long parentID,
    UserAccessRightsList po, long sysUserID) throws SQLException {
    return createOrStore(stmt, parentID, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID,
    UserAccessRightsList po, long sysUserID) throws SQLException {
    createOrStore(stmt, parentID, po, sysUserID, false);
  }

  @Override
  public long getParentID(PersistentObject po) {
    // A fixed -1, which createOrStore treats as not positive when it picks USER_ID.
    return -1;
  }

  @Override
  public String getErrorMessage(PersistentObject po) {
    UserAccessRightsList garl = (UserAccessRightsList) po;
    // The message is the object's toString text.
    return garl.toString();
  }

  //generates SQLs

  private static String getSQLSelectAll() {
    return " select USER_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP " +
      " from USERACCESSRIGHTSLIST " + " where USER_ID = ?";
  }

  private static String getSQLSelectOneRecord() {
    return " select USER_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP " +
      " from USERACCESSRIGHTSLIST " + " where USER_ID = ? ";
  }

  private static String getSQLInsert() {
    return new StringBuilder(
      " insert into USERACCESSRIGHTSLIST  (USER_ID, ACCESSRIGHTSLIST_ID, SYSTEMUSER_ID, TIMESTAMP ) ")
      .append(" values ( ").append(getParams(4)).append(" )").toString();
  }

  private static String getSQLUpdate() {
    // The key is USER_ID alone, so one update changes every row of that user.
    return " update USERACCESSRIGHTSLIST  set  SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
      " where USER_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from USERACCESSRIGHTSLIST where USER_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    // FOR UPDATE locks the user's rows until the current transaction ends.
    return " select SYSTEMUSER_ID, TIMESTAMP from USERACCESSRIGHTSLIST where USER_ID = ? for update ";
  }

}
