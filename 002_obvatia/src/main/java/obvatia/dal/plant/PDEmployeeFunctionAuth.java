package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.plant.EmployeeFunctionAuthDef;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Employee Function Authorization PersistenceDelegate
 */
@Repository
public final class PDEmployeeFunctionAuth extends PersistenceDelegate<EmployeeFunctionAuth> implements
    IPDEmployeeFunctionAuth {

  /**
   * Used after store to clear dependent definitions; it must be injected before
   * actionsAfterStorePO runs.
   */
  private IPDEmployeeFunctionAuthDef pdEmployeeFunctionAuthDef;

  /**
   * Constructor of the class.
   */
  public PDEmployeeFunctionAuth() {
    // Statements come from the static builders below, so column lists and placeholders stay in one
    // place for each operation.
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
  }

  /* (non-Javadoc)
   * @see
   * obvatia.dal.plant.IPDEmployeeFunctionAuth#getCollection(obvatia.util.SelectionCriteria)
   */
  @Override
  public ArrayList<EmployeeFunctionAuth> getCollection(final SelectionCriteria sc)
      throws ServerArchipelException {

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<EmployeeFunctionAuth> al = null;

    try {
      String sqlStatement = getSQLSelectAll();
      final String sqlWhere = this.getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere); //$NON-NLS-1$
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        this.doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      // The fetch size only sizes the list initially; it does not cap the rows read.
      al = new ArrayList<EmployeeFunctionAuth>(rs.getFetchSize());

      while (rs.next()) {
        int index = 1;
        final EmployeeFunctionAuth employeefunctionauth =
            new EmployeeFunctionAuth(rs.getLong(index++));
        final EmployeeFunction ef = new EmployeeFunction(rs.getLong(index++));
        employeefunctionauth.setEmployeeFunction(ef);
        employeefunctionauth.setOrderType(rs.getInt(index++));
        employeefunctionauth.setAuthorizationLevel(rs.getInt(index++));
        employeefunctionauth.setSystemUserID(rs.getLong(index++));
        employeefunctionauth.setTimestamp(rs.getTimestamp(index++));

        al.add(employeefunctionauth);
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Close failures are passed to the handler too, so a failed close cannot hide the result
      // already built.
      try {
        DbUtils.close(rs, stmt);
      } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  /* (non-Javadoc)
   * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.PreparedStatement,
   * obvatia.dal.PersistentObject) */
  @Override
  public void loadInfo(final PreparedStatement stmt, final EmployeeFunctionAuth employeefunctionauth)
      throws Exception {
    int index = 1;
    ResultSet rs = null;
    try {
      stmt.setLong(1, employeefunctionauth.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // Reading starts at column 2 because column 1 is the ID that was used as the query key.
      index = 2;
      employeefunctionauth.setEmployeeFunction(new EmployeeFunction(rs.getLong(index++)));
      employeefunctionauth.setOrderType(rs.getInt(index++));
      employeefunctionauth.setAuthorizationLevel(rs.getInt(index++));
      employeefunctionauth.setSystemUserID(rs.getLong(index++));
      employeefunctionauth.setTimestamp(rs.getTimestamp(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Shared body of create and store: binds the fields and executes the statement.
   */
  public long createOrStore(final PreparedStatement stmt,
      final EmployeeFunctionAuth employeefunctionauth, final long sysUserID,
      final boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;

    if (createOperation) {
      try {
        // Any failure getting the next ID is turned into one SQLException with a localized
        // message; the original cause is dropped.
        id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTIONAUTH");
      } catch (final Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      stmt.setLong(index++, id); // EMPLOYEEFUNCTIONAUTH_ID
      employeefunctionauth.setID(id);
    } else {
      id = employeefunctionauth.getID();
    }

    // Field
    stmt.setLong(index++, employeefunctionauth.getEmployeeFunction().getID()); // EMPLOYEEFUNCTION_ID
    stmt.setInt(index++, employeefunctionauth.getOrderType()); // ORDERTYPE
    stmt.setInt(index++, employeefunctionauth.getAuthorizationLevel()); // AUTHORIZATIONLEVEL
    stmt.setLong(index++, sysUserID); // SYSTEMUSER_ID
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis())); // TIMESTAMP
    // Condition
    if (!createOperation) {
      stmt.setLong(index++, employeefunctionauth.getID()); // EMPLOYEEFUNCTIONAUTH_ID
    }
    // update without locking
    final int rows = stmt.executeUpdate();
    // A zero row count is checked only for updates; an insert that fails throws from the driver
    // instead.
    if (!createOperation) {
      if (rows == 0) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }

    return id;
  }

  /* (non-Javadoc)
   * @see obvatia.dal.PersistenceDelegate#create(java.sql.PreparedStatement,
   * obvatia.dal.PersistentObject, long)
   */
  @Override
  public long create(final PreparedStatement stmt, final EmployeeFunctionAuth employeefunctionauth,
      final long sysUserID) throws Exception {
    return createOrStore(stmt, employeefunctionauth, sysUserID, true);
  }

  /* (non-Javadoc)
   * @see obvatia.dal.PersistenceDelegate#store(java.sql.PreparedStatement,
   * obvatia.dal.PersistentObject, long)
   */
  @Override
  public void store(final PreparedStatement stmt, final EmployeeFunctionAuth employeefunctionauth,
      final long sysUserID) throws Exception {
    createOrStore(stmt, employeefunctionauth, sysUserID, false);
  }

  /* (non-Javadoc)
   * @see obvatia.dal.PersistenceDelegate#getDBColumnByProperty(java.lang.String)
   */
  @Override
  public String getDBColumnByProperty(final String property) {
    if (property.equals("employeefunction")) {
      return "EMPLOYEEFUNCTIONAUTH.EMPLOYEEFUNCTION_ID";
    } else if (property.equals("ordertype")) {
      return "EMPLOYEEFUNCTIONAUTH.ORDERTYPE";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * Get SQL query string to fetch all the EmployeeFunctionAuth records
   * 
   * @return String the SQL query to fetch all EmployeeFunctionAuth records
   */
  private static String getSQLSelectAll() {
    return " select EMPLOYEEFUNCTIONAUTH_ID, EMPLOYEEFUNCTION_ID, ORDERTYPE, "
        + "AUTHORIZATIONLEVEL, SYSTEMUSER_ID, TIMESTAMP "
        + " from EMPLOYEEFUNCTIONAUTH " + " where 0=0";
  }

  /**
   * Get SQL query string to fetch a single EmployeeFunctionAuth record
   * 
   * @return String the SQL query to fetch all employeefunctionauth properties
   */
  private static String getSQLSelectOneRecord() {
    return " select EMPLOYEEFUNCTIONAUTH_ID, EMPLOYEEFUNCTION_ID, ORDERTYPE, "
        + "AUTHORIZATIONLEVEL, SYSTEMUSER_ID, TIMESTAMP " + " from EMPLOYEEFUNCTIONAUTH "
        + " where EMPLOYEEFUNCTIONAUTH_ID = ? ";
  }

  /**
   * Get SQL query string to insert a new record in the EmployeeFunctionAuth table
   * 
   * @return String the SQL string to insert a record in the EmployeeFunctionAuth table
   */
  private static String getSQLInsert() {
    return " insert into EMPLOYEEFUNCTIONAUTH "
        + " (EMPLOYEEFUNCTIONAUTH_ID, EMPLOYEEFUNCTION_ID, ORDERTYPE, "
        + "AUTHORIZATIONLEVEL, SYSTEMUSER_ID, TIMESTAMP ) "
        + " values ( " + getParams(6) + " )";
  }

  /**
   * Get SQL query string to update a record in the EmployeeFunctionAuth table
   * 
   * @return updateStmt the SQL string to update a record in the EmployeeFunctionAuth table
   */
  private static String getSQLUpdate() {
    return " update EMPLOYEEFUNCTIONAUTH "
        + " set  EMPLOYEEFUNCTION_ID = ?, ORDERTYPE = ?, "
        + "AUTHORIZATIONLEVEL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where EMPLOYEEFUNCTIONAUTH_ID = ? ";
  }

  /**
   * Get SQL query string to delete a record from the EmployeeFunctionAuth table
   * 
   * @return deleteStmt the SQL string to delete a record from the employeefunctionauth table
   */
  private static String getSQLDelete() {
    return " delete from EMPLOYEEFUNCTIONAUTH "
        + "where EMPLOYEEFUNCTIONAUTH_ID = ? ";
  }

  /**
   * Get query string to read the updater user and the timestamp of a record and lock it
   * 
   * @return query to read the updater user and the timestamp and lock the record
   */
  private static String getLockAndGetUpdateInfo() {
    return " select SYSTEMUSER_ID, TIMESTAMP "
        + "from EMPLOYEEFUNCTIONAUTH "
        + "where EMPLOYEEFUNCTIONAUTH_ID = ? for update ";
  }

  /* (non-Javadoc)
   * @see obvatia.dal.plant.IPDEmployeeFunctionAuth#getAuthPerEmplOrderType(long, int)
   */
  @Override
  public EmployeeFunctionAuth getAuthPerEmplOrderType(final long employeeID, final int orderType)
      throws ServerArchipelException {

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EmployeeFunctionAuth employeefunctionauth = null;

    try {
      final String sqlStatement =
          "select EFA.EMPLOYEEFUNCTIONAUTH_ID, EFA.EMPLOYEEFUNCTION_ID, "
              + "EFA.AUTHORIZATIONLEVEL, EFA.SYSTEMUSER_ID, EFA.TIMESTAMP "
              + " from EMPLOYEEFUNCTIONAUTH EFA, EMPLOYEEFUNCTION EF, EMPLOYEE E"
              + " where EFA.EMPLOYEEFUNCTION_ID = EF.EMPLOYEEFUNCTION_ID "
              + " and EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID" +
              " and EFA.ORDERTYPE = ? " +
              " and E.EMPLOYEE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      stmt.setInt(idx++, orderType);
      stmt.setLong(idx++, employeeID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        idx = 1;
        // Create an instance of EmployeeFunctionAuth for the given parameters
        employeefunctionauth = new EmployeeFunctionAuth(rs.getLong(idx++));
        employeefunctionauth.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
        // ORDERTYPE is not selected; the value passed in is set, which is the same value used as
        // the filter.
        employeefunctionauth.setOrderType(orderType);
        employeefunctionauth.setAuthorizationLevel(rs.getInt(idx++));
        employeefunctionauth.setSystemUserID(rs.getLong(idx++));
        employeefunctionauth.setTimestamp(rs.getTimestamp(idx++));

      }

    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return employeefunctionauth;
  }

  /**
   * @see obvatia.dal.PersistenceDelegate#actionsAfterStorePO(obvatia.dal.PersistentObject)
   */
  @Override
  public void actionsAfterStorePO(final EmployeeFunctionAuth efa) throws ServerArchipelException {
    if (efa.getAuthorizationLevel() != 1) {
      this.pdEmployeeFunctionAuthDef.deleteForEmployeeFunctionAuth(efa.getID());
    }
  }

  /**
   * @see obvatia.dal.PersistenceDelegate#actionsAfterCreatePO(obvatia.dal.PersistentObject)
   */
  @Override
  public void actionsAfterCreatePO(final EmployeeFunctionAuth efa) throws ServerArchipelException {
    if ((efa.getAuthorizationLevel() == 1) && (efa.getEmployeeFunctionAuthorizationsDef() != null)
        && (efa.getEmployeeFunctionAuthorizationsDef().size() > 0)) {
      final Iterator<EmployeeFunctionAuthDef> it = efa.getEmployeeFunctionAuthorizationsDef().iterator();
      while (it.hasNext()) {
        genericCreate(it.next());
      }
    }
  }

}
