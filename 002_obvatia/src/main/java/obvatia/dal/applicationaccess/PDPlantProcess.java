/*
 * Persists PLANTPROCESS rows and runs the database work of scheduled plant processes. fill maps
 * the FIELDS columns and createOrStore writes them for both create and store; getCollection and
 * loadInfo read rows, and loadDetails then loads each linked object separately. The status and
 * count queries go through update and selectNumber, which bind values by position on the
 * transaction's connection and pass errors to ExceptionHandlerServer. The process methods call
 * procedures and functions of the database package PLANTPROCESSES through callProcedure and
 * callFunction, passing plant, plant process or other ids.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Process;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the plant processes (table PLANTPROCESS): the processes scheduled per
 * plant, their run status and the database procedures the process runs call.
 */
@Repository
public class PDPlantProcess extends PersistenceDelegate<PlantProcess> implements IPDPlantProcess
{
  /** Status of a plant process: running. */
  private static final int STATUS_IN_PROGRESS = 1;

  /** Status of a plant process: the last run failed. */
  private static final int STATUS_FAILED = 3;

  /** Processes of the status quo (reference status quo of items and of mats). */
  private static final long PROCESS_SQ_ITEMS = 71L;
  /**
   * Both status-quo process ids are tested together in checkForRegRefSQProcess and
   * checkExistSQProcessForInvoiceJob.
   */
  private static final long PROCESS_SQ_MATS = 72L;

  /** Columns read by {@link #fill}; alias pp, with the application server (alias a) outer joined. */
  private static final String FIELDS = "pp.PLANTPROCESS_ID, pp.PLANT_ID, pp.PROCESS_ID, pp.FREQUENCY, pp.STARTTIME, pp.SCHEDULEDDATETIME, pp.LASTRUN, pp.STATUS, pp.ACTIVE, "
      + "pp.APPLICATIONSERVER_ID, pp.APPSERVERCLUSTER_ID, pp.PROCESSEDBYAPPSRV_ID, pp.PRESCRIPT_ID, pp.SCHEDULEDSCRIPT_ID, pp.POSTSCRIPT_ID, pp.ABSLOGPROCESSJOB_ID, "
      + "pp.SYSTEMUSER_ID, pp.TIMESTAMP ";

  /**
   * The outer join keeps processes that have no application server. Alias a is used only by the
   * appServerName and appServerPort criteria.
   */
  private static final String FROM = " from PLANTPROCESS pp left outer join APPLICATIONSERVER a on a.APPLICATIONSERVER_ID = pp.APPLICATIONSERVER_ID ";

  /**
   * CREATE takes the id first and STORE takes it last, which is the order createOrStore binds in.
   * LOAD uses the same FIELDS and FROM, so loadInfo and getCollection read identical columns.
   */
  public PDPlantProcess()
  {
    CREATE = "insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, LASTRUN, STATUS, ACTIVE, APPLICATIONSERVER_ID, "
        + "APPSERVERCLUSTER_ID, PROCESSEDBYAPPSRV_ID, PRESCRIPT_ID, SCHEDULEDSCRIPT_ID, POSTSCRIPT_ID, ABSLOGPROCESSJOB_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
        + getParams(18) + ")";
    STORE = "update PLANTPROCESS set PLANT_ID = ?, PROCESS_ID = ?, FREQUENCY = ?, STARTTIME = ?, SCHEDULEDDATETIME = ?, LASTRUN = ?, STATUS = ?, ACTIVE = ?, "
        + "APPLICATIONSERVER_ID = ?, APPSERVERCLUSTER_ID = ?, PROCESSEDBYAPPSRV_ID = ?, PRESCRIPT_ID = ?, SCHEDULEDSCRIPT_ID = ?, POSTSCRIPT_ID = ?, "
        + "ABSLOGPROCESSJOB_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ?";
    LOAD = "select " + FIELDS + FROM + " where pp.PLANTPROCESS_ID = ?";
    REMOVE = "delete from PLANTPROCESS where PLANTPROCESS_ID = ?";
  }

