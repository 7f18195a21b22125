/*
 * Maps ContractComponentBilling objects to and from the CONTRACTCOMPONENTBILLING table, one row
 * per CONTRACT_ID. The constructor passes the SQL texts to the PersistenceDelegate base fields.
 * loadInfo, create and store work on a prepared statement handed to them, while getCollection
 * prepares its own query on the Transaction connection, extended by criteria WHERE text. Reads and
 * writes share one fixed order of fifteen columns, with flags held as "Y"/"N" strings and the
 * invoice and statement frequencies held as InvoiceFrequency IDs. Each write records the passed
 * system user and the current time.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.ContractComponentBilling;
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
 * ContractComponentBilling DAO
 */

@Repository
public final class PDContractComponentBilling extends PersistenceDelegate<ContractComponentBilling> implements IPDContractComponentBilling {

  /**
   * Builds every SQL text once per instance. The column orders of the select, insert and update
   * set the index order used when reading and binding.
   */
  public PDContractComponentBilling() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Returns one new object per matching row in result order, and a NULL STATEMENTFREQUENCY_ID
   * becomes a null frequency. Failures while querying or mapping go to
   * ExceptionHandlerServer.handle.
   */
  public ArrayList<ContractComponentBilling> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContractComponentBilling> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      final String sqlWhere = super.getSQLWhere(sc);
      if (sqlWhere != null) {
        // The fixed " where 0=0" in the base select lets criteria be joined with " AND ".
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        super.doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<ContractComponentBilling>(rs.getFetchSize());
      while (rs.next()) {
        int index = 1;
        // Indices follow the select list: CONTRACT_ID at 1, INVOICEFREQUENCY_ID at 2,
        // STATEMENTFREQUENCY_ID at 5, SYSTEMUSER_ID at 10, TIMESTAMP at 11, and so on through
        // POREQUIRED at 15.
        final ContractComponentBilling contractComponentBilling = new ContractComponentBilling(rs.getLong(index++));
        // There is no NULL check here, because getLong returns 0 for a NULL column. A row with a
        // NULL INVOICEFREQUENCY_ID therefore yields an InvoiceFrequency with ID 0.
        contractComponentBilling.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
        contractComponentBilling.setMinInvoiceAmount(rs.getDouble(index++));
        contractComponentBilling.setSendStatement(rs.getInt(index++));
        final long statementFrequencyID = rs.getLong(index++);
        // wasNull is needed because getLong reports a NULL column as 0, which alone could not be
        // told apart from an ID of 0.
        if (rs.wasNull()) {
          contractComponentBilling.setStatementFrequency(null);
        }
        else {
          contractComponentBilling.setStatementFrequency(new InvoiceFrequency(statementFrequencyID));
        }
        contractComponentBilling.setSendStatementByFax("Y".equals(rs.getString(index++)));
        contractComponentBilling.setSendStatementByEmail("Y".equals(rs.getString(index++)));
        contractComponentBilling.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
        contractComponentBilling.setStatementPerCustomer("Y".equals(rs.getString(index++)));
        contractComponentBilling.setSystemUserID(rs.getLong(index++));
        contractComponentBilling.setTimestamp(rs.getTimestamp(index++));
        contractComponentBilling.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
        contractComponentBilling.setChargeLossForPoolItems(rs.getInt(index++));
        // getInt returns 0 for NULL, so the NULL that createOrStore writes for non-positive values
        // reads back here as 0.
        contractComponentBilling.setChargeLossForUniquePoolDays(rs.getInt(index++));
        contractComponentBilling.setPoRequired(rs.getInt(index++));
        al.add(contractComponentBilling);
      }
    }
    catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // Closing has its own try block, so a failure during close also goes to the handler.
      try {
        DbUtils.close(rs, stmt);
      }
      catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }


  /**
   * Binds obj's ID as the only parameter and throws an SQLException with NO_DATA_FOUND when no row
   * exists. Otherwise it overwrites every field of obj, including its ID, from columns 1 to 15 in
   * select order.
   */
  public void loadInfo(final PreparedStatement stmt, final ContractComponentBilling obj) throws Exception {
    ResultSet rs = null;
    try {
      stmt.setLong(1, obj.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      int index = 1;
      obj.setID(rs.getLong(index++));
      obj.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
      obj.setMinInvoiceAmount(rs.getDouble(index++));
      obj.setSendStatement(rs.getInt(index++));
      final long statementFrequencyID = rs.getLong(index++);
      if (rs.wasNull()) {
        obj.setStatementFrequency(null);
      }
      else {
        obj.setStatementFrequency(new InvoiceFrequency(statementFrequencyID));
      }
      obj.setSendStatementByFax("Y".equals(rs.getString(index++)));
      obj.setSendStatementByEmail("Y".equals(rs.getString(index++)));
      obj.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
      obj.setStatementPerCustomer("Y".equals(rs.getString(index++)));
      obj.setSystemUserID(rs.getLong(index++));
      obj.setTimestamp(rs.getTimestamp(index++));
      obj.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
      obj.setChargeLossForPoolItems(rs.getInt(index++));
      obj.setChargeLossForUniquePoolDays(rs.getInt(index++));
      obj.setPoRequired(rs.getInt(index++));
    }
    finally {
      DbUtils.close(rs);
    }
  }

  public void loadDetails(final ContractComponentBilling obj) throws ServerArchipelException {
  }

  /**
   * Casts po to ContractComponentBilling, so any other PersistentObject fails with
   * ClassCastException. On create, CONTRACT_ID takes parameter 1 and the remaining fourteen values
   * take 2 to 15. On update, the fourteen SET values take 1 to 14 and CONTRACT_ID takes 15 for the
   * WHERE clause. Returns the object's ID.
   */
  public long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID, final boolean createOperation) throws Exception {
    int index = 1;
    final ContractComponentBilling contractComponentBilling = (ContractComponentBilling) po;
    if (createOperation) {
      stmt.setLong(index++, contractComponentBilling.getID());
    }
    // A missing frequency is written as SQL NULL instead of being dereferenced.
    if (contractComponentBilling.getInvoiceFrequency() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, contractComponentBilling.getInvoiceFrequency().getID());
    }
    stmt.setDouble(index++, contractComponentBilling.getMinInvoiceAmount());
    stmt.setInt(index++, contractComponentBilling.getSendStatement());
    if (contractComponentBilling.getStatementFrequency() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, contractComponentBilling.getStatementFrequency().getID());
    }
    stmt.setString(index++, contractComponentBilling.isSendStatementByFax() ? "Y" : "N");
    stmt.setString(index++, contractComponentBilling.isSendStatementByEmail() ? "Y" : "N");
    stmt.setString(index++, contractComponentBilling.isAttachInvoiceCopies() ? "Y" : "N");
    stmt.setString(index++, contractComponentBilling.isStatementPerCustomer() ? "Y" : "N");
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current time, not the object's own timestamp.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmt.setString(index++, contractComponentBilling.isSplitInvoicesPerActivity() ? "Y" : "N");
    stmt.setInt(index++, contractComponentBilling.getChargeLossForPoolItems());
    // Only positive day counts are stored; 0 or a negative value such as -3 is written as NULL.
    if (contractComponentBilling.getChargeLossForUniquePoolDays() > 0) {
      stmt.setInt(index++, contractComponentBilling.getChargeLossForUniquePoolDays());
    }
    else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    stmt.setInt(index++, contractComponentBilling.getPoRequired());
    if (!createOperation) {
      stmt.setLong(index++, contractComponentBilling.getID());
    }
    final int rows = stmt.executeUpdate();
    // On update, zero affected rows means no row has this CONTRACT_ID, which is reported as
    // NO_DATA_FOUND. Inserts are not checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return contractComponentBilling.getID();
  }

  public long create(final PreparedStatement stmt, final ContractComponentBilling contractComponentBilling, final long sysUserID) throws Exception {
    return createOrStore(stmt, contractComponentBilling, sysUserID, true);
  }

  public void store(final PreparedStatement stmt, final ContractComponentBilling contractComponentBilling, final long sysUserID) throws Exception {
    createOrStore(stmt, contractComponentBilling, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    return " select CONTRACT_ID, INVOICEFREQUENCY_ID, MINIMUMINVOICEAMOUNT, SENDSTATEMENT, STATEMENTFREQUENCY_ID, SENDSTATEMENTBYFAX, SENDSTATEMENTBYEMAIL, ATTACHINVOICECOPIES, STATEMENTPERCUSTOMER, SYSTEMUSER_ID, TIMESTAMP, "
            + " SPLITINVOICESPERACTIVITY, CHARGELOSSFORPOOLITEMS, CHARGELOSSFORUNIQUEPOOLDAYS, POREQUIRED "
            + " from CONTRACTCOMPONENTBILLING " +
                " where 0=0";
  }


  private static String getSQLSelectOneRecord() {
    return " select CONTRACT_ID, INVOICEFREQUENCY_ID, MINIMUMINVOICEAMOUNT, SENDSTATEMENT, STATEMENTFREQUENCY_ID, SENDSTATEMENTBYFAX, SENDSTATEMENTBYEMAIL, ATTACHINVOICECOPIES, STATEMENTPERCUSTOMER, SYSTEMUSER_ID, TIMESTAMP, "
            + " SPLITINVOICESPERACTIVITY, CHARGELOSSFORPOOLITEMS, CHARGELOSSFORUNIQUEPOOLDAYS, POREQUIRED "
            + " from CONTRACTCOMPONENTBILLING " +
            " where CONTRACT_ID = ? ";
  }

  /**
   * getParams(15) has to match the fifteen listed columns. The appended tab only separates the two
   * parts of the column list.
   */
  private static String getSQLInsert() {
    return new StringBuilder(" insert into CONTRACTCOMPONENTBILLING ")
            .append(" (CONTRACT_ID, INVOICEFREQUENCY_ID, MINIMUMINVOICEAMOUNT, SENDSTATEMENT, STATEMENTFREQUENCY_ID, SENDSTATEMENTBYFAX, SENDSTATEMENTBYEMAIL, ATTACHINVOICECOPIES, STATEMENTPERCUSTOMER, SYSTEMUSER_ID, TIMESTAMP, ")
            .append('\t').append("SPLITINVOICESPERACTIVITY, CHARGELOSSFORPOOLITEMS, CHARGELOSSFORUNIQUEPOOLDAYS, POREQUIRED) ")
            .append(" values ( ").append(getParams(15)).append(" )")
            .toString();
  }

  /**
   * The SET order matches the createOrStore bindings once CONTRACT_ID is left out, since
   * CONTRACT_ID comes last for the WHERE clause.
   */
  private static String getSQLUpdate() {
    return " update CONTRACTCOMPONENTBILLING " +
            " set " +
            " INVOICEFREQUENCY_ID = ?, MINIMUMINVOICEAMOUNT = ?, SENDSTATEMENT = ?, STATEMENTFREQUENCY_ID = ?, SENDSTATEMENTBYFAX = ?, SENDSTATEMENTBYEMAIL = ?, ATTACHINVOICECOPIES = ?, STATEMENTPERCUSTOMER = ?, " +
            " SYSTEMUSER_ID = ?, TIMESTAMP = ?, SPLITINVOICESPERACTIVITY = ?, CHARGELOSSFORPOOLITEMS = ?, CHARGELOSSFORUNIQUEPOOLDAYS = ?, POREQUIRED = ? " +
            " where CONTRACT_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTCOMPONENTBILLING" +
            " where CONTRACT_ID = ? ";
  }

  /**
   * FOR UPDATE locks the row for the current transaction while reading its last writer and write
   * time.
   */
  private static String getLockAndGetUpdateInfo() {
    return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ? for update ";
  }

  /**
   * Only CONTRACT_ID and TYPE are accepted, each mapped to the same name, and the comparison is
   * case-sensitive. Any other name throws IllegalArgumentException, and a null name throws
   * NullPointerException from equals.
   */
  public String getDBColumnByProperty(String propertyName) {
    if (propertyName.equals("CONTRACT_ID")) {
      return "CONTRACT_ID";
    }
    else if (propertyName.equals("TYPE")) {
      return "TYPE";
    }
    else {
      throw new IllegalArgumentException("Wrong column property name : " + propertyName);
    }
  }

}
