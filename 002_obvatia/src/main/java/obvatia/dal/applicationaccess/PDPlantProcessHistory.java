/*
 * Reads and writes PlantProcessHistory objects in the PLANTPROCESSHISTORY table. Each row links a
 * plant process to a host, a port, start and end timestamps, a status and a system user. The
 * constructor assigns the insert, update, delete and single-record select text. The placeholder
 * order in that text must match the bindings in createOrStore and the column reads in loadInfo.
 * getCollection builds its own query under the pph alias, which is also the alias of the
 * expressions that getDBColumnByProperty returns. updatePlantProcessHistoryEndTimestamp closes a
 * history row by stamping the end time and copying the parent process's status.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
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

import org.springframework.stereotype.Repository;

/**
 * An implementation of Persistence Delegate for Plant Process History system object.
 */
@Repository
public final class PDPlantProcessHistory extends PersistenceDelegate<PlantProcessHistory> implements IPDPlantProcessHistory
{

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( { "rawtypes" })
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    // The connection belongs to the current Transaction, so only the statement and result set are
    // closed here, never the connection.
    Connection con = Transaction.getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    ArrayList<PlantProcessHistory> al = null;

    try
    {
      // The always-true "where 0=0" lets criteria be appended with a plain " AND " without
      // checking whether a WHERE clause is already present.
      String sqlStatement = " select " + "pph.PLANTPROCESSHISTORY_ID, " + "pph.PLANTPROCESS_ID, " + "pph.HOST, " + "pph.PORT, " + "pph.STARTTIMESTAMP, "
          + "pph.ENDTIMESTAMP, " + "pph.STATUS, " + "pph.SYSTEMUSER_ID " + " from PLANTPROCESSHISTORY pph where 0=0 ";

      String sqlWhere = getSQLWhere(sc);

      // A null where clause means no filter, so both the AND clause and the bind step are skipped
      // together.
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      // order by
      sqlStatement += " order by pph.STARTTIMESTAMP ";

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null)
      {
        // Binding runs only when criteria text was appended, so every placeholder it fills exists
        // in the statement.
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      // The fetch size only sets the initial capacity; the list grows as rows are added.
      al = new ArrayList<PlantProcessHistory>(rs.getFetchSize());

      PlantProcessHistory plantProcessHistory = null;

      while (rs.next())
      {

        // Columns are read in select-list order: ID, process, host, port, start, end, status,
        // user. Moving a column in the SQL means moving its read here.
        int index = 1;

        plantProcessHistory = new PlantProcessHistory(rs.getLong(index++));

        // Only the process ID is set here; the PlantProcess stays a shell until loadDetails passes
        // it to genericLoad.
        plantProcessHistory.setPlantProcess(new PlantProcess(rs.getLong(index++)));

        plantProcessHistory.setHost(rs.getString(index++));

        plantProcessHistory.setPort(rs.getInt(index++));

        plantProcessHistory.setStartTimestamp(rs.getTimestamp(index++));

        plantProcessHistory.setEndTimestamp(rs.getTimestamp(index++));

        plantProcessHistory.setStatus(rs.getInt(index++));

        plantProcessHistory.setSystemUserID(rs.getLong(index++));

        al.add(plantProcessHistory);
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
    return al;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadInfo(PreparedStatement stmt, PlantProcessHistory po) throws Exception
  {
    int index = 1;

    PlantProcessHistory plantProcessHistory = po;
    ResultSet rs = null;
    try
    {
      // Parameter 1 is the ID; the result columns are read from column 1 (PLANTPROCESS_ID) on.
      stmt.setLong(index++, plantProcessHistory.getID());

      rs = stmt.executeQuery();

      if (rs.next())
      {
        // The index is reset because binding the ID parameter advanced it to 2, while result
        // columns start again at 1.
        index = 1;
        plantProcessHistory.setPlantProcess(new PlantProcess(rs.getLong(index++)));

        plantProcessHistory.setHost(rs.getString(index++));

        plantProcessHistory.setPort(rs.getInt(index++));

        plantProcessHistory.setStartTimestamp(rs.getTimestamp(index++));

        plantProcessHistory.setEndTimestamp(rs.getTimestamp(index++));

        // The system user ID is not read, because the single-record select does not return
        // SYSTEMUSER_ID.
        plantProcessHistory.setStatus(rs.getInt(index++));
      }
      else
      {
        // A missing row is reported as an SQLException with empty reason and state and
        // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
  public void loadDetails(PlantProcessHistory po) throws ServerArchipelException
  {
    PlantProcessHistory plantProcessHistory = po;

    // Fills in the plant process that getCollection and loadInfo set only by its ID.
    genericLoad(plantProcessHistory.getPlantProcess());

  }

  /**
   * Binds the plant process history values to the insert or update statement and executes it.
   * 
   * @return The new ID on create, otherwise 0
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
  {
    long id = 0;
    int index = 1;
    PlantProcessHistory plantProcessHistory = (PlantProcessHistory) po;

    if (createOperation)
    {
      try
      {
        // Any failure to get the next ID is replaced by an SQLException carrying the localized
        // msgFail_to_get_nextID text.
        id = getTableNextID(Transaction.getConnection(), "PLANTPROCESSHISTORY");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      // The new ID is written back to the object before binding, so the caller's object holds the
      // key as well as the return value.
      plantProcessHistory.setID(id);

      stmt.setLong(index++, plantProcessHistory.getID());
    }

    // On insert this is parameter 2 and on update parameter 1. For example, host is bound at 3 for
    // an insert and at 2 for an update, matching getSQLInsert and getSQLUpdate.
    stmt.setLong(index++, plantProcessHistory.getPlantProcess().getID());

    stmt.setString(index++, plantProcessHistory.getHost());

    stmt.setInt(index++, plantProcessHistory.getPort());

    stmt.setTimestamp(index++, plantProcessHistory.getStartTimestamp());

    stmt.setTimestamp(index++, plantProcessHistory.getEndTimestamp());

    stmt.setInt(index++, plantProcessHistory.getStatus());

    // The user bound here is the object's own system user ID, not the sysUserID argument.
    stmt.setLong(index++, plantProcessHistory.getSystemUserID());

    if (!createOperation)
    {
      // On update the ID fills the eighth placeholder, the WHERE clause of getSQLUpdate.
      stmt.setLong(index++, po.getID());
    }

    int rows = stmt.executeUpdate();
    if (!createOperation)
    {
      // Zero updated rows means no record has this ID; row counts of inserts are not checked.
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
  public long create(PreparedStatement stmt, PlantProcessHistory po, long sysUserID) throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(PreparedStatement stmt, PlantProcessHistory po, long sysUserID) throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }

  public PDPlantProcessHistory()
  {
    // Each operation's statement text is fixed once per instance here.
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
  }

  private static String getSQLSelectOneRecord()
  {
    return " select " + "PLANTPROCESS_ID, " + "HOST, " + "PORT, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, " + "STATUS  from PLANTPROCESSHISTORY  where PLANTPROCESSHISTORY_ID = ? ";
  }

  /**
   * Returns the SQL for the {@link #create} method.
   * 
   * @return The insert statement
   */
  private static String getSQLInsert()
  {
    return " insert into PLANTPROCESSHISTORY  (" + "PLANTPROCESSHISTORY_ID, " + "PLANTPROCESS_ID, " + "HOST, " + "PORT, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, " + "STATUS, "
        + "SYSTEMUSER_ID" + " ) " + " values ( " + getParams(8) + " )";
  }

  /**
   * Returns the SQL for the {@link #store} method.
   * 
   * @return The update statement
   */
  private static String getSQLUpdate()
  {
    return " update PLANTPROCESSHISTORY  set  " + "PLANTPROCESS_ID = ?, " + "HOST = ?, " + "PORT = ?, " + "STARTTIMESTAMP = ?, " + "ENDTIMESTAMP = ?, " + "STATUS = ?, "
        + "SYSTEMUSER_ID = ?  where PLANTPROCESSHISTORY_ID = ? ";
  }

  /**
   * Returns the SQL for removing a record.
   * 
   * @return The delete statement
   */
  private static String getSQLDelete()
  {
    return " delete from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ? ";
  }

  /**
   * IDs of zero or less return at once without touching the database. Otherwise the row's end time
   * is set to now, and its status is copied from the owning plant process by a correlated
   * subquery.
   */
  @Override
  public void updatePlantProcessHistoryEndTimestamp(long plantProcessHistoryId) throws ServerArchipelException
  {
    if (plantProcessHistoryId <= 0) return;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ArrayList<PlantProcessHistory> al = null;

    try
    {
      String sqlStatement = "UPDATE plantprocesshistory pph \n" + 
                            "SET pph.endtimestamp = ?, " + 
                            "pph.status = (select pp.status from plantprocess pp where pp.plantprocess_id = pph.plantprocess_id) \n" + 
                            "WHERE pph.plantprocesshistory_id = ? ";      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The end time comes from the application server's clock, not the database clock.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, plantProcessHistoryId);
      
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
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // Each key maps to a pph-prefixed expression. The date keys wrap the column in trunc so
    // comparisons use the day only: a start at 14:30 matches START_DATE for that day, while
    // START_DATETIME compares the full instant. Any other key, including a wrong case, throws
    // IllegalArgumentException.
    if (property.equals("PLANT_PROCESS_ID"))
    { return "pph.PLANTPROCESS_ID"; }

    else if (property.equals("HOST"))
    { return "pph.HOST"; }

    else if (property.equals("STATUS"))
    { return "pph.STATUS"; }

    else if (property.equals("START_DATE"))
    { return "trunc(pph.STARTTIMESTAMP)"; }

    else if (property.equals("START_DATETIME"))
    { return "pph.STARTTIMESTAMP"; }

    else if (property.equals("END_DATE"))
    { return "trunc(pph.ENDTIMESTAMP)"; }

    else if (property.equals("END_DATETIME"))
    { return "pph.ENDTIMESTAMP"; }

    else
    { throw new IllegalArgumentException("Wrong property : " + property); }
  }
}
