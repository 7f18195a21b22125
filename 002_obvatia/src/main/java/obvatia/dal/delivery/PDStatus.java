/*
 * Reads and writes statuses in STATUS with hand-written JDBC, and keeps their per-language
 * descriptions in STATUS_DESC through the description helper. The SQL built in the constructor,
 * the FIELDS list and the static fill reader share one column order, and createOrStore binds that
 * same order for both inserts and updates. Lookups cover the id, the type and code pair, a nested
 * type-to-code map, a negated criteria query and a plant-filtered DTO list.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.StatusDTO;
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
import java.util.Hashtable;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the statuses (table STATUS, descriptions in STATUS_DESC). A status is
 * unique by its type and code.
 */
@Repository
public class PDStatus extends PersistenceDelegate<Status> implements IPDStatus
{
  /**
   * fill reads these columns by index 1 to 8 in this order, so a change here must be matched
   * there. The s alias is the one getDBColumnByProperty returns.
   */
  private static final String FIELDS = "s.STATUS_ID, s.STATUSTYPE, s.CODE, s.FACTORYDESCRIPTION, s.LEGACYSTATUSCODE, s.PLANT_ID, s.SYSTEMUSER_ID, s.TIMESTAMP ";

  private final DescriptionObjectPDHelper pdDescriptionObject;

  @Autowired
  public PDStatus(DescriptionObjectPDHelper pdDescriptionObject)
  {
    this.pdDescriptionObject = pdDescriptionObject;
    // The count 8 matches the column list, which createOrStore binds as id first, then the fields,
    // then the user and the time.
    CREATE = "insert into STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, LEGACYSTATUSCODE, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
    // STATUS_ID is the eighth and last parameter, which is why createOrStore binds the id at the
    // end only when it is not creating.
    STORE = "update STATUS set STATUSTYPE = ?, CODE = ?, FACTORYDESCRIPTION = ?, LEGACYSTATUSCODE = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUS_ID = ?";
    LOAD = "select " + FIELDS + " from STATUS s where s.STATUS_ID = ?";
    REMOVE = "delete from STATUS where STATUS_ID = ?";
  }

  @PostConstruct
  public void initialize()
  {
    pdDescriptionObject.initialize("STATUS_DESC");
  }

  @Override
  public String getDBColumnByProperty(String property)
  {
    // Maps a criteria property to its aliased column. Names are matched ignoring case, except id
    // and plant, which must match exactly, and any other name throws IllegalArgumentException.
    if (property.equalsIgnoreCase("STATUS_ID") || property.equals("id"))
      return "s.STATUS_ID";
    if (property.equalsIgnoreCase("statusType"))
      return "s.STATUSTYPE";
    if (property.equalsIgnoreCase("code"))
      return "s.CODE";
    if (property.equalsIgnoreCase("factoryDescription"))
      return "s.FACTORYDESCRIPTION";
    if (property.equalsIgnoreCase("legacyStatusCode"))
      return "s.LEGACYSTATUSCODE";
    if (property.equalsIgnoreCase("PLANT_ID") || property.equals("plant"))
      return "s.PLANT_ID";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDStatus");
  }

  private static void fill(ResultSet rs, Status status, int index) throws SQLException
  {
    status.setID(rs.getLong(index++));
    status.setStatusType(rs.getString(index++));
    status.setCode(rs.getString(index++));
    status.setFactoryDescription(rs.getString(index++));
    status.setLegacyStatusCode(rs.getString(index++));
    // getLong gives 0 for a SQL NULL, so a missing plant, like any id not above 0, becomes a null
    // plant.
    long plantID = rs.getLong(index++);
    status.setPlant(plantID > 0 ? new Plant(plantID) : null);
    status.setSystemUserID(rs.getLong(index++));
    status.setTimestamp(rs.getTimestamp(index++));
  }

  @Override
  public ArrayList<Status> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Status> al = new ArrayList<Status>();
    try
    {
      // The always-true 0=0 lets the optional criteria clause be appended with and.
      String sql = "select " + FIELDS + " from STATUS s where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      sql = sql + " order by s.STATUSTYPE, s.CODE";
      stmt = con.prepareStatement(sql);
      // Variables are bound only when a clause was added; with no criteria the statement has no
      // parameters.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Status status = new Status();
        fill(rs, status, 1);
        al.add(status);
      }
      // Descriptions are read in a second pass, one helper call per status, after all rows are in
      // the list.
      for (Status status : al)
        status.setAllDescriptions(pdDescriptionObject.loadDescriptions(status.getID()));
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

