/*
 * Maps web menu groups between WEBMENUGROUP rows and WebMenuGroup objects, with per-language
 * descriptions going through a description helper bound to WEBMENUGROUP_DESC and menu dialogs
 * loaded and stored through the generic helpers keyed by the group ID. The base class receives the
 * insert, update and delete SQL, while this class supplies the parameter binding (createOrStore)
 * and row reading (loadInfo) for them. Every read takes the columns in the same fixed order and
 * maps ACTIVE from "Y"/"N". Reordering of groups or of a group's dialogs runs in two passes: add
 * 1000 to each sequence number, then subtract it again.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring builds this repository with the description helper injected; initialize then binds that
 * shared helper to the description table before any description is loaded or stored.
 */
@Repository
public final class PDWebMenuGroup  extends PDPOSequence<WebMenuGroup> implements IPDWebMenuGroup
{
  //--------------------------------------------------------------------------------------
  //                         Constants
  //--------------------------------------------------------------------------------------
  private static String getSQLSelectAll() {
    // The always-true 0=0 lets getCollection append " AND " plus a filter without checking for an
    // existing WHERE; the column order here is the order getCollection reads by index.
    return "select WEBMENUGROUP_ID, SEQUENCENUMBER, FACTORYDESCRIPTION, ACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    // Same column order as the select-all query; callers already know the ID, so they start
    // reading at column 2.
    return "select WEBMENUGROUP_ID, SEQUENCENUMBER, FACTORYDESCRIPTION, ACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP where WEBMENUGROUP_ID = ?";
  }

  private static String getSQLInsert() {
    // Seven placeholders, bound by createOrStore on create in this order, with the new ID first.
    return "insert into WEBMENUGROUP (WEBMENUGROUP_ID, SEQUENCENUMBER, FACTORYDESCRIPTION, ACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP ) values ( "+getParams(7)+" )";
  }

  private static String getSQLUpdate() {
    // The key comes last here, which is why createOrStore binds the ID after the timestamp only
    // when storing.
    return "update WEBMENUGROUP set SEQUENCENUMBER = ?, FACTORYDESCRIPTION = ?, ACTIVE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBMENUGROUP_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from WEBMENUGROUP where WEBMENUGROUP_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    // Returns the audit user and timestamp of one group while taking a row lock that lasts until
    // the transaction ends.
    return "select SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP where WEBMENUGROUP_ID = ? for update ";
  }

  private static String getSQLInsertDesc() {
    return "insert into WEBMENUGROUP_DESC (WEBMENUGROUP_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values ( "+getParams(5)+" )";
  }

  private static String getSQLUpdateDesc() {
    return "update WEBMENUGROUP_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBMENUGROUP_ID = ? ";
  }

  private static String getSQLDeleteDesc() {
    return "delete from WEBMENUGROUP_DESC where WEBMENUGROUP_ID = ? ";
  }

  private static String getSQLSelectOneRecordDesc() {
    return "select WEBMENUGROUP_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP_DESC where WEBMENUGROUP_ID = ?";
  }

  //--------------------------------------------------------------------------------------
  //                         Members
  //--------------------------------------------------------------------------------------
  private final DescriptionObjectPDHelper pdDescriptionObject;

