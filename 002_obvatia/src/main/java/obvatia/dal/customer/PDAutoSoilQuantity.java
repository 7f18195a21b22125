/*
 * Reads and writes the per-day quantities in the autosoilquantity table for one
 * productlistpercustomer id, using JDBC on the connection from Transaction.getConnection(). The
 * constructor fills the inherited REMOVE, CREATE and LOAD strings. Bulk load, replace and remove
 * work on every row of one plpc id. create and both store overloads share createOrStore, which
 * binds the columns in CREATE's order. The remaining methods look up, compare, update or delete
 * rows by plpc id and day. Most methods pass SQL failures to ExceptionHandlerServer.handle and
 * then fall back to null, -1, false or nothing, while createOrStore throws to its caller.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDAutoSoilQuantity extends PersistenceDelegate<AutoSoilQuantity> implements IPDAutoSoilQuantity
{
    /**
     * REMOVE and LOAD match every row of one productlistpercustomer_id rather than a single row;
     * CREATE has six placeholders in the order createOrStore binds them when creating.
     */
    public PDAutoSoilQuantity()
    {
      REMOVE = "delete from autosoilquantity where productlistpercustomer_id = ?";
      CREATE = "insert into autosoilquantity (autosoilquantity_id, productlistpercustomer_id, day_id, quantity, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)";
      LOAD = "select autosoilquantity_id, productlistpercustomer_id, day_id, quantity, systemuser_id, timestamp from autosoilquantity" +
             " where productlistpercustomer_id = ? ";

    }

   /**
     * loads AutoSoilQuantity's from DB
     * @param plpcID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
  @Override
   public ArrayList loadAutoSoilQuantities(long plpcID) throws ServerArchipelException
   {

     PreparedStatement stmtLoadAll = null;
     ResultSet rs=null;
     try{
         Connection con = Transaction.getConnection();
         stmtLoadAll = con.prepareStatement(LOAD);
         int idx = 1;
         // idx is left at 2 here but is reset to 1 for each row, because the result columns are
         // also read by position.
         stmtLoadAll.setLong(idx++, plpcID);
         rs = stmtLoadAll.executeQuery();
        ArrayList autoSoilQuantities = new ArrayList();
        AutoSoilQuantity autoSoilQty = null;
        while (rs.next())
        {
          idx = 1;
          // Columns are read in the order of LOAD's select list; the product list and day objects
          // are built from their ids alone.
          autoSoilQty = new AutoSoilQuantity(rs.getLong(idx++));
          autoSoilQty.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
          autoSoilQty.setDay(new Day(rs.getLong(idx++)));
          autoSoilQty.setQuantity(rs.getInt(idx++));
          autoSoilQty.setSystemUserID(rs.getLong(idx++));
          autoSoilQty.setTimestamp(rs.getTimestamp(idx++));
          autoSoilQuantities.add(autoSoilQty);
        }
        // No matching rows gives an empty list; the null below is reached only after an exception
        // was passed to handle and handle returned without throwing.
        return autoSoilQuantities;
     } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
     }finally{
         // The result set and statement are closed even when the query fails; a failure while
         // closing also goes to handle.
         try{
             DbUtils.close(rs);
             if(stmtLoadAll!=null)
                 stmtLoadAll.close();
         }catch(Exception e){
             ExceptionHandlerServer.handle(e);
         }
     }

     return null;
   }

   /**
    * stores AutoSoilQuantities for given productListperCustomerID
    * existing AutoSoilQuantities are removed first
    * @param plpcID long
    * @param autoSoilQuantities ArrayList
    * @throws ServerArchipelException
    */
  @Override
   public void storeAutoSoilQuantities(long plpcID, ArrayList autoSoilQuantities) throws ServerArchipelException
   {
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;

     long id = 0;
     int index = 1;
     // One timestamp is taken before the loop, so every row inserted in this call carries the same
     // time.
     Timestamp timestamp = new Timestamp(System.currentTimeMillis());

     try
     {
         // Delete-then-insert: all existing rows for plpcID are removed first, so a null or empty
         // list leaves the plpc with no rows at all.
         removeAutoSoilQuantities(plpcID);
         if(autoSoilQuantities == null)
           return;
         stmt = con.prepareStatement(CREATE);
         Iterator it = autoSoilQuantities.iterator();
         AutoSoilQuantity asq;
         while(it.hasNext())
         {
           index = 1;
           // Each element must be an AutoSoilQuantity; any other type throws ClassCastException,
           // which is not an SQLException and so is not caught below.
           asq = (AutoSoilQuantity)it.next();
           try {
             // Each row gets a new id from the table's next-id source. If that fails, the
             // statement is closed and an SQLException is thrown, which the catch below passes to
             // handle.
             id = super.getTableNextID(Transaction.getConnection(), "AUTOSOILQUANTITY");
           }
           catch (Exception ex) {
             DbUtils.close(stmt);
             throw new SQLException(getResourceBundle().
                                    getString("msgFail_to_get_nextID"));
           }
           asq.setID(id);
           stmt.setLong(index++, asq.getID());
           // The plpcID argument and getSysUserID() are written, not the object's own product list
           // or system user id.
           stmt.setLong(index++, plpcID);
           stmt.setLong(index++, asq.getDay().getID());
           stmt.setInt(index++, asq.getQuantity());
           stmt.setLong(index++, getSysUserID());
           stmt.setTimestamp(index++, timestamp);
           stmt.execute();
       }
     }catch(SQLException sqle){
         ExceptionHandlerServer.handle(sqle);
     } finally {
         DbUtils.close(stmt);
     }
   }

   /**
    * removes AutoSoilQuantities for given productLinePerCustomerID
    * @param plpcID long
    * @throws ServerArchipelException
    */
   @Override
  public void removeAutoSoilQuantities(long plpcID) throws ServerArchipelException
   {
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;

     try
     {
       // Deletes every row of the given plpc id, whatever the day.
       stmt = con.prepareStatement(REMOVE);
       stmt.setLong(1, plpcID);
       stmt.execute();
     }catch(SQLException sqle){
         ExceptionHandlerServer.handle(sqle);
     } finally {
         DbUtils.close(stmt);
     }
   }

   @Override
 public long create(PreparedStatement stmt, AutoSoilQuantity po, long sysUserID) throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  /**
   * When createOperation is true, it binds id, plpc, day, quantity, user and time as parameters 1
   * to 6. When false, the same five fields without the id take parameters 1 to 5 and the id is
   * bound sixth. The caller's statement must have that shape, for example an update whose WHERE
   * takes the id last.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException
  {
    long id = 0L;

    int index = 1;
    AutoSoilQuantity autoSoilQuantity = (AutoSoilQuantity)po;
    if(createOperation){
         try {
             // The new id is set on the object before the insert runs, so the object keeps it even
             // if the insert then fails.
             id = super.getTableNextID(Transaction.getConnection(),
                                       "AUTOSOILQUANTITY");
         }
         catch (Exception ex) {
             throw new SQLException(getResourceBundle().
                                    getString("msgFail_to_get_nextID"));
         }
         autoSoilQuantity.setID(id);
         stmt.setLong(index++, autoSoilQuantity.getID());
     }
     stmt.setLong(index++, autoSoilQuantity.getProductListPerCustomer().getID());
     stmt.setLong(index++, autoSoilQuantity.getDay().getID());
     stmt.setInt(index++, autoSoilQuantity.getQuantity());
     stmt.setLong(index++, sysUserID);
     // The timestamp is taken now, not from the object.
     stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
     if(!createOperation)
         stmt.setLong(index++, po.getID());

     int rows = stmt.executeUpdate();

    // An update that matches no row is turned into an SQLException carrying NO_DATA_FOUND; zero
    // rows on create is not checked.
    if(!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

     // On create this is the new id; on store it is 0.
     return id;
 }
  @Override
  @Deprecated
  public void loadInfo(PreparedStatement stmt, AutoSoilQuantity obj) throws Exception
  {

  }
  @Override
  public void load(AutoSoilQuantity po) throws ServerArchipelException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs=null;

    // Fills the passed object in place from the row with its own id; the ids of its product list
    // and day are replaced by new objects.
    try{
        conn = Transaction.getConnection();
        stmt = conn.prepareStatement("select autosoilquantity_id, productlistpercustomer_id, day_id, quantity, systemuser_id, timestamp from autosoilquantity" +
             " where autosoilquantity_id = ? ");
        int index = 1;
        AutoSoilQuantity autoSoilQuantity = po;
        // The query filters on autosoilquantity_id, so the object's own id is bound here.
        stmt.setLong(index++, autoSoilQuantity.getID());

        rs = stmt.executeQuery();

        if (rs.next())
        {
          // index starts at column 2, because column 1 is the object's own id, which is already set.
          index = 2;
          autoSoilQuantity.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
          autoSoilQuantity.setDay(new Day(rs.getLong(index++)));
          autoSoilQuantity.setQuantity(rs.getInt(index++));
          autoSoilQuantity.setSystemUserID(rs.getLong(index++));
          autoSoilQuantity.setTimestamp(rs.getTimestamp(index++));
        }
        else {
          // The NO_DATA_FOUND exception is caught just below and passed to handle like any other
          // failure.
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
     }finally{
         try{
             DbUtils.close(rs, stmt);
         }catch(Exception e){
             ExceptionHandlerServer.handle(e);
         }
     }
  }

  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
      // Returns null for any selection criteria.
      return null;
  }
  @Override
  @Deprecated
  public void store(PreparedStatement stmt, AutoSoilQuantity po,
                    long sysUserID) throws SQLException
  {
      createOrStore(stmt, po, sysUserID, false);
  }
  public void store(PreparedStatement stmt, long parentID,PersistentObject po,
                      long sysUserID) throws SQLException
  {
        // parentID is not used; this behaves exactly like the three-argument store.
        createOrStore(stmt, po, sysUserID, false);
  }
  /**
   * checks if there exists autosoils that have quantity that
   * exceed the delivery quantity (taking into account any
   * other delivery quantities set for the given
   * productlinepercustomer_id)
   * @param plpcID long
   * @param quantity int
   * @param dayNr int
   * @param standardDeliveryLineID long
   * @throws ServerArchipelException
   * @return boolean
   */
  @Override
  public boolean existsAutoSoilThatExceedsDelQty(long plpcID, int quantity, int dayNr, long standardDeliveryLineID) throws
      ServerArchipelException
  {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Example: other active standard delivery lines sum to 10 on the day and quantity is 5, so
    // totalDelQty is 15. An auto soil sum of 20 returns true, and a sum of 15 returns false.
    int otherSdlQty = 0;
    int totalDelQty = 0;
    try
    {
      // Sums the amounts of the plpc's other standard delivery lines on the day. The line being
      // edited is excluded by its id, because its new value arrives as quantity.
      String sqlStatement = " select sum(sda.amount)\n" +
          " from standarddeliveryline sdl, standarddeliveryamount sda\n" +
          " where sdl.standarddeliveryline_id = sda.standarddeliveryline_id\n" +
          " and sda.day_id = ? \n" +
          " and sdl.standarddeliveryline_id <> ? \n" +
          " and sdl.productlistpercustomer_id = ? \n" +
          " and sdl.dateactive < sysdate\n" +
          " and sdl.dateinactive >= sysdate\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, dayNr);
      stmt.setLong(2, standardDeliveryLineID);
      stmt.setLong(3, plpcID);

      rs = stmt.executeQuery();
      // SUM without GROUP BY yields one row even when nothing matches; its NULL reads as 0 through
      // getInt.
      if (rs.next())
      {
        otherSdlQty = rs.getInt(1);
      }
      totalDelQty = otherSdlQty + quantity;
      // Closed here because the variables are reused for the second query; finally only closes the
      // last pair.
      rs.close();
      stmt.close();

      sqlStatement = " select sum(asq.quantity)\n" +
          " from autosoilquantity asq\n" +
          " where asq.productlistpercustomer_id = ?\n" +
          " and asq.day_id = ?\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      stmt.setInt(2, dayNr);

      rs = stmt.executeQuery();
      if (rs.next())
      {
        int sum = rs.getInt(1);
        // Only a sum strictly greater than the total delivery quantity counts as exceeding.
        if(sum > totalDelQty)
          return true;
        else
          return false;
      }
      else
        return false;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // After a handled failure the answer is false, the same as "does not exceed".
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * returns the quantity for the given plpcID and dayID,
   * if it does not exist return -1
   * @param plpcID long
   * @param dayID long
   * @throws ServerArchipelException
   * @return int
   */
  @Override
  public int getQtyForPlpcAndDay(long plpcID, long dayID) throws ServerArchipelException
  {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // If several rows match, the quantity of the first one returned is used.
      String sqlStatement = "select asq.quantity\n" +
          "  from autosoilquantity asq\n" +
          " where asq.day_id = ?\n" +
          "   and asq.productlistpercustomer_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, dayID);
      stmt.setLong(2, plpcID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        return rs.getInt(1);
      }
      // -1 means no row, and the catch also returns -1, so callers cannot tell a missing row from
      // a handled failure.
      return -1;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * updates the autosoilquantity.quantity with the given parameters
   * @param plpcID long
   * @param dayNr int
   * @param amount int
   * @throws ServerArchipelException
   */
  @Override
  public void updateASQ(long plpcID, int dayNr, int amount) throws
      ServerArchipelException
  {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // Only the first matching row is read; no row means nothing is updated and no row is
      // inserted.
      String sqlStatement = "select asq.autosoilquantity_id, asq.quantity \n" +
          "  from autosoilquantity asq\n" +
          " where asq.productlistpercustomer_id = ? \n" +
          "   and asq.day_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      stmt.setInt(2, dayNr);
      rs = stmt.executeQuery();
      AutoSoilQuantity asq = null;
      if (rs.next())
      {
        asq = new AutoSoilQuantity();
        asq.setID(rs.getLong(1));
        asq.setQuantity(rs.getInt(2));
      }
      rs.close();
      stmt.close();

      // The update runs only for a stored quantity of 0 or more that differs from amount. Example:
      // stored 3 and amount 5 becomes 5, while stored 3 and amount 3, or stored -1, is left as is.
      if (asq != null && asq.getQuantity() >=0 && asq.getQuantity() != amount)
      {
        sqlStatement = "update autosoilquantity\n" +
            "set quantity = ? \n" +
            "where autosoilquantity_id = ? \n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, amount);
        stmt.setLong(2, asq.getID());
        stmt.executeUpdate();
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * removes the autosoilquantity for the given plpcID and dayNr
   * @param plpcID long
   * @param dayNr int
   * @throws ServerArchipelException
   */
  @Override
  public void removeASQ(long plpcID, int dayNr) throws ServerArchipelException
  {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // Finds the id of the first row for the plpc and day, then deletes only that row by id; if
      // several rows match, the others remain.
      String sqlStatement = "select asq.autosoilquantity_id\n" +
          "  from autosoilquantity asq\n" +
          " where asq.productlistpercustomer_id = ? \n" +
          "   and asq.day_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      stmt.setInt(2, dayNr);
      rs = stmt.executeQuery();
      AutoSoilQuantity asq = null;
      if (rs.next())
      {
        asq = new AutoSoilQuantity();
        asq.setID(rs.getLong(1));
      }
      rs.close();
      stmt.close();

      if (asq != null)
      {
        sqlStatement = "delete \n" +
            "from autosoilquantity asq \n" +
            "where asq.autosoilquantity_id = ?\n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, asq.getID());
        stmt.executeUpdate();
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * removes the autosoilquantity for the given dayID and customerID
   * @param customerID long
   * @param dayID long
   * @throws ServerArchipelException
   */
  @Override
  public void removeASQOnDeleteCustomerDeliveryDay(long customerID, long dayID) throws ServerArchipelException
  {
    java.sql.Connection con = obvatia.dal.Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      // Deletes the given day's rows for every product list of the customer; the join to product
      // limits this to plpc rows whose product_id exists in product.
      String sqlStatement =
          "delete from autosoilquantity asq\n" +
          " where asq.day_id = ?\n" +
          "   and asq.productlistpercustomer_id in\n" +
          "       (select plpc.productlistpercustomer_id\n" +
          "          from productlistpercustomer plpc, product pro\n" +
          "         where plpc.product_id = pro.product_id\n" +
          "           and plpc.customer_id = ? )\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, dayID);
      stmt.setLong(2, customerID);
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

}
