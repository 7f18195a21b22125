/*
 * Reads and writes AUTOMATICFLAG rows as AutomaticFlag objects and loads the linked Flag of each
 * through genericLoad. The inherited create, load, store and remove path runs the SQL strings set
 * in the constructor, with createOrStore and loadInfo binding their parameters. The ad hoc queries
 * go through select, selectNumber and update, which prepare statements on the current Transaction
 * connection and pass failures to ExceptionHandlerServer. A created row gets its id as both
 * AUTOMATICFLAG_ID and EVENTTYPE_ID, which is how the general rows end up keyed by event type.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.session.AppServer;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the automatic flags (table AUTOMATICFLAG): the flag an event type sets
 * on items. The general rows (no plant, no department) have the event type as id; rows with a
 * plant or a plant department override them there.
 */
@Repository
public class PDAutomaticFlag extends PersistenceDelegate<AutomaticFlag> implements IPDAutomaticFlag
{
  /** Event type of the repair flag set from the web. */
  private static final long EVENTTYPE_REPAIR_WEB = 30L;

  /**
   * The column order must match fill, which reads id, flag, system user and timestamp in this
   * order from its start index; changing one means changing the other.
   */
  private static final String FIELDS = "af.AUTOMATICFLAG_ID, af.FLAG_ID, af.SYSTEMUSER_ID, af.TIMESTAMP ";

  public PDAutomaticFlag()
  {
    // The five parameters are id, event type, flag, user and timestamp, bound by createOrStore;
    // STORE never changes the event type, plant or department of a row.
    CREATE = "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, FLAG_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
    STORE = "update AUTOMATICFLAG set FLAG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AUTOMATICFLAG_ID = ?";
    LOAD = "select " + FIELDS + " from AUTOMATICFLAG af where af.AUTOMATICFLAG_ID = ?";
    REMOVE = "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?";
  }