  //--------------------------------------------------------------------------------------
  //                         Constructors
  //--------------------------------------------------------------------------------------
  @Autowired
  public PDWebMenuGroup(DescriptionObjectPDHelper pdDescriptionObject){
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    this.pdDescriptionObject = pdDescriptionObject;
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    // The load statement has a single parameter, matching loadInfo, which binds only the ID at
    // position 1.
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @PostConstruct
  public void initialize()
  {
    // Runs after construction, so the table name is set on the helper before any public method
    // uses it.
    pdDescriptionObject.initialize("WEBMENUGROUP_DESC");
  }

  //--------------------------------------------------------------------------------------
  //                         Public methods
  //--------------------------------------------------------------------------------------
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    // The connection belongs to the current transaction; only the result set and statement are
    // closed in finally.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {
      String sqlStatement = getSQLSelectAll();
      // A null where clause means no filter, so nothing is appended and no variables are bound.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
      sqlStatement = sqlStatement.concat(" ORDER BY SEQUENCENUMBER ASC");

      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) doBindVariables( stmt, sc);
      rs = stmt.executeQuery();
      // The fetch size only sizes the list's starting capacity; the list still grows for every row
      // read.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        int index = 1;
        WebMenuGroup webmenugroup = new WebMenuGroup(rs.getLong(index++));
        webmenugroup.setSequenceNumber(rs.getShort(index++));
        webmenugroup.setFactoryDescription(rs.getString(index++));
        // Only the exact string "Y" counts as active; null or any other value gives false.
        webmenugroup.setActive("Y".equals(rs.getString(index++)));
        webmenugroup.setRemark(rs.getString(index++));
        webmenugroup.setSystemUserID(rs.getLong(index++));
        webmenugroup.setTimestamp(rs.getTimestamp(index++));
        // Issues one extra description query for each group row read.
        webmenugroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(webmenugroup.getID()));
        al.add(webmenugroup);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt,WebMenuGroup po) throws Exception{
    // The caller prepares and closes the statement; this method closes only its own result set.
    int index = 1;
    WebMenuGroup webmenugroup = po;
    stmt.setLong(1,webmenugroup.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // A missing row becomes an SQLException carrying NO_DATA_FOUND, which callers can tell apart
      // from other SQL errors.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // Column 1 is the ID the object already holds, so reading restarts at column 2.
      index = 2;
      webmenugroup.setSequenceNumber(rs.getShort(index++));
      webmenugroup.setFactoryDescription(rs.getString(index++));
      webmenugroup.setActive("Y".equals(rs.getString(index++)));
      webmenugroup.setRemark(rs.getString(index++));
      webmenugroup.setSystemUserID(rs.getLong(index++));
      webmenugroup.setTimestamp(rs.getTimestamp(index++));
      webmenugroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(webmenugroup.getID()));
    }
    finally{
      DbUtils.close(rs);
    }
  }

  @Override
  public void load(WebMenuGroup obj) throws ServerArchipelException
  {
    // Delegates to the inherited loadInfo with the flag set; menu dialogs are not filled here,
    // unlike getWebMenuGroup.
    loadInfo(obj,true);
  }
  
  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException
  {
    SelectionCriteria sc = new SelectionCriteria();
    // Filters on the webMenuGroup attribute with the given group ID; genericGetAll then loads the
    // matching WebMenuDialog objects.
    sc.addCondition("webMenuGroup", 1, Long.valueOf(parentID), 9);
    return genericGetAll(sc, WebMenuDialog.class);
  }
  
  /**
   * Load the complete object, and return it
   * @return WebMenuGroup
   */
  @Override
  public WebMenuGroup getWebMenuGroup( long webMenuGroupID ) throws ServerArchipelException
  {
    int index = 1;
    WebMenuGroup webmenugroup = new WebMenuGroup( webMenuGroupID ) ;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // Prepares the one-record query directly instead of going through load, so that it can also
      // fill the group's menu dialogs.
      stmt = Transaction.getConnection().prepareStatement(getSQLSelectOneRecord());
      stmt.setLong(1, webmenugroup.getID());
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      index = 2;
      webmenugroup.setSequenceNumber(rs.getShort(index++));
      webmenugroup.setFactoryDescription(rs.getString(index++));
      webmenugroup.setActive("Y".equals(rs.getString(index++)));
      webmenugroup.setRemark(rs.getString(index++));
      webmenugroup.setSystemUserID(rs.getLong(index++));
      webmenugroup.setTimestamp(rs.getTimestamp(index++));
      webmenugroup.setAllDescriptions( pdDescriptionObject.loadDescriptions( webmenugroup.getID() ) );

      // load all MenuDialogs for the MenuGroup
      webmenugroup.setAllMenuDialogs( loadAll( webmenugroup.getID() ) );
    }
    catch ( Exception e )
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return webmenugroup;
  }
  //--------------------------------------------------------------------------------------
  //                         Protected methods
  //--------------------------------------------------------------------------------------
  @Override
  protected long getParentID(PersistentObject po)
  {
    // Web menu groups report no parent: -1 is returned for any object.
    return -1;
  }

  @Override
  protected void actionsAfterCreate(WebMenuGroup po) throws ServerArchipelException{
    WebMenuGroup webmenugroup = po;
    try{
      // The group row and its descriptions are written by create(); its menu dialogs follow
      // under the id it was given, as updateWebMenuGroup stores them.
      genericStoreAll(webmenugroup.getID(), webmenugroup.getAllMenuDialogs());
    }
    catch(Exception ex){
      ExceptionHandlerServer.handle(ex);
    }
}

  /**
   * Create or store of a WebMenuGroup.
   * @return long - the PK of the created web menu group, 0 when storing.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po , long sysUserID, boolean createOperation) throws Exception
  {
    // Stays 0 on a store, which is the documented return value for that case.
    long id = 0L;
    int index = 1;
    WebMenuGroup webmenugroup = (WebMenuGroup)po;
    if (createOperation){
      try{
        // Any failure to get the next ID is rethrown as an SQLException carrying only the
        // localized message.
        id = getTableNextID(Transaction.getConnection(),"WEBMENUGROUP");
      }
      catch(Exception ex){
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The new ID is set on the object before binding, so the description store below and
      // actionsAfterCreate both use it.
      webmenugroup.setID(id);
      stmt.setLong(index++, webmenugroup.getID());
    }
    // On create the sequence number comes from SEQ_WEBMENUGROUP and the object's own value is
    // ignored; that new number is not written back to the object.
    if (createOperation)
      stmt.setShort(index++,(short)getSequenceNextVal(Transaction.getConnection(),"SEQ_WEBMENUGROUP"));
    else
      stmt.setShort(index++,webmenugroup.getSequenceNumber());
    stmt.setString(index++, webmenugroup.getFactoryDescription());
    stmt.setString(index++, (webmenugroup.isActive() ? "Y" : "N"));
    stmt.setString(index++, webmenugroup.getRemark());
    stmt.setLong(index++, sysUserID);
    // The timestamp is the server clock at bind time, not the object's timestamp, and the object
    // is not updated with it.
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
    if (!createOperation)
      stmt.setLong(index++, po.getID());
    int rows = stmt.executeUpdate();
    // Only a store checks for zero affected rows; a create that inserted nothing passes silently.
    if (!createOperation && rows==0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // Descriptions are stored on both paths, after the group row has been written.
    pdDescriptionObject.storeDescriptions(webmenugroup.getID() , sysUserID , webmenugroup.getAllDescriptions());
    return id;
  }

  /**
   * Update a web menu group.
   * This method will also update the sequenceNumber of its MenuDialogs if wanted,
   * otherwise all MenuDialogs are stored.
   * @param po the object that needs to be stored.
   * @param updateSequences whether only the sequence numbers of the MenuDialogs should be updated.
   */
  @Override
  public void updateWebMenuGroup( PersistentObject po, boolean updateSequences ) throws ServerArchipelException
  {
    int index = 1;
    WebMenuGroup webmenugroup = (WebMenuGroup)po;
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;

    try
    {
      // update MenuGroup
      stmt = Transaction.getConnection().prepareStatement(getSQLUpdate());
      // Same bindings as the store path in createOrStore, but the audit user comes from
      // getSysUserID() rather than a parameter.
      stmt.setShort(index++, webmenugroup.getSequenceNumber() );
      stmt.setString(index++, webmenugroup.getFactoryDescription());
      stmt.setString(index++, (webmenugroup.isActive() ? "Y" : "N"));
      stmt.setString(index++, webmenugroup.getRemark());
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, po.getID());
      int rows = stmt.executeUpdate();
      if (rows==0)
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			pdDescriptionObject.storeDescriptions(webmenugroup.getID() , getSysUserID() , webmenugroup.getAllDescriptions());

      // When true, only the dialogs' sequence numbers and audit columns change; other dialog
      // fields in the object are not written.
      if( updateSequences )
      {
        // First phase, update MenuDialog sequencenumber to impossible values,
        // in order to avoid unique constraints issues
        Iterator it = webmenugroup.getAllMenuDialogs().iterator();
        WebMenuDialog webMenuDialog = null;
        stmt1 = Transaction.getConnection().prepareStatement("update WEBMENUDIALOG set SEQUENCENUMBER = ? where WEBMENUDIALOG_ID = ? ");
        while( it.hasNext() )
        {
          webMenuDialog = (WebMenuDialog) it.next();
          // Example: dialogs with sequences 1 and 2 swapped to 2 and 1 are first written as 1002
          // and 1001, then the second pass subtracts 1000 to give 2 and 1, with no duplicate in
          // between as long as stored values stay below 1000.
          stmt1.setShort( 1, (short) ( webMenuDialog.getSequenceNumber() + 1000 ) );
          stmt1.setLong( 2, webMenuDialog.getID() );
          rows = stmt1.executeUpdate();
          if( rows == 0 )
          {
            DbUtils.close( stmt );
            if ( stmt1 != null )
            {
            stmt1.close();
            }
            if ( stmt2 != null )
            {
            stmt2.close();
            }
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
          }
        }

        // Second phase, update MenuDialog sequencenumber to decent values
        it = webmenugroup.getAllMenuDialogs().iterator();
        // The subtraction happens in SQL on the stored value, so this pass relies on the first
        // pass having run for the same dialogs; audit columns change only here.
        stmt2 = Transaction.getConnection().prepareStatement("update WEBMENUDIALOG set SEQUENCENUMBER = SEQUENCENUMBER - ?, " +
				                                          "\tSYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUDIALOG_ID = ? ");
        while( it.hasNext() )
        {
          webMenuDialog = (WebMenuDialog) it.next();
          // Must equal the offset added in the first pass, or the dialogs end up with shifted
          // sequence numbers.
          stmt2.setShort( 1, (short) 1000 );
          stmt2.setLong( 2, getSysUserID() );
          stmt2.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt2.setLong( 4, webMenuDialog.getID() );
          rows = stmt2.executeUpdate();
          if( rows == 0 )
          {
            DbUtils.close( stmt );
            if ( stmt1 != null )
            {
            stmt1.close();
            }
            if ( stmt2 != null )
            {
            stmt2.close();
            }
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
          }
        }
      }
      else
      {
        //store all menuDialogs
        genericStoreAll( webmenugroup.getID(), webmenugroup.getAllMenuDialogs() );
      }
		}
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Statements are closed here on every path, including after the early closes before a throw.
      try
      {
        DbUtils.close( stmt );
        if ( stmt1 != null )
        {
          stmt1.close();
        }
        if ( stmt2 != null )
        {
          stmt2.close();
        }
      }
      catch ( Exception ex )
      {
        ExceptionHandlerServer.handle( ex );
      }
    }
  }

  /**
   * Updates the sequences for a given collection of WebMenuGroups
   * @param webMenuGroups Collection with WebMenuGroup
   * @throws ServerArchipelException
   */
  @Override
  public void updateAllWebMenuGroupsSequences( ArrayList webMenuGroups )
    throws ServerArchipelException
  {
    // Both statements are prepared before either pass; an empty list runs no updates and changes
    // nothing.
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    try
    {
        // First phase, update MenuGroup sequencenumber to impossible values,
        // in order to avoid unique constraints issues
        stmt = Transaction.getConnection().prepareStatement("update WEBMENUGROUP set SEQUENCENUMBER = ? where WEBMENUGROUP_ID = ? ");
        stmt2 = Transaction.getConnection().prepareStatement("update WEBMENUGROUP set SEQUENCENUMBER = SEQUENCENUMBER - ?, " +
				                                          "SYSTEMUSER_ID = ?,TIMESTAMP = ? where WEBMENUGROUP_ID = ? ");
        
        Iterator it = webMenuGroups.iterator();
        WebMenuGroup webMenuGroup = null;
        while( it.hasNext() )
        {
          webMenuGroup = (WebMenuGroup) it.next();
          // Same two-pass offset as for dialogs: groups with sequences 3 and 4 swapped become 1004
          // and 1003, then 4 and 3 after the second pass.
          stmt.setShort( 1, (short) ( webMenuGroup.getSequenceNumber() + 1000 ) );
          stmt.setLong( 2, webMenuGroup.getID() );
          int rows = stmt.executeUpdate();
          if( rows == 0 )
          {
            DbUtils.close( stmt );
            if ( stmt2 != null )
            {
            stmt2.close();
            }
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
          }
        }

        // Second phase, update MenuGroup sequencenumber to decent values
        it = webMenuGroups.iterator();
        while( it.hasNext() )
        {
          webMenuGroup = (WebMenuGroup) it.next();
          // Must match the 1000 added in the first pass.
          stmt2.setShort( 1, (short) 1000 );
          stmt2.setLong( 2, getSysUserID() );
          stmt2.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
          stmt2.setLong( 4, webMenuGroup.getID() );
          int rows = stmt2.executeUpdate();
          if( rows == 0 )
          {
            DbUtils.close( stmt );
            if ( stmt2 != null )
            {
            stmt2.close();
            }
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
          }
        }
		}
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close( stmt );
        if ( stmt2 != null )
        {
          stmt2.close();
        }
      }
      catch ( Exception ex )
      {
        ExceptionHandlerServer.handle( ex );
      }
    }
	}

  @Override
  public long create(PreparedStatement stmt, WebMenuGroup po , long sysUserID) throws Exception{
    // The create path assigns a fresh ID and sequence number and returns the new ID.
    return createOrStore(stmt, po, sysUserID,true);
  }

  /**
   * @deprecated parentID is not used.
   */
  @Override
  @Deprecated
  public long create(PreparedStatement stmt, long parentID, WebMenuGroup po , long sysUserID) throws Exception{
    // parentID is ignored, so this gives the same result as the three-argument create.
    return createOrStore(stmt, po, sysUserID,true);
  }

  @Override
  public void store(PreparedStatement stmt,WebMenuGroup po , long sysUserID) throws Exception{
    // The return value is 0 on a store, so it is discarded.
    createOrStore(stmt,po, sysUserID,false);
  }

  // parentID is not used
  @Override
  protected void store(PreparedStatement stmt, long parentID, WebMenuGroup po , long sysUserID) throws Exception{
    // parentID is dropped and the call follows the normal store path.
    store(stmt, po, sysUserID);
  }

  @Override
  protected String getErrorMessage(PersistentObject po){
    WebMenuGroup webMenuGroup = (WebMenuGroup)po;
    // Builds a localized label followed by the ID, for example the "WebMenuGroup" text and then "
    // 42" for ID 42.
    return getResourceBundle().getString("WebMenuGroup")+" "+webMenuGroup.getID();
  }

}
