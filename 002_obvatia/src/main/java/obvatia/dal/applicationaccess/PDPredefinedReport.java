/*
 * Persists PredefinedReport objects in the PREDEFINEDREPORT table. Each row ties a report file
 * name and three description fields to a dialog, and records the system user and time of the last
 * write. The constructor assigns the insert, update, delete, single-record select and
 * lock-and-read statements to the inherited SQL fields. getCollection and loadInfo both read the
 * ID from column 1 and the other fields from column 2 on. createOrStore binds the same fields with
 * the ID first on insert and last on update. Every create and store sets the writer's user ID and
 * the current time, and the locking statement reads back exactly those two columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
 * An implementation of Persistence Delegate for Predefined Report system object.
 */
@Repository
public final class PDPredefinedReport extends PersistenceDelegate<PredefinedReport> implements IPDPredefinedReport
{
  public PDPredefinedReport()
  {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    // Unlike the other statements, the lock-and-read text is assigned here so the row's
    // SYSTEMUSER_ID and TIMESTAMP can be read under a row lock.
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArrayList<PredefinedReport> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    ArrayList<PredefinedReport> al = null;
    try
    {
      // The select-all text ends in "where 0=0", so criteria can always be appended with " AND ".
      String sqlStatement = getSQLSelectAll();

      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null)
      {
        sqlStatement += (" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      // Binding runs only when criteria text was appended, so the placeholders it fills exist.
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      al = new ArrayList<PredefinedReport>(rs.getFetchSize());

      while (rs.next())
      {
        // The ID is read from column 1 up front; the index is then advanced to 2 so the field
        // reads begin at DIALOG_ID.
        long id = rs.getLong(1);

        int index = 1;

        index++;

        PredefinedReport predefinedreport = new PredefinedReport(id);

        // Only the dialog ID is set; loadDetails later passes this Dialogs to genericLoadInfo.
        predefinedreport.setDialogs(new Dialogs(rs.getLong(index++)));

        predefinedreport.setRptFileName(rs.getString(index++));

        predefinedreport.setNlDescription(rs.getString(index++));

        predefinedreport.setEnDescription(rs.getString(index++));

        predefinedreport.setGeDescription(rs.getString(index++));

        predefinedreport.setSystemUserID(rs.getLong(index++));

        predefinedreport.setTimestamp(rs.getTimestamp(index++));

        al.add(predefinedreport);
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
   * {@inheritDoc}
   */
  @Override
  public void loadInfo(PreparedStatement stmt, PredefinedReport po) throws Exception
  {
    int index = 1;

    PredefinedReport predefinedreport = po;
    // The ID is the only parameter of the single-record select.
    stmt.setLong(1, predefinedreport.getID());

    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();

      if (rs.next())
      {

        // Starting at 2 skips PREDEFINEDREPORT_ID, which the select returns first although the
        // object already holds it.
        index = 2;

        predefinedreport.setDialogs(new Dialogs(rs.getLong(index++)));

        predefinedreport.setRptFileName(rs.getString(index++));

        predefinedreport.setNlDescription(rs.getString(index++));

        predefinedreport.setEnDescription(rs.getString(index++));

        predefinedreport.setGeDescription(rs.getString(index++));

        predefinedreport.setSystemUserID(rs.getLong(index++));

        predefinedreport.setTimestamp(rs.getTimestamp(index++));

      }
      else
      {
        // A missing row raises NoDataFoundException, whose message names the ID that was searched
        // for.
        throw new NoDataFoundException("No data found while searching in table PREDEFINEDREPORT for id " + predefinedreport.getID(), "");
      }
    }

    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadDetails(PredefinedReport po) throws ServerArchipelException
  {
    PredefinedReport predefinedreport = po;

    genericLoadInfo(predefinedreport.getDialogs());

  }

  /**
   * Binds the predefined report values to the insert or update statement and executes it.
   * 
   * @return The new ID on create, otherwise 0
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
  {
    long id = 0;
    int index = 1;
    PredefinedReport predefinedreport = (PredefinedReport) po;

    if (createOperation)
    {
      try
      {
        // Any failure to get the next ID is replaced by an SQLException with the localized
        // msgFail_to_get_nextID text.
        id = getTableNextID(Transaction.getConnection(), "PREDEFINEDREPORT");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      // The new ID is stored on the object before binding, so it is both set on the object and
      // returned.
      predefinedreport.setID(id);

      stmt.setLong(index, predefinedreport.getID());

      index++;
    }

    // This is parameter 2 on insert and parameter 1 on update. For example, RPTFILENAME is bound
    // at 3 for an insert and at 2 for an update.
    stmt.setLong(index++, predefinedreport.getDialogs().getID());

    stmt.setString(index++, predefinedreport.getRptFileName());

    stmt.setString(index++, predefinedreport.getNlDescription());

    stmt.setString(index++, predefinedreport.getEnDescription());

    stmt.setString(index++, predefinedreport.getGeDescription());

    // Here the user comes from the sysUserID argument, and the timestamp is the current time. Each
    // write therefore refreshes the two columns that LOCK_AND_GET_UPD_INFO reads.
    stmt.setLong(index++, sysUserID);

    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation)
    {
      // On update the ID fills the eighth placeholder, the WHERE clause.
      stmt.setLong(index++, po.getID());
    }

    long rows = stmt.executeUpdate();
    if (!createOperation)
    {
      // Zero updated rows means no record has this ID, reported with
      // ExceptionHandlerServer.NO_DATA_FOUND as the vendor code.
      if (rows == 0)
      {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    return id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long create(PreparedStatement stmt, PredefinedReport po, long sysUserID) throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(PreparedStatement stmt, PredefinedReport po, long sysUserID) throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // Keys are object property names and return unprefixed columns, since the select-all uses no
    // alias. "dialogs" maps to DIALOG_ID and the others map to same-named columns, which SQL
    // matches case-insensitively when unquoted. Any other key, including systemUserID or
    // timestamp, throws IllegalArgumentException.
    if (property.equals("dialogs"))
    { return "DIALOG_ID"; }

    else if (property.equals("rptFileName"))
    { return "rptFileName"; }

    else if (property.equals("enDescription"))
    { return "enDescription"; }

    else if (property.equals("nlDescription"))
    { return "nlDescription"; }

    else if (property.equals("geDescription"))
    { return "geDescription"; }

    else
    { throw new IllegalArgumentException("Wrong property : " + property); }

  }

  /**
   * Returns the SQL for the {@link #getCollection} method.
   * 
   * @return The select all statement
   */
  private static String getSQLSelectAll()
  {
    // This column order fixes the read order in getCollection and loadInfo.
    return "select " + "PREDEFINEDREPORT_ID, " + "DIALOG_ID, " + "RPTFILENAME, " + "NLDESCRIPTION, " + "ENDESCRIPTION, " + "GEDESCRIPTION, " + "SYSTEMUSER_ID, "
        + "TIMESTAMP from PREDEFINEDREPORT where 0=0";
  }

  /**
   * Returns the SQL for loading one record.
   * 
   * @return The select one record statement
   */
  private static String getSQLSelectOneRecord()
  {
    return "select " + "PREDEFINEDREPORT_ID, " + "DIALOG_ID, " + "RPTFILENAME, " + "NLDESCRIPTION, " + "ENDESCRIPTION, " + "GEDESCRIPTION, " + "SYSTEMUSER_ID, " + "TIMESTAMP from PREDEFINEDREPORT "
        + "where PREDEFINEDREPORT_ID = ?";
  }

  /**
   * Returns the SQL for the {@link #create} method.
   * 
   * @return The insert statement
   */
  private static String getSQLInsert()
  {
    // getParams(8) supplies the placeholder list for the eight columns, ID first.
    return "insert into PREDEFINEDREPORT (" + "PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, " + "GEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP"
        + " ) " + "values ( " + getParams(8) + " )";
  }

  /**
   * Returns the SQL for the {@link #store} method.
   * 
   * @return The update statement
   */
  private static String getSQLUpdate()
  {
    return "update PREDEFINEDREPORT set " + "DIALOG_ID = ?, " + "RPTFILENAME = ?, " + "NLDESCRIPTION = ?, " + "ENDESCRIPTION = ?, "
        + "GEDESCRIPTION = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + " where PREDEFINEDREPORT_ID = ? ";
  }

  /**
   * Returns the SQL for removing a record.
   * 
   * @return The delete statement
   */
  private static String getSQLDelete()
  {
    return "delete from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ? ";
  }

  /**
   * Returns the SQL that locks a record and reads its update info.
   * 
   * @return The select for update statement
   */
  private static String getLockAndGetUpdateInfo()
  {
    // FOR UPDATE holds a lock on the matching row until the surrounding transaction commits or
    // rolls back.
    return "select " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from PREDEFINEDREPORT " + "where PREDEFINEDREPORT_ID = ? " + "for update ";
  }
}
