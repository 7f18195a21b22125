/*
 * Maps district plants onto two tables: DISTRICT holds the code and description, and DISTRICTPLANT
 * links a district to a plant with an optional employee. The statements set in the constructor
 * target only the link table. create and store also run their own statements against DISTRICT on
 * the connection from Transaction, so one call writes both the district row and the link row.
 * Every read joins both tables through FIELDS and FROM, and fill depends on the FIELDS column
 * order; loadInfo and the private query helper both use it. Lookups by criteria or business unit,
 * a route check and removal of a single link make up the rest.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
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
 * Persistence delegate of the districts of a plant: the district itself (table DISTRICT, code and
 * description) and its link to the plant with the responsible employee (table DISTRICTPLANT). The
 * id of a district plant is the DISTRICT_ID.
 */
@Repository
public class PDDistrictPlant extends PersistenceDelegate<DistrictPlant> implements IPDDistrictPlant
{
  /** Columns read into a district plant by {@link #fill}; aliases d (DISTRICT) and dp (DISTRICTPLANT). */
  private static final String FIELDS = "d.DISTRICT_ID, dp.PLANT_ID, d.CODE, d.DESCRIPTION, dp.EMPLOYEE_ID, dp.SYSTEMUSER_ID, dp.TIMESTAMP ";

  /**
   * The where clause already holds the join, so every filter appended to it must start with " and
   * ", as LOAD, getCollection and getDistrictPlantsForBU do.
   */
  private static final String FROM = " from DISTRICT d, DISTRICTPLANT dp where d.DISTRICT_ID = dp.DISTRICT_ID ";

  /**
   * Lets create reuse a district with the same code; only the first row returned is read, so if
   * several districts share a code, one of them is taken.
   */
  private static final String FIND_DISTRICT = "select DISTRICT_ID from DISTRICT where CODE = ?";

  /**
   * Run by create only when no district has the code; SYSTEMUSER_ID and TIMESTAMP get the same
   * values as the link row.
   */
  private static final String CREATE_DISTRICT = "insert into DISTRICT (DISTRICT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

  /**
   * Run by store after the link update succeeds; DISTRICT_ID is bound last for the where clause.
   */
  private static final String STORE_DISTRICT = "update DISTRICT set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICT_ID = ?";

  public PDDistrictPlant()
  {
    // Bind order of CREATE is district id, plant id, employee, user, timestamp, which is the order
    // create follows.
    CREATE = "insert into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    // The link is keyed by the pair DISTRICT_ID and PLANT_ID, bound at positions 4 and 5 after the
    // three set values.
    STORE = "update DISTRICTPLANT set EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICT_ID = ? and PLANT_ID = ?";
    LOAD = "select " + FIELDS + FROM + " and dp.DISTRICT_ID = ? and dp.PLANT_ID = ?";
    REMOVE = "delete from DISTRICTPLANT where DISTRICT_ID = ? and PLANT_ID = ?";
  }

  /**
   * Reads the seven FIELDS columns in order, starting at index; plant and employee get only their
   * ids. getLong returns 0 for SQL NULL, so a missing EMPLOYEE_ID leaves no employee.
   */
  private static void fill(ResultSet rs, DistrictPlant dp, int index) throws SQLException
  {
    dp.setID(rs.getLong(index++));
    dp.setPlant(new Plant(rs.getLong(index++)));
    dp.setCode(rs.getString(index++));
    dp.setDescription(rs.getString(index++));
    long employeeID = rs.getLong(index++);
    dp.setEmployee(employeeID > 0 ? new Employee(employeeID) : null);
    dp.setSystemUserID(rs.getLong(index++));
    dp.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * Binds -1 as PLANT_ID when the district plant has no plant, instead of failing on a null plant.
   */
  private static long getPlantID(DistrictPlant dp)
  {
    return dp.getPlant() == null ? -1L : dp.getPlant().getID();
  }

  /**
   * A missing employee, or one with an id of 0 or less, is written as SQL NULL rather than as a
   * number.
   */
  private static void setEmployee(PreparedStatement stmt, int index, DistrictPlant dp) throws SQLException
  {
    if (dp.getEmployee() == null || dp.getEmployee().getID() <= 0)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, dp.getEmployee().getID());
  }

  /**
   * Links the district to the plant. The district is taken by its code when it exists already
   * (a district may serve several plants), otherwise it is created first.
   */
  @Override
  public long create(PreparedStatement stmt, DistrictPlant dp, long sysUserID) throws Exception
  {
    Connection con = Transaction.getConnection();
    // A single timestamp serves the district insert and the link insert, and it is copied into dp
    // at the end.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    long districtID = -1L;
    try (PreparedStatement find = con.prepareStatement(FIND_DISTRICT))
    {
      find.setString(1, dp.getCode());
      try (ResultSet rs = find.executeQuery())
      {
        if (rs.next())
          districtID = rs.getLong(1);
      }
    }
    // No district has this code. A new id from SEQ_DISTRICT and the DISTRICT row come first
    // because the link row carries that id. For example, an unknown code "N1" takes the next
    // sequence value, say 42, inserts DISTRICT 42, then links (42, plant).
    if (districtID <= 0)
    {
      districtID = getSequenceNextVal("SEQ_DISTRICT");
      try (PreparedStatement insert = con.prepareStatement(CREATE_DISTRICT))
      {
        insert.setLong(1, districtID);
        insert.setString(2, dp.getCode());
        insert.setString(3, dp.getDescription());
        insert.setLong(4, sysUserID);
        insert.setTimestamp(5, now);
        insert.executeUpdate();
      }
    }
    // When the district already exists, its stored description is left as it is; dp's description
    // is written only for a new district.
    stmt.setLong(1, districtID);
    stmt.setLong(2, getPlantID(dp));
    setEmployee(stmt, 3, dp);
    stmt.setLong(4, sysUserID);
    stmt.setTimestamp(5, now);
    stmt.executeUpdate();
    dp.setSystemUserID(sysUserID);
    dp.setTimestamp(now);
    return districtID;
  }

