/*
 * Stores and reads wearer budget transaction rows, and runs the batch and issue logic that creates
 * them. The constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO
 * fields with the SQL built by the static getters. createOrStore binds values for both insert and
 * update, and loadInfo and getCollection read them back in the same column order.
 * updateBudgetForIssue records a garment issue as a negative budget and reserved adjustment.
 * processWearerBudget resets and tops up budgets for due wearer employments and logs each row it
 * writes. A work order number of -999 on the object stands for a NULL WORKORDERNUMBER column in
 * every read and write path.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> implements IPDWearerBudgetTransaction {

  /**
   * The placeholder order in each SQL text set here must match the binding order in createOrStore
   * and the column reads in loadInfo, so any change to a column list must be made in all three
   * places.
   */
  public PDWearerBudgetTransaction () {
    CREATE = getSQLInsert();
    STORE  = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD   = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }  

  /**
   * Records the issue of quantity garments as a negative adjustment to both budget and reserved.
   * When unique is false, a new row is always created. When it is true, the method looks up the
   * newest row for this employment on today's date, also matching the work order when it is
   * positive. If that row has the same product, the new amounts are added into it. If it has a
   * different product, or there is no row, a new row is created.
   */
  @Override
 public void updateBudgetForIssue(long      wearerEmploymentID, 
                              long      productID,
                              long      workOrderNumber,
                              int       wearerGarmentBudgetValue,
                              int       actualBudget,
                              int       actualReserved,
                              int       quantity,
                              boolean   unique) throws ServerArchipelException {
    Connection        con   = Transaction.getConnection();
    PreparedStatement stmt  = null;
    ResultSet         rs    = null;
    try {
      Date                  today = new Date(System.currentTimeMillis());
      WearerBudgetTransaction wbt = new WearerBudgetTransaction();
      wbt.fillDefaultValues();
      wbt.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
      wbt.setTransactionDate(today);
      // For example, quantity 3 at garment value 20 gives an adjustment of -60.
      wbt.setBudgetAdjustment(-1 * quantity * wearerGarmentBudgetValue);
      // The new actual figure is clamped at zero. With actualBudget 50 and adjustment -60, the sum
      // is -10, so the stored actual budget is 0 while the adjustment stays -60.
      wbt.setActualBudget((actualBudget + wbt.getBudgetAdjustment()) >= 0 
                          ? actualBudget + wbt.getBudgetAdjustment() : 0);
      wbt.setReservedAdjustment(-1 * quantity * wearerGarmentBudgetValue);
      wbt.setActualReserved((actualReserved + wbt.getReservedAdjustment()) >= 0  
                             ? actualReserved + wbt.getReservedAdjustment() : 0);
      // origin: issue
      wbt.setOrigin((byte) 6);
      wbt.setProduct(new Product(productID));
      // Only positive work order numbers are set. Otherwise the value left by fillDefaultValues
      // stays on the object.
      if (workOrderNumber > 0)
        wbt.setWorkWorderNumber(workOrderNumber);
        
      if (!unique)
        create(wbt);
      else {
        // Product is not in the WHERE clause, and only the first row of the descending ID order is
        // read. A newer row for another product on the same day therefore causes a new row, even
        // when an older row for this product exists.
        String sqlStatement =
          "select wbt.wearerbudgettransaction_id , wbt.product_link_id " +
          " from wearerbudgettransaction wbt " +
          " where wbt.weareremployment_id = ? and" +
          " wbt. transactiondate = ? " +
          (workOrderNumber > 0 ? "and wbt.workordernumber = ? " : "") +
          " order by wbt.wearerbudgettransaction_id desc " ;       
        stmt = con.prepareStatement(sqlStatement);
        // idx counts placeholders because the work order placeholder is present only when
        // workOrderNumber is positive.
        int idx = 1;        
        stmt.setLong(idx++, wearerEmploymentID);
        stmt.setDate(idx++, today);
        if (workOrderNumber > 0)
          stmt.setLong(idx++, workOrderNumber);
        rs = stmt.executeQuery();
        if (rs.next()) {
          long   wbtID                     = rs.getLong(1);
          long   prodID                    = rs.getLong(2);
          // The stored product link is compared with the requested product. A NULL link reads as 0
          // through getLong, so it never matches a positive product ID.
          if (prodID != productID)
            // transaction on a different product
            create(wbt);           
          else {
             // put all the quantity on the wearerbudgettransaction (only for the same product)        
             wbt.setID(wbtID);
             // This reload replaces the values computed above with the stored row. The
             // adjustments are added to the stored figures, while the actual figures are taken
             // from the actualBudget and actualReserved arguments. For example, a stored
             // adjustment of -30, plus quantity 2 at value 10 with actualBudget 70, gives
             // adjustment -50 and actual 50.
             loadInfo(wbt);
             wbt.setBudgetAdjustment(wbt.getBudgetAdjustment() - quantity*wearerGarmentBudgetValue);
             wbt.setActualBudget(
				  (actualBudget - quantity* wearerGarmentBudgetValue) >= 0 
                  ? actualBudget - quantity* wearerGarmentBudgetValue : 0);
             wbt.setReservedAdjustment(wbt.getReservedAdjustment() - quantity*wearerGarmentBudgetValue);
             wbt.setActualReserved(
                (actualReserved - quantity * wearerGarmentBudgetValue) >= 0 
                ? actualReserved - quantity * wearerGarmentBudgetValue : 0);
             // The origin is set again because loadInfo overwrote the object with the stored row's
             // values.
             wbt.setOrigin((byte) 6);
			 if (workOrderNumber > 0)
		        wbt.setWorkWorderNumber(workOrderNumber);
             // store goes through createOrStore as an update. It raises NO_DATA_FOUND if the row
             // no longer exists, and it stamps the current time on the row.
             store(wbt);
          }
        }
        else
          // no transaction for the day
          create(wbt);  
      }
    }
    catch (Exception ex) {
      // Any failure, including one from create or store, is passed to the server exception
      // handler.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      try {
        // Both cursors are closed here. The connection comes from Transaction and is not closed by
        // this method.
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Maps the two filterable property names to identically spelled columns. Any other name returns
   * null, and a null property throws NullPointerException from equals.
   */
  @Override
 public String getDBColumnByProperty(String property) {
    if (property.equals("wearerEmployment_ID"))
      return "wearerEmployment_ID";
    if (property.equals("transactionDate"))
      return "transactionDate";
  return null;
  }

  /**
   * The base query ends in "where 0=0", so an optional filter can be appended with AND. Parameter
   * 1 is the current language ID used by the product description column, so the filter's bind
   * variables start at 2. Rows come back newest first.
   */
  @Override
public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection        con  = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet         rs   = null;
    ArrayList         al   = null;
    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere     = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

      sqlStatement += " ORDER BY WearerBudgetTransaction_ID DESC";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      if (sqlWhere != null)
        doBindVariables(2, stmt, sc);

      rs = stmt.executeQuery();

      // The driver's fetch size only serves as the list's initial capacity. The list still grows
      // for every row read.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        long id    = rs.getLong(1);
        // index begins at 2 because column 1, the transaction ID, has already been read.
        int  index = 1;
        index++;
        WearerBudgetTransaction wearerbudgettransaction = new WearerBudgetTransaction(id);
        wearerbudgettransaction.setTransactionDate(rs.getDate(index++));
        wearerbudgettransaction.setBudgetAdjustment(rs.getInt(index++));
        wearerbudgettransaction.setActualBudget(rs.getInt(index++));
        wearerbudgettransaction.setReservedAdjustment(rs.getInt(index++));
        wearerbudgettransaction.setActualReserved(rs.getInt(index++));
        wearerbudgettransaction.setOrigin(rs.getByte(index++));
        // A NULL product link leaves the product null, which later decides whether columns 14 and
        // 15 are read or skipped.
        id = rs.getLong(index++);
        if (!rs.wasNull())
          wearerbudgettransaction.setProduct(new Product(id));
        else
          wearerbudgettransaction.setProduct(null);
        
        // A NULL work order becomes the -999 marker, which createOrStore turns back into NULL on
        // write.
        id = rs.getLong(index++);
        if (!rs.wasNull())
          wearerbudgettransaction.setWorkWorderNumber(id);
        else
          wearerbudgettransaction.setWorkWorderNumber(-999);
          
        wearerbudgettransaction.setRemark(rs.getString(index++));
        wearerbudgettransaction.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
        wearerbudgettransaction.setSystemUserID(rs.getLong(index++));
        wearerbudgettransaction.setTimestamp(rs.getTimestamp(index++));
        // Columns 14 and 15 hold the product code and description. When there is no product, index
        // += 2 skips them so the web user columns 16 and 17 are still read from the right
        // positions.
        if (wearerbudgettransaction.getProduct() != null) {
          wearerbudgettransaction.getProduct().setCode(rs.getString(index++));
          wearerbudgettransaction.getProduct().addDescription(
              new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
        } else
          index += 2;
        
        // web user
        id = rs.getLong(index++);
        // The login name in column 17 is read only when a web user ID exists. Otherwise index++
        // skips it, and the web user is not set, unlike in loadInfo, which sets it to null.
        if (!rs.wasNull()) {
          wearerbudgettransaction.setWebUser(new WEBUser(id));
          wearerbudgettransaction.getWebUser().setLoginName(rs.getString(index++));
        } else
          index++;
          
        al.add(wearerbudgettransaction);
      }
      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns after an exception. The result is the partly filled
    // list, or null if the failure came before the list was created.
    return al;
  }   
  
  /**
   * Uses the LOAD statement prepared by the caller, binding the object's ID as its only parameter
   * and copying columns 2 to 14 onto the same object. A missing row raises an SQLException
   * carrying NO_DATA_FOUND. Only the result set is closed here; the statement stays with the
   * caller.
   */
  @Override
public void loadInfo(PreparedStatement stmt, WearerBudgetTransaction po) throws Exception {
    int         index                   = 1;
    WearerBudgetTransaction wearerbudgettransaction = po;
    stmt.setLong(1, wearerbudgettransaction.getID());
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Column 1 is the ID already on the object, so reading starts at column 2.
        index = 2;
        wearerbudgettransaction.setTransactionDate(rs.getDate(index++));
        wearerbudgettransaction.setBudgetAdjustment(rs.getInt(index++));
        wearerbudgettransaction.setActualBudget(rs.getInt(index++));
        wearerbudgettransaction.setReservedAdjustment(rs.getInt(index++));
        wearerbudgettransaction.setActualReserved(rs.getInt(index++));
        wearerbudgettransaction.setOrigin(rs.getByte(index++));
        long id = rs.getLong(index++);
        if (!rs.wasNull())
          wearerbudgettransaction.setProduct(new Product(id));
        else
          wearerbudgettransaction.setProduct(null);
          
        // A NULL work order is mapped to -999, as in getCollection.
        id = rs.getLong(index++);
        if (!rs.wasNull())
          wearerbudgettransaction.setWorkWorderNumber(id);
        else
          wearerbudgettransaction.setWorkWorderNumber(-999);

        wearerbudgettransaction.setRemark(rs.getString(index++));
        wearerbudgettransaction.setWearerEmployment(new WearerEmployment(rs.getLong(index++)));
        wearerbudgettransaction.setSystemUserID(rs.getLong(index++));
        wearerbudgettransaction.setTimestamp(rs.getTimestamp(index++));
        // webuser
        id = rs.getLong(index++);
        // Unlike getCollection, this path explicitly clears the web user when the column is NULL,
        // so a reused object does not keep an earlier value.
        if (!rs.wasNull())
          wearerbudgettransaction.setWebUser(new WEBUser(id));
        else
          wearerbudgettransaction.setWebUser(null);
      } else
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    } finally {
      DbUtils.close(rs);
    }
  }
  /**
   * Only the linked product gets its full data loaded, and only when the transaction has one.
   */
  @Override
  public void loadDetails(WearerBudgetTransaction po) throws ServerArchipelException {
    WearerBudgetTransaction wearerbudgettransaction = po;

    if (wearerbudgettransaction.getProduct() != null)
      genericLoadInfo(wearerbudgettransaction.getProduct());

  }


  /**
   * Binds one transaction for either INSERT or UPDATE. On create, a new ID is fetched and bound as
   * parameter 1, so data values start at 2. On store, they start at 1 and the ID goes last for the
   * WHERE clause. The system user comes from the argument and the timestamp is always the current
   * time, not the object's values. Returns the new ID on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int  index                   = 1;
    WearerBudgetTransaction wearerbudgettransaction = (WearerBudgetTransaction) po;
	
	if (createOperation){
	  try {
        // Any failure while fetching the next ID is replaced by an SQLException with the localized
        // msgFail_to_get_nextID text.
        id = getTableNextID(Transaction.getConnection(), "WEARERBUDGETTRANSACTION");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The new ID is written onto the object before the insert runs, so callers see it even
      // though it is also returned.
      wearerbudgettransaction.setID(id);
      stmt.setLong(1, wearerbudgettransaction.getID());
      index++;
    }
	
    stmt.setDate(index++, wearerbudgettransaction.getTransactionDate());
    stmt.setInt(index++, wearerbudgettransaction.getBudgetAdjustment());
    stmt.setInt(index++, wearerbudgettransaction.getActualBudget());
    stmt.setInt(index++, wearerbudgettransaction.getReservedAdjustment());
    stmt.setInt(index++, wearerbudgettransaction.getActualReserved());
    stmt.setByte(index++, wearerbudgettransaction.getOrigin());
    if (wearerbudgettransaction.getProduct() != null)
      stmt.setLong(index++, wearerbudgettransaction.getProduct().getID());
    else
      stmt.setNull(index++, Types.NUMERIC);
      
    // The -999 marker is written as NULL, which keeps the round trip with loadInfo and
    // getCollection consistent.
    if (wearerbudgettransaction.getWorkWorderNumber() != -999)
      stmt.setLong(index++, wearerbudgettransaction.getWorkWorderNumber());
    else
      stmt.setNull(index++, Types.NUMERIC);
	  
    stmt.setString(index++, wearerbudgettransaction.getRemark());
    stmt.setLong(index++, wearerbudgettransaction.getWearerEmployment().getID());
    stmt.setLong(index++, sysUserID);
	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    // webuser
    if (wearerbudgettransaction.getWebUser() != null)
      stmt.setLong(index++, wearerbudgettransaction.getWebUser().getID());
    else
      stmt.setNull(index++, Types.NUMERIC);	  

    // Only for updates: the 14th placeholder is the WHERE ID.
    if (!createOperation) 
	  stmt.setLong(index++, po.getID());
  
    int rows = stmt.executeUpdate();
    // Only updates check the row count. An update that matches no row is reported as
    // NO_DATA_FOUND, while an insert's count is not inspected.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
	
	return id;
  }  
  

  @Override
public long create(PreparedStatement stmt, WearerBudgetTransaction po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }	
	
  @Override
public void store(PreparedStatement stmt, WearerBudgetTransaction po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }  

  /**
   * Columns 1 to 13 follow the same order as the single-record select. After them come the product
   * code, the description subselect, the web user ID and the login name, which are the positions
   * getCollection reads. Outer joins keep rows that have no product or no web user.
   */
  private static String getSQLSelectAll() {
    return "select " + 
             "WEARERBUDGETTRANSACTION_ID, " +
             "TRANSACTIONDATE, " +
             "BUDGETADJUSTMENT, " +
             "ACTUALBUDGET, " +
             "RESERVEDADJUSTMENT, " +
             "ACTUALRESERVED, " +
             "ORIGIN, " +
             "PRODUCT_LINK_ID, " +
             "WORKORDERNUMBER, " +
             "WEARERBUDGETTRANSACTION.REMARK, " + 
             "WEAREREMPLOYMENT_ID, " +
             "WEARERBUDGETTRANSACTION.SYSTEMUSER_ID, " + 
             "WEARERBUDGETTRANSACTION.TIMESTAMP,  " +
             "PRODUCT.CODE, " +
             getCFsDescriptionSubSelect("WEARERBUDGETTRANSACTION.PRODUCT_LINK_ID", "PRODUCT") +
             " ,WEARERBUDGETTRANSACTION.WEBUSER_ID" +
             " ,W.LOGINNAME " +
             " from WEARERBUDGETTRANSACTION" +
             " left outer join PRODUCT ON WEARERBUDGETTRANSACTION.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID " +
             " left outer join webuser W on WEARERBUDGETTRANSACTION.WEBUSER_ID = W.WEBUSER_ID " +
             "where 0=0";
  }

  /**
   * Fourteen columns, read in this order by loadInfo. The WHERE ID is its only parameter.
   */
  private static String getSQLSelectOneRecord() {
    return "select " + 
              "WEARERBUDGETTRANSACTION_ID, " +
              "TRANSACTIONDATE, " +
              "BUDGETADJUSTMENT, " +
              "ACTUALBUDGET, " +
              "RESERVEDADJUSTMENT, " +
              "ACTUALRESERVED, " +
              "ORIGIN, " +
              "PRODUCT_LINK_ID, " +
              "WORKORDERNUMBER, " +
              "REMARK, " + 
              "WEAREREMPLOYMENT_ID, " +
              "SYSTEMUSER_ID, " + 
              "TIMESTAMP, " + 
              "WEBUSER_ID" + 
           " from WEARERBUDGETTRANSACTION" +
           " where WEARERBUDGETTRANSACTION_ID = ? ";
  }
  
  /**
   * Lists 14 columns with matching placeholders, in the order createOrStore binds them when
   * createOperation is true.
   */
  private static String getSQLInsert() {
    return  "insert into WEARERBUDGETTRANSACTION" + 
            " (" + 
            "WEARERBUDGETTRANSACTION_ID, " +
            "TRANSACTIONDATE, " +
            "BUDGETADJUSTMENT, " +
            "ACTUALBUDGET, " +
            "RESERVEDADJUSTMENT, " +
            "ACTUALRESERVED, " +
            "ORIGIN, " +
            "PRODUCT_LINK_ID, " +
            "WORKORDERNUMBER, " +
            "REMARK, " +
            "WEAREREMPLOYMENT_ID, " +
            "SYSTEMUSER_ID, "  +
            "TIMESTAMP," +
            "WEBUSER_ID " + 
            ") " +
            "values ( " +           
            getParams(14) +")" ;
  }
  /**
   * Thirteen SET placeholders followed by the ID in WHERE, matching createOrStore's binding when
   * createOperation is false.
   */
  private static String getSQLUpdate() {
    return  "update WEARERBUDGETTRANSACTION" + 
            " set " + 
            "TRANSACTIONDATE = ?, " +
            "BUDGETADJUSTMENT = ?, " +
            "ACTUALBUDGET = ?, " +
            "RESERVEDADJUSTMENT = ?, " +
            "ACTUALRESERVED = ?, " +
            "ORIGIN = ?, " +
            "PRODUCT_LINK_ID = ?, " +
            "WORKORDERNUMBER = ?, " +
            "REMARK = ?, " +
            "WEAREREMPLOYMENT_ID = ?, " +
            "SYSTEMUSER_ID = ?, "  +
            "TIMESTAMP = ? , " +
            "WEBUSER_ID = ? " +
            "where WEARERBUDGETTRANSACTION_ID = ? ";
  }
  
  private static String getSQLDelete() {
    return "delete from WEARERBUDGETTRANSACTION" +    
           " where WEARERBUDGETTRANSACTION_ID  = ?";
  }

  /**
   * FOR UPDATE locks the selected row in the database until the surrounding transaction ends.
   */
  private static String getLockAndGetUpdateInfo() {
    return "select " + 
             "SYSTEMUSER_ID, " +
             "TIMESTAMP" +
           " from WEARERBUDGETTRANSACTION" + 
           " where WEARERBUDGETTRANSACTION_ID = ? for update ";
  }   

  
  /**
   * Finds wearer employments at this plant that are due a budget change, for customers that use
   * wearer budgets and where customer and wearer are active today. Functions with addannualbudget
   * 0 are due on the wearer's active-date anniversary in the year after the last change date.
   * Others are due on 1 January of that year. Each due row gets an optional reset and an annual
   * top-up, its change date is advanced, and each written row is logged.
   */
  @Override
 public void processWearerBudget(PlantProcess plantprocess) throws
      ServerArchipelException {
    ScheduledProcessLogFile logOk         = null;
    Connection        con                 = Transaction.getConnection();
    PreparedStatement stmt                = null;
    ResultSet         rs                  = null;
    int               countTransactions   = 0;

    Date              today = new Date(System.currentTimeMillis());
    // A single transaction object is reused for every row. fillDefaultValues is called before each
    // fill, so values from the previous row do not carry over.
    WearerBudgetTransaction wbt = new WearerBudgetTransaction();
    try {
      logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                                          ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, 
                                          ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
      writeHeaderForProcessWearerBudget(logOk);
      // The current budget and reserved figures come from the database function
      // GetActualWearerBudget for today. Column 6 is the due date itself, which later becomes the
      // new GARMENTSBUDGETCHANGEDATE, so the same employment is next due one year later.
      String sqlStatement = 
      // wearer employments whose budget change date has been reached
      "select we.weareremployment_id, wf.keepwearerbudget, wf.annualwearerbudget, \n" +
      "        GetActualWearerBudget(we.weareremployment_id, ?, ?).actualbudget,\n" +
      "        GetActualWearerBudget(we.weareremployment_id, ?, ?).actualreserved, \n" +
      "        GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate)+1, getMonthAsVarchar(w.dateactive), getDayAsVarchar(w.dateactive)), \n" +
      "        c.customernumber, w.wearernumber, we.sequencenumber \n" +
      "from customer c, wearer w, weareremployment we, wearerfunction wf, businessunit b\n" +
      "where c.customer_id = w.customer_id and\n" +
      "      w.wearer_id = we.wearer_id and\n" +
      "      we.wearerfunction_id = wf.wearerfunction_id and\n" +
      "      c.defaultbusinessunit_id = b.businessunit_id and\n" +
      "      c.usewearergarmentsbudget = 'Y' and\n" +
      "      ? between c.dateactive and c.dateinactive and\n" +
      "      ? between w.dateactive and w.dateinactive and \n" +
      "      GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate)+1, getMonthAsVarchar(w.dateactive), getDayAsVarchar(w.dateactive)) <= ? and\n" +
      "      wf.addannualbudget = 0 and\n" +
      "      b.plant_id = ?\n" +
      "union all\n" +
      "select we.weareremployment_id, wf.keepwearerbudget, wf.annualwearerbudget, \n" +
      "        GetActualWearerBudget(we.weareremployment_id, ?, ?).actualbudget,\n" +
      "        GetActualWearerBudget(we.weareremployment_id, ?, ?).actualreserved, \n" +
      "        GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1, 1, 1), \n" +
      "        c.customernumber, w.wearernumber, we.sequencenumber \n" +
      "from customer c, wearer w, weareremployment we, wearerfunction wf, businessunit b\n" +
      "where c.customer_id = w.customer_id and\n" +
      "      w.wearer_id = we.wearer_id and\n" +
      "      we.wearerfunction_id = wf.wearerfunction_id and\n" +
      "      c.defaultbusinessunit_id = b.businessunit_id and\n" +
      "      c.usewearergarmentsbudget = 'Y' and\n" +
      "      ? between c.dateactive and c.dateinactive and\n" +
      "      ? between w.dateactive and w.dateinactive and \n" +
      "      GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1, 1, 1) <= ? and\n" +
      "      wf.addannualbudget != 0 and\n" +
      "      b.plant_id = ? \n" +
      "order by 7, 8, 9" ;
      
      stmt = con.prepareStatement(sqlStatement);
      // Each branch of the UNION binds seven dates and then the plant: four for the two
      // GetActualWearerBudget calls, two for the customer and wearer active ranges, and one for
      // the due-date test.
      int idx = 1;
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today); 
      stmt.setLong(idx++, plantprocess.getPlant().getID());
      stmt.setDate(idx++, today); 
      stmt.setDate(idx++, today); 
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today); 
      stmt.setLong(idx++, plantprocess.getPlant().getID());
      
      rs = stmt.executeQuery();
      while (rs.next()) {
        long   weID                    = rs.getLong(1);
        // Any value other than "Y" means the budget is not kept and is reset first.
        boolean keepWearerBudget       = rs.getString(2).equals("Y");
        int    annualWearerBudget      = rs.getInt(3);
        int    actualBudget            = rs.getInt(4);
        int    actualReserved          = rs.getInt(5);
        // This holds the budget the annual top-up builds on. It changes only when the reset below
        // runs.
        int    actualBudget2           = rs.getInt(4);  // only used in case the budget needs
                                                        // to be restored
        Date   nextIncreaseDate        = rs.getDate(6);
        String customerNumber          = rs.getString(7);
        String wearerNumber            = rs.getString(8);
        String seqNumber               = rs.getString(9);

        if (!keepWearerBudget) {
          // reset the actual budget to the reserved amount
          wbt.fillDefaultValues();
          wbt.setWearerEmployment(new WearerEmployment(weID));
          wbt.setTransactionDate(today);
          // Brings the budget down to the reserved amount. With budget 500 and reserved 120, the
          // adjustment is -380 and the actual budget becomes 120. Reserved is unchanged and the
          // origin is 3.
          wbt.setBudgetAdjustment(-1 * (actualBudget - actualReserved));
          // After the reset, actualBudget2 always equals actualReserved.
          actualBudget2 = actualBudget + (-1 * (actualBudget - actualReserved));
          wbt.setActualBudget(actualBudget + wbt.getBudgetAdjustment());
          wbt.setReservedAdjustment(0);
          wbt.setActualReserved(actualReserved);
          wbt.setOrigin((byte) 3);
          createInfo(wbt);
          countTransactions++;
          writeMessageForProcessWearerBudget(logOk, 
                                             customerNumber, 
                                             wearerNumber, 
                                             seqNumber, 
                                             today,
                                             getServerResourceBundle().getString("msgWBT_1"),// restore
                                             wbt.getBudgetAdjustment(),
                                             wbt.getActualBudget());
        }
        
        // add the yearly budget to the existing budget
        wbt.fillDefaultValues();
        wbt.setWearerEmployment(new WearerEmployment(weID));
        wbt.setTransactionDate(today);
        wbt.setBudgetAdjustment(annualWearerBudget);
        // Continuing the example, an annual budget of 300 gives actual 420 after a reset, or 800
        // when the budget is kept. This row uses origin 2.
        if (!keepWearerBudget)
          wbt.setActualBudget(actualBudget2 + wbt.getBudgetAdjustment());
        else
          wbt.setActualBudget(actualBudget + wbt.getBudgetAdjustment());
        wbt.setReservedAdjustment(0);
        wbt.setActualReserved(actualReserved);
        wbt.setOrigin((byte) 2);
        createInfo(wbt);                                           
        countTransactions++;
        writeMessageForProcessWearerBudget(logOk, 
                                           customerNumber, 
                                           wearerNumber, 
                                           seqNumber, 
                                           today,
                                           getServerResourceBundle().getString("msgWBT_2"),// annual budget
                                           wbt.getBudgetAdjustment(),
                                           wbt.getActualBudget());

        // update next increase date on the wearer employment
        updateColumn("WEAREREMPLOYMENT", 
                     "GARMENTSBUDGETCHANGEDATE", 
                     weID,
                     nextIncreaseDate,
                     java.sql.Types.DATE);
      }
      // The total counts both reset and annual rows, so one employment can add 1 or 2.
      writeFooterForProcessWearerBudget(logOk, countTransactions);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      try {
        // Closing the cursors and ending the log run even after a failure, so the log file is
        // finished when the loop stops early.
        DbUtils.close(stmt);
        DbUtils.close(rs);
        if (logOk != null)
          logOk.end();
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Writes two heading lines whose column widths of 8, 14, 12, 20, 10 and 10, separated by single
   * spaces, match writeMessageForProcessWearerBudget, followed by an 80-dash rule.
   */
  private void writeHeaderForProcessWearerBudget(ScheduledProcessLogFile log) throws ServerArchipelException {
    log.addMessageLine("");
    log.addMessageLine(ABSUtil.rightPad(getServerResourceBundle().getString("msgWBT_4"), 8, ' ') + " " +    // customer
                       ABSUtil.rightPad(getServerResourceBundle().getString("msgWBT_5"), 14, ' ') + " " +   // wearer
                       ABSUtil.rightPad(getServerResourceBundle().getString("msgWBT_6"), 12, ' ') + " " +     // date
                       ABSUtil.rightPad(getServerResourceBundle().getString("msgWBT_7"), 20, ' ') + " " +  // transaction
                       ABSUtil.LeftPad(getServerResourceBundle().getString("msgWBT_8"), 10, ' ') + " " +     // adjustment
                       ABSUtil.LeftPad(getServerResourceBundle().getString("msgWBT_9"), 10, ' '));          // actual budget
                       
    log.addMessageLine(ABSUtil.rightPad(" ", 8, ' ') + " " +    // customer
                       ABSUtil.rightPad(" ", 14, ' ') + " " +   // wearer
                       ABSUtil.rightPad(getServerResourceBundle().getString("msgWBT_10"), 12, ' ') + " " +     // date
                       ABSUtil.rightPad(" ", 20, ' ') + " " +  // transaction
                       ABSUtil.LeftPad(" ", 10, ' ') + " " +     // adjustment
                       ABSUtil.LeftPad(getServerResourceBundle().getString("msgWBT_11"), 10, ' '));          // actual budget
    log.addMessageLine(ABSUtil.rightPad("-", 80, '-'));

  }
  
  /**
   * One log line per written transaction. The wearer column combines wearer and sequence number as
   * "wearer/sequence", the date is formatted for the session locale, and the two amounts are
   * padded on the left so they line up on the right.
   */
  private void writeMessageForProcessWearerBudget(ScheduledProcessLogFile log,
                                                  String customerNumber,
                                                  String wearerNumber,
                                                  String seqNumber,
                                                  Date   date,
                                                  String origin,
                                                  int    adjustment,
                                                  int    budget) throws ServerArchipelException {
  log.addMessageLine(ABSUtil.rightPad(customerNumber, 8, ' ') + " " +
                     ABSUtil.rightPad(wearerNumber + "/" + seqNumber, 14, ' ') + " " + 
                     ABSUtil.rightPad(ABSUtil.getABSDateFormatted(getSession().getLocale(), date), 12, ' ') + " " + 
                     ABSUtil.rightPad(origin, 20, ' ') + " " + 
                     ABSUtil.LeftPad(String.valueOf(adjustment), 10, ' ') + " " + 
                     ABSUtil.LeftPad(String.valueOf(budget), 10, ' '));
  }

  /**
   * Closes the table with the same 80-dash rule and then prints the localized count label with the
   * number of transactions written.
   */
  private void writeFooterForProcessWearerBudget(ScheduledProcessLogFile log, int count) throws ServerArchipelException {
    log.addMessageLine(ABSUtil.rightPad("-", 80, '-'));
    log.addMessageLine("");
    log.addMessageLine(getServerResourceBundle().getString("msgWBT_12") + 
                       " " + 
                       count);
  }

  /**
   * Checks whether the customer of the new employment uses wearer budgets. If so, every row of the
   * old employment is reassigned to the new one and stamped with the current user and time. If
   * not, or if the new employment is not found, the old employment's rows are deleted.
   */
  @Override
public void moveWearerBudget(long oldWearerEmploymentID,
                             long newWearerEmploymentID) throws ServerArchipelException {
    Connection        con   = Transaction.getConnection();
    PreparedStatement stmt  = null;
    ResultSet         rs    = null;
    try {
      boolean hasBudget = false;      
      String sqlStatement = "select c.usewearergarmentsbudget" +
                            "   from customer c, wearer w, weareremployment we" +
                            "  where c.customer_id = w.customer_id" +
                            "    and w.wearer_id = we.wearer_id" +
                            "    and we.weareremployment_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newWearerEmploymentID);
      rs = stmt.executeQuery();
      if (rs.next())
        hasBudget = rs.getString(1).equals("Y");

      // close cursor
      DbUtils.close(stmt);
      // The first cursor and statement are closed because the stmt variable is reassigned below.
      DbUtils.close(rs);

      // hasBudget stays false when no row is found, so an unknown new employment leads to
      // deletion.
      if (!hasBudget) {
        sqlStatement = "delete wearerbudgettransaction \n" +
                       " where weareremployment_id = ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, oldWearerEmploymentID);
        stmt.executeUpdate();
      }
      else {
        sqlStatement = "update wearerbudgettransaction \n" + 
                       "   set weareremployment_id = ?,\n" +
                       "       systemuser_id       = ?,\n" +
                       "       timestamp           = ?\n" +
                       " where weareremployment_id = ?";
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, newWearerEmploymentID);
        stmt.setLong(idx++, getSysUserID());
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, oldWearerEmploymentID);
        stmt.executeUpdate();
      }

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
  } 

  /**
   * Returns the number of transaction rows for the employment. A COUNT without GROUP BY yields
   * exactly one row, so the empty-result branch returns 0 only defensively, and after a handled
   * exception the method also returns 0.
   */
  @Override
public int getNumberWearerBudgetTransRecords(long weID) throws ServerArchipelException {
    Connection        con   = Transaction.getConnection();
    PreparedStatement stmt  = null;
    ResultSet         rs    = null;
    try {
      String sqlStatement = "select count(WEARERBUDGETTRANSACTION_ID)\n" + 
                            "  from wearerbudgettransaction \n" +                 
                            " where weareremployment_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, weID);
      rs = stmt.executeQuery();
      if (!rs.next())
        return 0;
      else
        return rs.getInt(1);

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
 }   

  //  private methods
  //****************************************************************************************  

  private ABSResourceBundle getServerResourceBundle() {
    // All msgWBT_* log texts used by the batch run are looked up in the ServerMessages_Res bundle.
    return getResourceBundle("ServerMessages_Res");
  }

}
