/*
 * Maps the rows that link a business unit to a service charge event to and from table
 * BUSERVICECHARGEEVENT. The SQL strings set in the constructor are prepared elsewhere and handed
 * to create, store and loadInfo. Lookups by criteria or by unit and event read plain rows first
 * and turn them into events in toEvents. saveOrUpdateBUServiceCharge updates rows that have an id;
 * for a new row it first looks up the unit and event pair, so a pair already stored is not
 * inserted again.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceChargeEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the service charge events a business unit charges (table
 * BUSERVICECHARGEEVENT, one row per business unit and event).
 */
@Repository
public class PDBUServiceChargeEvent extends PersistenceDelegate<BUServiceChargeEvent> implements IPDBUServiceChargeEvent {

    /**
     * loadInfo reads these columns by position 1 to 5 and toEvents reads them as row[0] to row[4],
     * so their order must not change. The trailing space lets a where clause be appended directly.
     */
    private static final String SELECT = "select BUSERVICECHARGEEVENT_ID, BUSINESSUNIT_ID, SERVICECHARGEEVENT_ID, SYSTEMUSER_ID, TIMESTAMP from BUSERVICECHARGEEVENT ";

    public PDBUServiceChargeEvent() {
        // CREATE puts the id first and STORE puts it last, to match its where clause; create and
        // store bind their values in these two orders.
        CREATE = "insert into BUSERVICECHARGEEVENT (BUSERVICECHARGEEVENT_ID, BUSINESSUNIT_ID, SERVICECHARGEEVENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update BUSERVICECHARGEEVENT set BUSINESSUNIT_ID = ?, SERVICECHARGEEVENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSERVICECHARGEEVENT_ID = ?";
        REMOVE = "delete from BUSERVICECHARGEEVENT where BUSERVICECHARGEEVENT_ID = ?";
        LOAD = SELECT + "where BUSERVICECHARGEEVENT_ID = ?";
        // The for update clause holds a lock on the row until the transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from BUSERVICECHARGEEVENT where BUSERVICECHARGEEVENT_ID = ? for update";
    }

    @Override
    public long create(PreparedStatement stmt, BUServiceChargeEvent event, long sysUserID) throws Exception {
        // The id is written back to the event before binding, so the caller sees the new key once
        // create returns.
        long id = getTableNextID(Transaction.getConnection(), "BUSERVICECHARGEEVENT");
        event.setID(id);
        // The values follow the column order of CREATE, and now() supplies TIMESTAMP.
        DbUtils.bind(stmt, id, bu(event), sce(event), sysUserID, now());
        stmt.executeUpdate();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, BUServiceChargeEvent event, long sysUserID) throws Exception {
        DbUtils.bind(stmt, bu(event), sce(event), sysUserID, now(), event.getID());
        // No updated row means no row has this id. That case is reported as an SQLException whose
        // vendor code is NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Gives null when no unit is set, otherwise the unit id passed through fk. Both binding and
     * the duplicate lookup in saveOrUpdateBUServiceCharge use it.
     */
    private static Long bu(BUServiceChargeEvent event) {
        return event.getBusinessUnit() != null ? fk(event.getBusinessUnit().getID()) : null;
    }

    private static Long sce(BUServiceChargeEvent event) {
        return event.getServiceChargeEvent() != null ? fk(event.getServiceChargeEvent().getID()) : null;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, BUServiceChargeEvent event) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, event.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Only the stored keys are read; the unit and the event are built from them alone,
            // with no other fields filled.
            event.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            event.setServiceChargeEvent(new ServiceChargeEvent(rs.getLong(3)));
            event.setSystemUserID(rs.getLong(4));
            event.setTimestamp(rs.getTimestamp(5));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Each row must follow the SELECT layout: id, unit, event, user, timestamp. An empty input
     * gives an empty list.
     */
    private static ArrayList<BUServiceChargeEvent> toEvents(ArrayList<Object[]> rows) {
        ArrayList<BUServiceChargeEvent> list = new ArrayList<BUServiceChargeEvent>();
        for (Object[] row : rows) {
            BUServiceChargeEvent event = new BUServiceChargeEvent(toLong(row[0]));
            event.setBusinessUnit(new BusinessUnit(toLong(row[1])));
            event.setServiceChargeEvent(new ServiceChargeEvent(toLong(row[2])));
            event.setSystemUserID(toLong(row[3]));
            event.setTimestamp(toTimestamp(row[4]));
            list.add(event);
        }
        return list;
    }

    @Override
    public ArrayList<BUServiceChargeEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            String where = getSQLWhere(sc);
            // With no where clause from the criteria the whole table is read. Results are ordered
            // by unit, then by event.
            stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by BUSINESSUNIT_ID, SERVICECHARGEEVENT_ID");
            // Binding is skipped when there is no where clause, because the statement then has no
            // placeholders.
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The rows are only collected here; they are turned into events after the result
                // set and statement are closed.
                rows.add(new Object[] {rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getTimestamp(5)});
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return toEvents(rows);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // These are the properties that criteria may filter on; any other name throws
        // IllegalArgumentException.
        if (property.equals("id")) return "BUSERVICECHARGEEVENT_ID";
        if (property.equals("businessUnit")) return "BUSINESSUNIT_ID";
        if (property.equals("serviceChargeEvent")) return "SERVICECHARGEEVENT_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /** The row of the business unit for the event; null when the unit does not charge it. */
    @Override
    public BUServiceChargeEvent getBUServiceCharge(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException {
        ArrayList<BUServiceChargeEvent> found = toEvents(rows(SELECT + "where BUSINESSUNIT_ID = ? and SERVICECHARGEEVENT_ID = ?", businessUnitID, serviceChargeEventID));
        // When several rows match, the first one read is returned. The query has no order by, so
        // which row comes first is not fixed.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public void deteleBUServiceChargeEvent(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException {
        // Every row of the pair is deleted. When none is deleted, the handler gets an SQLException
        // coded NO_DATA_FOUND.
        if (execute("delete from BUSERVICECHARGEEVENT where BUSINESSUNIT_ID = ? and SERVICECHARGEEVENT_ID = ?", businessUnitID, serviceChargeEventID) == 0) {
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
        }
    }

    /**
     * Stores each row: a row with an id is updated; a new one is inserted unless the unit already
     * has a row for the event, which then keeps it.
     */
    @Override
    public void saveOrUpdateBUServiceCharge(ArrayList<BUServiceChargeEvent> buServiceChargeEvents) throws ServerArchipelException {
        for (BUServiceChargeEvent event : buServiceChargeEvents) {
            // A positive id means the row is already stored, so it is updated in place.
            if (event.getID() > 0) {
                store(event);
                continue;
            }
            // A missing unit or event is looked up as 0. For example, a new event for unit 7 and
            // event 3, where row 42 already exists for that pair, takes id 42 and nothing is
            // written for it.
            BUServiceChargeEvent existing = getBUServiceCharge(bu(event) != null ? bu(event) : 0, sce(event) != null ? sce(event) : 0);
            if (existing != null) {
                event.setID(existing.getID());
            } else {
                create(event);
            }
        }
    }
}
