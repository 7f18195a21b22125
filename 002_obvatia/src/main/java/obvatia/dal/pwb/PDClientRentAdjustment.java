/*
 * Reads and writes rows of the CLIENTRENTADJUSTMENT table through JDBC, turning them into
 * ClientRentAdjustment objects that belong to a client. The constructor hands fixed insert, update
 * and delete statements to the PDPOChild base, and create and store bind their values through
 * createOrStore in the same column order as those statements. readDataIntoObject decodes the
 * ten-column layout that loadAll, load, loadClientRentAdjustmentView and loadClientRentAdjustment
 * share, and each caller chooses the start index. The other queries serve screens, where rows are
 * grouped per product, size and finishing method and a price comes from PricesPDHelper, as well as
 * the running-total check in verifyNegativeRent and invoicing, which builds nested maps of
 * quantities per year-week. Every method takes its connection from Transaction.getConnection() and
 * passes failures to ExceptionHandlerServer.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The class is final, so it cannot be subclassed, and it is used through
 * IPDClientRentAdjustment.
 */
@Repository
public final class PDClientRentAdjustment extends PDPOChild<ClientRentAdjustment>
    implements IPDClientRentAdjustment
{
  
  /**
   * Source of the size "star" ID. Only the budget subqueries of
   * getClientRentAdjustmentsForInvoicePerPSFMYearWeek read it, where it is bound as the
   * alternative size that also matches a product list entry.
   */
  private IPDSizeDefinition pdSizeDefinition;
  /**
   * Creates a new PDClientRentAdjustment object.
   */
  public PDClientRentAdjustment()
  {
    // The statement texts come from static builders because instance state cannot be used before
    // super returns. The parameter order in createOrStore must match the column lists of the
    // insert and update statements.
    super(PDClientRentAdjustment.getSQLInsert(), 
    PDClientRentAdjustment.getSQLUpdate(), PDClientRentAdjustment.getSQLDelete());
  }

  //~ Methods ------------------------------------------------------------------------------------

  /**
   * This method reads the data from the result set into the given
   * persistent object. Subclasses have to take care of name clashes
   * in table joins.
   * 
   * @param rs is the resultset object
   * @param po is the object to be filled from the resultset
   * @param idx is the first index to be read from the result set
   * @return int index of the next column to be read
   * @throws SQLException if reading from the result set fails
   */
  @Override
  public int readDataIntoObject(ResultSet rs, ClientRentAdjustment po, int idx)
                         throws SQLException
  {
       // Delegates with loadall set to false. The four-argument version never reads the flag, so
       // both overloads read the same columns.
       return(readDataIntoObject(rs, po, idx, false));
  }
  
  /**
   * readDataIntoObject.
   * 
   * @param rs
   *        ResultSet
   * @param po
   *        ClientRentAdjustment
   * @param index
   *        int
   * @param loadall
   *        boolean
   * @throws SQLException
   *         if anything fails
   * @return int
   */
  @Override
  public int readDataIntoObject(ResultSet rs, ClientRentAdjustment po, int index, 
  boolean loadall) throws SQLException
  {
    
    // Expects ten columns starting at index, in this order: CLIENT_ID, PRODUCT_ID,
    // SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK,
    // SYSTEMUSER_ID and TIMESTAMP. The caller reads the ID column itself. The method returns index
    // + 10, so a call starting at 2 returns 12 and a call starting at 1 returns 11, and callers go
    // on reading their extra columns from there.
    ClientRentAdjustment adj = po;
    // The client, product, size definition and finishing method are built as shells that hold only
    // an ID. Their codes and descriptions are not loaded here.
    adj.setClient(new Client(rs.getLong(index++)));
    adj.setProduct(new Product(rs.getLong(index++)));
    adj.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
    adj.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
    adj.setAdjustmentDate(rs.getDate(index++));
    adj.setQuantity(rs.getInt(index++));
    
    // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing reason code
    // from ID 0. A missing one is stored as null, which createOrStore writes back as NULL.
    long reasonCodeID = rs.getLong(index++);
    if(rs.wasNull())
      adj.setReasonCode(null);
    else adj.setReasonCode(new ReasonCode(reasonCodeID));    
    adj.setRemark(rs.getString(index++));
    adj.setSystemUserID(rs.getLong(index++));
    adj.setTimestamp(rs.getTimestamp(index++));

    // return the next index
    return index;

  }

  /**
   * loadAll.
   * 
   * @param parentID
   *        long
   * @throws ServerArchipelException
   *         when method fails
   * @return ArrayList
   */
  @Override
  public ArrayList<ClientRentAdjustment> loadAll(long parentID)
                    throws ServerArchipelException
  {
    // Loads every adjustment of one client, with parentID bound as CLIENT_ID, and returns them in
    // whatever order the database delivers.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ClientRentAdjustment> list = null;

    try
    {
      // The select-all statement filters by client, and parameter 1 is bound with
      // parentID.
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      // The list is created only after the query has run. If an earlier step fails and the handler
      // returns, the method returns null rather than an empty list.
      list= new ArrayList<ClientRentAdjustment>();
      
      while(rs.next())
      {
        // Column 1 of the select-all statement is CLIENTRENTADJUSTMENT_ID, so the shared reader
        // starts at column 2.
        ClientRentAdjustment adj = new ClientRentAdjustment(rs.getLong(1));
        readDataIntoObject(rs, adj, 2);
        list.add(adj);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally 
    {
      // Closing is wrapped in its own try, so a failure while closing goes to the handler instead
      // of leaving the finally block.
      try 
      {
        DbUtils.close(rs);
        if ( stmtLoadAll != null)
        {
                stmtLoadAll.close();
        }
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return list;
  }

  /**
   * load.
   * 
   * @param po
   *        PersistentObject
   * @throws ServerArchipelException
   *         when method fails
   */
  @Override
  public void load(ClientRentAdjustment po) throws ServerArchipelException
  {
    // Fills an existing object whose ID is already set. Every field read by readDataIntoObject is
    // overwritten from the row.
    ClientRentAdjustment adj = po;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, adj.getID());
      rs = stmt.executeQuery();
      
      // No matching row is turned into a SQLException carrying the NO_DATA_FOUND code, so it
      // reaches the handler by the same path as driver errors.
      if (rs.next())
      {
        readDataIntoObject(rs, adj, 2);
      }
      else
      {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }    
  }
  
  /**
   * createOrStore.
   * 
   * @param createOperation
   *        boolean
   * @throws SQLException
   *         when method fails
   * @param stmt
   *        PreparedStatement
   * @param parentID 
   *          long
   * @param po
   *        PersistentObject
   * @param sysUserID
   *        long
   * @return long
   */
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, 
  boolean createOperation)
    throws SQLException
  {
    // id stays 0 on the update path. Only an insert returns the newly assigned ID.
    long id = 0L;
    ClientRentAdjustment adj = (ClientRentAdjustment) po;
    // Parameter positions differ between the two statements. The insert binds the ID at 1,
    // CLIENT_ID at 2 and TIMESTAMP at 11. The update binds CLIENT_ID at 1 and TIMESTAMP at 10, and
    // then the ID at 11 for its where clause.
    int index = 1;
    if (createOperation)
    {
      try
      {
        // The new key comes from getTableNextID for this table on the transaction's connection.
        // Any failure is rethrown as a SQLException with the localized message
        // msgFail_to_get_nextID.
        id = getTableNextID(Transaction.getConnection(), "CLIENTRENTADJUSTMENT");
      }     
      catch (Exception ex)
      {      
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The ID is stored on the object before the insert runs, so the caller holds the key even
      // though it uses the return value.
      adj.setID(id);      
      stmt.setLong(index++, adj.getID());
    }
    
  
    // The owner is taken from parentID, not from adj.getClient(), so the client set on the object
    // is ignored when writing.
    stmt.setLong(index++, parentID);
    // Product, size definition and finishing method must be set. A null one fails here with a
    // NullPointerException before anything is executed.
    stmt.setLong(index++, adj.getProduct().getID());
    stmt.setLong(index++, adj.getSizeDefinition().getID());
    stmt.setLong(index++, adj.getFinishingMethod().getID());
    stmt.setDate(index++, adj.getAdjustmentDate());
    stmt.setInt(index++, adj.getQuantity());
    // A null reason code is written as SQL NULL. Its position still takes one index, so the later
    // columns keep their places.
    if(adj.getReasonCode() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, adj.getReasonCode().getID());
    stmt.setString(index++, adj.getRemark());
    // The caller's sysUserID and the current server time are written, whatever values the object
    // holds. The object's own timestamp is not updated.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation)
    {
      // Only the update statement has this trailing where-clause parameter.
      stmt.setLong(index++, po.getID());
    }

    int i = stmt.executeUpdate();

    if (!createOperation)
    {
      // An update that matches no row, for example because the record was deleted, is reported as
      // NO_DATA_FOUND. The row count of an insert is not checked.
      if (i == 0)    
      {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }     
    return id;
  }

  /**
   * Creates the record.
   * 
   * @param stmt
   *        insert statement
   * @param parentID 
   *          ID of the client
   * @param po
   *        rent adjustment
   * @param sysUserID
   *        ID of the system user
   * @return 
   *      the new ID
   * @throws SQLException
   *         when method fails
   */
  @Override
  public long create(PreparedStatement stmt, long parentID, ClientRentAdjustment po, long sysUserID)
           throws SQLException
  {
    // Insert path: it assigns a new ID and returns it.
    return(createOrStore(stmt, parentID, po, sysUserID, true));
  }

  /**
   * Stores the record.
   * 
   * @param stmt
   *        update statement
   * @param parentID 
   *          ID of the client
   * @param po
   *        rent adjustment
   * @param sysUserID
   *        ID of the system user
   * @throws SQLException
   *         when method fails
   */
  @Override
  public void store(PreparedStatement stmt,long parentID, ClientRentAdjustment po, long sysUserID)
    throws SQLException
  {
    // Update path: it throws NO_DATA_FOUND when no row has this ID.
    createOrStore(stmt, parentID, po, sysUserID, false);
  }


  /**
   * Get the ID of the parent object.
   * 
   * @param po
   *        rent adjustment
   * @return long
   *      ID of the parent object
   */
  @Override
  public long getParentID(PersistentObject po)
  {
    // Returns -1 when the adjustment has no client, so callers receive a sentinel instead of a
    // NullPointerException.
    ClientRentAdjustment adj = (ClientRentAdjustment) po;
    if (adj.getClient() != null)
    {
      return adj.getClient().getID();
    }
    else
    {
      return -1;
    }
  }

  /**
   * Gives an appropriate message dependent on the persistent object.
   * This is needed by some exceptions.
   * 
   * @param po
   *        Persistent Object
   * @return String
   *      message
   */
  @Override
  public String getErrorMessage(PersistentObject po)
  {
    // The message is whatever the adjustment's toString produces.
    ClientRentAdjustment adj = (ClientRentAdjustment) po;
    return adj.toString();
  }

  //~ Methods ------------------------------------------------------------------------------------

  /**
   * Get statement for reading all children
   * 
   * @return - SQL Statement
   */
  private static String getSQLSelectAll()
  {
    // Returns eleven columns, with the ID first followed by the ten columns readDataIntoObject
    // reads. This is why loadAll starts reading at 2.
    return " select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, " +
    "FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, " +
    "TIMESTAMP  from CLIENTRENTADJUSTMENT  where CLIENT_ID = ?";
  }

  /**
   * Get statement for reading this object
   * 
   * @return SQL Statement
   */
  private static String getSQLSelectOneRecord()
  {
    // Same column layout as the select-all statement, filtered by one CLIENTRENTADJUSTMENT_ID.
    return " select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, " +
    "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, " +
    "REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP  from CLIENTRENTADJUSTMENT  " +
    "where CLIENTRENTADJUSTMENT_ID = ? ";
    
  }

  /**
   * Get an insert statement
   * 
   * @return - SQL Statement
   */
  private static String getSQLInsert()
  {
    // The count passed to getParams must equal the eleven listed columns and the eleven values
    // bound on the insert path of createOrStore.
    return 
    new StringBuilder(" insert into CLIENTRENTADJUSTMENT  (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ")
    .append("ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
    .append(getParams(11))
    .append(" )").toString();
  }

  /**
   * Get an update statement
   * 
   * @return - SQL Statement
   */
  private static String getSQLUpdate()
  {
    // Ten set-columns and then the ID in the where clause, eleven placeholders in all. This order
    // matches the update path of createOrStore.
    return " update CLIENTRENTADJUSTMENT  set  CLIENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, " +
    "ADJUSTMENTDATE = ?, QUANTITY = ?, REASONCODE_ID = ?, REMARK = ?, SYSTEMUSER_ID = ?, " +
    "TIMESTAMP = ?  where CLIENTRENTADJUSTMENT_ID = ? ";
  }

  /**
   * Get a delete statement
   * 
   * @return - SQL Statement
   */
  private static String getSQLDelete()
  {
    return " delete from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ? ";
  }

  /**
   * getLockAndGetUpdateInfo.
   * 
   * @return String
   */
  private static String getLockAndGetUpdateInfo()
  {
    // "for update" locks the selected row until the transaction ends, so a read of the last user
    // and timestamp cannot race with a concurrent write.
    return " select SYSTEMUSER_ID, TIMESTAMP " + "from CLIENTRENTADJUSTMENT " + "where CLIENTRENTADJUSTMENT_ID = ? " + "for update ";
  }
  
  /**
   * Deletes only adjustments of the client dated after the database's current time (sysdate).
   * Adjustments at or before that moment are kept.
   */
  @Override
  public void deleteRentAdjustmentForClient(long clientID)
                                     throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    try 
    {
      
      // sysdate is evaluated by the database, so the cut-off follows the database clock, not the
      // application server's clock.
      sqlStatement = "delete from clientrentadjustment cra \n" +
      " where cra.client_id = ?\n" +
      " and cra.adjustmentdate > sysdate";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      
      stmt.executeUpdate();
      
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    
  }
  
  /**
   * Same cut-off at the current database time as deleteRentAdjustmentForClient, but limited to one
   * product, size definition and finishing method.
   */
  @Override
  public void deleteRentAdjustmentForClientAndProduct(long clientID,
                                                      long productID,
                                                      long sizeID,long finMethodID)
                                     throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    try 
    {
      
      sqlStatement = "delete from clientrentadjustment cra \n" +
      " where cra.client_id = ?\n" +
      " and cra.adjustmentdate > sysdate\n" +
      " and cra.product_id = ?\n" +
      " and cra.sizedefinition_id = ?\n" +
      " and cra.finishingmethod_id = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finMethodID);
      
      stmt.executeUpdate();
      
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    
  }
  
  /**
   * Builds one summary view per distinct product, size definition and finishing method of the
   * client. Each view has codes, descriptions in the session language, the quantity summed up to
   * today, the latest adjustment date and a price.
   */
  @Override
  public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long clientID)
                                            throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientRentAdjustmentView> resultList = null;
    String sqlStatement = null;
    // The application server's date. It decides which rows count as future and is the date used
    // for the price lookup.
    Date currentDate = new Date(System.currentTimeMillis());
    
    try
    {
      // Columns: 1 ID, 2 product, 3 product code, 4 product description, 5 size, 6 size code, 7
      // size description, 8 finishing method, 9 its code, 10 its description, 11 date, 12
      // quantity, 13 customer. Placeholders 1 to 3 take the language and 4 takes the client.
      sqlStatement = "select cra.clientrentadjustment_id,\n" +
      "       cra.product_id,\n" +
      "       (select pdl.code from product_link pdl where pdl.product_id=cra.product_id),\n" +
      "       (select pd.description from product_desc pd where pd.product_id=cra.product_id\n" +
      "          and pd.language_id = ? ),\n" +
      "       cra.sizedefinition_id,\n" +
      "       (select sdl.code from sizedefinition_link sdl where sdl.sizedefinition_id=cra.sizedefinition_id),\n" +
      "       (select sdl.description from sizedefinition_link_desc sdl\n" +
      "         where sdl.sizedefinition_link_id = cra.sizedefinition_id and sdl.language_id = ?) sdesc,\n" +
      "       cra.finishingmethod_id,\n" +
      "       (select fm.code from finishingmethod fm where fm.finishingmethod_id=cra.finishingmethod_id),\n" +
      "       (select fld.description\n" +
      "          from finishingmethod_desc fld\n" +
      "         where fld.finishingmethod_id = cra.finishingmethod_id and fld.language_id = ?) fdesc,\n" +
      "       cra.adjustmentdate,\n" +
      "       cra.quantity,\n" +
      "       (select c.customer_id from client c where c.client_id = cra.client_id)  \n" +
      "  from clientrentadjustment cra\n" +
      " where cra.client_id = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, clientID);
      rs = stmt.executeQuery();
      // A single ResidentialRent is reused for every price lookup, and its fields are overwritten
      // for each new group.
      ResidentialRent rent = new ResidentialRent();
      int index = 1;
      long productID = 0l,sizeID = 0l,finMethID = 0l;;
      String key = null;
      // The fetch size serves only as an initial capacity. The list is filled from the map after
      // the loop.
      resultList = new ArrayList<ClientRentAdjustmentView>(rs.getFetchSize());
      HashMap<String,ClientRentAdjustmentView> map = new HashMap<String,ClientRentAdjustmentView>();
      
      while(rs.next())
      { 
        index = 1;
        productID = rs.getLong(2);
        sizeID = rs.getLong(5);
        finMethID = rs.getLong(8);
        // Groups rows by a "product_size_finishing" key, for example "5_7_9". The string form
        // keeps the three IDs apart without a composite key class.
        key = new StringBuilder(productID+"").append("_").append(sizeID)
        .append("_").append(finMethID).toString();
        // The first row of a key creates the view, taking its ID and codes from that row. Later
        // rows only adjust quantity and date.
        if (map.get(key) == null)
        {
          ClientRentAdjustmentView cra = new ClientRentAdjustmentView(rs.getLong(index++));
          cra.setProduct(new Product(rs.getLong(index++)));
          cra.getProduct().setCode(rs.getString(index++));
          cra.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
          
          cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
          cra.getSizeDefinition().setCode(rs.getString(index++)); 
          cra.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
          
          cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
          cra.getFinishingMethod().setCode(rs.getString(index++));
          cra.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
          
          cra.setAdjustmentDate(rs.getDate(index++));
          // When compareSQLDates puts today before the adjustment date, the row lies in the future
          // and its quantity becomes 0. index still skips column 12, so the customer is read from
          // column 13.
          if(ABSUtil.compareSQLDates(currentDate, cra.getAdjustmentDate())<0)
          {
            cra.setQuantity(0);
            index++;
          }
          else 
            cra.setQuantity(rs.getInt(index++));
          cra.setClient(new Client(clientID));
          // The customer comes from the subquery on the client table. It is needed below as the
          // price key.
          cra.getClient().setCustomer(new Customer(rs.getLong(index++)));
          //need to add price 106
          rent.setProduct(cra.getProduct());
          rent.setSizedefinition(cra.getSizeDefinition());
          rent.setFinishingMethod(cra.getFinishingMethod());
          rent.setCustomer(cra.getClient().getCustomer());
          PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
          // The price is looked up with code 106 for this product, size, finishing method and
          // customer at today's date. When none is found, the view keeps its default price.
          GenericPrice price = pdPrices.findPrice(106, rent, currentDate, true);
          if (price != null) 
          {
            cra.setPrice(price.getPrice());
          } 
          map.put(key,cra);
        }            
        else
        {
          ClientRentAdjustmentView rentADj =  map.get(key);
          // Later rows add their quantity only when dated today or earlier. For example, with rows
          // for one key in the order +5, -2 and a future +4, the quantity ends at 3.
          if(ABSUtil.compareSQLDates(currentDate, rs.getDate(11))>=0)
            rentADj.setQuantity(rs.getInt(12)+rentADj.getQuantity());
          // Whatever the quantity, the view keeps the latest adjustment date seen, including a
          // future one. Rows are not ordered, so the view's ID is that of whichever row came
          // first.
          if(ABSUtil.compareSQLDates(rs.getDate(11), rentADj.getAdjustmentDate())>0)
            rentADj.setAdjustmentDate(rs.getDate(11));
        }
      }
      // The values come out of a HashMap, so the order of the returned list is unspecified.
      resultList.addAll(map.values());
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      // Only SQLException is caught here. It returns null once the handler has been called, and
      // other exceptions leave the method.
      return null;
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    return resultList;
  }
  
  /**
   * Returns every adjustment for one client, product, size definition and finishing method, oldest
   * date first, with the reason code and its description in the session language.
   */
  @Override
  public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID,
                                                                               long productID,
                                                                               long sizeID,long finMethID)
                                            throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientRentAdjustment> resultList = null;
    
    String sqlStatement = null;
    
    try
    {
      // Columns: 1 ID, 2 date, 3 quantity, 4 reason code ID, 5 remark, 6 user, 7 timestamp, 8
      // reason code, 9 reason description, 10 customer. Placeholder 1 is the language and 2 to 5
      // are the filters.
      sqlStatement = "select cra.clientrentadjustment_id,\n" +
      "       cra.adjustmentdate,\n" +
      "       cra.quantity,\n" +
      "       cra.reasoncode_id,\n" +
      "       cra.remark,\n" +
      "       cra.systemuser_id,\n" +
      "       cra.timestamp,\n" +
      "       (select rc.code from reasoncode rc where rc.reasoncode_id=cra.reasoncode_id),\n" +
      "       (select rcd.description from reasoncode_desc rcd where rcd.reasoncode_id=cra.reasoncode_id\n" +
      "               and rcd.language_id=?),"+
      "       (select cl.customer_id from client cl where cl.client_id = cra.client_id)" +
      " from clientrentadjustment cra\n" +
      "where cra.client_id=?\n" +
      "and cra.product_id=?\n" +
      "and cra.sizedefinition_id=?\n" +
      "and cra.finishingmethod_id=?\n" +
      "order by cra.adjustmentdate asc ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, clientID);
      stmt.setLong(3, productID);
      stmt.setLong(4, sizeID);
      stmt.setLong(5, finMethID);
      rs = stmt.executeQuery();
      int index = 1;
      resultList = new ArrayList<ClientRentAdjustment>(rs.getFetchSize());
      
      while(rs.next())
      { 
        index = 1;
        ClientRentAdjustment cra =  new ClientRentAdjustment(rs.getLong(index++));
        cra.setAdjustmentDate(rs.getDate(index++));
        cra.setQuantity(rs.getInt(index++));
        // This reads the reason code without a wasNull check, so a NULL column becomes a
        // ReasonCode with ID 0 and getReasonCode() is non-null for the two calls below.
        cra.setReasonCode(new ReasonCode(rs.getLong(index++)));
        cra.setRemark(rs.getString(index++));
        cra.setSystemUserID(rs.getLong(index++));
        cra.setTimestamp(rs.getTimestamp(index++));
        cra.getReasonCode().setCode(rs.getString(index++));
        cra.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        // Only client and customer are set on the result. The product, size definition and
        // finishing method stay unset because the caller already passed them as filters.
        cra.setClient(new Client(clientID));
        cra.getClient().setCustomer(new Customer(rs.getLong(index++)));           
        resultList.add(cra);
        
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    return resultList;
  }

  /**
   * Returns true when any client whose client_link row carries this customer_link_id has an
   * adjustment for the given product, size definition and finishing method.
   */
  @Override
  public boolean existsClientRentAdjustment(long customerID,
                                           long productID,
                                           long sizeID,long finMethodID)
                                  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try 
    {
      sqlStatement = "select 1 from clientrentadjustment cra,client_link c \n" +
      " where c.customer_link_id = ?\n" +
      " and cra.product_id = ?\n" +
      " and cra.sizedefinition_id = ?\n" +
      " and cra.finishingmethod_id = ?\n" +
      " and c.client_id = cra.client_id";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finMethodID);
      rs = stmt.executeQuery();

      // A single row is enough, so the method returns as soon as one exists. The finally block
      // still closes the statement and result set.
      if (rs.next())
      {
        return true;  
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally 
    {
       DbUtils.close(rs, stmt);
    }      
    return false;
  }

  /**
   * Returns true when adding qty on date would make the running total negative at that date or at
   * any later adjustment. When clientRentAdjID is positive, that existing adjustment is left out,
   * so an edit replaces its old quantity. For example, with +5 on day 1 and -3 on day 30, a new -3
   * on day 15 gives 5-3=2 at day 15 and then 2-3=-1 at day 30, so the result is true.
   */
  @Override
  public boolean verifyNegativeRent(long clientID,
                                    long productID,
                                    long sizeID,long finMethodID, Date date, long clientRentAdjID, int qty)
                             throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    int oldsum = 0;
    try 
    {
      // First pass: the sum of all quantities dated on or before date. The exclusion clause is
      // appended only when an existing ID is given.
      sqlStatement = new StringBuilder("select sum(cra.quantity) from clientrentadjustment cra \n") 
      .append(" where cra.client_id = ?\n") 
      .append(" and cra.product_id = ?\n") 
      .append(" and cra.sizedefinition_id = ?\n") 
      .append(" and cra.finishingmethod_id = ?\n") 
      .append(" and cra.adjustmentdate <= ? ") 
      .append(clientRentAdjID>0?"and cra.clientrentadjustment_id <> ? ":"")
      .toString();     
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finMethodID);
      stmt.setDate(5, date);
      // Parameter 6 is bound only when its placeholder was appended, so the placeholder count
      // always matches.
      if(clientRentAdjID>0)
        stmt.setLong(6,clientRentAdjID);
      rs = stmt.executeQuery();
      // SUM over no rows returns NULL, and getInt turns that into 0, so an empty history starts
      // from qty alone.
      if (rs.next())
      {
        oldsum = rs.getInt(1);
      } 
      oldsum += qty;
      // The total up to and including the new date is already negative, so the later rows need not
      // be checked.
      if(oldsum<0)
        return true;
         
      // The first result set and statement are closed before the variables are reused. Otherwise
      // the finally block would close only the second pair.
      DbUtils.close(rs);
      // Second pass: adjustments strictly after date, read in date order, so the total can be
      // checked after each one.
      sqlStatement = new StringBuilder("select cra.clientrentadjustment_id, cra.quantity\n") 
      .append("  from clientrentadjustment cra\n") 
      .append(" where cra.client_id = ?\n") 
      .append("   and cra.product_id = ?\n") 
      .append("   and cra.sizedefinition_id = ?\n") 
      .append("   and cra.finishingmethod_id = ?\n") 
      .append("   and cra.adjustmentdate > ? ") 
      .append(clientRentAdjID>0?"and cra.clientrentadjustment_id <> ? ":" ") 
      .toString();

      sqlStatement= new StringBuilder(sqlStatement).append("order by cra.adjustmentdate asc").toString();
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finMethodID);
      stmt.setDate(5, date);
      if(clientRentAdjID>0)
        stmt.setLong(6,clientRentAdjID);
      rs = stmt.executeQuery();
      int tempQty = 0;
      // Each later quantity is applied in date order, and the first prefix that drops below zero
      // returns true.
      while(rs.next())
      {
        tempQty = rs.getInt(2);
        if(oldsum+tempQty<0)
          return true;
        oldsum+=tempQty;
      }
          
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }    
    return false;
  }
  
  /**
   * Loads one adjustment together with its customer, codes, descriptions in the session language
   * and the current price with code 106. It returns null when no row exists.
   */
  @Override
  public ClientRentAdjustmentView loadClientRentAdjustmentView(long id)
                            throws ServerArchipelException
   {
    ClientRentAdjustmentView view = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date currentDate = new Date(System.currentTimeMillis());
    try 
    {
      // Columns 1 to 10 match the layout of readDataIntoObject, without the ID. They are followed
      // by 11 customer, 12 product code, 13 product description, 14 size code, 15 size
      // description, 16 finishing code and 17 finishing description.
      String sqlStatement = "select CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, \n"+
      " (select cl.customer_id from client cl where cl.client_id = CLIENTRENTADJUSTMENT.CLIENT_ID), "+
         "  (select pl.code from product_link pl where pl.product_id = CLIENTRENTADJUSTMENT.product_id) pcode,\n" +
        "      (select pld.description from product_link_desc pld where pld.product_link_id = CLIENTRENTADJUSTMENT.product_id\n" + 
        "                 and pld.language_id = ? ) pdesc,\n" +
        "       (select sl.code\n" + 
                "          from sizedefinition_link sl\n" + 
                "         where sl.sizedefinition_id = CLIENTRENTADJUSTMENT.sizedefinition_id) scode,\n" +
                "       (select sld.description\n" + 
                "          from sizedefinition_link_desc sld\n" + 
                "         where sld.sizedefinition_link_id = CLIENTRENTADJUSTMENT.sizedefinition_id\n" + 
                "           and sld.language_id = ?) sdesc,\n" +
                "       (select fm.code\n" + 
                "          from finishingmethod fm\n" + 
                "         where fm.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id) fcode,\n" + 
                "       (select fld.description\n" + 
                "          from finishingmethod_desc fld\n" + 
                "         where fld.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id\n" + 
                "           and fld.language_id = ?) fdesc\n" + 
         " from CLIENTRENTADJUSTMENT \n where CLIENTRENTADJUSTMENT_ID = ?";
                   
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID()); 
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, id); 
      rs = stmt.executeQuery();
      
      if(rs.next())
      {
        view = new ClientRentAdjustmentView(id);
        int index = 1;
        // Reading starts at 1 because this query has no ID column, so the returned index is 11,
        // the customer column.
        index = readDataIntoObject(rs, view, index); 
        view.getClient().setCustomer(new Customer(rs.getLong(index++)));
        view.getProduct().setCode(rs.getString(index++));
        view.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        view.getSizeDefinition().setCode(rs.getString(index++));
        view.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        view.getFinishingMethod().setCode(rs.getString(index++));
        view.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        
        // The price lookup takes the product, size definition, finishing method and customer just
        // read, with today's server date.
        ResidentialRent rent = new ResidentialRent();
        rent.setProduct(view.getProduct());
        rent.setSizedefinition(view.getSizeDefinition());
        rent.setFinishingMethod(view.getFinishingMethod());
  
        rent.setCustomer(view.getClient().getCustomer());
  
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        GenericPrice price = pdPrices.findPrice(106, rent, 
        currentDate, true);
        if (price != null) 
        {
          view.setPrice(price.getPrice());
        }
       
      }
      else
      {
        // A missing row goes through the handler, after which the catch block returns the
        // still-null view.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      return view;
    }
    finally 
    {
      try 
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }    
    return view;
    
  }

  /**
   * Returns a map from "budgetCode*product*size*finishing*businessUnit" to a map from Client to a
   * map from year-week (year*100+week) to the cumulative quantity. If customerID > 0, every client
   * of that customer is included, except those whose invoice category has invoiceto 1, and the
   * rent rows come from that customer. Otherwise only clientID is included, with the rent of its
   * own customer. Only adjustments up to endDate are read.
   */
  @Override
  //The system checks only budgetdefs that are valid for i/h and also that are "used for invoicing"
  public HashMap getClientRentAdjustmentsForInvoicePerPSFMYearWeek(long customerID, long clientID, Date startDate,
                                                                   Date endDate,long budgeCustomerID, Date ihEndDate)
                                                            throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientRentAdjustment> resultList = null;
    String sqlStatement = null;
  
    try
    {
      // If the module check fails, it is logged and the module counts as absent.
      boolean hasTextileControlling = false;
      try {
        hasTextileControlling = AppServer.getInstance().hasModule("TEXTILECONTROLLING");
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex,"");
      }
      // budget management for invoicing is also enabled by module BUDGETMGMTINVOICING
      boolean hasBUDGETMGMTINVOICING = false;
      try {
        hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule("BUDGETMGMTINVOICING");
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex,"");
      }
      // Either module enables the budget columns, and from here on the single flag covers both.
      hasTextileControlling = hasTextileControlling||hasBUDGETMGMTINVOICING;
      
      
      // Columns: 1 ID, 2 date, 3 product, 4 size, 5 finishing method, 6 quantity, 7 client, 8
      // business unit. Customer mode adds 9 client category, which is NULL without a
      // clientresident row, and 10 invoiceto. Budget mode then adds a department flag, a client
      // flag and "budgetusage*definitionID". Rows are ordered so each client's rows for one
      // product, size and finishing method come together.
      sqlStatement = new StringBuilder("select cra.clientrentadjustment_id,")
      .append("       cra.adjustmentdate, cra.product_id, cra.sizedefinition_id, cra.finishingmethod_id,") 
      .append("       cra.quantity, cra.client_id, rr.businessunit_id ")
      .append(customerID>0?", cr.clientcategory_id, cic.invoiceto ":" ")    
      .append(hasTextileControlling?
              ",(select  1 from nobudgetdepartment nb, departmentroom dr, clientprivateperson cv, productlistpercustomer plpc\n"+
              "                   where nb.department_id = dr.department_id and\n"+ 
              "                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n"+ 
              "                         plpc.product_id = cra.product_id and\n"+
              "                         plpc.customer_id = ? and\n"+
              "                         plpc.finishingmethod_id = cra.finishingmethod_id and\n"+
              "                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ? ) and\n"+              
              "                         cv.client_id = cra.client_id and\n"+
              "                         cv.distributionpoint_id = dr.distributionpoint_id )\n"+
              
              "                   ,(select  1 from nobudgetclient nbc, productlistpercustomer plpc\n"+
              "                   where nbc.client_id = cra.client_id and\n"+
              "                         nbc.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n"+
              "                         plpc.customer_id = ? and\n"+
              "                         plpc.product_id = cra.product_id and\n"+
              "                         plpc.finishingmethod_id = cra.finishingmethod_id and\n"+
              "                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ?))\n"+
              
              "                   ,(select  plpc.budgetusage || '*' || plpc.customerbudgetdefinition_id from  productlistpercustomer plpc\n"+
              "                   where \n"+
              "                         plpc.customer_id = ? and\n"+
              "                         plpc.product_id = cra.product_id and\n"+
              "                         plpc.finishingmethod_id = cra.finishingmethod_id and\n"+
              "                         (plpc.sizedefinition_id = cra.sizedefinition_id or cra.sizedefinition_id = ?))"
              :"") 
      .append("from residentialrent rr, clientrentadjustment cra")
      .append(customerID>0?",client cl left outer join clientresident cr on cl.client_id = cr.client_id, "+
              "clientbillinginfo cbi, clientinvoicecategory cic ":" ")
      .append("where ")
      .append(customerID>0?"cl.client_id = cra.client_id and cl.customer_id = ? ":" cra.client_id = ? ")
      .append("and cra.adjustmentdate <= ? ")
      .append(customerID>0?"and cl.client_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and cic.invoiceto <> 1 ":" ")
      .append("and cra.product_id = rr.product_id and cra.sizedefinition_id = rr.sizedefinition_id and cra.finishingmethod_id = rr.finishingmethod_id and ")      
      .append(customerID>0?"rr.customer_id = ? ":" rr.customer_id = (select c.customer_id from client c where c.client_id = cra.client_id) ")
      .append("order by cra.product_id, cra.sizedefinition_id, cra.finishingmethod_id, cra.client_id, cra.adjustmentdate asc")
      .toString();
      
      
      // The budget subqueries sit in the select list, before the where clause, so their three
      // pairs of budget customer and size-star ID are bound first.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if(hasTextileControlling)
      {
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        stmt.setLong(idx++, budgeCustomerID);
        stmt.setLong(idx++, sizeStarID);
        stmt.setLong(idx++, budgeCustomerID);
        stmt.setLong(idx++, sizeStarID);
        stmt.setLong(idx++, budgeCustomerID);
        stmt.setLong(idx++, sizeStarID);
      }
      if(customerID>0)
        stmt.setLong(idx++,customerID);
      else
        stmt.setLong(idx++, clientID);
      stmt.setDate(idx++, endDate);
      // Only customer mode has a placeholder for the residentialrent customer. In client mode that
      // customer comes from a subquery on the client table.
      if (customerID > 0)
      {
        stmt.setLong(idx++, customerID);
      }
      else
      {
        idx++;  
      }
      rs = stmt.executeQuery();
      int index = 1;
      // Outer result map, keyed by the budget/product string built below.
      HashMap clientsPerPSFM = new HashMap();
      
      // In qtyPerYearWeekForClientsPerBudgetPSFM are put in necessary
      // the clients that have rentadjustments at the date of endDate
      // (endDate means the last date for which we invoice)
      HashMap qtyPerYearWeekForClientsPerBudgetPSFM = new HashMap();
      HashMap qtyPerYearWeek = new HashMap();
      long prevClient_ID = -1;
      int startYear = ABSUtil.getYearNumberOfWeek(startDate);
      int startWeek = ABSUtil.getWeekNumber(startDate);
      // Encodes the year-week as year*100+week, so week 5 of year Y becomes Y*100+5. Such numbers
      // order like the weeks themselves because a week number is always below 100.
      long startYearWeek = (long)startYear * 100 + (long)startWeek;  // from this year-week on start counting
      while(rs.next())
      {
        index = 1;
        ClientRentAdjustment cra =  new ClientRentAdjustment(rs.getLong(index++));
        cra.setAdjustmentDate(rs.getDate(index++));
        cra.setProduct(new Product(rs.getLong(index++)));
        cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        cra.setQuantity(rs.getInt(index++));        
        Client client = null;
        ClientResident cr = null;
        
        // The clientID parameter is reused to hold this row's client.
        clientID = rs.getLong(index++);          
        client = new Client(clientID);
        // A NULL business unit is stored as -1, and that value ends up in the map key.
        long buOrCategoryID = rs.getLong(index++); //residential rent business unit, then client category          
        if (!rs.wasNull())
          cra.setResidentialRentBU_ID(buOrCategoryID);
        else
          cra.setResidentialRentBU_ID(-1);
        if(customerID>0)
        {
          // In customer mode the same variable then holds the client category. A non-null value
          // means the outer join found a clientresident row, so the client becomes a
          // ClientResident with that category.
          buOrCategoryID = rs.getLong(index++);            
          if (!rs.wasNull())
            client = new ClientResident(clientID);
          if(client instanceof ClientResident)
          {
            cr = (ClientResident)client;
            cr.setClientCategory(new ClientCategory(buOrCategoryID));
          }
          
          client.setBillingInfo(new ClientBillingInfo(client.getID()));
          ClientInvoiceCategory cic = new ClientInvoiceCategory();
          // invoiceto is read from column 10 into a fresh invoice category on the client's billing
          // info.
          cic.setInvoiceTo(rs.getInt(index++));
          client.getBillingInfo().setInvoiceCategory(cic);
        }
        
        //the following values are needed for textilecontrolling as well for budgetmgmtinvoicing i/h 
        boolean noDepartmentBudget = false;
        int plpcUseBudget = 0;
        long budgetID = -1;
        CustomerBudgetDefinition budgetDef = null;
        if(hasTextileControlling)
        {         
          // Each flag subquery yields 1 or NULL, and getInt reads NULL as 0. A 1 from either means
          // the department or the client has no budget.
          int noBudgetDepartment = rs.getInt(index++);
          int noBudgetClient = rs.getInt(index++);
          noDepartmentBudget = noBudgetDepartment==1||noBudgetClient==1;
          // The string is parsed at its '*'. For example, "2*345" gives usage 2 and budget 345.
          // "2*" with no definition leaves budgetID at -1, so no definition is loaded.
          String plpcString = rs.getString(index++);
          if(!rs.wasNull())
          {
            // format: budgetusage*customerbudgetdefinition_id
            plpcUseBudget = Integer.parseInt(plpcString.substring(0, plpcString.indexOf('*')));
            String budgetDefinitionID = plpcString.substring(plpcString.indexOf('*')+1, plpcString.length());
            if(budgetDefinitionID!=null&&!budgetDefinitionID.isEmpty())
            {
              budgetID = Long.parseLong(budgetDefinitionID);     
            }
          }
          if(budgetID>0)
          {
            // The budget definition is loaded from the database on every row that names one.
            budgetDef = new CustomerBudgetDefinition(budgetID);
            genericLoad(budgetDef); 
          }
        }   
        //Use a budget in invoicing?          
        boolean useBudget = false; 
        // The budget code stays a single space unless a valid, invoicing budget applies. All other
        // rows with the same product, size, finishing method and business unit therefore share one
        // key.
        String budgetCode = " ";
        if(hasTextileControlling)
        {
          //Budget usage 2 of the product list entry: use its budget definition when it is valid
          //at the i/h end date and used for invoicing
          if (plpcUseBudget == 2)
          {
            if (budgetDef != null && ABSUtil.compareSQLDates(budgetDef.getStartDate(), ihEndDate) <= 0 && 
            ABSUtil.compareSQLDates(budgetDef.getEndDate(), ihEndDate)>= 0 && budgetDef.isUsedForInvoicing() == true)
            {
              useBudget = true;
            }
          }
          if (useBudget == true)
          {
            //no budget for the department or client: no budget code
            if (noDepartmentBudget == true)
            {
              budgetCode = " ";
            } 
            else 
            {
              budgetCode = budgetDef.getCode();
            } 
          }
          else
            budgetCode = " ";        
        }
        cra.setClient(client);
        // Builds a key such as " *12*34*56*-1" without a budget or "B1*12*34*56*7" with one. Rows
        // under different budgets or business units are kept apart.
        String keyBudgetPSFM = new StringBuilder(String.valueOf(budgetCode)).append("*")
        .append(cra.getProduct().getID())
        .append("*").append(cra.getSizeDefinition().getID())
        .append("*").append(cra.getFinishingMethod().getID())
        .append("*").append(cra.getResidentialRentBU_ID()).toString();
       
        // For a key already seen, its client map is reused. A client's week map is carried on only
        // when the previous row was the same client, otherwise a fresh map is started and the put
        // below stores it for this client.
        if(clientsPerPSFM.containsKey(keyBudgetPSFM))
        {
          qtyPerYearWeekForClientsPerBudgetPSFM = (HashMap)clientsPerPSFM.get(keyBudgetPSFM);

          // Initialisation of current's list 
          // Get the existing fillings or start from an emtpy one
          if (prevClient_ID == cra.getClient().getID())
          {
            qtyPerYearWeek = (HashMap)qtyPerYearWeekForClientsPerBudgetPSFM.get(cra.getClient());
          }  
          else
          {
            qtyPerYearWeek = new HashMap();
          }  
        } 
        else
        {
          // A new key resets prevClient_ID, so its first client always starts with an empty week
          // map.
          prevClient_ID = -1;
          qtyPerYearWeekForClientsPerBudgetPSFM = new HashMap();
          qtyPerYearWeek = new HashMap();
        }
        
        // Adds this adjustment's quantity to every week from its own week up to the week of
        // ABSUtil.getPrevEndOfWeekBeforeDate(endDate), so each week holds the quantity in effect.
        // For example, +3 in week 10 and -1 in week 12 with end week 14 give 3 for weeks 10 and 11
        // and 2 for weeks 12 to 14.
        fillQtyPerWeek(qtyPerYearWeek, startYearWeek, ABSUtil.getPrevEndOfWeekBeforeDate(endDate),cra.getAdjustmentDate(), cra.getQuantity());
        
        // populate now approriate lists
        qtyPerYearWeekForClientsPerBudgetPSFM.put(cra.getClient(),qtyPerYearWeek);
        // The maps are put back on every row. This is redundant for keys already present but
        // registers new ones.
        clientsPerPSFM.put(keyBudgetPSFM, qtyPerYearWeekForClientsPerBudgetPSFM);
        prevClient_ID = cra.getClient().getID();
      }
      return clientsPerPSFM;
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      // Only SQLException is caught. It returns null, and any rows already grouped are dropped.
      return null;
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    
  }
  
  /**
   * Adds amount to the entry for year*100+week, or creates that entry. The map holds Long keys and
   * Long values.
   */
  protected void addQtyToHashmap(HashMap qtyPerYearWeek, int year, int week, long amount)
  {
    Long thisYearWeek = (long)year  * 100 + (long)week;
    if (qtyPerYearWeek.containsKey(thisYearWeek))
    {
      qtyPerYearWeek.put(thisYearWeek,((Long)qtyPerYearWeek.get(thisYearWeek)).longValue() + amount);
    }
    else
    {
      qtyPerYearWeek.put(thisYearWeek, amount);
    }                              
  }


  /**
   * Adds the amount to each week from the current week through the end week, inclusive. If the
   * start comes after the end, nothing is added.
   */
  protected void fillQtysBetweenWeeks(HashMap qtyPerYearWeek, int crtYear, int crtWeek, int endYear, int endWeek, long rentalAmount)
  {
    // fill with quantities for these weeks only
    int fromYear = crtYear;
    // Working copies of the bounds. If fromYear is greater than toYear, neither branch runs and
    // the map is left as it is.
    int fromWeek = crtWeek;
    int toYear = endYear;
    int toWeek = endWeek;

    // Same year: weeks fromWeek to toWeek inclusive. If fromWeek is greater than toWeek, nothing
    // is added.
    if (fromYear == toYear)  // case 1. we are between only one year (but maybe more weeks)
    {
      for(;;) 
      {
        if (fromWeek > toWeek)
        {
          break;
        }  
        addQtyToHashmap(qtyPerYearWeek, fromYear, fromWeek, rentalAmount); 
        fromWeek++;
      }
    }
    else if (fromYear < toYear)
    {
      // case 2. we have several years to do. Do the first year first
      // with weeks between fromWeek and the last week of that year
      for(;;) 
      {
        // The first year runs to its own last week as given by ABSUtil.getWeeksInYear, so years
        // with a week 53 are filled completely.
        if (fromWeek > ABSUtil.getWeeksInYear(fromYear))
        {
          break;
        }  
        addQtyToHashmap(qtyPerYearWeek, fromYear, fromWeek, rentalAmount);
        fromWeek++;
      }
    
      // ok now we have in any case to do all weeks for all years between fromYear and toYear
      int year = fromYear + 1;
      // Every full year strictly between the first and the last. For example, from week 51 of year
      // Y to week 2 of year Y+2 fills Y weeks 51 to the last week, all weeks of Y+1, and Y+2 weeks
      // 1 and 2.
      while (year < toYear)
      {
        int week = 1;
        while (week <= ABSUtil.getWeeksInYear(year))
        {
          addQtyToHashmap(qtyPerYearWeek, year, week, rentalAmount);
          week++;
        }
        year++;  
      }
    
      // now we have the last year to do up-to the last week (included)
      int week = 1;
      // The last year is filled from week 1 through toWeek inclusive.
      while (week <= toWeek)
      {
        addQtyToHashmap(qtyPerYearWeek, toYear, week, rentalAmount);
        week++;  
      }
    }
  
  
  }

  /*
   * Adds the quantity to qtyPerYearWeek for every week from the week of adjustmentDate
   * up to the week of endDate (included), then removes the weeks before startYearWeek.
   * @param startYearWeek - the first year-week (year * 100 + week) that is kept
   * @param endDate - the last week to be filled up
   * @param adjustmentDate - the first week to be filled up
   */
  protected void fillQtyPerWeek(HashMap qtyPerYearWeek, long startYearWeek, Date endDate, Date adjustmentDate, int quantity)
  {
    if(qtyPerYearWeek == null)
       qtyPerYearWeek = new HashMap();
    // Find year/week for end date
    int endYear = ABSUtil.getYearNumberOfWeek(endDate);
    // endDate is the date the caller has already moved back to a week end, and its ISO-style year
    // of week and week number bound the fill.
    int endWeek = ABSUtil.getWeekNumber(endDate);
    
    int crtYear = 0; //the earliest year number of fillling
    int crtWeek = 0; //the earliest week number of filling
    crtYear = ABSUtil.getYearNumberOfWeek(adjustmentDate);
    crtWeek = ABSUtil.getWeekNumber(adjustmentDate);
    // Filling starts at the adjustment's own week, even when that week is before startYearWeek.
    // This way earlier adjustments still add to the weeks that are kept.
    fillQtysBetweenWeeks(qtyPerYearWeek, crtYear, crtWeek, endYear, endWeek, quantity);
    // Weeks before startYearWeek are then removed. Each call scans the whole map, including
    // entries added by earlier rows.
    Iterator it = qtyPerYearWeek.keySet().iterator();
    while(it.hasNext())
    {
      Long thisYearWeek = (Long)it.next();
      if(thisYearWeek<startYearWeek)
        it.remove();
    }
    
  }
   
  /**
   * Same query and column layout as loadClientRentAdjustmentView, without the price lookup. It
   * returns null when no row matches.
   */
  @Override  
  public ClientRentAdjustment loadClientRentAdjustment(long id)
                             throws ServerArchipelException
  {
    ClientRentAdjustment adj = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try 
    {
      String sqlStatement = "select CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, \n"+
                            " (select cl.customer_id from client cl where cl.client_id = CLIENTRENTADJUSTMENT.CLIENT_ID), "+
                            "  (select pl.code from product_link pl where pl.product_id = CLIENTRENTADJUSTMENT.product_id) pcode,\n" +
                            "      (select pld.description from product_link_desc pld where pld.product_link_id = CLIENTRENTADJUSTMENT.product_id\n" + 
                            "                 and pld.language_id = ? ) pdesc,\n" +
                            "       (select sl.code\n" + 
                            "          from sizedefinition_link sl\n" + 
                            "         where sl.sizedefinition_id = CLIENTRENTADJUSTMENT.sizedefinition_id) scode,\n" +
                            "       (select sld.description\n" + 
                            "          from sizedefinition_link_desc sld\n" + 
                            "         where sld.sizedefinition_link_id = CLIENTRENTADJUSTMENT.sizedefinition_id\n" + 
                            "           and sld.language_id = ?) sdesc,\n" +
                            "       (select fm.code\n" + 
                            "          from finishingmethod fm\n" + 
                            "         where fm.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id) fcode,\n" + 
                            "       (select fld.description\n" + 
                            "          from finishingmethod_desc fld\n" + 
                            "         where fld.finishingmethod_id = CLIENTRENTADJUSTMENT.finishingmethod_id\n" + 
                            "           and fld.language_id = ?) fdesc\n" + 
                            " from CLIENTRENTADJUSTMENT \n where CLIENTRENTADJUSTMENT_ID = ?";
                                              
      stmt = con.prepareStatement(sqlStatement);  
      stmt.setLong(1, getSession().getCurrentLanguage().getID()); 
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, id); 
      rs = stmt.executeQuery();
      
      if(rs.next())
      {
        adj = new ClientRentAdjustment(id);
        int index = 1;
        // The query has no ID column, so reading starts at 1 and continues at 11 with the
        // customer.
        index = readDataIntoObject(rs, adj, index); 
        adj.getClient().setCustomer(new Customer(rs.getLong(index++)));
        adj.getProduct().setCode(rs.getString(index++));
        adj.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        adj.getSizeDefinition().setCode(rs.getString(index++));
        adj.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
        adj.getFinishingMethod().setCode(rs.getString(index++));
        adj.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(index++)));
      }
      else
      {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally 
    {
      try 
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }    
    return adj;
     
  }

  /**
   * Builds a rent key from shell objects holding only IDs and asks PricesPDHelper for the price
   * with code 106 at today's server date. It returns 0 when no price is found or the lookup fails.
   */
  @Override
  public double findPriceForClientRentAdjustment(long productID, long sizeID,long finishMethID, long customerID)
                                               throws ServerArchipelException
  {
    ResidentialRent rent = new ResidentialRent();
    Date currentDate = new Date(System.currentTimeMillis());
    try 
    {
      rent.setProduct(new Product(productID));
      rent.setSizedefinition(new SizeDefinition(sizeID));
      rent.setFinishingMethod(new FinishingMethod(finishMethID));
      rent.setCustomer(new Customer(customerID));
  
      PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
      GenericPrice price = pdPrices.findPrice(106, rent, 
      currentDate, true);
      if (price == null) 
      {
        return 0;
      } 
      else
      {
        return price.getPrice();
      }
     
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 0;
    }

  }

  /**
   * Lists each distinct product, size definition and finishing method among the client's
   * adjustments for which the customer has a residentialrent row valid now (startdate <= sysdate <
   * enddate).
   */
  @Override  
  public List<ClientRentAdjustment> getDistinctProductSizeFm(long clientID,long customerID)
                                             throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The list is created before the query, so a failure returns an empty or partly filled list
    // instead of null.
    List<ClientRentAdjustment> result = new ArrayList<ClientRentAdjustment>();
    try
    {
      String sqlStatement = "select distinct CRA.PRODUCT_ID,\n" +
                            "                (select P.CODE\n" + 
                            "                   from PRODUCT P\n" + 
                            "                  where P.PRODUCT_ID = CRA.PRODUCT_ID),\n" + 
                            "                CRA.SIZEDEFINITION_ID,\n" + 
                            "                (select SD.CODE\n" + 
                            "                   from SIZEDEFINITION SD\n" + 
                            "                  where SD.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID),\n" + 
                            "                CRA.FINISHINGMETHOD_ID,\n" + 
                            "                (select FM.CODE\n" + 
                            "                   from FINISHINGMETHOD FM\n" + 
                            "                  where FM.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID)\n" + 
                            "  from CLIENTRENTADJUSTMENT CRA\n" + 
                            " where CRA.CLIENT_ID = ?\n" + 
                            "   and exists (select 1\n" + 
                            "          from RESIDENTIALRENT RR\n" + 
                            "         where RR.CUSTOMER_ID = ?\n" + 
                            "           and RR.PRODUCT_ID = CRA.PRODUCT_ID\n" + 
                            "           and RR.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID\n" + 
                            "           and RR.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID\n" + 
                            "           and RR.STARTDATE <= sysdate\n" + 
                            "           and RR.ENDDATE > sysdate)\n";                            
      stmt = con.prepareStatement(sqlStatement);  
      stmt.setLong(1, clientID);
      stmt.setLong(2, customerID);
      
      rs = stmt.executeQuery();
      while(rs.next())
      {
        int index = 1;
        // Built with the no-argument constructor, so these objects carry no adjustment ID. They
        // hold only the three references with their codes.
        ClientRentAdjustment cra = new ClientRentAdjustment();  
        cra.setProduct(new Product(rs.getLong(index++)));
        cra.getProduct().setCode(rs.getString(index++));      
        cra.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        cra.getSizeDefinition().setCode(rs.getString(index++));
        cra.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        cra.getFinishingMethod().setCode(rs.getString(index++));
        result.add(cra);
      }
    }
    catch (Exception  sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }


}
