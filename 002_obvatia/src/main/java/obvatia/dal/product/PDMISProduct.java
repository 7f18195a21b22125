/*
 * Maps MISProduct objects to rows of the MISPRODUCT table and keeps their descriptions in step
 * through an injected DescriptionObjectPDHelper set up for MISPRODUCT_DESC. The constructor fills
 * the inherited statement fields with SQL built by the static helpers at the bottom. The delegate
 * methods bind those statements, run them, and copy columns into or out of MISProduct. Each
 * product row that is read or written is followed by a load or store of that product's
 * descriptions through the helper.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MISProduct;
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
public final class PDMISProduct extends PersistenceDelegate<MISProduct> implements IPDMISProduct {
    /**
     * Shared by all methods; it gets its table name in initialize, which Spring runs after
     * construction and before the bean is handed out.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    @Autowired
    public PDMISProduct(DescriptionObjectPDHelper pdDescriptionObject) {
        super();
        this.pdDescriptionObject = pdDescriptionObject;
        // Fills the SQL fields inherited from PersistenceDelegate with this table's statements.
        // The builders are static and need no instance state, so they can run inside the
        // constructor.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    @PostConstruct
    public void initialize() {
        // Runs once after injection, telling the helper which description table belongs to this
        // entity.
        pdDescriptionObject.initialize("MISPRODUCT_DESC");
    }

	@Override
	public ArrayList<MISProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MISProduct> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            // A null result means no filter, and the base query with its always-true 0=0 returns
            // every row. Otherwise the condition is appended after AND, which 0=0 keeps valid
            // without special handling of the first clause.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Parameters are bound only when a where clause was added, since the bare select
                // has no placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint and may be zero; here it just sets the list's
            // starting capacity.
            al = new ArrayList<MISProduct>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 holds the id, already read, so the rest follow the select list from 2:
                // CODE at 2, SYSTEMUSER_ID at 3, TIMESTAMP at 4.
                int index = 1 + 1;
                MISProduct misproduct = new MISProduct(id);
                misproduct.setCode(rs.getString(index++));
                misproduct.setSystemUserID(rs.getLong(index++));
                misproduct.setTimestamp(rs.getTimestamp(index++));
                // Each row costs one extra descriptions lookup by its id.
                misproduct.setAllDescriptions(pdDescriptionObject.loadDescriptions(misproduct.getID()));
                al.add(misproduct);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the partly filled
            // list, or null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MISProduct po) throws Exception {
        int index = 1;
		MISProduct misproduct = po;
        ResultSet rs =  null;
        // The caller passes the prepared single-row select. Only the id at parameter 1 is bound
        // here, and only the result set is closed, so the statement stays with the caller.
        try {
            // load object
            stmt.setLong(1, misproduct.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is raised as an SQLException carrying
                // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            index = 1 + 1;
            misproduct.setCode(rs.getString(index++));
            misproduct.setSystemUserID(rs.getLong(index++));
            misproduct.setTimestamp(rs.getTimestamp(index++));
            misproduct.setAllDescriptions(pdDescriptionObject.loadDescriptions(misproduct.getID()));
        } finally {
            DbUtils.close(rs);
        }
	}
	
    /**
     * Binds either the insert or the update, whose parameter orders differ. The insert takes ID,
     * CODE, SYSTEMUSER_ID, TIMESTAMP, and the update takes CODE, SYSTEMUSER_ID, TIMESTAMP, then ID
     * for the where clause. On create, index moves from 1 to 2 after the id, so code lands at 2
     * and the timestamp at 4. On store, code lands at 1 and the id at 4. Returns the new id on
     * create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        MISProduct misproduct = (MISProduct) po;
        if (createOperation) {
            try {
                // The new id is fetched before the insert; any failure there is rethrown as an
                // SQLException with a message from the resource bundle.
                id = getTableNextID(Transaction.getConnection(), "MISPRODUCT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The caller's object gets its id here, before the insert runs.
            misproduct.setID(id);
            stmt.setLong(1, misproduct.getID());
            index++;
        }
        stmt.setString(index++, misproduct.getCode());
        // The row records the acting user passed in and the current server time, not the values
        // held on the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // if row not updated
        if (!createOperation && rows == 0) {
            // Only updates are checked this way: zero rows means no row has that id.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are written on both create and store, and only after the main row write has
        // returned.
        pdDescriptionObject.storeDescriptions(misproduct.getID(), sysUserID, misproduct.getAllDescriptions());
        return id;
    }

	@Override
	public long create(PreparedStatement stmt, MISProduct po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MISProduct po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	

	// ---------------------------------------------------------------------------------------
	// Section with private methods delivering SQL statements
	// ---------------------------------------------------------------------------------------
	/**
	 * Get a SQL string for SELECTALL use.
	 * 
	 * @return String
	 */
	private static String getSQLSelectAll() {
	  StringBuilder result = new StringBuilder();
	  result.append("select MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP");
	  // The always-true 0=0 lets getCollection append filters with a leading AND.
	  result.append(" from MISPRODUCT where 0=0");
	  return result.toString();
	}
	
	// ---------------------------------------------------------------------------------------
	    /**
	     * Get a SQL string for SELECT use.
	     * 
	     * @return String
	     */
	    private static String getSQLSelectOneRecord() {
	      StringBuilder result = new StringBuilder();
	      result.append("select MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP");
	      result.append(" from MISPRODUCT where MISPRODUCT_ID = ?");
	      return result.toString();
	    }
	
    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for INSERT use.
     * 
     * @return String
     */
    private static String getSQLInsert() {
        StringBuilder result = new StringBuilder();
        result.append("insert into MISPRODUCT (MISPRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP )");
        // getParams(4) supplies the value list for the four columns named above, which
        // createOrStore binds in that order.
        result.append(" values ( ").append(getParams(4)).append(" )");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for UPDATE use.
     * 
     * @return String
     */
    private static String getSQLUpdate() {
        StringBuilder result = new StringBuilder();
        result.append("update MISPRODUCT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
        result.append(" where MISPRODUCT_ID = ? ");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for DELETE use.
     * 
     * @return String
     */
    private static String getSQLDelete() {
        StringBuilder result = new StringBuilder();
        result.append("delete from MISPRODUCT");
        result.append(" where MISPRODUCT_ID = ? ");
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Get a SQL string for get Update Info use.
     * 
     * @return String
     */
    private static String getLockAndGetUpdateInfo() {
        StringBuilder result = new StringBuilder();
        result.append("select SYSTEMUSER_ID, TIMESTAMP");
        result.append(" from MISPRODUCT");
        // FOR UPDATE locks the selected row until the surrounding transaction ends; only the user
        // and timestamp columns are returned.
        result.append(" where MISPRODUCT_ID = ? for update ");
        return result.toString();
    }
   
}
