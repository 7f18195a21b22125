/*
 * Maps RemitBatch objects to rows of the REMITBATCH table and answers the billing queries built
 * around them. Inserts and updates both go through createOrStore: an insert takes a new table id
 * and writes the batch number -999, and actionsAfterCreatePO then swaps that for the next value of
 * a sequence named after the business unit code and stores the row again. A payment type of 999 is
 * written as NULL, and every reader turns NULL back into 999. Most other methods run one statement
 * on the connection from Transaction.getConnection, stamp the current user and time on writes, and
 * pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * The statement strings set in the constructor are inherited fields; createOrStore binds its
 * parameters in exactly their column order, so a column added to one string must be added at the
 * same position in the binding code.
 */
@Repository
public final class PDRemitBatch  extends PersistenceDelegate<RemitBatch> implements IPDRemitBatch
{
  private static final String SP = " ";
  
  
  public PDRemitBatch()
  {
    // Nine placeholders: remitbatch_id first, then the eight data columns ending with paymenttype,
    // matching the insert branch of createOrStore.
    CREATE = "insert into REMITBATCH " +
                 "(remitbatch_id, batchnumber, batchdate, businessunit_id, " +
                  "status_id, totalamount \t" +
                  ", systemuser_id, timestamp, paymenttype) " +
                 "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // Same eight data columns as CREATE, but remitbatch_id comes last in the WHERE clause, which
    // is why createOrStore binds the id after the payment type only when updating.
    STORE = "update REMITBATCH " +
                "set batchnumber = ?, batchdate = ?, " +
                  "businessunit_id = ?, status_id = ?,  " +
                  "\ttotalamount = ?, systemuser_id = ?, " +
                  "timestamp = ?, paymenttype = ?   " +
                "where remitbatch_id = ?";
    // loadInfo reads these by position, 2 for batchnumber through 9 for paymenttype; column 1 is
    // not read back because the object already holds its id.
    LOAD = "select remitbatch_id, batchnumber, batchdate, " +
                  "businessunit_id, status_id, totalamount \t" +
                  ", systemuser_id, timestamp, paymenttype " +
             "from REMITBATCH " +
             "where remitbatch_id = ? ";
    REMOVE = "delete from REMITBATCH where remitbatch_id = ?";
    // FOR UPDATE locks the row for the current transaction while reading the two audit columns
    // that every writer in this class refreshes.
    LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from REMITBATCH " +
                            "where remitbatch_id = ?  for update";
  }
  
  
  /**
   * After-create hook: a batch number of -999 is the marker createOrStore writes on insert, so it
   * is replaced by the next value of the sequence for this business unit, e.g. code ABC gives
   * SEQ_REMITBATCH_ABC. A batch number other than -999 is kept.
   */
  @Override
  protected void actionsAfterCreatePO(RemitBatch obj) throws ServerArchipelException
  {
    RemitBatch rb = obj;
    try {
      if(rb.getBatchNumber() == -999){
        rb.setBatchNumber(getSequenceNextVal("SEQ_REMITBATCH_" + rb.getBusinessUnit().getCode()));
      }
    } catch (Exception e) {
      // Any failure here, including a null business unit, is rethrown as ServerArchipelException
      // carrying only the message text.
      throw new ServerArchipelException(e.getMessage(), "");
    }
    
    // The row is rewritten whether or not the number changed, so the sequence value reaches the
    // database.
    storeInfo(rb);
  }//actionsAfterCreatePO
  
  
  /**
   * Builds one RemitBatch per REMITBATCH row joined to its STATUS row, narrowed by the selection
   * criteria. Each batch gets its status code, a status description in the session language, its
   * lowest-numbered route with number and description, and a computed amount summed from its
   * transactions. al stays null until the main query has run.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc)
                                                               throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    PreparedStatement stmtForRouteInfo = null;
    ResultSet rsForRouteInfo = null;
    
    try{
      // Column 11 is the lowest route id among the batch's AR transactions and is NULL when it has
      // none; column 12 uses nvl so a NULL payment type arrives as the 999 marker.
      String sqlStatement =       " SELECT A.REMITBATCH_ID, \n" +        //1
                                  " A.BATCHNUMBER, \n" +                  //2
                                  " A.BATCHDATE, \n" +                    //3
                                  " A.BUSINESSUNIT_ID, \n" +              //4
                                  " A.STATUS_ID, \n" +                    //5
                                  " A.TOTALAMOUNT, \n" +                  //6
                                  " A.SYSTEMUSER_ID, \n" +                //7
                                  " A.TIMESTAMP, \n" +                    //8
                                  " STATUS.CODE, \n" +                     //9
                                  getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, \n" + //10
                                  "  (SELECT MIN(AR.ROUTE_ID) FROM ARTRANSACTION AR WHERE AR.REMITBATCH_ID = A.REMITBATCH_ID) MINROUTE_ID,\n" + //11
                                  " nvl(A.PAYMENTTYPE, 999) \n" +                                   //12
                                  " FROM REMITBATCH A, STATUS \n" +                   
                                  "\tWHERE A.STATUS_ID = STATUS.STATUS_ID ";
      String sqlWhere = getSQLWhere(sc);
      // A null WHERE result means no extra conditions, and then neither the AND clause nor any
      // binding is added.
      if(sqlWhere != null){
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      // Binding starts at 1 because the fixed part of the select has no placeholders, so the
      // criteria values are the only parameters.
      int idx = 1;
      if(sqlWhere != null){
        doBindVariables(idx, stmt, sc);
      }
      String sqlStatementForRouteInfo = "select routenumber, description from route where route_id = ?";
      // Prepared once outside the loop and reused for every row with a new route id, then closed
      // in the outer finally.
      stmtForRouteInfo = con.prepareStatement(sqlStatementForRouteInfo);
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      SelectionCriteria selCrit;
      while(rs.next()){
        long id = rs.getLong(1);
        RemitBatch remitbatch = new RemitBatch(id);
        remitbatch.setBatchNumber(rs.getLong(2));
        remitbatch.setBatchDate(rs.getDate(3));
        long businessUnitId = rs.getLong(4);
        // getLong returns 0 for NULL, so wasNull is what tells a missing business unit from id 0.
        if(rs.wasNull()){
            remitbatch.setBusinessUnit(null);
        }else {
            remitbatch.setBusinessUnit(new BusinessUnit(businessUnitId));
        }
        remitbatch.setStatus(new Status(rs.getLong(5)));
        remitbatch.setTotalAmount(rs.getDouble(6));
        remitbatch.setSystemUserID(rs.getLong(7));
        remitbatch.setTimestamp(rs.getTimestamp(8));
        remitbatch.getStatus().setCode(rs.getString(9));
        ArrayList allDescriptions = new ArrayList();
        // Only one description is set, tagged 'U', in the session language, taken from column 10.
        allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(10)));
        remitbatch.getStatus().setAllDescriptions(allDescriptions);
        long ROUTE_ID = rs.getLong(11);
        // With no transactions MIN gives NULL, the route is set to null and ROUTE_ID reads 0, so
        // the route lookup below is skipped. Transactions on routes 7 and 4 give route 4.
        if(rs.wasNull()){
            remitbatch.setRoute(null);
        } else {                                    
            remitbatch.setRoute(new Route(ROUTE_ID));
        }
        if(ROUTE_ID > 0){
          try{
            stmtForRouteInfo.setLong(1, ROUTE_ID);
            rsForRouteInfo = stmtForRouteInfo.executeQuery();
            // If the route row is missing the Route keeps only its id; the number and description
            // stay unset.
            while(rsForRouteInfo.next()){
              remitbatch.getRoute().setRouteNumber(rsForRouteInfo.getInt(1));
              remitbatch.getRoute().setDescription(rsForRouteInfo.getString(2));
            }
          } finally {
              // Each route result set is closed before the next batch row, so at most one is open
              // at a time.
              if(rsForRouteInfo != null) {
                rsForRouteInfo.close();
              }
          }
        }
        // Never NULL here because of the nvl in column 12, so a batch without a payment type reads
        // as 999.
        remitbatch.setPaymentType(rs.getInt(12));
        // Sum the amounts of the non-refund transactions of this batch
        selCrit = new SelectionCriteria();
        // One extra query per batch: the criteria select the AR transactions of this batch whose
        // refundTransaction is null.
        selCrit.addCondition("RemitBatch", 1, Long.valueOf(remitbatch.getID()), 9);
        selCrit.addCondition("refundTransaction", 1, "null", 9);
        ArrayList remittances = genericGetAll(selCrit, ARTransaction.class);
        // When there are no matching transactions setComputedAmount is not called, so the computed
        // amount is independent of the stored totalamount column. Two transactions of 10.5 and 4.5
        // give 15.0.
        if(remittances != null){
            if(remittances.size() > 0){
                Iterator it = remittances.iterator();
                double computedAmount = 0.0;
                while(it.hasNext()){
                    ARTransaction arTransaction = (ARTransaction)it.next();
                    computedAmount += arTransaction.getAmount();
                }//while
                remitbatch.setComputedAmount(computedAmount);
            }//if
        }//if
        al.add(remitbatch);
      }//rs.next
    } catch(SQLException e) {
      // SQL errors go to the shared handler; the finally block still closes all three resources.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
        // The route statement is closed separately because DbUtils.close here gets only the main
        // result set and statement; a close failure is also routed to the handler.
        if (stmtForRouteInfo != null) 
          stmtForRouteInfo.close();
      } catch (Exception exc) {
        ExceptionHandlerServer.handle(exc);
      }
    }
    return al;
  }

  
  /**
   * Fills an existing RemitBatch from the LOAD statement, binding its id. A missing row raises an
   * SQLException carrying NO_DATA_FOUND instead of leaving the object unchanged.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, RemitBatch po) throws Exception
  {
    ResultSet rs = null;
    try{
      RemitBatch remitbatch = po;
      stmt.setLong(1, remitbatch.getID());
      rs = stmt.executeQuery();
      if(!rs.next()){
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      remitbatch.setBatchNumber(rs.getLong(2));
      remitbatch.setBatchDate(rs.getDate(3));
      long businessUnitId = rs.getLong(4);
      if(rs.wasNull()){
          remitbatch.setBusinessUnit(null);
      }else {
        remitbatch.setBusinessUnit(new BusinessUnit(businessUnitId));
      }
      remitbatch.setStatus(new Status(rs.getLong(5)));
      remitbatch.setTotalAmount(rs.getDouble(6));
      remitbatch.setSystemUserID(rs.getLong(7));
      remitbatch.setTimestamp(rs.getTimestamp(8));
      // As in the other readers, a NULL payment type is mapped to the 999 marker.
      int paymType = rs.getInt(9);
      remitbatch.setPaymentType(rs.wasNull() ? 999 : paymType);
    }finally {
      // Only the result set is closed; the statement is passed in and stays open for its owner.
      DbUtils.close(rs);
    }
  }//loadInfo
  
  
  /**
   * Only the status gets its full data loaded through genericLoadInfo; the business unit stays an
   * id-only object.
   */
  @Override
  public void loadDetails(RemitBatch po) throws ServerArchipelException
  {
    RemitBatch remitbatch = po;
    genericLoadInfo(remitbatch.getStatus());
  }//loadDetails
  
  
  /**
   * Binds and runs the CREATE or STORE statement for one batch. On create it returns the new id;
   * on store it returns 0.
   */
  public  long createOrStore(PreparedStatement stmt, PersistentObject po,
                                                       long sysUserID, boolean createOperation)
                                                       throws Exception
  {
    long id = 0;
    int index = 1;
    RemitBatch remitbatch = (RemitBatch)po;
    if(createOperation){
        // The new id is also written into po, so the caller's object carries it after the insert.
        id = getTableNextID(Transaction.getConnection(), "REMITBATCH");
        stmt.setLong(index++, id);
        po.setID(id);
        // Any batch number the caller set is replaced by the -999 marker, which
        // actionsAfterCreatePO turns into a sequence value.
        remitbatch.setBatchNumber(-999);
    }
    stmt.setLong(index++, remitbatch.getBatchNumber());
    stmt.setDate(index++, remitbatch.getBatchDate());
    // Business unit and status must be non-null, otherwise getID fails before anything is written.
    stmt.setLong(index++, remitbatch.getBusinessUnit().getID());
    stmt.setLong(index++, remitbatch.getStatus().getID());
    stmt.setDouble(index++, remitbatch.getTotalAmount());
    // The user id and the current time are written on every insert and update, not taken from the
    // object.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    // 999 means no payment type and is stored as NULL NUMERIC; a value such as 10 is stored as 10.
    if (remitbatch.getPaymentType() != 999) {
      stmt.setInt(index++, remitbatch.getPaymentType());
    } else {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    // On update the id fills the last placeholder, the WHERE clause of STORE.
    if(!createOperation){
        stmt.setLong(index++, po.getID());
    }
    
    int rows = stmt.executeUpdate();

    // An update that matches no row raises NO_DATA_FOUND; the row count of an insert is not
    // checked.
    if(!createOperation && rows == 0){
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }//createOrStore
  
  
  @Override
  public long create(PreparedStatement stmt, RemitBatch po, long sysUserID)
                                throws Exception
  {
    // Same binding as store, plus the new id and the -999 batch number.
    return createOrStore(stmt, po, sysUserID, true);
  }//create

  
  @Override
  public void store(PreparedStatement stmt, RemitBatch po, long sysUserID)
                                             throws Exception
  {
    // The returned id is ignored because it is 0 for updates.
    createOrStore(stmt, po, sysUserID, false);
  }//store
  
  /**
   * Maps criteria property names to columns of the getCollection query, using its alias A and the
   * joined STATUS table. Names are matched case-sensitively as written, e.g. "BatchDate" but
   * "businessUnit"; any other name throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("BatchDate")) return "A.BATCHDATE";
    else if (property.equals("businessUnit")) return "A.BUSINESSUNIT_ID";
    else if (property.equals("status_code")) return "STATUS.CODE";
    else if (property.equals("status_type")) return "STATUS.STATUSTYPE";
    else
       throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Loads the business unit's code, which the create hook needs for the sequence name, then
   * creates and inserts a batch dated today with status RB/1 and total 0. customerID is not used
   * in the body.
   */
  @Override
  public RemitBatch findRemitBatchOrCreateNewOne(long customerID, BusinessUnit bu) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RemitBatch rb = new RemitBatch();
    
    try{
      stmt = con.prepareStatement("select b.code from businessunit b where b.businessunit_id = ?");
      stmt.setLong(1, bu.getID());
      rs = stmt.executeQuery();
      // An unknown business unit raises ExhaustedResultSetException, which falls to the generic
      // catch below.
      if(!rs.next()){
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      } else{
        bu.setCode(rs.getString(1));
      }
      // The lookup statement is closed before the insert so it is not held open during create.
      DbUtils.close(stmt);
      
      //Create
      rb.setBatchDate(new Date(System.currentTimeMillis()));
      rb.setBusinessUnit(bu);
      rb.setStatus(new Status(AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale())));
      rb.setTotalAmount(0);
      create(rb);
    } catch(SequenceNotFound snf){
    	ExceptionHandlerServer.handle( snf, getSettlementResourceBundle().getString("msgCompleteSettlement_17") + " " + getSettlementResourceBundle().getString("msgPDProduct19") + " " +  getSettlementResourceBundle().getString("msgCompleteSettlement_18") + " " + bu.getCode());
	} catch(SeqNextValFailure snvf){
		ExceptionHandlerServer.handle( snvf, getSettlementResourceBundle().getString("msgCompleteSettlement_17") + " " + getSettlementResourceBundle().getString("msgCompleteSettlement_19") + " " +  getSettlementResourceBundle().getString("msgCompleteSettlement_18") + " " + bu.getCode());
	} catch(Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally{
      DbUtils.close(rs, stmt);
    }
    // rb is returned even after a handled failure, so if the handler returns normally the batch
    // may not have been inserted.
    return rb;
  }

  /**
   * Sets the batch's route to the lowest route id among its AR transactions and loads that route's
   * full data. The aggregate always returns one row, NULL when there are no transactions, which
   * leaves the route null.
   */
  @Override
  public void getMinRouteForRemitBatch(RemitBatch rb) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = " select min(at.route_id) from artransaction at " +
                          " where at.remitbatch_id = ? ";

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, rb.getID());
      rs = stmt.executeQuery();
      if(rs.next()){
          long routeId = rs.getLong(1);
          if(rs.wasNull()){
                rb.setRoute(null);
          }else{
                rb.setRoute(new Route(routeId));
                genericLoadInfo(rb.getRoute());
          }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Looks up a batch by batch number within a business unit and returns only its id, status and
   * number, or null when none matches.
   */
  @Override
  public RemitBatch findRemitBatch(long batchNo, long bu_ID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RemitBatch rb = null;
    String sqlStatement = " select rb.remitbatch_id, rb.status_id \n " +
                          " from remitbatch rb\n" +
                          " where rb.batchnumber = ? \n" +
                          "   and rb.businessunit_id = ? ";
  
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchNo);
      stmt.setLong(2, bu_ID);
      rs = stmt.executeQuery();
      if(rs.next()){
          // routeId holds column 1, the remitbatch_id, which becomes the batch id.
          long routeId = rs.getLong(1);
          if(!rs.wasNull()){
                rb = new RemitBatch(routeId);
                rb.setStatus(new Status(rs.getLong(2)));
                rb.setBatchNumber(batchNo);
          }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rb;
  }

  /**
   * Finds today's batch for the business unit with payment type 10 and status RB/1. Returns its id
   * and total amount in a DTODouble, or null when none matches or the handler returns normally
   * after an error.
   */
  @Override
  public DTODouble getRemitBatchForWebPayment(long buId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTODouble remitBatchIdAndAmount = null;
    String sqlStatement = "select RB.REMITBATCH_ID, RB.TOTALAMOUNT" +
                          "  from REMITBATCH RB" +
                          " where RB.BUSINESSUNIT_ID = ?" +
                          "   and RB.BATCHDATE = ?" +
                          "   and RB.PAYMENTTYPE = ?" +
                          "   and RB.STATUS_ID = ?";
    try {     
      stmt = con.prepareStatement(sqlStatement);
      long remitBatchStatusInProgress = AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale());
      stmt.setLong(1, buId);
      stmt.setDate(2, new Date(System.currentTimeMillis()));
      stmt.setInt(3, 10);
      stmt.setLong(4, remitBatchStatusInProgress);
      rs = stmt.executeQuery();
      if(rs.next()){
        remitBatchIdAndAmount = new DTODouble(rs.getLong(1));
        remitBatchIdAndAmount.setNumber2(rs.getDouble(2));
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return remitBatchIdAndAmount;
  }

  /**
   * Sums the amounts of all AR transactions of the batch, refunds included, unlike the computed
   * amount in getCollection. With no transactions SUM gives NULL, which getDouble reads as 0.0.
   */
  @Override
  public double getTotalAmountOfRemitBatch(long remitbatch_id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    double totalAmount = 0;
    try {     
      stmt = con.prepareStatement("select sum(art.amount) from artransaction art where art.remitbatch_id = ? \n");
      stmt.setLong(1, remitbatch_id);
      rs = stmt.executeQuery();
      if(!rs.next()){
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
      totalAmount = rs.getDouble(1);
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return totalAmount;
  }
  
  /**
   * Overwrites the stored total and the audit columns. An unknown id updates nothing and raises no
   * error.
   */
  @Override
  public void updateRBTotalAmount(long remitbatch_ID, double totalAmount) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = " update remitbatch rb \n" +
                            "   set rb.totalamount = ?, rb.systemuser_id = ?, rb.timestamp = ? \n" +
                            " where rb.remitbatch_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDouble(1, totalAmount);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, remitbatch_ID);
      stmt.executeUpdate();
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception exc) {
        ExceptionHandlerServer.handle(exc);
      }
    }
  }

  /**
   * Moves one batch to status RB/2 and refreshes its audit columns; the previous status is not
   * checked.
   */
  @Override
  public void closeRemitBatch(long remitbatch_ID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try{
        long statusRB_Completed = AppServer.getInstance().getStatusID("RB", "2", getSession().getLocale());
        String sqlStatement = " update remitbatch rb \n" +
                              "   set rb.status_id = ?, rb.systemuser_id = ?, rb.timestamp = ? \n" +
                              " where rb.remitbatch_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, statusRB_Completed);
        stmt.setLong(2, getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, remitbatch_ID);
        stmt.executeUpdate();
    } catch(Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception exc) {
        ExceptionHandlerServer.handle(exc);
      }
    }
  }

