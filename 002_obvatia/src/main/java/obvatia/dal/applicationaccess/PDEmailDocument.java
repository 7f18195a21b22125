/*
 * Reads and writes rows of the EMAILDOCUMENT table as EmailDocument objects. The constructor hands
 * the SQL texts built by the static getSQL helpers to the inherited CREATE, STORE, REMOVE, LOAD
 * and LOCK_AND_GET_UPD_INFO fields. loadInfo and createOrStore then bind and read values in
 * exactly the column order of those texts, so a column change must be made in the SQL and in every
 * index sequence together. getCollection lists rows filtered by a SelectionCriteria, and
 * getProcessDataCollection fetches a plant's documents that are ready to send, together with their
 * document type and customer data.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmailDocument extends PersistenceDelegate implements IPDEmailDocument {

  public PDEmailDocument() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Appends the criteria's condition to the select, which ends in "where 0=0" so any condition can
   * be joined with " AND ". Variables are bound only when getSQLWhere returned a condition, which
   * keeps the bound values matched to its placeholders. Columns 1 to 15 are read in the order of
   * getSQLSelectAll. Errors go to ExceptionHandlerServer.handle, and the result set and statement
   * are closed in the finally block either way.
   */
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement, sqlWhere;

      sqlStatement = PDEmailDocument.getSQLSelectAll();
      sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null)
        doBindVariables(stmt, sc);

      rs = stmt.executeQuery();

      // The fetch size only sets the starting capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int index = 1;
        long id = rs.getLong(index++);
        EmailDocument emailDocument = new EmailDocument(id);

        long plantID = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing plant apart from
        // plant ID 0; the email setting, attachment and customer link below use the same check.
        if (rs.wasNull())
          emailDocument.setPlant(null);
        else
          emailDocument.setPlant(new Plant(plantID));
        emailDocument.setToAddress(rs.getString(index++));
        emailDocument.setCcAddress(rs.getString(index++));
        emailDocument.setBccAddress(rs.getString(index++));
        emailDocument.setFromAddress(rs.getString(index++));
        emailDocument.setStatus(rs.getInt(index++));
        long emailSettingID = rs.getLong(index++);
        if (rs.wasNull())
          emailDocument.setEmailSetting(null);
        else
          emailDocument.setEmailSetting(new EmailSetting(emailSettingID));
        emailDocument.setSubject(rs.getString(index++));
        Blob attachment = rs.getBlob(index++);
        if (rs.wasNull())
          emailDocument.setAttachment(null);
        else
          emailDocument.setAttachment(attachment);
        emailDocument.setBody(rs.getString(index++));
        emailDocument.setSource(rs.getString(index++));
        long customerLinkID = rs.getLong(index++);
        if (rs.wasNull())
          emailDocument.setCustomerLink(null);
        else
          emailDocument.setCustomerLink(new CustomerLink(customerLinkID));
        emailDocument.setSystemUserID(rs.getLong(index++));
        emailDocument.setTimestamp(rs.getTimestamp(index++));

        al.add(emailDocument);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  /**
   * Fills an existing EmailDocument from the single-row LOAD select, binding the object's own ID
   * as its only parameter. If no row comes back, it raises an SQLException carrying NO_DATA_FOUND.
   */
  public void loadInfo(PreparedStatement stmt, PersistentObject po) throws Exception {
    ResultSet rs;
    int index = 1;

    EmailDocument emailDocument = (EmailDocument) po;
    stmt.setLong(1, emailDocument.getID());

    rs = stmt.executeQuery();
    if (!rs.next())
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

    // Column 1 is the ID the object already holds, so reading starts at column 2 (PLANT_ID) and
    // runs through TIMESTAMP at 15.
    index = 2;
    long plantID = rs.getLong(index++);
    if (rs.wasNull())
      emailDocument.setPlant(null);
    else
      emailDocument.setPlant(new Plant(plantID));
    emailDocument.setToAddress(rs.getString(index++));
    emailDocument.setCcAddress(rs.getString(index++));
    emailDocument.setBccAddress(rs.getString(index++));
    emailDocument.setFromAddress(rs.getString(index++));
    emailDocument.setStatus(rs.getInt(index++));
    long emailSettingID = rs.getLong(index++);
    if (rs.wasNull())
      emailDocument.setEmailSetting(null);
    else
      emailDocument.setEmailSetting(new EmailSetting(emailSettingID));
    emailDocument.setSubject(rs.getString(index++));
    Blob attachment = rs.getBlob(index++);
    if (rs.wasNull())
      emailDocument.setAttachment(null);
    else
      emailDocument.setAttachment(attachment);
    emailDocument.setBody(rs.getString(index++));
    emailDocument.setSource(rs.getString(index++));
    long customerLinkID = rs.getLong(index++);
    if (rs.wasNull())
      emailDocument.setCustomerLink(null);
    else
      emailDocument.setCustomerLink(new CustomerLink(customerLinkID));
    emailDocument.setSystemUserID(rs.getLong(index++));
    emailDocument.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * Only casts the object and loads no dependent data; an argument that is not an EmailDocument
   * fails with ClassCastException.
   */
  public void loadDetails(PersistentObject po) throws ServerArchipelException {
    EmailDocument emailDocument = (EmailDocument) po;
  }

  /**
   * Shared body of create and store, which bind the same fourteen data values to either the insert
   * or the update text. For create the ID goes first, so the insert gets the ID at 1, PLANT_ID at
   * 2 and TIMESTAMP at 15. For store there is no leading ID, so PLANT_ID is 1, TIMESTAMP is 14 and
   * the ID lands at 15 for the where clause. Returns the new ID on create and the object's
   * existing ID on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
      throws Exception {
    long id = 0;
    int index = 1;
    EmailDocument emailDocument = (EmailDocument) po;

    // ID des EmailDocuments bereitstellen
    if (createOperation) {
      // The new key is fetched before the insert and written back into the object, so the caller
      // sees the ID the row was stored under.
      id = getTableNextID(Transaction.getConnection(), "EMAILDOCUMENT");
      emailDocument.setID(id);
      stmt.setLong(index++, id);
    } else
      id = emailDocument.getID();
    // Both branches bind the nullable reference at the same index, so the index is advanced on a
    // separate line afterwards.
    if (emailDocument.getPlant() == null)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, emailDocument.getPlant().getID());
    index++;
    stmt.setString(index++, emailDocument.getToAddress());
    stmt.setString(index++, emailDocument.getCcAddress());
    stmt.setString(index++, emailDocument.getBccAddress());
    stmt.setString(index++, emailDocument.getFromAddress());
    stmt.setInt(index++, emailDocument.getStatus());
    if (emailDocument.getEmailSetting() == null)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, emailDocument.getEmailSetting().getID());
    index++;
    stmt.setString(index++, emailDocument.getSubject());
    if (emailDocument.getAttachment() == null)
      stmt.setNull(index, Types.BLOB);
    else
      stmt.setBlob(index, emailDocument.getAttachment());
    index++;
    stmt.setString(index++, emailDocument.getBody());
    stmt.setString(index++, emailDocument.getSource());
    if (emailDocument.getCustomerLink() == null)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, emailDocument.getCustomerLink().getID());
    index++;
    // The writing user comes from the sysUserID argument and the timestamp from the current clock,
    // not from the object, so the stored audit values describe this write.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

    if (!createOperation)
      stmt.setLong(index++, po.getID());

    int rows = stmt.executeUpdate();
    // An update that matches no row is reported as NO_DATA_FOUND; the insert's row count is not
    // checked.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

    return id;
  }

  public long create(PreparedStatement stmt, PersistentObject po, long sysUserID) throws Exception {
    return this.createOrStore(stmt, po, sysUserID, true);
  }

  public void store(PreparedStatement stmt, PersistentObject po, long sysUserID) throws Exception {
    this.createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Ends with the always-true "0=0" so getCollection can append a filter with " AND ".
   */
  private static String getSQLSelectAll() {
    return "select EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, CCADDRESS, BCCADDRESS, FROMADDRESS, STATUS, EMAILSETTING_ID, SUBJECT, ATTACHMENT, BODY, SOURCE, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
        + "from EMAILDOCUMENT "
        + "where 0=0";
  }

  private static String getSQLSelectOneRecord() {
    return
       "select EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, CCADDRESS, BCCADDRESS, FROMADDRESS, STATUS, EMAILSETTING_ID, SUBJECT, ATTACHMENT, BODY, SOURCE, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
     + "from EMAILDOCUMENT "
     + "where EMAILDOCUMENT_ID = ?";
  }

  private static String getSQLInsert() {
    return
       "insert into EMAILDOCUMENT "
     + "(EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, CCADDRESS, BCCADDRESS, FROMADDRESS, STATUS, EMAILSETTING_ID, SUBJECT, ATTACHMENT, BODY, SOURCE, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP ) "
     + "values ( " + PersistenceDelegate.getParams(15) + " )";
  }

  private static String getSQLUpdate() {
    return
       "update EMAILDOCUMENT "
     + "set "
     + "PLANT_ID = ?, TOADDRESS = ?, CCADDRESS = ?, BCCADDRESS = ?, FROMADDRESS = ?, STATUS = ?, EMAILSETTING_ID = ?, SUBJECT = ?, ATTACHMENT = ?, BODY = ?, SOURCE = ?, CUSTOMER_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
     + "where EMAILDOCUMENT_ID = ? ";
  }

  private static String getSQLDelete() {
    return
       "delete from EMAILDOCUMENT "
     + "where EMAILDOCUMENT_ID = ? ";
  }

  /**
   * Locks the row with "for update" and returns the user and timestamp that createOrStore last
   * wrote.
   */
  private static String getLockAndGetUpdateInfo() {
    return
       "select SYSTEMUSER_ID, TIMESTAMP "
     + "from EMAILDOCUMENT "
     + "where EMAILDOCUMENT_ID = ? "
     + "for update ";
  }

  /**
   * Maps only PLANT_ID and STATUS; any other name, including a differently cased one, raises
   * IllegalArgumentException.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("PLANT_ID"))
      return "PLANT_ID";
    if (property.equals("STATUS"))
      return "STATUS";
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Returns the plant's documents whose status is STATUS_READYTOSEND, as one partly filled
   * EmailDocument per row. The inner join on EMAILSETTING leaves out documents without a matching
   * setting, while the left join on CUSTOMER_LINK keeps documents that have no customer link.
   */
  @Override
  public List<EmailDocument> getProcessDataCollection(long plantID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<EmailDocument> resultCollection = new ArrayList<>();

    try {
      String sqlStatement = "select ed.EMAILDOCUMENT_ID, " +
                            "\t\t\t\tes.DOCUMENTTYPE, " +
                            "\t\t\t\tcl.CUSTOMERNUMBER, " +
                            "       cl.NAME, " +
                            "       ed.FROMADDRESS, " +
                            "       ed.TOADDRESS, " +
                            "       ed.SUBJECT, " +
                            "       ed.BODY, " +
                            "       ed.STATUS " +
                            "from\t  EMAILDOCUMENT ed left join CUSTOMER_LINK cl on cl.CUSTOMER_LINK_ID = ed.CUSTOMER_LINK_ID " +
                            "join\t\tEMAILSETTING es on es.EMAILSETTING_ID = ed.EMAILSETTING_ID " +
                            "where\ted.PLANT_ID = ? " +
                            "and\t\ted.STATUS = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setInt(2, EmailDocument.STATUS_READYTOSEND);

      rs = stmt.executeQuery();

      int idx = 0;
      while (rs.next()) {
        idx = 1;
        EmailDocument ed = new EmailDocument(rs.getLong(idx++));

        // The setting and customer link are new objects without IDs that carry only the document
        // type, customer number and name; with no linked customer, the number reads as 0 and the
        // name as null.
        ed.setEmailSetting(new EmailSetting());
        ed.getEmailSetting().setDocumentType(rs.getInt(idx++));

        ed.setCustomerLink(new CustomerLink());
        ed.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
        ed.getCustomerLink().setName(rs.getString(idx++));

        ed.setFromAddress(rs.getString(idx++));
        ed.setToAddress(rs.getString(idx++));
        ed.setSubject(rs.getString(idx++));
        ed.setBody(rs.getString(idx++));
        ed.setStatus(rs.getInt(idx++));

        resultCollection.add(ed);
      }

    } catch (SQLException e) {
      // Only SQLException reaches this handler; other exceptions propagate after the finally block
      // has closed the result set and statement.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return resultCollection;
  }

}