  /**
   * Column-style names match regardless of case, while "id", "plant", "process", "appServerName"
   * and "appServerPort" must match exactly. For example, "status" and "STATUS" both give
   * pp.STATUS, and an unknown name throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equalsIgnoreCase("PLANTPROCESS_ID") || property.equals("id"))
      return "pp.PLANTPROCESS_ID";
    if (property.equalsIgnoreCase("APPSERVERCLUSTER_ID"))
      return "pp.APPSERVERCLUSTER_ID";
    if (property.equalsIgnoreCase("APPLICATIONSERVER_ID"))
      return "pp.APPLICATIONSERVER_ID";
    if (property.equalsIgnoreCase("PROCESSEDBYAPPSRV_ID"))
      return "pp.PROCESSEDBYAPPSRV_ID";
    if (property.equalsIgnoreCase("status"))
      return "pp.STATUS";
    if (property.equalsIgnoreCase("active"))
      return "pp.ACTIVE";
    if (property.equalsIgnoreCase("PLANT_ID") || property.equals("plant"))
      return "pp.PLANT_ID";
    if (property.equalsIgnoreCase("PROCESS_ID") || property.equals("process"))
      return "pp.PROCESS_ID";
    if (property.equals("appServerName"))
      return "a.SERVERNAME";
    if (property.equals("appServerPort"))
      return "a.SERVERPORT";
    throw new IllegalArgumentException("Wrong column property " + property);
  }

  /**
   * Returns 0 for a missing link, so callers test for > 0 to skip it.
   */
  private static long idOf(PersistentObject po)
  {
    return po == null ? 0 : po.getID();
  }