  /**
   * Accepts the column name in any case or the bean property name exactly, so both "PLANT_ID" and
   * "plant" give af.PLANT_ID; any other property throws, so criteria on an unknown property fail
   * before any SQL runs.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equalsIgnoreCase("AUTOMATICFLAG_ID") || property.equals("id"))
      return "af.AUTOMATICFLAG_ID";
    if (property.equalsIgnoreCase("FLAG_ID") || property.equals("flag"))
      return "af.FLAG_ID";
    if (property.equalsIgnoreCase("EVENTTYPE_ID") || property.equals("eventType"))
      return "af.EVENTTYPE_ID";
    if (property.equalsIgnoreCase("PLANT_ID") || property.equals("plant"))
      return "af.PLANT_ID";
    if (property.equalsIgnoreCase("PLANTDEPARTMENT_ID") || property.equals("plantDepartment"))
      return "af.PLANTDEPARTMENT_ID";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDAutomaticFlag");
  }

  private static void fill(ResultSet rs, AutomaticFlag automaticFlag, int index) throws SQLException
  {
    automaticFlag.setID(rs.getLong(index++));
    long flagID = rs.getLong(index++);
    // getLong reads a NULL FLAG_ID as 0, so a row without a flag gets a null flag rather than a
    // Flag with id 0.
    automaticFlag.setFlag(flagID > 0 ? new Flag(flagID) : null);
    automaticFlag.setSystemUserID(rs.getLong(index++));
    automaticFlag.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * The automatic flags of the query (FIELDS first, criteria bound from startBinding), each with
   * its flag loaded.
   */
  private ArrayList<AutomaticFlag> select(String sql, SelectionCriteria sc, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<AutomaticFlag> al = new ArrayList<AutomaticFlag>();
    try
    {
      // The criteria are joined with " and", so each base query must end inside a where clause, as
      // the "0=0" and "is null" queries do; the order by is added after them.
      String sqlWhere = sc == null ? null : getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by af.AUTOMATICFLAG_ID");
      // Positional values take the first parameters and the criteria start right after them: with
      // one value, the criteria bind from parameter 2.
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      if (sqlWhere != null)
        doBindVariables(values.length + 1, stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        AutomaticFlag automaticFlag = new AutomaticFlag();
        fill(rs, automaticFlag, 1);
        al.add(automaticFlag);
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
    // The flags are loaded only after the result set and statement are closed, so genericLoad runs
    // its own queries with no cursor of this query still open.
    for (AutomaticFlag automaticFlag : al)
      loadDetails(automaticFlag);
    return al;
  }

  /**
   * The general automatic flags (no plant, no department) matching the criteria.
   */
  @Override
  public ArrayList<AutomaticFlag> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    return select("select " + FIELDS + " from AUTOMATICFLAG af where af.PLANT_ID is null and af.PLANTDEPARTMENT_ID is null ", sc);
  }

  @Override
  public List<AutomaticFlag> getGeneralOrPlantSpecificAutomaticFlags(SelectionCriteria sc) throws ServerArchipelException
  {
    // "0=0" gives the criteria a where clause to join; with no plant or department filter, the
    // overriding rows come back together with the general ones.
    return select("select " + FIELDS + " from AUTOMATICFLAG af where 0=0 ", sc);
  }

  @Override
  public void loadInfo(PreparedStatement stmt, AutomaticFlag automaticFlag) throws Exception
  {
    stmt.setLong(1, automaticFlag.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, automaticFlag, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  @Override
  public void loadDetails(AutomaticFlag automaticFlag) throws ServerArchipelException
  {
    // Flags with an id of 0 or less stay as they are and are not looked up.
    if (automaticFlag.getFlag() != null && automaticFlag.getFlag().getID() > 0)
      genericLoad(automaticFlag.getFlag());
  }

  private long createOrStore(PreparedStatement stmt, AutomaticFlag automaticFlag, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      // A general automatic flag has its event type as id (see AutomaticFlag.getEvent).
      id = automaticFlag.getID() > 0 ? automaticFlag.getID() : getTableNextID(Transaction.getConnection(), "AUTOMATICFLAG");
      automaticFlag.setID(id);
      stmt.setLong(index++, id);
      stmt.setLong(index++, id);
    }
    // A missing flag or one with an id of 0 or less is written as NULL, which fill reads back as
    // no flag.
    if (automaticFlag.getFlag() == null || automaticFlag.getFlag().getID() <= 0)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setLong(index++, automaticFlag.getFlag().getID());
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    // For STORE the id is the last parameter, after flag, user and timestamp.
    if (!create)
      stmt.setLong(index++, automaticFlag.getID());
    // A store that changes no row means the row is gone and is reported as NO_DATA_FOUND; a create
    // is not checked this way.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // The object takes the written timestamp only after the statement has run, so it matches the
    // row.
    automaticFlag.setTimestamp(now);
    // On store the id stays 0, so only create returns the id it used.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, AutomaticFlag automaticFlag, long sysUserID) throws Exception
  {
    return createOrStore(stmt, automaticFlag, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, AutomaticFlag automaticFlag, long sysUserID) throws Exception
  {
    createOrStore(stmt, automaticFlag, sysUserID, false);
  }

  /**
   * Reads the number in the first column of the first row; 0 when there is none.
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
      // Only the first row counts, and a NULL value also gives 0, so "no row" and "row without a
      // flag" look the same to callers.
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
    // Also reached after a handled exception, which makes a failed query read as 0 or false.
    return 0;
  }

  private int update(String sql, Object... values) throws ServerArchipelException
  {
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
    // Returns 0 rows changed when the statement failed and the handler did not throw.
    return 0;
  }

  @Override
  public boolean existsItemsLinkedToFlag(long flag_id) throws ServerArchipelException
  {
    return selectNumber("select count(*) from UNIQUEITEMFLAG where FLAG_ID = ?", Long.valueOf(flag_id)) > 0;
  }

  /**
   * The flag of the general automatic flag of the event type; 0 when none is linked.
   */
  @Override
  public long getFlagID_LinkedToAutomaticFlag(long eventType_id) throws ServerArchipelException
  {
    return selectNumber("select FLAG_ID from AUTOMATICFLAG where EVENTTYPE_ID = ? and PLANT_ID is null and PLANTDEPARTMENT_ID is null", Long.valueOf(eventType_id));
  }

  @Override
  public void unlinkFlag_idFromAutomaticFlags(long flag_id) throws ServerArchipelException
  {
    // Clears the flag on every row that uses it, general and plant or department specific alike,
    // and stamps each of them.
    update("update AUTOMATICFLAG set FLAG_ID = null, TIMESTAMP = ? where FLAG_ID = ?", new Timestamp(System.currentTimeMillis()), Long.valueOf(flag_id));
  }

  /**
   * The automatic flag that sets the given flag; null when the flag is not an automatic one.
   */
  @Override
  public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException
  {
    // No criteria are passed, so the flag id binds to parameter 1; when several rows use the flag,
    // the one with the lowest id is returned.
    ArrayList<AutomaticFlag> flags = select("select " + FIELDS + " from AUTOMATICFLAG af where af.FLAG_ID = ? ", null, Long.valueOf(flagID));
    return flags.isEmpty() ? null : flags.get(0);
  }

  @Override
  public boolean hasAutoFlagForCheckpointScan(int eventType_id, long departmentID) throws ServerArchipelException
  {
    // Checks only the row of the plant department, and only when that row has a flag.
    return selectNumber("select count(*) from AUTOMATICFLAG where EVENTTYPE_ID = ? and PLANTDEPARTMENT_ID = ? and FLAG_ID is not null", Integer.valueOf(eventType_id),
        Long.valueOf(departmentID)) > 0;
  }

  /**
   * The flag the plant-specific automatic flag of the event (AutomaticFlag.getEvent) sets in the
   * given plant; null when the plant has none of its own.
   */
  @Override
  public PersistentObject getFlagForAutomaticFlag(String scanCode, long plantID) throws ServerArchipelException
  {
    // The scan code is trimmed and parsed as a number before the query runs, so it must hold a
    // plain event type number.
    long flagID = selectNumber("select FLAG_ID from AUTOMATICFLAG where EVENTTYPE_ID = ? and PLANT_ID = ? and FLAG_ID is not null", Long.valueOf(scanCode.trim()),
        Long.valueOf(plantID));
    if (flagID <= 0)
      return null;
    Flag flag = new Flag(flagID);
    genericLoad(flag);
    return flag;
  }

  @Override
  public long getFlagIDForEventType(int eventtype_id) throws ServerArchipelException
  {
    // Same lookup as getFlagID_LinkedToAutomaticFlag, limited to the general row.
    return getFlagID_LinkedToAutomaticFlag(eventtype_id);
  }

  @Override
  public boolean existsAutoFlagForRepairWEB() throws ServerArchipelException
  {
    // Checks the general row of event type 30.
    return hasAutoFlagForRepairWEB(EVENTTYPE_REPAIR_WEB);
  }

  @Override
  public boolean hasAutoFlagForRepairWEB(long eventType_id) throws ServerArchipelException
  {
    return selectNumber("select count(*) from AUTOMATICFLAG where EVENTTYPE_ID = ? and PLANT_ID is null and PLANTDEPARTMENT_ID is null", Long.valueOf(eventType_id)) > 0;
  }

  /**
   * Adds the general automatic flag row of the repair event type (without a flag yet) when it is
   * missing, otherwise updates its description.
   */
  @Override
  public void storeAutoFlagForRepairWEB(long eventType_id, String description) throws ServerArchipelException
  {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // With a row already there, only the description and timestamp change; otherwise a row is
    // inserted with the event type as its id, no flag, and the current system user.
    if (hasAutoFlagForRepairWEB(eventType_id))
    {
      update("update AUTOMATICFLAG set DESCRIPTION = ?, TIMESTAMP = ? where EVENTTYPE_ID = ? and PLANT_ID is null and PLANTDEPARTMENT_ID is null", description, now,
          Long.valueOf(eventType_id));
      return;
    }
    update("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, EVENTTYPE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", Long.valueOf(eventType_id),
        Long.valueOf(eventType_id), description, Long.valueOf(AppServer.getCurrentSysUserID()), now);
  }
}
