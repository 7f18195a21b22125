/*
 * Reads and writes customer month rows in the CUSTOMERMONTH table, where each row gives one
 * customer's start and end date for a numbered month of a year. The constructor hands fixed SQL
 * strings to the inherited CREATE, STORE, REMOVE, LOAD and lock fields. create, store and loadInfo
 * take an already prepared statement and only bind and run it, while the other public methods
 * prepare their own statements on the connection from Transaction. In getCollection and
 * updateMonthsPerYear, a CustomerMonth's ID carries the YEAR column. Exceptions in the query
 * methods go to ExceptionHandlerServer, and result sets and statements are closed in finally
 * blocks.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerMonth;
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
public final class PDCustomerMonth
    extends PersistenceDelegate<CustomerMonth>
    implements IPDCustomerMonth {

  /**
   * Fills the inherited SQL fields from the static builders below, so every instance carries
   * identical statements.
   */
  public PDCustomerMonth() {
    CREATE = PDCustomerMonth.getSQLInsert();
    STORE = PDCustomerMonth.getSQLUpdate();
    REMOVE = PDCustomerMonth.getSQLDelete();
    LOAD = PDCustomerMonth.getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = PDCustomerMonth.getLockAndGetUpdateInfo();
  }

  /**
   * Returns every row matching the criteria as CustomerMonth objects, or every row when the
   * criteria yield no WHERE text.
   */
  public ArrayList getCollection(SelectionCriteria sc)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // The base query ends in "where 0=0", so a fragment such as "MONTH = ?" becomes "where 0=0
      // AND MONTH = ?" with no special case for the first condition.
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      // Variables are bound only when a fragment was appended, since the plain query has no
      // placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      // The fetch size is only a driver hint used as initial capacity; the list grows as rows
      // arrive, so a hint of 0 is harmless.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        long id = rs.getLong(1);
        // column 1 (the year) has been read as the ID; column 2 is the customer
        int index = 3;
        // The year read as a long is narrowed to int for the constructor.
        CustomerMonth customermonth = new CustomerMonth((int) id);
        customermonth.setMonth(rs.getInt(index++));
        customermonth.setStartDate(rs.getDate(index++));
        customermonth.setEndDate(rs.getDate(index++));
        customermonth.setSystemUserID(rs.getLong(index++));
        customermonth.setTimestamp(rs.getTimestamp(index++));
        al.add(customermonth);
      }
      return al;
    }
    catch (Exception e) {
      // If the handler returns instead of throwing, control falls through to the final return with
      // whatever list was built, which may be null or partial.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Binds the object's ID as the first parameter, runs the query and copies the row's fields back
   * into the same object.
   */
  public void loadInfo(PreparedStatement stmt,
      CustomerMonth po) throws Exception {

    ResultSet rs = null;

    try {
      int index = 1;
      CustomerMonth object = po;

      stmt.setLong(index++, object.getID());

      rs = stmt.executeQuery();

      if (!rs.next()) {
        // NO_DATA_FOUND is passed as the vendor code, so callers can tell a missing row from other
        // SQL failures.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // Columns 1 and 2 are skipped as in getCollection; the object's ID is kept as given.
      index = 3;
      object.setMonth(rs.getInt(index++));
      object.setStartDate(rs.getDate(index++));
      object.setEndDate(rs.getDate(index++));
      object.setSystemUserID(rs.getLong(index++));
      object.setTimestamp(rs.getTimestamp(index++));

    }
    finally {
      DbUtils.close(rs);
    }
  }

  public void loadDetails(CustomerMonth po) throws ServerArchipelException {

    CustomerMonth object = po;
  }

  public long create(PreparedStatement stmt,
      CustomerMonth po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  public void store(PreparedStatement stmt,
      CustomerMonth po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Shared binder for insert and update: create binds the new ID first, then both paths bind
   * month, start date, end date, user and timestamp, and store binds the ID last.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po,
      long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    CustomerMonth object = (CustomerMonth)po;

    if (createOperation) {
      try {
          // A failure to obtain the next ID is replaced by an SQLException with a localized
          // message, and the original exception is not attached.
          id = getTableNextID(Transaction.getConnection(),"CUSTOMERMONTH");
          
      } catch (Exception ex) {
          throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
        
      // The new ID is written back to the object before binding, so the caller's object carries
      // its key after insert.
      object.setID(id);
      stmt.setLong(index++, object.getID());
    }

    stmt.setInt(index++, object.getMonth());
    stmt.setDate(index++, object.getStartDate());
    stmt.setDate(index++, object.getEndDate());

    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the server clock at bind time, not the object's own timestamp.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }

    int rows = stmt.executeUpdate();

    // Zero updated rows on store means no row matched the ID; create does not check the count.
    if (!createOperation) {
      if (rows == 0)
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    // Store always returns 0; only create returns a real ID.
    return id;
  }

  private static String getSQLSelectAll() {
    return "select YEAR, CUSTOMER_ID, MONTH, STARTDATE, ENDDATE" +
        ", SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH" +
        " where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return "select YEAR, CUSTOMER_ID, MONTH, STARTDATE, ENDDATE" +
        ", SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH" +
        " where CUSTOMER_ID = ?";
  }

  /**
   * getParams(7) supplies the value list for the seven columns named.
   */
  private static String getSQLInsert() {
    return "insert into CUSTOMERMONTH (YEAR, CUSTOMER_ID, MONTH, STARTDATE" +
        ", ENDDATE, SYSTEMUSER_ID, TIMESTAMP ) values ( " +
        getParams(7) + " )";
  }

  private static String getSQLUpdate() {
    return "update CUSTOMERMONTH set STARTDATE = ?, ENDDATE = ?" +
        ", SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
        " where CUSTOMER_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from CUSTOMERMONTH where CUSTOMER_ID = ? ";
  }

  /**
   * FOR UPDATE locks the matching rows until the surrounding transaction ends.
   */
  private static String getLockAndGetUpdateInfo() {
    return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH" +
    " where CUSTOMER_ID = ? for update ";
  }

  /**
   * True as soon as the customer has at least one month row in any year.
   */
  public boolean areMonthsDefinedforCustomer(long customerID)
       throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select MONTH, STARTDATE, ENDDATE" +
          " from CUSTOMERMONTH" +
          " where CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the exception handler returns rather than throwing.
    return false;
  }

  /**
   * Lists the customer's months for one year in month order, each built from the year argument
   * plus the month and dates read.
   */
  public ArrayList getMonthsPerYear(long customerID, int year)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement = "select MONTH, STARTDATE, ENDDATE" +
          " from CUSTOMERMONTH" +
          " where CUSTOMER_ID = ? and YEAR = ?" +
          " order by MONTH ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, year);

      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        int index = 1;
        // Arguments follow the SELECT column order: month, start date, end date.
        CustomerMonth customermonth = new CustomerMonth(year, rs.getInt(index++)
            , rs.getDate(index++), rs.getDate(index++));
        al.add(customermonth);
      }
      return al;

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  /**
   * Updates the dates of each given month in place, matching rows by customer, year and month.
   */
  public void updateMonthsPerYear(long customerID, ArrayList months)
      throws ServerArchipelException {

    // A null or empty list returns before any connection or statement is touched.
    if (months == null || months.size() == 0) {
      return;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // One timestamp is shared by every row updated in this call.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try {
      String sqlStatement = "update CUSTOMERMONTH " +
          " set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
          " where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";
      stmt = con.prepareStatement(sqlStatement);
      for (Iterator it = months.iterator(); it.hasNext(); ) {
        CustomerMonth cm = (CustomerMonth) it.next();

        // Parameters are cleared per row so no value from the previous month can carry over.
        stmt.clearParameters();

        int index = 1;
        stmt.setDate(index++, cm.getStartDate());
        stmt.setDate(index++, cm.getEndDate());
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, timestamp);
        stmt.setLong(index++, customerID);
        // The month's ID carries the year here, narrowed to int.
        stmt.setInt(index++, (int)cm.getID());
        stmt.setInt(index++, cm.getMonth());
        // The update count is not checked, so a month with no matching row is passed over without
        // error.
        stmt.execute();
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }
    /**
     * Replaces a customer's year with twelve fresh month rows: existing rows for that year are
     * deleted first, so rerunning does not duplicate months.
     */
    public void createMonthsPerYear(long customerID, int year)
        throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());

      try {

          stmt = con.prepareStatement("delete from CUSTOMERMONTH" +
                  " where CUSTOMER_ID = ? and YEAR = ?");

          stmt.setLong(1, customerID);
          stmt.setInt(2, year);
          stmt.execute();
          // The delete statement is closed before stmt is reassigned; stmt always names the open
          // statement, so finally closes whichever one was active when an error occurred.
          stmt.close();

          String sqlStatement = "insert into CUSTOMERMONTH(CUSTOMER_ID, YEAR" +
            ", MONTH, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values " +
            "(?, ?, ?, ?, ?, ?, ?) ";

        stmt = con.prepareStatement(sqlStatement);
        // Months run 1 through 12, one insert per month on the same prepared statement.
        for (int month = 1; month <= 12; month++) {
          // Start and end dates come from whatever the CustomerMonth(year, month) constructor
          // sets.
          CustomerMonth cm = new CustomerMonth(year, month);
          stmt.clearParameters();

          int index = 1;
          stmt.setLong(index++, customerID);
          stmt.setInt(index++, year);
          stmt.setInt(index++, cm.getMonth());
          stmt.setDate(index++, cm.getStartDate());
          stmt.setDate(index++, cm.getEndDate());
          stmt.setLong(index++, getSysUserID());
          stmt.setTimestamp(index++, timestamp);
          stmt.execute();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      finally {
        try {
          DbUtils.close(stmt);
        }
        catch (Exception e1) {
          ExceptionHandlerServer.handle(e1);
        }
      }
    }

  /**
   * Returns each distinct year the customer has rows for as Integer objects; with no ORDER BY, the
   * order is up to the database.
   */
  public ArrayList getYears(long customerID)
       throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    
    try {
        
      String sqlStatement = "select distinct YEAR" +
                              " from CUSTOMERMONTH" +
                              " where CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
          int iYear = rs.getInt(1);
          al.add(Integer.valueOf(iYear));
      }
      
      return al;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  return al;
  }

  /**
   * Returns the start date of one customer month, or null when no row matches.
   */
  public java.sql.Date getCustomerMonthStartDate(long customerID, int year, int month)
       throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.sql.Date startDate = null;

    try {
      String sqlStatement = "select STARTDATE" +
                            " from CUSTOMERMONTH" +
                            " where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, year);
      stmt.setInt(3, month);
      rs = stmt.executeQuery();

      if (rs.next()) {
        startDate = rs.getDate(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return startDate;
  }

  /**
   * Same lookup for ENDDATE; the local named startDate holds the end date, and null means no
   * matching row.
   */
  public java.sql.Date getCustomerMonthEndDate(long customerID, int year, int month)
       throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.sql.Date startDate = null;

    try {
      String sqlStatement = "select ENDDATE" +
                            " from CUSTOMERMONTH" +
                            " where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setInt(2, year);
      stmt.setInt(3, month);
      rs = stmt.executeQuery();

      if (rs.next()) {
        startDate = rs.getDate(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return startDate;
  }
}