  /**
   * Ids of 0 or less are written as NULL, which mirrors fill's id > 0 test on reading, so an empty
   * link stays empty after a write and a read.
   */
  private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
  {
    if (po == null || po.getID() <= 0)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, po.getID());
  }

  /**
   * Fills the plant process from the columns of FIELDS starting at index; linked objects carry
   * their id only.
   */
  private static void fill(ResultSet rs, PlantProcess pp, int index) throws SQLException
  {
    pp.setID(rs.getLong(index++));
    // Plant and process are always created, even for a NULL column, which gives id 0. The other
    // links are null unless their id is positive.
    pp.setPlant(new Plant(rs.getLong(index++)));
    pp.setProcess(new Process(rs.getLong(index++)));
    pp.setFrequency(rs.getInt(index++));
    // STARTTIME is read as a timestamp and turned into a Time of the same milliseconds, the
    // reverse of the conversion in createOrStore.
    Timestamp startTime = rs.getTimestamp(index++);
    pp.setStartTime(startTime == null ? null : new Time(startTime.getTime()));
    pp.setScheduledDateTime(rs.getTimestamp(index++));
    pp.setLastRun(rs.getTimestamp(index++));
    pp.setStatus(rs.getInt(index++));
    // Any value other than "Y", including NULL, means inactive.
    pp.setActive("Y".equals(rs.getString(index++)));
    long id = rs.getLong(index++);
    pp.setApplicationServer(id > 0 ? new ApplicationServer(id) : null);
    id = rs.getLong(index++);
    pp.setAppServerCluster(id > 0 ? new AppServerCluster(id) : null);
    id = rs.getLong(index++);
    pp.setProcessedByAppSrv(id > 0 ? new ApplicationServer(id) : null);
    id = rs.getLong(index++);
    pp.setPreScript(id > 0 ? new DatabaseScript(id) : null);
    id = rs.getLong(index++);
    pp.setScheduledScript(id > 0 ? new DatabaseScript(id) : null);
    id = rs.getLong(index++);
    pp.setPostScript(id > 0 ? new DatabaseScript(id) : null);
    id = rs.getLong(index++);
    pp.setAbsLogProcessJob(id > 0 ? new AbsLogProcessJob(id) : null);
    pp.setSystemUserID(rs.getLong(index++));
    pp.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * The plant processes matching the criteria, each with its process, plant, servers and scripts
   * loaded, ordered by plant and process.
   */
  @Override
  public ArrayList<PlantProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<PlantProcess> al = new ArrayList<PlantProcess>();
    try
    {
      // "where 0=0" lets the criteria be appended with "and" whether or not there are any.
      String sql = "select " + FIELDS + FROM + " where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      sql = sql + " order by pp.PLANT_ID, pp.PROCESS_ID";
      stmt = con.prepareStatement(sql);
      // Binding only when criteria produced a where clause keeps the parameter count equal to the
      // placeholders.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        PlantProcess pp = new PlantProcess();
        fill(rs, pp, 1);
        al.add(pp);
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
    // Details are loaded after the result set is closed, with one lookup per linked object of each
    // process. After a handled error, only the rows read so far are loaded.
    for (PlantProcess pp : al)
      loadDetails(pp);
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, PlantProcess pp) throws Exception
  {
    // stmt is the prepared LOAD, whose single parameter is the plant process id. Only the result
    // set is closed here, since the statement belongs to the caller.
    stmt.setLong(1, pp.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // No row means the plant process no longer exists, which is reported as NO_DATA_FOUND.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // A run attaches its new process log job before its branch reloads the plant process; the
      // row still holds the job of the previous run, so an attached job is kept.
      AbsLogProcessJob runJob = pp.getAbsLogProcessJob();
      fill(rs, pp, 1);
      if (runJob != null)
        pp.setAbsLogProcessJob(runJob);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the process, the plant, the servers, the cluster and the scripts of the plant process.
   */
  @Override
  public void loadDetails(PlantProcess pp) throws ServerArchipelException
  {
    // The process gets a full genericLoad, while the other links get genericLoadInfo; links that
    // are missing or have id 0 are skipped. The process log job is not loaded.
    if (idOf(pp.getProcess()) > 0)
      genericLoad(pp.getProcess());
    if (idOf(pp.getPlant()) > 0)
      genericLoadInfo(pp.getPlant());
    if (idOf(pp.getApplicationServer()) > 0)
      genericLoadInfo(pp.getApplicationServer());
    if (idOf(pp.getProcessedByAppSrv()) > 0)
      genericLoadInfo(pp.getProcessedByAppSrv());
    if (idOf(pp.getAppServerCluster()) > 0)
      genericLoadInfo(pp.getAppServerCluster());
    if (idOf(pp.getPreScript()) > 0)
      genericLoadInfo(pp.getPreScript());
    if (idOf(pp.getScheduledScript()) > 0)
      genericLoadInfo(pp.getScheduledScript());
    if (idOf(pp.getPostScript()) > 0)
      genericLoadInfo(pp.getPostScript());
  }

  /**
   * Create binds the new id at 1, plant at 2 and so on up to timestamp at 18. Store binds plant at
   * 1 up to timestamp at 17, then the id at 18. Create returns the new id and store returns 0. The
   * same now value is written to the row and set on pp, so the object's timestamp matches the row.
   */
  private long createOrStore(PreparedStatement stmt, PlantProcess pp, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      id = getTableNextID(Transaction.getConnection(), "PLANTPROCESS");
      pp.setID(id);
      stmt.setLong(index++, id);
    }
    setID(stmt, index++, pp.getPlant());
    setID(stmt, index++, pp.getProcess());
    stmt.setInt(index++, pp.getFrequency());
    // The start time is widened to a Timestamp, and a null start time binds NULL.
    stmt.setTimestamp(index++, pp.getStartTime() == null ? null : new Timestamp(pp.getStartTime().getTime()));
    stmt.setTimestamp(index++, pp.getScheduledDateTime());
    stmt.setTimestamp(index++, pp.getLastRun());
    stmt.setInt(index++, pp.getStatus());
    stmt.setString(index++, pp.isActive() ? "Y" : "N");
    setID(stmt, index++, pp.getApplicationServer());
    setID(stmt, index++, pp.getAppServerCluster());
    setID(stmt, index++, pp.getProcessedByAppSrv());
    setID(stmt, index++, pp.getPreScript());
    setID(stmt, index++, pp.getScheduledScript());
    setID(stmt, index++, pp.getPostScript());
    setID(stmt, index++, pp.getAbsLogProcessJob());
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, pp.getID());
    // Zero rows on an update means the row is gone; the insert's row count is not checked.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    pp.setTimestamp(now);
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, PlantProcess pp, long sysUserID) throws Exception
  {
    return createOrStore(stmt, pp, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, PlantProcess pp, long sysUserID) throws Exception
  {
    createOrStore(stmt, pp, sysUserID, false);
  }

  // ------------------------------------------------------------------ small queries

  /**
   * Runs an update with the given bind values and returns the number of rows.
   */
  private int update(String sql, Object... values) throws ServerArchipelException
  {
    // Returns the number of rows changed. If an error goes to the handler and the handler returns,
    // 0 is returned instead.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      return stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return 0;
  }

  /**
   * Reads the number in the first column of the first row; 0 when there is no row.
   */
  private long selectNumber(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      rs = stmt.executeQuery();
      // Only the first row's first column is read, and a NULL value reads as 0.
      if (rs.next())
        return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  @Override
  public int getPlantProcessStatus(long plantProcessId) throws ServerArchipelException
  {
    // Returns 0 when no row has this id.
    return (int) selectNumber("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", Long.valueOf(plantProcessId));
  }

  @Override
  public boolean isAnyProcessInProgress() throws ServerArchipelException
  {
    // Counts running processes on every plant and server.
    return selectNumber("select count(*) from PLANTPROCESS where STATUS = ?", Integer.valueOf(STATUS_IN_PROGRESS)) > 0;
  }

  /**
   * Marks the processes left running by a stopped server as failed, so that they are scheduled
   * again.
   */
  @Override
  public void setToFailedProcessesInProgress() throws ServerArchipelException
  {
    // Every running row is changed, whatever its plant or server, and its processing server is
    // cleared at the same time.
    update("update PLANTPROCESS set STATUS = ?, PROCESSEDBYAPPSRV_ID = null, TIMESTAMP = ? where STATUS = ?", Integer.valueOf(STATUS_FAILED),
        new Timestamp(System.currentTimeMillis()), Integer.valueOf(STATUS_IN_PROGRESS));
  }

  @Override
  public int getCountFailedProcesses(long plantId) throws ServerArchipelException
  {
    // Counts only active processes.
    return (int) selectNumber("select count(*) from PLANTPROCESS where PLANT_ID = ? and ACTIVE = 'Y' and STATUS = ?", Long.valueOf(plantId),
        Integer.valueOf(STATUS_FAILED));
  }

  @Override
  public int getCountScheduledInThePastProcesses(long plantId) throws ServerArchipelException
  {
    // Counts active processes that are not running and whose schedule lies before the current time
    // of the application server.
    return (int) selectNumber("select count(*) from PLANTPROCESS where PLANT_ID = ? and ACTIVE = 'Y' and STATUS <> ? and SCHEDULEDDATETIME < ?",
        Long.valueOf(plantId), Integer.valueOf(STATUS_IN_PROGRESS), new Timestamp(System.currentTimeMillis()));
  }

  /**
   * True when another status-quo process of the plant is running, so the given one has to wait.
   */
  @Override
  public boolean checkForRegRefSQProcess(PlantProcess plantProcess, long plantId) throws ServerArchipelException
  {
    // The given process is excluded by its own id; a null plantProcess binds 0 there.
    return selectNumber("select count(*) from PLANTPROCESS where PLANT_ID = ? and PROCESS_ID in (?, ?) and STATUS = ? and PLANTPROCESS_ID <> ?",
        Long.valueOf(plantId), Long.valueOf(PROCESS_SQ_ITEMS), Long.valueOf(PROCESS_SQ_MATS), Integer.valueOf(STATUS_IN_PROGRESS),
        Long.valueOf(idOf(plantProcess))) > 0;
  }

  @Override
  public boolean isProcessDefinedPerPlant(long processId, long plantId) throws ServerArchipelException
  {
    // Counts active rows only.
    return selectNumber("select count(*) from PLANTPROCESS where PROCESS_ID = ? and PLANT_ID = ? and ACTIVE = 'Y'", Long.valueOf(processId),
        Long.valueOf(plantId)) > 0;
  }

  /**
   * Writes the financial stock transactions of the plant not exported yet (view
   * HTSFINANCIALEXPORT, one prepared line each) and returns the ids of the lines written followed
   * by the number of lines that could not be written.
   */
  @Override
  public ArrayList exportHTSFinancial(ScheduledProcessLogFile scheduledProcessLogFile, BufferedWriter bufferedWriter, long plantId) throws ServerArchipelException
  {
    ArrayList<Long> ids = new ArrayList<Long>();
    long errors = 0;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select LINE_ID, EXPORTLINE from HTSFINANCIALEXPORT where PLANT_ID = ? and EXPORTTIMESTAMP is null order by LINE_ID");
      stmt.setLong(1, plantId);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        long lineID = rs.getLong(1);
        String line = rs.getString(2);
        // A NULL export text is logged and counted, and its id is not put in the list.
        if (line == null)
        {
          errors++;
          scheduledProcessLogFile.addMessageLine("Line " + lineID + " has no export text");
          continue;
        }
        bufferedWriter.write(line);
        bufferedWriter.newLine();
        ids.add(Long.valueOf(lineID));
      }
      ids.add(Long.valueOf(errors));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ids;
  }

  /**
   * Marks the exported lines (ids as returned by exportHTSFinancial, without the error count).
   */
  @Override
  public void updateTimestampForHTSFinancial(ArrayList records) throws ServerArchipelException
  {
    // Every record gets the same timestamp, written by one update per record.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    for (Object record : records)
      update("update HTSFINANCIALEXPORT set EXPORTTIMESTAMP = ? where LINE_ID = ?", now, record);
  }

  /**
   * True when a status-quo process runs for a plant of the invoice job's business units; with
   * includeScheduled also when one is due to run.
   */
  @Override
  public boolean checkExistSQProcessForInvoiceJob(InvoiceJob invoiceJob, boolean includeScheduled) throws ServerArchipelException
  {
    // The "? = 'Y'" test lets one statement serve both modes: with "N" only running processes
    // count, and with "Y" so do those whose schedule falls at or before now.
    String sql = "select count(*) from PLANTPROCESS pp where pp.ACTIVE = 'Y' and pp.PROCESS_ID in (?, ?) "
        + " and pp.PLANT_ID in (select bu.PLANT_ID from INVOICEJOBBUSINESSUNIT ijbu, BUSINESSUNIT bu where bu.BUSINESSUNIT_ID = ijbu.BUSINESSUNIT_ID and ijbu.INVOICEJOB_ID = ?) "
        + " and (pp.STATUS = ? or (? = 'Y' and pp.SCHEDULEDDATETIME <= ?))";
    return selectNumber(sql, Long.valueOf(PROCESS_SQ_ITEMS), Long.valueOf(PROCESS_SQ_MATS), Long.valueOf(idOf(invoiceJob)), Integer.valueOf(STATUS_IN_PROGRESS),
        includeScheduled ? "Y" : "N", new Timestamp(System.currentTimeMillis())) > 0;
  }

  @Override
  public long getAbsProcessLogForPlantProcess(long plantProcessId) throws ServerArchipelException
  {
    return selectNumber("select ABSLOGPROCESSJOB_ID from PLANTPROCESS where PLANTPROCESS_ID = ?", Long.valueOf(plantProcessId));
  }

  @Override
  public void updateStatusForPlantProcess(long plantProcessId, int processStatus, int runStatus) throws ServerArchipelException
  {
    // RUNSTATUS is written here but is not among FIELDS, so it is never read back into a
    // PlantProcess.
    update("update PLANTPROCESS set STATUS = ?, RUNSTATUS = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ?", Integer.valueOf(processStatus), Integer.valueOf(runStatus),
        new Timestamp(System.currentTimeMillis()), Long.valueOf(plantProcessId));
  }

  /**
   * Stores the run information of the plant process (status, last run, next schedule, server,
   * process log) under the given system user.
   */
  @Override
  public void storePlantProcessInfo(PersistentObject persistentObject, long sysUserID) throws ServerArchipelException
  {
    // Only the run columns are written, and links with id 0 or none become NULL. The same now
    // value is set on the object afterwards.
    PlantProcess pp = (PlantProcess) persistentObject;
    Timestamp now = new Timestamp(System.currentTimeMillis());
    update("update PLANTPROCESS set STATUS = ?, LASTRUN = ?, SCHEDULEDDATETIME = ?, PROCESSEDBYAPPSRV_ID = ?, ABSLOGPROCESSJOB_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where PLANTPROCESS_ID = ?", Integer.valueOf(pp.getStatus()), pp.getLastRun(), pp.getScheduledDateTime(),
        idOf(pp.getProcessedByAppSrv()) > 0 ? Long.valueOf(idOf(pp.getProcessedByAppSrv())) : null,
        idOf(pp.getAbsLogProcessJob()) > 0 ? Long.valueOf(idOf(pp.getAbsLogProcessJob())) : null, Long.valueOf(sysUserID), now, Long.valueOf(pp.getID()));
    pp.setTimestamp(now);
  }

  /**
   * True when the plant of the current business unit has an active plant process.
   */
  @Override
  public boolean isProcessActivatedForCurrPlant() throws ServerArchipelException
  {
    // The business unit comes from the current session, so a session must be active on this
    // thread.
    return selectNumber("select count(*) from PLANTPROCESS pp, BUSINESSUNIT bu where bu.PLANT_ID = pp.PLANT_ID and bu.BUSINESSUNIT_ID = ? and pp.ACTIVE = 'Y'",
        Long.valueOf(AppServer.getCurrentSession().getCurrentBusinessUnit().getID())) > 0;
  }

  // ------------------------------------------------------------------ database procedures of the processes

  /**
   * Calls the stored procedure PLANTPROCESSES.&lt;name&gt; with the given arguments.
   */
  private void callProcedure(String name, Object... args) throws SQLException
  {
    // Builds the JDBC escape with one placeholder per argument; for example, two arguments give
    // "{call PLANTPROCESSES.NAME(?, ?)}". Errors are not handled here and reach the caller as
    // SQLException.
    StringBuilder sql = new StringBuilder("{call PLANTPROCESSES.").append(name).append("(");
    for (int i = 0; i < args.length; i++)
      sql.append(i == 0 ? "?" : ", ?");
    sql.append(")}");
    CallableStatement stmt = Transaction.getConnection().prepareCall(sql.toString());
    try
    {
      for (int i = 0; i < args.length; i++)
        stmt.setObject(i + 1, args[i]);
      stmt.execute();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Calls the stored function PLANTPROCESSES.&lt;name&gt; and returns its number.
   */
  private int callFunction(String name, Object... args) throws SQLException
  {
    // The return value is placeholder 1, so arguments bind from 2; one argument gives "{? = call
    // PLANTPROCESSES.NAME(?)}" with that argument at 2.
    StringBuilder sql = new StringBuilder("{? = call PLANTPROCESSES.").append(name).append("(");
    for (int i = 0; i < args.length; i++)
      sql.append(i == 0 ? "?" : ", ?");
    sql.append(")}");
    CallableStatement stmt = Transaction.getConnection().prepareCall(sql.toString());
    try
    {
      stmt.registerOutParameter(1, Types.INTEGER);
      for (int i = 0; i < args.length; i++)
        stmt.setObject(i + 2, args[i]);
      stmt.execute();
      return stmt.getInt(1);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  private static Long plantOf(PlantProcess plantProcess)
  {
    // Returns the plant id, or 0 when the process has no plant.
    return Long.valueOf(idOf(plantProcess.getPlant()));
  }

  @Override
  public void processFillSizeRatio(long plantId, long processLogId) throws SQLException
  {
    callProcedure("FILLSIZERATIO", Long.valueOf(plantId), Long.valueOf(processLogId));
  }

  @Override
  public int processUpdateDeliveryDate(long plantProcessId) throws SQLException
  {
    // the scheduler (process 118) passes the id of the plant process
    return callFunction("UPDATEDELIVERYDATE", Long.valueOf(plantProcessId));
  }

  @Override
  public void processUpdateDeliveryVariationsLLG(long plantId) throws SQLException
  {
    callProcedure("UPDATEDELIVERYVARIATIONSLLG", Long.valueOf(plantId));
  }

  @Override
  public void processScrutiny(long plantId, long processLogId) throws SQLException
  {
    callProcedure("SCRUTINY", Long.valueOf(plantId), Long.valueOf(processLogId));
  }

  @Override
  public void processAddORDVToExistingPN(long plantId) throws SQLException
  {
    callProcedure("ADDORDVTOEXISTINGPN", Long.valueOf(plantId));
  }

  @Override
  public void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException
  {
    // Passes the plant id and the plant process id.
    callProcedure("AUTOCOMPLETECLEANROOMCHARGES", plantOf(plantProcess), Long.valueOf(plantProcess.getID()));
  }

  @Override
  public void processDetermineSlowFastMovers(long plantProcessId) throws SQLException
  {
    // the scheduler (process 120) passes the id of the plant process
    callProcedure("DETERMINESLOWFASTMOVERS", Long.valueOf(plantProcessId));
  }

  @Override
  public void processFillWeightBasedDeliveryHistory(long plantId, long systemUserId, long plantProcessId) throws SQLException
  {
    // the scheduler (process 129) passes the plant, the system user and the plant process
    callProcedure("FILLWEIGHTBASEDDELIVERYHISTORY", Long.valueOf(plantId), Long.valueOf(systemUserId), Long.valueOf(plantProcessId));
  }

  @Override
  public void processImportPERLStockCounts(long plantId) throws Exception
  {
    callProcedure("IMPORTPERLSTOCKCOUNTS", Long.valueOf(plantId));
  }

  @Override
  public void runRevenueGrowthProcess(PlantProcess plantProcess) throws Exception
  {
    callProcedure("REVENUEGROWTH", plantOf(plantProcess), Long.valueOf(plantProcess.getID()));
  }

  @Override
  public void processImportCustomersOnHoldFromGP(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("IMPORTCUSTOMERSONHOLDFROMGP", plantOf(plantProcess));
  }

  @Override
  public void processImportSalesItemCostFromGP(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("IMPORTSALESITEMCOSTFROMGP", plantOf(plantProcess));
  }

  @Override
  public void processExportInvoicesToGP(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("EXPORTINVOICESTOGP", plantOf(plantProcess));
  }

  @Override
  public void processImportDirectSalesItemFromGP(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("IMPORTDIRECTSALESITEMFROMGP", plantOf(plantProcess));
  }

  @Override
  public void processExportDispatchedSalesItemToGP(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("EXPORTDISPATCHEDSALESITEMTOGP", plantOf(plantProcess));
  }

  /**
   * Runs the scrutiny of the given stops; returns the number of stops handled.
   */
  @Override
  public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException
  {
    // Makes one call per stop, with fromProcess sent as "Y" or "N". On the first failure the
    // handler is called, and the number of stops done before it is returned.
    long handled = 0;
    try
    {
      for (long stopId : stopIds)
      {
        callProcedure("SCRUTINYSTOP", Long.valueOf(stopId), Long.valueOf(plantProcessId), Long.valueOf(dialogId), fromProcess ? "Y" : "N");
        handled++;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    return handled;
  }

  @Override
  public int runCollectProcess(PlantProcess plantProcess) throws SQLException
  {
    // Returns the integer result of the database function.
    return callFunction("HTSCOLLECT", plantOf(plantProcess));
  }

  @Override
  public void processDeliveryEfficiencyCheck(long plantId) throws Exception
  {
    callProcedure("DELIVERYEFFICIENCYCHECK", Long.valueOf(plantId));
  }

  @Override
  public void processChargeToProductWeekly(PlantProcess plantProcess) throws SQLException, ServerArchipelException
  {
    // The weekly and daily variants call different procedures, each passing only the plant id.
    callProcedure("CHARGETOPRODUCTWEEKLY", plantOf(plantProcess));
  }

  @Override
  public void processChargeToProductDaily(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("CHARGETOPRODUCTDAILY", plantOf(plantProcess));
  }

  @Override
  public void processFillProdProcBufferSnapshot(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("FILLPRODPROCBUFFERSNAPSHOT", plantOf(plantProcess));
  }

  @Override
  public void processGenerateDeliveryLot(PlantProcess plantProcess) throws SQLException
  {
    callProcedure("GENERATEDELIVERYLOT", plantOf(plantProcess));
  }
}
