/*
 * Persistence delegate for PlantProcessHistory with one extra update that takes the id of a single
 * history record.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPlantProcessHistory extends IPersistenceDelegate<PlantProcessHistory> {
    /**
     * Only the id is passed, so the end timestamp's value is not supplied by the caller.
     */
    void updatePlantProcessHistoryEndTimestamp(long plantProcessHistoryId) throws ServerArchipelException;
}
