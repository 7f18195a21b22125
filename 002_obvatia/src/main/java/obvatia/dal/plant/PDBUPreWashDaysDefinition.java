/*
 * Maps BUPreWashDaysDefinition objects to BUPREWASHDAYSDEFINITION rows: a business unit, a start
 * date and one value per weekday. The constructor builds the base PersistenceDelegate statements
 * from the shared DAYS and FIELDS column lists, so insert, select and update all name the columns
 * in one order. bind writes that order into statements and fill reads it back; create and store
 * differ only in where the id goes. getCollection filters by business unit and start date through
 * getDBColumnByProperty.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BUPreWashDaysDefinition;
import obvatia.bl.plant.BusinessUnit;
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
 * Persistence delegate of the pre-wash days definitions of the business units (table
 * BUPREWASHDAYSDEFINITION, one column PREWASH_DAYn per weekday); PDBusinessUnit.getPrewashDays
 * reads the definition in force.
 */
@Repository
public class PDBUPreWashDaysDefinition extends PersistenceDelegate<BUPreWashDaysDefinition> implements IPDBUPreWashDaysDefinition
{
  /**
   * The seven weekday columns in day order, matching the day loops of bind and fill. FIELDS
   * prefixes each with b. by replacing every comma-space, e.g. "PREWASH_DAY1, PREWASH_DAY2"
   * becomes "b.PREWASH_DAY1, b.PREWASH_DAY2".
   */
  private static final String DAYS = "PREWASH_DAY1, PREWASH_DAY2, PREWASH_DAY3, PREWASH_DAY4, PREWASH_DAY5, PREWASH_DAY6, PREWASH_DAY7";

  /** Columns read by {@link #fill}; alias b. */
  private static final String FIELDS = "b.BUPREWASHDAYSDEFINITION_ID, b.BUSINESSUNIT_ID, b.STARTDATE, b."
      + DAYS.replace(", ", ", b.") + ", b.SYSTEMUSER_ID, b.TIMESTAMP ";

  public PDBUPreWashDaysDefinition()
  {
    // Twelve placeholders: id, business unit, start date, seven days, user and timestamp.
    CREATE = "insert into BUPREWASHDAYSDEFINITION (BUPREWASHDAYSDEFINITION_ID, BUSINESSUNIT_ID, STARTDATE, " + DAYS
        + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
    // Eleven set values plus the id in the where clause. bind fills them from 1, and the id goes
    // at 12.
    STORE = "update BUPREWASHDAYSDEFINITION set BUSINESSUNIT_ID = ?, STARTDATE = ?, PREWASH_DAY1 = ?, PREWASH_DAY2 = ?, PREWASH_DAY3 = ?, "
        + "PREWASH_DAY4 = ?, PREWASH_DAY5 = ?, PREWASH_DAY6 = ?, PREWASH_DAY7 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + "where BUPREWASHDAYSDEFINITION_ID = ?";
    LOAD = "select " + FIELDS + " from BUPREWASHDAYSDEFINITION b where b.BUPREWASHDAYSDEFINITION_ID = ?";
    REMOVE = "delete from BUPREWASHDAYSDEFINITION where BUPREWASHDAYSDEFINITION_ID = ?";
  }

  /**
   * Reads the twelve FIELDS columns by position: id 1, business unit 2, start date 3, days 4 to
   * 10, user 11, timestamp 12. A NULL day comes back as 0, since getInt returns 0 for SQL NULL.
   */
  private static void fill(ResultSet rs, BUPreWashDaysDefinition def) throws SQLException
  {
    int index = 1;
    def.setID(rs.getLong(index++));
    def.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
    def.setStartDate(rs.getDate(index++));
    for (int day = 1; day <= 7; day++)
      def.setPreWashDays(day, rs.getInt(index++));
    def.setSystemUserID(rs.getLong(index++));
    def.setTimestamp(rs.getTimestamp(index++));
  }

  /** Binds business unit, start date, the seven days, user and time from index on. */
  private static int bind(PreparedStatement stmt, int index, BUPreWashDaysDefinition def, long sysUserID, Timestamp now) throws SQLException
  {
    // The definition must carry a business unit; a null one fails here before anything runs.
    stmt.setLong(index++, def.getBusinessUnit().getID());
    stmt.setDate(index++, def.getStartDate());
    for (int day = 1; day <= 7; day++)
      stmt.setInt(index++, def.getPreWashDays(day));
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, now);
    // Returns the next free index. From 2 it fills 2 to 12 and returns 13; from 1 it fills 1 to 11
    // and returns 12.
    return index;
  }

  @Override
  public long create(PreparedStatement stmt, BUPreWashDaysDefinition def, long sysUserID) throws Exception
  {
    long id = getTableNextID(Transaction.getConnection(), "BUPREWASHDAYSDEFINITION");
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setLong(1, id);
    // Parameter 1 is the new id; bind fills the other eleven.
    bind(stmt, 2, def, sysUserID, now);
    stmt.executeUpdate();
    def.setSystemUserID(sysUserID);
    def.setTimestamp(now);
    return id;
  }

  @Override
  public void store(PreparedStatement stmt, BUPreWashDaysDefinition def, long sysUserID) throws Exception
  {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    int index = bind(stmt, 1, def, sysUserID, now);
    stmt.setLong(index, def.getID());
    // Zero updated rows means no row has this id, and that is raised as NO_DATA_FOUND. User and
    // time are set on the object only after the update succeeded.
    if (stmt.executeUpdate() == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    def.setSystemUserID(sysUserID);
    def.setTimestamp(now);
  }

  @Override
  public void loadInfo(PreparedStatement stmt, BUPreWashDaysDefinition def) throws Exception
  {
    stmt.setLong(1, def.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // fill also sets the id from the row.
      fill(rs, def);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Columns of the filter properties: businessUnit (or BUSINESSUNIT_ID) and startDate.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // businessUnit and startDate must match exactly, while BUSINESSUNIT_ID matches in any case.
    // Every other property throws IllegalArgumentException.
    if (property.equals("businessUnit") || property.equalsIgnoreCase("BUSINESSUNIT_ID"))
      return "b.BUSINESSUNIT_ID";
    else if (property.equals("startDate"))
      return "b.STARTDATE";
    else
      throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * The definitions matching the criteria (see getDBColumnByProperty), per business unit, latest
   * start date first.
   */
  @Override
  public ArrayList<BUPreWashDaysDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BUPreWashDaysDefinition> al = new ArrayList<BUPreWashDaysDefinition>();
    try
    {
      String sqlWhere = getSQLWhere(sc);
      // where 0=0 lets the optional condition follow with "and" without a separate case. The order
      // puts each business unit's latest start date first.
      String sql = "select " + FIELDS + " from BUPREWASHDAYSDEFINITION b where 0=0 "
          + (sqlWhere != null ? " and " + sqlWhere : "") + " order by b.BUSINESSUNIT_ID, b.STARTDATE desc";
      stmt = con.prepareStatement(sql);
      // Variables are bound only when getSQLWhere produced a clause, so they match the
      // placeholders in it.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        BUPreWashDaysDefinition def = new BUPreWashDaysDefinition();
        fill(rs, def);
        al.add(def);
      }
    }
    catch (Exception e)
    {
      // Errors go to ExceptionHandlerServer.handle; if it returns, the list holds the rows read
      // before the failure.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
}
