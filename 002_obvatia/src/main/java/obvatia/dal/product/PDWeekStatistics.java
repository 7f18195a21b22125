/*
 * Stores and reads rows of table WEEKSTATISTICS and builds weekly sales exports from them. The
 * constructor gives the inherited PersistenceDelegate fields their insert, update, delete,
 * single-row select and row-lock statements. The column order in those strings must match the
 * reads in getCollection and loadInfo and the binds in createOrStore. fillWeekStatistics turns the
 * extended invoice lines of a list of invoice headers into one statistics row per cost-report or
 * activity entry, deleting earlier type-0 rows whenever the customer combination changes. The two
 * export methods group those rows, collect every referenced id in the maps of a DTOExportData, and
 * then resolve the ids to codes and descriptions through executeStatementForAuxTable.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.DTOWeekExport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.WeekStatistics;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. The generic base handles WeekStatistics objects, and
 * this class supplies the SQL and the mapping between columns and object fields.
 */
@Repository
public class PDWeekStatistics
    extends PersistenceDelegate<WeekStatistics>
    implements IPDWeekStatistics {

  /**
   * Column positions in the result of the detail query built in getRecordsForExportWeekStatistics.
   * Positions 1 to 10 form the grouping key, in select order: processing unit, bill-to customer,
   * delivery customer, code, description, invoice frequency, activity, product group, weighing
   * category and invoice line type.
   */
  static final int IDX_PROC_BU = 1 ;
  static final int IDX_BILL_TO = 2 ;
  static final int IDX_DELL_TO = 3 ;
  static final int IDX_CODE = 4 ;
  static final int IDX_DESC = 5 ;
  static final int IDX_FREQ = 6 ;
  static final int IDX_ACTIV = 7 ;
  static final int IDX_PROD_GR = 8 ;
  static final int IDX_WEIGHINGCAT = 9 ;
  static final int IDX_IL_TYPE = 10 ;

  /**
   * Positions 11 to 16 of that query hold the size id and the finishing method id, both read
   * through NVL and so -1 when absent. After them come the code and the language-dependent
   * description of each.
   */
  static final int IDX_SIZEID = 11 ;
  static final int IDX_FINMETHID = 12 ;
  static final int IDX_SIZECODE = 13 ;
  static final int IDX_SIZEDESC = 14 ;
  static final int IDX_FINMETHCODE = 15 ;
  static final int IDX_FINMETHDESC = 16 ;

  /**
   * Positions 17 and 18 hold the totals over the selected part of the year, followed by one
   * quantity/turnover pair per week, starting with the most recent week. These weekly positions,
   * and the price positions below, hold only when all four weekly pairs are selected; each missing
   * week moves the later columns two places to the left.
   */
  static final int IDX_PCS_TOTAL = 17 ;
  static final int IDX_TURN_TOTAL = 18 ;
  static final int IDX_QTY_WEEK4 = 19 ;
  static final int IDX_TURN_WEEK4 = 20 ;
  static final int IDX_QTY_WEEK3 = 21 ;
  static final int IDX_TURN_WEEK3 = 22 ;
  static final int IDX_QTY_WEEK2 = 23 ;
  static final int IDX_TURN_WEEK2 = 24 ;
  static final int IDX_QTY_WEEK1 = 25 ;
  static final int IDX_TURN_WEEK1 = 26 ;

  /**
   * With all four weeks selected, column 27 is the maximum price over the weeks, 28 the currency
   * decimals and 29 the actual price. When only the most recent week is present, decimals fall at
   * 22 and the actual price at 23.
   */
  static final int IDX_ACT_PRICE = 29 ;
  static final int IDX_DECIMALS = 28 ;

  /**
   * Positions in the per-period query instead, where column 17 is the period. The value therefore
   * repeats IDX_PCS_TOTAL but indexes a different result.
   */
  static final int IDX_PERIOD = 17 ;

  /**
   * In the per-period query, the summed quantity is at 18 and the summed amount at 19, both for
   * the period in column 17.
   */
  static final int IDX_QTY = 18 ;
  static final int IDX_TURNOVER = 19 ;

  /**
   * Loads the bill-to customer of each invoice header in fillWeekStatistics before that header's
   * rows are built.
   */
  private IPDInvoiceHeader pdInvoiceHeader;
  /**
   * Resolves the activity for a product and weighing category pair in fillWeekStatistics.
   */
  private IPDActivity pdActivity;

    
  /**
   * Fills the statement fields kept by the base class. The strings are fixed, so every instance
   * carries the same SQL.
   */
  public PDWeekStatistics() {
    this.CREATE = getSQLInsert();
    this.STORE = getSQLUpdate();
    this.REMOVE = getSQLDelete();
    this.LOAD = getSQLSelectOneRecord();
    this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Returns every row matching the criteria, mapping the columns onto a new WeekStatistics in the
   * select order of getSQLSelectAll.
   */
  @Override
  public ArrayList<WeekStatistics> getCollection(SelectionCriteria sc) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<WeekStatistics> al = null;
    try {
      // The base select ends in "where 0=0", so any generated condition can be appended after "
      // AND " without checking whether a where clause already exists.
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when a condition was generated; with no criteria the statement
      // has no placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      // The fetch size only sets the list's starting capacity, and the list grows as rows are
      // added.
      al = new ArrayList<WeekStatistics> (rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        // Column 1 is the id, already read into id, so index is bumped once to start reading at
        // column 2.
        int index = 1;
        index++;
        WeekStatistics weekstatistics = new WeekStatistics(id);
        weekstatistics.setWeekStatisticsType(rs.getInt(index++));
        weekstatistics.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
        weekstatistics.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
        weekstatistics.setYear(rs.getInt(index++));
        weekstatistics.setWeek(rs.getInt(index++));
        weekstatistics.setPeriod(rs.getInt(index++));
        weekstatistics.setBiltoCustomerLink(new CustomerLink(rs.getLong(index++)));
        weekstatistics.setDeltocustomerLink(new CustomerLink(rs.getLong(index++)));
        // getLong returns 0 for SQL NULL. An empty cost center, activity, product, size, finishing
        // method, turnover group or weighing category therefore comes back as an object with ID 0
        // rather than as null.
        weekstatistics.setCostcenterLink(new CostCenter(rs.getLong(index++)));
        weekstatistics.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
        weekstatistics.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
        weekstatistics.setInvoiceLinesubType(rs.getInt(index++));
        weekstatistics.setCode(rs.getString(index++));
        weekstatistics.setDescription(rs.getString(index++));
        weekstatistics.setActivity(new Activity(rs.getLong(index++)));
        weekstatistics.setProductLink(new ProductLink(rs.getLong(index++)));
        weekstatistics.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
        weekstatistics.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        weekstatistics.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++)));
        weekstatistics.setQuantity(rs.getDouble(index++));
        weekstatistics.setPrice(rs.getDouble(index++));
        weekstatistics.setAmount(rs.getDouble(index++));
        weekstatistics.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
        weekstatistics.setSystemUserID(rs.getLong(index++));
        weekstatistics.setTimestamp(rs.getTimestamp(index++));
        al.add(weekstatistics);
      }
    }
    catch (Exception e) {
      // Any failure goes to ExceptionHandlerServer.handle, and the finally block closes the result
      // set and statement in both the success and failure cases.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  /**
   * Reloads one row into po through the LOAD statement, whose only parameter is the id.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, WeekStatistics po) throws Exception {
    int index = 1;
    WeekStatistics weekstatistics = po;
    ResultSet rs = null;
    try {
      stmt.setLong(1, weekstatistics.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // A missing row is reported as an SQLException carrying
        // ExceptionHandlerServer.NO_DATA_FOUND as vendor code. This is the same signal
        // createOrStore raises for an update that touched no row.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // Column 1 is the id already held by po, so mapping starts at 2 and follows the same order
      // as getCollection.
      index = 2;
      weekstatistics.setWeekStatisticsType(rs.getInt(index++));
      weekstatistics.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
      weekstatistics.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
      weekstatistics.setYear(rs.getInt(index++));
      weekstatistics.setWeek(rs.getInt(index++));
      weekstatistics.setPeriod(rs.getInt(index++));
      weekstatistics.setBiltoCustomerLink(new CustomerLink(rs.getLong(index++)));
      weekstatistics.setDeltocustomerLink(new CustomerLink(rs.getLong(index++)));
      weekstatistics.setCostcenterLink(new CostCenter(rs.getLong(index++)));
      weekstatistics.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
      weekstatistics.setInvoiceLineType(new InvoiceLineType(rs.getLong(index++)));
      weekstatistics.setInvoiceLinesubType(rs.getInt(index++));
      weekstatistics.setCode(rs.getString(index++));
      weekstatistics.setDescription(rs.getString(index++));
      weekstatistics.setActivity(new Activity(rs.getLong(index++)));
      weekstatistics.setProductLink(new ProductLink(rs.getLong(index++)));
      weekstatistics.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
      weekstatistics.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      weekstatistics.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++)));
      weekstatistics.setQuantity(rs.getDouble(index++));
      weekstatistics.setPrice(rs.getDouble(index++));
      weekstatistics.setAmount(rs.getDouble(index++));
      weekstatistics.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
      weekstatistics.setSystemUserID(rs.getLong(index++));
      weekstatistics.setTimestamp(rs.getTimestamp(index++));
    }
    finally {
      // The statement belongs to the caller, so only the result set is closed here.
      DbUtils.close(rs);
    }
  }

  /**
   * Shared binder for insert and update, setting parameters in the column order of getSQLInsert
   * and getSQLUpdate. The insert starts with the new id, the update ends with the id for its where
   * clause, and the 25 data columns in between are identical. Returns the generated id on create
   * and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po,
                            long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    WeekStatistics weekstatistics = (WeekStatistics) po;
    if (createOperation) {
      try {
        // A fresh id comes from getTableNextID for WEEKSTATISTICS. Any failure there is replaced
        // by an SQLException carrying the localized text of msgFail_to_get_nextID.
        id = getTableNextID(Transaction.getConnection(), "WEEKSTATISTICS");
      }
      catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The id is written onto the object before any binding, so the caller's object holds the new
      // key even if the insert itself then fails.
      weekstatistics.setID(id);
      stmt.setLong(index++, weekstatistics.getID());
    }
    stmt.setInt(index++, weekstatistics.getWeekStatisticsType());
    // The processing and invoice business units, both customer links, the invoice frequency and
    // the invoice line type are dereferenced without a null check. Callers must therefore set all
    // six before create or store.
    stmt.setLong(index++, weekstatistics.getProcessBusinessUnit().getID());
    stmt.setLong(index++, weekstatistics.getInvoiceBusinessUnit().getID());
    stmt.setInt(index++, weekstatistics.getYear());
    stmt.setInt(index++, weekstatistics.getWeek());
    stmt.setInt(index++, weekstatistics.getPeriod());
    stmt.setLong(index++, weekstatistics.getBiltoCustomerLink().getID());
    stmt.setLong(index++, weekstatistics.getDeltocustomerLink().getID());
    // An absent optional reference is bound as a NUMERIC NULL, which keeps the parameter count at
    // 26 either way.
    if (weekstatistics.getCostcenterLink() != null) {
      stmt.setLong(index++, weekstatistics.getCostcenterLink().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    stmt.setLong(index++, weekstatistics.getInvoiceFrequency().getID());
    stmt.setLong(index++, weekstatistics.getInvoiceLineType().getID());
    stmt.setInt(index++, weekstatistics.getInvoiceLinesubType());
    stmt.setString(index++, weekstatistics.getCode());
    stmt.setString(index++, weekstatistics.getDescription());
    if (weekstatistics.getActivity() != null) {
      stmt.setLong(index++, weekstatistics.getActivity().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (weekstatistics.getProductLink() != null) {
      stmt.setLong(index++, weekstatistics.getProductLink().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (weekstatistics.getSizeDefinitionLink() != null) {
      stmt.setLong(index++, weekstatistics.getSizeDefinitionLink().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (weekstatistics.getFinishingMethod() != null) {
      stmt.setLong(index++, weekstatistics.getFinishingMethod().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    if (weekstatistics.getTurnoverGroup() != null) {
      stmt.setLong(index++, weekstatistics.getTurnoverGroup().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    stmt.setDouble(index++, weekstatistics.getQuantity());
    stmt.setDouble(index++, weekstatistics.getPrice());
    stmt.setDouble(index++, weekstatistics.getAmount());
    if (weekstatistics.getWeighingCategory() != null) {
      stmt.setLong(index++, weekstatistics.getWeighingCategory().getID());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    // The audit columns take the caller's user id and the current server time; any timestamp
    // already set on the object is not written.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    // Only the update has a where parameter, and it comes after all the set columns.
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row raises NO_DATA_FOUND, whereas the row count of an insert is
    // not checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  /**
   * Inserts po under a newly generated id and returns that id.
   */
  @Override
  public long create(PreparedStatement stmt, WeekStatistics po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Updates the row with po's id and ignores the 0 returned by createOrStore.
   */
  @Override
  public void store(PreparedStatement stmt, WeekStatistics po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Lists the full columns in the order getCollection reads them. The trailing "where 0=0" lets
   * getCollection append " AND " conditions.
   */
  private static String getSQLSelectAll() {
    return
        " select WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK,        PERIOD, BILTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID,         INVOICELINETYPE_ID, INVOICELINESUBTYPE, CODE, DESCRIPTION, ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,        FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, AMOUNT, WEIGHINGCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP  from WEEKSTATISTICS  where 0=0";
  }

  /**
   * Uses the same column order as getSQLSelectAll, restricted to one id for loadInfo.
   */
  private static String getSQLSelectOneRecord() {
    return
        " select WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK,         PERIOD, BILTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID,        INVOICELINETYPE_ID, INVOICELINESUBTYPE, CODE, DESCRIPTION, ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,        FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, AMOUNT, WEIGHINGCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP  from WEEKSTATISTICS  where WEEKSTATISTICS_ID = ? ";
  }

  /**
   * The column order is the bind order of createOrStore on create. getParams(26) supplies one
   * placeholder for the id plus one for each of the 25 data columns.
   */
  private static String getSQLInsert() {
    return
        " insert into WEEKSTATISTICS  (WEEKSTATISTICS_ID, WEEKSTATISTICSTYPE, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, YEAR, WEEK, PERIOD, BILTOCUSTOMER_LINK_ID,  DELTOCUSTOMER_LINK_ID, COSTCENTER_LINK_ID, INVOICEFREQUENCY_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, CODE, DESCRIPTION,  ACTIVITY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, TURNOVERGROUP_ID, QUANTITY, PRICE, AMOUNT, WEIGHINGCATEGORY_ID,  SYSTEMUSER_ID, TIMESTAMP )  values ( " +
        getParams(26) + " )";
  }

  /**
   * The set order matches createOrStore on store, and the id is the 26th parameter, in the where
   * clause.
   */
  private static String getSQLUpdate() {
    return
        " update WEEKSTATISTICS  set  WEEKSTATISTICSTYPE = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, YEAR = ?, WEEK = ?, PERIOD = ?, BILTOCUSTOMER_LINK_ID = ?, DELTOCUSTOMER_LINK_ID = ?, COSTCENTER_LINK_ID = ?, INVOICEFREQUENCY_ID = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, CODE = ?, DESCRIPTION = ?, ACTIVITY_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, TURNOVERGROUP_ID = ?, QUANTITY = ?, PRICE = ?, AMOUNT = ?, WEIGHINGCATEGORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEEKSTATISTICS_ID = ? ";
  }

  /**
   * Deletes a single row by id.
   */
  private static String getSQLDelete() {
    return
        " delete from WEEKSTATISTICS where WEEKSTATISTICS_ID = ? ";
  }

  /**
   * "for update" locks the row until the transaction ends and returns the user and timestamp last
   * written by createOrStore.
   */
  private static String getLockAndGetUpdateInfo() {
    return
        " select SYSTEMUSER_ID, TIMESTAMP from WEEKSTATISTICS where WEEKSTATISTICS_ID = ? for update ";
  }

  /**
   * Single-week form of the subquery, which adds a year placeholder and a week placeholder.
   */
  private String getSqlForWeek(String col) {
    return getSqlForWeek(col, false);
  }

  /**
   * Builds a correlated scalar subquery over the same grouping key as the outer row of alias ws,
   * with p and wc as the outer product and weighing category joins. Each call adds two
   * placeholders, year then week, or three, year then a from-week and to-week, when weekInterval
   * is set. The caller must bind them in exactly that order, once per embedded subquery.
   */
  private String getSqlForWeek(String col, boolean weekInterval) {
    // nvl(..., -1) on both sides lets a NULL in the inner row equal a NULL in the outer row,
    // because NULL = NULL is not true in SQL. For example, an outer group without an activity
    // matches only inner rows whose activity is also NULL. The weighing category comes from the
    // outer join wc, and the product group from p outside and p1 inside. Invoice frequency needs
    // no match, because the outer query takes it from the bill-to customer, which is matched here.
    return "( select " + col + " " +
        "    from weekstatistics ws1 left outer join product p1 on ws1.product_link_id = p1.product_id " +
        "   where ws1.year = ? " +
        (!weekInterval ? " and ws1.week = ? " : " and ws1.week >= ? and ws1.week <= ? ") +
        "     and ws1.processbusinessunit_id = ws.processbusinessunit_id " +
        "     and ws1.biltocustomer_link_id = ws.biltocustomer_link_id " +
        "     and ws1.deltocustomer_link_id = ws.deltocustomer_link_id " +
        "     and ws1.code = ws.code " +
        "     and ws1.description = ws.description " +
        "     and nvl(ws1.activity_id, -1) = nvl(ws.activity_id, -1) " +
        "     and ws1.invoicelinetype_id = ws.invoicelinetype_id " +
        "     and nvl(ws1.SIZEDEFINITION_LINK_ID, -1) = nvl(ws.SIZEDEFINITION_LINK_ID, -1) " +
        "     and nvl(ws1.FINISHINGMETHOD_ID, -1) = nvl(ws.FINISHINGMETHOD_ID, -1) " +
        "     and nvl(ws1.weighingcategory_id, -1) = nvl(wc.weighingcategory_id, -1) " +
        "     and nvl(p1.productgroup_id, -1) = nvl(p.productgroup_id, -1)) ";
  }

  /**
   * Lookup variant without a description column.
   */
  private ResultSet executeStatementForAuxTable(Connection con, PreparedStatement stmt, ResultSet rs,
      String tableName, String columns, HashMap hash) throws Exception {
    return executeStatementForAuxTable(con, stmt, rs, tableName, columns, hash, false);
  }

  /**
   * Looks up the ids held as keys of hash in table tableName. The result has the id in column 1,
   * then the listed columns, then the description when withDesc is set.
   */
  private ResultSet executeStatementForAuxTable(Connection con, PreparedStatement stmt, ResultSet rs,
      String tableName, String columns, HashMap hash, boolean withDesc) throws Exception {
    // Closes the caller's previous statement and result set before building a new query. The new
    // statement closes with its returned result set, so callers only keep that for the next call.
    rs.close();
    stmt.close();
    // The id column is the table name plus "_id", for example "activity_id"; the trailing space
    // keeps it apart from the text that follows.
    String idColumn = new StringBuilder(tableName).append("_id ").toString();
    int count = hash.size();
    //ids are bound in chunks of 500 per "in" list
    StringBuilder whereClause = new StringBuilder("");
    // Each full block of 500 ids gets its own "in" list, and the lists are joined by "or". For
    // example, 1203 ids give two lists of 500 and a last list of 203.
    for (int i = 0; i < count / 500; i++) {
      ABSUtil.concatenateStringsToStringBuilder(whereClause, new String[] {" or ", idColumn, " in (", getParams(500), ")"});
    }
    // The list for the remaining ids is always added after the full blocks.
    ABSUtil.concatenateStringsToStringBuilder(whereClause, new String[] {" or ", idColumn, " in (", getParams(count % 500), ")"});

    // A non-empty column list is prefixed with a comma. An empty one, as for region, leaves only
    // the id selected ahead of any description.
    if (columns.length() > 1) {
      columns = new StringBuilder(", ").append(columns).toString();
    }
    // The description subselect is appended last, so it is the final column. Its language
    // placeholder sits before the where clause and is therefore bound first.
    if (withDesc) {
      columns += ", " + getCFsDescriptionSubSelect(tableName + "." + idColumn, tableName);
    }
    // substring(3) drops the leading " or" of the first list, so the where clause starts directly
    // with "<table>_id in (...)".
    stmt = con.prepareStatement(" select " + idColumn + columns +
        "   from " + tableName +
        "  where " + whereClause.toString().substring(3));
    // When a description is selected, placeholder 1 takes the session's current language and the
    // ids follow from there.
    int idx = 1;
    if (withDesc) {
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
    }
    // Keys must be Long. They are bound in the map's own order, which the "in" lists do not depend
    // on, and their count equals the hash.size() used above to size the lists.
    for (Iterator it = hash.keySet().iterator(); it.hasNext(); ) {
      stmt.setLong(idx++, ( (Long) it.next()).longValue());
    }
    // The statement closes together with its result set. When the next call closes rs, this
    // statement goes with it, so the caller only keeps the returned result.
    stmt.closeOnCompletion();
    return stmt.executeQuery();
  }

  /**
   * Builds the yearly export up to the week before rWeek. For each grouping key it reports the
   * year totals, the four most recent weeks, the maximum price over those weeks, the actual price
   * and per-period sums. Rows are limited to the given processing business units and, when
   * minBillTo is positive, to bill-to customer numbers from minBillTo to maxBillTo.
   */
  @Override
  public DTOExportData getRecordsForExportWeekStatistics(ArrayList allBuIDs, long minBillTo, long maxBillTo,
      int rWeek, int year) throws
      ServerArchipelException {

    Connection con = Transaction.getConnection();
    // The maps are attached to data before they are filled, so data sees every later put. During
    // the main loop they serve as id sets with null values, and the lookups at the end replace
    // those values with codes and descriptions.
    DTOExportData data = new DTOExportData();
    ArrayList all = new ArrayList();
    HashMap regions = new HashMap();
    HashMap bus = new HashMap();
    HashMap custs = new HashMap();
    HashMap invoiceFreqs = new HashMap();
    HashMap activities = new HashMap();
    HashMap productGroups = new HashMap();
    HashMap weighingCat = new HashMap();
    HashMap invoiceLineTypes = new HashMap();

    data.setAllRecords(all);
    data.setRegions(regions);
    data.setBus(bus);
    data.setCusts(custs);
    data.setInvoiceFreqs(invoiceFreqs);
    data.setActivities(activities);
    data.setProductGroups(productGroups);
    data.setWeighingCategories(weighingCat);
    data.setInvoiceLineTypes(invoiceLineTypes);

    //Determine last 4 weeks
    int lastWeek;
    // The reference week is the one before rWeek. For rWeek 1 it is the previous year's last week,
    // and year itself becomes that previous year, so the totals then cover the whole of that year.
    if (rWeek > 1) {
      lastWeek = rWeek - 1;
    }
    else {
      year--;
      lastWeek = ABSUtil.getWeeksInYear(year);
    }
    int week4 = lastWeek;
    // Each earlier week is one less than the next, or 0 once it would fall below week 1, so the
    // window never reaches into an earlier year. For example, rWeek 3 gives week4 2, week3 1,
    // week2 0 and week1 0, while rWeek 10 gives 9, 8, 7 and 6.
    int week3 = week4 > 1 ? week4 - 1 : 0;
    int week2 = week3 > 1 ? week3 - 1 : 0;
    int week1 = week2 > 1 ? week2 - 1 : 0;

    PreparedStatement stmtGen = null;
    ResultSet rsGen = null;

    PreparedStatement stmtPer = null;
    ResultSet rsPer = null;

    try {
      //Details
      long languageId = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
      // Detail query, one row per grouping key. Its placeholders appear in text order: two
      // language ids for the size and finishing method descriptions, a year/week pair for each
      // weekly quantity and amount subquery, three for the interval price subquery, then the main
      // year, the optional week limit, the business unit ids and the optional customer number
      // range. The language comes from the plant of the session's current business unit. When the
      // grouped maximum price is 0, the case expression falls back to the highest invoice line
      // price on the latest invoice header for the same two customers.
      String sqlStatement =
          "    select /*+ index(WS, XIE1WEEKSTATISTICS) */ ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, ws.description, " +
          "           c.invoicefrequency_id, nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), nvl(wc.weighingcategory_id, -1), ws.invoicelinetype_id " +
          "       , NVL(WS.SIZEDEFINITION_LINK_ID, -1) \n" +
          "       , NVL(WS.FINISHINGMETHOD_ID, -1) \n" +
          "       , SZL.CODE \n" +
          "       , (SELECT SZLD.DESCRIPTION FROM SIZEDEFINITION_LINK_DESC SZLD WHERE SZLD.SIZEDEFINITION_LINK_ID = WS.SIZEDEFINITION_LINK_ID AND SZLD.LANGUAGE_ID = ?) \n" +
          "       , FM.CODE \n" +
          "       , (SELECT FMD.DESCRIPTION FROM FINISHINGMETHOD_DESC FMD WHERE FMD.FINISHINGMETHOD_ID = WS.FINISHINGMETHOD_ID AND FMD.LANGUAGE_ID = ?) \n" +
          "           , sum(ws.quantity), sum(ws.amount), " + getSqlForWeek("sum(ws1.quantity)") + ", " + getSqlForWeek("sum(ws1.amount)") + ", " +
          (week3 > 0 ? getSqlForWeek("sum(ws1.quantity)") + ", " + getSqlForWeek("sum(ws1.amount)") + ", " : "") +
          (week2 > 0 ? getSqlForWeek("sum(ws1.quantity)") + ", " + getSqlForWeek("sum(ws1.amount)") + ", " : "") +
          (week1 > 0 ? getSqlForWeek("sum(ws1.quantity)") + ", " + getSqlForWeek("sum(ws1.amount)") + ", " : "") +
          getSqlForWeek("max(ws1.price)", true) + " price , " +
          "           (select cu.decimals " +
          "              from currency cu, customer cust " +
          "             where cust.customer_id = ws.deltocustomer_link_id and cust.currency_id = cu.currency_id), " +
          "         case max(price) when 0 then \n" +
          "          (select max(il.price) \n" +
          "          from invoiceheader ih, weekstatistics ws1, invoiceline il left outer join invoicelineproduct ilp on ilp.invoiceline_id = il.invoiceline_id\n" +
          "          where ih.invoiceheader_id = il.invoiceheader_id\n" +
          "          and ws1.biltocustomer_link_id = ih.billtocustomer_link_id\n" +
          "          and ws1.deltocustomer_link_id = ih.deltocustomer_link_id\n" +
          "          and ws1.product_link_id = ilp.product_link_id\n" +
          "          and ws1.finishingmethod_id = ilp.finishingmethod_id\n" +
          "          and ws1.sizedefinition_link_id = ilp.sizedefinition_link_id\n" +
          "          and ws1.invoicelinetype_id = il.invoicelinetype_id\n" +
          "          and ws1.code = ws.code\n" +
          "          and ws1.description = ws.description\n" +
          "          and ws1.activity_id = ws.activity_id\n" +
          "          and ws1.invoicelinetype_id = ws.invoicelinetype_id\n" +
          "          and ih.invoiceheader_id = (select max(ih1.invoiceheader_id)\n" +
          "            from invoiceheader ih1 where  ws.biltocustomer_link_id = ih1.billtocustomer_link_id\n" +
          "              and ws.deltocustomer_link_id = ih1.deltocustomer_link_id)\n" +
          "            )\n" +
          "         else max(price) end " +
          "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " +
          "                             LEFT OUTER JOIN SIZEDEFINITION_LINK SZL ON WS.SIZEDEFINITION_LINK_ID = SZL.SIZEDEFINITION_ID " +
          "                             LEFT OUTER JOIN FINISHINGMETHOD FM ON WS.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
          "       left outer join weighingcategory wc on ws.weighingcategory_id = wc.weighingcategory_id, customer c " +
          "     where ws.year = ? " + (rWeek > 1 ? " and ws.week < ? " : "") +
          "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
          "       and c.customer_id = ws.biltocustomer_link_id " +
          (minBillTo > 0 ? " and c.customernumber >= ? and c.customernumber <= ? " : "") +
          "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, ws.description, " +
          "           c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, ws.invoicelinetype_id " +
          "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
          "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
          "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " +
          "           ws.invoicelinetype_id " +
          "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
          "           , WS.FINISHINGMETHOD_ID, FM.CODE ";
      // The leading comment in the SQL is an Oracle optimizer hint naming index
      // XIE1WEEKSTATISTICS.
      stmtGen = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmtGen.setLong(idx++, languageId);
      stmtGen.setLong(idx++, languageId);
      stmtGen.setLong(idx++, year);
      stmtGen.setLong(idx++, week4);
      stmtGen.setLong(idx++, year);
      stmtGen.setLong(idx++, week4);
      // The weekly binds nest because an earlier week can only be positive when the later one is:
      // week2 > 0 implies week3 > 0. This nesting therefore binds exactly the subqueries that the
      // SQL text included.
      if (week3 > 0) {
        stmtGen.setLong(idx++, year);
        stmtGen.setLong(idx++, week3);
        stmtGen.setLong(idx++, year);
        stmtGen.setLong(idx++, week3);
        if (week2 > 0) {
          stmtGen.setLong(idx++, year);
          stmtGen.setLong(idx++, week2);
          stmtGen.setLong(idx++, year);
          stmtGen.setLong(idx++, week2);
          if (week1 > 0) {
            stmtGen.setLong(idx++, year);
            stmtGen.setLong(idx++, week1);
            stmtGen.setLong(idx++, year);
            stmtGen.setLong(idx++, week1);
          }
        }
      }
      // The interval price subquery takes the year, then the earliest positive week, then week4.
      // For example, week4 2, week3 1 and week2 0 give the range 1 to 2.
      stmtGen.setLong(idx++, year);
      stmtGen.setLong(idx++, week1 > 0 ? week1 : week2 > 0 ? week2 : week3 > 0 ? week3 : week4);
      stmtGen.setLong(idx++, week4);
      stmtGen.setLong(idx++, year);
      // The week limit exists only when rWeek > 1, matching the SQL text; for rWeek 1 the whole
      // previous year is read.
      if (rWeek > 1) {
        stmtGen.setLong(idx++, rWeek);
      }
      // The list elements must be BusinessUnit objects, and their count already sized the "in"
      // list.
      for (Iterator it = allBuIDs.iterator(); it.hasNext(); ) {
        BusinessUnit bu = (BusinessUnit) it.next();
        stmtGen.setLong(idx++, bu.getID());
      }
      // This uses the same condition as the SQL text, so the two range values are bound only when
      // that filter exists.
      if (minBillTo > 0) {
        stmtGen.setLong(idx++, minBillTo);
        stmtGen.setLong(idx++, maxBillTo);
      }
      rsGen = stmtGen.executeQuery();

      //Per period
      sqlStatement =
          "    select ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), nvl(wc.weighingcategory_id, -1), " +
          "           ws.invoicelinetype_id" +
          "       , NVL(WS.SIZEDEFINITION_LINK_ID, -1) \n" +
          "       , NVL(WS.FINISHINGMETHOD_ID, -1) \n" +
          "       , SZL.CODE \n" +
          "       , (SELECT SZLD.DESCRIPTION FROM SIZEDEFINITION_LINK_DESC SZLD WHERE SZLD.SIZEDEFINITION_LINK_ID = WS.SIZEDEFINITION_LINK_ID AND SZLD.LANGUAGE_ID = ?) \n" +
          "       , FM.CODE \n" +
          "       , (SELECT FMD.DESCRIPTION FROM FINISHINGMETHOD_DESC FMD WHERE FMD.FINISHINGMETHOD_ID = WS.FINISHINGMETHOD_ID AND FMD.LANGUAGE_ID = ?) \n" +
          "       , ws.period, " +
          "           sum(ws.quantity), sum(ws.amount) " +
          "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " +
          "                             LEFT OUTER JOIN SIZEDEFINITION_LINK SZL ON WS.SIZEDEFINITION_LINK_ID = SZL.SIZEDEFINITION_ID " +
          "                             LEFT OUTER JOIN FINISHINGMETHOD FM ON WS.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
          "       left outer join weighingcategory wc on ws.weighingcategory_id = wc.weighingcategory_id, customer c " +
          "     where ws.year = ? " + (rWeek > 1 ? " and ws.week < ? " : "") +
          "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
          "       and c.customer_id = ws.biltocustomer_link_id " +
          " and ws.processbusinessunit_id = ? and ws.biltocustomer_link_id = ? and ws.deltocustomer_link_id= ? and ws.description = ? and  ws.code = ? and " +
          "           c.invoicefrequency_id= ? and nvl(ws.activity_id,-1)= ? and nvl(p.productgroup_id,-1)= ? and nvl(wc.weighingcategory_id, -1)= ? and " +
          "           ws.invoicelinetype_id = ? and " +
          "           NVL(WS.SIZEDEFINITION_LINK_ID, -1)= ? and " +
          "           NVL(WS.FINISHINGMETHOD_ID, -1) = ?  " +
          "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " +
          "           ws.invoicelinetype_id " +
          "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
          "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
          "           , ws.period " +
          "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, wc.weighingcategory_id, " +
          "           ws.invoicelinetype_id " +
          "           , WS.SIZEDEFINITION_LINK_ID, SZL.CODE " +
          "           , WS.FINISHINGMETHOD_ID, FM.CODE " +
          " ";

      boolean hasQuantities = true;

      // Each detail row becomes one DTOWeekExport, and every id it references is also put as a key
      // into the matching map for the lookups after the loop.
      while (rsGen.next()) {
        //Details
        DTOWeekExport dtoWeekExport = new DTOWeekExport(14);

        // Columns 17 and 18 are the totals over all selected weeks of the year.
        dtoWeekExport.setTotalQty(rsGen.getDouble(17));
        dtoWeekExport.setTotalTurnover(rsGen.getDouble(18));

        //Metadata
        dtoWeekExport.setBuID(rsGen.getLong(1));
        bus.put(dtoWeekExport.getBuID(), null);

        dtoWeekExport.setBillToCustID(rsGen.getLong(2));
        custs.put(dtoWeekExport.getBillToCustID(), null);
        // Both customers go into the same map, so a customer that is both bill-to and delivery
        // customer is looked up once.
        dtoWeekExport.setDelToCustID(rsGen.getLong(3));
        custs.put(dtoWeekExport.getDelToCustID(), null);
        dtoWeekExport.setCode(rsGen.getString(4));
        dtoWeekExport.setDescription(rsGen.getString(5));
        dtoWeekExport.setInvoiceFreqID(rsGen.getLong(6));
        invoiceFreqs.put(dtoWeekExport.getInvoiceFreqID(), null);
        dtoWeekExport.setActivityID(rsGen.getLong(7));
        activities.put(dtoWeekExport.getActivityID(), null);
        dtoWeekExport.setProductGroupID(rsGen.getLong(8));
        productGroups.put(dtoWeekExport.getProductGroupID(), null);
        dtoWeekExport.setWeighingCatID(rsGen.getLong(9));
        weighingCat.put(dtoWeekExport.getWeighingCatID(), null);
        dtoWeekExport.setInvoiceLineTypeID(rsGen.getLong(10));
        invoiceLineTypes.put(dtoWeekExport.getInvoiceLineTypeID(), null);

        // Slot 3 receives the most recent week and slot 0 the oldest. A week that was not selected
        // leaves its slot untouched.
        dtoWeekExport.setPiecesPerWeek(3, rsGen.getDouble(19));
        dtoWeekExport.setTurnoverPerWeek(3, rsGen.getDouble(20));
        // The optional weekly pairs start at 21, after the mandatory pair at 19 and 20, and are
        // read in the same descending order in which they were added to the SQL.
        int index = 21;
        if (week3 > 0) {
          dtoWeekExport.setPiecesPerWeek(2, rsGen.getDouble(index++));
          dtoWeekExport.setTurnoverPerWeek(2, rsGen.getDouble(index++));
          if (week2 > 0) {
            dtoWeekExport.setPiecesPerWeek(1, rsGen.getDouble(index++));
            dtoWeekExport.setTurnoverPerWeek(1, rsGen.getDouble(index++));
            if (week1 > 0) {
              dtoWeekExport.setPiecesPerWeek(0, rsGen.getDouble(index++));
              dtoWeekExport.setTurnoverPerWeek(0, rsGen.getDouble(index++));
            }
          }
        }
        // Whatever number of weekly pairs was read, the next column is the maximum price over the
        // weeks, which is not stored. The decimals and the actual price follow it.
        index++; //skip weekly price
        dtoWeekExport.setDecimals(rsGen.getInt(index++));

        //last invoiced price
        dtoWeekExport.setActualPrice(rsGen.getDouble(index++));

        //size definition link, finishing method
        dtoWeekExport.setSizeID(rsGen.getLong(11));
        // A size id of -1 comes from NVL for rows without a size, so code and description are
        // cleared for any id not above 0. The finishing method below follows the same rule.
        if (dtoWeekExport.getSizeID() > 0) {
          dtoWeekExport.setSizeCode(rsGen.getString(13));
          dtoWeekExport.setSizeDescription(rsGen.getString(14));
        }
        else {
          dtoWeekExport.setSizeCode(null);
          dtoWeekExport.setSizeDescription(null);
        }
        dtoWeekExport.setFinMethID(rsGen.getLong(12));
        if (dtoWeekExport.getFinMethID() > 0) {
          dtoWeekExport.setFinMethodCode(rsGen.getString(15));
          dtoWeekExport.setFinMethodDescription(rsGen.getString(16));
        }
        else {
          dtoWeekExport.setFinMethodCode(null);
          dtoWeekExport.setFinMethodDescription(null);
        }

        // A separate statement per detail row sums quantity and amount per period for exactly that
        // row's key. It repeats the language, year, optional week and business unit binds of the
        // detail query, but not the customer number range, since the bill-to customer is bound
        // directly.
        stmtPer = con.prepareStatement(sqlStatement);
        idx = 1;
        stmtPer.setLong(idx++, languageId);
        stmtPer.setLong(idx++, languageId);
        stmtPer.setLong(idx++, year);
        if (rWeek > 1) {
          stmtPer.setLong(idx++, rWeek);
        }
        for (Iterator it = allBuIDs.iterator(); it.hasNext(); ) {
          BusinessUnit bu = (BusinessUnit) it.next();
          stmtPer.setLong(idx++, bu.getID());
        }
        stmtPer.setLong(idx++, rsGen.getLong(1)); //main bu
        stmtPer.setLong(idx++, rsGen.getLong(2)); //bill to cust
        stmtPer.setLong(idx++, rsGen.getLong(3)); //delto cust
        // The per-period where clause lists description before code, so column 5 is bound here
        // before column 4.
        stmtPer.setString(idx++, rsGen.getString(5)); //description
        stmtPer.setString(idx++, rsGen.getString(4)); //code
        stmtPer.setLong(idx++, rsGen.getLong(6)); //invoice frequency
        stmtPer.setLong(idx++, rsGen.getLong(7)); //activity
        stmtPer.setLong(idx++, rsGen.getLong(8)); //product group
        stmtPer.setLong(idx++, rsGen.getLong(9)); //weighing cat
        stmtPer.setLong(idx++, rsGen.getLong(10)); //invoiceline type
        stmtPer.setLong(idx++, rsGen.getLong(11)); //size def link
        stmtPer.setLong(idx++, rsGen.getLong(12)); //finishing method
        rsPer = stmtPer.executeQuery();
        while (rsPer.next()) {
          // Period p goes to slot p - 1, and each value is added to what the slot already holds,
          // so several rows for one period sum into a single slot. For example, period 3 with
          // quantities 4 and 6 leaves 10 in slot 2.
          dtoWeekExport.setPiecesPerPeriod(rsPer.getInt(17) - 1, rsPer.getDouble(18) + dtoWeekExport.getPiecesPerPeriod(rsPer.getInt(17) - 1));
          dtoWeekExport.setTurnoverPerPeriod(rsPer.getInt(17) - 1, rsPer.getDouble(19) + dtoWeekExport.getTurnoverPerPeriod(rsPer.getInt(17) - 1));
        }
        // Closed for each row, because the next detail row prepares its own statement.
        rsPer.close();
        stmtPer.close();

        all.add(dtoWeekExport);
      }

      // The lookups run only when at least one detail row was read, so every map filled in the
      // loop has at least one key.
      if (all != null && all.size() > 0) {
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "businessunit", "code, description, region_id",
                                            bus);
        while (rsGen.next()) {
          // The business unit entry stores its region id as the id of its DTOCodeDesc, with code
          // and description from columns 2 and 3. The region id is also queued for the region
          // lookup that follows.
          bus.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(4), rsGen.getString(2), rsGen.getString(3))); //region visible
          regions.put(rsGen.getLong(4), null);
        }
        // The region lookup selects no extra columns, so column 2 is the description.
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "region", "", regions, true);
        while (rsGen.next()) {
          regions.put(rsGen.getLong(1), rsGen.getString(2));
        }
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "customer", "customernumber, name, csvfileseparator",
                                            custs);
        while (rsGen.next()) {
          custs.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
          // custs already holds every collected customer id, so its size is 1 only when the whole
          // export involves a single customer. Only then is that customer's CSV separator copied
          // to data.
          if (custs.size() == 1) {
            data.setCsvFileSeparator(rsGen.getString(4));
          }
        }
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicefrequency", "invoicefrequencynumber", invoiceFreqs);
        while (rsGen.next()) {
          invoiceFreqs.put(rsGen.getLong(1), rsGen.getString(2));
        }
        // -1 is the NVL value for rows without an activity, so it gets an empty code and
        // description up front; it is also bound in the lookup's id list. Product groups and
        // weighing categories below are handled the same way.
        activities.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "activity", "code", activities, true);
        while (rsGen.next()) {
          activities.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        productGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "productgroup", "code", productGroups, true);
        while (rsGen.next()) {
          productGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        weighingCat.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "weighingcategory", "code", weighingCat, true);
        while (rsGen.next()) {
          weighingCat.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        // Invoice line types get no -1 entry, because their ids are selected without NVL.
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicelinetype", "type", invoiceLineTypes, true);
        while (rsGen.next()) {
          invoiceLineTypes.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // The last lookup statement closes together with rsGen. stmtPer may already be closed by
        // the loop, and closing a closed JDBC object again has no effect.
        if (rsGen != null) {
          rsGen.close();
        }
        if (stmtGen != null) {
          stmtGen.close();
        }
        if (rsPer != null) {
          rsPer.close();
        }
        if (stmtPer != null) {
          stmtPer.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return data;
  }

  /**
   * Deletes only type-0 rows, the type fillWeekStatistics writes for revenue invoices, for one
   * combination of invoice business unit, bill-to customer and delivery customer.
   */
  @Override
  public void removeWeekStatisticsPerCustomer(long invoiceBU_id, long billToCust_id, long deltoCust_id) throws
      ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "delete weekstatistics ws \n" +
          " where ws.weekstatisticstype = 0 \n" +
          "   and ws.invoicebusinessunit_id = ? \n" +
          "   and ws.biltocustomer_link_id = ? \n" +
          "   and ws.deltocustomer_link_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceBU_id);
      stmt.setLong(2, billToCust_id);
      stmt.setLong(3, deltoCust_id);
      stmt.executeUpdate();
      // The explicit close is followed by DbUtils.close in finally, which runs on every path.
      stmt.close();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Processes the invoice headers in list order and rebuilds statistics rows from their extended
   * invoice lines. Each row of the detail query becomes one WeekStatistics, of type 0 for revenue
   * invoices and 1 otherwise, and is inserted immediately.
   */
  @Override
  public void fillWeekStatistics(ArrayList invoiceHeaders, boolean revenueInvoices) throws ServerArchipelException {
    PreparedStatement stmtDetails = null;
    ResultSet rsDetails = null;
    long billToCust_ID = -1, prevBillToCust_ID = -1,
        delToCust_ID = -1, prevDelToCust_ID = -1,
        invoiceBU_ID = -1, prevInvoiceBU_ID = -1;

    try {
      Connection con = Transaction.getConnection();
      // The query has two branches. Lines without activity entries take year, week, quantity,
      // amount, cost center and processing unit from costreportinfo and the invoice line. Lines
      // with activity entries take them from invoicelineactivity, one row per entry. Both branches
      // require extend = 'Y' and exclude line type 18, both placeholders take the same header id,
      // and rows come ordered by line id, year and week.
      stmtDetails = con.prepareStatement(
          "select il.invoiceline_id,\n" +
          "       il.invoicelinetype_id,\n" +
          "       il.invoicelinesubtype,\n" +
          "       il.code,\n" +
          "       il.description,\n" +
          "       ilp.product_link_id,\n" +
          "       ilp.sizedefinition_link_id,\n" +
          "       ilp.finishingmethod_id,\n" +
          "       il.turnovergroup_id,\n" +
          "       cri.year,\n" +
          "       cri.week,\n" +
          "       cri.quantity,\n" +
          "       il.price,\n" +
          "       cri.amount,\n" +
          "       ilp.weighingcategory_link_id,\n" +
          "       cri.costcenter_link_id, " +
          "      il.processingbusinessunit_id, \n" +
          "       il.discountpercentage \n" +
          "  from invoiceline il\n" +
          "  left outer join invoicelineproduct ilp\n" +
          "    on il.invoiceline_id = ilp.invoiceline_id, costreportinfo cri\n" +
          " where il.invoiceline_id = cri.invoiceline_id\n" +
          "   and il.invoiceheader_id = ? \n" +
          "   and il.extend = 'Y'\n" +
          "   and  not exists( select ila.invoiceline_id from invoicelineactivity ila where il.invoiceline_id = ila.invoiceline_id)\n" +
          "   and il.invoicelinetype_id <> 18 \n" +
          " UNION ALL\n" +
          " select il.invoiceline_id,\n" +
          "       il.invoicelinetype_id,\n" +
          "       il.invoicelinesubtype,\n" +
          "       il.code,\n" +
          "       il.description,\n" +
          "       ilp.product_link_id,\n" +
          "       ilp.sizedefinition_link_id,\n" +
          "       ilp.finishingmethod_id,\n" +
          "       il.turnovergroup_id,\n" +
          "       ila.year,\n" +
          "       ila.week,\n" +
          "       ila.billedqty,\n" +
          "       il.price,\n" +
          "       ila.amount,\n" +
          "       ilp.weighingcategory_link_id,\n" +
          "       null, " +
          "      ila.processingbusinessunit_id, \n" +
          "       il.discountpercentage \n" +
          "  from invoiceline il\n" +
          "  left outer join invoicelineproduct ilp\n" +
          "    on il.invoiceline_id = ilp.invoiceline_id, invoicelineactivity ila\n" +
          " where il.invoiceline_id = ila.invoiceline_id\n" +
          "   and il.invoiceheader_id = ? \n" +
          "   and il.extend = 'Y'\n" +
          "   and il.invoicelinetype_id <> 18 \n" +
          " order by 1, 10, 11\n");
      WeekStatistics weekStatistics = null;
      // These variables are reused for every result row. prod_id and weighCat_id keep the raw
      // column values, which are 0 when the column was NULL, and are passed to the activity lookup
      // as they are.
      long prod_id= -1, sizeDef_id= -1, fm_id= -1, weighCat_id=-1, processBU_id=-1, generalProcessBU_id=-1;
      long activity_id = 1;
      for (Iterator it = invoiceHeaders.iterator(); it.hasNext(); ) {
        InvoiceHeader ih = (InvoiceHeader) it.next();

        // Fills the header's bill-to customer, which is needed below for both the delete and the
        // new rows.
        pdInvoiceHeader.loadMinInfo(ih); //load bill to customer
        billToCust_ID = ih.getBillToCustomer().getID();

        delToCust_ID = ih.getCustomer().getID();
        invoiceBU_ID = ih.getInvoiceBusinessUnit().getID();
        // Rows are deleted when the combination of bill-to customer, delivery customer and invoice
        // unit differs from the previous header's. Headers for one combination must therefore be
        // consecutive: a header whose combination appeared earlier, but not directly before,
        // deletes the rows this call created for it. Only type-0 rows are deleted, even when
        // revenueInvoices is false.
        if (billToCust_ID != prevBillToCust_ID || delToCust_ID != prevDelToCust_ID || invoiceBU_ID != prevInvoiceBU_ID) {
          //remove previous data
          removeWeekStatisticsPerCustomer(invoiceBU_ID, billToCust_ID, delToCust_ID);
        }

        //load all info for the invoiceheader
        stmtDetails.setLong(1, ih.getID());
        // Both union branches share the header id. Executing the statement again closes the
        // previous header's result set, as JDBC does when a statement is re-executed.
        stmtDetails.setLong(2, ih.getID());
        rsDetails = stmtDetails.executeQuery();

        while (rsDetails.next()) {
          weekStatistics = new WeekStatistics();
          // Type 0 marks revenue invoices, matching the rows removeWeekStatisticsPerCustomer
          // deletes. The cost center is always left null here, although the first branch selects
          // it.
          weekStatistics.setWeekStatisticsType(revenueInvoices ? 0 : 1);
          weekStatistics.setInvoiceBusinessUnit(ih.getInvoiceBusinessUnit());
          weekStatistics.setBiltoCustomerLink(new CustomerLink(ih.getBillToCustomer().getID()));
          weekStatistics.setDeltocustomerLink(new CustomerLink(ih.getCustomer().getID()));
          weekStatistics.setCostcenterLink(null);
          weekStatistics.setInvoiceFrequency(ih.getInvoiceFrequency());
          weekStatistics.setInvoiceLineType(new InvoiceLineType(rsDetails.getLong(2)));
          weekStatistics.setInvoiceLinesubType(rsDetails.getInt(3));
          // For invoice line type 12 with subtype 11 or 38 the code is stored as "-", so all such
          // lines group under one code in the exports.
          if (weekStatistics.getInvoiceLineType().getID() == 12 &&
            (weekStatistics.getInvoiceLinesubType() == 11 ||
            weekStatistics.getInvoiceLinesubType() == 38)) {
            weekStatistics.setCode("-");
          }
          else {
            weekStatistics.setCode(rsDetails.getString(4));
          }
          weekStatistics.setDescription(rsDetails.getString(5));
          prod_id = rsDetails.getLong(6);
          // getLong returns 0 for NULL, so calling wasNull right after each read tells a missing
          // reference apart from id 0. A missing product, size, finishing method or turnover group
          // is stored as null.
          if (rsDetails.wasNull()) {
            weekStatistics.setProductLink(null);
          }
          else {
            weekStatistics.setProductLink(new ProductLink(prod_id));
          }
          sizeDef_id = rsDetails.getLong(7);
          if (rsDetails.wasNull()) {
            weekStatistics.setSizeDefinitionLink(null);
          }
          else {
            weekStatistics.setSizeDefinitionLink(new SizeDefinitionLink(sizeDef_id));
          }
          fm_id = rsDetails.getLong(8);
          if (rsDetails.wasNull()) {
            weekStatistics.setFinishingMethod(null);
          }
          else {
            weekStatistics.setFinishingMethod(new FinishingMethod(fm_id));
          }
          long turnOver_ID = rsDetails.getLong(9);
          if (rsDetails.wasNull()) {
            weekStatistics.setTurnoverGroup(null);
          }
          else {
            weekStatistics.setTurnoverGroup(new TurnoverGroup(turnOver_ID));
          }
          weekStatistics.setYear(rsDetails.getInt(10));
          int week = rsDetails.getInt(11);
          weekStatistics.setWeek(rsDetails.getInt(11));
          // Every four weeks form one period, capped at 13. Weeks 1 to 4 give period 1 and weeks
          // 49 to 52 give period 13, while week 53 would give 14 and is folded into 13.
          int period = (week - 1) / 4 + 1;
          if (period > 13) {
            period = 13;
          }
          weekStatistics.setPeriod(period);
          double qty = rsDetails.getDouble(12);
          double price = rsDetails.getDouble(13);
          double amount = rsDetails.getDouble(14);
          double discountPercentage = rsDetails.getDouble(18);
          weekStatistics.setQuantity(qty);
          weekStatistics.setPrice(price);
          //without a price the stored amount is taken
          if (price == 0) {
            weekStatistics.setAmount(amount);
          }
          else {
            //amount = quantity * price, less the discount
            if (discountPercentage == 0) {
              weekStatistics.setAmount(qty * price);
            }
            else {
              // For example, quantity 10, price 2.5 and discount 20 give 10 × 2.5 × 80 / 100 = 20.
              weekStatistics.setAmount(qty * price * ( (100 - discountPercentage) / 100));
            }
          }

          weighCat_id = rsDetails.getLong(15);
          // A weighing category id of 0 is treated like NULL.
          if (rsDetails.wasNull() || weighCat_id == 0) {
            weekStatistics.setWeighingCategory(null);
          }
          else {
            weekStatistics.setWeighingCategory(new WeighingCategory(weighCat_id));
          }

          //processing business unit
          processBU_id = rsDetails.getLong(17);
          // Each row can carry its own processing unit; without one, the header's invoice business
          // unit is used.
          if (rsDetails.wasNull()) {
            weekStatistics.setProcessBusinessUnit(new BusinessUnit(ih.getInvoiceBusinessUnit().getID()));
          }
          else {
            weekStatistics.setProcessBusinessUnit(new BusinessUnit(processBU_id));
          }

          //activity
          activity_id = pdActivity.getActivityDefined(prod_id, weighCat_id);
          // The activity is resolved per product and weighing category, and a result of 0 or below
          // leaves the row without an activity.
          if (activity_id <= 0) {
            weekStatistics.setActivity(null);
          }
          else {
            weekStatistics.setActivity(new Activity(activity_id));
          }

          //store weekstatistics
          try {
            // This is the base class's one-argument create. A failing row is only logged, so the
            // remaining lines and headers are still processed.
            create(weekStatistics);
          }
          catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "weekstatistics can not be created");
          }

        }

        // The combination is remembered after the header's rows are written. The next header with
        // the same combination then adds rows instead of deleting them.
        prevBillToCust_ID = billToCust_ID;
        prevDelToCust_ID = delToCust_ID;
        prevInvoiceBU_ID = invoiceBU_ID;
      }
    }
    catch (Exception e) {
      // Any other failure rolls back the current transaction, which includes rows already created
      // for earlier headers in this call.
      Transaction.rollback();
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        if (stmtDetails != null) {
          stmtDetails.close();
        }
        if (rsDetails != null) {
          rsDetails.close();
        }
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  }

  /**
   * Builds the per-week export from fromYear/fromWeek to toYear/toWeek, both ends inclusive. It
   * makes one DTOWeekExport per grouping key, holding the quantity and amount of each week in maps
   * keyed "year/week". The id lookups match the yearly export, except that regions and weighing
   * categories are left out and turnover groups are added.
   */
  @Override
  public DTOExportData getRecordsForExportWeekStatisticsPerWeek(ArrayList allBuIDs, long minBillTo, long maxBillTo,
      int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    DTOExportData data = new DTOExportData();
    ArrayList all = new ArrayList();
    HashMap bus = new HashMap();
    HashMap custs = new HashMap();
    HashMap activities = new HashMap();
    HashMap productGroups = new HashMap();
    HashMap invoiceLineTypes = new HashMap();
    HashMap turnoverGroups = new HashMap();
    HashMap invoiceFreqs = new HashMap();

    data.setAllRecords(all);
    data.setBus(bus);
    data.setCusts(custs);
    data.setActivities(activities);
    data.setProductGroups(productGroups);
    data.setInvoiceLineTypes(invoiceLineTypes);
    data.setTurnoverGroups(turnoverGroups);
    data.setInvoiceFreqs(invoiceFreqs);

    PreparedStatement stmtGen = null;
    ResultSet rsGen = null;

    // The first year/week condition keeps weeks on or after the start and the second keeps weeks
    // on or before the end. For example, from week 50 of year Y to week 3 of year Y+1 keeps weeks
    // 50 onward of Y and weeks 1 to 3 of Y+1. Grouping includes year and week, so each key yields
    // one row per week, ordered by key and then by year and week.
    try {
      //Details
      String sqlStatement =
          "    select /*+ index(WS, XIE1WEEKSTATISTICS) */ ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, " +
          "           ws.code, ws.description, c.invoicefrequency_id, " +
          "           nvl(ws.activity_id,-1), nvl(p.productgroup_id,-1), ws.turnovergroup_id, ws.invoicelinetype_id, " +
          "           (select cu.decimals " +
          "              from currency cu, customer cust " +
          "             where cust.customer_id = ws.deltocustomer_link_id and cust.currency_id = cu.currency_id), " +
          "            max(ws.price), ws.year, ws.week, sum(ws.quantity), sum(ws.amount) " +
          "      from weekstatistics ws left outer join product p on ws.product_link_id = p.product_id " +
          "                             , customer c " +
          "     where (ws.year > ? or (ws.year = ? and ws.week >= ?)) " +
          "       and (ws.year < ? or (ws.year = ? and ws.week <= ?)) " +
          "       and ws.processbusinessunit_id in (" + getParams(allBuIDs.size()) + ")" +
          "       and c.customer_id = ws.biltocustomer_link_id " +
          (minBillTo > 0 ? " and c.customernumber >= ? and c.customernumber <= ? " : "") +
          "  group by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, " +
          "           ws.turnovergroup_id, ws.invoicelinetype_id, ws.year, ws.week " +
          "  order by ws.processbusinessunit_id, ws.biltocustomer_link_id, ws.deltocustomer_link_id, ws.code, " +
          "           ws.description, c.invoicefrequency_id, ws.activity_id, p.productgroup_id, " +
          "           ws.turnovergroup_id, ws.invoicelinetype_id, ws.year, ws.week ";

      stmtGen = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The binds follow the text: start year twice and start week, end year twice and end week,
      // the business unit ids, then the optional customer number range.
      stmtGen.setLong(idx++, fromYear);
      stmtGen.setLong(idx++, fromYear);
      stmtGen.setLong(idx++, fromWeek);
      stmtGen.setLong(idx++, toYear);
      stmtGen.setLong(idx++, toYear);
      stmtGen.setLong(idx++, toWeek);
      for (Iterator it = allBuIDs.iterator(); it.hasNext(); ) {
        BusinessUnit bu = (BusinessUnit) it.next();
        stmtGen.setLong(idx++, bu.getID());
      }
      if (minBillTo > 0) {
        stmtGen.setLong(idx++, minBillTo);
        stmtGen.setLong(idx++, maxBillTo);
      }
      rsGen = stmtGen.executeQuery();

      // Column order is the 10 key values, currency decimals, maximum price, year, week, quantity
      // and amount.
      while (rsGen.next()) {
        int index = 1;
        long businessUnitID = rsGen.getLong(index++);
        long billToCustID = rsGen.getLong(index++);
        long delToCustID = rsGen.getLong(index++);
        String productCode = rsGen.getString(index++);
        String productDescription = rsGen.getString(index++);
        long invoiceFrequencyID = rsGen.getLong(index++);
        long activityID = rsGen.getLong(index++);
        long productGroupID = rsGen.getLong(index++);
        long turnoverGroupID = rsGen.getLong(index++);
        long invoiceLineTypeID = rsGen.getLong(index++);
        int decimals = rsGen.getInt(index++);
        double price = rsGen.getDouble(index++);
        int year = rsGen.getInt(index++);
        int week = rsGen.getInt(index++);
        double piecesPerWeek = rsGen.getDouble(index++);
        double amountPerWeek = rsGen.getDouble(index++);

        // Rows for one key arrive consecutively because of the order by, but the lookup still
        // scans the whole list.
        DTOWeekExport dtoWeekExport = alreadyAddedWeekExport(all, businessUnitID, billToCustID, delToCustID,
            productCode, productDescription, activityID, productGroupID,
            turnoverGroupID, invoiceLineTypeID);
        // The first row for a key creates the DTO, registers its ids for the lookups and seeds
        // both week maps.
        if (dtoWeekExport == null) {
          dtoWeekExport = new DTOWeekExport();
          dtoWeekExport.setBuID(businessUnitID);
          bus.put(businessUnitID, null);

          dtoWeekExport.setBillToCustID(billToCustID);
          custs.put(billToCustID, null);

          dtoWeekExport.setDelToCustID(delToCustID);
          custs.put(delToCustID, null);

          dtoWeekExport.setCode(productCode);
          dtoWeekExport.setDescription(productDescription);
          dtoWeekExport.setInvoiceFreqID(invoiceFrequencyID);
          invoiceFreqs.put(dtoWeekExport.getInvoiceFreqID(), null);

          dtoWeekExport.setActivityID(activityID);
          activities.put(activityID, null);

          dtoWeekExport.setProductGroupID(productGroupID);
          productGroups.put(productGroupID, null);

          dtoWeekExport.setTurnoverGroupID(turnoverGroupID);
          turnoverGroups.put(turnoverGroupID, null);

          dtoWeekExport.setInvoiceLineTypeID(invoiceLineTypeID);
          invoiceLineTypes.put(invoiceLineTypeID, null);

          dtoWeekExport.setDecimals(decimals);

          //maximum price in the selection
          dtoWeekExport.setActualPrice(price);

          //values per "year/week"
          HashMap piecesWeekSelection = new HashMap();
          // Week keys join year and week with a slash, with no zero padding; for example, week 3
          // of year Y gives "Y/3".
          piecesWeekSelection.put(new String(new StringBuilder().append(year).append("/").append(week).toString()), piecesPerWeek);
          dtoWeekExport.setPiecesWeekSelection(piecesWeekSelection);

          HashMap amountWeekSelection = new HashMap();
          amountWeekSelection.put(new String(new StringBuilder().append(year).append("/").append(week).toString()), amountPerWeek);
          dtoWeekExport.setTurnoverWeekSelection(amountWeekSelection);

          all.add(dtoWeekExport);
        }
        else {
          // Later weeks of the same key only add entries to the week maps; decimals and price stay
          // as set by the first row.
          if (dtoWeekExport.getPiecesWeekSelection() != null) {
            dtoWeekExport.getPiecesWeekSelection().put(new String(new StringBuilder().append(year).append("/").append(week).toString()), piecesPerWeek);
          }
          if (dtoWeekExport.getTurnoverWeekSelection() != null) {
            dtoWeekExport.getTurnoverWeekSelection().put(new String(new StringBuilder().append(year).append("/").append(week).toString()), amountPerWeek);
          }
        }
      }

      // As in the yearly export, the lookups run only when rows were read, and each one closes the
      // previous statement and result set.
      if (all != null && all.size() > 0) {
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "businessunit", "code, description, region_id",
                                            bus);
        while (rsGen.next()) {
          bus.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(4), rsGen.getString(2), rsGen.getString(3)));
        }
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "customer", "customernumber, name, csvfileseparator",
                                            custs);
        while (rsGen.next()) {
          custs.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
          // As in the yearly export, the CSV separator is copied only when a single customer is
          // involved.
          if (custs.size() == 1) {
            data.setCsvFileSeparator(rsGen.getString(4));
          }
        }
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicefrequency", "invoicefrequencynumber", invoiceFreqs);
        while (rsGen.next()) {
          invoiceFreqs.put(rsGen.getLong(1), rsGen.getString(2));
        }
        activities.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "activity", "code", activities, true);
        while (rsGen.next()) {
          activities.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        productGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "productgroup", "code", productGroups, true);
        while (rsGen.next()) {
          productGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "invoicelinetype", "type", invoiceLineTypes, true);
        while (rsGen.next()) {
          invoiceLineTypes.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2), rsGen.getString(3)));
        }
        // Turnover groups are looked up without a description, so their DTOCodeDesc holds only id
        // and code, and -1 gets an empty code.
        turnoverGroups.put(-1L, new DTOCodeDesc(-1L, "", ""));
        rsGen = executeStatementForAuxTable(con, stmtGen, rsGen, "turnovergroup", "code", turnoverGroups);
        while (rsGen.next()) {
          turnoverGroups.put(rsGen.getLong(1), new DTOCodeDesc(rsGen.getLong(1), rsGen.getString(2)));
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        if (rsGen != null) {
          rsGen.close();
        }
        if (stmtGen != null) {
          stmtGen.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return data;
  }

  /**
   * Returns the DTO already built with the same business unit, both customers, code, description,
   * activity, product group, turnover group and invoice line type, or null if none exists. Invoice
   * frequency is not compared, because it follows from the bill-to customer.
   */
  private DTOWeekExport alreadyAddedWeekExport(ArrayList all, long businessUnitID, long billToCustID,
      long delToCustID, String productCode, String productDescription,
      long activityID, long productGroupID, long turnoverGroupID,
      long invoiceLineTypeID) {
    for (Iterator it = all.iterator(); it.hasNext(); ) {
      DTOWeekExport dtoWeekExport = (DTOWeekExport) it.next();
      if (dtoWeekExport.getBuID() == businessUnitID &&
          dtoWeekExport.getBillToCustID() == billToCustID &&
          dtoWeekExport.getDelToCustID() == delToCustID &&
          dtoWeekExport.getCode().equals(productCode) &&
          dtoWeekExport.getDescription().equals(productDescription) &&
          dtoWeekExport.getActivityID() == activityID &&
          dtoWeekExport.getProductGroupID() == productGroupID &&
          dtoWeekExport.getTurnoverGroupID() == turnoverGroupID &&
          dtoWeekExport.getInvoiceLineTypeID() == invoiceLineTypeID) {
        return dtoWeekExport;
      }
    }
    return null;
  }

}
