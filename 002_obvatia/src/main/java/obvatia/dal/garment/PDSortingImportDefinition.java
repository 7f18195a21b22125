/*
 * Maps SortingImportDefinition objects to rows of the SORTINGIMPORTDEFINITION table. Each row
 * holds an optional plant, an optional workstation, a location, a next location and a transaction
 * type. The SQL builders fix one column order that getCollection, loadInfo and createOrStore
 * follow by position. getCollection loads the referenced plant and workstation in full for every
 * row. loadInfo sets them as ID-only objects and leaves the filling to loadDetails.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.SortingImportDefinition;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSortingImportDefinition extends PersistenceDelegate<SortingImportDefinition> implements
	IPDSortingImportDefinition {
    /**
     * Only the inherited statement fields receive the SQL here; the superclass constructor is
     * called without any.
     */
    public PDSortingImportDefinition() {
	// sql's to store SortingImportDefinition
	CREATE = getSQLInsert();
	STORE = getSQLUpdate();
	REMOVE = getSQLDelete();

	LOAD = getSQLSelectOneRecord();
	LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList result = null;
	try {
	    String sqlStatement = getSQLSelectAll();
	    String sqlWhere = getSQLWhere(sc);
	    // The base select ends in "where 0=0", so criteria can always be joined with " AND ".
	    if (sqlWhere != null) {
		sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	    }

	    stmt = con.prepareStatement(sqlStatement);
	    if (sqlWhere != null) {
		doBindVariables(stmt, sc);
	    }

	    rs = stmt.executeQuery();

	    // The fetch size is only the starting capacity; the list grows as rows are added.
	    result = new ArrayList(rs.getFetchSize());
	    while (rs.next()) {
		int index = 1;
		long id = rs.getLong(index++);
		SortingImportDefinition sortingImportDefinition = new SortingImportDefinition(id);
		long plantId = rs.getLong(index++);
		if (rs.wasNull()) {
		    sortingImportDefinition.setPlant((Plant) null);
		} else {
		    sortingImportDefinition.setPlant(new Plant(plantId));
		    // The plant is loaded in full here at once, unlike in loadInfo.
		    genericLoadInfo(sortingImportDefinition.getPlant());
		}
		long workstationId = rs.getLong(index++);
		if (rs.wasNull()) {
		    sortingImportDefinition.setWorkstation((Workstation) null);
		} else {
		    sortingImportDefinition.setWorkstation(new Workstation(workstationId));
		    genericLoadInfo(sortingImportDefinition.getWorkstation());
		}
		sortingImportDefinition.setLocation(rs.getString(index++));
		sortingImportDefinition.setNextLocation(rs.getString(index++));
		// The TRANSACTIONTYPE column is read as a short into the transaction property.
		sortingImportDefinition.setTransaction(rs.getShort(index++));
		sortingImportDefinition.setSystemUserID(rs.getLong(index++));
		sortingImportDefinition.setTimestamp(rs.getTimestamp(index++));
		result.add(sortingImportDefinition);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    // Unlike the query above, a failure while closing is not passed to the handler here.
	    DbUtils.close(rs, stmt);
	}

	return result;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SortingImportDefinition po) throws Exception {
	int index = 1;
	SortingImportDefinition sortingImportDefinition = po;
	stmt.setLong(index++, sortingImportDefinition.getID());

	ResultSet rs = null;
	try {
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		index = 2;
		long plantId = rs.getLong(index++);
		if (rs.wasNull()) {
		    sortingImportDefinition.setPlant((Plant) null);
		} else {
		    sortingImportDefinition.setPlant(new Plant(plantId));
		}
		long workstationId = rs.getLong(index++);
		if (rs.wasNull()) {
		    sortingImportDefinition.setWorkstation((Workstation) null);
		} else {
		    sortingImportDefinition.setWorkstation(new Workstation(workstationId));
		}
		sortingImportDefinition.setLocation(rs.getString(index++));
		sortingImportDefinition.setNextLocation(rs.getString(index++));
		sortingImportDefinition.setTransaction(rs.getShort(index++));
		sortingImportDefinition.setSystemUserID(rs.getLong(index++));
		sortingImportDefinition.setTimestamp(rs.getTimestamp(index++));

	    } else {
		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	    }
	} finally {
	    DbUtils.close(rs);
	}
    }

    @Override
    public void loadDetails(SortingImportDefinition po) throws ServerArchipelException {
	SortingImportDefinition sortingImportDefinition = po;
	if (sortingImportDefinition.getPlant() != null) {
	    genericLoadInfo(sortingImportDefinition.getPlant());
	}
	if (sortingImportDefinition.getWorkstation() != null) {
	    genericLoadInfo(sortingImportDefinition.getWorkstation());
	}
    }

    /**
     * Create binds the ID at 1, the plant at 2 and the timestamp at 8. Store starts the plant at
     * 1, puts the timestamp at 7 and the ID at 8 for the WHERE clause. Returns the new ID on
     * create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	    throws Exception {
	long id = 0;
	final SortingImportDefinition sortingImportDefinition = (SortingImportDefinition) po;
	int index = 1;
	if (createOperation) {
	    try {
		id = getTableNextID(Transaction.getConnection(), TABLE_NAME);
	    } catch (Exception ex) {
		// A failure to get the next ID surfaces as an SQLException with the bundle's
		// msgFail_to_get_nextID text.
		throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
	    }
	    sortingImportDefinition.setID(id);
	    stmt.setLong(index++, sortingImportDefinition.getID());
	}
	if (sortingImportDefinition.getPlant() == null) {
	    stmt.setNull(index++, Types.NUMERIC);
	} else {
	    stmt.setLong(index++, sortingImportDefinition.getPlant().getID());
	}
	if (sortingImportDefinition.getWorkstation() == null) {
	    stmt.setNull(index++, Types.NUMERIC);
	} else {
	    stmt.setLong(index++, sortingImportDefinition.getWorkstation().getID());
	}
	stmt.setString(index++, sortingImportDefinition.getLocation());
	stmt.setString(index++, sortingImportDefinition.getNextLocation());
	stmt.setShort(index++, sortingImportDefinition.getTransaction());
	stmt.setLong(index++, sysUserID);
	// The timestamp is always the current server time, and the user comes from sysUserID, not from
	// the object.
	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	if (!createOperation) {
	    stmt.setLong(index++, po.getID());
	}
	int rows = stmt.executeUpdate();
	// An update matching no row is reported as NO_DATA_FOUND; inserts are not checked.
	if (!createOperation && rows == 0) {
	    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}
	return id;
    }

    @Override
    public long create(PreparedStatement stmt, SortingImportDefinition po, long sysUserID) throws Exception {
	return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, SortingImportDefinition po, long sysUserID) throws Exception {
	createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
	// Only "plant" can be used in criteria; any other property throws IllegalArgumentException.
	if (property.equals("plant")) {
	    return "PLANT_ID";
	} else {
	    throw new IllegalArgumentException("Wrong property : " + property);
	}
    }

    private static final String TABLE_NAME = "SORTINGIMPORTDEFINITION";

    private static String getSQLSelectAll() {
	return "select " + "SORTINGIMPORTDEFINITION_ID, " + "PLANT_ID, " + "WORKSTATION_ID, " + "LOCATION, "
		+ "NEXTLOCATION, " + "TRANSACTIONTYPE, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from " + TABLE_NAME + " "
		+ "where 0=0";
    }

    private static String getSQLSelectOneRecord() {
	return "select " + "SORTINGIMPORTDEFINITION_ID, " + "PLANT_ID, " + "WORKSTATION_ID, " + "LOCATION, "
		+ "NEXTLOCATION, " + "TRANSACTIONTYPE, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from " + TABLE_NAME + " "
		+ "where SORTINGIMPORTDEFINITION_ID = ? ";
    }

    /**
     * The eight columns match getParams(8) and the eight values createOrStore binds on create, in
     * the same order.
     */
    private static String getSQLInsert() {
	return "insert into " + TABLE_NAME + " " + "(" + "SORTINGIMPORTDEFINITION_ID, " + "PLANT_ID, "
		+ "WORKSTATION_ID, " + "LOCATION, " + "NEXTLOCATION, " + "TRANSACTIONTYPE, " + "SYSTEMUSER_ID, "
		+ "TIMESTAMP " + ") " + "values" + " ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
	return "update " + TABLE_NAME + " set " + "PLANT_ID = ?, " + "WORKSTATION_ID = ?, " + "LOCATION = ?, "
		+ "NEXTLOCATION = ?, " + "TRANSACTIONTYPE = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? "
		+ " where SORTINGIMPORTDEFINITION_ID = ? ";
    }

    private static String getSQLDelete() {
	return "delete from " + TABLE_NAME + " " + "where SORTINGIMPORTDEFINITION_ID = ? ";
    }

    /**
     * "for update" locks the row until the current transaction ends, so its user and timestamp
     * stay fixed while the caller holds it.
     */
    private static String getLockAndGetUpdateInfo() {
	return "select SYSTEMUSER_ID, TIMESTAMP from " + TABLE_NAME + " " + "where "
		+ "SORTINGIMPORTDEFINITION_ID = ? for update ";
    }
}
