/*
 * Stores contract price list rows in the CONTRACTPRICELIST table and answers contract pricing
 * questions with Oracle SQL run on the shared connection from Transaction.getConnection(). The
 * constructor hands the insert, update and delete SQL to the PDPOChild base, and the overridden
 * create, store, loadInfo and loadDetails bind and read those statements in their column order.
 * The actionsBeforeCreate, actionsBeforeStore and actionsAfterCreate hooks act only when the
 * CONTRACTMANAGEMENT module is present; they assign priorities and push date, priority and price
 * index changes into per-customer price lists. Contract extension and termination pass new end
 * dates down to customer price lists, purchase orders and their customers through the DAO fields.
 * The remaining methods build flags, lists and maps that report whether a contract's customers
 * have customer-specific prices for each price type.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for ContractPriceList rows. The only fields it declares are the six transient
 * DAO references below, so each method works from its arguments, the session and the transaction
 * connection.
 */
@Repository
public final class PDContractPriceList extends PDPOChild<ContractPriceList> implements IPDContractPriceList
{

  /**
   * Contract customer DAO, used by extension, termination and both process methods. This class
   * never assigns any of these six references, so they have to be set from outside before those
   * methods run, or the calls end in a NullPointerException.
   */
  private transient IPDContractCustomer pdContractCustomer;
  /**
   * Reads and rewrites per-customer price lists during extension, termination and propagation of a
   * modified contract price list.
   */
  private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
  /**
   * Used only by updateContractPriceListsForTerminatedContract, to find and update the contract's
   * purchase orders for the termination date.
   */
  private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
  /**
   * Updates the customers of each purchase order found during termination.
   */
  private transient IPDContractPOCustomer pdContractPOCustomer;
  /**
   * Supplies special charge IDs when a new contract price list's general price list has price type
   * 10.
   */
  private transient IPDSpecialCharge pdSpecialCharge;
  /**
   * Removes a customer's special charges when a modified list with price type 10 has ended.
   */
  private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;

  /** Creates a new instance of PDContractPriceList */
  public PDContractPriceList()
  {
    // The insert, update and delete strings go to the base class. create, store and createOrStore
    // bind parameters in exactly the column order these strings declare, so a change to a column
    // list has to be made on both sides.
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    // LOAD and LOCK_AND_GET_UPD_INFO are inherited fields. LOAD is the statement
    // loadContractPriceList prepares. The lock query selects the row FOR UPDATE and returns its
    // SYSTEMUSER_ID and TIMESTAMP.
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Returns every contract price list whose CONTRACT_ID equals parentID, fully populated, in the
   * order the database returns them. An empty list means the contract has no price lists.
   */
  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList objectList = new ArrayList();
    try
    {
      getSession().getCurrentLanguage();
      String strSelect = getSQLSelectAll();

      // getSQLSelectAll ends in "where 0=0", so the contract filter can be appended with AND
      // without checking whether a WHERE clause already exists.
      strSelect += ( " AND CONTRACT_ID = ?" );

      stmtLoadAll = con.prepareStatement( strSelect );
      stmtLoadAll.setLong( 1, parentID );
      rs = stmtLoadAll.executeQuery();
      while( rs.next() )
      {
        // Columns are read by a running position, so the order of the get calls must follow the
        // column list in getSQLSelectAll. A byte index is enough for ten columns.
        byte index = 1;
        long id = rs.getLong( index++ );
        ContractPriceList contractpricelist = new ContractPriceList( id );

        long contractID = rs.getLong( index++ );
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after it. A NULL
        // contract becomes a null reference rather than a Contract with ID 0.
        if( rs.wasNull() )
        {
          contractpricelist.setContract(null);
        }
        else
        {
          contractpricelist.setContract(new Contract( contractID ));
        }

        // A NULL general price list likewise becomes null, and loadDetails later skips it.
        long generalPriceListID = rs.getLong( index++ );
        if( rs.wasNull() )
        {
          contractpricelist.setGeneralPriceList(null);
        }
        else
        {
          contractpricelist.setGeneralPriceList(new GeneralPriceList( generalPriceListID ));
        }

        contractpricelist.setStartDate( rs.getDate( index++ ));
        contractpricelist.setEndDate( rs.getDate( index++ ));
        // AGREED is stored as Y or N. Anything other than exactly "Y", including NULL, reads as
        // not agreed.
        contractpricelist.setAgreed( "Y".equals( rs.getString( index++ )));
        // SYSTEMUSER_ID is not followed by a wasNull check, so a NULL reads as 0.
        contractpricelist.setSystemUserID( rs.getLong( index++ ));
        contractpricelist.setTimestamp( rs.getTimestamp( index++ ));
        contractpricelist.setPriority( rs.getShort( index++ ));
        contractpricelist.setPriceType( rs.getShort( index++ ));

        objectList.add( contractpricelist );

      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      try
      {
        // Closing failures are passed to the handler on their own, after any query failure has
        // already been handled in the catch block.
        DbUtils.close( rs );
        if( stmtLoadAll != null )
          stmtLoadAll.close();
      }
      catch( Exception e )
      {
        ExceptionHandlerServer.handle( e );
      }
    }
    return objectList;
  }

  /**
   * Uses the same row mapping as loadAll, but the filter comes from getSQLWhere(sc) instead of a
   * fixed contract ID. When that returns null, the statement selects every contract price list and
   * nothing is bound.
   */
  @Override
  public ArrayList getCollection( SelectionCriteria sc ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere( sc );

      if( sqlWhere != null )
        sqlStatement = sqlStatement.concat( " AND " + sqlWhere );

      stmt = con.prepareStatement( sqlStatement );
      // doBindVariables runs only when a WHERE fragment was added, because without one the
      // statement has no placeholders to fill.
      if( sqlWhere != null )
        doBindVariables( stmt, sc );

      rs = stmt.executeQuery();
      // getFetchSize only sets the list's starting capacity. It places no limit on the number of
      // rows read.
      al = new ArrayList( rs.getFetchSize() );
      while( rs.next() )
      {
        int index = 1;
        long id = rs.getLong( index++ );
        ContractPriceList contractpricelist = new ContractPriceList( id );

        long contractID = rs.getLong( index++ );
        if( rs.wasNull() )
        {
          contractpricelist.setContract(null);
        }
        else
        {
          contractpricelist.setContract(new Contract( contractID ));
        }

        long generalPriceListID = rs.getLong( index++ );
        if( rs.wasNull() )
        {
          contractpricelist.setGeneralPriceList(null);
        }
        else
        {
          contractpricelist.setGeneralPriceList(new GeneralPriceList( generalPriceListID ));
        }

        contractpricelist.setStartDate( rs.getDate( index++ ));
        contractpricelist.setEndDate( rs.getDate( index++ ));
        contractpricelist.setAgreed( "Y".equals( rs.getString( index++ )));
        contractpricelist.setSystemUserID( rs.getLong( index++ ));
        contractpricelist.setTimestamp( rs.getTimestamp( index++ ));
        contractpricelist.setPriority( rs.getShort( index++ ));
        contractpricelist.setPriceType( rs.getShort( index++ ));

        al.add( contractpricelist );

      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return al;
  }

  /**
   * The parent of a contract price list is its contract. The contract must be set, otherwise this
   * throws a NullPointerException.
   */
  @Override
  protected long getParentID( PersistentObject po )
  {
    ContractPriceList cpl = (ContractPriceList) po;
    return cpl.getContract().getID();
  }

  @Override
  protected String getErrorMessage( PersistentObject po )
  {
    return null;
  }

  /**
   * Does a full load: the row itself plus its general price list through loadDetails.
   */
  @Override
  public void load( ContractPriceList po ) throws ServerArchipelException
  {
    loadContractPriceList( po, true );
  }

  /**
   * Prepares LOAD, fills po through loadInfo and, when loadDetails is true, loads the general
   * price list. A missing ID produces loadInfo's NO_DATA_FOUND SQLException, which reaches
   * ExceptionHandlerServer.handle like any other failure.
   */
  @Override
  public void loadContractPriceList( ContractPriceList po, boolean loadDetails ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement( LOAD );
      loadInfo( stmt, po );

      if( loadDetails )
        loadDetails( po );

    }
    catch( Exception sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close( stmt );
    }
  }

  /**
   * Binds the object's own ID as the only parameter and overwrites every other field from the row.
   * The caller owns and closes stmt; this method closes only the result set.
   */
  @Override
  public void loadInfo( PreparedStatement stmt, ContractPriceList po ) throws Exception
  {
    ResultSet rs = null;
    try
    {
      int index = 1;
      ContractPriceList contractpricelist = po;
      stmt.setLong( index++, contractpricelist.getID() );
      rs = stmt.executeQuery();
      if( rs.next() )
      {
        // Column 1 is the ID, which po already carries, so reading starts at column 2.
        index = 2;
        long contractID = rs.getLong( index++ );
        if( rs.wasNull() )
        {
          contractpricelist.setContract(null);
        }
        else
        {
          contractpricelist.setContract(new Contract( contractID ));
        }

        long generalPriceListID = rs.getLong( index++ );
        if( rs.wasNull() )
        {
          contractpricelist.setGeneralPriceList(null);
        }
        else
        {
          contractpricelist.setGeneralPriceList(new GeneralPriceList( generalPriceListID ));
        }

        contractpricelist.setStartDate( rs.getDate( index++ ));
        contractpricelist.setEndDate( rs.getDate( index++ ));
        contractpricelist.setAgreed( "Y".equals( rs.getString( index++ )));
        contractpricelist.setSystemUserID( rs.getLong( index++ ));
        contractpricelist.setTimestamp( rs.getTimestamp( index++ ));
        contractpricelist.setPriority( rs.getShort( index++ ));
        contractpricelist.setPriceType( rs.getShort( index++ ));

      }
      else
      {
        // A missing row is raised as an SQLException with an empty message and SQL state and with
        // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code. store and createOrStore raise
        // the same kind of exception when an update touches no row.
        throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
      }
    }
    finally
    {
      DbUtils.close( rs );
    }
  }

  /**
   * The row query returns only the general price list's ID. genericLoad fills in the rest,
   * including the price index code that actionsBeforeStore compares. A contract price list without
   * a general price list is left unchanged.
   */
  @Override
  public void loadDetails( ContractPriceList po ) throws ServerArchipelException
  {
    ContractPriceList contractpricelist = po;

    if( contractpricelist.getGeneralPriceList() != null )
    {
      genericLoad( contractpricelist.getGeneralPriceList() );
    }


  }

  /**
   * With the CONTRACTMANAGEMENT module, a new contract price list gets a priority one higher than
   * the highest existing priority among lists with the same contract and price type. Without the
   * module, the caller's priority is kept.
   */
  @Override
  protected void actionsBeforeCreate( ContractPriceList newContractPriceList ) throws ServerArchipelException
  {
    if( AppServer.getInstance().hasModule( "CONTRACTMANAGEMENT" ))
    {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      short priority = 0;

      try
      {
        // max() always returns one row. When the contract has no list of this price type, the
        // value is NULL, getShort reads it as 0, and the new list gets priority 1. Existing
        // priorities 1, 2 and 5 give 6.
        String sqlStatement = " select max(C.PRIORITY)\n"
                + " from CONTRACTPRICELIST C\n"
                + " where C.PRICETYPE = ?\n"
                + " \t\t\tand C.CONTRACT_ID = ?";
        stmt = con.prepareStatement( sqlStatement );

        int index = 1;
        stmt.setInt( index++, newContractPriceList.getPriceType() );
        // The contract must be set before create, because its ID limits which rows the maximum is
        // taken over.
        stmt.setLong( index++, newContractPriceList.getContract().getID() );
        rs = stmt.executeQuery();

        if( rs.next() )
        {
          priority = rs.getShort( 1 );
        }

      }
      catch( Exception e )
      {
        ExceptionHandlerServer.handle( e );
      }
      finally
      {
        DbUtils.close( rs, stmt );
      }

      // The increment runs outside the try, so it runs whatever the query outcome, as long as the
      // handler did not rethrow. It is short arithmetic, so a maximum of 32767 would wrap to
      // -32768.
      newContractPriceList.setPriority( ++priority );
    }
  }

  /**
   * Compares the incoming object with the row still in the database, so it must run before the
   * update is written. The old row is reloaded with details so that its general price list carries
   * the price index code.
   */
  @Override
  protected void actionsBeforeStore( ContractPriceList newContractPriceList ) throws ServerArchipelException
  {
    if( AppServer.getInstance().hasModule( "CONTRACTMANAGEMENT" ))
    {

      // A separate object holds the old state, so loading it does not overwrite the caller's new
      // values.
      ContractPriceList oldContractPriceList = new ContractPriceList( newContractPriceList.getID() );
      loadContractPriceList( oldContractPriceList, true );

      // Reprocess customer price lists when priority, dates or price index changed
      if( oldContractPriceList.getPriority() != newContractPriceList.getPriority() ||
              ABSUtil.compareSQLDates(oldContractPriceList.getStartDate(), newContractPriceList.getStartDate()) != 0 ||
              ABSUtil.compareSQLDates(oldContractPriceList.getEndDate(), newContractPriceList.getEndDate()) != 0 ||
              ( oldContractPriceList.getGeneralPriceList() != null &&
                      newContractPriceList.getGeneralPriceList() != null &&
                      oldContractPriceList.getGeneralPriceList().getPriceIndexCode() != null &&
                      !(oldContractPriceList.getGeneralPriceList().getPriceIndexCode().equals(newContractPriceList.getGeneralPriceList().getPriceIndexCode()))) )
      {
        // The price index branch fires only when both objects have a general price list and the
        // old code is non-null. An old null code changing to a value does not trigger
        // reprocessing, while a value changing to null does. The new object's general price list
        // must carry its price index code, or any set old code counts as changed.
        try
        {
          // Propagation runs before the new row is written and works entirely from the caller's
          // object. Its general price list's ID, price index code and price type all come from
          // there, not from the database.
          processAfterModyfingContractPriceList( newContractPriceList );
        }
        catch( Exception e )
        {
          ExceptionHandlerServer.handle( e );
        }
      }
    }
  }

  /**
   * Binds and executes either the insert (createOperation true) or the update for one contract
   * price list. It returns the new ID on insert and 0 on update. Unlike create and store, it takes
   * the contract from the object and does not null-check the general price list.
   */
  public long createOrStore( PreparedStatement stmt, PersistentObject po, long sysUserID,
          boolean createOperation ) throws Exception
  {
    long id = 0;
    int index = 1;
    ContractPriceList contractpricelist = (ContractPriceList) po;

    if( createOperation )
    {
      try
      {
        // The new ID comes from getTableNextID for CONTRACTPRICELIST and is written into the
        // object before binding, so the caller sees it afterwards. Any failure there becomes an
        // SQLException with the localized msgFail_to_get_nextID text, without the original cause.
        id = getTableNextID( Transaction.getConnection(), "CONTRACTPRICELIST" );
      }
      catch( Exception ex )
      {
        throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ));
      }
      contractpricelist.setID( id );
      // On insert the ID is the first placeholder. On update it is the last one, after PRICETYPE,
      // to match the WHERE clause of getSQLUpdate.
      stmt.setLong( index++, contractpricelist.getID() );
    }

