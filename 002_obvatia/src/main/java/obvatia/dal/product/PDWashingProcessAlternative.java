/*
 * Stores and reads rows of WASHINGPROCESSALTERNATIVE, each linking a parent washing process to one
 * alternative washing process. The constructor gives the PDPOChild base the insert, update and
 * delete texts, and sets the row-lock query. create and store both go through createOrStore, which
 * binds values onto a statement passed in, in the column order of the insert or update text built
 * here. loadAll joins WASHINGPROCESS to add the alternative's code and description in the
 * session's current language, while load fills an existing object by its ID. Every database method
 * takes its connection from Transaction.getConnection() and sends exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWashingProcessAlternative extends PDPOChild<WashingProcessAlternative> implements IPDWashingProcessAlternative {

  public PDWashingProcessAlternative() {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    // The lock query is assigned to the inherited field after super() runs; its one parameter is
    // the row ID.
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /* @return ArrayList of objects
  * @param parentID identifier of parent object
  * @throws ServerArchipelException if any problem
  * Retrieves all objects of given parent
  */
  @Override
  public  ArrayList<WashingProcessAlternative> loadAll(long parentID)
      throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<WashingProcessAlternative> al = null;

    try {
      // The join matches WP on the alternative column, so the code and description belong to the
      // alternative process, not the parent. Inner-join semantics drop any row whose alternative
      // has no WASHINGPROCESS row.
      String loadAll = new StringBuilder(" select WPA.WASHINGPROCESSALTERNATIVE_ID, WPA.WASHINGPROCESS_ID, WPA.ALTERNATIVEWASHINGPROCESS_ID, WPA.SYSTEMUSER_ID, WPA.TIMESTAMP , WP.CODE,  ")
          .append(PDPOChild.getCFsDescriptionSubSelect("WP.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID())))
          .append(" DESCRIPTION ")
          .append(" from WASHINGPROCESSALTERNATIVE WPA,  WASHINGPROCESS WP")
          .append(" where WPA.WASHINGPROCESS_ID = ?")
          .append("AND  WP.WASHINGPROCESS_ID = WPA.ALTERNATIVEWASHINGPROCESS_ID").toString();

      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<WashingProcessAlternative>();

      while (rs.next()) {
        // Columns are read in select-list order through a running counter: 1 row ID, 2 washing
        // process, 3 alternative, 4 system user, 5 timestamp, 6 code, 7 description.
        int index = 1;
        WashingProcessAlternative washingprocessalternative = new WashingProcessAlternative(rs.getLong(index++));
        if (rs.wasNull()) {
          washingprocessalternative.setWashingProcess (null);
          washingprocessalternative.setAlternativeWashingProcess (null);
        } else {
          washingprocessalternative.setWashingProcess(new WashingProcess(rs.getLong(index++)));
          washingprocessalternative.setAlternativeWashingProcess(new WashingProcess(rs.getLong(index++)));
        }
        washingprocessalternative.setSystemUserID(rs.getLong(index++));
        washingprocessalternative.setTimestamp(rs.getTimestamp(index++));


        //Additional Properties for virtual  objects
        washingprocessalternative.getAlternativeWashingProcess().setCode(rs.getString(index++));
        // The description is stored under the same session language whose ID was passed to the
        // description subselect.
        washingprocessalternative.getAlternativeWashingProcess().setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(index++));

        al.add(washingprocessalternative);
      }

      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // If handle returns normally, the caller gets null when the failure came before the list was
      // created, or else the rows read so far.
      return al;
    } finally {
      // Close failures also go to the handler, so they do not replace the result already returned.
      try {
        DbUtils.close(rs);
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }

    }
  }

  /* @return void
  * @param WashingProcessAlternative washingprocessalternative
  * @throws ServerArchipelException if any problem
  * loads all fields of the record.
  * The method has to fill the parameter object, i.e. no another constructor should be called
  */
  @Override
  public void load(WashingProcessAlternative washingprocessalternative)
      throws ServerArchipelException {
    int index = 1;
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      // After this bind the counter is 2, so reading starts at column 2 (WASHINGPROCESS_ID).
      // Column 1 is skipped because the object already holds its ID.
      stmt.setLong(index++, washingprocessalternative.getID());

      rs = stmt.executeQuery();
      // A missing row becomes an SQLException carrying the NO_DATA_FOUND code, which the catch
      // below passes to the handler.
      if (!rs.next()) {
        //No data found
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      long washingProcessID = rs.getLong(index++);
      // wasNull is needed because getLong returns 0 for SQL NULL, and that 0 would otherwise
      // become a process with ID 0.
      if (rs.wasNull()) {
        washingprocessalternative.setWashingProcess(null);
      }
      else {
        washingprocessalternative.setWashingProcess(new WashingProcess(washingProcessID));
      }
      long alternativeWashingProcessID = rs.getLong(index++);
      if (rs.wasNull()) {
        washingprocessalternative.setAlternativeWashingProcess(null);
      }
      else {
        washingprocessalternative.setAlternativeWashingProcess(new WashingProcess(alternativeWashingProcessID));
      }
      washingprocessalternative.setSystemUserID(rs.getLong(index++));
      washingprocessalternative.setTimestamp(rs.getTimestamp(index++));

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /* @return long new identifier on create, 0 otherwise

   * @param stmt prepared statement
   * @param parentID identifier of parent object
   * @param sysUserID system user identifier
   * @param createOperation true for create

   * @throws SQLException
   * Method contains common parts od create/store logic
   */
  public long createOrStore(PreparedStatement stmt, long parentID, WashingProcessAlternative washingprocessalternative, long sysUserID, boolean createOperation)
        throws SQLException {

    // id stays 0 for updates, and that 0 is what store receives back.
    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        // Any failure to get the next table ID is turned into an SQLException with a localized
        // message, so callers deal with a single exception type.
        id = getTableNextID(Transaction.getConnection(), "WASHINGPROCESSALTERNATIVE");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // The new ID is written into the object as well as into the statement, so the caller's
      // object matches the inserted row.
      washingprocessalternative.setID(id);
      stmt.setLong(1, washingprocessalternative.getID());
      // On create, parameter 1 is the ID, so the data columns start at 2. On update they start at
      // 1, matching the SET list.
      index++;
    }

    if (washingprocessalternative.getWashingProcess() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, washingprocessalternative.getWashingProcess().getID());
    }
    if (washingprocessalternative.getAlternativeWashingProcess() == null) {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, washingprocessalternative.getAlternativeWashingProcess().getID());
    }
    stmt.setLong(index++, sysUserID);
    // Each write stamps the current server time, whatever timestamp the object held.
    stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      // The update's WHERE binds as parameter 5 the row ID and as parameter 6 the washing process
      // ID. store therefore needs a non-null washing process, and a row only matches if its stored
      // parent equals that ID.
      stmt.setLong(index++, washingprocessalternative.getID());
      stmt.setLong(index++, washingprocessalternative.getWashingProcess().getID());
    }

    int rows = stmt.executeUpdate();
    // Zero updated rows means no row has that ID and parent, and this is reported as
    // NO_DATA_FOUND. The insert's row count is not checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }
  /* @return long new identifier

   * @param stmt prepared statement
   * @param parentID identifier of parent object
   * @param sysUserID system user identifier
   * @throws SQLException
   * Inserts objects to the database.
   */
  @Override
  public long create(PreparedStatement stmt, long parentID, WashingProcessAlternative washingprocessalternative,
      long sysUserID) throws SQLException {

    // Returns the ID generated in createOrStore.
    return createOrStore (stmt, parentID, washingprocessalternative, sysUserID, true);
  }

  /* @return void

   * @param stmt prepared statement
   * @param parentID identifier of parent object
   * @param sysUserID system user identifier
   * @throws SQLException
   * Executes updates against the database.
   */
  @Override
  public void store(PreparedStatement stmt, long parentID, WashingProcessAlternative washingprocessalternative,
      long sysUserID) throws SQLException {

    // The 0 returned for an update is ignored.
    createOrStore (stmt, parentID, washingprocessalternative, sysUserID, false);
   }

  /* @return long parentID
   * @param po persistent object
   *
   * finds parent identifier from input object
   */
  @Override
  public long getParentID(PersistentObject po) {
    WashingProcessAlternative washingprocessalternative = (WashingProcessAlternative) po;

    // The parent is the washing process, so this requires getWashingProcess() to be non-null.
    return washingprocessalternative.getWashingProcess().getID();
  }

  /* @return String
   * @param po persistent object
   *
   * finds in detail information for error messages
   */
  @Override
  public String getErrorMessage(PersistentObject po) {
    WashingProcessAlternative washingprocessalternative = (WashingProcessAlternative) po;

    return washingprocessalternative.toString();
  }

  /* @return String

   * Builds select using full primary key
   */
  private static String getSQLSelectOneRecord() {
    // load depends on this column order: ID first, then process, alternative, user and timestamp.
    return " select WASHINGPROCESSALTERNATIVE_ID, WASHINGPROCESS_ID, ALTERNATIVEWASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP " +
        " from WASHINGPROCESSALTERNATIVE " +
        " where WASHINGPROCESSALTERNATIVE_ID = ? ";
        
  }

  /* @return String

   * Builds insert statement
   */
  private static String getSQLInsert() {
    StringBuilder sql = new StringBuilder(" insert into WASHINGPROCESSALTERNATIVE ")
        .append(" (WASHINGPROCESSALTERNATIVE_ID, WASHINGPROCESS_ID, ALTERNATIVEWASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP ) ")
        .append(" values ( ")
        .append(getParams(5))
        .append(" )");
    return sql.toString();
  }

  /* @return String

   * Builds update statement
   */
  private static String getSQLUpdate() {
    // Parameters 1 to 4 are the new values, followed by the row ID and the parent ID used as the
    // key.
    return " update WASHINGPROCESSALTERNATIVE " +
        " set " +
        " WASHINGPROCESS_ID = ?," +
        " ALTERNATIVEWASHINGPROCESS_ID = ?," +
        " SYSTEMUSER_ID = ?," +
        " TIMESTAMP = ? " +
        " where WASHINGPROCESSALTERNATIVE_ID = ? " +
        " and WASHINGPROCESS_ID =?";
  }

  /* @return String

   * Builds delete statement
   */
  private static String getSQLDelete() {
    return " delete from WASHINGPROCESSALTERNATIVE where WASHINGPROCESSALTERNATIVE_ID = ? ";
  }

  /* @return String

   * Builds pessimistic locking statement
   */
  private static String getLockAndGetUpdateInfo() {
    // FOR UPDATE locks the row until the transaction ends and returns the last writer and time for
    // comparison.
    return " select SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESSALTERNATIVE where WASHINGPROCESSALTERNATIVE_ID = ? for update ";
  }

  @Override
  public void removeAllAlternativePerWashingProcess (long washingProcessId) throws ServerArchipelException {

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {

      // Removes every alternative row under the given parent. Deleting zero rows is not treated as
      // an error.
      stmt = con.prepareStatement("DELETE FROM WASHINGPROCESSALTERNATIVE WHERE WASHINGPROCESS_ID = ?");

      stmt.setLong(1, washingProcessId);

      stmt.executeUpdate();

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);

    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean washingProcessMatchesAlternative (long washingProcessToCheck, long  washingProcessForAlternatives)
      throws ServerArchipelException {

    // A process always counts as matching itself, with no database access.
    if (washingProcessToCheck == washingProcessForAlternatives) {
      return true;
    }

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean matches  = false;

    String sqlLines = "select 1 "
                    + "  from WASHINGPROCESSALTERNATIVE WPA "
                    + " where WPA.WASHINGPROCESS_ID = ? "
                    + "   and WPA.ALTERNATIVEWASHINGPROCESS_ID = ? ";

    try {

      stmt = con.prepareStatement(sqlLines);
      // The second argument is the parent and the first is the candidate. For example, checking 7
      // against 3 returns true only if a row with parent 3 and alternative 7 exists.
      stmt.setLong(1, washingProcessForAlternatives);
      stmt.setLong(2, washingProcessToCheck);

      rs = stmt.executeQuery();

      if (rs.next()) {
        matches = true;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // If the handler returns normally, a failed query yields false.
      return matches;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return matches;
  }
}
