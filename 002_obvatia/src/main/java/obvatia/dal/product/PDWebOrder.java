/*
 * Reads and writes web orders in the WEBORDER table over JDBC, and builds the order, order line
 * and department lists the web portal shows. Plain create, store, load and lock go through the
 * PersistenceDelegate base: the constructor hands it the SQL from the static getSQL builders, and
 * loadInfo and createOrStore read and bind columns in exactly that column order. The other query
 * methods run their own SQL on the connection from Transaction.getConnection, close their
 * statements in finally and pass failures to ExceptionHandlerServer.handle. Several list methods
 * compute a shown status of 2, 3 or 4 from packing notes and order deadlines without writing it
 * back. Other methods also write order lines and delivery variations, not only the order row.
 */
package obvatia.dal.product;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Marked as a Spring repository component; final, so the SQL layout below cannot be changed by a
 * subclass.
 */
@Repository
public final class PDWebOrder
  extends PersistenceDelegate<WebOrder>
  implements IPDWebOrder
{
  /**
   * Gives the order deadline per plant and delivery date in getAllWebOrders; it has to be non-null
   * before that method runs.
   */
  private IPDOrderDeadLine pdOrderDeadLine;
  /**
   * Supplies the size ID that createWebOrdersLinesForDistributionPoint treats as matching every
   * size in the customer's product list.
   */
  private IPDSizeDefinition pdSizeDefinition;
  /**
   * Resolves the product-list-per-distribution-point ID that the max order quantity function needs
   * when order lines are created.
   */
  private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  
  /**
   * The base class runs these statements through loadInfo, create and store, so their placeholder
   * order has to match the binding order in those methods.
   */
  public PDWebOrder()
  {
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }
  
  /**
   * Runs the full-column select, optionally narrowed by the criteria, and maps each row to a
   * WebOrder that holds only the IDs of its linked objects.
   */
  public ArrayList<WebOrder> getCollection(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<WebOrder> al = null;
    try
    {
      // The base select ends in "where 0=0", so extra conditions can always be joined with AND.
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (null != sqlWhere) {
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      stmt = con.prepareStatement(sqlStatement);
      // Binding only happens when a WHERE part was added, because without it the statement has no
      // placeholders.
      if (null != sqlWhere) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity; the list grows as more rows come.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        // Column 1 is the ID, read just above, so the remaining fields start at column 2 and
        // follow the select list in getSQLSelectOneRecord.
        int index = 1 + 1;
        WebOrder weborder = new WebOrder(id);
        weborder.setWebOrderNumber(rs.getLong(index++));
        weborder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(index++)));
        weborder.setCustomer(new Customer(rs.getLong(index++)));
        weborder.setOrderEntryDate(rs.getDate(index++));
        weborder.setDeliveryDate(rs.getDate(index++));
        weborder.setCustomerReference(rs.getString(index++));
        weborder.setOverruleDelStd(rs.getString(index++));
        weborder.setStatus(rs.getInt(index++));
        weborder.setCreationWebUser(new WEBUser(rs.getLong(index++)));
        weborder.setWebUser(new WEBUser(rs.getLong(index++)));
        weborder.setOrigin(rs.getInt(index++));
        weborder.setSystemUserID(rs.getLong(index++));
        weborder.setTimestamp(rs.getTimestamp(index++));
        al.add(weborder);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return al;
  }
  
  /**
   * Fills an existing WebOrder from the LOAD statement: the ID is bound to the single placeholder,
   * and columns 2 to 14 are read in select-list order into the fields.
   */
  public void loadInfo(PreparedStatement stmt, WebOrder po)
    throws Exception
  {
    int index = 1;WebOrder weborder = po;
    stmt.setLong(1, weborder.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // Only the first row is used; WEBORDER_ID identifies one order, so more rows are not
      // expected.
      if (rs.next())
      {
        index = 2;
        weborder.setWebOrderNumber(rs.getLong(index++));
        weborder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(index++)));
        weborder.setCustomer(new Customer(rs.getLong(index++)));
        weborder.setOrderEntryDate(rs.getDate(index++));
        weborder.setDeliveryDate(rs.getDate(index++));
        weborder.setCustomerReference(rs.getString(index++));
        weborder.setOverruleDelStd(rs.getString(index++));
        weborder.setStatus(rs.getInt(index++));
        weborder.setCreationWebUser(new WEBUser(rs.getLong(index++)));
        weborder.setWebUser(new WEBUser(rs.getLong(index++)));
        weborder.setOrigin(rs.getInt(index++));
        weborder.setSystemUserID(rs.getLong(index++));
        weborder.setTimestamp(rs.getTimestamp(index++));
      }
      else
      {
        // A missing row is reported as an SQLException carrying the NO_DATA_FOUND vendor code, so
        // callers can tell "not found" apart from other database errors.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    finally
    {
      DbUtils.close(new Object[] { rs });
    }
  }
  
  /**
   * Shared binder for the insert and the update. Create fills 14 placeholders: new ID, then 13
   * fields ending with the timestamp. Store fills 13 fields and then puts the ID last for the
   * WHERE clause, which is 14 placeholders as well.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    long id = 0L;
    int index = 1;
    WebOrder weborder = (WebOrder)po;
    if (createOperation)
    {
      try
      {
        // The new ID comes from getTableNextID on this transaction's connection, and it is written
        // back into the object before binding, so the caller sees it after the insert.
        id = getTableNextID(Transaction.getConnection(), "WEBORDER");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      weborder.setID(id);
      stmt.setLong(1, weborder.getID());
      // Moves the index from 1 to 2 so the field bindings below land on the insert's columns 2 to
      // 14.
      index++;
    }
    stmt.setLong(index++, weborder.getWebOrderNumber());
    stmt.setLong(index++, weborder.getProcessingBusinessUnit().getID());
    stmt.setLong(index++, weborder.getCustomer().getID());
    stmt.setDate(index++, weborder.getOrderEntryDate());
    stmt.setDate(index++, weborder.getDeliveryDate());
    stmt.setString(index++, weborder.getCustomerReference());
    stmt.setString(index++, weborder.getOverruleDelStd());
    stmt.setInt(index++, weborder.getStatus());
    stmt.setLong(index++, weborder.getCreationWebUser().getID());
    stmt.setLong(index++, weborder.getWebUser().getID());
    stmt.setInt(index++, weborder.getOrigin());
    // The system user and the timestamp come from the argument and the current time, not from the
    // object, so every write stamps who saved it and when.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matched no row means the order no longer exists; an insert is not checked
    // here.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    // Returns the new ID for a create and 0 for a store.
    return id;
  }
  
  public long create(PreparedStatement stmt, WebOrder po, long sysUserID)
    throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  
  public void store(PreparedStatement stmt, WebOrder po, long sysUserID)
    throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  
  /**
   * Lists orders of a customer whose delivery date equals the given date exactly, with only ID,
   * number and reference filled, in ascending order number; no match gives an empty list.
   */
  public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customerId, Date deliveryDate)
    throws ServerArchipelException
  {
    ArrayList<WebOrder> data = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      Connection con = Transaction.getConnection();
      
      String sqlStatement = " SELECT wo.weborder_id, wo.webordernumber, wo.customerreference \n FROM weborder wo \n WHERE wo.customer_link_id = ? \n      AND wo.deliverydate = ? \n ORDER BY wo.webordernumber ASC ";
      
      stmt = con.prepareStatement(sqlStatement);
      

      int idx = 1;
      stmt.setLong(idx++, customerId);
      stmt.setDate(idx++, deliveryDate);
      data = new ArrayList();
      for (rs = stmt.executeQuery(); rs.next();)
      {
        idx = 1;
        WebOrder wo = new WebOrder(rs.getLong(idx++));
        // The delivery date is copied from the argument rather than read, because the query only
        // matches that date.
        wo.setDeliveryDate(deliveryDate);
        wo.setWebOrderNumber(rs.getLong(idx++));
        wo.setCustomerReference(rs.getString(idx++));
        data.add(wo);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return data;
  }
  
  /**
   * Lists the customer's departments that have at least one web order line, through its
   * distribution point, on the given delivery date, sorted by department number.
   */
  public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customerId, long webUserId, Date deliveryDate)
    throws ServerArchipelException
  {
    ArrayList<Department> data = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      Connection con = Transaction.getConnection();
      String sqlStatement = " SELECT d.department_id, d.departmentnumber, d.description \n FROM department d \n WHERE d.customer_id = ? \n";
      // A web user ID above 0 also limits the result to departments linked to that user through
      // webuserdepartment; 0 or less shows all the customer's departments.
      if (webUserId > 0L) {
        sqlStatement = new StringBuilder(String.valueOf(sqlStatement)).append("      AND EXISTS (SELECT 1 FROM webuserdepartment wud, webusercustomer wuc \n").append("                  WHERE wud.webusercustomer_id = wuc.webusercustomer_id \n").append("                        AND wuc.webuser_id = ? \n").append("                        AND wud.department_id = d.department_id) \n").toString();
      }
      sqlStatement = new StringBuilder(String.valueOf(sqlStatement)).append("      AND EXISTS (SELECT 1 FROM weborder wo, weborderline wol, distributionpoint dp \n").append("                  WHERE wo.weborder_id = wol.weborder_id \n").append("                        AND wol.distributionpoint_link_id = dp.distributionpoint_id \n").append("                        AND dp.department_id = d.department_id \n").append("                        AND wo.customer_link_id = d.customer_id \n").append("                        AND wo.deliverydate = trunc(?)) \n").append(" ORDER BY d.departmentnumber ASC ").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      
      // Placeholder positions move with the optional user filter: with a user, customer is 1, user
      // 2 and date 3; without one, customer is 1 and date 2.
      int idx = 1;
      stmt.setLong(idx++, customerId);
      if (webUserId > 0L) {
        stmt.setLong(idx++, webUserId);
      }
      stmt.setDate(idx++, deliveryDate);
      
      Department d = null;
      data = new ArrayList();
      rs = stmt.executeQuery();
      while (rs.next())
      {
        idx = 1;
        d = new Department(rs.getLong(idx++));
        d.setNumber(rs.getLong(idx++));
        d.setDescription(rs.getString(idx++));
        data.add(d);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return data;
  }
  
  /**
   * Loads the customer's orders with the given status and a delivery date from now on, each with
   * its order lines, and works out the status to show from packing notes and the plant's order
   * deadline.
   */
  public ArrayList getAllWebOrders(long customerID, long webUserLanguageID, int status, long webPlantID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {
      // Column 2 is the weekday description in the user's language, column 3 the login name of the
      // last web user, and columns 4 and 5 are max(1) flags: 1 when some line has a packing note
      // whose status code is outside 30 and 40 (column 4) or equal to 30 (column 5), otherwise
      // NULL.
      String sqlStatement = "select wo.weborder_id,\n       (select dd.description\n          from day_desc dd\n         where dd.language_id = ?\n           and dd.day_id = GETABSDAYNUMBER(wo.deliverydate)),\n       (select wu.loginname\n          from webuser wu\n         where wu.webuser_id = wo.webuser_id),\n       (select max(1)\n           from weborderline wl, deliveryvariations dv, packingnote pn \n           where dv.weborderline_id = wl.weborderline_id\n           and wl.weborder_id = wo.weborder_id\n           and dv.packingnote_id > 0\n           and pn.packingnote_id = dv.packingnote_id \n           and pn.status_id not in (select s.status_id\n                                   from status s\n                                  where s.statustype = 'PN'\n                                      and s.code in ('30', '40'))),\n       (select max(1)\n         from weborderline wl, deliveryvariations dv, packingnote pn\n         where dv.weborderline_id = wl.weborderline_id\n         and wl.weborder_id = wo.weborder_id\n         and pn.packingnote_id = dv.packingnote_id\n         and pn.status_id = (select s.status_id\n                         from status s\n                        where s.statustype = 'PN'\n                          and s.code = '30')\n )\n  from weborder wo\n where wo.deliverydate >= ?\n   and wo.customer_link_id = ?\n   and wo.status = ? \n  order by wo.deliverydate, wo.webordernumber";
      

      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(i++, webUserLanguageID);
      // Today's date is bound as the lower limit, so only orders delivered today or later are
      // returned.
      stmt.setDate(i++, new Date(System.currentTimeMillis()));
      stmt.setLong(i++, customerID);
      stmt.setInt(i++, status);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        WebOrder webOrder = new WebOrder(rs.getLong(1));
        loadInfo(webOrder);
        // The weekday description is stored in the customer's remark field.
        webOrder.getCustomer().setRemark(rs.getString(2));
        String loginName = rs.getString(3);
        if (!rs.wasNull()) {
          webOrder.getWebUser().setLoginName(loginName);
        }
        // Packing-note flags only change the status when status 1 was asked for: column 4 set
        // gives 2, otherwise column 5 set gives 4, and with neither the status stays 1.
        if (status == 1)
        {
          int dv = rs.getInt(4);
          if (!rs.wasNull())
          {
            webOrder.setStatus(2);
          }
          else
          {
            dv = rs.getInt(5);
            if (!rs.wasNull()) {
              webOrder.setStatus(4);
            }
          }
        }
        // Each order costs a further query for its lines and one for its deadline, so the work
        // grows with the number of orders returned.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WEBORDER_ID", 1, Long.valueOf(webOrder.getID()), 9);
        webOrder.setWebOrderLines(genericGetAll(sc, WebOrderLine.class));
        Timestamp deadline = pdOrderDeadLine.getOrderDeadLine(webPlantID, webOrder.getDeliveryDate());
        if (deadline != null)
        {
          Timestamp sysTimestamp = new Timestamp(System.currentTimeMillis());
          // A deadline already passed overrides the status with 3, even when 2 or 4 was set just
          // above.
          if (ABSUtil.compareTimestamps(sysTimestamp, deadline, false) > 0) {
            webOrder.setStatus(3);
          }
        }
        al.add(webOrder);
      }
    }
    catch (ServerArchipelException|SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return al;
  }
  
  /**
   * Returns confirmed orders to status 0 where possible, and returns the orders that could not be
   * revoked. Steps, in order: delivery variations of status-1 orders without a blocking packing
   * note are deleted for all given IDs in one statement. Then each order is checked separately.
   */
  public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> orders, long webUserID)
    throws ServerArchipelException
  {
    // Holds the orders that keep status 1 because a packing note with origin 0 blocks them.
    ArrayList<WebOrder> failedWebOrders = new ArrayList();
    
    Iterator<WebOrder> it = orders.iterator();
    StringBuilder sb = new StringBuilder("");
    while (it.hasNext())
    {
      WebOrder order = it.next();
      // Builds a comma list of the order IDs with a trailing comma, for example IDs 5 and 7 give
      // "5,7,", trimmed below to "5,7". An empty order list leaves the builder empty, and
      // substring(0, -1) then throws, which lands in the catch below.
      sb.append(new StringBuilder(String.valueOf(order.getID())).append(",").toString());
    }
    Connection con = null;
    PreparedStatement stmt = null;PreparedStatement stmt2 = null;
    ResultSet rs = null;
    try
    {
      con = Transaction.getConnection();
      String sql = new StringBuilder("delete deliveryvariations \nwhere deliveryvariations.weborderline_id in\n       (select WOL.WEBORDERLINE_ID\n          from WEBORDER     WO,\n               WEBORDERLINE WOL\n         where WOL.WEBORDER_ID = WO.WEBORDER_ID           and WO.STATUS =1\n           and not exists (select 1\n  from weborderline wl, deliveryvariations dv, packingnote pn\n where dv.weborderline_id = wl.weborderline_id\n   and dv.packingnote_id = pn.packingnote_id\n   and wl.weborder_id = WO.WEBORDER_ID\n   and dv.packingnote_id > 0\n   and pn.origin = 0)\n           and WO.WEBORDER_ID in (").append(sb.substring(0, sb.length() - 1)).append("))").toString();
      
      stmt = con.prepareStatement(sql);
      // This delete runs before any order is checked, so it clears the delivery variations of all
      // qualifying status-1 orders in the list at once.
      stmt.executeUpdate();
      // The delete statement is closed here because the variable is reused for the per-order
      // packing-note check.
      DbUtils.close(new Object[] { stmt });
      String sql2 = "(select 1\n  from weborderline wl, deliveryvariations dv, packingnote pn\n where dv.weborderline_id = wl.weborderline_id\n   and dv.packingnote_id = pn.packingnote_id\n   and wl.weborder_id = ?\n   and dv.packingnote_id > 0\n   and pn.origin = 0) \n";
      
      String updateOrder = "update WEBORDER set WEBORDER.Status=0, \n WEBORDER.webuser_id = ?, WEBORDER.systemuser_id = ?, WEBORDER.timestamp = ? \nwhere WEBORDER.weborder_id = ? \n  and WEBORDER.STATUS =1 \n and not exists \n(select 1\n  from weborderline wl, deliveryvariations dv, packingnote pn\n where dv.weborderline_id = wl.weborderline_id\n   and dv.packingnote_id = pn.packingnote_id\n   and wl.weborder_id = WEBORDER.weborder_id\n   and dv.packingnote_id > 0\n   and pn.origin = 0) \n";
      
      Iterator<WebOrder> it2 = orders.iterator();
      stmt = con.prepareStatement(sql2);
      stmt2 = con.prepareStatement(updateOrder);
      WebOrder webOrder = null;
      while (it2.hasNext())
      {
        webOrder = it2.next();
        stmt.setLong(1, webOrder.getID());
        // The result of the previous order is closed before the next query, so only one cursor is
        // open at a time.
        DbUtils.close(new Object[] { rs });
        rs = stmt.executeQuery();
        // orders that already have packing notes cannot be revoked
        if (!rs.next())
        {
          // The update repeats the status-1 and packing-note conditions, so an order that is not
          // in status 1 is neither updated nor added to the failed list.
          stmt2.setLong(1, webUserID);
          stmt2.setLong(2, getSession().getSysUserProfile().getID());
          stmt2.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          stmt2.setLong(4, webOrder.getID());
          stmt2.executeUpdate();
          continue;
        }
        failedWebOrders.add(webOrder);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Rollback only runs when handle returns instead of throwing, and it then undoes the delete
      // and any status changes made so far.
      Transaction.rollback();
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
      DbUtils.close(new Object[] { stmt2 });
    }
    return failedWebOrders;
  }
  
  /**
   * Select list shared by getCollection and the loaders: ID first, then 13 fields in the order the
   * read loops expect.
   */
  private static String getSQLSelectAll()
  {
    return "select WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where 0=0";
  }
  
  private static String getSQLSelectOneRecord()
  {
    return "select WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ?";
  }
  
  private static String getSQLInsert()
  {
    // The insert's 14 placeholders match createOrStore with createOperation true: ID first,
    // timestamp last.
    return new StringBuilder("insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_LINK_ID, ORDERENTRYDATE, DELIVERYDATE, CUSTOMERREFERENCE, OVERRULEDELSTD, STATUS, CREATIONWEBUSER_ID, WEBUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP ) values ( ").append(getParams(14)).append(" )").toString();
  }
  
  private static String getSQLUpdate()
  {
    // The update sets 13 columns and takes the ID as the 14th placeholder, matching createOrStore
    // with createOperation false.
    return "update WEBORDER set WEBORDERNUMBER = ?, PROCESSINGBUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, ORDERENTRYDATE = ?, DELIVERYDATE = ?, CUSTOMERREFERENCE = ?, OVERRULEDELSTD = ?, STATUS = ?, CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, ORIGIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBORDER_ID = ? ";
  }
  
  private static String getSQLDelete()
  {
    return "delete from WEBORDER where WEBORDER_ID = ? ";
  }
  
  private static String getLockAndGetUpdateInfo()
  {
    // Locks the order row and returns the columns the base class needs to check for concurrent
    // changes.
    return "select SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ? for update ";
  }
  
  /**
   * Lists every order of the customer delivered from today on, with status, web user, order lines
   * and an order deadline computed per plant, as shown on the order-by-date page.
   */
  public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerID, long webUserLanguageID, long webUserPlantID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
    ArrayList<WebOrder> al = null;
    try
    {
      // Column 16 goes back from the delivery date to the plant's order weekday. With delivery day
      // 5 and order day 3 it is the delivery date minus 2 days. With delivery day 2 and order day
      // 6 it is minus (2 - 6) minus 7, so 3 days earlier. Column 17 holds the deadline time of
      // day.
      String sqlStatement = "select wo.weborder_id,\n       wo.deliverydate,\n       (select dd.description\n          from day_desc dd\n         where dd.language_id = ?\n           and dd.day_id = getabsdaynumber(wo.deliverydate)),\n       wo.webordernumber,\n       wo.customerreference,\n       wo.status,\n       wo.orderentrydate,\n       wo.webuser_id,\n       (select wu.loginname\n          from webuser wu\n         where wu.webuser_id = wo.webuser_id),\n       (select max(1)\n           from weborderline wl, deliveryvariations dv, packingnote pn \n           where dv.weborderline_id = wl.weborderline_id\n           and wl.weborder_id = wo.weborder_id\n           and dv.packingnote_id > 0\n           and pn.packingnote_id = dv.packingnote_id \n           and pn.status_id not in (select s.status_id\n                                   from status s\n                                  where s.statustype = 'PN'\n                                      and s.code in ('30', '40'))),\n       (select max(1)\n         from weborderline wl, deliveryvariations dv, packingnote pn\n         where dv.weborderline_id = wl.weborderline_id\n         and wl.weborder_id = wo.weborder_id\n         and pn.packingnote_id = dv.packingnote_id\n         and pn.status_id = (select s.status_id\n                         from status s\n                        where s.statustype = 'PN'\n                          and s.code = '30')\n       ),\n       wo.creationwebuser_id,\n       wo.timestamp,\n       wo.processingbusinessunit_id,\n       wo.overruledelstd, \n      (select (case when  d.orderday_id <= getabsdaynumber(wo.deliverydate) then \n                   wo.deliverydate - (getabsdaynumber(wo.deliverydate) - d.orderday_id)\n               else \n                   wo.deliverydate - (getabsdaynumber(wo.deliverydate) - d.orderday_id) - 7\n               end)\n       from orderdeadline d\n       where d.plant_id = ? \n       and d.deliveryday_id = getabsdaynumber(wo.deliverydate))       ,(select d.deadline from orderdeadline d where d.plant_id = ?  and d.deliveryday_id = getabsdaynumber(wo.deliverydate))   from weborder wo \n  where wo.deliverydate >= ?\n  and wo.customer_link_id = ?\n order by wo.deliverydate, wo.webordernumber";
      






      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(i++, webUserLanguageID);
      // The plant ID is bound twice because both deadline subqueries filter on it.
      stmt.setLong(i++, webUserPlantID);
      stmt.setLong(i++, webUserPlantID);
      stmt.setDate(i++, ABSUtil.getTruncSysdate());
      stmt.setLong(i++, customerID);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        WebOrder webOrder = new WebOrder(rs.getLong(1));
        webOrder.setCustomer(new Customer(customerID));
        webOrder.setDeliveryDate(rs.getDate(2));
        webOrder.setDayDescription(rs.getString(3));
        webOrder.setWebOrderNumber(rs.getLong(4));
        webOrder.setCustomerReference(rs.getString(5));
        webOrder.setStatus(rs.getInt(6));
        webOrder.setOrderEntryDate(rs.getDate(7));
        // The web user is only replaced when column 8 is not NULL; otherwise the order keeps
        // whatever web user it was built with.
        long webUSerID = rs.getLong(8);
        if (!rs.wasNull())
        {
          webOrder.setWebUser(new WEBUser(webUSerID));
          webOrder.getWebUser().setLoginName(rs.getString(9));
        }
        // Same flag rule as in getAllWebOrders: a status-1 order shows 2 when column 10 is set,
        // otherwise 4 when column 11 is set.
        if (webOrder.getStatus() == 1)
        {
          int dv = rs.getInt(10);
          if (!rs.wasNull())
          {
            webOrder.setStatus(2);
          }
          else
          {
            dv = rs.getInt(11);
            if (!rs.wasNull()) {
              webOrder.setStatus(4);
            }
          }
        }
        webOrder.setCreationWebUser(new WEBUser(rs.getLong(12)));
        webOrder.setTimestamp(rs.getTimestamp(13));
        webOrder.setProcessingBusinessUnit(new BusinessUnit(rs.getLong(14)));
        webOrder.setOverruleDelStd(rs.getString(15));
        Date dateDeadLine = rs.getDate(16);
        if (!rs.wasNull())
        {
          // deadline = order day date combined with the deadline time of day
          Timestamp timeDeadLine = rs.getTimestamp(17);
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(dateDeadLine.getTime());
          Calendar cDeadLine = Calendar.getInstance();
          cDeadLine.setTimeInMillis(timeDeadLine.getTime());
          // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so an order date of
          // day D and a deadline time of 14:30:00 give D at 14:30:00; milliseconds come from the
          // date.
          c.set(11, cDeadLine.get(11));
          c.set(12, cDeadLine.get(12));
          c.set(13, cDeadLine.get(13));
          webOrder.setDeadline(new Timestamp(c.getTimeInMillis()));
        }
        // Unlike getAllWebOrders, only status-0 orders turn into 3 once the deadline has passed;
        // status 1, 2 and 4 are left as they are.
        if ((webOrder.getStatus() == 0) && (webOrder.getDeadline() != null) && (ABSUtil.compareTimestamps(currentTimestamp, webOrder.getDeadline(), false) > 0)) {
          webOrder.setStatus(3);
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WEBORDER_ID", 1, Long.valueOf(webOrder.getID()), 9);
        webOrder.setWebOrderLines(genericGetAll(sc, WebOrderLine.class));
        al.add(webOrder);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return al;
  }
  
  /**
   * Proposes the next order number for a business unit as its highest existing number plus 1, for
   * example 41 gives 42. With no orders, max returns NULL, getLong gives 0, and the result is 1.
   */
  public long getNextIDForWebOrder(long buID)
    throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      Connection con = Transaction.getConnection();
      
      String sqlStatement = " select max(w.webordernumber)\n   from weborder w\nwhere w.processingbusinessunit_id = ? \n";
      
      stmt = con.prepareStatement(sqlStatement);
      

      int idx = 1;
      stmt.setLong(idx++, buID);
      for (rs = stmt.executeQuery(); rs.next();) {
        return rs.getLong(1) + 1L;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // -1 is returned after a failure, provided handle returns instead of throwing.
      return -1L;
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return -1L;
  }
  
  /**
   * Returns the ID of an order of this customer and web user with status below 1 on the given day,
   * ignoring time of day, or -1 when there is none. Without ORDER BY, any one of several matches
   * may come back.
   */
  public long getWebOrderIDForDeliveryDate(long customerID, long webUSerID, Date deliveryDate)
    throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      Connection con = Transaction.getConnection();
      
      String sqlStatement = "select wo.weborder_id from weborder wo\nwhere wo.customer_link_id = ?\nand wo.status < 1 \nand trunc(wo.deliverydate) = trunc(?)\nand wo.webuser_id = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      

      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setDate(idx++, deliveryDate);
      stmt.setLong(idx++, webUSerID);
      for (rs = stmt.executeQuery(); rs.next();) {
        return rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return -1L;
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return -1L;
  }
  
  /**
   * Maps the five supported selection-criteria properties to column names; any other name throws
   * IllegalArgumentException, and a null name throws from equals.
   */
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("WEBORDER_ID")) {
      return "weborder_id";
    }
    if (property.equals("ORIGIN")) {
      return "ORIGIN";
    }
    if (property.equals("STATUS")) {
      return "STATUS";
    }
    if (property.equals("CUSTOMER_LINK_ID")) {
      return "CUSTOMER_LINK_ID";
    }
    if (property.equals("WEBUSER_ID")) {
      return "WEBUSER_ID";
    }
    throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
  }
  
  /**
   * Adds an empty order line to the given order for every product, size and finishing method that
   * the distribution point may order on the date and that the order does not have yet, then
   * commits.
   */
  public long createWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long workOrderID, String tom, Date deliveryDate, long webUserID, boolean isCustomerDeliveryDate)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WEBUser currentWU = new WEBUser(webUserID);
    long webOrderLineID = 0L;
    try
    {
      long starID = this.pdSizeDefinition.getSizeStarID();
      // Each type-of-merchandise value gets its own placeholder in the IN list, so the number of
      // placeholders follows the parsed list.
      ArrayList<String> tomValues = splitInList(tom);
      

      // Column 4 is 1 when the order already has a line for the combination and NULL otherwise. A
      // per-distribution-point size matches the customer list either on the same size or when the
      // customer entry uses the star size. The day-of-week filter on standard delivery amounts is
      // only added for a customer delivery date.
      String sqlStatement = new StringBuilder("select distinct plpd.product_id,\n       plpd.sizedefinition_id,\n       plpd.finishingmethod_id,\n       (select 1 from weborderline wol \n             where wol.weborder_id=? \n             and wol.product_link_id = p.product_id\n             and wol.finishingmethod_id = plpd.finishingmethod_id\n             and wol.sizedefinition_link_id = plpd.sizedefinition_id\n             and wol.distributionpoint_link_id = plpd.distributionpoint_id) \n\nfrom product p, productlistpercustomer plpc,productlistperdistribpoint plpd\nwhere\n     p.product_id = plpc.product_id\nand  p.product_id = plpd.product_id\nand  (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id=?)\nand  plpc.finishingmethod_id = plpd.finishingmethod_id\nand  plpd.product_id = plpc.product_id\nand  plpd.distributionpoint_id = ?\nand p.typeofmerchandise in (").append(getParams(tomValues.size())).append(")\n").append("and plpc.dateactive <= ?\n").append("and plpc.dateinactive > ?\n").append("and plpc.customer_id = ?").append("   and exists ( select 1 from  \n").append("                standarddeliveryline sdl,standarddeliveryamount sda \n").append("                where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n").append("                and sdl.dateactive <= ?\n").append("                and sdl.dateinactive >= ?\n").append("                and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n").append(isCustomerDeliveryDate ? "and sda.day_id = getabsdaynumber(?)\n" : "").append("               )").toString();
      


      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      // Binding follows the SQL text: order 1, star size 2, distribution point 3, then the
      // merchandise values. With two values, those take 4 and 5, then dates 6 and 7, customer 8,
      // dates 9 and 10, and the optional weekday date 11.
      stmt.setLong(i++, workOrderID);
      stmt.setLong(i++, starID);
      stmt.setLong(i++, distributionID);
      for (String tomValue : tomValues) {
        stmt.setString(i++, tomValue);
      }
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      if (isCustomerDeliveryDate) {
        stmt.setDate(i++, deliveryDate);
      }
      for (rs = stmt.executeQuery(); rs.next();)
      {
        long productID = rs.getLong(1);
        long sizeID = rs.getLong(2);
        long finishingID = rs.getLong(3);
        
        // getLong returns 0 for NULL, so wasNull, not this value, decides whether a line already
        // exists.
        webOrderLineID = rs.getLong(4);
        WebOrderLine line = null;
        // no existing order line for this product combination yet
        if (rs.wasNull())
        {
          line = new WebOrderLine();
          line.setWebOrder(new WebOrder(workOrderID));
          line.setProduct(new Product(productID));
          line.setSizeDefinition(new SizeDefinition(sizeID));
          line.setFinishingMethod(new FinishingMethod(finishingID));
          line.setDistributionPoint(new DistributionPoint(distributionID));
          // A new line starts with quantity 0 and status -1, and the current user is both its
          // creator and its last web user.
          line.setQuantityOrdered(0);
          line.setStatus(-1);
          line.setCreationWebUser(currentWU);
          line.setWebUser(currentWU);
          long plpdID = this.pdProductListPerDistributionPoint.getPLPDPID(distributionID, productID, sizeID, finishingID);
          
          int maxOrderQty = -1;
          CallableStatement cstmt = null;
          try
          {
            cstmt = con.prepareCall("{? = call f_getmaxorderqty( ?, ? )}");
            // Type 4 is java.sql.Types.INTEGER, the function's return value in parameter 1.
            cstmt.registerOutParameter(1, 4);
            cstmt.setLong(2, plpdID);
            cstmt.setDate(3, deliveryDate);
            
            cstmt.execute();
            // The maximum quantity is read for each new line through its own callable statement,
            // which is closed right after.
            maxOrderQty = cstmt.getInt(1);
          }
          finally
          {
            DbUtils.close(new Object[] { cstmt });
          }
          line.setMaxOrderQty(maxOrderQty);
          line.setID(genericCreate(line));
        }
      }
      // The commit covers every line created above; a failure before it skips the commit and goes
      // to the handler.
      Transaction.commit();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    // Returns column 4 of the last row read: 1 when that combination already had a line, 0 when it
    // did not, and 0 when no row matched.
    return webOrderLineID;
  }
  
  /**
   * Splits a comma list and strips one pair of surrounding single quotes, turning doubled quotes
   * into single ones. For example "'A', 'It''s', B" gives A, It's and B. A null list becomes the
   * single value "null", and an empty string gives one empty value.
   */
  private static ArrayList<String> splitInList(String list)
  {
    ArrayList<String> values = new ArrayList<String>();
    for (String part : String.valueOf(list).split(","))
    {
      String value = part.trim();
      if ((value.length() >= 2) && (value.startsWith("'")) && (value.endsWith("'"))) {
        value = value.substring(1, value.length() - 1).replace("''", "'");
      }
      values.add(value);
    }
    return values;
  }
  
  /**
   * Stamps an order with the web user, the system user and the current time. The customer
   * reference and delivery date are changed only when given as non-null.
   */
  public void updateInfoForWebOrder(long webOrderID, long webUserID, Date date, String reference)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      String sqlStatement = new StringBuilder("update weborder wo set \n       wo.webuser_id =?,\n       wo.systemuser_id=?,\n       wo.timestamp=?\n").append(reference != null ? ",wo.customerreference=?\n" : "").append(date != null ? ",wo.deliverydate=?\n" : "").append("where wo.weborder_id =?").toString();
      


      stmt = con.prepareStatement(sqlStatement);
      // Positions move with the optional parts: with both null the order ID is 4; with both given,
      // the reference is 4, the date 5 and the ID 6.
      int index = 1;
      stmt.setLong(index++, webUserID);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      if (reference != null) {
        stmt.setString(index++, reference);
      }
      if (date != null) {
        stmt.setDate(index++, date);
      }
      stmt.setLong(index++, webOrderID);
      // The number of updated rows is not checked, so an unknown order ID changes nothing and
      // reports nothing.
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(new Object[] { stmt });
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }
  
  /**
   * Same as createWebOrder(order, true): the order number comes from the business unit's own
   * sequence.
   */
  public WebOrder createWebOrder(WebOrder order)
    throws ServerArchipelException
  {
    return createWebOrder(order, true);
  }
  
  /**
   * Gives the order a number from a sequence, inserts it, sets its new ID and adds the weekday
   * description of its delivery date in the web user's language.
   */
  public WebOrder createWebOrder(WebOrder order, boolean checkSEQforBU)
    throws ServerArchipelException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    long sysUserID = 0L;
    long id = -1L;
    try
    {
      conn = Transaction.getConnection();
      sysUserID = getSysUserID();
      if (checkSEQforBU) {
        // The sequence name is SEQ_WEBORDER_ followed by the business unit code, so the code must
        // be set on the order's processing business unit before this call.
        order.setWebOrderNumber(getSequenceNextVal(new StringBuilder("SEQ_WEBORDER_").append(order.getProcessingBusinessUnit().getCode()).toString()));
      } else {
        order.setWebOrderNumber(getSequenceNextVal("SEQ_WEBORDER"));
      }
      stmt = getPrepareStatement(conn, order, true);
      id = create(stmt, order, sysUserID);
      order.setID(id);
      // The web user and its language must be set on the order, because the description lookup
      // reads the language ID.
      String dayDesc = DescriptionObjectPDHelper.getDescription("DAY", ABSUtil.getABSDayOfWeek(order.getDeliveryDate()), order.getWebUser().getLanguage().getID(), null);
      


      order.setDayDescription(dayDesc);
      
      return order;
    }
    catch (Exception ex)
    {
      // A duplicate-key or primary-key error is raised as UniqueConstrainedException, carrying the
      // error code as text, unless such errors are meant to be logged; then it goes to the handler
      // like any other failure.
      if ((!isLogUniqueConstrainedException()) && ((ex instanceof SQLException)) && ((((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) || (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
        throw new UniqueConstrainedException(new StringBuilder().append(((SQLException)ex).getErrorCode()).toString(), ex.getMessage());
      }
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(new Object[] { stmt });
    }
    return order;
  }
  
  /**
   * Sets the ordered quantity of one product for a laundry order on a delivery date. It reuses the
   * newest matching order or creates one, then updates the matching line or creates it.
   */
  public WebOrder createOrUpdateWebOrderForLaundryOrder(ProductListPerDistributionPoint pldp, long webUserID, Date deliveryDate, int quantityOrdered)
    throws ServerArchipelException, ABSWebServiceException, SQLException
  {
    WebOrder webOrder = null;
    PreparedStatement stmt = null;
    PreparedStatement updateQtyStmt = null;
    ResultSet rs = null;
    ProductListPerDistributionPoint plpdp = null;
    String sqlStatement = null;
    String sqlUpdateQtyStmt = null;
    long webOrderLineID = -1L;
    Date today = new Date(System.currentTimeMillis());
    try
    {
      Connection con = Transaction.getConnection();
      
      // Only orders with OverruleDelStd 'Y' for this user, customer and date count, and only those
      // whose business unit handles the product group's activity for the customer; the highest
      // order number comes first.
      sqlStatement = " select wo.webordernumber , wo.weborder_id from weborder wo\nwhere  wo.deliverydate = ? and WO.WebUser_ID = ? and " + 
      


        "WO.Customer_Link_ID = ? and WO.OverruleDelStd = 'Y' " + 
        " and WO.ProcessingBusinessUnit_ID" + 
        " in (Select CA.Processbusinessunit_Id From CustomerActivities CA Where CA.Customer_ID = WO.customer_Link_ID" + 
        " And CA.Activity_ID = ?" + 
        "   ) order by wo.webordernumber desc ";
      

      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      stmt.setDate(idx++, deliveryDate);
      stmt.setLong(idx++, webUserID);
      stmt.setLong(idx++, pldp.getDistributionPoint().getDepartment().getCustomer().getID());
      stmt.setLong(idx++, pldp.getProduct().getProductGroup().getActivity().getID());
      // Only the first row is taken, that is the order with the highest number.
      for (rs = stmt.executeQuery(); rs.next();)
      {
        idx = 1;
        webOrder = new WebOrder(rs.getLong(2));
        webOrder.setWebOrderNumber(rs.getLong(1));
        break;
      }
      if (webOrder == null)
      {
        long buID = -1L;
        
        String sqlString = " SELECT CA.PROCESSBUSINESSUNIT_ID  FROM CUSTOMERACTIVITIES CA  WHERE 1 = 1 ";
        

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CA.CUSTOMER_ID", 1, Long.valueOf(pldp.getDistributionPoint().getDepartment().getCustomer().getID()), 9);
        
        sc.addCondition("CA.ACTIVITY_ID", 1, Long.valueOf(pldp.getProduct().getProductGroup().getActivity().getID()), 9);
        
        // The business unit comes from the customer's activity record, and a missing result is
        // turned into -1 by toInt.
        buID = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
        if (buID <= -1L)
        {
          throw new ABSWebServiceException(new StringBuilder(" Could not determine Business Unit for customer and activity: ( ").append(pldp.getDistributionPoint().getDepartment().getCustomer().getID()).append(", ").append(pldp.getProduct().getProductGroup().getActivity().getID()).append(" ) ").toString());
        }
        // ID -1 marks an order not yet stored; createWebOrder replaces it.
        webOrder = new WebOrder(-1L);
        webOrder.setProcessingBusinessUnit(new BusinessUnit(buID));
        
        webOrder.setCreationWebUser(new WEBUser(webUserID));
        webOrder.setWebUser(new WEBUser(webUserID));
        // The business unit code is loaded because createWebOrder builds the sequence name from
        // it.
        String buCode = (String)HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1, new String[] { "BUSINESSUNIT_ID" }, new Object[] { Long.valueOf(buID) });
        

        webOrder.getProcessingBusinessUnit().setCode(buCode);
        webOrder.setOrderEntryDate(today);
        webOrder.setDeliveryDate(deliveryDate);
        webOrder.setCustomer(new Customer(pldp.getDistributionPoint().getDepartment().getCustomer().getID()));
        
        webOrder.getWebUser().setLanguage(getSession().getCurrentLanguage());
        webOrder.setOverruleDelStd("Y");
        webOrder.setOrigin(1);
        webOrder.setSystemUserID(getSession().getSysUserProfile().getID());
        // Selected is true only when this call created the order, and it is set to false for a
        // reused one.
        webOrder.setSelected(true);
        createWebOrder(webOrder);
      }
      else
      {
        loadInfo(webOrder);
        webOrder.setSelected(false);
      }
      // a missing order line makes the lookup throw; the line is created then
      try
      {
        webOrderLineID = HelperService.getIDByCode("WEBORDERLINE", "WEBORDERLINE_ID", 5, new String[] { "WEBORDER_ID", "DISTRIBUTIONPOINT_LINK_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "FINISHINGMETHOD_ID" }, new Object[] { Long.valueOf(webOrder.getID()), Long.valueOf(pldp.getDistributionPoint().getID()), Long.valueOf(pldp.getProduct().getID()), Long.valueOf(pldp.getSizeDefinition().getID()), Long.valueOf(pldp.getFinishingMethod().getID()) });
      }
      catch (ServerArchipelException sae)
      {
        WebOrderLine wol = new WebOrderLine(-1L);
        wol.setWebOrder(webOrder);
        wol.setProduct(pldp.getProduct());
        wol.setSizeDefinition(pldp.getSizeDefinition());
        wol.setFinishingMethod(pldp.getFinishingMethod());
        wol.setDistributionPoint(pldp.getDistributionPoint());
        wol.setCreationWebUser(new WEBUser(webUserID));
        wol.setWebUser(new WEBUser(webUserID));
        wol.setQuantityOrdered(quantityOrdered);
        wol.setSystemUserID(getSession().getSysUserProfile().getID());
        wol.setTimestamp(new Timestamp(System.currentTimeMillis()));
        genericCreate(wol);
      }
      // Only a line that already existed has an ID above 0; a line created in the catch above
      // keeps -1 here, so neither the update nor the order stamp runs for it.
      if (webOrderLineID > 0L)
      {
        sqlUpdateQtyStmt = "update weborderline wol\n   set wol.quantityordered = ?,\n       wol.webuser_id      = ?,\n       wol.systemuser_id  = ?,\n       wol.timestamp       = ?\n where wol.weborderline_id = ?";
        


        updateQtyStmt = con.prepareStatement(sqlUpdateQtyStmt);
        int index = 1;
        updateQtyStmt.setInt(index++, quantityOrdered);
        updateQtyStmt.setLong(index++, webUserID);
        updateQtyStmt.setLong(index++, getSession().getSysUserProfile().getID());
        updateQtyStmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        updateQtyStmt.setLong(index++, webOrderLineID);
        updateQtyStmt.executeUpdate();
        // Null date and reference mean only the user, system user and timestamp of the order
        // change.
        updateInfoForWebOrder(webOrder.getID(), webUserID, null, null);
      }
    }
    catch (ABSWebServiceException wex)
    {
      // A missing business unit reaches the caller as a new ABSWebServiceException with the same
      // message; every other failure goes to the handler.
      throw new ABSWebServiceException(wex.getMessage());
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(new Object[] { rs, stmt });
        if (updateQtyStmt != null) {
          updateQtyStmt.close();
        }
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return webOrder;
  }
  
  /**
   * Returns the order of the customer for the date with the highest order number, fully loaded, or
   * null when there is none.
   */
  public WebOrder getWebOrderForDeliveryDate(long customerID, Date deliveryDate)
    throws ServerArchipelException, ABSWebServiceException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WebOrder webOrder = null;
    try
    {
      Connection con = Transaction.getConnection();
      String sqlStatement = "select wo.weborder_id from weborder wo\nwhere wo.customer_link_id = ?\n and wo.deliverydate = ?\norder by wo.webordernumber desc";
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setDate(idx++, deliveryDate);
      for (rs = stmt.executeQuery(); rs.next();)
      {
        idx = 1;
        // The value read here is discarded; the ID is read again for the constructor.
        rs.getLong(1);
        webOrder = new WebOrder(rs.getLong(idx));
        loadInfo(webOrder);
        break;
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
        // The result set and the statement are closed in separate try blocks, so a failure closing
        // one still lets the other close.
        DbUtils.close(new Object[] { rs });
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
      try
      {
        DbUtils.close(new Object[] { stmt });
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return webOrder;
  }
  
  /**
   * Lists, as text, the distinct numbers of customers linked to the web user that use order by
   * date on the portal and have status-0 orders delivered today or later. The user must either
   * have no department limit for the customer or have at least one order line in one of their
   * departments.
   */
  public ArrayList<String> getCountedWebOrderCustomersForLogOff(long webUserID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date today = new Date(System.currentTimeMillis());
    // The list starts empty, so no matching customer gives an empty list rather than null.
    ArrayList<String> al = new ArrayList();
    try
    {
      String sqlStatement = "SELECT DISTINCT c.customernumber  FROM weborder wo, customer c, webusercustomer wuc, customerinternetoptions cio  WHERE wuc.customer_id = wo.customer_link_id    AND wo.customer_link_id = c.customer_id    AND c.customer_id = cio.customer_id    AND cio.orderbydatewebportal = 'Y'    AND wuc.webuser_id = ?    AND wo.status = 0   AND wo.deliverydate >= ?    AND (NOT EXISTS         (SELECT 1            FROM webuserdepartment wud, webusercustomer wuc           WHERE wud.webusercustomer_id = wuc.webusercustomer_id             AND wuc.webuser_id = ?             AND wuc.customer_id = wo.customer_link_id) OR         (EXISTS          (SELECT 1             FROM webuserdepartment wud, webusercustomer wuc            WHERE wud.webusercustomer_id = wuc.webusercustomer_id              AND wuc.webuser_id = ?              AND wuc.customer_id = wo.customer_link_id) AND EXISTS          (SELECT 1             FROM weborderline      wol,                  distributionpoint dp,                  webusercustomer   wuc,                  webuserdepartment wud            WHERE wol.weborder_id = wo.weborder_id              AND wol.distributionpoint_link_id = dp.distributionpoint_id              AND dp.department_id = wud.department_id              AND wud.webusercustomer_id = wuc.webusercustomer_id              AND wuc.webuser_id = ?              AND wuc.customer_id = wo.customer_link_id))) ";
      
      stmt = con.prepareStatement(sqlStatement);
      // Placeholders 1, 3, 4 and 5 all take the web user ID, and 2 takes today's date.
      stmt.setLong(1, webUserID);
      stmt.setDate(2, today);
      stmt.setLong(3, webUserID);
      stmt.setLong(4, webUserID);
      stmt.setLong(5, webUserID);
      for (rs = stmt.executeQuery(); rs.next();)
      {
        long customerNumber = rs.getLong(1);
        al.add(String.valueOf(customerNumber));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(new Object[] { rs, stmt });
    }
    return al;
  }
  
  /**
   * Returns an order with origin 2 for the customer, web user and status, fully loaded, or null
   * when none matches; without ORDER BY, any one of several matches may be returned.
   */
  public WebOrder getWebOrderForWeb(long status, long customerId, long webUserID)
    throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WebOrder webOrder = null;
    try
    {
      Connection con = Transaction.getConnection();
      String sqlStatement = "select wo.weborder_id from weborder wo \nwhere wo.customer_link_id = ? \n and wo.webuser_id = ? \nand wo.status = ? \nand wo.origin = ? \n ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      stmt.setLong(idx++, customerId);
      stmt.setLong(idx++, webUserID);
      stmt.setLong(idx++, status);
      // The origin filter is always 2 and is not a parameter of this method.
      stmt.setLong(idx++, 2L);
      for (rs = stmt.executeQuery(); rs.next();)
      {
        idx = 1;
        // The value read here is discarded, and the constructor reads column 1 again.
        rs.getLong(1);
        webOrder = new WebOrder(rs.getLong(idx));
        loadInfo(webOrder);
        break;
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
        DbUtils.close(new Object[] { rs });
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
      try
      {
        DbUtils.close(new Object[] { stmt });
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return webOrder;
  }
}
