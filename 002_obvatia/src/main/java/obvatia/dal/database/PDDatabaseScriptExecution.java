/*
 * Loads, lists and saves DATABASESCRIPTEXECUTION rows, each the record of one script run with its
 * result, status message, reference, comment and optional links to a script, customer and invoice.
 * fill reads a row in FIELDS order and turns each linked ID into a bare object holding only its
 * ID, or null; createOrStore binds the same values back for both CREATE and STORE, writing missing
 * links as SQL NULL through setID. Lists come out newest first.
 */
package obvatia.dal.database;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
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
 * Persistence delegate of the history of database script runs (table DATABASESCRIPTEXECUTION).
 */
@Repository
public class PDDatabaseScriptExecution extends PersistenceDelegate<DatabaseScriptExecution> implements IPDDatabaseScriptExecution
{
  /**
   * COMMENT is quoted so the database reads it as a column name rather than a keyword; the quoted
   * form must be kept in STORE too.
   */
  private static final String FIELDS = "DATABASESCRIPTEXECUTION_ID, DATABASESCRIPT_ID, SCRIPT, RESULT, STATUSMESSAGE, REFERENCE, \"COMMENT\", CUSTOMER_ID, INVOICEHEADER_ID, "
      + "SYSTEMUSER_ID, TIMESTAMP ";

  public PDDatabaseScriptExecution()
  {
    CREATE = "insert into DATABASESCRIPTEXECUTION (" + FIELDS + ") values (" + getParams(11) + ")";
    // The ten data columns follow the order of FIELDS and the ID comes last, in the where clause,
    // matching how createOrStore binds a store.
    STORE = "update DATABASESCRIPTEXECUTION set DATABASESCRIPT_ID = ?, SCRIPT = ?, RESULT = ?, STATUSMESSAGE = ?, REFERENCE = ?, \"COMMENT\" = ?, CUSTOMER_ID = ?, "
        + "INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPTEXECUTION_ID = ?";
    LOAD = "select " + FIELDS + " from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
    REMOVE = "delete from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
  }

  /**
   * Each column can be named by its column name in any case or by its property name with exact
   * case; for example "invoiceHeader" and "invoiceheader_id" both give INVOICEHEADER_ID, while any
   * other name throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if (property.equalsIgnoreCase("DATABASESCRIPTEXECUTION_ID") || property.equals("id"))
      return "DATABASESCRIPTEXECUTION_ID";
    if (property.equalsIgnoreCase("DATABASESCRIPT_ID") || property.equals("databaseScript"))
      return "DATABASESCRIPT_ID";
    if (property.equalsIgnoreCase("CUSTOMER_ID") || property.equals("customer"))
      return "CUSTOMER_ID";
    if (property.equalsIgnoreCase("INVOICEHEADER_ID") || property.equals("invoiceHeader"))
      return "INVOICEHEADER_ID";
    if (property.equalsIgnoreCase("result"))
      return "RESULT";
    if (property.equalsIgnoreCase("timestamp"))
      return "TIMESTAMP";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDDatabaseScriptExecution");
  }

  private static void fill(ResultSet rs, DatabaseScriptExecution execution, int index) throws SQLException
  {
    execution.setID(rs.getLong(index++));
    // JDBC reads a NULL key as 0, so "id > 0" turns both NULL and 0 into a null link; a present
    // link is a new object carrying only the ID, not the loaded script, customer or invoice.
    long id = rs.getLong(index++);
    execution.setDatabaseScript(id > 0 ? new DatabaseScript(id) : null);
    execution.setScript(rs.getString(index++));
    execution.setResult(rs.getInt(index++));
    execution.setStatusMessage(rs.getString(index++));
    execution.setReference(rs.getString(index++));
    execution.setComment(rs.getString(index++));
    id = rs.getLong(index++);
    execution.setCustomer(id > 0 ? new Customer(id) : null);
    id = rs.getLong(index++);
    execution.setInvoiceHeader(id > 0 ? new InvoiceHeader(id) : null);
    execution.setSystemUserID(rs.getLong(index++));
    execution.setTimestamp(rs.getTimestamp(index++));
  }

  @Override
  public ArrayList<DatabaseScriptExecution> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DatabaseScriptExecution> al = new ArrayList<DatabaseScriptExecution>();
    try
    {
      String sql = "select " + FIELDS + " from DATABASESCRIPTEXECUTION where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      // Newest run first, by the stored TIMESTAMP.
      stmt = con.prepareStatement(sql + " order by TIMESTAMP desc");
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        DatabaseScriptExecution execution = new DatabaseScriptExecution();
        fill(rs, execution, 1);
        al.add(execution);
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
  public void loadInfo(PreparedStatement stmt, DatabaseScriptExecution execution) throws Exception
  {
    stmt.setLong(1, execution.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, execution, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Writes a link as its ID, or as SQL NULL typed NUMERIC when the object is null or its ID is 0
   * or less, the reverse of the id > 0 test in fill.
   */
  private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
  {
    if (po == null || po.getID() <= 0)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, po.getID());
  }

  /**
   * Stores the run; the script text is taken from the database script when the run has none. The
   * timestamp set on the run (the time of the run) is kept.
   */
  private long createOrStore(PreparedStatement stmt, DatabaseScriptExecution execution, long sysUserID, boolean create) throws Exception
  {
    // Create binds the new ID first as in CREATE; store binds it last as in STORE, so the ten
    // values between keep one order.
    int index = 1;
    long id = 0;
    if (create)
    {
      // The ID comes from getTableNextID and is set on the run before the insert.
      id = getTableNextID(Transaction.getConnection(), "DATABASESCRIPTEXECUTION");
      execution.setID(id);
      stmt.setLong(index++, id);
    }
    setID(stmt, index++, execution.getDatabaseScript());
    String script = execution.getScript();
    // Example: a run with no text of its own, linked to a script whose text is "X", stores "X";
    // the fallback only goes to the row, and the run's own script stays null.
    if (script == null && execution.getDatabaseScript() != null)
      script = execution.getDatabaseScript().getScript();
    stmt.setString(index++, script);
    stmt.setInt(index++, execution.getResult());
    stmt.setString(index++, execution.getStatusMessage());
    stmt.setString(index++, execution.getReference());
    stmt.setString(index++, execution.getComment());
    setID(stmt, index++, execution.getCustomer());
    setID(stmt, index++, execution.getInvoiceHeader());
    stmt.setLong(index++, sysUserID);
    // A run that already has a timestamp keeps it; only one without gets the current time.
    Timestamp timestamp = execution.getTimestamp() != null ? execution.getTimestamp() : new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, timestamp);
    if (!create)
      stmt.setLong(index++, execution.getID());
    // Only an update that matched no row is an error; an insert is not checked.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    execution.setTimestamp(timestamp);
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, DatabaseScriptExecution execution, long sysUserID) throws Exception
  {
    return createOrStore(stmt, execution, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, DatabaseScriptExecution execution, long sysUserID) throws Exception
  {
    createOrStore(stmt, execution, sysUserID, false);
  }
}
