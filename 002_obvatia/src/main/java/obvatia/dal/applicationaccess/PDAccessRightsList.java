/*
 * Reads and writes AccessRightsList records in the ACCESSRIGHTSLIST table, together with each
 * record's dialog and its AccessRightFieldLists children. The constructor hands the inherited
 * fields their insert, update, delete, single-row select and locking SQL. create and store both go
 * through createOrStore, which binds columns in the order those statements expect; the overridden
 * after-create and after-store hooks then write the field lists. getCollection and
 * getAllForUserGroup run their own queries on the Transaction connection and build one object per
 * row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightFieldLists;
import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.DbUtils;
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

import org.springframework.stereotype.Repository;

/**
 @see obvatia.bl.applicationaccess.AccessRightsList
*/
@Repository
public final class PDAccessRightsList extends PersistenceDelegate<AccessRightsList> implements IPDAccessRightsList
{
  public PDAccessRightsList()
  {
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @Override
	public ArrayList<AccessRightsList> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs   = null;
    ArrayList al = null;
    try
    {
      int index = 1;
      // The base select already ends in a WHERE holding the join condition, so extra criteria must
      // be appended with AND.
      String sqlStatement = getSQLSelectAll();
      String   sqlWhere = getSQLWhere(sc);
      if (sqlWhere!= null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);      
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when a WHERE fragment was produced, so the placeholder count
      // matches the appended text.
      if (sqlWhere!= null)doBindVariables(stmt,sc);
      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint; the list still grows past it.
      al = new ArrayList(rs.getFetchSize());
      while(rs.next())
      {
        long id = rs.getLong(1);
        AccessRightsList arl=new AccessRightsList(id);
        // Column 1 was the id, so reading resumes at 2 in select order: code, name, dialog id,
        // add, modify, delete, user id, timestamp.
        index = 2;
        arl.setCode(rs.getString(index++));
        arl.setName(rs.getString(index++));
        Dialogs dlg = new Dialogs(rs.getLong(index++));
        // Each row costs one extra dialog lookup; field lists are not loaded here, unlike loadInfo
        // and getAllForUserGroup.
        genericLoadInfo(dlg);
        arl.setDialog(dlg);
        // Only the exact string "Y" gives true; "N", null or "y" all give false.
        arl.setAdd("Y".equals(rs.getString(index++)));
        arl.setModify("Y".equals(rs.getString(index++)));
        arl.setDelete("Y".equals(rs.getString(index++)));
        arl.setSystemUserID(rs.getLong(index++));
        arl.setTimestamp(rs.getTimestamp(index++));

        al.add(arl);
      }
    }
    catch(Exception e)
    {
      // If the handler returns instead of throwing, the caller gets null or only the rows read so
      // far.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  @Override
	public void loadInfo(PreparedStatement stmt, AccessRightsList arl) throws Exception
  {
    int index = 1;
    ResultSet rs = null;
    try
    {      
      stmt.setLong(1, arl.getID());      
      rs = stmt.executeQuery();
      // A missing row becomes an SQLException whose vendor code is NO_DATA_FOUND.
      if(!rs.next())
        throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
      
      index = 2;
      arl.setCode(rs.getString(index++));
      arl.setName(rs.getString(index++));
      // Only the dialog id is set here; loadDetails fills in the rest of the dialog.
      arl.setDialog(new Dialogs(rs.getLong(index++)));
      arl.setAdd("Y".equals(rs.getString(index++)));
      arl.setModify("Y".equals(rs.getString(index++)));
      arl.setDelete("Y".equals(rs.getString(index++)));
      arl.setSystemUserID(rs.getLong(index++));
      arl.setTimestamp(rs.getTimestamp(index++));
      ArrayList<AccessRightFieldLists> listArfl = new ArrayList<AccessRightFieldLists>();
      // The empty list from the previous line is replaced by the field lists stored under this
      // record's id.
      listArfl = genericLoadAll(arl.getID(), AccessRightFieldLists.class);
      arl.setListArfl(listArfl);     
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  @Override
	public void loadDetails(AccessRightsList arl) throws ServerArchipelException
  {    
    genericLoadInfo(arl.getDialog());
  }

  @Override
  protected void actionsAfterCreatePO(AccessRightsList arl) throws ServerArchipelException
  {
    // Runs after the parent row is inserted, so the id assigned in createOrStore is available for
    // the children.
    genericStoreAll(arl.getID(), arl.getListArfl());
  }

  @Override
  protected void actionsAfterStorePO(AccessRightsList arl) throws ServerArchipelException
  {
    genericStoreAll(arl.getID(), arl.getListArfl());
  }

  /**
   * Insert binds the new id at 1 and the eight columns at 2 to 9; update binds the eight columns
   * at 1 to 8 and the id at 9. Returns the new id on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, AccessRightsList arl, long sysUserID, boolean createOperation) throws Exception
  {
    long id = 0;
    int index = 1;
    if(createOperation){
      try{
        // Any failure to get the next id is replaced by an SQLException with a localized message,
        // dropping the original cause.
        id = getTableNextID(Transaction.getConnection(), "ACCESSRIGHTSLIST");
      } catch (Exception ex){
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      arl.setID(id);
      stmt.setLong(1, arl.getID());
      index++;
    }
 
    stmt.setString(index++, arl.getCode());
    stmt.setString(index++, arl.getName());
    // The dialog must be set, or this throws a NullPointerException.
    stmt.setLong  (index++, arl.getDialog().getID());
    stmt.setString(index++, (arl.isAdd()) ? "Y" : "N");
    stmt.setString(index++, (arl.isModify()) ? "Y" : "N");
    stmt.setString(index++, (arl.isDelete()) ? "Y" : "N");
    stmt.setLong  (index++, sysUserID);
    // The stored timestamp is always the current server time, not the value loaded earlier.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    // the update statement takes the record id as its last parameter
    if(!createOperation)
      stmt.setLong (index++, arl.getID());

    int rows = stmt.executeUpdate();

    // No updated row means the record no longer exists; an insert that changes no row is not
    // checked.
    if(!createOperation && rows==0)
      throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
    return id;

  }

  @Override
	public ArrayList<UserAccessRightsList>
      getAllForUserGroup(long userGroup_id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs   = null;
    ArrayList al = null;
    try
    {
      int index;      
      // SELECT * relies on the table's column order matching the read order below, starting with
      // the id at 1.
      String sqlStatement =
              "SELECT * FROM accessrightslist arl " +
              "WHERE arl.accessrightslist_id IN " +
                  "(SELECT ugarl.accessrightslist_id FROM usergroupaccessrightslist ugarl " +
                  "WHERE ugarl.usergroup_id = ? )";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, userGroup_id);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while(rs.next())
      {
        index = 1;
        long id = rs.getLong(index++);        
        AccessRightsList arl=new AccessRightsList(id);
        arl.setCode(rs.getString(index++));
        arl.setName(rs.getString(index++));
        Dialogs dlg = new Dialogs(rs.getLong(index++));
        genericLoadInfo(dlg);
        arl.setDialog(dlg);
        arl.setAdd("Y".equals(rs.getString(index++)));
        arl.setModify("Y".equals(rs.getString(index++)));
        arl.setDelete("Y".equals(rs.getString(index++)));
        arl.setSystemUserID(rs.getLong(index++));
        arl.setTimestamp(rs.getTimestamp(index++));
        
        arl.setListArfl(genericLoadAll(arl.getID(), AccessRightFieldLists.class));

        // Each access rights list is wrapped in a UserAccessRightsList that holds nothing else.
        UserAccessRightsList garl = new UserAccessRightsList();
        garl.setArl(arl);        
        
        al.add(garl);
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  @Override
  public long create(PreparedStatement stmt, AccessRightsList arl, long sysUserID) throws Exception
  {
    return createOrStore(stmt, arl, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, AccessRightsList arl, long sysUserID) throws Exception
  {
    createOrStore(stmt, arl, sysUserID, false);
  }

  private static String getSQLSelectAll()
  {
    // The inner join leaves out any record whose DIALOG_ID has no row in DIALOGS.
    return " select arl.ACCESSRIGHTSLIST_ID, arl.CODE, arl.NAME, d.DIALOG_ID, arl.ADDRIGHT, arl.MODIFYRIGHT, arl.DELETERIGHT, arl.SYSTEMUSER_ID, arl.TIMESTAMP "
        + " from ACCESSRIGHTSLIST arl, DIALOGS d where d.DIALOG_ID = arl.DIALOG_ID";
  }
  
  private static String getSQLSelectOneRecord()
  {
    return " select ACCESSRIGHTSLIST_ID, CODE, NAME, DIALOG_ID, ADDRIGHT, MODIFYRIGHT, DELETERIGHT, SYSTEMUSER_ID, TIMESTAMP "
        + " from ACCESSRIGHTSLIST "
        + " where ACCESSRIGHTSLIST_ID = ? ";
  }
  
  private static String getSQLInsert()
  {
    // getParams(9) supplies the value list for the nine named columns, so the id is the first
    // bound value.
    return " insert into ACCESSRIGHTSLIST "
        + " (ACCESSRIGHTSLIST_ID, CODE, NAME, DIALOG_ID, ADDRIGHT, MODIFYRIGHT, DELETERIGHT, SYSTEMUSER_ID, TIMESTAMP ) "
        + " values ( " + getParams(9) + " )";
  }
  
  private static String getSQLUpdate()
  {
    return " update ACCESSRIGHTSLIST "
        + " set  CODE = ?, NAME = ?, DIALOG_ID = ?, ADDRIGHT = ?, MODIFYRIGHT = ?, DELETERIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where ACCESSRIGHTSLIST_ID = ? ";
  }
  
  private static String getSQLDelete()
  {
    return " delete from ACCESSRIGHTSLIST where ACCESSRIGHTSLIST_ID = ? ";
  }
  
  private static String getLockAndGetUpdateInfo()
  {
    // FOR UPDATE locks the row until the current transaction ends, while returning the last user
    // and timestamp.
    return " select SYSTEMUSER_ID, TIMESTAMP from ACCESSRIGHTSLIST where ACCESSRIGHTSLIST_ID = ? for update ";
  }
  
  @Override
	public String getDBColumnByProperty(String property)
  {
    // Only the exact property "DIALOG_ID" is mapped, to the aliased column in the base select; any
    // other value throws, and null gives a NullPointerException.
    if(property.equals("DIALOG_ID")) return "arl.DIALOG_ID";
    throw new IllegalArgumentException("Wrong property : " +property);
  }
}
