/*
 * Stores the parameter rows of report runs in REPORTPARAM and reads them back. A run gets one id
 * from getTableNextID, and every row of the run is inserted under that id with its own copy
 * number. Readers fetch the rows by that id, ordered by copy number. COLUMNS, fill and bindValues
 * share one column order, and the constructor derives the insert, update and load statements from
 * COLUMNS, so the three must change together. Each write stamps the row with a user and the
 * current time, and cleanUpReportParam later deletes rows by that time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportParam;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the report parameters (table REPORTPARAM). All parameter rows of one
 * report run share the REPORTPARAM_ID (the report run id) that the report reads them by.
 */
@Repository
public class PDReportParam extends PersistenceDelegate<ReportParam> implements IPDReportParam
{
  /** Report runs older than this are removed by {@link #cleanUpReportParam()}. */
  private static final long KEEP_MILLIS = 24L * 60L * 60L * 1000L;

  /**
   * The order of these names is the order in which fill reads and bindValues writes.
   * REPORTPARAM_ID must stay first and the names must stay comma-separated, because the update
   * statement is cut from this string at its first comma.
   */
  private static final String COLUMNS = "REPORTPARAM_ID, NUMBER_VALUE, STRING_VALUE, STRING_VALUE1, STRING_VALUE2, COPYNUMBER, DATE_VALUE1, DATE_VALUE2, DATE_VALUE3, "
      + "DATE_VALUE4, DATE_VALUE5, NUMBER1_VALUE, NUMBER2_VALUE, NUMBER3_VALUE, NUMBER4_VALUE, NUMBER5_VALUE, NUMBER6_VALUE, NUMBER7_VALUE, NUMBER8_VALUE, NUMBER9_VALUE, "
      + "SYSTEMUSER_ID, TIMESTAMP";

  public PDReportParam()
  {
    // 22 is the number of names in COLUMNS: create binds REPORTPARAM_ID at 1, and bindValues fills
    // 2 to 22.
    CREATE = "insert into REPORTPARAM (" + COLUMNS + ") values (" + getParams(22) + ")";
    // Drops everything up to the first comma (REPORTPARAM_ID) and turns each remaining comma into
    // " = ?,". For example " NUMBER_VALUE, STRING_VALUE" becomes " NUMBER_VALUE = ?, STRING_VALUE
    // = ?", with the last " = ?" appended. That gives 21 set placeholders, then the run id at 22
    // and the copy number at 23, which is how store binds them.
    STORE = "update REPORTPARAM set " + COLUMNS.substring(COLUMNS.indexOf(',') + 1).replace(",", " = ?,") + " = ? where REPORTPARAM_ID = ? and COPYNUMBER = ?";
    // Rows come in copy-number order, so loadInfo reads the lowest copy number and the web service
    // load keeps that order.
    LOAD = "select " + COLUMNS + " from REPORTPARAM where REPORTPARAM_ID = ? order by COPYNUMBER";
    REMOVE = "delete from REPORTPARAM where REPORTPARAM_ID = ?";
  }

  @Override
  public String getDBColumnByProperty(String property)
  {
    // "id" is matched case-sensitively; the column name and the other properties are matched
    // case-insensitively. Any other property, including the remaining columns, throws.
    if (property.equalsIgnoreCase("REPORTPARAM_ID") || property.equals("id"))
      return "REPORTPARAM_ID";
    if (property.equalsIgnoreCase("numberValue"))
      return "NUMBER_VALUE";
    if (property.equalsIgnoreCase("stringValue"))
      return "STRING_VALUE";
    if (property.equalsIgnoreCase("copyNumber"))
      return "COPYNUMBER";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDReportParam");
  }