  @Override
  public void loadInfo(PreparedStatement stmt, Status status) throws Exception
  {
    stmt.setLong(1, status.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      // An unknown id raises SQLException with NO_DATA_FOUND as vendor code. Only the result set
      // is closed here, because the statement is passed in and stays open.
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, status, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  @Override
  public void loadDetails(Status status) throws ServerArchipelException
  {
    try
    {
      // loadInfo leaves descriptions out; this loads all of them for the id already set on the
      // status.
      status.setAllDescriptions(pdDescriptionObject.loadDescriptions(status.getID()));
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
  }

  /**
   * Worked order on create: id, type, code, factory description, legacy code, plant, user and
   * time, eight values. On store the same values follow without the leading id, and the id comes
   * last, again eight.
   */
  private long createOrStore(PreparedStatement stmt, Status status, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      // The new id is set on the status before binding, so the description step below stores under
      // it.
      id = getTableNextID(Transaction.getConnection(), "STATUS");
      status.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setString(index++, status.getStatusType());
    stmt.setString(index++, status.getCode());
    stmt.setString(index++, status.getFactoryDescription());
    stmt.setString(index++, status.getLegacyStatusCode());
    // A missing plant, or one with id 0 or below, is written as NULL, which fill turns back into a
    // null plant.
    if (status.getPlant() == null || status.getPlant().getID() <= 0)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setLong(index++, status.getPlant().getID());
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, status.getID());
    // Only an update that matched no row fails; the insert count is not checked. The returned id
    // stays 0 on store.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // The object gets the new time only after the statement has succeeded.
    status.setTimestamp(now);
    pdDescriptionObject.storeDescriptions(status.getID(), sysUserID, status.getAllDescriptions());
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Status status, long sysUserID) throws Exception
  {
    return createOrStore(stmt, status, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, Status status, long sysUserID) throws Exception
  {
    createOrStore(stmt, status, sysUserID, false);
  }

  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
  {
    // Deletes the STATUS_DESC rows of the id, so no descriptions are left for the removed status.
    removeRecords("STATUS_DESC", "STATUS_ID", Long.valueOf(id));
  }

  /**
   * Loads the status by its type and code (the unique index) with its description in the session
   * language.
   */
  @Override
  public void loadByUniqueIndex(obvatia.bl.PersistentObject po) throws ServerArchipelException
  {
    Status status = (Status) po;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // If several rows share the type and code, only the first one returned is used.
      stmt = con.prepareStatement("select " + FIELDS + " from STATUS s where s.STATUSTYPE = ? and s.CODE = ?");
      stmt.setString(1, status.getStatusType());
      stmt.setString(2, status.getCode());
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, status, 1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Runs after the statement is closed and uses the id that fill set; all stored descriptions
    // are loaded.
    loadDetails(status);
  }

  /**
   * All statuses as status type, then code, to status id.
   */
  @Override
  public Hashtable<String, Hashtable<String, Long>> getInnitialCollection() throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Hashtable<String, Hashtable<String, Long>> types = new Hashtable<String, Hashtable<String, Long>>();
    try
    {
      // Nulls are filtered out because Hashtable rejects null keys, and a repeated type and code
      // keeps the later id. Example: rows (5, A, X) and (6, A, Y) give {A={X=5, Y=6}}.
      stmt = con.prepareStatement("select STATUS_ID, STATUSTYPE, CODE from STATUS where STATUSTYPE is not null and CODE is not null order by STATUSTYPE");
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Hashtable<String, Long> codes = types.get(rs.getString(2));
        if (codes == null)
        {
          codes = new Hashtable<String, Long>();
          types.put(rs.getString(2), codes);
        }
        codes.put(rs.getString(3), Long.valueOf(rs.getLong(1)));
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
    return types;
  }

  /**
   * Ids of the statuses that do not match the criteria.
   */
  @Override
  public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria theCriteria) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> ids = new ArrayList<Long>();
    try
    {
      String sql = "select s.STATUS_ID from STATUS s ";
      String sqlWhere = getSQLWhere(theCriteria);
      if (sqlWhere != null)
        sql = sql + " where not (" + sqlWhere + ")";
      stmt = con.prepareStatement(sql + " order by s.STATUS_ID");
      if (sqlWhere != null)
        doBindVariables(stmt, theCriteria);
      rs = stmt.executeQuery();
      while (rs.next())
        ids.add(Long.valueOf(rs.getLong(1)));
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
   * The statuses of the plant and the general ones, with their description in the session
   * language (the factory description when there is none).
   */
  @Override
  public List<StatusDTO> retrieveStatusListForRA(Plant plant) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<StatusDTO> list = new ArrayList<StatusDTO>();
    try
    {
      stmt = con.prepareStatement("select s.STATUS_ID, s.CODE, coalesce(sd.DESCRIPTION, s.FACTORYDESCRIPTION), s.STATUSTYPE "
          + " from STATUS s left outer join STATUS_DESC sd on sd.STATUS_ID = s.STATUS_ID and sd.LANGUAGE_ID = ? "
          + " where s.PLANT_ID is null or s.PLANT_ID = ? order by s.STATUSTYPE, s.CODE");
      // The session language picks the description row; where there is none, coalesce falls back
      // to the factory description.
      stmt.setLong(1, AppServer.getCurrentSession().getCurrentLanguage().getID());
      // A null plant binds 0, so apart from the general statuses only rows with PLANT_ID 0 match.
      stmt.setLong(2, plant == null ? 0 : plant.getID());
      rs = stmt.executeQuery();
      while (rs.next())
      {
        StatusDTO dto = new StatusDTO();
        dto.setID(rs.getLong(1));
        dto.setCode(rs.getString(2));
        dto.setDescription(rs.getString(3));
        String type = rs.getString(4);
        // The type text is trimmed and parsed when it is a whole number, so " 12 " gives 12, and
        // "A" or null give 0. Digits beyond int range still match the pattern and make parseInt
        // throw, which reaches the handler.
        dto.setStatusType(type != null && type.trim().matches("-?\\d+") ? Integer.parseInt(type.trim()) : 0);
        list.add(dto);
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
    return list;
  }
}
