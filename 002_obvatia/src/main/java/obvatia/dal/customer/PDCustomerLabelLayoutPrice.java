package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/*
 * Persistence delegate CRUD methods for CUSTOMERLABELLAYOUTPRICE table
 */
@Repository /* Name components automatically */
public final class PDCustomerLabelLayoutPrice
extends PDPOChild<CustomerLabelLayoutPrice> implements IPDCustomerLabelLayoutPrice
{

  public PDCustomerLabelLayoutPrice()
  {

    // Parameter order is fixed: createOrStore binds id first only on create, then labeltype,
    // customer_id, price, startdate, systemuser_id, timestamp, and the key last on update, so the
    // column lists here must keep that order.
    super(/*CREATE*/  "insert into CUSTOMERLABELLAYOUTPRICE" +
          " (customerlabellayoutprice_id, labeltype, customer_id, price, startdate," +
          " systemuser_id, timestamp)" +
          " values (" + getParams(7) + ")"
          , /*STORE */"update CUSTOMERLABELLAYOUTPRICE" +
          " set labeltype = ?, customer_id = ?, price = ?, startdate = ?, " + 
          " systemuser_id = ?, timestamp = ?" +
          " where customerlabellayoutprice_id = ? "
          , /*REMOVE*/"delete from CUSTOMERLABELLAYOUTPRICE where customerlabellayoutprice_id = ? "
    );
    // LOAD filters only by customer, not by label type; the type filter is applied in Java inside
    // loadAll, so every label type of the customer is read from the database.
    LOAD = 
    "select customerlabellayoutprice_id, labeltype, customer_id, price, startdate, systemuser_id, timestamp" +
    " from customerlabellayoutprice where customer_id = ? ";      
  }

  /**
   * Loads the CustomerLabelLayoutPrice PS for specified parent using default label 
   * type = 1
   * 
   * @param parentID - the customer id we are looking for
   * @return all price objects of label type 1 that belong to that customer
   */ 
  public ArrayList loadAll(long parentID)
      throws ServerArchipelException
  {
    // The single-argument form always asks for label type 1; callers needing other types must use
    // the two-argument overload.
    return loadAll(parentID, 1);
  }
 
  /**
   * Loads the CustomerLabelLayoutPrice PS for specified parent and label 
   * type
   * 
   * @param parentID - the customer id we are looking for
   * @return all price objects of the given label type that belong to that customer
   */ 
  public ArrayList loadAll(long parentID, int type)
      throws ServerArchipelException
  {
    // 1. Get a Connection
    Connection con = Transaction.getConnection();
    
    // 2. Parepare handlers for the query and the result
    PreparedStatement stmtLoadAll = null;
    ResultSet         rs          = null;
    ArrayList al = null;
    try
    {
      // 3. Prepare the load statement
      stmtLoadAll = con.prepareStatement(LOAD);

      // 4. Bind the PO id as an "in" parameter
      stmtLoadAll.setLong(1, parentID);
      
      // 5. Execute the query
      rs = stmtLoadAll.executeQuery();
      // The list is created only after the query has run, so if preparing or executing fails, the
      // caller gets null rather than an empty list.
      al = new java.util.ArrayList();
      while( rs.next() )
      {
        long id = rs.getLong(1);
        CustomerLabelLayoutPrice customerlabellayoutprice = new CustomerLabelLayoutPrice(id);
        
        // 6. Get the CREATION attributes from the result set
        customerlabellayoutprice.setLabelType(rs.getInt(2));
        // The customer is rebuilt from parentID instead of column 3; both are equal because LOAD
        // filters on customer_id.
        customerlabellayoutprice.setCustomer(new Customer(parentID));
        customerlabellayoutprice.setPrice(rs.getDouble(4));
        customerlabellayoutprice.setStartDate(rs.getDate(5));
        customerlabellayoutprice.setSystemUserID(rs.getLong(6));
        customerlabellayoutprice.setTimestamp(rs.getTimestamp(7));
        
        // 7. Fill the Collection
        if(customerlabellayoutprice.getLabelType() == type) {
          // Rows of other label types are read and discarded here, so a customer with no prices of
          // the given type yields an empty list, not null.
          al.add(customerlabellayoutprice);
        }
      }
    } catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Errors are reported through the handler and swallowed; the caller may receive null or a
      // partly filled list.
      return al; // We do not want exception
    } finally
    {
      // 8. Tidy up
      try
      {
        DbUtils.close( rs );
        if(stmtLoadAll != null)
        {
          stmtLoadAll.close();
        }
      } catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);        
      }
    } //end try/catch/finally

    return al;
  } //end method loadAll(...)

  /* No details are loaded for CustomerLabelLayoutPrice
   * 
   */
  public void load(CustomerLabelLayoutPrice po) 
      throws ServerArchipelException
  {
  } // end load


  /************************************************
   * C-U helpers
   ************************************************/
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, 
      boolean createOperation)
  throws SQLException 
  {
    long id = 0; 

    // Start index for parameters
    int i = 1;
    CustomerLabelLayoutPrice customerlabellayoutprice = (CustomerLabelLayoutPrice)po;

    // 1. Get ID, extract attribute values and save them, if appropriate
    if(createOperation) 
    {
      try
      {
        Connection con = Transaction.getConnection();
        id = getTableNextID(con, "CUSTOMERLABELLAYOUTPRICE"); 
      }
      catch(Exception ex)
      {
        // The original cause is dropped and only the localized message from the resource bundle is
        // kept.
        throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The new id goes into the first placeholder only for INSERT; for UPDATE the first
      // placeholder is labeltype and the key is bound last.
      stmt.setLong(i++,id);
      po.setID(id); 
    }

    stmt.setInt (i++, customerlabellayoutprice.getLabelType());
    stmt.setLong(i++, parentID);
    stmt.setDouble(i++, customerlabellayoutprice.getPrice());
    stmt.setDate(i++, customerlabellayoutprice.getStartDate());
    stmt.setLong(i++, sysUserID);
    // The stored timestamp is always the server clock at write time, never the value carried by
    // the object.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

    if(!createOperation)
    {
      // 3. Bind key value for the UPDATE statement
      stmt.setLong(i++,po.getID());
    }

    // 4. Execute the statement
    int rows = stmt.executeUpdate();

    // An UPDATE touching no row means the record is gone, reported as NO_DATA_FOUND; INSERT has no
    // such check.
    if (!createOperation && rows == 0)
    {
      throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
    }

    // Returns 0 for store, since id is assigned only on create.
    return id;
  } // end createOrStore
  
  public long create(PreparedStatement stmt, long parentID, CustomerLabelLayoutPrice po, long sysUserID) 
      throws SQLException 
  {
    return createOrStore(stmt, parentID, po, sysUserID, true);
  }
  
  public void store(PreparedStatement stmt, long parentID, CustomerLabelLayoutPrice po, long sysUserID) 
      throws SQLException 
  {
    createOrStore(stmt, parentID, po, sysUserID, false);
  }
 
  /**
   *  Get the ID of the container to which this object is attached.
   */ 
  public long getParentID(PersistentObject po)
  {
    CustomerLabelLayoutPrice customerlabellayoutprice = (CustomerLabelLayoutPrice) po;
    return customerlabellayoutprice.getCustomer().getID();
  }
  
  /**
   *  Get a message to report in case of failure.
   */ 
  public String getErrorMessage(PersistentObject po)
  {
    CustomerLabelLayoutPrice customerlabellayoutprice = (CustomerLabelLayoutPrice )po;
    return customerlabellayoutprice.toString();
  }
  
  /*
   *  Get the price at the given date from the collection of prices as
   *  defined by the parameters.
   *  Search for the maximum (=latest) date SMALLER than or EQUAL to the given one
   *  and return that price.
   */ 
  public IPOPrice getActualPrice(long    parentID, 
                                 Date    date,
                                 int     type) 
      throws ServerArchipelException
  {
    Connection    con  = null;
    PreparedStatement stmt = null;
    ResultSet     rs   = null;

    try
    {
      // Worked example: with prices starting on the 1st and the 15th and date set to the 10th,
      // only the row from the 1st matches STARTDATE <= ?, so its price is returned; on the 15th
      // itself the newer row wins because of the descending order.
      con  = Transaction.getConnection();
      stmt = null;
      rs   = null;

      // 1. Query the database through the result set here:
      String sqlStatement = 
        "SELECT CUSTOMERLABELLAYOUTPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP" +
        " FROM  CUSTOMERLABELLAYOUTPRICE " +
        " where CUSTOMER_ID = ? and  LABELTYPE = ? and  STARTDATE <= ?" +
        " ORDER BY STARTDATE DESC ";

      // 3. Prepare the statement
      stmt = con.prepareStatement(sqlStatement);
      // 4. Bind parameters
      stmt.setLong(1, parentID);
      stmt.setInt (2, type);
      stmt.setDate (3, date);
      // 5. Execute and gather the data
      rs  = stmt.executeQuery();
      // No price starts on or before the given date, so there is no valid price; null is returned,
      // as it also is on any error.
      if( !rs.next() )
      {
        return null;
      }

      long id = rs.getLong(1);
      CustomerLabelLayoutPrice customerlabellayoutprice = new CustomerLabelLayoutPrice(id);
      customerlabellayoutprice.setCustomer(new Customer(parentID));
      // The label type is taken from the argument, not read back, because the query already
      // filters on it.
      customerlabellayoutprice.setLabelType(type);
      customerlabellayoutprice.setPrice(rs.getDouble(3));
      customerlabellayoutprice.setStartDate(rs.getDate(2));
      customerlabellayoutprice.setSystemUserID(rs.getLong(4));
      customerlabellayoutprice.setTimestamp(rs.getTimestamp(5));
      return customerlabellayoutprice;

    } catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;

    } finally
    {
      // 6. Tidy up
      DbUtils.close( rs, stmt);
    }
  } //end method getActualPrice

  /** 
   * removes all CustomerLabelLayout Prices in future together with 
   * the price valid on the current date, preserving the older past prices
   * @param customerID
   */
  public void removeCustomerLabelLayoutPriceForFuture(long customerID)
      throws ServerArchipelException
  {
    // 1. Get a Connection
    Connection con = Transaction.getConnection();

    // 2. Prepare statement handler 
    PreparedStatement stmt  = null;

    String sqlStatement = null;
    try
    {
      // Deletes every price starting now or later, plus the single latest price that started
      // before now, which is the one currently in effect; older prices stay. Both subquery and
      // outer query are bound to the same customer, hence two parameters.
      sqlStatement =
        " delete from customerLabelLayoutPrice cp \r\n " + 
        "where cp.customer_id = ? \r\n   "  +
        "and ((cp.startdate >= sysdate) or \r\n       "  +
        "((cp.startdate < sysdate) and \r\n       "  +
        "cp.startdate = (select max(cpr.startdate) \r\n                           "  +
        "from customerLabelLayoutPrice cpr \r\n                          "  +
        "where cpr.customer_id = ? \r\n                            " +
        "and cpr.startdate < sysdate))) " ;

      stmt = con.prepareStatement(sqlStatement);
      int i = 1;

      stmt.setLong(i++, customerID);
      stmt.setLong(i++, customerID);

      // The number of deleted rows is not checked, so a customer without prices is not an error.
      stmt.executeUpdate();
    }
    catch(SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try 
      {
        // 4. Tidy up
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      } // end 4
    } // end finally

  } // end removeCustomerLabelLayoutPriceForFuture
} // end PDCustomerLabelLayoutPrice class
