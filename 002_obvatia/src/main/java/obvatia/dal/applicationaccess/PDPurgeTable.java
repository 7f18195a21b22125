/*
 * Maps PURGETABLE rows to PurgeTable objects and back. Each row names a table to purge along with
 * its where clause, its date, plant and business-unit column names, a hint and a commit size. The
 * constructor builds the SQL strings the inherited persistence code runs. readDataIntoObject reads
 * the eleven columns after the key and is also called by the purge plant config delegate on joined
 * rows. create and store share createOrStore. getAvailableTablesForPlant lists or counts the purge
 * tables not yet configured for a plant.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PurgeTable;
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
public final class PDPurgeTable extends PersistenceDelegate<PurgeTable> implements IPDPurgeTable {

  public PDPurgeTable() {
    // Twelve columns with the key first; the order must match readDataIntoObject and the joined
    // read in the purge plant config delegate.
    TABLE_FIELDS = " PT.PURGETABLE_ID, PT.TABLENAME, PT.DESCRIPTION, PT.REMARK, PT.WHERECLAUSE, PT.DATEFIELDNAME, PT.HINT,  PT.PLANTFIELDNAME, PT.BUSINESSUNITFIELDNAME, PT.COMMITSIZE, PT.SYSTEMUSER_ID, PT.TIMESTAMP ";

    LOAD = new StringBuilder(" select ")
        .append(TABLE_FIELDS)
        .append(" ")
        .append(" from PURGETABLE PT ")
        .append(" where PT.PURGETABLE_ID = ? ")
        .toString();

    // Twelve placeholders: the new ID at 1 and the eleven values at 2 to 12.
    CREATE = new StringBuilder(" insert into PURGETABLE ")
        .append(" (PURGETABLE_ID, TABLENAME, DESCRIPTION, REMARK, WHERECLAUSE, DATEFIELDNAME, HINT, PLANTFIELDNAME, BUSINESSUNITFIELDNAME, COMMITSIZE, SYSTEMUSER_ID, TIMESTAMP) ")
        .append(" values ( ")
        .append(getParams(12))
        .append(" )")
        .toString();

    // The key is the twelfth and last placeholder, bound by createOrStore after the timestamp.
    STORE = new StringBuilder(" update PURGETABLE ")
        .append(" set TABLENAME = ?, DESCRIPTION = ?, REMARK = ?, WHERECLAUSE = ?, DATEFIELDNAME = ?, HINT = ?, PLANTFIELDNAME = ?, BUSINESSUNITFIELDNAME = ?, COMMITSIZE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
        .append(" where PURGETABLE_ID = ? ")
        .toString();

    REMOVE = new StringBuilder(" delete from PURGETABLE where PURGETABLE_ID = ? ").toString();

  }

  @Override
  public int readDataIntoObject(ResultSet rs, PurgeTable po, int index, boolean loadAll) throws SQLException {
    PurgeTable purgetable = po;

    purgetable.setTableName(rs.getString(index++));
    purgetable.setDescription(rs.getString(index++));
    purgetable.setRemark(rs.getString(index++));
    purgetable.setWhereClause(rs.getString(index++));
    purgetable.setDateFieldName(rs.getString(index++));
    purgetable.setHint(rs.getString(index++));
    purgetable.setPlantFieldName(rs.getString(index++));
    purgetable.setBusinessUnitFieldName(rs.getString(index++));
    purgetable.setCommitSize(rs.getInt(index++));
    purgetable.setSystemUserID(rs.getLong(index++));
    purgetable.setTimestamp(rs.getTimestamp(index++));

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
      // The always-true "0=0" lets an optional filter be appended uniformly with AND.
      String sqlStatement = new StringBuilder(" select ")
          .append(TABLE_FIELDS)
          .append(" from PURGETABLE PT ")
          .append(" where 0=0 ")
          .toString();

      // A null result means no filter, so neither the AND clause nor the bind step is applied.
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement += new StringBuilder(" AND ").append(sqlWhere).toString();
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      PurgeTable purgetable = null;
      index = 1;
      // The fetch size only sets the list's starting capacity.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        index = 1;
        purgetable = new PurgeTable(rs.getLong(index++));
        {
          // fill the properties
          index = readDataIntoObject(rs, purgetable, index, false);

        }
        al.add(purgetable);
      }//while
    } catch (Exception e) {
      // If the handler returns instead of throwing, al is returned and may be null or partly
      // filled.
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
  public void loadInfo(PreparedStatement stmt, PurgeTable po) throws Exception {
    int index = 1;
    PurgeTable purgetable = po;
    ResultSet rs = null;

    try {
      stmt.setLong(1, purgetable.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // A missing row becomes an SQLException carrying NO_DATA_FOUND.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      } else {
        // Column 1 is the key, which the object already holds.
        index = 2; // first pass over

        // fill the properties
        index = readDataIntoObject(rs, purgetable, index, false);

      }
    } finally {
      DbUtils.close(rs);
    }

  }

  /**
   * A purge table has no references to load.
   */
  @Override
  public void loadDetails(PurgeTable po) throws ServerArchipelException {
    PurgeTable purgetable = po;
  }

  /**
   * On create the next ID is stored on the object and bound at 1, with the values at 2 to 12. On
   * store the values take 1 to 11 and the key goes at 12. Returns the new ID on create and 0 on
   * store. The timestamp is always the current time.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    PurgeTable purgetable = (PurgeTable) po;

    if (createOperation) {
      try {
        id = getTableNextID(Transaction.getConnection(), "PURGETABLE");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      purgetable.setID(id);
      stmt.setLong(1, purgetable.getID());
      index++; // skip ID for CREATE operation
    }

    stmt.setString(index++, purgetable.getTableName());
    stmt.setString(index++, purgetable.getDescription());
    stmt.setString(index++, purgetable.getRemark());
    stmt.setString(index++, purgetable.getWhereClause());
    stmt.setString(index++, purgetable.getDateFieldName());
    stmt.setString(index++, purgetable.getHint());
    stmt.setString(index++, purgetable.getPlantFieldName());
    stmt.setString(index++, purgetable.getBusinessUnitFieldName());
    stmt.setInt(index++, purgetable.getCommitSize());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }

    int rows = stmt.executeUpdate();
    // Only an update that matches no row is an error.
    if (!createOperation && (rows == 0)) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    return id;
  }


  @Override
  public long create(PreparedStatement stmt, PurgeTable po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }


  @Override
  public void store(PreparedStatement stmt, PurgeTable po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  @Override
  public ArrayList getAvailableTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx = 0;
    ArrayList ret = null;

    try {
      Connection con = Transaction.getConnection();
      String sqlStatement = new StringBuilder(" SELECT ")
          .append(onlyCount ? " COUNT(pt.purgetable_id) " : " pt.purgetable_id, pt.tablename, pt.description, pt.remark ")
          .append("\n")
          .append(" FROM purgetable pt\n")
          .append(" WHERE NOT EXISTS (SELECT 1 FROM Purgeplantconfig ppc WHERE ppc.plant_id = ? AND ppc.purgetable_id = pt.purgetable_id) ")
          .toString();

      if (!onlyCount) {
        // Sorting applies only to the list form, since the count query returns a single row.
        sqlStatement += " ORDER BY pt.description ";
      }

      stmt = con.prepareStatement(sqlStatement);

      idx = 1;
      stmt.setLong(idx++, plantID);

      rs = stmt.executeQuery();
      ret = new ArrayList();

      while (rs.next()) {
        idx = 1;

        if (onlyCount) {
          // The count is added as an Integer, and the loop stops after that single row.
          ret.add(rs.getInt(idx++));
          break;
        } else {
          PurgeTable pt = new PurgeTable(rs.getLong(idx++));
          pt.setTableName(rs.getString(idx++));
          pt.setDescription(rs.getString(idx++));
          pt.setRemark(rs.getString(idx++));
          ret.add(pt);
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ret;
  }

}