  /**
   * Reads the 22 columns in COLUMNS order, starting at index. NUMBER_VALUE keeps SQL NULL as null
   * through wasNull. The other number columns go through getLong or getDouble, which give 0 for
   * NULL.
   */
  private static void fill(ResultSet rs, ReportParam param, int index) throws SQLException
  {
    param.setID(rs.getLong(index++));
    long number = rs.getLong(index++);
    param.setNumberValue(rs.wasNull() ? null : Long.valueOf(number));
    param.setStringValue(rs.getString(index++));
    param.setStringValue1(rs.getString(index++));
    param.setStringValue2(rs.getString(index++));
    param.setCopyNumber(rs.getInt(index++));
    param.setDateValue1(rs.getDate(index++));
    param.setDateValue2(rs.getDate(index++));
    param.setDateValue3(rs.getDate(index++));
    param.setDateValue4(rs.getDate(index++));
    param.setDateValue5(rs.getDate(index++));
    param.setNumber1Value(rs.getLong(index++));
    param.setNumber2Value(rs.getLong(index++));
    param.setNumber3Value(rs.getDouble(index++));
    param.setNumber4Value(rs.getLong(index++));
    param.setNumber5Value(rs.getDouble(index++));
    param.setNumber6Value(rs.getDouble(index++));
    param.setNumber7Value(rs.getDouble(index++));
    param.setNumber8Value(rs.getDouble(index++));
    param.setNumber9Value(rs.getDouble(index++));
    param.setSystemUserID(rs.getLong(index++));
    param.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * Binds the values of the parameter after the report run id (index 2 on) and the user and
   * timestamp; returns the next index.
   */
  private static int bindValues(PreparedStatement stmt, ReportParam param, int index, long sysUserID) throws SQLException
  {
    // A null NUMBER_VALUE is written as SQL NULL; all other number values are bound as primitives.
    if (param.getNumberValue() == null)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setLong(index++, param.getNumberValue().longValue());
    stmt.setString(index++, param.getStringValue());
    stmt.setString(index++, param.getStringValue1());
    stmt.setString(index++, param.getStringValue2());
    stmt.setInt(index++, param.getCopyNumber());
    stmt.setDate(index++, param.getDateValue1());
    stmt.setDate(index++, param.getDateValue2());
    stmt.setDate(index++, param.getDateValue3());
    stmt.setDate(index++, param.getDateValue4());
    stmt.setDate(index++, param.getDateValue5());
    stmt.setLong(index++, param.getNumber1Value());
    stmt.setLong(index++, param.getNumber2Value());
    stmt.setDouble(index++, param.getNumber3Value());
    stmt.setLong(index++, param.getNumber4Value());
    stmt.setDouble(index++, param.getNumber5Value());
    stmt.setDouble(index++, param.getNumber6Value());
    stmt.setDouble(index++, param.getNumber7Value());
    stmt.setDouble(index++, param.getNumber8Value());
    stmt.setDouble(index++, param.getNumber9Value());
    stmt.setLong(index++, sysUserID);
    // The stamp is the current time on every bind, so a store also resets the row's age for
    // cleanUpReportParam.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    return index;
  }

  @Override
  public ArrayList<ReportParam> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ReportParam> al = new ArrayList<ReportParam>();
    try
    {
      // 0=0 lets the criteria clause be appended with "and" whether or not one exists. Binding
      // runs only when a clause was added, so the placeholders and bound values match.
      String sql = "select " + COLUMNS + " from REPORTPARAM where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      // Rows of one run stay together, with each run's rows in copy-number order.
      stmt = con.prepareStatement(sql + " order by REPORTPARAM_ID, COPYNUMBER");
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        ReportParam param = new ReportParam();
        fill(rs, param, 1);
        al.add(param);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Loads the first parameter row of the report run.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, ReportParam param) throws Exception
  {
    stmt.setLong(1, param.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // An empty result is reported as an SQLException carrying NO_DATA_FOUND. Otherwise only the
      // first row is read, which is the lowest copy number when stmt comes from LOAD.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, param, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Stores the parameter as a report run of its own (see {@link #createReportParams}).
   */
  @Override
  public long create(ReportParam param) throws ServerArchipelException
  {
    // Even a single parameter gets a fresh report run id of its own.
    ArrayList<ReportParam> params = new ArrayList<ReportParam>();
    params.add(param);
    return createReportParams(params);
  }

  @Override
  public void store(PreparedStatement stmt, ReportParam param, long sysUserID) throws Exception
  {
    // bindValues fills 1 to 21 and returns 22, where the run id and then the copy number fill the
    // where clause of STORE.
    int index = bindValues(stmt, param, 1, sysUserID);
    stmt.setLong(index++, param.getID());
    stmt.setInt(index++, param.getCopyNumber());
    // An update that matches no row is an error, not a silent no-op.
    if (stmt.executeUpdate() == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
  }

  @Override
  public long getSequenceNextVal(Connection connection) throws Exception
  {
    return getTableNextID(connection, "REPORTPARAM");
  }

  @Override
  public PreparedStatement prepareCreateStatement(Connection connection) throws SQLException
  {
    return connection.prepareStatement(CREATE);
  }

  /**
   * Inserts the parameter under the given report run id, with the user of the session. (The
   * insert of PersistenceDelegate has the same signature; {@link #create(ReportParam)} leads here
   * with a new report run id.)
   */
  @Override
  public long create(PreparedStatement preparedStatement, ReportParam reportParam, long reportId) throws Exception
  {
    // The run id is written into the object too, so the caller's object shows which run it joined.
    reportParam.setID(reportId);
    preparedStatement.setLong(1, reportId);
    // The user comes from the current session, not from a parameter. bindValues starts at 2
    // because index 1 holds the run id.
    bindValues(preparedStatement, reportParam, 2, obvatia.bl.session.AppServer.getCurrentSysUserID());
    preparedStatement.executeUpdate();
    return reportId;
  }

  /**
   * Removes the parameters of report runs started more than a day ago.
   */
  @Override
  public void cleanUpReportParam() throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement("delete from REPORTPARAM where TIMESTAMP < ?");
      // The cutoff is now minus 86,400,000 ms (24 h). A row stamped at 10:00 is removed by any
      // clean-up that runs after 10:00 the next day.
      stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - KEEP_MILLIS));
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void cleanUpReportParam(long reportId) throws ServerArchipelException
  {
    // Removes every row of one run, whatever its age.
    removeRecords("REPORTPARAM", "REPORTPARAM_ID", Long.valueOf(reportId));
  }

  @Override
  public ArrayList<ReportParam> loadReportParamsForPrintReportWebService(long reportId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ReportParam> al = new ArrayList<ReportParam>();
    try
    {
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, reportId);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        ReportParam param = new ReportParam();
        fill(rs, param, 1);
        al.add(param);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Stores the parameters as one report run and returns its id.
   */
  @Override
  public long createReportParams(ArrayList<ReportParam> reportParams) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // Stays 0 if no id could be drawn and the exception handler returns.
    long reportId = 0;
    try
    {
      // One id is drawn per call and shared by all rows. An empty list still uses up an id and
      // returns it with no rows inserted.
      reportId = getSequenceNextVal(con);
      // The same prepared insert is reused for every row of the run.
      stmt = prepareCreateStatement(con);
      for (ReportParam param : reportParams)
        create(stmt, param, reportId);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return reportId;
  }
}
