/*
 * Persists sales journal groups in the SALESJOURNALGROUP table together with their descriptions.
 * The constructor fills the inherited SQL fields from one TABLE_FIELDS list, so insert and load
 * share a column order. After construction, initialize points the injected
 * DescriptionObjectPDHelper at SALESJOURNALGROUP_DESC. Reads, whether one record through loadInfo
 * or a filtered list through getCollection, map columns onto the object and then fetch its
 * descriptions. Writes bind the group's columns, run the insert or update, then store the
 * descriptions under the group's ID; the active flag is kept as Y or N.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDSalesJournalGroup extends PersistenceDelegate<SalesJournalGroup> implements IPDSalesJournalGroup {

	/**
	 * Reads and writes the description rows; it receives its table name in initialize, which runs
	 * after the constructor.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDSalesJournalGroup(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLE_FIELDS =  "salesjournalgroup_id, code, active, systemuser_id, timestamp";
		CREATE = "insert into SALESJOURNALGROUP ("+TABLE_FIELDS+") values (?, ?, ?, ?, ?)";
		STORE = "update SALESJOURNALGROUP set code = ?, active = ?, systemuser_id = ?, timestamp = ? "+
		        "  where salesjournalgroup_id = ?";
		LOAD = "select "+TABLE_FIELDS + " from SALESJOURNALGROUP where salesjournalgroup_id = ? ";			
		REMOVE = "delete from SALESJOURNALGROUP where salesjournalgroup_id = ?";
	}

	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("SALESJOURNALGROUP_DESC");
	}

	/**
	 * Criteria are appended after WHERE 0=0 with AND, and ORDER BY CODE is added last so it
	 * follows any WHERE text. Each group's descriptions are loaded by a separate call per row.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = 
			"SELECT SALESJOURNALGROUP_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP FROM SALESJOURNALGROUP WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			sqlStatement = sqlStatement + 
			" ORDER BY CODE";
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);	
				SalesJournalGroup salesjournalgroup = new SalesJournalGroup(id);
				salesjournalgroup.setCode(rs.getString(2));
				// Only the exact value Y reads as active; N, NULL or anything else gives false.
				salesjournalgroup.setActive("Y".equals(rs.getString(3)));
				salesjournalgroup.setSystemUserID(rs.getLong(4));
				salesjournalgroup.setTimestamp(rs.getTimestamp(5));
				salesjournalgroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(salesjournalgroup.getID()));				
				al.add(salesjournalgroup);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Binds the ID to the LOAD query, fills po from the single row through readDataIntoObject
     * starting at column 1, then attaches its descriptions; a missing row raises NO_DATA_FOUND.
     */
    public void loadInfo(PreparedStatement stmt, SalesJournalGroup po) throws Exception {

		ResultSet rs = null;
		try {
			SalesJournalGroup salesjournalgroup = po;
			stmt.setLong(1, salesjournalgroup.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readDataIntoObject(rs, po, 1);			
			salesjournalgroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(salesjournalgroup.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads five consecutive columns in TABLE_FIELDS order starting at idx and returns the next
	 * unread index; a call with idx 1 reads columns 1 to 5 and returns 6.
	 */
	public int readDataIntoObject(ResultSet rs, SalesJournalGroup po, int idx) throws SQLException {
		SalesJournalGroup salesjournalgroup = po;
		salesjournalgroup.setID(rs.getLong(idx++));
		salesjournalgroup.setCode(rs.getString(idx++));
		salesjournalgroup.setActive("Y".equals(rs.getString(idx++)));
		salesjournalgroup.setSystemUserID(rs.getLong(idx++));
		salesjournalgroup.setTimestamp(rs.getTimestamp(idx++));		
		return idx;
	}	

    /**
     * On create, binds a new ID followed by code, active, user and timestamp to positions 1 to 5
     * of CREATE. On store, the same values go to 1 to 4 and the ID to 5 for the WHERE of STORE.
     * Descriptions are stored only after the row is written, in the same call.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
	boolean createOperation) throws Exception {

		long id = 0;
		int index = 1;
		SalesJournalGroup salesjournalgroup = (SalesJournalGroup) po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "SALESJOURNALGROUP");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setString(index++, salesjournalgroup.getCode());		
		stmt.setString(index++, salesjournalgroup.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		
		// On create both branches pass the same value, since id was just assigned to po; on store
		// id stays 0, so the record's own ID is used.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, salesjournalgroup.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(salesjournalgroup.getID(), sysUserID, salesjournalgroup.getAllDescriptions());
		}

		return id;
	}

    public long create(PreparedStatement stmt, SalesJournalGroup po, long sysUserID)	throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

    public void store(PreparedStatement stmt, SalesJournalGroup po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public String getDBColumnByProperty(String property) {
		if (property.equals("active")) {
			return "ACTIVE";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
