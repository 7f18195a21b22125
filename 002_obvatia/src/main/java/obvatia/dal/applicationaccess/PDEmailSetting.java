/*
 * Reads and writes rows of the EMAILSETTING table as EmailSetting objects: per-plant sender and
 * recipient accounts, subject, body and delay for a document type. The constructor stores the
 * insert, update, select and delete texts in the inherited fields. loadInfo and createOrStore bind
 * and read values in the column order of those texts, so a column change must be made in all of
 * them together. getCollection lists settings that match a SelectionCriteria, and
 * existEmailSettingForDocType checks whether a plant already has a setting for a given document
 * type.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailSetting;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDEmailSetting extends PersistenceDelegate<EmailSetting> implements IPDEmailSetting {

  /**
   * Constructor
   */
  public PDEmailSetting() {
    // Twelve columns with the ID first; createOrStore binds values in this order.
    CREATE = "insert into EMAILSETTING (emailsetting_id, documenttype, fromaccount, "
           + "tocc, tobcc, subject, body, plant_id, systemuser_id, timestamp, toaccount, delay) values ("
           + PersistenceDelegate.getParams(12) + ")";

    // The eleven data columns come first, and the ID is the twelfth parameter, used in the where
    // clause.
    STORE = "update EMAILSETTING set documenttype = ?, fromaccount = ?, tocc = ?, tobcc = ?, "
          + " subject = ?, body = ?, plant_id = ?, systemuser_id = ?, timestamp = ?, toaccount = ?, delay = ? "
          + "  where emailsetting_id = ? ";

    LOAD = "select emailsetting_id, documenttype, fromaccount, tocc, tobcc, subject, body,"
         + " plant_id, systemuser_id, timestamp, toaccount, delay"
         + " from EMAILSETTING where emailsetting_id = ? ";

    REMOVE = "delete from EMAILSETTING where emailsetting_id = ? ";
  }

  /**
   * <code>getCollection</code> function
   *
   * @param sc an object of SelectionCriteria
   * @return an ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList<EmailSetting> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    // The select ends in "where 0=0" so a condition from getSQLWhere can be joined with " AND ",
    // and variables are bound only when that condition exists. Errors go to
    // ExceptionHandlerServer.handle, and DbUtils.close releases the result set and statement in
    // every case.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<EmailSetting> al = null;

    try {
      String sqlStatement, sqlWhere;

      sqlStatement = "select EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, TOCC, TOBCC, SUBJECT, BODY, "
                   + "PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, TOACCOUNT, DELAY "
                   + " from EMAILSETTING where 0=0 ";

      sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null)
        doBindVariables(stmt, sc);

      rs = stmt.executeQuery();

      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        int index = 1;
        long id = rs.getLong(index++);
        EmailSetting emailSetting = new EmailSetting(id);

        emailSetting.setDocumentType(rs.getInt(index++));
        emailSetting.setFromAccount(rs.getString(index++));
        emailSetting.setToCC(rs.getString(index++));
        emailSetting.setToBCC(rs.getString(index++));

        emailSetting.setSubject(rs.getString(index++));
        emailSetting.setBody(rs.getString(index++));

        // PLANT_ID is read without a wasNull check, so a NULL plant becomes a Plant with ID 0.
        emailSetting.setPlant(new Plant(rs.getLong(index++)));
        emailSetting.setSystemUserID(rs.getLong(index++));
        emailSetting.setTimestamp(rs.getTimestamp(index++));
        emailSetting.setToAccount(rs.getString(index++));
        emailSetting.setDelay(rs.getInt(index++));

        al.add(emailSetting);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * <code>loadInfo</code> function
   *
   * @param stmt an object of PreparedStatement
   * @param po an object of PersistentObject
   * @throws Exception
   */
  public void loadInfo(PreparedStatement stmt, EmailSetting po) throws Exception {
    // Binds the setting's own ID to the LOAD select and fills the remaining fields from columns 2
    // to 12. A missing row raises an SQLException with NO_DATA_FOUND, and the result set is closed
    // in the finally block.
    int index = 1;

    EmailSetting emailSetting = po;

    stmt.setLong(1, emailSetting.getID());
    index++;

    ResultSet rs = null;

    try {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

      index = 2;

      emailSetting.setDocumentType(rs.getInt(index++));
      emailSetting.setFromAccount(rs.getString(index++));
      emailSetting.setToCC(rs.getString(index++));
      emailSetting.setToBCC(rs.getString(index++));

      emailSetting.setSubject(rs.getString(index++));
      emailSetting.setBody(rs.getString(index++));

      emailSetting.setPlant(new Plant(rs.getLong(index++)));
      emailSetting.setSystemUserID(rs.getLong(index++));
      emailSetting.setTimestamp(rs.getTimestamp(index++));
      emailSetting.setToAccount(rs.getString(index++));
      emailSetting.setDelay(rs.getInt(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * <code>loadDetails</code> function
   *
   * @param po an object of PersistentObject
   * @throws ServerArchipelException
   */
  public void loadDetails(EmailSetting po) throws ServerArchipelException {
  }

  /**
   * <code>createOrStore</code> function
   *
   * @param stmt an object of PreparedStatement
   * @param po an object of PersistentObject
   * @param sysUserID the ID of the system user
   * @param createOperation a boolean value
   * @return a long value
   * @throws Exception
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
                            boolean createOperation) throws Exception {
    // For create the ID is bound first, which puts DOCUMENTTYPE at 2 and DELAY at 12. For store,
    // DOCUMENTTYPE is 1, DELAY is 11 and the ID is bound at 12 for the where clause. Returns the
    // new ID on create and 0 on store, since id is only assigned on create.
    long id = 0;
    int index = 1;
    EmailSetting emailSetting = (EmailSetting) po;

    if (createOperation) {
      // The new key is taken before the insert and set on the object, so the caller knows the ID
      // the row was stored under.
      id = getTableNextID(Transaction.getConnection(), "EMAILSETTING");
      stmt.setLong(index++, id);
      po.setID(id);
    }

    stmt.setInt(index++, emailSetting.getDocumentType());
    stmt.setString(index++, emailSetting.getFromAccount());
    stmt.setString(index++, emailSetting.getToCC());
    stmt.setString(index++, emailSetting.getToBCC());

    stmt.setString(index++, emailSetting.getSubject());
    stmt.setString(index++, emailSetting.getBody());

    // A plant is required: getPlant() is dereferenced without a null check, so a setting without a
    // plant fails with NullPointerException before the statement runs.
    stmt.setLong(index++, emailSetting.getPlant().getID());
    // The audit user and time come from the argument and the current clock, not from the object.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
    stmt.setString(index++, emailSetting.getToAccount());
    stmt.setInt(index++, emailSetting.getDelay());

    if (!createOperation)
      stmt.setLong(index++, po.getID());

    int rows = stmt.executeUpdate();
    // An update that matches no row is reported as NO_DATA_FOUND; the insert's row count is not
    // checked.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

    return id;
  }

  /**
   * <code>create</code> function
   *
   * @param stmt an object of PreparedStatement
   * @param po an object of PersistentObject
   * @param sysUserID the ID of the system user
   * @return a long value
   * @throws Exception
   */
  public long create(PreparedStatement stmt, EmailSetting po, long sysUserID) throws Exception {
    return this.createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * <code>store</code> function
   *
   * @param stmt an object of PreparedStatement
   * @param po an object of PersistentObject
   * @param sysUserID the ID of the system user
   * @throws Exception
   */
  public void store(PreparedStatement stmt, EmailSetting po, long sysUserID) throws Exception {
    this.createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * <code>getDBColumnByProperty</code> function
   *
   * @param property a String value
   * @return a String value
   */
  public String getDBColumnByProperty(String property) {
    // PLANT_ID is matched as the column name itself, while the other entries take camel-case
    // property names. Any unknown name raises IllegalArgumentException.
    if (property.equals("PLANT_ID"))
      return "PLANT_ID";
    if (property.equals("documentType"))
      return "DOCUMENTTYPE";
    if (property.equals("fromAccount"))
      return "FROMACCOUNT";
    if (property.equals("toCC"))
      return "TOCC";
    if (property.equals("toBCC"))
      return "TOBCC";
    if (property.equals("subject"))
      return "SUBJECT";
    if (property.equals("body"))
      return "BODY";
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Returns true when the query yields at least one row for the plant and document type; the
   * selected values themselves are never read. If ExceptionHandlerServer.handle returns instead of
   * throwing, the result stays false.
   */
  @Override
  public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean existsES = false;

    try {
      String sqlStatement = "select 1\n"
              + "  from emailsetting es\n"
              + " where es.plant_id = ?\n"
              + "   and es.documenttype = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setInt(2, docType);

      rs = stmt.executeQuery();

      // Only the first row is checked, so duplicate settings for the same type still give true.
      if (rs.next()) {
        existsES = true;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return existsES;
  }

}
