/*
 * Maps ContractComponentBgProtection objects to and from the CONTRACTCOMPONENTBGPROTECTION table,
 * one row per CONTRACT_ID. The constructor places the insert, update, delete, single-row select
 * and row-lock SQL into the PersistenceDelegate base fields CREATE, STORE, REMOVE, LOAD and
 * LOCK_AND_GET_UPD_INFO. loadInfo, create and store receive a statement that is already prepared
 * and fill its placeholders. getCollection prepares its own query on the Transaction connection
 * and narrows it with WHERE text built from SelectionCriteria. Booleans are stored as "Y"/"N"
 * strings, and each write records the given system user and the current time.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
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
public final class PDContractComponentBgProtection extends PersistenceDelegate<ContractComponentBgProtection> implements IPDContractComponentBgProtection {
  
  /**
   * Each SQL text is built once per instance here. The column order in these strings fixes the
   * index order used by getCollection, loadInfo and createOrStore, so a change to one must be made
   * in the others as well.
   */
  public PDContractComponentBgProtection() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();    
  }

  /**
   * Selects all rows, narrowed by the criteria when the base returns WHERE text, and maps each row
   * to a new object in result order. Any exception goes to ExceptionHandlerServer.handle, and the
   * result set and statement are closed in the finally block.
   */
  public ArrayList<ContractComponentBgProtection> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContractComponentBgProtection> al = null;
    try {
      String sqlStatement = getSQLSelectAll();
      final String sqlWhere = super.getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when criteria text was appended, so the number of bound values
      // matches the placeholders in the SQL.
      if (sqlWhere!=null)
        super.doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint, and the list grows past it as rows are
      // read.
      al = new ArrayList<ContractComponentBgProtection>(rs.getFetchSize());
      while (rs.next()) {
        final long id = rs.getLong(1);
        // Column 1 (CONTRACT_ID) was already read into id, so reading continues at column 2. The
        // reads follow the select list, from MATERIALMAINTENANCEPERCENTAGE at 2 through TIMESTAMP
        // at 9.
        int index = 1;
        index++;
        ContractComponentBgProtection contractComponentBgProtection = new ContractComponentBgProtection(id);
        contractComponentBgProtection.setMaterialMaintenancePercentage(rs.getDouble(index++));
        // Only the exact string "Y" maps to true; "N", any other text or NULL gives false.
        contractComponentBgProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
        contractComponentBgProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
        contractComponentBgProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
        contractComponentBgProtection.setGarmentRepair("Y".equals(rs.getString(index++)));
        contractComponentBgProtection.setMBYOPercentage(rs.getDouble(index++));
        contractComponentBgProtection.setSystemUserID(rs.getLong(index++));
        contractComponentBgProtection.setTimestamp(rs.getTimestamp(index++));
        al.add(contractComponentBgProtection);
      }
    }
    catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  /**
   * Binds the object's ID to the single placeholder of the LOAD select and fills the object from
   * the first row. When no row matches the CONTRACT_ID, it throws an SQLException carrying the
   * vendor code NO_DATA_FOUND.
   */
  public void loadInfo(final PreparedStatement stmt, final ContractComponentBgProtection obj) throws SQLException {
    int index = 1;
    ResultSet rs = null;
    try {
      stmt.setLong(index, obj.getID());
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // Column 1 is CONTRACT_ID, which obj already holds, so mapping starts at column 2.
      index = 2;
      obj.setMaterialMaintenancePercentage(rs.getDouble(index++));
      obj.setGarmentSetup("Y".equals(rs.getString(index++)));
      obj.setGarmentMaintenance("Y".equals(rs.getString(index++)));
      obj.setGarmentLoss("Y".equals(rs.getString(index++)));
      obj.setGarmentRepair("Y".equals(rs.getString(index++)));
      obj.setMBYOPercentage(rs.getDouble(index++));
      obj.setSystemUserID(rs.getLong(index++));
      obj.setTimestamp(rs.getTimestamp(index++));
    }
    finally {
      DbUtils.close(rs);
    }
  }

  public void loadDetails(final ContractComponentBgProtection obj) throws ServerArchipelException {
  }

  /**
   * Fills the insert or update statement and executes it, with the ID in a different position for
   * each. The insert lists CONTRACT_ID first, so it takes parameter 1 and the fields take 2 to 9.
   * The update uses the ID in its WHERE clause, so the fields take 1 to 8 and the ID takes 9.
   */
  public long createOrStore(final PreparedStatement stmt, final ContractComponentBgProtection contractComponentBgProtection, final long sysUserID, final boolean createOperation) throws SQLException {
    long id = 0;
    int index = 1;
    if (createOperation) {
      stmt.setLong(index++, contractComponentBgProtection.getID());  
    }
    stmt.setDouble(index++, contractComponentBgProtection.getMaterialMaintenancePercentage());
    stmt.setString(index++, contractComponentBgProtection.isGarmentSetup() ? "Y" : "N");
    stmt.setString(index++, contractComponentBgProtection.isGarmentMaintenance() ? "Y" : "N");
    stmt.setString(index++, contractComponentBgProtection.isGarmentLoss() ? "Y" : "N");
    stmt.setString(index++, contractComponentBgProtection.isGarmentRepair() ? "Y" : "N");
    stmt.setDouble(index++, contractComponentBgProtection.getMBYOPercentage());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current time, not the timestamp held by the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) {
      stmt.setLong(index++, contractComponentBgProtection.getID());
    }
    final int rows = stmt.executeUpdate();
    // For an update, zero affected rows means no row has this CONTRACT_ID, which is reported as
    // NO_DATA_FOUND. Inserts skip this check.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  public long create(PreparedStatement stmt, final ContractComponentBgProtection obj, final long sysUserID) throws SQLException {
    return createOrStore(stmt, obj, sysUserID, true);
  }

  public void store(PreparedStatement stmt, final ContractComponentBgProtection obj, final long sysUserID) throws SQLException {
    createOrStore(stmt, obj, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    return " select CONTRACT_ID, MATERIALMAINTENANCEPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, MBYOPPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTCOMPONENTBGPROTECTION " +
                " where 0=0";
  }


  private static String getSQLSelectOneRecord() {
    return " select CONTRACT_ID, MATERIALMAINTENANCEPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, MBYOPPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "
            + " from CONTRACTCOMPONENTBGPROTECTION " +
                " where CONTRACT_ID = ? ";
  }

  /**
   * getParams(9) has to match the nine listed columns and the nine values createOrStore binds on
   * create.
   */
  private static String getSQLInsert() {
    return   new StringBuilder(" insert into CONTRACTCOMPONENTBGPROTECTION ")
              .append(" (CONTRACT_ID, MATERIALMAINTENANCEPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, MBYOPPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) ")
              .append(" values ( ").append(getParams(9)).append(" )").toString();
  }

  private static String getSQLUpdate() {
    return " update CONTRACTCOMPONENTBGPROTECTION " +
           " set MATERIALMAINTENANCEPERCENTAGE = ?, GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, MBYOPPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
           " where CONTRACT_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTCOMPONENTBGPROTECTION" +
           " where CONTRACT_ID = ? ";
  }
  
  /**
   * FOR UPDATE locks the matched row for the current transaction while reading its last writer and
   * write time.
   */
  private static String getLockAndGetUpdateInfo() {
    return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ? for update ";
  }
}