  /**
   * Stores the description of the district and the responsible employee of the plant link.
   */
  @Override
  public void store(PreparedStatement stmt, DistrictPlant dp, long sysUserID) throws Exception
  {
    // The link is updated before DISTRICT. A zero count means this district is not linked to this
    // plant, and NO_DATA_FOUND is thrown before the district row is touched.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    setEmployee(stmt, 1, dp);
    stmt.setLong(2, sysUserID);
    stmt.setTimestamp(3, now);
    stmt.setLong(4, dp.getID());
    stmt.setLong(5, getPlantID(dp));
    if (stmt.executeUpdate() == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // Code and description go to the DISTRICT row, which every plant linked to this district
    // shares.
    try (PreparedStatement update = Transaction.getConnection().prepareStatement(STORE_DISTRICT))
    {
      update.setString(1, dp.getCode());
      update.setString(2, dp.getDescription());
      update.setLong(3, sysUserID);
      update.setTimestamp(4, now);
      update.setLong(5, dp.getID());
      update.executeUpdate();
    }
    dp.setSystemUserID(sysUserID);
    dp.setTimestamp(now);
  }

  @Override
  public void loadInfo(PreparedStatement stmt, DistrictPlant dp) throws Exception
  {
    // LOAD takes the district id first and then the plant id.
    stmt.setLong(1, dp.getID());
    stmt.setLong(2, getPlantID(dp));
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, dp, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Columns of the filter properties: plant (or PLANT_ID), code, description and employee.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // "plant" must match exactly, while PLANT_ID is matched ignoring case; any other property
    // throws IllegalArgumentException.
    if (property.equals("plant") || property.equalsIgnoreCase("PLANT_ID"))
      return "dp.PLANT_ID";
    else if (property.equals("code"))
      return "d.CODE";
    else if (property.equals("description"))
      return "d.DESCRIPTION";
    else if (property.equals("employee"))
      return "dp.EMPLOYEE_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * The district plants matching the criteria (see getDBColumnByProperty), by code.
   */
  @Override
  public ArrayList<DistrictPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    String sqlWhere = getSQLWhere(sc);
    // With no filter, only the join and the ordering by code remain.
    String sql = "select " + FIELDS + FROM + (sqlWhere != null ? " and " + sqlWhere : "") + " order by d.CODE";
    // Null criteria and -1 together tell query to bind nothing.
    return query(sql, sqlWhere != null ? sc : null, -1L);
  }

  @Override
  public ArrayList getDistrictPlantsForBU(long businessUnitID) throws ServerArchipelException
  {
    // The subquery gives the plant of the business unit; an unknown business unit gives an empty
    // list.
    String sql = "select " + FIELDS + FROM
        + " and dp.PLANT_ID = (select bu.PLANT_ID from BUSINESSUNIT bu where bu.BUSINESSUNIT_ID = ?) order by d.CODE";
    return query(sql, null, businessUnitID);
  }

  /**
   * Binds either the criteria variables or a single id at position 1, and -1 means there is
   * nothing to bind. Errors go to ExceptionHandlerServer.handle; the list is returned only if
   * handle comes back without throwing.
   */
  private ArrayList<DistrictPlant> query(String sql, SelectionCriteria sc, long id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DistrictPlant> al = new ArrayList<DistrictPlant>();
    try
    {
      stmt = con.prepareStatement(sql);
      if (sc != null)
        doBindVariables(stmt, sc);
      else if (id != -1L)
        stmt.setLong(1, id);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        DistrictPlant dp = new DistrictPlant();
        fill(rs, dp, 1);
        al.add(dp);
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

  @Override
  public boolean checkExistRoute(long districtID, long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select count(*) from ROUTE where DISTRICT_ID = ? and PLANT_ID = ?");
      stmt.setLong(1, districtID);
      stmt.setLong(2, plantID);
      rs = stmt.executeQuery();
      // count(*) gives one row; the result is true when at least one ROUTE row uses this district
      // in this plant.
      return rs.next() && rs.getLong(1) > 0;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns instead of throwing.
    return false;
  }

  /**
   * Removes the link of the district to the plant; the district itself stays for other plants.
   */
  @Override
  public void removeDistrictPlant(long districtID, long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      // Reuses the inherited REMOVE, which deletes only the DISTRICTPLANT row of this pair.
      stmt = con.prepareStatement(REMOVE);
      stmt.setLong(1, districtID);
      stmt.setLong(2, plantID);
      // Deleting nothing is reported as NO_DATA_FOUND through the handler.
      if (stmt.executeUpdate() < 1)
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
}