  /**
   * Returns true when the current user's group lists the business unit, or when the customer has
   * an activity whose invoice business unit is in that group's list. Any row from either branch of
   * the UNION ALL is enough.
   */
  @Override
  public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID)
                 throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try{
      sqlStatement = "SELECT 1\n" +
                     "  FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
                     "       USERGROUP                 UG,\n" +
                     "       SYSTEMUSER                SU\n" +
                     " WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
                     "   AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
                     "   AND SU.SYSTEMUSER_ID = ? \n" +
                     "   AND BUPUG.BUSINESSUNIT_ID = ? \n" +
                     "UNION ALL\n" +
                     "SELECT 2\n" +
                     "  FROM CUSTOMERACTIVITIES CA\n" +
                     " WHERE CA.INVOICEBUSINESSUNIT_ID IN\n" +
                     "       (SELECT BUPUG.BUSINESSUNIT_ID\n" +
                     "          FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
                     "               USERGROUP                 UG,\n" +
                     "               SYSTEMUSER                SU\n" +
                     "         WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
                     "           AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
                     "           AND SU.SYSTEMUSER_ID = ? )\n" +
                     "   AND CA.CUSTOMER_ID = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      // Parameters 1 and 3 are both the current user, one for each branch of the union.
      stmt.setLong(1, getSession().getSysUserProfile().getID());
      stmt.setLong(2, businessUnitID);
      stmt.setLong(3, getSession().getSysUserProfile().getID());
      stmt.setLong(4, customerID);
      rs = stmt.executeQuery();
      if(rs.next()){
          return true;
      } else {
          return false;
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      // An error is handled and reported as false, the same answer as having no access.
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  
  /**
  * Returns resource bundle for error messages.
  * @return ABSResourceBundle with errors
  */
  private ABSResourceBundle getSettlementResourceBundle(){
      return getResourceBundle("CompleteSettlement_Res");
  }

  /**
   * Returns the first batch with status RB/2 for the business unit and date, or null when none
   * exists or an error is handled. Columns are read by a running index in select-list order, so
   * that list and the setter order must stay aligned.
   */
  @Override
  public RemitBatch getClosedRemitBatchForBUAndDate(long businessUnitID, Date batchDate) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    try{
      sqlStatement = "select rb.remitbatch_id, rb.businessunit_id, rb.timestamp, rb.systemuser_id, rb.totalamount, rb.batchnumber, rb.batchdate, rb.status_id, rb.paymenttype " +
                     "  from remitbatch rb " +
                     " where rb.businessunit_id = ? " +
                     "   and rb.batchdate = ? " +
                     "   and rb.status_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      long statusCompletedID = AppServer.getInstance().getStatusID("RB", "2", getSession().getLocale());
      {
        int index = 1;
        stmt.setLong(index++, businessUnitID);
        stmt.setDate(index++, batchDate);
        stmt.setLong(index++, statusCompletedID);
        rs = stmt.executeQuery();
        if(!rs.next()){
          return null;
        } else {
          {
            int idx = 1;
            RemitBatch rb = new RemitBatch(rs.getLong(idx++));
            rb.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            rb.setTimestamp(rs.getTimestamp(idx++));
            rb.setSystemUserID(rs.getLong(idx++));
            rb.setTotalAmount(rs.getDouble(idx++));
            rb.setBatchNumber(rs.getLong(idx++));
            rb.setBatchDate(rs.getDate(idx++));
            rb.setStatus(new Status(rs.getLong(idx++)));
            int paymType = rs.getInt(idx++);
            // NULL payment type becomes the 999 marker, as in the other readers.
            rb.setPaymentType(rs.wasNull() ? 999 : paymType);
            return rb;
          }
        }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * One update moves every batch with payment type 8, status RB/1 and today's date to RB/2,
   * stamping the current user and time on each.
   */
  @Override
  public void closeAllRemitBatchPortal() throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try{
      long statusRB_Completed = AppServer.getInstance().getStatusID("RB", "2", getSession().getLocale());
      long statusRB_InProgress = AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale());
      String sqlStatement = " update remitbatch rb \n" +
                            "   set rb.status_id = ?, rb.systemuser_id = ?, rb.timestamp = ? \n" +
                            " where rb.paymenttype = ? and rb.status_id = ? and rb.batchdate = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, statusRB_Completed);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, 8L);
      stmt.setLong(5, statusRB_InProgress);
      stmt.setDate(6, new Date(System.currentTimeMillis()));
      stmt.executeUpdate();
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Like the closed lookup above, but for status RB/1 and a given payment type. Passing 999
   * matches nothing, because createOrStore stores that marker as NULL and NULL never equals a
   * bound value.
   */
  @Override
  public RemitBatch getOpenRemitBatchForBUDateAndPaymentType(long businessUnitID, Date batchDate, int paymentType) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    try{
      sqlStatement = "select rb.remitbatch_id, rb.businessunit_id, rb.timestamp, rb.systemuser_id, rb.totalamount, rb.batchnumber, rb.batchdate, rb.status_id, rb.paymenttype " +
                     "  from remitbatch rb " +
                     " where rb.businessunit_id = ? " +
                     "   and rb.batchdate = ? " +
                     "   and rb.status_id = ? " +
                     "   and rb.paymenttype = ? ";

      stmt = con.prepareStatement(sqlStatement);
      long statusInProgresID = AppServer.getInstance().getStatusID("RB", "1", getSession().getLocale());
      {
        int index = 1;
        stmt.setLong(index++, businessUnitID);
        stmt.setDate(index++, batchDate);
        stmt.setLong(index++, statusInProgresID);
        stmt.setInt(index++, paymentType);
        rs = stmt.executeQuery();
        if(!rs.next()){
          return null;
        } else {
          {
            int idx = 1;
            RemitBatch rb = new RemitBatch(rs.getInt(idx++));
            rb.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            rb.setTimestamp(rs.getTimestamp(idx++));
            rb.setSystemUserID(rs.getLong(idx++));
            rb.setTotalAmount(rs.getDouble(idx++));
            rb.setBatchNumber(rs.getLong(idx++));
            rb.setBatchDate(rs.getDate(idx++));
            rb.setStatus(new Status(rs.getLong(idx++)));
            int paymType = rs.getInt(idx++);
            rb.setPaymentType(rs.wasNull() ? 999 : paymType);
            return rb;
          }
        }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      // Closes the result set and statement directly; a close failure goes to the handler.
      try{
        if(rs != null){
          rs.close();
        }
        if(stmt != null){
          stmt.close();
        }
      } catch(Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
  }

}
