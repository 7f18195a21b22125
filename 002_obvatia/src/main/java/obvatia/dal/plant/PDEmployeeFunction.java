/*
 * Persists employee functions in the EMPLOYEEFUNCTION table. The constructor sets the insert,
 * load, update and delete SQL, and create, store and loadInfo bind or read columns in exactly the
 * order those strings list them. After a function is created or stored, its authorizations go
 * through the generic create or store, and loadDetails adds dialogs, related employees and
 * authorizations with further queries. getCollection lists functions matching a SelectionCriteria
 * ordered by code, optionally with dialogs and related employees per row, and getRelatedEmployees
 * joins employees with their plants.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.plant.EmployeeFunctionDialogs;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Employee Function PersistenceDelegate
 *
 */
@Repository
public class PDEmployeeFunction extends PersistenceDelegate<EmployeeFunction> implements IPDEmployeeFunction {

  public PDEmployeeFunction() {
    CREATE = "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE, "
        + "systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
    LOAD = "select EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE, systemuser_id, timestamp "
        + "from EMPLOYEEFUNCTION where EMPLOYEEFUNCTION_ID = ? ";
    STORE = "update EMPLOYEEFUNCTION set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, systemuser_id = ?, "
        + "timestamp = ? "
        + "  where EMPLOYEEFUNCTION_ID = ?";
    REMOVE = "delete from EMPLOYEEFUNCTION where EMPLOYEEFUNCTION_ID = ?";
  }

