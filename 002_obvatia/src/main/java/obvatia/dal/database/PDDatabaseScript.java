/*
 * Loads, lists and saves DATABASESCRIPT rows and runs script text on the connection of the current
 * transaction. fill reads a row and createOrStore binds values for both insert and update, all in
 * the column order of FIELDS. splitStatements cuts a script into single statements for
 * executeScript, which runs them, and for validateDatabaseScript, which only prepares them, while
 * executeInvoiceScript sends the whole text as one callable block. Errors go to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the database scripts (table DATABASESCRIPT): SQL run around plant
 * processes and, for invoices, blocks that produce an export file.
 */
@Repository
public class PDDatabaseScript extends PersistenceDelegate<DatabaseScript> implements IPDDatabaseScript
{
  /**
   * Column order here fixes the parameter positions of CREATE and the read order in fill; adding a
   * column means changing both, and the count passed to getParams.
   */
  private static final String FIELDS = "DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, FILENAMEPREFIX, FILENAMEEXTENSION, STORELOCATION, SPECIFICLOCATION, SYSTEMUSER_ID, TIMESTAMP ";

  public PDDatabaseScript()
  {
    CREATE = "insert into DATABASESCRIPT (" + FIELDS + ") values (" + getParams(11) + ")";
    // Here the ID is the last parameter, in the where clause, so createOrStore binds it after the
    // ten data values when it stores.
    STORE = "update DATABASESCRIPT set CODE = ?, DESCRIPTION = ?, SCRIPT = ?, ACTIVE = ?, FILENAMEPREFIX = ?, FILENAMEEXTENSION = ?, STORELOCATION = ?, SPECIFICLOCATION = ?, "
        + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPT_ID = ?";
    LOAD = "select " + FIELDS + " from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
    REMOVE = "delete from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
  }

  /**
   * "id" must match exactly and the other names may be in any case; any other property throws
   * IllegalArgumentException, so only these four columns can be used in criteria.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equalsIgnoreCase("DATABASESCRIPT_ID") || property.equals("id"))
      return "DATABASESCRIPT_ID";
    if (property.equalsIgnoreCase("code"))
      return "CODE";
    if (property.equalsIgnoreCase("description"))
      return "DESCRIPTION";
    if (property.equalsIgnoreCase("active"))
      return "ACTIVE";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDDatabaseScript");
  }

  /**
   * Reads the eleven columns from index on, in FIELDS order; a NULL number reads as 0, and ACTIVE
   * is true only for exactly "Y", so NULL counts as inactive.
   */
  private static void fill(ResultSet rs, DatabaseScript script, int index) throws SQLException
  {
    script.setID(rs.getLong(index++));
    script.setCode(rs.getString(index++));
    script.setDescription(rs.getString(index++));
    script.setScript(rs.getString(index++));
    script.setActive("Y".equals(rs.getString(index++)));
    script.setFileNamePrefix(rs.getString(index++));
    script.setFileNameExtension(rs.getString(index++));
    script.setStoreLocation(rs.getInt(index++));
    script.setSpecificLocation(rs.getString(index++));
    script.setSystemUserID(rs.getLong(index++));
    script.setTimestamp(rs.getTimestamp(index++));
  }

