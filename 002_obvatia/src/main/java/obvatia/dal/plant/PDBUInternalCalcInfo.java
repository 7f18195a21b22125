package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.SqlRows;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The internal calculation information of a business unit (module INTERNALCALC): per activity the
 * internal business unit that carries it out for the unit, from INTERNALBUACTIVITIES.
 */
@Repository
public class PDBUInternalCalcInfo implements IPDBUInternalCalcInfo {

    /** InternalBUActivities rows of the business unit, by activity. */
    @Override
    public ArrayList loadAllBUInternalCalcInfos(long businessUnitID) throws ServerArchipelException {
        ArrayList<InternalBUActivities> list = new ArrayList<InternalBUActivities>();
        // Rows come back sorted by activity, then by internal unit.
        for (Object[] row : SqlRows.rows("select INTERNALBUACTIVITIES_ID, ACTIVITY_ID, INTERNALBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP "
                + "from INTERNALBUACTIVITIES where BUSINESSUNIT_ID = ? order by ACTIVITY_ID, INTERNALBUSINESSUNIT_ID", businessUnitID)) {
            InternalBUActivities info = new InternalBUActivities(SqlRows.toLong(row[0]));
            info.setActivityID(SqlRows.toLong(row[1]));
            // Every row belongs to the requested unit, so only its ID is filled in.
            info.setBusinessUnit(new BusinessUnit(businessUnitID));
            // A NULL INTERNALBUSINESSUNIT_ID leaves the activity without an internal unit instead
            // of pointing to unit 0.
            info.setInternalBusinessUnit(row[2] != null ? new BusinessUnit(SqlRows.toLong(row[2])) : null);
            info.setSystemUserID(SqlRows.toLong(row[3]));
            info.setTimestamp(SqlRows.toTimestamp(row[4]));
            // The rows are flagged 'X'. PDBusinessUnitActivities flags its own rows ' '.
            info.setDbFlag('X');
            list.add(info);
        }
        return list;
    }
}
