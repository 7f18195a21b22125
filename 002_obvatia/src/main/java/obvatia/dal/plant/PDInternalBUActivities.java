/*
 * Stores rows that link an activity, a processing business unit and an internal business unit, as
 * children of the activity through PDPOChild. The insert, update and delete statements go to the
 * base class through super, and REMOVE_ALL deletes all rows of one activity. create and store bind
 * their values into the statements they are given. Reads go through rows() with SELECT plus a
 * where clause, and query turns each row into an object whose business units carry only their ids.
 * The two lookup methods build on query to find the internal unit for an activity and a processing
 * unit.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the internal business units a business unit has an activity carried out
 * by (table INTERNALBUACTIVITIES: ACTIVITY_ID, BUSINESSUNIT_ID the processing unit,
 * INTERNALBUSINESSUNIT_ID the unit that does the work, for the internal calculation). The parent
 * of a row is the activity.
 */
@Repository
public class PDInternalBUActivities extends PDPOChild<InternalBUActivities> implements IPDInternalBUActivities {

    /**
     * SELECT ends with a space so that a where clause can be appended, and query reads its six
     * columns by position.
     */
    private static final String SELECT = "select INTERNALBUACTIVITIES_ID, ACTIVITY_ID, BUSINESSUNIT_ID, INTERNALBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP "
            + "from INTERNALBUACTIVITIES ";

    public PDInternalBUActivities() {
        super("insert into INTERNALBUACTIVITIES (INTERNALBUACTIVITIES_ID, ACTIVITY_ID, BUSINESSUNIT_ID, INTERNALBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?)",
                "update INTERNALBUACTIVITIES set ACTIVITY_ID = ?, BUSINESSUNIT_ID = ?, INTERNALBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where INTERNALBUACTIVITIES_ID = ?",
                "delete from INTERNALBUACTIVITIES where INTERNALBUACTIVITIES_ID = ?");
        // Keyed by ACTIVITY_ID, the parent id, so it removes every row of one activity.
        REMOVE_ALL = "delete from INTERNALBUACTIVITIES where ACTIVITY_ID = ?";
        LOAD = SELECT + "where INTERNALBUACTIVITIES_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, InternalBUActivities po, long sysUserID) throws Exception {
        // po gets parentID as its activity id, so the object matches the row about to be inserted.
        long id = getTableNextID(Transaction.getConnection(), "INTERNALBUACTIVITIES");
        po.setActivityID(parentID);
        // Values follow the column order of the insert; a missing business unit is bound as null.
        DbUtils.bind(stmt, id, parentID, ref(po.getBusinessUnit()), ref(po.getInternalBusinessUnit()), sysUserID, now());
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, InternalBUActivities po, long sysUserID) throws Exception {
        // Keeps the activity id already on po and falls back to parentID only when it is 0 or
        // less.
        DbUtils.bind(stmt, po.getActivityID() > 0 ? po.getActivityID() : parentID, ref(po.getBusinessUnit()), ref(po.getInternalBusinessUnit()),
                sysUserID, now(), po.getID());
        // No updated row means no row with this id, reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * A missing business unit becomes null instead of an id, so its column is written empty.
     */
    private static Long ref(BusinessUnit bu) {
        return bu == null ? null : fk(bu.getID());
    }

    @Override
    protected long getParentID(PersistentObject po) {
        // The parent is the activity; the cast requires po to be an InternalBUActivities.
        return ((InternalBUActivities) po).getActivityID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // Empty for null; otherwise names the activity, for example "internal business unit of
        // activity 12".
        return po == null ? "" : "internal business unit of activity " + getParentID(po);
    }

    /**
     * params are bound in order to the placeholders in where. Null columns 2 or 3 give a null
     * business unit rather than one with id 0.
     */
    private ArrayList<InternalBUActivities> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<InternalBUActivities> list = new ArrayList<InternalBUActivities>();
        for (Object[] row : rows(SELECT + where, params)) {
            InternalBUActivities po = new InternalBUActivities(toLong(row[0]));
            po.setActivityID(toLong(row[1]));
            po.setBusinessUnit(row[2] != null ? new BusinessUnit(toLong(row[2])) : null);
            po.setInternalBusinessUnit(row[3] != null ? new BusinessUnit(toLong(row[3])) : null);
            po.setSystemUserID(toLong(row[4]));
            po.setTimestamp(toTimestamp(row[5]));
            po.setDbFlag('X');
            list.add(po);
        }
        return list;
    }

    @Override
    public void loadInfo(InternalBUActivities po) throws ServerArchipelException {
        ArrayList<InternalBUActivities> found = query("where INTERNALBUACTIVITIES_ID = ?", po.getID());
        // With no row, NO_DATA_FOUND goes to the handler; if the handler returns, po stays as it
        // was.
        if (found.isEmpty()) {
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        // Copies the values onto the caller's object instead of replacing it.
        po.setActivityID(found.get(0).getActivityID());
        po.setBusinessUnit(found.get(0).getBusinessUnit());
        po.setInternalBusinessUnit(found.get(0).getInternalBusinessUnit());
        po.setSystemUserID(found.get(0).getSystemUserID());
        po.setTimestamp(found.get(0).getTimestamp());
    }

    @Override
    public ArrayList<InternalBUActivities> loadAll(long parentID) throws ServerArchipelException {
        // Ordered by processing unit and then by internal unit.
        return query("where ACTIVITY_ID = ? order by BUSINESSUNIT_ID, INTERNALBUSINESSUNIT_ID", parentID);
    }

    /** The internal business units the (processing) business unit has the activity carried out by. */
    @Override
    public ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long activityID, long businessUnitID) throws ServerArchipelException {
        // Ordered by internal unit id, so the first entry has the lowest INTERNALBUSINESSUNIT_ID.
        return query("where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ? order by INTERNALBUSINESSUNIT_ID", activityID, businessUnitID);
    }

    /** The internal business unit that carries out the customer's activity for the processing unit; null without one. */
    @Override
    public BusinessUnit getInternalBUForCustomerActivity(long customerActivityTypeID, BusinessUnit businessUnit) throws ServerArchipelException {
        if (businessUnit == null) {
            return null;
        }
        // customerActivityTypeID is matched against ACTIVITY_ID. With several internal units, the
        // one with the lowest id is returned, following the ordering of the query.
        ArrayList<InternalBUActivities> found = getAllInternalBUActivitiesForActivityAndBU(customerActivityTypeID, businessUnit.getID());
        return found.isEmpty() ? null : found.get(0).getInternalBusinessUnit();
    }
}
