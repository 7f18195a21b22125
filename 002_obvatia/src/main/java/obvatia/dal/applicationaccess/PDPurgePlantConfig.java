/*
 * Maps rows of PURGEPLANTCONFIG, each tying a plant to a purge table with a number of weeks to
 * keep, to PurgePlantConfig objects and back. The constructor builds the SQL strings that the
 * inherited persistence code runs. readDataIntoObject reads the columns after the key in
 * TABLE_FIELDS order and is shared by loadInfo, getCollection and getUnique. getCollection joins
 * PURGETABLE and passes the extra columns to the PurgeTable delegate. create and store both go
 * through createOrStore, which binds parameters in the order of CREATE or STORE.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PurgePlantConfig;
import obvatia.bl.applicationaccess.PurgeTable;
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
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurgePlantConfig extends PersistenceDelegate<PurgePlantConfig> implements IPDPurgePlantConfig {

  /**
   * Reads the PURGETABLE columns that getCollection appends after this table's own six.
   */
  private IPDPurgeTable     pdPurgeTable;

  public PDPurgePlantConfig() {

    // Key first, then the five columns readDataIntoObject reads in this exact order, so callers
    // that read the key themselves start that method at index 2.
    TABLE_FIELDS = " PPC.PURGEPLANTCONFIG_ID, PPC.PLANT_ID, PPC.PURGETABLE_ID, PPC.NUMBEROFWEEKSTOKEEP, PPC.SYSTEMUSER_ID, PPC.TIMESTAMP ";

    LOAD = new StringBuilder(" select ")
        .append(TABLE_FIELDS)
        .append(" ")
        .append(" from PURGEPLANTCONFIG PPC ")
        .append(" where PPC.PURGEPLANTCONFIG_ID = ? ")
        .toString();

    // Six placeholders: createOrStore binds the new ID at 1 and the five values at 2 to 6.
    CREATE = new StringBuilder(" insert into PURGEPLANTCONFIG ")
        .append(" (PURGEPLANTCONFIG_ID, PLANT_ID, PURGETABLE_ID, NUMBEROFWEEKSTOKEEP, SYSTEMUSER_ID, TIMESTAMP ) ")
        .append(" values ( ").append(getParams(6)).append(" )")
        .toString();

    // The key is the sixth and last placeholder, so on update createOrStore binds it after the
    // timestamp.
    STORE = new StringBuilder(" update PURGEPLANTCONFIG ")
        .append(" set PLANT_ID = ?, PURGETABLE_ID = ?, NUMBEROFWEEKSTOKEEP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
        .append(" where PURGEPLANTCONFIG_ID = ? ")
        .toString();

    REMOVE = new StringBuilder(" delete from PURGEPLANTCONFIG where PURGEPLANTCONFIG_ID = ? ")
        .toString();

    // The "for update" clause locks the row until the surrounding transaction ends while returning
    // its last user and timestamp.
    LOCK_AND_GET_UPD_INFO = new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP from PURGEPLANTCONFIG where PURGEPLANTCONFIG_ID = ? for update ")
        .toString();
  }

  @Override
  public int readDataIntoObject(ResultSet rs, PurgePlantConfig po, int index, boolean loadAll) throws SQLException {
    PurgePlantConfig purgeplantconfig = po;

    purgeplantconfig.setPlant(new Plant(rs.getLong(index++)));
    purgeplantconfig.setPurgeTable(new PurgeTable(rs.getLong(index++)));
    purgeplantconfig.setNumberOfWeeksToKeep(rs.getInt(index++));
    purgeplantconfig.setSystemUserID(rs.getLong(index++));
    purgeplantconfig.setTimestamp(rs.getTimestamp(index++));

    return index;
  }

  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int index;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      index = 1;
      // Purge plant configs whose purge table is missing drop out of the inner join.
      String sqlStatement = new StringBuilder(" select  ")
          .append(TABLE_FIELDS)
          .append(" ")
          .append(", ")
          .append(getGenericTableFields(PurgeTable.class))
          .append(" ")
          .append(" from PURGEPLANTCONFIG PPC, PURGETABLE PT ")
          .append(" where PPC.PURGETABLE_ID = PT.PURGETABLE_ID ")
          .toString();

      // A null result means no filter, so neither the AND clause nor the bind step is applied.
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement += new StringBuilder(" AND ").append(sqlWhere).toString();
      }

      sqlStatement += new StringBuilder(" ORDER BY PT.DESCRIPTION ").toString();

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      PurgePlantConfig purgeplantconfig = null;
      index = 1;
      // The fetch size only sets the list's starting capacity.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        index = 1;
        purgeplantconfig = new PurgePlantConfig(rs.getLong(index++));
        {
          // fill the properties
          index = readDataIntoObject(rs, purgeplantconfig, index, false);
          // Config columns occupy 1 to 6 and readDataIntoObject returns 7, the position of the
          // purge table's key, which was already set from PPC.PURGETABLE_ID. Reading of the purge
          // table therefore resumes at 8.
          index++; // skip for key PT.PURGETABLE_ID

          // fill the references
          index = pdPurgeTable.readDataIntoObject(rs, purgeplantconfig.getPurgeTable(), index, false);

        }
        al.add(purgeplantconfig);
      }//while
    } catch (Exception e) {
      // If the handler returns instead of throwing, the method returns al, which is null when the
      // failure came before the list was created.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, PurgePlantConfig po) throws Exception {
    int index = 1;
    PurgePlantConfig purgeplantconfig = po;
    ResultSet rs = null;

    try {
      // stmt is expected to be the LOAD statement, whose only parameter is the key.
      stmt.setLong(1, purgeplantconfig.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // A missing row becomes an SQLException carrying NO_DATA_FOUND rather than an empty
        // object.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      } else {
        index = 2; // first pass over

        // fill the properties
        index = readDataIntoObject(rs, purgeplantconfig, index, false);

      }
    } finally {
      DbUtils.close(rs);
    }

  }

  /**
   * Loads the referenced purge table.
   */
  @Override
  public void loadDetails(PurgePlantConfig po) throws ServerArchipelException {
    PurgePlantConfig purgeplantconfig = po;
    // Fills the PurgeTable that readDataIntoObject created with only its ID.
    super.genericLoadInfo(purgeplantconfig.getPurgeTable());
  }

  /**
   * On create the next ID comes from getTableNextID, is stored on the object and bound at 1, so
   * the values take 2 to 6. On store the values take 1 to 5 and the key goes at 6. Returns the new
   * ID on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    PurgePlantConfig purgeplantconfig = (PurgePlantConfig) po;

    if (createOperation) {
      try {
        id = getTableNextID(Transaction.getConnection(), "PURGEPLANTCONFIG");
      } catch (Exception ex) {
        // Any failure to get the next ID is reported as an SQLException with the bundle's message.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      purgeplantconfig.setID(id);
      stmt.setLong(1, purgeplantconfig.getID());
      index++; // skip ID for CREATE operation
    }

    // getPlant and getPurgeTable must not be null here.
    stmt.setLong(index++, purgeplantconfig.getPlant().getID());
    stmt.setLong(index++, purgeplantconfig.getPurgeTable().getID());
    stmt.setInt(index++, purgeplantconfig.getNumberOfWeeksToKeep());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current time, not the one held by the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }

    int rows = stmt.executeUpdate();
    // Only an update that matches no row is an error; the row count of an insert is not checked.
    if (!createOperation && (rows == 0)) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    return id;
  }


  @Override
  public long create(PreparedStatement stmt, PurgePlantConfig po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }


  @Override
  public void store(PreparedStatement stmt, PurgePlantConfig po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Maps the properties with the DB columns 
   * @param the property string
   * @return the DB column
   */
  @Override
  public String getDBColumnByProperty(String property) {
    // Only these three property names are accepted; any other throws IllegalArgumentException.
    if (property.equals("purgePlantConfig.plant")) {
      return "PPC.PLANT_ID";
    } else if (property.equals("purgePlantConfig.purgeTable")) {
      return "PPC.PURGETABLE_ID";
    } else if (property.equals("purgePlantConfig.numberOfWeeksToKeep")) {
      return "PPC.NUMBEROFWEEKSTOKEEP";
    }

    throw new IllegalArgumentException("Wrong property : " + property);
  }

  @Override
  public ArrayList getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx = 0;
    ArrayList ret = null;

    try {
      Connection con = Transaction.getConnection();
      // Lists every plant except the given one. The scalar subquery counts each plant's purge
      // configurations.
      String sqlStatement = " SELECT p.plant_id, p.code, p.name \n"
          + "        , (SELECT COUNT(1) FROM purgeplantconfig ppc WHERE ppc.plant_id = p.plant_id) \n"
          + " FROM plant p \n"
          + " WHERE p.plant_id <> ? ";

      stmt = con.prepareStatement(sqlStatement);

      idx = 1;
      stmt.setLong(idx++, plantIdToBeExcluded);

      rs = stmt.executeQuery();
      ret = new ArrayList();

      Plant plant = null;
      while (rs.next()) {
        idx = 1;
        plant = new Plant(rs.getLong(idx++));
        plant.setCode(rs.getString(idx++));
        plant.setName(rs.getString(idx++));
        int cnt = rs.getInt(idx++);
        // The active flag is used here to mark plants that already have a configuration: a count
        // of 3 gives true and 0 gives false.
        plant.setActive(cnt > 0);

        ret.add(plant);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ret;
  }

  @Override
  public void deleteAllConfigurationsForPlant(long plantId) throws ServerArchipelException {
    PreparedStatement stmt = null;

    try {
      Connection con = Transaction.getConnection();

      // Removes every configuration of the plant; deleting zero rows is not treated as an error.
      stmt = con.prepareStatement("DELETE purgeplantconfig WHERE plant_id = ?");
      stmt.setLong(1, plantId);
      stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }

  @Override
  public PurgePlantConfig getUnique(long plantId, long purgeTableId) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx = 0;
    PurgePlantConfig ppc = null;

    try {
      Connection con = Transaction.getConnection();
      // Reads only the first matching row and returns null when there is none.
      String sqlStatement = " SELECT "
          + TABLE_FIELDS
          + " FROM Purgeplantconfig ppc WHERE ppc.plant_id = ? AND ppc.purgetable_id = ? ";

      stmt = con.prepareStatement(sqlStatement);

      idx = 1;
      stmt.setLong(idx++, plantId);
      stmt.setLong(idx++, purgeTableId);

      rs = stmt.executeQuery();

      if (rs.next()) {
        idx = 1;
        ppc = new PurgePlantConfig(rs.getLong(idx++));
        // The key was read at 1, so the other columns start at 2.
        idx = readDataIntoObject(rs, ppc, idx, false);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ppc;
  }

}
