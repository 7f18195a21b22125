/*
 * Maps rows of CONTRACTBILLINGCOMMENTS to ContractBillingComments objects and back. Each object
 * holds a contract reference, an integer type, start and end dates, a description, and an audit
 * user and timestamp. The constructor puts the insert, update, delete and single-row load
 * statements into inherited fields, and create, store and loadInfo bind or read them by position,
 * so the column order in every SQL builder must match the index order in the Java code. Queries by
 * criteria, by contract, and by contract and type use the Transaction connection and send failures
 * to ExceptionHandlerServer.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractBillingComments;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for ContractBillingComments object
 */
@Repository
public final class PDContractBillingComments extends PersistenceDelegate<ContractBillingComments> implements IPDContractBillingComments {
    /**
     * Only four inherited SQL fields are set, with no lock statement. The placeholder order in
     * each string must match createOrStore and loadInfo.
     */
    public PDContractBillingComments() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * get Collection of Objects by selectionCriteria
     *
     * @param SelectionCriteria
     * @return ArrayList
     */
    @Override
    public ArrayList<ContractBillingComments> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Appends the criteria clause to the select-all text, whose 0=0 makes the added AND valid.
        // When getSQLWhere returns null, both the clause and the bindings are skipped.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractBillingComments> al = null;
        String sqlStatement;
        try {
            sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a starting capacity; a value of zero still works because the
            // list grows as rows are added.
            al = new ArrayList<ContractBillingComments>(rs.getFetchSize());

            int index;
            while (rs.next()) {
                index = 1;
                // The contract is a new Contract built from CONTRACT_ID alone, not a loaded
                // contract. Reads follow the select column order, from the ID in column 1 to
                // TIMESTAMP in column 8.
                ContractBillingComments contractBillingComments = new ContractBillingComments(rs.getLong(index++));
                contractBillingComments.setContract(new Contract(rs.getLong(index++)));
                contractBillingComments.setType(rs.getInt(index++));
                contractBillingComments.setStartDate(rs.getDate(index++));
                contractBillingComments.setEndDate(rs.getDate(index++));
                contractBillingComments.setDescription(rs.getString(index++));
                contractBillingComments.setSystemUserID(rs.getLong(index++));
                contractBillingComments.setTimestamp(rs.getTimestamp(index++));

                al.add(contractBillingComments);
            }
        } catch (Exception e) {
            // After a failure the returned list may be null or partly filled, depending on when
            // the failure happened; the caller receives it only if handle returns instead of
            // throwing.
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

    /**
     * loads ContractBillingComments info for detached object
     *
     * @param stmt  sql statement
     * @param inout ContractBillingComments object
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContractBillingComments contractBillingComments) throws Exception {
        // The index binds the ID at position 1 and then reads from column 2, skipping the ID
        // column because the object already has it. A missing row raises an SQLException with the
        // NO_DATA_FOUND vendor code.
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, contractBillingComments.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            contractBillingComments.setContract(new Contract(rs.getLong(index++)));
            contractBillingComments.setType(rs.getInt(index++));
            contractBillingComments.setStartDate(rs.getDate(index++));
            contractBillingComments.setEndDate(rs.getDate(index++));
            contractBillingComments.setDescription(rs.getString(index++));
            contractBillingComments.setSystemUserID(rs.getLong(index++));
            contractBillingComments.setTimestamp(rs.getTimestamp(index++));
        } finally {
            // Only the result set is closed; the prepared statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * loads info of detail objects for ContractBillingComments object
     *
     * @param Object     ContractBillingComments
     */
    @Override
    public void loadDetails(ContractBillingComments contractBillingComments) throws ServerArchipelException {
        // do nothing
    }

    /**
     * Create or store ContractBillingComments EO object
     *
     * @param stmt                     statement
     * @param contractBillingComments  ContractBillingComments object.
     * @param sysUserID                System User ID
     * @param createOperation          if true 'create' operation else 'store' operation
     * @return long                    ID of the created ContractBillingComments
     */
    public long createOrStore(PreparedStatement stmt, ContractBillingComments contractBillingComments, long sysUserID, boolean createOperation) throws Exception {
        // Create binds the new ID at 1 and the fields at 2 to 8; store binds the fields at 1 to 7
        // and the ID at 8 for the WHERE clause. For example, DESCRIPTION is parameter 6 on insert
        // and 5 on update. Returns 0 for a store.
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                // On failure the object's ID is left unchanged and an SQLException with a
                // localized message is thrown instead.
                id = getTableNextID(Transaction.getConnection(), "contractBillingComments");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            contractBillingComments.setID(id);
            stmt.setLong(index++, contractBillingComments.getID());
        }
        // getContract() must be non-null before a create or store, because its ID is read directly
        // here.
        stmt.setLong(index++, contractBillingComments.getContract().getID());
        stmt.setLong(index++, contractBillingComments.getType());
        stmt.setDate(index++, contractBillingComments.getStartDate());
        stmt.setDate(index++, contractBillingComments.getEndDate());

        stmt.setString(index++, contractBillingComments.getDescription());

        // The audit columns take the caller's sysUserID and the current clock time, not the user
        // and timestamp held on the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp((new java.util.Date()).getTime()));
        if (!createOperation) {
            stmt.setLong(index++, contractBillingComments.getID());
        }

        int rows = stmt.executeUpdate();
        // A store that changes no rows means no row has that ID, and this is reported with the
        // NO_DATA_FOUND vendor code.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Creates ContractBillingComments EO object
     *
     * @param stmt                    sql statement
     * @param contractBillingComments ContractBillingComments object
     * @param sysUserID               System User ID
     * @return long                   the created ContractBillingComments ID
     */
    @Override
    public long create(PreparedStatement stmt, ContractBillingComments contractBillingComments, long sysUserID) throws Exception {
        return createOrStore(stmt, contractBillingComments, sysUserID, true);
    }

    /**
     * Stores changes to attached ContractBillingComments EO object
     *
     * @param stmt                    sql statement
     * @param contractBillingComments ContractBillingComments object
     * @param sysUserID               System User ID
     */
    @Override
    public void store(PreparedStatement stmt, ContractBillingComments contractBillingComments, long sysUserID) throws Exception {
        createOrStore(stmt, contractBillingComments, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // The 0=0 lets getCollection append " AND " with a criteria clause. The table has no
        // alias, so getDBColumnByProperty returns bare column names.
        return " select CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, ENDDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, ENDDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(8) yields one placeholder per listed column, in the binding order
        // createOrStore uses on create.
        return " insert into CONTRACTBILLINGCOMMENTS" + " (CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, ENDDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP )" + " values (" + getParams(8) + ")";
    }

    private static String getSQLUpdate() {
        // Seven SET placeholders followed by the ID in the WHERE clause match the binding order
        // createOrStore uses on store.
        return " update CONTRACTBILLINGCOMMENTS" + " set" + " CONTRACT_ID = ?," + " TYPE = ?," + " STARTDATE = ?," + " ENDDATE = ?," + " DESCRIPTION = ?," + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ?" + " where CONTRACTBILLINGCOMMENTS_ID = ?";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
    }

    @Override
    public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException {
        // Returns the first row for the contract and type. Only one rs.next() call is made, so any
        // further matching rows are ignored, and there is no ORDER BY to fix which row comes
        // first.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, ENDDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? and TYPE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setInt(2, type);
            rs = stmt.executeQuery();
            int index;
            if (rs.next()) {
                index = 1;
                ContractBillingComments cbc = new ContractBillingComments(rs.getLong(index++));
                cbc.setContract(new Contract(rs.getLong(index++)));
                cbc.setType(rs.getInt(index++));
                cbc.setStartDate(rs.getDate(index++));
                cbc.setEndDate(rs.getDate(index++));
                cbc.setDescription(rs.getString(index++));
                cbc.setSystemUserID(rs.getLong(index++));
                cbc.setTimestamp(rs.getTimestamp(index++));

                return cbc;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached when no row matched, or when the handler returned after a failure; in both cases
        // the caller gets NoDataFoundException instead of null.
        throw new NoDataFoundException("", "");
    }

    @Override
    public ArrayList<ContractBillingComments> getContractBillingCommentsForContractID(long contractID) throws ServerArchipelException {
        // Returns every comment of the contract in database order. Gives an empty list when there
        // are none and null if the handler returns after a failure; the finally block closes
        // resources on all three paths.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select CONTRACTBILLINGCOMMENTS_ID, CONTRACT_ID, TYPE, STARTDATE, ENDDATE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            int index;
            ArrayList<ContractBillingComments> billingComments = new ArrayList<ContractBillingComments>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                ContractBillingComments cbc = new ContractBillingComments(rs.getLong(index++));
                cbc.setContract(new Contract(rs.getLong(index++)));
                cbc.setType(rs.getInt(index++));
                cbc.setStartDate(rs.getDate(index++));
                cbc.setEndDate(rs.getDate(index++));
                cbc.setDescription(rs.getString(index++));
                cbc.setSystemUserID(rs.getLong(index++));
                cbc.setTimestamp(rs.getTimestamp(index++));

                billingComments.add(cbc);
            }
            return billingComments;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps upper-case property names to identical unaliased column names. Matching is
        // case-sensitive, so a lower-case name such as "type" is rejected with
        // IllegalArgumentException like any other unknown name.
        if (property.equals("CONTRACT_ID")) {
            return "CONTRACT_ID";
        } else if (property.equals("TYPE")) {
            return "TYPE";
        } else if (property.equals("STARTDATE")) {
            return "STARTDATE";
        } else if (property.equals("ENDDATE")) {
            return "ENDDATE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
}