    stmt.setLong( index++, contractpricelist.getContract().getID() );
    stmt.setLong( index++, contractpricelist.getGeneralPriceList().getID() );
    stmt.setDate( index++, contractpricelist.getStartDate() );
    stmt.setDate( index++, contractpricelist.getEndDate() );
    stmt.setString( index++, contractpricelist.isAgreed() ? "Y" : "N" );
    stmt.setLong( index++, sysUserID );
    // The stored timestamp is the server clock at bind time, not the object's timestamp. The same
    // holds in create and store.
    stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ));
    stmt.setInt( index++, contractpricelist.getPriority() );
    stmt.setInt( index++, contractpricelist.getPriceType() );

    if( !createOperation )
      stmt.setLong( index++, po.getID() );

    int rows = stmt.executeUpdate();

    // An update that changes zero rows means the ID no longer exists, and it is raised as
    // NO_DATA_FOUND. Inserts are not checked.
    if( !createOperation && rows == 0 )
      throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
    return id;

  }

  /**
   * Runs after the row exists and the object carries its ID. With the CONTRACTMANAGEMENT module,
   * it fans the new list out to per-customer price lists and, for price type 10, to special
   * charges.
   */
  @Override
  protected void actionsAfterCreate( ContractPriceList cpl ) throws ServerArchipelException
  {
    if( AppServer.getInstance().hasModule( "CONTRACTMANAGEMENT" ))
    {
      try
      {
        // Any exception, checked or not, is passed to the handler instead of propagating directly.
        processAfterAddingANewContractPriceList( cpl );
      }
      catch( Exception e )
      {
        ExceptionHandlerServer.handle( e );
      }
    }
  }

  /**
   * Inserts one row, bound in the column order of getSQLInsert. The contract ID comes from
   * parentID rather than from the object's contract, and a missing general price list is written
   * as a NUMERIC NULL.
   */
  @Override
  protected long create( PreparedStatement stmt, long parentID, ContractPriceList po, long sysUserID ) throws Exception
  {
    long id = 0;
    int index = 1;
    ContractPriceList contractpricelist = po;

    try
    {
      id = getTableNextID( Transaction.getConnection(), "CONTRACTPRICELIST" );
    }
    catch( Exception ex )
    {
      throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ));
    }

    contractpricelist.setID( id );
    // The ID is bound directly at position 1 and index is then advanced by hand, so index is 2
    // when parentID is bound.
    stmt.setLong( 1, contractpricelist.getID() );
    index++;
    stmt.setLong( index++, parentID );
    if( contractpricelist.getGeneralPriceList() != null )
    {
      stmt.setLong( index++, contractpricelist.getGeneralPriceList().getID() );
    }
    else
    {
      stmt.setNull( index++, Types.NUMERIC );
    }
    stmt.setDate( index++, contractpricelist.getStartDate() );
    stmt.setDate( index++, contractpricelist.getEndDate() );
    stmt.setString( index++, contractpricelist.isAgreed() ? "Y" : "N" );
    stmt.setLong( index++, sysUserID );
    stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ));
    stmt.setInt( index++, contractpricelist.getPriority() );
    stmt.setInt( index++, contractpricelist.getPriceType() );
    // The insert's row count is not checked; a failed insert surfaces as the SQLException thrown
    // by executeUpdate.
    stmt.executeUpdate();

    return id;
  }

  /**
   * Binds the update in getSQLUpdate order: nine column values starting with parentID as
   * CONTRACT_ID, then the object's ID as parameter 10 for the WHERE clause.
   */
  @Override
  protected void store( PreparedStatement stmt, long parentID, ContractPriceList po, long sysUserID ) throws Exception
  {
    int index = 1;
    ContractPriceList contractpricelist = po;

    stmt.setLong( index++, parentID );
    if( contractpricelist.getGeneralPriceList() != null )
    {
      stmt.setLong( index++, contractpricelist.getGeneralPriceList().getID() );
    }
    else
    {
      stmt.setNull( index++, Types.NUMERIC );
    }
    stmt.setDate( index++, contractpricelist.getStartDate() );
    stmt.setDate( index++, contractpricelist.getEndDate() );
    stmt.setString( index++, contractpricelist.isAgreed() ? "Y" : "N" );
    stmt.setLong( index++, sysUserID );
    stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ));
    stmt.setInt( index++, contractpricelist.getPriority() );
    stmt.setInt( index++, contractpricelist.getPriceType() );
    stmt.setLong( index++, po.getID() );
    int rows = stmt.executeUpdate();
    // No updated row means the ID is gone. This is reported with the same NO_DATA_FOUND code that
    // loadInfo uses.
    if( rows == 0 )
      throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );

  }

  /**
   * The 0=0 predicate lets loadAll and getCollection always append further conditions with AND.
   * The column order here is the order the row mappers in loadAll, getCollection and loadInfo
   * read.
   */
  private static String getSQLSelectAll()
  {
    String sql = "select CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE from CONTRACTPRICELIST where " +
            "0=0";
    return sql;
  }

  /**
   * Uses the same column list as getSQLSelectAll, restricted to one ID. loadInfo binds that ID and
   * skips column 1 when reading.
   */
  private static String getSQLSelectOneRecord()
  {
    String sql = "select CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE from CONTRACTPRICELIST " +
            "where CONTRACTPRICELIST_ID = ?";
    return sql;
  }

  /**
   * getParams(10) supplies the value list for the ten columns named here. create and createOrStore
   * bind ten values in this order.
   */
  private static String getSQLInsert()
  {
    String sql = "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, " +
            "STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE" +
            " ) values ( " + getParams( 10 ) + " )";
    return sql;
  }

  /**
   * Ten placeholders: nine SET columns followed by the ID in the WHERE clause.
   */
  private static String getSQLUpdate()
  {
    String sql = "update CONTRACTPRICELIST set CONTRACT_ID = ?, GENERALPRICELIST_ID = ?, STARTDATE = ?, " +
            "ENDDATE = ?, AGREED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRIORITY = ?, PRICETYPE = ?  where CONTRACTPRICELIST_ID = ? ";
    return sql;
  }

  private static String getSQLDelete()
  {
    String sql = "delete from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? ";
    return sql;
  }

  /**
   * FOR UPDATE locks the row for the current transaction while returning who last wrote it and
   * when.
   */
  private static String getLockAndGetUpdateInfo()
  {
    String sql = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? for " +
            "update ";
    return sql;
  }

  /**
   * Lists every contract price list that uses the given general price list, ordered by contract
   * code. Each entry carries its contract, its optional customer and its contract type, filled in
   * from the join. Priority, price type and the general price list reference are not read.
   */
  @Override
  public ArrayList getAllContractPriceLists( long generalPriceListID ) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
      // contract is outer-joined to customer_link, so contracts without a customer still appear,
      // with a NULL link and a NULL customer number.
      String sqlStatement = "select cpl.contractpricelist_id, cpl.startdate, cpl.enddate, cpl.agreed, cpl.systemuser_id, cpl.timestamp, \n"
              + "        cpl.contract_id, c.code, c.description, \n"
              + "        c.customer_link_id, cust.customernumber, \n"
              + "        c.owner, c.signdate, c.startdate, c.enddate, c.terminationdate, \n"
              + "        c.contracttype_id, ct.code, ct.description \n"
              + " from contractpricelist cpl, contract c left outer join customer_link cust \n"
              + "                                        on c.customer_link_id = cust.customer_link_id \n"
              + "      , contracttype ct \n"
              + " where cpl.generalpricelist_id = ? \n"
              + "       and cpl.contract_id = c.contract_id \n"
              + "       and c.contracttype_id = ct.contracttype_id \n"
              + " order by c.code ";

      stmt = con.prepareStatement( sqlStatement );
      int idx = 1;
      stmt.setLong( idx++, generalPriceListID );
      rs = stmt.executeQuery();
      al = new ArrayList( rs.getFetchSize() );
      ContractPriceList contractpricelist = null;
      long id = -1;
      while( rs.next() )
      {
        idx = 1;
        contractpricelist = new ContractPriceList( rs.getLong( idx++ ) );
        contractpricelist.setStartDate( rs.getDate( idx++ ) );
        contractpricelist.setEndDate( rs.getDate( idx++ ) );
        contractpricelist.setAgreed( "Y".equals( rs.getString( idx++ ) ) );
        contractpricelist.setSystemUserID( rs.getLong( idx++ ) );
        contractpricelist.setTimestamp( rs.getTimestamp( idx++ ) );

        contractpricelist.setContract( new Contract( rs.getLong( idx++ ) ) );
        contractpricelist.getContract().setCode( rs.getString( idx++ ) );
        contractpricelist.getContract().setDescription( rs.getString( idx++ ) );

        id = rs.getLong( idx++ );
        // When the link ID is NULL, the customer number column is skipped by advancing idx without
        // reading it. Without that step, every later column would be read one position off.
        if( rs.wasNull() )
        {
          contractpricelist.getContract().setCustomer( null );
          idx++;
        }
        else
        {
          contractpricelist.getContract().setCustomer( new Customer( id ) );
          contractpricelist.getContract().getCustomer().setNumber( rs.getLong( idx++ ) );
        }

        contractpricelist.getContract().setOwner( rs.getString( idx++ ) );
        contractpricelist.getContract().setSignDate( rs.getDate( idx++ ) );
        contractpricelist.getContract().setStartDate( rs.getDate( idx++ ) );
        contractpricelist.getContract().setEndDate( rs.getDate( idx++ ) );
        contractpricelist.getContract().setTerminationDate( rs.getDate( idx++ ) );

        contractpricelist.getContract().setContractType( new ContractType( rs.getLong( idx++ ) ) );
        contractpricelist.getContract().getContractType().setCode( rs.getString( idx++ ) );
        contractpricelist.getContract().getContractType().setDescription( rs.getString( idx++ ) );

        al.add( contractpricelist );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return al;
  }

  /**
   * Returns true when the customer is on a contract with a contract price list pointing at an
   * active general price list whose wash, rent or sales prices include the product. Both the
   * contract customer and that contract price list must end after today.
   */
  @Override
  public boolean isProductDefinedInCustomerContract( long productID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;

    Date today = new Date(System.currentTimeMillis());

    try
    {
      // The inline view unions the IDs of active general price lists that price the product in any
      // of the three price tables. union all can repeat an ID; that only repeats result rows, and
      // one row is enough.
      stmt = con.prepareStatement("select cc.contract_id \n" +
                                  "from contractcustomer cc, contractpricelist cpl, \n" +
                                  "      (select gp.generalpricelist_id\n" +
                                  "        from generalpricelist gp, generalwashprice w\n" +
                                  "        where gp.generalpricelist_id = w.generalpricelist_id and\n" +
                                  "              gp.active = 'Y' and\n" +
                                  "              w.product_id = ?\n" +
                                  "        union all\n" +
                                  "        select gp.generalpricelist_id\n" +
                                  "        from generalpricelist gp, generalrentprice r\n" +
                                  "        where gp.generalpricelist_id = r.generalpricelist_id and\n" +
                                  "              gp.active = 'Y' and\n" +
                                  "              r.product_id = ?\n" +
                                  "        union all\n" +
                                  "        select gp.generalpricelist_id\n" +
                                  "        from generalpricelist gp, generalsalesprice s\n" +
                                  "        where gp.generalpricelist_id = s.generalpricelist_id and\n" +
                                  "              gp.active = 'Y' and\n" +
                                  "              s.product_id = ?) gpl \n" +
                                  "where cc.customer_link_id = ? and\n" +
                                  "      cc.contract_id = cpl.contract_id and\n" +
                                  "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
                                  "      cc.enddate > ? and\n" +
                                  "      cpl.enddate > ?");
      stmt.setLong(1, productID);
      stmt.setLong(2, productID);
      stmt.setLong(3, productID);
      stmt.setLong(4, customerID);
      stmt.setDate(5, today);
      // Both end dates must be strictly after today, so a contract customer or contract price list
      // ending today no longer counts.
      stmt.setDate(6, today);
      rs = stmt.executeQuery();
      if( rs.next() )
      {
        result = true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Returns contract price lists, not contract customers. They are the lists of the contract whose
   * end date is on or after the given end, converted from a long by ABSUtil.fromLongToDate. Only
   * ID, start date, general price list ID, priority and price type are filled.
   */
  @Override
  public ArrayList<ContractPriceList> getActiveContractCustomerForContractID( long contractID, long contractEndDateLong ) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContractPriceList> contractCustomers = new ArrayList<ContractPriceList>();
    try
    {
      String sqlStatement = "\tselect cpl.contractpricelist_id, cpl.startdate, cpl.generalpricelist_id, cpl.priority, cpl.pricetype"
              + "    from contractpricelist cpl"
              + "   where cpl.contract_id = ?"
              + "     and cpl.enddate >= ?";

      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, contractID );
      // The comparison is inclusive, so a list ending exactly on the given date is included.
      // Extension and termination both use this to find the lists that reach the current contract
      // end.
      stmt.setDate( 2, ABSUtil.fromLongToDate( contractEndDateLong ) );
      rs = stmt.executeQuery();

      while( rs.next() )
      {
        int index = 1;
        ContractPriceList cpl = new ContractPriceList( rs.getLong( index++ ) );
        cpl.setStartDate( rs.getDate( index++ ) );
        cpl.setGeneralPriceList( new GeneralPriceList( rs.getLong( index++ ) ) );
        cpl.setPriority( rs.getShort( index++ ) );
        cpl.setPriceType( rs.getShort( index++ ) );
        contractCustomers.add( cpl );
      }

      return contractCustomers;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    // Reached only when the handler returns after an exception; the normal path returns from
    // inside the try.
    return null;
  }

  /**
   * Extends the contract price lists that reach the old contract end (contractEndDateLong) to
   * newEndDateLong. It then extends the per-customer price lists of every contract customer tied
   * to that old end date.
   */
  @Override
  public void updateContractPriceListsForExtendedContract( Contract contract, long contractEndDateLong, long newEndDateLong ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    {
      Date newEndDate = ABSUtil.fromLongToDate( newEndDateLong );

      ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID( contract.getID(), contractEndDateLong );
      // The "enddate < ?" guard means the update can only move an end date later. The same value
      // is bound to SET and WHERE, so a list already ending on or after the target is left
      // unchanged.
      sqlStatement = "\tupdate contractpricelist cpl "
              + " \tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? "
              + " where cpl.enddate < ? and cpl.contractpricelist_id = ? ";

      stmt = con.prepareStatement( sqlStatement );
      for( ContractPriceList cpl : contractPriceLists )
      {
        int index = 1;
        // The target is the new end date, or the list's start date when the new end would fall
        // before it, so no list ends before it starts. Start day 10 with new end day 60 gives day
        // 60; start day 70 with new end day 60 gives day 70.
        stmt.setDate( index++, ABSUtil.compareSQLDates( newEndDate, cpl.getStartDate() ) >= 0 ? newEndDate : cpl.getStartDate() );
        // The session user and the current time are recorded on each changed row.
        stmt.setLong( index++, getSession().getSysUserProfile().getID() );
        stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
        stmt.setDate( index++, ABSUtil.compareSQLDates( newEndDate, cpl.getStartDate() ) >= 0 ? newEndDate : cpl.getStartDate() );
        stmt.setLong( index++, cpl.getID() );
        // The update count is ignored, so a list the guard left unchanged still goes through the
        // customer step that follows.
        stmt.executeUpdate();

        // Contract customers are looked up by the old end date, and the lookup is repeated for
        // every contract price list. Each of their per-customer price lists for this contract
        // price list is then extended to newEndDateLong.
        ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndEndDate( contract.getID(), contractEndDateLong );
        for( ContractCustomer cc : contractCustomers )
        {
          ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract( contract, cpl, cc );
          for( PriceListPerCustomer priceListPerCustomer : priceListPerCustomers )
          {
            pdPriceListPerCustomer.updatePriceListsPerCustomersForExtendedContract( priceListPerCustomer, newEndDateLong );
          }
        }
      }
    }
    catch( SQLException e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      try
      {
        DbUtils.close( stmt );
      }
      catch( Exception e )
      {
        ExceptionHandlerServer.handle( e );
      }
    }
  }

  /**
   * Shortens the contract price lists that reach the old contract end back to the termination
   * date. It optionally terminates per-customer price lists, and it always updates the contract's
   * purchase orders and their customers for the termination date.
   */
  @Override
  public void updateContractPriceListsForTerminatedContract( Contract contract, long contractEndDateLong, long newTerminationDateLong, boolean shouldTerminateComponents ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    {
      Date newTerminationDate = ABSUtil.fromLongToDate( newTerminationDateLong );

      ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID( contract.getID(), contractEndDateLong );
      // The "enddate > ?" guard compares with the termination date itself, so only lists ending
      // after termination change, and the update never lengthens a list.
      sqlStatement = "\tupdate contractpricelist cpl "
              + " \tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? "
              + " where cpl.enddate > ? and cpl.contractpricelist_id = ? ";

      stmt = con.prepareStatement( sqlStatement );
      for( ContractPriceList cpl : contractPriceLists )
      {
        int index = 1;
        // The new end is the termination date, or the start date when termination falls before the
        // start. Start day 10, end day 90 and termination day 40 give day 40. Start day 50 with
        // termination day 40 gives day 50, and the guard (90 > 40) still lets the update through.
        stmt.setDate( index++, ABSUtil.compareSQLDates( newTerminationDate, cpl.getStartDate() ) >= 0 ? newTerminationDate : cpl.getStartDate() );
        stmt.setLong( index++, getSession().getSysUserProfile().getID() );
        stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
        stmt.setDate( index++, newTerminationDate );
        stmt.setLong( index++, cpl.getID() );
        stmt.executeUpdate();

        // With shouldTerminateComponents false, per-customer price lists keep their dates; the
        // purchase orders that follow are updated either way.
        if( shouldTerminateComponents )
        {
          // Contract customers are found here by the termination date, while the extension path
          // looks them up by the old end date.
          ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndTerminationDate( contract.getID(), newTerminationDateLong );
          for( ContractCustomer cc : contractCustomers )
          {
            ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract( contract, cpl, cc, true );
            for( PriceListPerCustomer priceListPerCustomer : priceListPerCustomers )
            {
              pdPriceListPerCustomer.updatePriceListsPerCustomersForTerminatedContract( priceListPerCustomer, newTerminationDateLong );
            }
          }
        }

        // The purchase order lookup and its updates sit inside the loop, so they run once per
        // contract price list with the same arguments.
        ArrayList<ContractPurchaseOrder> contractPurchaseOrders = pdContractPurchaseOrder.getContractPurchaseOrderForContractIDAndTerminationDate( contract.getID(), newTerminationDateLong );
        for( ContractPurchaseOrder cpo : contractPurchaseOrders )
        {
          pdContractPurchaseOrder.updateContractPurchaseOrderForTerminatedContract( cpo, newTerminationDateLong );
          // Each purchase order's customers are updated after the order itself.
          ArrayList<ContractPOCustomer> contractPOCustomers = pdContractPOCustomer.getContractPOCustomerForContractPurchaseOrderID( cpo.getID() );
          for( ContractPOCustomer contractPOCustomer : contractPOCustomers )
          {
            pdContractPOCustomer.updateContractPOCustomerForTerminatedContract( contractPOCustomer, newTerminationDateLong );
          }
        }
      }

    }
    catch( SQLException e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      try
      {
        DbUtils.close( stmt );
      }
      catch( Exception e )
      {
        ExceptionHandlerServer.handle( e );
      }
    }
  }

  /**
   * Returns the contract price lists of the contract whose period overlaps the given contract
   * period. Each one carries its general price list header, filled in from the join.
   */
  @Override
  public ArrayList<ContractPriceList> getAvailableContractPriceLists( long contractID, Date contractStartDate, Date contractEndDate ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContractPriceList> contractPriceLists = new ArrayList<ContractPriceList>();

    try
    {
      String sqlStatement = "select cpl.contractpricelist_id, cpl.generalpricelist_id, cpl.startdate, cpl.enddate, cpl.priority, gpl.pricetype, "
              + "          GPL.PRICETYPE, GPL.CODE, GPL.DESCRIPTION, "
              + "        GPL.ACTIVE, GPL.AUTOPRICEUPDATE, "
              + "        GPL.PRICEINDEXCODE, GPL.CURRENCY_ID, GPL.SYSTEMUSER_ID, GPL.TIMESTAMP, "
              + "        GPL.USAGE, GPL.USERGROUP_ID, GPL.AUTHORISED_ID, GPL.AUTHORISEDTIMESTAMP, CPL.AGREED "
              + " from contractpricelist cpl, generalpricelist gpl "
              + " where cpl.generalpricelist_id = gpl.generalpricelist_id "
              + " \tand cpl.contract_id = ? "
              + " \tand cpl.startdate < ? "
              + " \tand cpl.enddate > ? ";

      // Overlap is strict at both ends: the list must start before the contract ends and end after
      // it starts. For a contract from day 10 to day 40, a list from day 40 to day 60 is excluded
      // and one from day 39 to day 60 is included.
      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, contractID );
      stmt.setDate( index++, contractEndDate );
      stmt.setDate( index++, contractStartDate );
      rs = stmt.executeQuery();

      while( rs.next() )
      {
        int idx = 1;
        ContractPriceList cpl = new ContractPriceList( rs.getLong( idx++ ) );
        cpl.setGeneralPriceList( new GeneralPriceList( rs.getLong( idx++ ) ) );
        cpl.setStartDate( rs.getDate( idx++ ) );
        cpl.setEndDate( rs.getDate( idx++ ) );
        cpl.setPriority( rs.getShort( idx++ ) );
        cpl.setPriceType( rs.getShort( idx++ ) );

        cpl.getGeneralPriceList().setPriceType( rs.getShort( idx++ ) );
        cpl.getGeneralPriceList().setCode( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setDescription( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setActive( rs.getString( idx++ ).equals( "Y" ) );
        cpl.getGeneralPriceList().setAutoPriceUpdate( rs.getString( idx++ ).equals( "Y" ) );
        cpl.getGeneralPriceList().setPriceIndexCode( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setCurrency( new Currency( rs.getLong( idx++ ) ) );
        cpl.getGeneralPriceList().setSystemUserID( rs.getLong( idx++ ) );
        cpl.getGeneralPriceList().setTimestamp( rs.getTimestamp( idx++ ) );
        cpl.getGeneralPriceList().setUsage( rs.getInt( idx++ ) );

        // A NULL user group or authorised user leaves that field unset on the general price list.
        long id = rs.getLong( idx++ );
        if( !rs.wasNull() )
        {
          cpl.getGeneralPriceList().setUserGroup( new UserGroup( id ) );
        }

        id = rs.getLong( idx++ );
        if( !rs.wasNull() )
        {
          cpl.getGeneralPriceList().setAuthorisedUser( new SysUserProfile( id ) );
        }

        cpl.getGeneralPriceList().setAuthorisedTimestamp( rs.getTimestamp( idx++ ) );

        cpl.setAgreed( rs.getString( idx++ ).equals( "Y" ) );

        contractPriceLists.add( cpl );
      }

      return contractPriceLists;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    // Reached only after a handled exception; the normal path returns the filled list from inside
    // the try.
    return null;
  }

  /**
   * For each contract customer returned for the new list's ID, creates a per-customer price list
   * covering the overlap of the customer's period and the list's period. When the general price
   * list has price type 10, it also creates a customer special charge for each special charge ID
   * found for that list, end date and customer.
   */
  public void processAfterAddingANewContractPriceList( ContractPriceList cpl ) throws Exception
  {
    ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing( cpl.getID() );
    for( ContractCustomer cc : contractCustomers )
    {
      PriceListPerCustomer plc = getPriceListPerCustomer( cpl, cc );
      genericCreate( plc );

      // The price type is read from the in-memory general price list, not the database, so the
      // caller's object must have it set.
      if( cpl.getGeneralPriceList().getPriceType() == 10 )
      {
        // The special charge lookup uses the per-customer list's inactive date, as computed by
        // getPriceListPerCustomer.
        ArrayList<Long> specialChargesIDs = pdSpecialCharge.getAllSpecialChargeIDForProcessing( cpl.getGeneralPriceList().getID(), plc.getDateInactive(), cc.getCustomerID() );
        for( Long id : specialChargesIDs )
        {
          genericCreate( getCustomerSpecialCharge( cc.getCustomerID(), id ) );
        }
      }
    }
  }

  /**
   * Re-applies a changed contract price list to each existing per-customer price list found for
   * its general price list and each contract customer. It copies priority and price index code and
   * clamps the dates, then stores each record.
   */
  public void processAfterModyfingContractPriceList( ContractPriceList cpl ) throws Exception
  {
    ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing( cpl.getID() );
    for( ContractCustomer cc : contractCustomers )
    {
      ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getPriceListPerCustomerForProcessing( cpl.getGeneralPriceList().getID(), cc.getCustomerID() );
      for( PriceListPerCustomer plc : priceListPerCustomers )
      {
        plc.setPriority( cpl.getPriority() );
        plc.setPriceIndexCode( cpl.getGeneralPriceList().getPriceIndexCode() );
        // Clamping only narrows. The active date becomes the later of its current value and the
        // list's start, and the inactive date the earlier of its current value and the list's end.
        // A customer list from day 10 to day 50 with the list changed to day 20 to day 40 becomes
        // day 20 to day 40; widening the list back to day 5 to day 60 leaves it at day 20 to day
        // 40.
        plc.setDateActive( ABSUtil.getMaxDate( plc.getDateActive(), cpl.getStartDate() ) );
        plc.setDateInactive( ABSUtil.getMinDate( plc.getDateInactive(), cpl.getEndDate() ) );
        plc.setGeneralPriceList( cpl.getGeneralPriceList() );
        plc.setCustomer( new Customer( cc.getCustomerID() ) );
        genericStore( plc );

        // For price type 10, when the contract price list ends today or earlier, the customer's
        // special charges for that general price list are removed, once for each matching
        // per-customer list.
        if( cpl.getGeneralPriceList().getPriceType() == 10 &&
                ABSUtil.compareSQLDates( cpl.getEndDate(), new Date( System.currentTimeMillis() ) ) <= 0 )
        {
          pdCustomerSpecialCharge.removeCustomerSpecialChargeForProcessing( cc.getCustomerID(), cpl.getGeneralPriceList().getID() );
        }
      }
    }
  }

  /**
   * Builds, without saving, a per-customer price list for the intersection of the contract
   * customer's period and the contract price list's period. Customer day 1 to day 100 and list day
   * 20 to day 200 give day 20 to day 100.
   */
  public PriceListPerCustomer getPriceListPerCustomer( ContractPriceList cpl, ContractCustomer contractCustomer ) throws Exception
  {
    PriceListPerCustomer plc = new PriceListPerCustomer();
    plc.setCustomer( new Customer( contractCustomer.getCustomerID() ) );
    // The price type comes from the general price list, narrowed to short, not from the contract
    // price list's own price type.
    plc.setPriceType( (short) cpl.getGeneralPriceList().getPriceType() );
    plc.setGeneralPriceList( cpl.getGeneralPriceList() );
    plc.setDateActive( ABSUtil.getMaxDate( contractCustomer.getStartDate(), cpl.getStartDate() ) );
    plc.setDateInactive( ABSUtil.getMinDate( contractCustomer.getEndDate(), cpl.getEndDate() ) );
    plc.setPriority( cpl.getPriority() );
    plc.setPriceIndexCode( cpl.getGeneralPriceList().getPriceIndexCode() );
    return plc;
  }

  /**
   * Builds an unsaved customer special charge whose ID is the special charge ID and whose customer
   * is a reference with only its ID set. processAfterAddingANewContractPriceList persists it
   * through genericCreate.
   */
  public CustomerSpecialCharge getCustomerSpecialCharge( long customerID, long specialChargeID )
  {
    CustomerSpecialCharge csc = new CustomerSpecialCharge();
    csc.setID( specialChargeID );
    csc.setCustomer( new Customer( customerID ) );
    return csc;
  }

  /**
   * Finds the agreed contract price list of the contract that is current today, whose general
   * price list has the given price type and the same code as the contract. When checkOnlyActiveGPL
   * is set, that general price list must also be active. Returns null when nothing matches.
   */
  @Override
  public ContractPriceList getGeneralPriceListForContract( int priceType, Contract contract, boolean checkOnlyActiveGPL ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractPriceList cpl = null;

    try
    {
      // GPL.CODE = C.CODE ties the match to a general price list carrying the contract's code,
      // like those created by createOrUpdateGeneralBgProtectionPriceListForContract.
      String sqlStatement = "select CPL.CONTRACTPRICELIST_ID, \n"
              + "       CPL.GENERALPRICELIST_ID, \n"
              + "       GPL.CODE, \n"
              + "       GPL.DESCRIPTION, \n"
              + "       GPL.ACTIVE, \n"
              + "       CPL.STARTDATE, \n"
              + "       CPL.ENDDATE, \n"
              + "       CPL.PRIORITY, \n"
              + "       CPL.PRICETYPE \n"
              + "  from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C \n"
              + " where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n"
              + "   and CPL.CONTRACT_ID = C.CONTRACT_ID \n"
              + "   and GPL.CODE = C.CODE \n"
              + "   and C.CONTRACT_ID = ? \n"
              + "   and CPL.AGREED = ? \n"
              + "   and CPL.STARTDATE <= ? \n"
              + "   and CPL.ENDDATE >= ? \n"
              + "   and GPL.PRICETYPE = ? \n"
              + (checkOnlyActiveGPL ? "   and GPL.ACTIVE = ? " : "");

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, contract.getID() );
      stmt.setString( index++, "Y" );
      // Today is bound for both date bounds, so a list that starts or ends today counts as
      // current.
      stmt.setDate( index++, new Date( System.currentTimeMillis() ) );
      stmt.setDate( index++, new Date( System.currentTimeMillis() ) );
      stmt.setInt( index++, priceType );
      // The active placeholder exists only when checkOnlyActiveGPL added it, so its binding
      // depends on the same flag to keep placeholders and bindings equal in number.
      if( checkOnlyActiveGPL )
      {
        stmt.setString( index++, "Y" );
      }
      rs = stmt.executeQuery();

      // Only the first row is used; with several matches, which one is chosen depends on the
      // database's row order.
      if( rs.next() )
      {
        int idx = 1;
        cpl = new ContractPriceList( rs.getLong( idx++ ) );
        cpl.setGeneralPriceList( new GeneralPriceList( rs.getLong( idx++ ) ) );
        cpl.getGeneralPriceList().setCode( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setDescription( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setActive( "Y".equals( rs.getString( idx++ ) ) );
        cpl.setStartDate( rs.getDate( idx++ ) );
        cpl.setEndDate( rs.getDate( idx++ ) );
        cpl.setPriority( rs.getShort( idx++ ) );
        cpl.setPriceType( rs.getShort( idx++ ) );
        // The general price list's price type is taken from the argument, which the query already
        // required it to equal.
        cpl.getGeneralPriceList().setPriceType( priceType );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return cpl;
  }

  /**
   * Makes sure the contract has a current price list of this type that holds the given bg
   * protection prices. An existing matching contract price list just gets its prices stored.
   * Otherwise a general price list is reused or created, and a new contract price list covering
   * the whole contract period is created for it. Returns that contract price list, or null if any
   * step throws.
   */
  @Override
  public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract( int priceType, Contract contract, ArrayList<GeneralBgProtectionPrice> prices, List<GeneralPriceList> contractPriceLists ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractPriceList cpl = null;
    GeneralPriceList generalpricelist = null;

    try
    {
      // A match must be agreed, its general price list active, and its price type equal to
      // priceType. It must start between the contract start and today and end between today and
      // the contract end, all bounds inclusive.
      String sqlStatement = "SELECT CPL.CONTRACTPRICELIST_ID,\n"
              + "       CPL.GENERALPRICELIST_ID,\n"
              + "       GPL.CODE,\n"
              + "       GPL.DESCRIPTION,\n"
              + "       CPL.STARTDATE,\n"
              + "       CPL.ENDDATE,\n"
              + "       CPL.PRIORITY,\n"
              + "       CPL.PRICETYPE\n"
              + "  FROM CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C "
              + "WHERE CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "
              + "AND CPL.CONTRACT_ID = C.CONTRACT_ID "
              + "AND C.CONTRACT_ID = ?  "
              + "AND CPL.AGREED = 'Y' "
              + "AND CPL.STARTDATE >= ? "
              + "AND CPL.STARTDATE <= ?  "
              + "AND CPL.ENDDATE >=? "
              + "AND CPL.ENDDATE <= ? "
              + "AND CPL.PRICETYPE = ? "
              + "AND GPL.ACTIVE = 'Y'";

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, contract.getID() );
      stmt.setDate( index++, contract.getStartDate() );
      stmt.setDate( index++, new Date( System.currentTimeMillis() ) );
      stmt.setDate( index++, new Date( System.currentTimeMillis() ) );
      stmt.setDate( index++, contract.getEndDate() );
      stmt.setInt( index++, priceType );
      rs = stmt.executeQuery();

      if( rs.next() )
      {
        int idx = 1;
        cpl = new ContractPriceList( rs.getLong( idx++ ) );
        cpl.setGeneralPriceList( new GeneralPriceList( rs.getLong( idx++ ) ) );
        cpl.getGeneralPriceList().setCode( rs.getString( idx++ ) );
        cpl.getGeneralPriceList().setDescription( rs.getString( idx++ ) );
        cpl.setStartDate( rs.getDate( idx++ ) );
        cpl.setEndDate( rs.getDate( idx++ ) );
        cpl.setPriority( rs.getShort( idx++ ) );
        cpl.setPriceType( rs.getShort( idx++ ) );
        cpl.getGeneralPriceList().setPriceType( priceType );
        cpl.getGeneralPriceList().setPriceLines( prices );

        // genericStoreAll writes the price lines under the found general price list's ID; the
        // contract price list row itself is not changed.
        genericStoreAll( cpl.getGeneralPriceList().getID(), prices );
      }
      else // no current contract price list: reuse a price list of type 9 from the given list, otherwise create a new one
      {
        // Reuse looks only at the caller's list and takes the first entry whose price type is 9,
        // independent of the priceType argument. A null list skips reuse.
        if ( contractPriceLists != null )
        {
          generalpricelist =
            contractPriceLists.stream().filter(gpl -> gpl.getPriceType() == 9)
                                      .findFirst()
                                      .orElse( null );
        }
        long gplID;
        // A new general price list takes the contract's code and description. That is what lets
        // getGeneralPriceListForContract match it later through GPL.CODE = C.CODE.
        if ( generalpricelist == null )
        {
          generalpricelist = new GeneralPriceList();
          generalpricelist.setPriceType( priceType );
          generalpricelist.setCode( contract.getCode() );
          generalpricelist.setDescription( contract.getDescription() );
          generalpricelist.setActive(true);
          generalpricelist.setAutoPriceUpdate(true);
          generalpricelist.setPriceIndexCode( null );
          generalpricelist.setCurrency( contract.getCurrency() );
          generalpricelist.setSystemUserID( getSysUserID() );
          generalpricelist.setTimestamp( new Timestamp( System.currentTimeMillis() ) );
          generalpricelist.setUsage( 1 );
          generalpricelist.setUserGroup( contract.getUserGroup() );
          generalpricelist.setDefaultPriceList( true );

          // genericCreate returns the new ID, which is used to store the prices; a reused list
          // contributes its existing ID instead.
          gplID = genericCreate( generalpricelist );
        }
        else
        {
          gplID = generalpricelist.getID();
        }
        // Prices are stored before the contract price list that refers to their general price list
        // is created.
        genericStoreAll( gplID, prices );

        // The new contract price list spans the contract's start and end dates and is created as
        // agreed; its priority is not set here.
        cpl = new ContractPriceList();
        cpl.setContract( contract );
        cpl.setGeneralPriceList( generalpricelist );
        cpl.setStartDate( contract.getStartDate() );
        cpl.setEndDate( contract.getEndDate() );
        cpl.setAgreed( true );
        cpl.setSystemUserID( getSysUserID() );
        cpl.setTimestamp( new Timestamp( System.currentTimeMillis() ) );
        cpl.setPriceType( (short) priceType);

        create( cpl );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      // Any failure, including one inside create, makes the method return null; the finally block
      // still closes the statement.
      return null;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return cpl;
  }

  /**
   * Returns false when at least one contract price list of the contract, of one of the given price
   * types, has no per-customer price list row for the customer on the same general price list.
   * Returns true otherwise.
   */
  @Override
  public boolean hasCustomerAllPriceListsFromContract( List<Integer> priceTypeList, long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String list = argumentsListForPriceType( priceTypeList );

      // The NOT EXISTS subquery's customer placeholder comes first in the text, so customerID is
      // bound before contractID, followed by one price type for each IN placeholder.
      String sqlStatement = "select 1 \n"
              + " from CONTRACTPRICELIST CPL \n"
              + "\twhere not exists (select 1 \n"
              + " from PRICELISTPERCUSTOMER PL \n"
              + "   where PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID \n"
              + "   and PL.CUSTOMER_ID = ?) \n"
              + "   and CPL.CONTRACT_ID = ? \n"
              + "   and CPL.PRICETYPE in ( " + list + " ) \n";

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractID );
      // Price types are bound in list order, matching the placeholders argumentsListForPriceType
      // generated from the same list.
      for( Integer priceType : priceTypeList )
      {
        stmt.setInt( index++, priceType );
      }

      rs = stmt.executeQuery();

      // Any returned row is a contract list the customer lacks, so the answer is false.
      if( rs.next() )
      {
        return false;
      }

      return true;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    // Reached only after a handled exception, and it reports true, the same answer as when nothing
    // is missing.
    return true;
  }

  /**
   * Runs the same check as hasCustomerAllPriceListsFromContract, but over the contract's discount
   * lists and the customer's discount lists, joined on GENERALDISCOUNTLIST_ID.
   */
  @Override
  public boolean hasCustomerAllDiscountListsFromContract( List<Integer> priceTypeList, long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String list = argumentsListForPriceType( priceTypeList );

      String sqlStatement = " select 1 \n"
              + " from CONTRACTDISCOUNTLIST CDL \n"
              + " where not exists \n"
              + " (select 1 \n"
              + "        from DISCOUNTLISTPERCUSTOMER DL \n"
              + "      where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID \n"
              + "        and DL.CUSTOMER_ID = ?) \n"
              + "   and CDL.CONTRACT_ID = ? \n"
              + "   and CDL.PRICETYPE in ( " + list + " ) \n";

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractID );
      for( Integer priceType : priceTypeList )
      {
        stmt.setInt( index++, priceType );
      }

      rs = stmt.executeQuery();

      if( rs.next() )
      {
        return false;
      }

      return true;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return true;
  }

  /**
   * Collects the price types of the customer's per-customer price lists that have no general price
   * list, restricted to the given types. Several such rows of one type add that type more than
   * once.
   */
  @Override
  public List<Integer> getPriceTypeForCustomerPriceListAttached( List<Integer> priceTypeList, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Integer> customerPriceLists = new ArrayList<Integer>();

    try
    {
      String list = argumentsListForPriceType( priceTypeList );

      String sqlStatement = " select PLC.PRICETYPE \n"
              + "   from PRICELISTPERCUSTOMER PLC \n"
              + "  where PLC.CUSTOMER_ID = ? \n"
              + "    and PLC.GENERALPRICELIST_ID is null \n"
              + "    and PLC.PRICETYPE in ( " + list + " ) \n";

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, customerID );
      for( Integer priceType : priceTypeList )
      {
        stmt.setInt( index++, priceType );
      }

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        customerPriceLists.add( rs.getInt( 1 ) );
      }

      return customerPriceLists;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return customerPriceLists;
  }

  /**
   * Discount counterpart of getPriceTypeForCustomerPriceListAttached, reading
   * DISCOUNTLISTPERCUSTOMER rows that have no general discount list.
   */
  @Override
  public List<Integer> getPriceTypeForCustomerDiscountListAttached( List<Integer> priceTypeList, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Integer> customerDiscountLists = new ArrayList<Integer>();

    try
    {
      String list = argumentsListForPriceType( priceTypeList );

      String sqlStatement = " select DLC.PRICETYPE \n"
              + "   from DISCOUNTLISTPERCUSTOMER DLC \n"
              + "  where DLC.CUSTOMER_ID = ? \n"
              + "    and DLC.GENERALDISCOUNTLIST_ID is null \n"
              + "    and DLC.PRICETYPE in ( " + list + " ) \n";

      stmt = con.prepareStatement( sqlStatement );
      int index = 1;
      stmt.setLong( index++, customerID );
      for( Integer priceType : priceTypeList )
      {
        stmt.setInt( index++, priceType );
      }

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        customerDiscountLists.add( rs.getInt( 1 ) );
      }

      return customerDiscountLists;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return customerDiscountLists;
  }

  /**
   * Builds the placeholder text for an SQL IN list, with one ? per element.
   */
  private String argumentsListForPriceType( List<Integer> priceTypeList )
  {
    // one bind placeholder per price type
    StringBuilder priceTypeIDs = new StringBuilder();
    for( Integer priceType : priceTypeList )
    {
      priceTypeIDs.append( " ?, " );
    }
    // Cuts off the last two characters, the trailing comma and space: three types give " ?,  ?,
    // ?". An empty list makes the end index -2 and substring throws, so the list must hold at
    // least one price type.
    String list = priceTypeIDs.substring( 0, priceTypeIDs.length() - 2 );
    return list;
  }

  /**
   * Returns true when the customer has no customer rent price for any product that both the
   * contract's price type 2 lists price and a contract product of the contract covers. Returns
   * false as soon as one such price exists. A handled exception also yields true.
   */
  @Override
  public boolean hasCustomerPriceForRent( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // A match needs the customer's product list entry to equal the general rent price on product,
    // size definition and finishing method, and to be linked to a contract product of the same
    // contract. ROWNUM < 2 stops after the first match.
    String sqlStatement = " select 1 \n"
            + "   from CUSTOMERRENTPRICE      CRP, \n"
            + "        GENERALRENTPRICE       GR, \n"
            + "        CONTRACTPRICELIST      CPL, \n"
            + "        PRODUCTLISTPERCUSTOMER PLPC, \n"
            + "        CONTRACTPRODUCTPLPC    CPLPC, \n"
            + "        CONTRACTPRODUCT        CP \n"
            + "  where GR.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID \n"
            + "    and CPL.CONTRACT_ID = ? \n"
            + "    and CPL.PRICETYPE = ? \n"
            + "    and CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and PLPC.CUSTOMER_ID = ? \n"
            + "    and PLPC.PRODUCT_ID = GR.PRODUCT_ID \n"
            + "    and PLPC.SIZEDEFINITION_ID = GR.SIZEDEFINITION_ID \n"
            + "    and PLPC.FINISHINGMETHOD_ID = GR.FINISHINGMETHOD_ID \n"
            + "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
            + "    and CP.CONTRACT_ID = CPL.CONTRACT_ID \n"
            + "    and ROWNUM < 2 \n";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      // The literal 2 is the price type paired here with the rent tables; the wash, sales and
      // replacement variants bind 1, 4 and 3 in the same position.
      stmt.setInt( idx++, 2 );
      stmt.setLong( idx++, customerID );

      rs = stmt.executeQuery();
      // No row means no customer price matched, which this method reports as true.
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Wash variant of hasCustomerPriceForRent: the same joins over CUSTOMERWASHPRICE and
   * GENERALWASHPRICE with price type 1. True means no customer wash price was found.
   */
  @Override
  public boolean hasCustomerPriceForWash( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "   from CUSTOMERWASHPRICE      CWP, \n"
            + "        GENERALWASHPRICE       GWP, \n"
            + "        CONTRACTPRICELIST      CPL, \n"
            + "        PRODUCTLISTPERCUSTOMER PLPC, \n"
            + "        CONTRACTPRODUCTPLPC    CPLPC, \n"
            + "        CONTRACTPRODUCT        CP \n"
            + "  where GWP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID \n"
            + "    and CPL.CONTRACT_ID = ? \n"
            + "    and CPL.PRICETYPE = ? \n"
            + "    and CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and PLPC.CUSTOMER_ID = ? \n"
            + "    and PLPC.PRODUCT_ID = GWP.PRODUCT_ID \n"
            + "    and PLPC.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID \n"
            + "    and PLPC.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID \n"
            + "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
            + "    and CP.CONTRACT_ID = CPL.CONTRACT_ID \n"
            + "    and ROWNUM < 2 \n";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 1 );
      stmt.setLong( idx++, customerID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Sales variant with price type 4. Customer sales prices are matched to the product list entry
   * by product, size definition and customer rather than by PRODUCTLISTPERCUSTOMER_ID, and
   * finishing method is not compared. True when none is found.
   */
  @Override
  public boolean hasCustomerPriceForSales( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "   from CUSTOMERSALESPRICE     CSP, \n"
            + "        GENERALSALESPRICE      GSP, \n"
            + "        CONTRACTPRICELIST      CPL, \n"
            + "        PRODUCTLISTPERCUSTOMER PLPC, \n"
            + "        CONTRACTPRODUCTPLPC    CPLPC, \n"
            + "        CONTRACTPRODUCT        CP \n"
            + "  where GSP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID \n"
            + "    and CPL.CONTRACT_ID = ? \n"
            + "    and CPL.PRICETYPE = ? \n"
            + "    and CSP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
            + "    and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
            + "    and CSP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
            + "    and PLPC.CUSTOMER_ID = ? \n"
            + "    and PLPC.PRODUCT_ID = GSP.PRODUCT_ID \n"
            + "    and PLPC.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID \n"
            + "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
            + "    and CP.CONTRACT_ID = CPL.CONTRACT_ID \n"
            + "    and ROWNUM < 2 \n";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 4 );
      stmt.setLong( idx++, customerID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Replacement variant with price type 3. It matches customer replacement prices by product, size
   * definition and customer, like the sales variant. True when none is found.
   */
  @Override
  public boolean hasCustomerPriceForReplacement( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "   from CUSTOMERREPLACEMENTPRICE CRP, \n"
            + "        GENERALREPLACEMENTPRICE  GRP, \n"
            + "        CONTRACTPRICELIST        CPL, \n"
            + "        PRODUCTLISTPERCUSTOMER   PLPC, \n"
            + "        CONTRACTPRODUCTPLPC      CPLPC, \n"
            + "        CONTRACTPRODUCT          CP \n"
            + "  where GRP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID \n"
            + "    and CPL.CONTRACT_ID = ? \n"
            + "    and CPL.PRICETYPE = ? \n"
            + "    and PLPC.PRODUCT_ID = CRP.PRODUCT_ID \n"
            + "    and PLPC.SIZEDEFINITION_ID = CRP.SIZEDEFINITION_ID \n"
            + "    and PLPC.CUSTOMER_ID = CRP.CUSTOMER_ID \n"
            + "    and PLPC.CUSTOMER_ID = ? \n"
            + "    and PLPC.PRODUCT_ID = GRP.PRODUCT_ID \n"
            + "    and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID \n"
            + "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID \n"
            + "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
            + "    and CP.CONTRACT_ID = CPL.CONTRACT_ID \n"
            + "    and ROWNUM < 2 \n";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 3 );
      stmt.setLong( idx++, customerID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Maps each contract product whose customer product list entry is priced by one of the
   * contract's price type 1 lists to a compliance flag. A row counts as compliant (1) only when
   * the customer has a per-customer price list for that general price list and no customer wash
   * price exists for the product list entry; otherwise it is 0.
   */
  @Override
  public Map<Long, Boolean> getContractProductWashPriceCompliancyStatus( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map<Long, Boolean> result = new HashMap<Long, Boolean>();

    try
    {
      // The left join keeps general price lists the customer has no per-customer list for. Their
      // PRLPC.CUSTOMER_ID is NULL, which NVL turns into 0, and the first CASE branch marks the row
      // non-compliant.
      String sqlStatement = " select CP.CONTRACTPRODUCT_ID, \n"
              + "       case \n"
              + "            when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then \n"
              + "             0 \n"
              + "            when exists (select 1 \n"
              + "                    from CUSTOMERWASHPRICE CWP \n"
              + "                   where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID) then \n"
              + "             0 \n"
              + "            else \n"
              + "             1 \n"
              + "          end COMPLIANT \n"
              + "  from CONTRACTPRODUCT        CP, \n"
              + "       PRODUCTLISTPERCUSTOMER PLPC, \n"
              + "       CONTRACTPRICELIST      CPL, \n"
              + "       GENERALPRICELIST       GPL \n"
              + " left join PRICELISTPERCUSTOMER PRLPC \n"
              + "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?, \n"
              + "       GENERALWASHPRICE GWP \n"
              + " where CP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n"
              + "   and GPL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID \n"
              + "   and CPL.PRICETYPE = ? \n"
              + "   and CPL.CONTRACT_ID = ? \n"
              + "   and GWP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and GWP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and GWP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CP.CONTRACT_ID = ? \n"
              + "   and PLPC.CUSTOMER_ID =  ? \n"
              + " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      // Bind order follows the text: the left join's customer placeholder comes before the WHERE
      // clause's price type, contract, contract and customer.
      stmt.setLong( index++, customerID );
      stmt.setInt( index++, 1 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        index = 1;
        long contractProductID = rs.getLong( index++ );
        boolean isCompliant = rs.getInt( index++ ) == 1;
        // Within each product, rows are ordered by COMPLIANT descending, so the last put for a
        // product carries its lowest value. Rows 1, 1, 0 leave false; the flag is true only when
        // every row for that product is 1.
        result.put( contractProductID, isCompliant );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Rent counterpart of the wash compliance map: price type 2, with customer rent prices looked up
   * by PRODUCTLISTPERCUSTOMER_ID. The same ordering lets a single 0 row decide the product.
   */
  @Override
  public Map<Long, Boolean> getContractProductRentPriceCompliancyStatus( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map<Long, Boolean> result = new HashMap<Long, Boolean>();

    try
    {
      String sqlStatement = " select CP.CONTRACTPRODUCT_ID, \n"
              + "       case \n"
              + "            when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then \n"
              + "             0 \n"
              + "            when exists (select 1 \n"
              + "                    from CUSTOMERRENTPRICE CRP \n"
              + "                   where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID) then \n"
              + "             0 \n"
              + "            else \n"
              + "             1 \n"
              + "          end COMPLIANT \n"
              + "  from CONTRACTPRODUCT        CP, \n"
              + "       PRODUCTLISTPERCUSTOMER PLPC, \n"
              + "       CONTRACTPRICELIST      CPL, \n"
              + "       GENERALPRICELIST       GPL \n"
              + " left join PRICELISTPERCUSTOMER PRLPC \n"
              + "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?, \n"
              + "       GENERALRENTPRICE GRP \n"
              + " where CP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n"
              + "   and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID \n"
              + "   and CPL.PRICETYPE = ? \n"
              + "   and CPL.CONTRACT_ID = ? \n"
              + "   and GRP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and GRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and GRP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CP.CONTRACT_ID = ? \n"
              + "   and PLPC.CUSTOMER_ID = ? \n"
              + " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setLong( index++, customerID );
      stmt.setInt( index++, 2 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        index = 1;
        long contractProductID = rs.getLong( index++ );
        boolean isCompliant = rs.getInt( index++ ) == 1;
        // The same overwrite rule applies here: a product ends up true only if all its rows are 1.
        result.put( contractProductID, isCompliant );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Replacement counterpart with price type 3. Customer replacement prices are matched by product,
   * size definition and a bound customer ID, and general prices are compared without finishing
   * method.
   */
  @Override
  public Map<Long, Boolean> getContractProductReplacementPriceCompliancyStatus( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map<Long, Boolean> result = new HashMap<Long, Boolean>();

    try
    {
      String sqlStatement = " select CP.CONTRACTPRODUCT_ID, \n"
              + "        case \n"
              + "            when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then \n"
              + "             0 \n"
              + "            when exists (select 1 \n"
              + "                    from CUSTOMERREPLACEMENTPRICE CRP\n"
              + "                   where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
              + "                     and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
              + "                     and CRP.CUSTOMER_ID = ?) then \n"
              + "             0 \n"
              + "            else \n"
              + "             1 \n"
              + "         end COMPLIANT \n"
              + "  from CONTRACTPRODUCT        CP, \n"
              + "       PRODUCTLISTPERCUSTOMER PLPC, \n"
              + "       CONTRACTPRICELIST      CPL, \n"
              + "       GENERALPRICELIST       GPL \n"
              + " left join PRICELISTPERCUSTOMER PRLPC \n"
              + "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?, \n"
              + "       GENERALREPLACEMENTPRICE GRP \n"
              + " where CP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n"
              + "   and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID \n"
              + "   and CPL.PRICETYPE = ? \n"
              + "   and CPL.CONTRACT_ID = ? \n"
              + "   and GRP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and GRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.CONTRACT_ID = ? \n"
              + "   and PLPC.CUSTOMER_ID =  ? \n"
              + " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      // The CASE subquery's customer placeholder comes before the left join's, so customerID is
      // bound twice before the price type.
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, customerID );
      stmt.setInt( index++, 3 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        index = 1;
        long contractProductID = rs.getLong( index++ );
        boolean isCompliant = rs.getInt( index++ ) == 1;
        result.put( contractProductID, isCompliant );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Sales counterpart with price type 4. Customer sales prices are matched by product, size
   * definition and customer, and bound in the same order as the replacement query.
   */
  @Override
  public Map<Long, Boolean> getContractProductSalesPriceCompliancyStatus( long contractID, long customerID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map<Long, Boolean> result = new HashMap<Long, Boolean>();

    try
    {
      String sqlStatement = " select CP.CONTRACTPRODUCT_ID, \n"
              + "       case \n"
              + "            when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then \n"
              + "             0 \n"
              + "            when exists (select 1 \n"
              + "                    from CUSTOMERSALESPRICE CSP \n"
              + "                   where CSP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "                     and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
              + "                     and CSP.CUSTOMER_ID = ?) then \n"
              + "             0 \n"
              + "            else \n"
              + "             1 \n"
              + "          end COMPLIANT \n"
              + "  from CONTRACTPRODUCT        CP, \n"
              + "       PRODUCTLISTPERCUSTOMER PLPC, \n"
              + "       CONTRACTPRICELIST      CPL, \n"
              + "       GENERALPRICELIST       GPL \n"
              + " left join  PRICELISTPERCUSTOMER PRLPC \n"
              + "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?, \n"
              + "       GENERALSALESPRICE GSP \n"
              + " where CP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
              + "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n"
              + "   and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID \n"
              + "   and CPL.PRICETYPE = ? \n"
              + "   and CPL.CONTRACT_ID = ? \n"
              + "   and GSP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
              + "   and GSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"
              + "   and CP.CONTRACT_ID = ? \n"
              + "   and PLPC.CUSTOMER_ID =  ? \n"
              + " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, customerID );
      stmt.setInt( index++, 4 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        index = 1;
        long contractProductID = rs.getLong( index++ );
        boolean isCompliant = rs.getInt( index++ ) == 1;
        result.put( contractProductID, isCompliant );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Returns two display strings for one contract product of the contract and customer, built by
   * processContractProductPriceLists from three scalar subqueries. The subqueries give the code of
   * a price type 1 contract price list that prices the product, a per-customer price list for that
   * general list, and whether a customer wash price exists. An empty list means no matching
   * contract product row.
   */
  @Override
  public List<String> getContractProductWashPriceLists( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> result = new ArrayList<String>();

    try
    {
      // Each scalar subquery is limited to one row with ROWNUM < 2, so it never returns more than
      // one row, which Oracle would reject for a scalar subquery. With several matches, whichever
      // row comes first supplies the value.
      String sqlStatement = " select (select GPL.CODE\n"
              + "          from GENERALPRICELIST  GPL,\n"
              + "               GENERALWASHPRICE  GWP,\n"
              + "               CONTRACTPRICELIST CPL\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GWP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GWP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and GWP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
              + "           and ROWNUM < 2) CONTRACTPRICELIST,\n"
              + "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n"
              + "          from CONTRACTPRICELIST    CPL,\n"
              + "               GENERALPRICELIST     GPL,\n"
              + "               GENERALWASHPRICE     GWP,\n"
              + "               PRICELISTPERCUSTOMER PRLPC\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID\n"
              + "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GWP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GWP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and GWP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
              + "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n"
              + "       (select 1\n"
              + "          from CUSTOMERWASHPRICE CWP\n"
              + "         where CWP.PRODUCTLISTPERCUSTOMER_ID =\n"
              + "               PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "           and ROWNUM < 2) CUSTOMERPRICELIST\n"
              + "  from CONTRACTPRODUCTPLPC    CPPLPC,\n"
              + "       CONTRACTPRODUCT        CP,\n"
              + "       PRODUCTLISTPERCUSTOMER PLPC\n"
              + " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
              + "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "   and CP.CONTRACT_ID = ?\n"
              + "   and PLPC.CUSTOMER_ID = ?\n"
              + "   and CP.CONTRACTPRODUCT_ID = ?\n";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      // Seven placeholders: price type and contract for each of the first two subqueries, then
      // contract, customer and contract product for the outer query.
      stmt.setInt( index++, 1 );
      stmt.setLong( index++, contractID );
      stmt.setInt( index++, 1 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractProductID );

      rs = stmt.executeQuery();
      // Only the first row is read.
      if( rs.next() )
      {
        processContractProductPriceLists( rs, result );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Rent counterpart using price type 2 and the rent price tables, returning the same two strings.
   */
  @Override
  public List<String> getContractProductRentPriceLists( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> result = new ArrayList<String>();

    try
    {
      String sqlStatement = " select (select GPL.CODE\n"
              + "          from GENERALPRICELIST  GPL,\n"
              + "               GENERALRENTPRICE  GRP,\n"
              + "               CONTRACTPRICELIST CPL\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
              + "           and ROWNUM < 2) CONTRACTPRICELIST,\n"
              + "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n"
              + "          from CONTRACTPRICELIST    CPL,\n"
              + "               GENERALPRICELIST     GPL,\n"
              + "               GENERALRENTPRICE     GRP,\n"
              + "               PRICELISTPERCUSTOMER PRLPC\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
              + "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
              + "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n"
              + "       (select 1\n"
              + "          from CUSTOMERRENTPRICE CRP\n"
              + "         where CRP.PRODUCTLISTPERCUSTOMER_ID =\n"
              + "               PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "           and ROWNUM < 2) CUSTOMERPRICELIST\n"
              + "  from CONTRACTPRODUCTPLPC    CPPLPC,\n"
              + "       CONTRACTPRODUCT        CP,\n"
              + "       PRODUCTLISTPERCUSTOMER PLPC\n"
              + " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
              + "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "   and CP.CONTRACT_ID = ?\n"
              + "   and PLPC.CUSTOMER_ID = ?\n"
              + "   and CP.CONTRACTPRODUCT_ID = ?\n";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setInt( index++, 2 );
      stmt.setLong( index++, contractID );
      stmt.setInt( index++, 2 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractProductID );

      rs = stmt.executeQuery();
      if( rs.next() )
      {
        processContractProductPriceLists( rs, result );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Replacement counterpart with price type 3. Its third subquery matches customer replacement
   * prices by product, size definition and a bound customer ID, which adds an eighth placeholder.
   */
  @Override
  public List<String> getContractProductReplacementPriceLists( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> result = new ArrayList<String>();

    try
    {
      String sqlStatement = " select (select GPL.CODE\n"
              + "          from GENERALPRICELIST         GPL,\n"
              + "               GENERALREPLACEMENTPRICE  GRP,\n"
              + "               CONTRACTPRICELIST        CPL\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and ROWNUM < 2) CONTRACTPRICELIST,\n"
              + "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n"
              + "          from CONTRACTPRICELIST       CPL,\n"
              + "               GENERALPRICELIST        GPL,\n"
              + "               GENERALREPLACEMENTPRICE GRP,\n"
              + "               PRICELISTPERCUSTOMER PRLPC\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
              + "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n"
              + "       (select 1\n"
              + "          from CUSTOMERREPLACEMENTPRICE CRP\n"
              + "         where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
              + "\t\t\t\t\t  and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
              + "           and CRP.CUSTOMER_ID = ?\n"
              + "           and ROWNUM < 2) CUSTOMERPRICELIST\n"
              + "  from CONTRACTPRODUCTPLPC    CPPLPC,\n"
              + "       CONTRACTPRODUCT        CP,\n"
              + "       PRODUCTLISTPERCUSTOMER PLPC\n"
              + " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
              + "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "   and CP.CONTRACT_ID = ?\n"
              + "   and PLPC.CUSTOMER_ID = ?\n"
              + "   and CP.CONTRACTPRODUCT_ID = ?\n";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setInt( index++, 3 );
      stmt.setLong( index++, contractID );
      stmt.setInt( index++, 3 );
      stmt.setLong( index++, contractID );
      // The customer ID bound fifth belongs to the third subquery; the outer query's contract,
      // customer and contract product follow it.
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractProductID );

      rs = stmt.executeQuery();
      if( rs.next() )
      {
        processContractProductPriceLists( rs, result );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Sales counterpart with price type 4, using the same eight-placeholder layout as the
   * replacement query.
   */
  @Override
  public List<String> getContractProductSalesPriceLists( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> result = new ArrayList<String>();

    try
    {
      String sqlStatement = " select (select GPL.CODE\n"
              + "          from GENERALPRICELIST   GPL,\n"
              + "               GENERALSALESPRICE  GSP,\n"
              + "               CONTRACTPRICELIST  CPL\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and ROWNUM < 2) CONTRACTPRICELIST,\n"
              + "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n"
              + "          from CONTRACTPRICELIST    CPL,\n"
              + "               GENERALPRICELIST     GPL,\n"
              + "               GENERALSALESPRICE    GSP,\n"
              + "               PRICELISTPERCUSTOMER PRLPC\n"
              + "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n"
              + "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
              + "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
              + "           and CPL.PRICETYPE = ?\n"
              + "           and CPL.CONTRACT_ID = ?\n"
              + "           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n"
              + "           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
              + "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n"
              + "       (select 1\n"
              + "          from CUSTOMERSALESPRICE CSP\n"
              + "         where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
              + "\t\t\t\t\t  and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
              + "           and CSP.CUSTOMER_ID = ?\n"
              + "           and ROWNUM < 2) CUSTOMERPRICELIST\n"
              + "  from CONTRACTPRODUCTPLPC    CPPLPC,\n"
              + "       CONTRACTPRODUCT        CP,\n"
              + "       PRODUCTLISTPERCUSTOMER PLPC\n"
              + " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
              + "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
              + "   and CP.CONTRACT_ID = ?\n"
              + "   and PLPC.CUSTOMER_ID = ?\n"
              + "   and CP.CONTRACTPRODUCT_ID = ?\n";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setInt( index++, 4 );
      stmt.setLong( index++, contractID );
      stmt.setInt( index++, 4 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, contractProductID );

      rs = stmt.executeQuery();
      if( rs.next() )
      {
        processContractProductPriceLists( rs, result );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

  /**
   * Turns the three subquery columns into two strings appended to result: first the contract price
   * list code or an empty string, then the customer-specific label.
   */
  private void processContractProductPriceLists( ResultSet rs, List<String> result ) throws SQLException
  {
    int index = 1;
    String contractPriceListCode = rs.getString( index++ );
    if( rs.wasNull() )
    {
      // A NULL code becomes an empty string, so callers never receive null entries.
      contractPriceListCode = "";
    }
    long priceListPerCustomerID = rs.getLong( index++ );
    if( rs.wasNull() )
    {
      // -1 marks a missing per-customer price list, so any real ID of 0 or more counts as present.
      priceListPerCustomerID = -1;
    }
    String customerSpecificPriceListCode = rs.getString( index++ );
    if( rs.wasNull() )
    {
      // Without a customer price, the second string repeats the contract code when there is one
      // and a per-customer price list exists, and is empty otherwise. Code A with a per-customer
      // list gives A and A; code A without one gives A and an empty string.
      customerSpecificPriceListCode = ( ( contractPriceListCode != null && !contractPriceListCode.isEmpty() ) && priceListPerCustomerID > -1 ? contractPriceListCode : "" );
    }
    else
    {
      // Any customer price makes the second string the localized msgCustomerSpecific text,
      // whatever the other two columns hold.
      customerSpecificPriceListCode = getResourceBundle().getString( "msgCustomerSpecific" );
    }
    result.add( contractPriceListCode );
    result.add( customerSpecificPriceListCode );
  }

  /**
   * Runs the same check as hasCustomerPriceForRent, limited to one contract product. True when no
   * matching customer rent price is found or an exception was handled; false when one exists.
   */
  @Override
  public boolean hasCustomerPriceForRentForContractProduct( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + " from CUSTOMERRENTPRICE      CRP, "
            + "    GENERALRENTPRICE       GR, "
            + "    CONTRACTPRICELIST      CPL, "
            + "    PRODUCTLISTPERCUSTOMER PLPC, "
            + "    CONTRACTPRODUCTPLPC    CPLPC, "
            + "    CONTRACTPRODUCT        CP "
            + "where GR.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
            + "and CPL.CONTRACT_ID = ? "
            + "and CPL.PRICETYPE = ? "
            + "and CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "and PLPC.CUSTOMER_ID = ? "
            + "and PLPC.PRODUCT_ID = GR.PRODUCT_ID "
            + "and PLPC.SIZEDEFINITION_ID = GR.SIZEDEFINITION_ID "
            + "and PLPC.FINISHINGMETHOD_ID = GR.FINISHINGMETHOD_ID "
            + "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
            + "and CP.CONTRACTPRODUCT_ID = ? "
            + "and CP.CONTRACT_ID = CPL.CONTRACT_ID "
            + "and ROWNUM < 2";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 2 );
      stmt.setLong( idx++, customerID );
      // The contract product ID is the fourth placeholder, placed in the text after the customer
      // filter.
      stmt.setLong( idx++, contractProductID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Wash variant for one contract product, with price type 1 and the same true-when-none-found
   * result.
   */
  @Override
  public boolean hasCustomerPriceForWashForContractProduct( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "from CUSTOMERWASHPRICE      CWP, "
            + "    GENERALWASHPRICE       GWP, "
            + "    CONTRACTPRICELIST      CPL, "
            + "   PRODUCTLISTPERCUSTOMER PLPC, "
            + "   CONTRACTPRODUCTPLPC    CPLPC, "
            + "    CONTRACTPRODUCT        CP "
            + "where GWP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
            + "and CPL.CONTRACT_ID = ? "
            + "and CPL.PRICETYPE = ? "
            + "and CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "and PLPC.CUSTOMER_ID = ? "
            + "and PLPC.PRODUCT_ID = GWP.PRODUCT_ID "
            + "and PLPC.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID "
            + "and PLPC.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID "
            + "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
            + "and CP.CONTRACTPRODUCT_ID = ? "
            + "and CP.CONTRACT_ID = CPL.CONTRACT_ID "
            + "and ROWNUM < 2";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 1 );
      stmt.setLong( idx++, customerID );
      stmt.setLong( idx++, contractProductID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Sales variant for one contract product, with price type 4, matching customer sales prices by
   * product, size definition and customer.
   */
  @Override
  public boolean hasCustomerPriceForSalesForContractProduct( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "from CUSTOMERSALESPRICE     CSP, "
            + "  GENERALSALESPRICE      GSP, "
            + "  CONTRACTPRICELIST      CPL, "
            + "  PRODUCTLISTPERCUSTOMER PLPC, "
            + "  CONTRACTPRODUCTPLPC    CPLPC, "
            + "  CONTRACTPRODUCT        CP "
            + "where GSP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
            + "and CPL.CONTRACT_ID = ? "
            + "and CPL.PRICETYPE = ? "
            + "and CSP.PRODUCT_ID = PLPC.PRODUCT_ID "
            + "and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
            + "and CSP.CUSTOMER_ID = PLPC.CUSTOMER_ID "
            + "and PLPC.CUSTOMER_ID = ? "
            + "and PLPC.PRODUCT_ID = GSP.PRODUCT_ID "
            + "and PLPC.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID "
            + "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
            + "and CP.CONTRACTPRODUCT_ID = ? "
            + "and CP.CONTRACT_ID = CPL.CONTRACT_ID "
            + "and ROWNUM < 2";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 4 );
      stmt.setLong( idx++, customerID );
      stmt.setLong( idx++, contractProductID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Replacement variant for one contract product, with price type 3, matching customer replacement
   * prices by product, size definition and customer.
   */
  @Override
  public boolean hasCustomerPriceForReplacementForContractProduct( long contractID, long customerID, long contractProductID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = " select 1 \n"
            + "from CUSTOMERREPLACEMENTPRICE CRP, "
            + "    GENERALREPLACEMENTPRICE  GRP, "
            + "    CONTRACTPRICELIST        CPL, "
            + "   PRODUCTLISTPERCUSTOMER   PLPC, "
            + "   CONTRACTPRODUCTPLPC      CPLPC, "
            + "    CONTRACTPRODUCT          CP "
            + "where GRP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
            + " and CPL.CONTRACT_ID = ? "
            + " and CPL.PRICETYPE = ? "
            + " and PLPC.PRODUCT_ID = CRP.PRODUCT_ID "
            + " and PLPC.SIZEDEFINITION_ID = CRP.SIZEDEFINITION_ID "
            + " and PLPC.CUSTOMER_ID = CRP.CUSTOMER_ID "
            + " and PLPC.CUSTOMER_ID = ? "
            + " and PLPC.PRODUCT_ID = GRP.PRODUCT_ID "
            + " and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID "
            + " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID "
            + " and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
            + " and CP.CONTRACTPRODUCT_ID = ? "
            + " and CP.CONTRACT_ID = CPL.CONTRACT_ID "
            + " and ROWNUM < 2";

    try
    {
      stmt = con.prepareStatement( sqlStatement );

      int idx = 1;
      stmt.setLong( idx++, contractID );
      stmt.setInt( idx++, 3 );
      stmt.setLong( idx++, customerID );
      stmt.setLong( idx++, contractProductID );

      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        return true;
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return true;
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Returns false when the contract has a price list of a listed price type that prices the given
   * product and size but has no per-customer price list for the customer. Returns true when there
   * is none, and false after a handled exception.
   */
  @Override
  public boolean hasCustomerAllPriceListsFromContractForProduct( List<Integer> priceTypeList, long contractID, long customerID, long productID, long sizeDefinitionID ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      argumentsListForPriceType(priceTypeList);

      String sqlStatement = "select 1 "
              + "from CONTRACTPRICELIST CPL"
              + "\twhere not exists (select 1 "
              + "\t\tfrom PRICELISTPERCUSTOMER PL   "
              + "\twhere PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID   "
              + "\tand PL.CUSTOMER_ID = ?) "
              + " and CPL.CONTRACT_ID = ? "
              + "  and (case ";

      // Each known price type adds one WHEN branch that yields 1 when the general price list has a
      // price row for the product and size definition, and 0 through NVL otherwise. Types 2, 1, 4
      // and 3 map to the rent, wash, sales and replacement price tables.
      for (Integer priceType : priceTypeList) {
        if (priceType == 2) {
          sqlStatement += "when CPL.PRICETYPE = ? then "
                        + " NVL((select 1 "
                        + "      from GENERALRENTPRICE GR "
                        + "     where GR.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
                        + "       and GR.PRODUCT_ID = ? "
                        + "       and GR.SIZEDEFINITION_ID = ? "
                        + "       and ROWNUM < 2), 0) ";
        }
        else
        if (priceType == 1) {
          sqlStatement += "when CPL.PRICETYPE = ? then "
                        + " NVL((select 1 "
                        + "      from GENERALWASHPRICE GW "
                        + "     where GW.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
                        + "       and GW.PRODUCT_ID = ? "
                        + "       and GW.SIZEDEFINITION_ID = ? "
                        + "       and ROWNUM < 2), 0) ";
        }
        else
        if (priceType == 4) {
          sqlStatement += "when CPL.PRICETYPE = ? then "
                        + " NVL((select 1 "
                        + "      from GENERALSALESPRICE GS "
                        + "     where GS.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
                        + "       and GS.PRODUCT_ID = ? "
                        + "       and GS.SIZEDEFINITION_ID = ? "
                        + "       and ROWNUM < 2), 0) ";
        }
        else
        if (priceType == 3) {
          sqlStatement += "when CPL.PRICETYPE = ? then "
                        + " NVL((select 1 "
                        + "      from GENERALREPLACEMENTPRICE GREP "
                        + "     where GREP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
                        + "       and GREP.PRODUCT_ID = ? "
                        + "       and GREP.SIZEDEFINITION_ID = ? "
                        + "       and ROWNUM < 2), 0) ";
        }
      }
      // Lists whose type has no branch fall to ELSE 0, so a contract price list counts only when
      // its branch finds a price row. With types 1 and 4, a price type 1 list that lacks a
      // per-customer list but prices the product returns a row, and the method answers false.
      sqlStatement += " else 0 end) = 1";

      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, contractID);

      // Parameters are bound per type in the order of the WHEN text: price type, product ID, size
      // definition ID.
      for (Integer priceType : priceTypeList) {
        stmt.setInt(index++, priceType);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeDefinitionID);
      }

      rs = stmt.executeQuery();

      // Any returned row is a list that prices the product but is not attached to the customer, so
      // the answer is false.
      if( rs.next() )
      {
        return false;
      }

      return true;
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return false;
  }

  /**
   * Builds, per contract product, a map from bg protection price component to a compliance flag.
   * It covers the contract's price type 9 lists and the customer's product list entries, limited
   * to the given price components.
   */
  @Override
  public Map<Long, Map<Integer, Boolean>> getProductBgProtectionPricingCompliancyStatus( long contractID, long customerID, List<Integer> priceComponents ) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Map<Long, Map<Integer, Boolean>> result = new HashMap<Long, Map<Integer, Boolean>>();

    try
    {
      // MIN over the CASE merges all rows of one product and price component. The pair is
      // compliant only when every row is 1, meaning the customer has a per-customer price list for
      // the general list and no customer bg protection price for that product, size definition and
      // component.
      String sqlStatement = " select CP.CONTRACTPRODUCT_ID,\n" +
                            "       GPL.PRICECOMPONENT,\n" +
                            "       min(case\n" +
                            "             when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
                            "              0\n" +
                            "             when exists (select 1\n" +
                            "                     from CUSTOMERBGPROTECTIONPRICE CSP\n" +
                            "                    where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "                      and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                            "                      and CSP.PRICECOMPONENT = GPL.PRICECOMPONENT\n" +
                            "                      and CSP.CUSTOMER_ID = ?) then\n" +
                            "              0\n" +
                            "             else\n" +
                            "              1\n" +
                            "           end) COMPLIANT\n" +
                            "  from CONTRACTPRODUCT             CP,\n" +
                            "       CONTRACTPRODUCTPLPC         CPPLPC,\n" +
                            "       PRODUCTLISTPERCUSTOMER      PLPC,\n" +
                            "       CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                            "       CONTRACTPRICELIST           CPL,\n" +
                            "       GENERALBGPROTECTIONPRICE    GPL\n" +
                            "  left join PRICELISTPERCUSTOMER PRLPC\n" +
                            "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n" +
                            "   and PRLPC.CUSTOMER_ID = ?\n" +
                            " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                            "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                            "   and CPPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                            "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                            "   and CPL.PRICETYPE = ?\n" +
                            "   and CPL.CONTRACT_ID = ?\n" +
                            "   and CP.CONTRACT_ID = ?\n" +
                            "   and PLPC.CUSTOMER_ID = ?\n" +
                            "   and " + ABSUtil.prepareConditionsForOptimizedSqlIn("GPL.PRICECOMPONENT", priceComponents.stream().collect(Collectors.toCollection(ArrayList::new))) +
                            " group by CP.CONTRACTPRODUCT_ID, GPL.PRICECOMPONENT\n";

      // The IN condition is appended as text from ABSUtil.prepareConditionsForOptimizedSqlIn; the
      // six bindings that follow cover only the placeholders written in this method.
      stmt = con.prepareStatement( sqlStatement );

      int index = 1;
      // Customer ID is bound twice first, for the CASE subquery and the left join. Then come price
      // type 9, the contract for CPL and for CP, and the customer for PLPC.
      stmt.setLong( index++, customerID );
      stmt.setLong( index++, customerID );
      stmt.setInt( index++, 9 );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, contractID );
      stmt.setLong( index++, customerID );

      rs = stmt.executeQuery();
      while( rs.next() )
      {
        index = 1;
        long contractProductID = rs.getLong( index++ );
        Map<Integer, Boolean> priceComponentCompliancy = null;
        // The inner map is created on a product's first row and reused for its later components.
        // GROUP BY gives at most one row per product and component, so no flag is overwritten.
        if( result.containsKey( contractProductID ) )
        {
          priceComponentCompliancy = result.get( contractProductID );
        }
        else
        {
          priceComponentCompliancy = new HashMap<Integer, Boolean>();
        }

        int priceComponent = rs.getInt( index++ );
        boolean isCompliant = rs.getInt( index++ ) == 1;
        priceComponentCompliancy.put( priceComponent, isCompliant);
        result.put( contractProductID, priceComponentCompliancy);
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
    return result;
  }

}
