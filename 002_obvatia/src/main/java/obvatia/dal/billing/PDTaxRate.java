package obvatia.dal.billing;

import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Base delegate of the tax rate tables: one row per parent (city, county, state) and tax type
 * with the start date of the new rate, the old rate and the new rate. The ID of a rate is the ID
 * of its parent, the tax type tells the rates of one parent apart.
 * <p>
 * The subclass sets the statements in its constructor, with the columns in this order:
 * CREATE parent id, tax type, start date, old rate, new rate, user, timestamp;
 * STORE start date, old rate, new rate, user, timestamp, then parent id and tax type for the
 * where clause; LOAD takes the parent id and selects parent id, tax type, start date, old rate,
 * new rate, user, timestamp.
 */
public abstract class PDTaxRate<T extends CityCountyTaxRate> extends PersistenceDelegate<T> {

    public PDTaxRate() {
        super();
    }

    /**
     * Loads all rates of the parent.
     */
    public abstract ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

    /**
     * Rates of the parent given by the condition on "parentID" (or "ID"), optionally only the
     * rates of the tax type given by the condition on "taxType". Without a parent condition the
     * list is empty, the rate tables are only read per parent.
     */
    @Override
    public ArrayList<T> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<T> result = new ArrayList<T>();
        // Null criteria give an empty list, never all rates.
        if (sc == null) {
            return result;
        }
        // A "parentID" condition takes precedence over an "ID" condition.
        SelectionCriteria.ConditionObject parent = sc.getConditionForField("parentID");
        if (parent == null) {
            parent = sc.getConditionForField("ID");
        }
        // A parent condition whose value is not a Number also gives an empty list.
        if (parent == null || !(parent.value instanceof Number)) {
            return result;
        }
        SelectionCriteria.ConditionObject taxType = sc.getConditionForField("taxType");
        // The tax type is filtered in memory after all rates of the parent are loaded.
        ArrayList<T> all = loadAll(((Number) parent.value).longValue());
        if (all == null) {
            return result;
        }
        for (T rate : all) {
            // Only equality is applied, whatever the condition's operator. A tax type value that
            // is not a Number is ignored, and every type is returned.
            if (taxType == null || !(taxType.value instanceof Number)
                    || rate.getTaxType() == ((Number) taxType.value).intValue()) {
                result.add(rate);
            }
        }
        return result;
    }

    @Override
    public long create(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
        // One timestamp serves both the row and the object, so they match.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int index = 1;
        // No new ID is generated. The rate keeps its parent's ID, which is also the return value.
        stmt.setLong(index++, obj.getID());
        stmt.setInt(index++, obj.getTaxType());
        index = bindRates(stmt, obj, index);
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, now);
        stmt.executeUpdate();
        obj.setSystemUserID(sysUserID);
        obj.setTimestamp(now);
        return obj.getID();
    }

    @Override
    public void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int index = bindRates(stmt, obj, 1);
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, now);
        // Parent ID and tax type follow the five set values, as the STORE where clause expects.
        stmt.setLong(index++, obj.getID());
        stmt.setInt(index++, obj.getTaxType());
        if (stmt.executeUpdate() == 0) {
            // no rate of this parent and tax type any more
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // The object is updated only after a row was actually changed.
        obj.setSystemUserID(sysUserID);
        obj.setTimestamp(now);
    }

    /**
     * Reads the rate of the object's parent with the object's tax type; a missing row is
     * reported with the NO_DATA_FOUND code.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, T obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // LOAD returns every rate of the parent. The first row with the object's tax type
                // is used.
                if (rs.getInt(2) != obj.getTaxType()) {
                    continue;
                }
                obj.setStartDateTaxRate(rs.getDate(3));
                obj.setOldTaxRate(rs.getDouble(4));
                obj.setNewTaxRate(rs.getDouble(5));
                obj.setSystemUserID(rs.getLong(6));
                obj.setTimestamp(rs.getTimestamp(7));
                return;
            }
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds start date, old rate and new rate from index on; returns the next index.
     */
    private int bindRates(PreparedStatement stmt, T obj, int index) throws SQLException {
        // A null start date is stored as SQL NULL.
        if (obj.getStartDateTaxRate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setDate(index++, new java.sql.Date(obj.getStartDateTaxRate().getTime()));
        }
        stmt.setDouble(index++, obj.getOldTaxRate());
        stmt.setDouble(index++, obj.getNewTaxRate());
        return index;
    }
}
