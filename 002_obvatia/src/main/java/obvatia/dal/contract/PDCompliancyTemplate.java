/*
 * Reads and writes compliancy templates, each with an ID, code, description, audit user and
 * timestamp, in the COMPLIANCYTEMPLATE table. The constructor fills the inherited CREATE, STORE,
 * REMOVE, LOAD and LOCK_AND_GET_UPD_INFO SQL fields, and the methods that receive a
 * PreparedStatement bind in the placeholder order of those strings. getCollection builds its own
 * query on the Transaction connection, narrowed by optional SelectionCriteria. create and store
 * both delegate to createOrStore, whose bind positions differ because the ID comes first in the
 * insert but last in the update.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.CompliancyTemplate;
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

@Repository
public final class PDCompliancyTemplate extends PersistenceDelegate<CompliancyTemplate> implements
    IPDCompliancyTemplate {

  public PDCompliancyTemplate() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @Override
  public ArrayList<CompliancyTemplate> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<CompliancyTemplate> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      // A null result from getSQLWhere means no filter: nothing is appended and no variables are
      // bound.
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder().append(" AND ").append(sqlWhere).toString());
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      
      rs = stmt.executeQuery();
      // The fetch size is only a driver hint used as the initial capacity; the list grows with the
      // rows actually read.
      al = new ArrayList<CompliancyTemplate>(rs.getFetchSize());
      while (rs.next()) {
        int index = 1;
        long id = rs.getLong((index++));
        CompliancyTemplate compliancytemplate = new CompliancyTemplate(id);
        compliancytemplate.setCode(rs.getString((index++)));
        compliancytemplate.setDescription(rs.getString((index++)));
        compliancytemplate.setSystemUserID(rs.getLong((index++)));
        compliancytemplate.setTimestamp(rs.getTimestamp((index++)));
        al.add(compliancytemplate);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closing has its own try so that a close failure also goes to the handler instead of
      // escaping the finally block.
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  @Override
  public void loadInfo(final PreparedStatement stmt, final CompliancyTemplate compliancyTemplate) throws Exception {
    int index = 1;
    ResultSet rs = null;

    try {
      stmt.setLong((index++), compliancyTemplate.getID());

      rs = stmt.executeQuery();
      // A missing row raises an SQLException with NO_DATA_FOUND as its vendor code, rather than
      // leaving the template unfilled.
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // column 1 is the ID, so reading continues at the second column
      compliancyTemplate.setCode(rs.getString((index++)));
      compliancyTemplate.setDescription(rs.getString((index++)));
      compliancyTemplate.setSystemUserID(rs.getLong((index++)));
      compliancyTemplate.setTimestamp(rs.getTimestamp((index++)));

    } finally {
      // Only the result set is closed here; the statement was passed in and stays open for the
      // caller.
      DbUtils.close(rs);
    }
  }

  @Override
  public void loadDetails(final CompliancyTemplate compliancyTemplate) throws ServerArchipelException {
    
  }

  public long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID, final boolean createOperation)
      throws Exception {
    long id = 0;
    int index = 1;
    CompliancyTemplate compliancytemplate = (CompliancyTemplate) po;
    if (createOperation) {
      try {
        // On create a fresh ID is taken for the table and written into the object before binding,
        // so the caller's object carries the new key.
        id = getTableNextID(Transaction.getConnection(), "COMPLIANCYTEMPLATE");
      } catch (Exception ex) {
        // Any failure while getting the ID is turned into an SQLException with a localized
        // message.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      compliancytemplate.setID(id);
      stmt.setLong((index++), compliancytemplate.getID());
    }
    // These shared binds land at positions 2 to 5 on create, after the ID, and at positions 1 to 4
    // on store, matching the insert and update column orders.
    stmt.setString((index++), compliancytemplate.getCode());
    stmt.setString((index++), compliancytemplate.getDescription());
    stmt.setLong((index++), sysUserID);
    stmt.setTimestamp((index++), new Timestamp(System.currentTimeMillis()));

    if (!createOperation)
    {
      // On store the ID binds last, at position 5, to the update's WHERE placeholder.
      stmt.setLong((index++), po.getID());
    }

    int rows = stmt.executeUpdate();
    // Only updates check the row count: zero rows means no template with that ID exists.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    // Store returns 0 here, because id is assigned only on the create path.
    return id;
  }

  @Override
  public long create(final PreparedStatement stmt, final CompliancyTemplate compliancyTemplate, final long sysUserID) throws Exception {
    return createOrStore(stmt, compliancyTemplate, sysUserID, true);
  }

  @Override
  public void store(final PreparedStatement stmt, final CompliancyTemplate compliancyTemplate, final long sysUserID) throws Exception {
    createOrStore(stmt, compliancyTemplate, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    // The always-true 0=0 lets getCollection attach any criteria with a plain " AND ".
    return " select COMPLIANCYTEMPLATE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " + " from COMPLIANCYTEMPLATE " + " where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return " select COMPLIANCYTEMPLATE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " + " from COMPLIANCYTEMPLATE "
        + " where COMPLIANCYTEMPLATE_ID = ? ";
  }

  private static String getSQLInsert() {
    return new StringBuilder()
        .append(" insert into COMPLIANCYTEMPLATE "
            + " (COMPLIANCYTEMPLATE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) "
            + " values ( ").append(getParams(5)).append(" )").toString();
  }

  private static String getSQLUpdate() {
    return " update COMPLIANCYTEMPLATE " + " set  CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where COMPLIANCYTEMPLATE_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from COMPLIANCYTEMPLATE where COMPLIANCYTEMPLATE_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    // FOR UPDATE locks the selected row until the transaction ends while returning its audit user
    // and timestamp.
    return " select SYSTEMUSER_ID, TIMESTAMP from COMPLIANCYTEMPLATE where COMPLIANCYTEMPLATE_ID = ? for update ";
  }
}
