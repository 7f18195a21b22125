/*
 * Reads and writes contract product image care rows in the CONTRACTPRODUCTIMAGECARE table, keyed
 * by CONTRACTPRODUCT_ID. The constructor fills the inherited statement fields with SQL text.
 * create, store and loadInfo only bind values to a statement they are handed and execute it.
 * getCollection and the compliancy rule lookup prepare their own statements on the connection from
 * Transaction. A NULL compliancy rule is read back as 999 and 999 is written back as NULL, so
 * reads and writes must keep that mapping in step.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductImageCare;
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
public final class PDContractProductImageCare extends PersistenceDelegate<ContractProductImageCare>
        implements IPDContractProductImageCare {

    /**
     * Each SQL text is built once per instance, and its parameter order must match the binding
     * order in createOrStore and loadInfo.
     */
    public PDContractProductImageCare() {
        super();
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * The criteria's WHERE fragment is appended to the fixed "where 0=0" with AND, and variables
     * are bound only when a fragment exists. If an exception is raised before the list is created
     * and handle returns normally, null is returned.
     */
    @Override
    public ArrayList<ContractProductImageCare> getCollection(final SelectionCriteria criteria) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        ArrayList<ContractProductImageCare> list = null;
        try {
            String sqlStatement = getSQLSelectAll();
            final String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, criteria);
            }
            resultSet = stmt.executeQuery();
            // getFetchSize is a driver hint, not the row count, so it only sets the starting
            // capacity.
            list = new ArrayList<ContractProductImageCare>(resultSet.getFetchSize());
            while (resultSet.next()) {
                final long id = resultSet.getLong(1);
                // Column 1 already held the ID, so reading starts at column 2 and follows the
                // select order: rule, image care, user, timestamp.
                int index = 1;
                ++index;
                final ContractProductImageCare contractproductimagecare = new ContractProductImageCare(id);
                int compliancyRule = resultSet.getInt(index++);
                // getInt yields 0 for SQL NULL, so wasNull tells a stored NULL from a real 0 and
                // maps it to 999.
                if (resultSet.wasNull()) {
                    compliancyRule = 999;
                }
                contractproductimagecare.setCompliancyRule(compliancyRule);
                contractproductimagecare.setImageCare(resultSet.getInt(index++));
                contractproductimagecare.setSystemUserID(resultSet.getLong(index++));
                contractproductimagecare.setTimestamp(resultSet.getTimestamp(index++));
                list.add(contractproductimagecare);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(resultSet, stmt);
        }
        return list;
    }

    /**
     * Binds the ID as the only parameter and copies columns 2 to 5 onto the given object. A
     * missing row raises an SQLException whose vendor code is NO_DATA_FOUND. Only the result set
     * is closed here, because the statement belongs to the caller.
     */
    @Override
    public void loadInfo(final PreparedStatement stmt, final ContractProductImageCare contractproductimagecare) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, contractproductimagecare.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                int compliancyRule = rs.getInt(index++);
                if (rs.wasNull()) {
                    compliancyRule = 999;
                }
                contractproductimagecare.setCompliancyRule(compliancyRule);
                contractproductimagecare.setImageCare(rs.getInt(index++));
                contractproductimagecare.setSystemUserID(rs.getLong(index++));
                contractproductimagecare.setTimestamp(rs.getTimestamp(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

	/**
	 * Returns -1 when no row exists for the contract product, 999 when the row holds NULL, and
	 * otherwise the stored rule. -1 also comes back if an exception is handled without being
	 * rethrown.
	 */
	@Override
	public int getImageCareCompliancyRuleForContractProduct(long contractProductID)
			throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int compliancyRule = -1;
        
        try {
            String sqlStatement = "" +
                    "	select CPIC.COMPLIANCYRULE from CONTRACTPRODUCTIMAGECARE CPIC where CPIC.CONTRACTPRODUCT_ID = ?" ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            
            if (rs.next()) {            	
            	compliancyRule = rs.getInt(1);
            	
                if (rs.wasNull()) {
                    compliancyRule = 999;
                }                	            	
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);            
        }
        
		return compliancyRule;
	}
	
    @Override
    public void loadDetails(final ContractProductImageCare contractproductimagecare) throws ServerArchipelException {
    	
    }

    /**
     * Binds both the insert and the update, whose positions differ. On create the ID goes first
     * (ID, rule, image care, user, timestamp). On store it goes last, so the rule lands at 1 and
     * the ID at 5. The user is always sysUserID and the timestamp is always the current time, not
     * the values held by the object. id is never assigned, so the result is always 0.
     */
    public long createOrStore(final PreparedStatement stmt, final ContractProductImageCare contractproductimagecare, final long sysUserID, final boolean createOperation) throws SQLException {
        long id = 0L;
        int index = 1;
        if (createOperation) {
            stmt.setLong(index++, contractproductimagecare.getID());
        }
        // 999 stands for a NULL compliancy rule in the database
        if (contractproductimagecare.getCompliancyRule() == 999) {
            // Type code 2 is java.sql.Types.NUMERIC.
            stmt.setNull(index++, 2);
        } else {
            stmt.setInt(index++, contractproductimagecare.getCompliancyRule());
        }
        stmt.setInt(index++, contractproductimagecare.getImageCare());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, contractproductimagecare.getID());
        }
        final int rows = stmt.executeUpdate();
        // An update that touches no row means the record is missing, and this is reported as
        // NO_DATA_FOUND. Inserts are not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(final PreparedStatement stmt, final ContractProductImageCare contractproductimagecare, final long sysUserID) throws SQLException {
        return createOrStore(stmt, contractproductimagecare, sysUserID, true);
    }

    @Override
    public void store(final PreparedStatement stmt, final ContractProductImageCare contractproductimagecare, final long sysUserID) throws SQLException {
        createOrStore(stmt, contractproductimagecare, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // The always-true 0=0 lets getCollection append " AND ..." without checking whether a
        // where clause already exists.
        return " select CONTRACTPRODUCT_ID, COMPLIANCYRULE, IMAGECARE, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTPRODUCTIMAGECARE  where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select CONTRACTPRODUCT_ID, COMPLIANCYRULE, IMAGECARE, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTPRODUCTIMAGECARE  where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getSQLInsert() {
        // These five columns must stay in the order createOrStore binds them on create.
        return new StringBuilder(" insert into CONTRACTPRODUCTIMAGECARE  (CONTRACTPRODUCT_ID, COMPLIANCYRULE, IMAGECARE, SYSTEMUSER_ID, TIMESTAMP )  values ( ").append(getParams(5)).append(" )").toString();
    }

    private static String getSQLUpdate() {
        return " update CONTRACTPRODUCTIMAGECARE  set  COMPLIANCYRULE = ?, IMAGECARE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // "for update" locks the selected row until the surrounding transaction ends.
        return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTIMAGECARE where CONTRACTPRODUCT_ID = ? for update ";
    }
}
