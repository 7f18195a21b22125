/*
 * Maps rows of the CONTRACTATTRIBUTE table to ContractAttribute objects and back for the shared
 * PersistenceDelegate code. The constructor puts the insert, update, delete, single-row load and
 * lock statements into inherited fields. The create, store and loadInfo callbacks then bind
 * parameters to those prepared statements, or read columns from them, by position. The query
 * methods take their connection from Transaction, run their own statements and send any failure to
 * ExceptionHandlerServer. Every column read depends on one eight-column order:
 * CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID,
 * TIMESTAMP, NOVALUERULE.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractAttribute;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for ContractAttribute object
 */
@Repository
public final class PDContractAttribute extends PersistenceDelegate<ContractAttribute> implements IPDContractAttribute {
    /**
     * Fills the inherited SQL fields once per instance. The placeholder order in each string must
     * match the binding order in createOrStore and loadInfo, because both bind by position.
     */
    public PDContractAttribute() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * get Collection of Objects by selectionCriteria
     *
     * @param SelectionCriteria
     * @return ArrayList
     */
    @Override
    public ArrayList<ContractAttribute> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Only the result set and statement are closed in this method; the connection comes from
        // Transaction.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractAttribute> al = null;
        String sqlStatement;
        try {
            sqlStatement = getSQLSelectAll();
            // getSQLWhere returns null when there are no criteria, and then both the AND suffix
            // and the binding step are skipped. The clause text and the bound variables therefore
            // always come from the same SelectionCriteria.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a starting capacity for the list; it may be zero, and the
            // list still grows as rows are added.
            al = new ArrayList<ContractAttribute>(rs.getFetchSize());

            int index;
            while (rs.next()) {
                // The index restarts at 1 for each row and advances once per getter, so the
                // setters must follow the select list's column order. A column added to the SQL
                // without a matching read here shifts every later field.
                index = 1;
                ContractAttribute contractattribute = new ContractAttribute(rs.getLong(index++));
                contractattribute.setGroupNumber(rs.getInt(index++));
                contractattribute.setSequenceNumber(rs.getInt(index++));
                contractattribute.setFactoryName(rs.getString(index++));
                contractattribute.setInternalName(rs.getString(index++));
                contractattribute.setSystemUserID(rs.getLong(index++));
                contractattribute.setTimestamp(rs.getTimestamp(index++));
                contractattribute.setNoValueRule(rs.getInt(index++));

                al.add(contractattribute);
            }
        } catch (Exception e) {
            // After a failure, al is null if the query never produced a result set, or it holds
            // the rows read so far; the caller receives that value only if handle returns instead
            // of throwing.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Closing has its own try block, so a failure while releasing resources also goes
                // to the handler and does not escape the finally block.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * loads ContractAttribute info for detached object
     *
     * @param stmt  sql statement
     * @param inout ContractAttribute object
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContractAttribute contractAttribute) throws Exception {
        // One index serves both binding and reading. It binds the ID as parameter 1, then, now at
        // 2, starts reading from column 2, which skips CONTRACTATTRIBUTE_ID because the object
        // already carries that ID.
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, contractAttribute.getID());
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException whose vendor code is
            // ExceptionHandlerServer.NO_DATA_FOUND, the same signal createOrStore raises when an
            // update touches no rows.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            contractAttribute.setGroupNumber(rs.getInt(index++));
            contractAttribute.setSequenceNumber(rs.getInt(index++));
            contractAttribute.setFactoryName(rs.getString(index++));
            contractAttribute.setInternalName(rs.getString(index++));
            contractAttribute.setSystemUserID(rs.getLong(index++));
            contractAttribute.setTimestamp(rs.getTimestamp(index++));
            contractAttribute.setNoValueRule(rs.getInt(index++));
        } finally {
            // Only the result set is closed here; the statement was passed in and stays open for
            // the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * loads info of detail objects for ContractAttribute object
     *
     * @param Object     ContractAttribute
     */
    @Override
    public void loadDetails(ContractAttribute contractAttribute) throws ServerArchipelException {
        // do nothing
    }

    /**
     * Create or store ContractAttribute EO object
     *
     * @param stmt              statement
     * @param contractAttribute ContractAttribute object.
     * @param sysUserID         System User ID
     * @param createOperation   if true 'create' operation else 'store' operation
     * @return long             ID of the created ContractAttribute
     */
    public long createOrStore(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID, boolean createOperation) throws Exception {
        // Binds parameters by position for either the CREATE or the STORE text. On create, the
        // next ID is bound at position 1 and the fields at 2 to 8; on store, the fields go to 1 to
        // 7 and the ID is bound last at 8 for the WHERE clause. For example, NoValueRule is
        // parameter 8 on insert and 7 on update. The returned id stays 0 for a store.
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                // Any failure to get the next ID is replaced by an SQLException with a localized
                // message. setID runs only after a new ID was obtained, so the object keeps its
                // old ID on failure.
                id = getTableNextID(Transaction.getConnection(), "CONTRACTATTRIBUTE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            contractAttribute.setID(id);
            stmt.setLong(index++, contractAttribute.getID());
        }
        stmt.setInt(index++, contractAttribute.getGroupNumber());
        stmt.setInt(index++, contractAttribute.getSequenceNumber());

        stmt.setString(index++, contractAttribute.getFactoryName());
        stmt.setString(index++, contractAttribute.getInternalName());

        // The audit columns take the caller's sysUserID and the current clock time, not the values
        // held on the object, so each write restamps the row.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp((new java.util.Date()).getTime()));
        stmt.setInt(index++, contractAttribute.getNoValueRule());
        if (!createOperation) {
            stmt.setLong(index++, contractAttribute.getID());
        }

        int rows = stmt.executeUpdate();
        // Only a store checks the count: zero updated rows means no row has that ID, and this is
        // reported with the NO_DATA_FOUND vendor code.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Creates ContractAttribute EO object
     *
     * @param stmt              sql statement
     * @param contractAttribute ContractAttribute object
     * @param sysUserID         System User ID
     * @return long             the created ContractAttribute ID
     */
    @Override
    public long create(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID) throws Exception {
        return createOrStore(stmt, contractAttribute, sysUserID, true);
    }

    /**
     * Stores changes to attached ContractAttribute EO object
     *
     * @param stmt              sql statement
     * @param contractAttribute ContractAttribute object
     * @param sysUserID         System User ID
     */
    @Override
    public void store(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID) throws Exception {
        createOrStore(stmt, contractAttribute, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // The trailing 0=0 is always true, so callers can append " AND " plus a clause without
        // checking for an existing WHERE. The CA alias is the one the other queries and
        // getDBColumnByProperty refer to.
        return " select CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE " +
                " from CONTRACTATTRIBUTE CA " +
                " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE " +
                " from CONTRACTATTRIBUTE " +
                " where CONTRACTATTRIBUTE_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(8) supplies one placeholder for each of the eight listed columns; the column
        // order here is the binding order used on create.
        return " insert into CONTRACTATTRIBUTE " +
                " (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE ) " +
                " values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        // Seven SET placeholders followed by the ID in the WHERE clause give the eight-parameter
        // order createOrStore uses when storing.
        return " update CONTRACTATTRIBUTE " +
                " set " + " GROUPNUMBER = ?," + " SEQUENCENUMBER = ?," + " FACTORYNAME = ?," + " INTERNALNAME = ?," + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ?," + " NOVALUERULE = ? " +
                " where CONTRACTATTRIBUTE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the selected row until the transaction ends, in databases that support
        // it; only the user and timestamp columns are returned.
        return " select SYSTEMUSER_ID, TIMESTAMP" +
                " from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ? for update ";
    }

    @Override
    public ArrayList<ContractAttribute> getContractAttrCollection(long compliancyTemplateID) throws ServerArchipelException {
        // Returns the attributes that are not yet lines of the given compliancy template, ordered
        // by group and then by sequence number. The NOT EXISTS subquery refers to the CA alias
        // from getSQLSelectAll, so that alias must stay there.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractAttribute> al = null;
        String sqlStatement;
        try {
            sqlStatement = getSQLSelectAll();
            String sqlWhere = " not exists (select * from COMPLIANCYTEMPLATELINE CTL " +
                    "      where CTL.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID " +
                    "     and CTL.COMPLIANCYTEMPLATE_ID = ?) " +
                    "and CA.GROUPNUMBER not between ? and ? " +
                    "order by CA.GROUPNUMBER, CA.SEQUENCENUMBER";
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is the template ID inside the subquery, and parameters 2 and 3 are the
            // BETWEEN bounds. BETWEEN is inclusive, so groups 10 and 15 are excluded while 9 and
            // 16 pass.
            stmt.setLong(1, compliancyTemplateID);
            // group numbers 10 to 15 are left out
            stmt.setInt(2, 10);
            stmt.setInt(3, 15);
            rs = stmt.executeQuery();
            al = new ArrayList<ContractAttribute>(rs.getFetchSize());

            int index;
            while (rs.next()) {
                index = 1;
                long id = rs.getLong(index++);
                ContractAttribute contractattribute = new ContractAttribute(id);
                contractattribute.setGroupNumber(rs.getInt(index++));
                contractattribute.setSequenceNumber(rs.getInt(index++));
                contractattribute.setFactoryName(rs.getString(index++));
                contractattribute.setInternalName(rs.getString(index++));
                contractattribute.setSystemUserID(rs.getLong(index++));
                contractattribute.setTimestamp(rs.getTimestamp(index++));
                contractattribute.setNoValueRule(rs.getInt(index++));

                al.add(contractattribute);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Unlike getCollection, a failure while closing here does not go through the handler;
            // it propagates out of the finally block.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty(String propertyName) {
        // Maps three property names to column names qualified with the CA alias. Matching is
        // case-sensitive, any other name throws IllegalArgumentException, and a null name fails on
        // equals.
        if (propertyName.equals("internalName")) {
            return "CA.INTERNALNAME";
        } else if (propertyName.equals("groupNumber")) {
            return "CA.GROUPNUMBER";
        } else if (propertyName.equals("sequenceNumber")) {
            return "CA.SEQUENCENUMBER";
        } else {
            throw new IllegalArgumentException("Wrong column property name : " + propertyName);
        }
    }

    @Override
    public List<String> getContractAttributesForPricing(long contractID) throws ServerArchipelException {
        // Collects the internal names of group-11 attributes linked to the contract through
        // COMPLIANCYGROUPATTRIBUTES. Returns an empty list when none match, and null if the
        // handler returns after a failure.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> contractPricingAttribute = new ArrayList<String>();
        try {
            String sqlStatement =
            "  \tselect CA.INTERNALNAME     " +
            "\tfrom CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA    " +
            "\twhere CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID   " +
            "\t\tand CA.GROUPNUMBER = ?  " +
            "\t\tand CGA.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 11);
            stmt.setLong(2, contractID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                contractPricingAttribute.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPricingAttribute;
    }
    public List<String> getContractAttributesForProductPricing(long contractID, long productID) throws ServerArchipelException
    {
        // Runs the same query with the same bindings as getContractAttributesForPricing, keyed by
        // contractID alone, and returns an empty list or null in the same cases.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> contractPricingAttribute = new ArrayList<String>();
        try {
            String sqlStatement =
            "  \tselect CA.INTERNALNAME     " +
            "\tfrom CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA    " +
            "\twhere CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID   " +
            "\t\tand CA.GROUPNUMBER = ?  " +
            "\t\tand CGA.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 11);
            stmt.setLong(2, contractID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                contractPricingAttribute.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPricingAttribute;
    }
}
