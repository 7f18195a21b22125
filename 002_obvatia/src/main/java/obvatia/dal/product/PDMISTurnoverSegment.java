/*
 * Persists MISTurnoverSegment objects in the MISTURNOVERSEGMENT table, with their descriptions
 * kept through a DescriptionObjectPDHelper bound to MISTURNOVERSEGMENT_DESC. SQL text for insert,
 * update, delete, single load and locking read is built by static methods and stored in inherited
 * fields at construction. getCollection and loadInfo map result columns onto segment objects.
 * create and store share createOrStore, which binds the differing parameter layouts and then saves
 * descriptions. Every method that reads or writes a segment row also reads or writes that
 * segment's descriptions by its id.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MISTurnoverSegment;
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
public final class PDMISTurnoverSegment extends PersistenceDelegate<MISTurnoverSegment> implements IPDMISTurnoverSegment {
    /**
     * Used by every read and write; it learns its description table in initialize, after
     * construction.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    @Autowired
    public PDMISTurnoverSegment(DescriptionObjectPDHelper pdDescriptionObject) {
        super();
        this.pdDescriptionObject = pdDescriptionObject;
        // The inherited statement fields take this table's SQL. The builders are static, so
        // calling them before the object is fully set up is fine.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    @PostConstruct
    public void initialize() {
        // Spring calls this once after injection, binding the helper to the segment description
        // table.
        pdDescriptionObject.initialize("MISTURNOVERSEGMENT_DESC");
    }

	@Override
	public ArrayList<MISTurnoverSegment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MISTurnoverSegment> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            // When sc yields no condition the query keeps only 0=0 and returns all segments. A
            // condition is joined with AND, which works because 0=0 already starts the where
            // clause.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Binding happens only alongside an appended condition; the unfiltered select has
                // no placeholders to fill.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize is a driver hint that can be zero, used here only as the initial list
            // capacity.
            al = new ArrayList<MISTurnoverSegment>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // The id came from column 1, so reading starts at column 2. For example CODE is
                // read at 2 and index becomes 3 for SYSTEMUSER_ID, then 4 for TIMESTAMP.
                int index = 1 + 1;
                MISTurnoverSegment misturnoversegment = new MISTurnoverSegment(id);
                misturnoversegment.setCode(rs.getString(index++));
                misturnoversegment.setSystemUserID(rs.getLong(index++));
                misturnoversegment.setTimestamp(rs.getTimestamp(index++));
                // Descriptions are fetched with a separate call for every segment returned.
                misturnoversegment.setAllDescriptions(pdDescriptionObject.loadDescriptions(misturnoversegment.getID()));
                al.add(misturnoversegment);
            }
        } catch (Exception e) {
            // When the handler does not throw, the return value is whatever list exists: partly
            // filled, or null if the error happened before the list was built.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MISTurnoverSegment po) throws Exception {
        int index = 1;
		MISTurnoverSegment misturnoversegment = po;
        ResultSet rs =  null;
        // Binds only the id at position 1 of the caller's single-record select. Closing only the
        // result set leaves the statement for the caller to close.
        try {
            // load object
            stmt.setLong(1, misturnoversegment.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // No matching row is signalled by an SQLException whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            index = 1 + 1;
            misturnoversegment.setCode(rs.getString(index++));
            misturnoversegment.setSystemUserID(rs.getLong(index++));
            misturnoversegment.setTimestamp(rs.getTimestamp(index++));
            misturnoversegment.setAllDescriptions(pdDescriptionObject.loadDescriptions(misturnoversegment.getID()));
        } finally {
            DbUtils.close(rs);
        }
	}
	
    /**
     * The createOperation flag chooses the layout. The insert binds ID at 1, then CODE,
     * SYSTEMUSER_ID and TIMESTAMP at 2 to 4. The update binds CODE, SYSTEMUSER_ID and TIMESTAMP at
     * 1 to 3 and the id at 4 for its where clause. The return value is the generated id for a
     * create and 0 for a store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        MISTurnoverSegment misturnoversegment = (MISTurnoverSegment) po;
        if (createOperation) {
            try {
                // A new id is drawn for the table before inserting; any error is replaced by an
                // SQLException with a message from the resource bundle.
                id = getTableNextID(Transaction.getConnection(), "MISTURNOVERSEGMENT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The segment object is given its new id before the insert executes.
            misturnoversegment.setID(id);
            stmt.setLong(1, misturnoversegment.getID());
            index++;
        }
        stmt.setString(index++, misturnoversegment.getCode());
        // The stored user is the sysUserID argument and the stored time is now, whatever the
        // object itself holds.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // if row not updated
        if (!createOperation && rows == 0) {
            // Raised only for an update that touched no row, meaning no segment has that id.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are saved for both create and store, after the segment row write has
        // returned.
        pdDescriptionObject.storeDescriptions(misturnoversegment.getID(), sysUserID, misturnoversegment.getAllDescriptions());
        return id;
    }

	@Override
	public long create(PreparedStatement stmt, MISTurnoverSegment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MISTurnoverSegment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	

	// ---------------------------------------------------------------------------------------
	// Section with private methods delivering SQL statements
	// ---------------------------------------------------------------------------------------
		/**
	     * Get a SQL string for SELECTALL use.
	     * @return 			String
	     */
	    private static String getSQLSelectAll() {
	      StringBuilder result = new StringBuilder();
	      result.append("select MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP");
	      // 0=0 gives getCollection a where clause it can extend with AND conditions.
	      result.append(" from MISTURNOVERSEGMENT where 0=0");
	      return result.toString();
	    }
		
		// ---------------------------------------------------------------------------------------
	    /**
	     * Get a SQL string for SELECT use.
	     * @return 			String 
	     */
	    private static String getSQLSelectOneRecord() {
	      StringBuilder result = new StringBuilder();
	      result.append("select MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP");
	      result.append(" from MISTURNOVERSEGMENT where MISTURNOVERSEGMENT_ID = ?");
	      return result.toString();
	    }
	
    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for INSERT use.
     * @return 			String 
     */
    private static String getSQLInsert() {
        StringBuilder result = new StringBuilder();
        result.append("insert into MISTURNOVERSEGMENT (MISTURNOVERSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP )");
        // getParams(4) provides the values clause for the four listed columns, bound by
        // createOrStore in that same order.
        result.append(" values ( ").append(getParams(4)).append(" )");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for UPDATE use.
     * @return 			String
     */
    private static String getSQLUpdate() {
        StringBuilder result = new StringBuilder();
        result.append("update MISTURNOVERSEGMENT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
        result.append(" where MISTURNOVERSEGMENT_ID = ? ");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for DELETE use.
     * @return 			String 
     */
    private static String getSQLDelete() {
        StringBuilder result = new StringBuilder();
        result.append("delete from MISTURNOVERSEGMENT");
        result.append(" where MISTURNOVERSEGMENT_ID = ? ");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for get Update Info use.
     * @return 			String
     */
    private static String getLockAndGetUpdateInfo() {
        StringBuilder result = new StringBuilder();
        result.append("select SYSTEMUSER_ID, TIMESTAMP");
        result.append(" from MISTURNOVERSEGMENT");
        // The FOR UPDATE clause holds a lock on the row for the rest of the transaction while
        // returning its user and timestamp.
        result.append(" where MISTURNOVERSEGMENT_ID = ? for update ");
        return result.toString();
    }
   
}
