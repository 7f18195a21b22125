/*
 * Maps contract garment settings between ContractComponentGrmSettings objects and the
 * CONTRACTCOMPONENTGRMSETTINGS table, which holds one row per CONTRACT_ID. The settings are an
 * automatic-sales flag and an optional name label layout. The constructor gives the inherited
 * PersistenceDelegate its insert, update, delete, load and lock SQL, which the base class runs
 * through create, store and loadInfo. getCollection lists rows by selection criteria, and
 * existsNameLabelLayout looks up only the layout ID. The nullable NAMELABELLAYOUT_ID maps to a
 * LabelLayout holding just that ID, or to null.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractComponentGrmSettings;
import obvatia.bl.garment.LabelLayout;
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
public final class PDContractComponentGrmSettings extends PersistenceDelegate<ContractComponentGrmSettings> implements IPDContractComponentGrmSettings {

    /**
     * The base class prepares these strings before calling loadInfo, create or store, so their
     * placeholder order must match the binds below.
     */
    public PDContractComponentGrmSettings() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Appends " AND " plus the criteria clause to getSQLSelectAll and binds variables only when a
     * clause exists. For example, "ALLOWAUTOMATICSALES = ?" yields "... where 0=0 AND
     * ALLOWAUTOMATICSALES = ?". If an error is handled without rethrowing, the result can be null.
     */
    public ArrayList<ContractComponentGrmSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        String sqlWhere;
        ArrayList<ContractComponentGrmSettings> al = null;

        try {
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ContractComponentGrmSettings contractComponentGrmSettings = new ContractComponentGrmSettings(rs.getLong(index++));
                contractComponentGrmSettings.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
                contractComponentGrmSettings.setSystemUserID(rs.getLong(index++));
                contractComponentGrmSettings.setTimestamp(rs.getTimestamp(index++));
                // getLong returns 0 for NULL, so wasNull must be checked directly after this read
                // to tell a missing layout from layout ID 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull())
                    contractComponentGrmSettings.setNameLabelLayout(new LabelLayout(id));
                else
                    contractComponentGrmSettings.setNameLabelLayout(null);

                al.add(contractComponentGrmSettings);
            }
        } catch (Exception e) {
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
     * Loads the record with the object's ID into the persistent object.
     *
     * @param contractComponentGrmSettings a persistent object
     */
    public void loadInfo(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings) throws Exception {
        ResultSet rs = null;
        try {
            // The object's ID fills the single CONTRACT_ID placeholder of LOAD.
            stmt.setLong(1, contractComponentGrmSettings.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                contractComponentGrmSettings.setID(rs.getLong(index++));
                contractComponentGrmSettings.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
                contractComponentGrmSettings.setSystemUserID(rs.getLong(index++));
                contractComponentGrmSettings.setTimestamp(rs.getTimestamp(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull())
                    contractComponentGrmSettings.setNameLabelLayout(new LabelLayout(id));
                else
                    contractComponentGrmSettings.setNameLabelLayout(null);
            } else {
                // A missing row raises an SQLException with the NO_DATA_FOUND vendor code, the
                // same signal the update path uses.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Nothing beyond the row itself is loaded for these settings.
     */
    public void loadDetails(ContractComponentGrmSettings contractComponentGrmSettings) throws ServerArchipelException {

    }

    /**
     * The insert binds five values: CONTRACT_ID, the flag, the user, the time and the layout ID.
     * The update binds the four non-key values, then CONTRACT_ID for the WHERE clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        //Persistent attributes
        int index = 1;
        ContractComponentGrmSettings contractComponentGrmSettings = (ContractComponentGrmSettings) po;
        if (createOperation) stmt.setLong(index++, contractComponentGrmSettings.getID());
        stmt.setString(index++, contractComponentGrmSettings.isAllowAutomaticSales() ? "Y" : "N");
        // The audit columns take the caller's user ID and the current server time for this write.
        stmt.setLong(index++, sysUserID);//Do not take the value from po
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));//Do not take the value from po
        // A null layout is written as a NUMERIC SQL NULL, which reads back as null through the
        // wasNull check.
        if (contractComponentGrmSettings.getNameLabelLayout() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractComponentGrmSettings.getNameLabelLayout().getID());

        //Pk Value
        if (!createOperation) stmt.setLong(index++, contractComponentGrmSettings.getID());
        int rows = stmt.executeUpdate();
        // An update that touches no row means this contract has no settings row, and that is
        // reported as NO_DATA_FOUND. The row count of an insert is not checked.
        if ((rows == 0) && (!createOperation)) //no rows affected
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // The result is the object's own ID, so it must already hold the contract ID.
        return contractComponentGrmSettings.getID();
    }

    public long create(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings, long sysUserID) throws Exception {
        return createOrStore(stmt, contractComponentGrmSettings, sysUserID, true);
    }

    public void store(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings, long sysUserID) throws Exception {
        createOrStore(stmt, contractComponentGrmSettings, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // The "where 0=0" tail lets getCollection add criteria with a leading AND.
        return new StringBuilder(" select CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, ")
                .append(" NAMELABELLAYOUT_ID ")
                .append(" from CONTRACTCOMPONENTGRMSETTINGS ")
                .append(" where 0=0")
                .toString();
    }


    private static String getSQLSelectOneRecord() {
        return new StringBuilder(" select CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, NAMELABELLAYOUT_ID ")
                .append(" from CONTRACTCOMPONENTGRMSETTINGS ")
                .append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getSQLInsert() {
        return new StringBuilder(" insert into CONTRACTCOMPONENTGRMSETTINGS ").append(" (CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, NAMELABELLAYOUT_ID ) ")
                .append(" values ( ")
                .append(getParams(5))
                .append(" )")
                .toString();

    }

    private static String getSQLUpdate() {
        return new StringBuilder(" update CONTRACTCOMPONENTGRMSETTINGS ").append(" set ")
                .append(" ALLOWAUTOMATICSALES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, ")
                .append(" NAMELABELLAYOUT_ID = ?")
                .append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getSQLDelete() {
        return new StringBuilder(" delete from CONTRACTCOMPONENTGRMSETTINGS").append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getLockAndGetUpdateInfo() {
        return new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMSETTINGS").append(" where CONTRACT_ID = ? for update ")
                .toString();
    }

    /**
     * Returns the contract's name label layout ID, or -1 when no row exists. A NULL column also
     * gives -1, because the query filters NULL out. Only SQLException goes to the handler here,
     * and other exceptions propagate to the caller.
     */
    public long existsNameLabelLayout(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean result = false;
        try {
            sqlStatement = new StringBuilder(" select CCGS.NAMELABELLAYOUT_ID ")
                    .append("   from CONTRACTCOMPONENTGRMSETTINGS CCGS ")
                    .append("  where CCGS.CONTRACT_ID = ? ")
                    .append("    and CCGS.NAMELABELLAYOUT_ID is not null")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getLong(1);
            else return -1;

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

}