  @Override
  public long create(final PreparedStatement stmt, final EmployeeFunction obj,
      final long sysUserID) throws Exception {
    final EmployeeFunction ef = obj;
    int idx = 1;
    long id = 0;
    // The key comes from getTableNextID on the transaction connection, is bound as the first
    // placeholder and is returned to the caller.
    id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTION"); //$NON-NLS-1$

    stmt.setLong(idx++, id); // EMPLOYEEFUNCTION_ID
    stmt.setString(idx++, ef.getCode()); // CODE
    stmt.setString(idx++, ef.getDescription()); // DESCRIPTION
    // ACTIVE is kept as "Y" or "N"; readers test with "Y".equals, so any other value or null loads
    // as inactive.
    stmt.setString(idx++, ef.isActive() ? "Y" : "N"); // ACTIVE //$NON-NLS-1$ //$NON-NLS-2$
    stmt.setLong(idx++, sysUserID); // systemuser_id
    stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis())); // timestamp

    stmt.execute();

    return id;
  }

  @Override
  public void store(final PreparedStatement stmt, final EmployeeFunction obj,
      final long sysUserID) throws Exception {
    final EmployeeFunction ef = obj;
    int idx = 1;

    stmt.setString(idx++, ef.getCode()); // CODE
    stmt.setString(idx++, ef.getDescription()); // DESCRIPTION
    stmt.setString(idx++, ef.isActive() ? "Y" : "N"); // ACTIVE //$NON-NLS-1$ //$NON-NLS-2$
    stmt.setLong(idx++, sysUserID); // systemuser_id
    stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis())); // timestamp

    // The sixth placeholder is the WHERE key, so the five SET values above must keep the column
    // order of STORE.
    stmt.setLong(idx++, obj.getID()); // WHERE

    // update without locking
    final int rows = stmt.executeUpdate();
    // Zero updated rows means no row has this ID; it is reported as an SQLException whose vendor
    // code is NO_DATA_FOUND, the same signal loadInfo raises when its query returns nothing.
    if (rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }

  @Override
  public void loadInfo(final PreparedStatement stmt, final EmployeeFunction obj) throws Exception {
    final EmployeeFunction ef = obj;
    ResultSet rs = null;
    int idx = 1;
    stmt.setLong(idx++, ef.getID()); // id of employee function

    try {
      rs = stmt.executeQuery();

      if (rs.next() == false) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      idx = 1;
      ef.setID(rs.getLong(idx++));
      ef.setCode(rs.getString(idx++));
      ef.setDescription(rs.getString(idx++));
      // Reading ACTIVE with "Y".equals(...) maps null or any value other than "Y" to false without
      // a null check.
      ef.setActive("Y".equals(rs.getString(idx++)));
      ef.setSystemUserID(rs.getLong(idx++));
      ef.setTimestamp(rs.getTimestamp(idx++));

    } finally {
      DbUtils.close(rs);
    }
  }

  @Override
  public void actionsAfterCreatePO(final EmployeeFunction ef) throws ServerArchipelException {

    // Each authorization is bound by PDEmployeeFunctionAuth using getEmployeeFunction().getID(),
    // so every entry must already reference this function before this hook runs.
    if ((ef.getEmployeeFunctionAuthorizations() != null)
        && (ef.getEmployeeFunctionAuthorizations().size() > 0)) {
      final Iterator it = ef.getEmployeeFunctionAuthorizations().iterator();
      while (it.hasNext()) {
        final EmployeeFunctionAuth efa = (EmployeeFunctionAuth) it.next();
        genericCreate(efa);
      }
    }
  }

  @Override
  public void actionsAfterStorePO(final EmployeeFunction ef) throws ServerArchipelException {

    // Only the authorizations in the list are passed to genericStore; rows already in
    // EMPLOYEEFUNCTIONAUTH are not compared with the list here.
    if ((ef.getEmployeeFunctionAuthorizations() != null)
        && (ef.getEmployeeFunctionAuthorizations().size() > 0)) {
      final Iterator it = ef.getEmployeeFunctionAuthorizations().iterator();
      while (it.hasNext()) {
        final EmployeeFunctionAuth efa = (EmployeeFunctionAuth) it.next();
        genericStore(efa);
      }
    }
  }

  /**
   * @see obvatia.dal.PersistenceDelegate#loadDetails(obvatia.dal.PersistentObject)
   */
  @Override
  public void loadDetails(final EmployeeFunction obj) throws ServerArchipelException {
    // After the base load, three extra queries run: dialogs, related employees (active and
    // inactive, since the one-argument overload passes false) and authorizations.
    super.loadDetails(obj);

    final EmployeeFunction ef = obj;

    final SelectionCriteria scDlg = new SelectionCriteria();
    scDlg.addCondition("EMPLOYEEFUNCTION_ID", 1, Long.valueOf(ef.getID()), 9);
    ef.setEmployeeFunctionDialogs(this.genericGetAll(scDlg, EmployeeFunctionDialogs.class));

    ef.setRelatedEmployees(this.getRelatedEmployees(ef.getID()));

    final SelectionCriteria sc = new SelectionCriteria();
    // Authorizations are filtered by the property "employeefunction", which PDEmployeeFunctionAuth
    // maps to EMPLOYEEFUNCTIONAUTH.EMPLOYEEFUNCTION_ID, while the dialog query above names its
    // column directly.
    sc.addCondition("employeefunction", 1, Long.valueOf(ef.getID()), 9);
    ef.setEmployeeFunctionAuthorizations(this.genericGetAll(sc, EmployeeFunctionAuth.class));
  }

  /* (non-Javadoc)
   * @see obvatia.dal.plant.IPDEmployeeFunction#getCollection(obvatia.util.SelectionCriteria)
   */
  @Override
  public ArrayList getCollection(final SelectionCriteria sc) throws ServerArchipelException {
    // Loads neither dialogs nor related employees.
    return getCollection(sc, false);
  }

  public ArrayList getCollection(final SelectionCriteria sc, final boolean loadDialogs)
      throws ServerArchipelException {
    return getCollection(sc, loadDialogs, false);
  }

  public ArrayList getCollection(final SelectionCriteria sc, final boolean loadDialogs,
      final boolean loadRelatedEmployees) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = null;
    try {
      // The "where 0 = 0" clause lets an optional condition always be appended with " AND ".
      String sqlStatement = "select EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, "
          + "EMPLOYEEFUNCTION.DESCRIPTION, EMPLOYEEFUNCTION.ACTIVE, \n" //$NON-NLS-1$
          + "       EMPLOYEEFUNCTION.systemuser_id, EMPLOYEEFUNCTION.timestamp \n" //$NON-NLS-1$
          + "FROM EMPLOYEEFUNCTION \n" //$NON-NLS-1$
          + "where 0 = 0 "; //$NON-NLS-1$
      final String sqlWhere = this.getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere); //$NON-NLS-1$
      }
      sqlStatement += " ORDER BY CODE "; //$NON-NLS-1$

      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when a WHERE fragment was added, because without one the
      // statement has no placeholders.
      if (sqlWhere != null) {
        this.doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      EmployeeFunction ef = null;
      // The fetch size only sets the list's initial capacity; the list still grows with each row.
      al = new ArrayList(rs.getFetchSize());
      int idx = 1;
      SelectionCriteria scDlg = null;
      while (rs.next()) {
        idx = 1;
        ef = new EmployeeFunction(rs.getLong(idx++));
        ef.setCode(rs.getString(idx++));
        ef.setDescription(rs.getString(idx++));
        ef.setActive("Y".equals(rs.getString(idx++)));
        ef.setSystemUserID(rs.getLong(idx++));
        ef.setTimestamp(rs.getTimestamp(idx++));

        // Each flag adds one query per returned function, so n functions with both flags cost 2n
        // extra queries.
        if (loadDialogs) {
          scDlg = new SelectionCriteria();
          scDlg.addCondition("EMPLOYEEFUNCTION_ID", 1, Long.valueOf(ef.getID()), 9);
          ef.setEmployeeFunctionDialogs(this.genericGetAll(scDlg, EmployeeFunctionDialogs.class));
        }

        if (loadRelatedEmployees) {
          ef.setRelatedEmployees(this.getRelatedEmployees(ef.getID()));
        }

        al.add(ef);
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public String getDBColumnByProperty(final String property) {
    // ID and timestamp are not mapped
    if (property.equals("CODE")) { //$NON-NLS-1$
      return "EMPLOYEEFUNCTION.CODE"; //$NON-NLS-1$
    } else if (property.equals("ACTIVE")) { //$NON-NLS-1$
      return "EMPLOYEEFUNCTION.ACTIVE"; //$NON-NLS-1$
    } else if (property.equals("DESCRIPTION")) { //$NON-NLS-1$
      return "EMPLOYEEFUNCTION.DESCRIPTION"; //$NON-NLS-1$
    } else {
      // A null property fails with a NullPointerException at the first equals call, not with this
      // exception.
      throw new IllegalArgumentException("Wrong property : " + property); //$NON-NLS-1$
    }
  }

  @Override
  public ArrayList getRelatedEmployees(final long employeeFunctionID) throws ServerArchipelException {
    return getRelatedEmployees(employeeFunctionID, false);
  }

  @Override
  public ArrayList getRelatedEmployees(final long employeeFunctionID, final boolean onlyActiveEmployees)
      throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList all = null;
    try {
      // The current date is bound twice, so an active employee must satisfy dateactive <= today <
      // dateinactive; for example, an employee whose dateinactive is today is excluded.
      final java.sql.Date cDate = new Date(Calendar.getInstance().getTimeInMillis());

      final String sqlStatement =
          "select e.employee_id, e.plant_id, p.code, p.name \n" //$NON-NLS-1$
              + "from employee e, plant p \n" //$NON-NLS-1$
              + "where e.employeefunction_id = ? \n" //$NON-NLS-1$
              + "      and e.plant_id = p.plant_id \n" //$NON-NLS-1$
              + ((onlyActiveEmployees) ? " and e.dateactive <= ? and e.dateinactive > ? " : " ") + " \n" //$NON-NLS-1$ //$NON-NLS-2$
              + "order by e.employeenumber "; //$NON-NLS-1$
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      stmt.setLong(idx++, employeeFunctionID); // employee function
      if (onlyActiveEmployees) {
        stmt.setDate(idx++, cDate);
        stmt.setDate(idx++, cDate);
      }
      Employee e = null;

      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        e = new Employee(rs.getLong(idx++));
        // The plant set below replaces whatever plant the employee had, using this row's joined
        // plant columns.
        this.genericLoadInfo(e);

        e.setPlant(new Plant(rs.getLong(idx++)));
        e.getPlant().setCode(rs.getString(idx++));
        e.getPlant().setName(rs.getString(idx++));

        // The list is created only when the first row arrives, so a function with no matching
        // employees yields null rather than an empty list.
        if (all == null) {
          all = new ArrayList();
        }
        all.add(e);
      }

    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }

}
