/*
 * Reads and writes one CUSTOMERLOCKERMANAGEMENT row per customer, keyed by CUSTOMER_ID, so the
 * object's ID is the customer's ID rather than a generated one. The constructor installs the
 * insert, update, delete, single-row select and lock statements built by the static helpers.
 * createOrStore binds parameters in the column order those statements expect, and loadInfo,
 * loadIfExists and getCollection all read columns 2 to 8 in one shared order. After a create or
 * store, the attached rent and service price collections are saved under the same ID. After a
 * store, prices of a kind whose charge flag is 0 are deleted.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLockerManagement;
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
 * Persistence delegate CRUD methods for CUSTOMERLOCKERMANAGEMENT table
 */
@Repository /* Name components automatically */
public final class PDCustomerLockerManagement
extends PersistenceDelegate<CustomerLockerManagement> 
implements IPDCustomerLockerManagement
{

  /**
   * Delegate for the locker price rows, used after a store to drop all rent (type 1) or service
   * (type 2) prices of this customer.
   */
  private IPDCustomerLockerPrice pdCustomerLockerPrice;

  public PDCustomerLockerManagement()
  {
    // The column lists here and the bind order in createOrStore must stay in step: the insert puts
    // CUSTOMER_ID first, while the update puts it last.
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  } // end Constructor

  @Override
  protected void actionsAfterCreatePO(CustomerLockerManagement obj)
      throws ServerArchipelException
  {
    CustomerLockerManagement clm = obj;
    // Both price collections are saved under clm.getID(), which is the customer ID bound as
    // CUSTOMER_ID on insert.
    genericStoreAll(clm.getID(), clm.getAllRentPrices());  
    genericStoreAll(clm.getID(), clm.getAllServicePrices());  
  }
  
  @Override
  protected void actionsAfterStorePO(CustomerLockerManagement obj)
      throws ServerArchipelException
  {
    CustomerLockerManagement clm = obj;
    genericStoreAll(clm.getID(), clm.getAllRentPrices());  
    genericStoreAll(clm.getID(), clm.getAllServicePrices());
    
    // Remove the rent (1) / service (2) prices when they are not charged
    if (clm.getChargeRent() == 0) { 
      // This runs after the stores above, so prices just saved for an uncharged kind are removed
      // again; for example, chargeRent 0 with chargeService 1 keeps only the service prices.
      pdCustomerLockerPrice.deleteAllPrices(clm.getID(), 1);
    }
    if (clm.getChargeService() == 0) {
      pdCustomerLockerPrice.deleteAllPrices(clm.getID(), 2);
    }
  }
  
  /**
   * Get the set of objects satisfying the selection criteria.
   * 
   *   SELECT CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE,
   *          FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST FROM CUSTOMERLOCKERMANAGEMENT
   */ 
  public ArrayList getCollection(SelectionCriteria sc)
      throws ServerArchipelException 
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt  = null;
    ResultSet     rs    = null;
    ArrayList al = null;

    try 
    {
      // The select ends with where 0=0, so an optional condition can always be appended with AND.
      String sqlStatement = getSQLSelectAll();

      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) 
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      // Prepare the statement
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) 
      {
        // Variables are bound only when the criteria produced a where clause; otherwise the
        // statement has no placeholders to fill.
        doBindVariables(stmt, sc);
      }

      // DO QUERY
      rs = stmt.executeQuery();

      // The fetch size only sets the starting capacity; a driver value of 0 just starts an empty
      // list.
      int n = rs.getFetchSize();
      al = new java.util.ArrayList(n);
      while (rs.next()) 
      {
        long id = rs.getLong(1);
        int i = 1;
        // Column 1 has already been read as the ID, so reading the attributes starts at column 2.
        i++;
        CustomerLockerManagement customerlockermanagement = new CustomerLockerManagement(id);
        // Any stored value other than Y, including null, reads as false.
        customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(i++)));
        customerlockermanagement.setChargeRent(rs.getInt(i++));   
        customerlockermanagement.setChargeService(rs.getInt(i++));
        customerlockermanagement.setFixedNumberBank(rs.getInt(i++));
        customerlockermanagement.setSystemUserID(rs.getLong(i++));
        customerlockermanagement.setTimestamp(rs.getTimestamp(i++));
        customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(i++)));

        al.add(customerlockermanagement);
      } // end loop for collection of customer 
    } 
    catch (Exception e) 
    {
      ExceptionHandlerServer.handle(e);
      // Failures are handled here instead of thrown; the caller gets the list built so far, or
      // null if the failure came before the query returned.
      return al;
    } 
    finally 
    {
      // 8. Tidy up
      DbUtils.close(rs, stmt);
    } //end try/catch/finally

    return al;

  } //end method getCollection(...)
  
  /* Get the set of attributes for the PO:
   * 
   *   SELECT CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE,
   *          FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST FROM CUSTOMERLOCKERMANAGEMENT
   */
  public void loadInfo(PreparedStatement stmt, CustomerLockerManagement po)
      throws Exception 
  {
    ResultSet     rs    = null;	
    try { 
      int i=1;
      CustomerLockerManagement customerlockermanagement = po;
      // The statement is expected to be the single-row select whose only placeholder is
      // CUSTOMER_ID; only its result set is closed here, and the statement stays with the caller.
      stmt.setLong(1, customerlockermanagement.getID());
      rs = stmt.executeQuery();
      if( !rs.next() )
      {
        // A missing row is reported as an SQLException carrying NO_DATA_FOUND rather than leaving
        // the object unfilled.
        throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
      }
      i=2;
      customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(i++)));
      customerlockermanagement.setChargeRent(rs.getInt(i++));
      customerlockermanagement.setChargeService(rs.getInt(i++));
      customerlockermanagement.setFixedNumberBank(rs.getInt(i++));
      customerlockermanagement.setSystemUserID(rs.getLong(i++));
      customerlockermanagement.setTimestamp(rs.getTimestamp(i++));
      customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(i++)));
    } finally {
      DbUtils.close(rs);
    }
  }
  
  /* Loads the locker management of the customer, or null if there is none
   */
  public CustomerLockerManagement loadIfExists (long customerID)
      throws ServerArchipelException
  {  
    Connection con = Transaction.getConnection();

    PreparedStatement stmt   = null;
    ResultSet         rs     = null;
    String            sqlStatement = null;
    CustomerLockerManagement customerlockermanagement = null;
    try
    {
      sqlStatement = 
        "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK," +
        " SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT " + 
        "WHERE CUSTOMER_ID = ? ";

      // 1. Prepare the statement
      stmt = con.prepareStatement(sqlStatement);

      // 2. Bind the PO id as an "in" parameter
      stmt.setLong(1, customerID);

      // 3. Get the data through the result set
      rs = stmt.executeQuery();

      // Only the first row is read; with no row, or after a handled exception, null is returned.
      if( rs.next() )
      {
        // The customer ID doubles as the object's ID, matching the table's key column.
        customerlockermanagement = new CustomerLockerManagement(customerID);
        int i = 2;
        customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(i++)));
        customerlockermanagement.setChargeRent(rs.getInt(i++));
        customerlockermanagement.setChargeService(rs.getInt(i++));
        customerlockermanagement.setFixedNumberBank(rs.getInt(i++));
        customerlockermanagement.setSystemUserID(rs.getLong(i++));
        customerlockermanagement.setTimestamp(rs.getTimestamp(i++));
        customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(i++)));
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // 4. Tidy up
      DbUtils.close(rs,stmt);
    } //end try/catch/finally
   
    return (customerlockermanagement);
  }
  
  /* No details are loaded here
   */
  public void loadDetails(CustomerLockerManagement po)
      throws ServerArchipelException 
  {
    CustomerLockerManagement customerlockermanagement = po;
  } // end loadDetails


  //***************************************************
  //* C-AUD methods 
  //***************************************************

  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
      throws Exception 
  {
    // No ID is generated; the returned value is the object's existing ID for both create and
    // store.
    long id = 0;
    // Parameter index: an insert binds CUSTOMER_ID at 1 and the seven values at 2 to 8, while an
    // update binds the seven values at 1 to 7 and the key at 8.
    int i=1;
    CustomerLockerManagement customerlockermanagement = (CustomerLockerManagement)po;

    // 1. Get ID, extract attribute values
    if(createOperation) 
    {
      // 1.1 Bind the key value
      stmt.setLong(1, customerlockermanagement.getID());
      i++; //id saved to the first place
    }

    // 2. Bind the other parameters
    stmt.setString(i++, customerlockermanagement.isUseLockerObligated() ? "Y" : "N");
    stmt.setInt(i++, customerlockermanagement.getChargeRent());
    stmt.setInt(i++, customerlockermanagement.getChargeService());
    stmt.setInt(i++, customerlockermanagement.getFixedNumberBank());
    stmt.setLong(i++, sysUserID);
    // The stored timestamp is always the time of this write, not the one held by the object.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
    stmt.setString(i++, customerlockermanagement.isShowLockerOnRouteList() ? "Y" : "N");

    if(!createOperation){
      // 2.1 Bind key value for the UPDATE statement
      stmt.setLong(i++,po.getID());
    }

    // 4. Execute the statement
    int rows = stmt.executeUpdate();

    // An update that matches no row is reported as NO_DATA_FOUND; the row count of an insert is
    // not checked.
    if (!createOperation && rows == 0)
    {
      throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
    }

    // 5. Return the ID
    return (customerlockermanagement.getID());
  }
  
  /**
   * Insert and update share createOrStore, differing only in the flag that chooses the bind
   * layout.
   */
  public long create(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID)
      throws Exception 
  {
    return (createOrStore(stmt, po, sysUserID, true));
  }

  public void store(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID)
      throws Exception  
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  
  private static String getSQLSelectAll()
  {
    return "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE," +
           " FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT where 0=0";
  }
  
  private static String getSQLSelectOneRecord()
  {
    return "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK," +
           " SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
  }
  
  private static String getSQLInsert()
  {
    return "insert into CUSTOMERLOCKERMANAGEMENT" +
           " (CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK," +
           " SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST ) values ( " + getParams(8) + " )";
  }
  
  private static String getSQLUpdate()
  {
    return "update CUSTOMERLOCKERMANAGEMENT" +
           " set USELOCKEROBLIGATED = ?, CHARGERENT = ?, CHARGESERVICE = ?," +
           " FIXEDNUMBERBANK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SHOWLOCKERONROUTELIST = ?  ".concat(
           "where CUSTOMER_ID = ? ");
  }
  
  private static String getSQLDelete()
  {
    return "delete from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? ";
  }
  
  private static String getLockAndGetUpdateInfo()
  {
    // FOR UPDATE locks the customer's row until the surrounding transaction ends, and returns the
    // last writer and write time.
    return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? for update ";
  }

} // end PDCustomerLockerManagement