  @Override
  public ArrayList<DatabaseScript> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DatabaseScript> al = new ArrayList<DatabaseScript>();
    try
    {
      // The always-true 0=0 lets the criteria be appended with " and " without checking for a
      // first condition.
      String sql = "select " + FIELDS + " from DATABASESCRIPT where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by CODE");
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        DatabaseScript script = new DatabaseScript();
        fill(rs, script, 1);
        al.add(script);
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
  public void loadInfo(PreparedStatement stmt, DatabaseScript script) throws Exception
  {
    // A missing row raises an SQLException carrying NO_DATA_FOUND as its error code.
    stmt.setLong(1, script.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, script, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Serves both CREATE (create true) and STORE: the ID is bound first for an insert and last for
   * an update, with the ten values between in one order. Returns the new ID, or 0 on store.
   */
  private long createOrStore(PreparedStatement stmt, DatabaseScript script, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      // The new ID comes from getTableNextID for this table and is set on the object before the
      // insert runs.
      id = getTableNextID(Transaction.getConnection(), "DATABASESCRIPT");
      script.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setString(index++, script.getCode());
    stmt.setString(index++, script.getDescription());
    stmt.setString(index++, script.getScript());
    stmt.setString(index++, script.isActive() ? "Y" : "N");
    stmt.setString(index++, script.getFileNamePrefix());
    stmt.setString(index++, script.getFileNameExtension());
    stmt.setInt(index++, script.getStoreLocation());
    stmt.setString(index++, script.getSpecificLocation());
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, script.getID());
    // Only an update that matched no row is an error, reported as NO_DATA_FOUND; an insert is not
    // checked.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    script.setTimestamp(now);
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, DatabaseScript script, long sysUserID) throws Exception
  {
    return createOrStore(stmt, script, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, DatabaseScript script, long sysUserID) throws Exception
  {
    createOrStore(stmt, script, sysUserID, false);
  }

  /**
   * Splits a script into its statements: a line holding only "/" ends a PL/SQL block, otherwise a
   * ";" at the end of a line ends a statement.
   */
  static List<String> splitStatements(String script)
  {
    List<String> statements = new ArrayList<String>();
    if (script == null)
      return statements;
    StringBuilder current = new StringBuilder();
    boolean block = false;
    // Lines split on \n or \r\n. Example: "insert into A values (1);\nBEGIN\n x;\nEND;\n/" gives
    // "insert into A values (1)" without its ";" and "BEGIN\n x;\nEND;" with its inner semicolons
    // kept, since a block ends only at the "/" line.
    for (String line : script.split("\\r?\\n"))
    {
      String trimmed = line.trim();
      if (current.length() == 0 && trimmed.length() == 0)
        continue;
      // The first non-blank line of each statement decides the mode: starting with BEGIN, DECLARE
      // or CREATE OR REPLACE, in any case, makes a block whose semicolons do not end it.
      if (current.length() == 0)
      {
        String upper = trimmed.toUpperCase();
        block = upper.startsWith("BEGIN") || upper.startsWith("DECLARE") || upper.startsWith("CREATE OR REPLACE");
      }
      if (trimmed.equals("/"))
      {
        addStatement(statements, current.toString());
        current.setLength(0);
        continue;
      }
      if (!block && trimmed.endsWith(";"))
      {
        // Only the text before the last ";" of the line is kept, so a plain statement is sent
        // without its terminator.
        current.append(line, 0, line.lastIndexOf(';'));
        addStatement(statements, current.toString());
        current.setLength(0);
        continue;
      }
      current.append(line).append('\n');
    }
    // Text after the last terminator, such as a block with no "/" line, is still added as a final
    // statement.
    addStatement(statements, current.toString());
    return statements;
  }

  private static void addStatement(List<String> statements, String statement)
  {
    // Trims and drops empty statements, so a null or blank script yields an empty list.
    if (statement.trim().length() > 0)
      statements.add(statement.trim());
  }

  /**
   * Runs the statements of the script in the current transaction; returns how many were run.
   */
  @Override
  public int executeScript(DatabaseScript sqlScript) throws ServerArchipelException
  {
    int executed = 0;
    Statement stmt = null;
    try
    {
      stmt = Transaction.getConnection().createStatement();
      // One Statement runs every part in order; executed counts only those whose execute returned.
      // Nothing here commits.
      for (String statement : splitStatements(sqlScript.getScript()))
      {
        stmt.execute(statement);
        executed++;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return executed;
  }

  /**
   * True when every statement of the text can be prepared (the database checks its syntax and the
   * objects it names).
   */
  @Override
  public boolean validateDatabaseScript(String sqlStatements) throws ServerArchipelException
  {
    // A null or blank text gives no statements and so returns true. Preparing does not run a
    // statement.
    Connection con = Transaction.getConnection();
    for (String statement : splitStatements(sqlStatements))
    {
      PreparedStatement stmt = null;
      try
      {
        stmt = con.prepareStatement(statement);
      }
      catch (Exception e)
      {
        // The statement is rejected (the connection proxy may wrap the SQLException).
        ExceptionHandlerServer.handleWithLogOnly(e, statement);
        return false;
      }
      finally
      {
        DbUtils.close(stmt);
      }
    }
    return true;
  }

  @Override
  public boolean getActiveScript(long id) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select ACTIVE from DATABASESCRIPT where DATABASESCRIPT_ID = ?");
      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      // False both when no row has this ID and when ACTIVE is anything but "Y".
      return rs.next() && "Y".equals(rs.getString(1));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Runs an invoice script, a block with five positional parameters: the invoice id and the
   * parameter text in, the output (CLOB), the result (0 = success) and a status message out.
   * Returns [output Clob, result Integer, status message String].
   */
  @Override
  public ArrayList executeInvoiceScript(DatabaseScript script, long invoiceID, String params) throws ServerArchipelException
  {
    ArrayList<Object> result = new ArrayList<Object>();
    CallableStatement stmt = null;
    try
    {
      // The whole script text is one call, not split; its five "?" positions must match the binds
      // and registrations below.
      stmt = Transaction.getConnection().prepareCall(script.getScript());
      stmt.setLong(1, invoiceID);
      stmt.setString(2, params);
      stmt.registerOutParameter(3, Types.CLOB);
      stmt.registerOutParameter(4, Types.INTEGER);
      stmt.registerOutParameter(5, Types.VARCHAR);
      stmt.execute();
      result.add(stmt.getClob(3));
      result.add(Integer.valueOf(stmt.getInt(4)));
      result.add(stmt.getString(5));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return result;
  }
}
