/*
 * Maps ComportConfiguration objects to rows of the COMPORTCONFIGURATION table, each row tying a
 * COM port number and a serial device to a workstation along with three sort settings. The insert,
 * update and delete statements go to the PDPOChild base, which hands a prepared statement to
 * create or store; these methods only bind parameters in the column order of that SQL and execute
 * it. Load and the per-workstation listing prepare their own statements on the connection from
 * Transaction and read columns by position. The workstation is the parent of each configuration,
 * as getParentID reports.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
public class PDComportConfiguration extends PDPOChild<ComportConfiguration> implements IPDComportConfiguration {

  /**
   * Constructor.
   */
  public PDComportConfiguration() {
    // The placeholder order in these statements is the contract for create and store: the insert
    // starts with the ID, while the update ends with it in the where clause as its ninth
    // parameter.
    super(
        "insert into COMPORTCONFIGURATION (comportconfiguration_id, workstation_id, comport, serialdevice_id, systemuser_id, timestamp, sortRows, sortBoxesPerRow, sortDeviceNumber) values (?, ?, ?, ?, ?, ?, ?, ?, ?) "
        ,
        "update COMPORTCONFIGURATION set workstation_id = ?, comport = ?, serialdevice_id = ?, systemuser_id = ?,  \ttimestamp = ?, sortRows = ?, sortBoxesPerRow = ?, sortDeviceNumber = ? "
        + "  where comportconfiguration_id = ? ",
        "delete from COMPORTCONFIGURATION where comportconfiguration_id = ? "
        );

    // LOAD is set apart from the three statements passed to super; load binds it by hand instead
    // of relying on the base class.
    LOAD
        = "select comportconfiguration_id, workstation_id, comport, serialdevice_id, systemuser_id, timestamp, sortRows, sortBoxesPerRow, sortDeviceNumber from COMPORTCONFIGURATION "
        + "where comportconfiguration_id = ? ";
  }

  /**
   * Save the {@code ComportConfiguration} in the Database.
   * @param stmt PreparedStatement
   * @param obj ComportConfiguration
   * @param sysUserID long
   * @throws Exception
   */
  public void store(PreparedStatement stmt, ComportConfiguration obj, long sysUserID) throws Exception {
    // Takes the parent ID from the object's own workstation, so the workstation must be set and
    // carry its ID before this is called.
    store(stmt, obj.getWorkstation().getID(), obj, sysUserID);
  }

  /**
   * Save the {@code ComportConfiguration} in the Database.
   * @param stmt PreparedStatement
   * @param workstationID long
   * @param obj ComportConfiguration
   * @param sysUserID long
   * @throws SQLException
   */
  public void store(PreparedStatement stmt, long workstationID, ComportConfiguration obj, long sysUserID) throws
      SQLException {
    ComportConfiguration cc = obj;
    int index = 1;
    // Binds the eight updatable columns in the order of the update statement, so index runs from 1
    // to 8 here and reaches 9 for the ID in the where clause.
    stmt.setLong(index++, workstationID);
    stmt.setInt(index++, cc.getComport());
    stmt.setLong(index++, cc.getSerialDevice().getID());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is always the current time, not the timestamp held by the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    stmt.setInt(index++, cc.getSortRows());
    stmt.setInt(index++, cc.getSortBoxesPerRow());
    stmt.setInt(index++, cc.getSortDeviceNumber());

    stmt.setLong(index++, obj.getID());

    int rows = stmt.executeUpdate();
    // An update that matches no row means the ID does not exist in the table; it is reported as
    // NO_DATA_FOUND rather than silently ignored.
    if (rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }

  /**
   * Get a PersistentObject based in your ID
   * @param obj PersistentObject
   * @throws ServerArchipelException
   */
  public void load(ComportConfiguration obj) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    try {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement(LOAD);

      ComportConfiguration cc = obj;
      // Index is 1 for the single ID parameter and becomes 2 afterwards, so the reads below start
      // at column 2 (workstation_id) and skip the ID column, which the object already holds.
      stmt.setLong(index++, cc.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // Workstation and serial device are built from their IDs alone; only the serial device is
      // then filled by genericLoadInfo, the workstation stays an ID-only reference.
      cc.setWorkstation(new Workstation(rs.getLong(index++)));
      cc.setComport(rs.getInt(index++));
      cc.setSerialDevice(new SerialDevice(rs.getLong(index++)));
      genericLoadInfo(cc.getSerialDevice());
      cc.setSystemUserID(rs.getLong(index++));
      cc.setTimestamp(rs.getTimestamp(index++));

      cc.setSortRows(rs.getInt(index++));
      cc.setSortBoxesPerRow(rs.getInt(index++));
      cc.setSortDeviceNumber(rs.getInt(index++));

    }
    catch (Exception ex) {
      // Any failure, including the missing-row SQLException above, is passed to the server
      // exception handler; the finally block still closes the result set and statement.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * Create a new database record for this object
   * @param stmt PreparedStatement
   * @param obj PersistentObject
   * @param sysUserID long
   * @throws Exception
   * @return long
   */
  public long create(PreparedStatement stmt, ComportConfiguration obj, long sysUserID) throws Exception {
    ComportConfiguration cc = obj;
    long id = 0;
    int index = 1;
    // The new ID is drawn from the table's sequence via getTableNextID and written back to the
    // object before the insert runs, so the caller sees the ID even though the insert comes later.
    id = getTableNextID(Transaction.getConnection(), "COMPORTCONFIGURATION");
    stmt.setLong(index++, id);
    obj.setID(id);
    stmt.setLong(index++, cc.getWorkstation().getID());
    stmt.setInt(index++, cc.getComport());
    stmt.setLong(index++, cc.getSerialDevice().getID());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    stmt.setInt(index++, cc.getSortRows());
    stmt.setInt(index++, cc.getSortBoxesPerRow());
    stmt.setInt(index++, cc.getSortDeviceNumber());

    stmt.execute();
    return id;
  }

  /**
   * Create a new database record for this object
   * @param stmt PreparedStatement
   * @param workstationID long
   * @param obj PersistentObject
   * @param sysUserID long
   * @throws SQLException
   * @return long
   */
  public long create(PreparedStatement stmt, long workstationID, ComportConfiguration obj, long sysUserID) throws
      SQLException {
    ComportConfiguration cc = obj;
    long id = 0;
    int index = 1;

    // This overload may only throw SQLException, so a failure to get the next ID is wrapped into
    // one carrying the localized msgFail_to_get_nextID text.
    try {
      id = getTableNextID(Transaction.getConnection(), "COMPORTCONFIGURATION");
    }
    catch (Exception ex) {
      throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
    }

    stmt.setLong(index++, id);
    obj.setID(id);
    // Unlike the other create, the workstation ID comes from the caller, so the object's
    // workstation reference is not read.
    stmt.setLong(index++, workstationID);
    stmt.setInt(index++, cc.getComport());
    stmt.setLong(index++, cc.getSerialDevice().getID());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    stmt.setInt(index++, cc.getSortRows());
    stmt.setInt(index++, cc.getSortBoxesPerRow());
    stmt.setInt(index++, cc.getSortDeviceNumber());

    stmt.execute();
    return id;
  }

  /**
   * Criteria-based lookup is not served by this class; per-workstation reads go through
   * getInfoCollection or loadAll.
   */
  public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
    return null;
  }

  /**
   * Return collection with all instances of ComportConfiguration of given workstation.
   * @param workstationID long
   * @throws ServerArchipelException
   * @return ArrayList
   */
  public ArrayList getInfoCollection(long workstationID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      // Only six columns are read, so the built configurations get no workstation, system user or
      // timestamp; the caller already knows the workstation from the argument.
      String sqlStatement
          = "SELECT COMPORTCONFIGURATION_ID, COMPORT, SERIALDEVICE_ID, SORTROWS, SORTBOXESPERROW, SORTDEVICENUMBER "
          + "FROM COMPORTCONFIGURATION WHERE WORKSTATION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      stmt.setLong(idx++, workstationID);

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      ComportConfiguration cc = null;
      while (rs.next()) {
        // Index resets to 1 per row because columns are read by position in the select list order
        // above.
        idx = 1;
        cc = new ComportConfiguration(rs.getLong(idx++));
        cc.setComport(rs.getInt(idx++));
        cc.setSerialDevice(new SerialDevice(rs.getLong(idx++)));
        // Each row triggers a further load of its serial device, so a workstation with n
        // configurations costs n extra lookups.
        genericLoadInfo(cc.getSerialDevice());
        cc.setSortRows(rs.getInt(idx++));
        cc.setSortBoxesPerRow(rs.getInt(idx++));
        cc.setSortDeviceNumber(rs.getInt(idx++));
        al.add(cc);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public ArrayList loadAll(long workstationID) throws ServerArchipelException {
    return getInfoCollection(workstationID);
  }

  /**
   * Return the Error Message.
   * @return String
   * @param po PersistentObject
   */
  protected String getErrorMessage(PersistentObject po) {
    ComportConfiguration cc = (ComportConfiguration) po;
    // The message is the localized label followed by the ID, for example the label then " 42" for
    // ID 42.
    return this.getResourceBundle().getString("ComportConfiguration") + " " + cc.getID();
  }

  @Override
  protected long getParentID(PersistentObject po) {
    ComportConfiguration cc = (ComportConfiguration) po;
    // Reports the owning workstation's ID as the parent key, so the workstation must be set on the
    // object.
    return cc.getWorkstation().getID();
  }

}
