/*
 * Reads and writes the DAY rows and keeps their per-language codes and descriptions in step
 * through the injected description helper, which is bound to DAY_DESC once the bean is built.
 * create and store write the DAY row first and then the descriptions under the same id. Every read
 * fills the four FIELDS columns through readDataIntoObject and then loads that day's descriptions
 * with one further query per day. The queries for plants join ORDERDEADLINE or PLANTOPERATINGHOURS
 * and share queryDays, which binds its parameters by position.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the days of the week (table DAY, 1 = Monday ... 7 = Sunday; codes and
 * descriptions per language in DAY_DESC).
 */
@Repository
public class PDDay extends PersistenceDelegate<Day> implements IPDDay {

    /**
     * The column order here is the order in which create binds and readDataIntoObject reads.
     */
    private static final String FIELDS = "day_id, daynumber, systemuser_id, timestamp";

    /**
     * The same columns with the alias d, for queries that join other tables.
     */
    private static final String D_FIELDS = "d.day_id, d.daynumber, d.systemuser_id, d.timestamp";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDDay(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        TABLENAME = "DAY";
        TABLENAME_ID = "DAY_ID";
        // Gives "day_id,daynumber,systemuser_id,timestamp", the same list without spaces.
        TABLE_FIELDS = FIELDS.replace(" ", "");
        CREATE = "insert into DAY (" + FIELDS + ") values (" + getParams(4) + ")";
        // The id comes last here, while CREATE has it first.
        STORE = "update DAY set daynumber = ?, systemuser_id = ?, timestamp = ? where day_id = ? ";
        LOAD = "select " + FIELDS + " from DAY where day_id = ? ";
        REMOVE = "delete from DAY where day_id = ? ";
    }

    /**
     * Binds the description helper to DAY_DESC (code and description per language) once injection
     * is done.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("DAY_DESC");
    }

    @Override
    public long create(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
        // An id set by the caller is kept; e.g. a Day with id 3 is inserted as 3, while one with
        // id 0 gets the table's next id.
        long id = obj.getID() > 0 ? obj.getID() : getTableNextID(Transaction.getConnection(), TABLENAME);
        // Set before the insert so that the descriptions below are stored under it.
        obj.setID(id);
        int index = 1;
        stmt.setLong(index++, id);
        stmt.setInt(index++, obj.getDayNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.execute();
        // The descriptions follow the DAY row, under the same id.
        pdDescriptionObject.storeDescriptions(id, obj.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
        int index = 1;
        stmt.setInt(index++, obj.getDayNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, obj.getID());
        // A missing day throws before any description is written.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(obj.getID(), obj.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Day obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading starts at column 1 because LOAD selects FIELDS with day_id first.
            readDataIntoObject(rs, obj, 1);
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the FIELDS columns starting at idx; returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, Day day, int idx) throws SQLException {
        day.setID(rs.getLong(idx++));
        // Read with getByte, the same type that getID takes for a day number.
        day.setDayNumber(rs.getByte(idx++));
        day.setSystemUserID(rs.getLong(idx++));
        day.setTimestamp(rs.getTimestamp(idx++));
        // With idx 1, the four columns are 1 to 4 and 5 is returned, the first column after them.
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, Day po, int idx, boolean loadAll) throws SQLException {
        // The loadAll flag makes no difference here, since the same four columns are read either
        // way.
        return readDataIntoObject(rs, po, idx);
    }

    @Override
    public ArrayList<Day> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // No criteria means no where clause and all days, ordered by day number.
        String sql = "select " + getTableFields("DAY") + " from DAY " + (where != null ? "where " + where : "") + " order by DAY.daynumber";
        ArrayList<Day> result = new ArrayList<Day>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Day day = new Day();
                readDataIntoObject(rs, day, 1);
                // One more query per day fetches its descriptions.
                day.setAllDescriptions(pdDescriptionObject.loadDescriptions(day.getID()));
                result.add(day);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * All seven days with their codes and descriptions in every language, Monday first.
     */
    @Override
    public ArrayList<Day> getAllDaysFullInfo() throws ServerArchipelException {
        return queryDays("select " + D_FIELDS + " from DAY d order by d.daynumber");
    }

    /**
     * The id of the day with the given day number (1 = Monday ... 7 = Sunday); -1 when there is
     * none.
     */
    @Override
    public long getID(byte dayNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Looks up by daynumber, not by id, and uses the first row found.
            stmt = Transaction.getConnection().prepareStatement("select day_id from DAY where daynumber = ?");
            stmt.setInt(1, dayNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when no day has that number, and also when the exception handler returns instead
        // of throwing.
        return -1L;
    }

    /**
     * The delivery days that have an order deadline in the plant (ORDERDEADLINE.DELIVERYDAY_ID).
     */
    @Override
    public List<Day> getDeliveryDaysForOrderDeadLine(long plantID) throws ServerArchipelException {
        // distinct lists a day that has several deadlines in the plant only once.
        return queryDays("select distinct " + D_FIELDS + " from DAY d, ORDERDEADLINE o where o.plant_id = ? "
                + "and o.deliveryday_id = d.day_id order by d.daynumber", plantID);
    }

    /**
     * The days on which the plant has operating hours (PLANTOPERATINGHOURS.DAY_ID).
     */
    @Override
    public List<Day> getDaysForPlantOperatingHours(long plantID) throws ServerArchipelException {
        // distinct lists each day once, however many operating hours it has.
        return queryDays("select distinct " + D_FIELDS + " from DAY d, PLANTOPERATINGHOURS p where p.plant_id = ? "
                + "and p.day_id = d.day_id order by d.daynumber", plantID);
    }

    private ArrayList<Day> queryDays(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Day> result = new ArrayList<Day>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound in order with setObject, so a long such as plantID goes in
                // as a Long.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Day day = new Day();
                readDataIntoObject(rs, day, 1);
                // As in getCollection, each day's descriptions come from a query of their own.
                day.setAllDescriptions(pdDescriptionObject.loadDescriptions(day.getID()));
                result.add(day);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
