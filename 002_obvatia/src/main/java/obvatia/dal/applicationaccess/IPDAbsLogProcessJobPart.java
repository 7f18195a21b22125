/*
 * Declares persistence for AbsLogProcessJobPart, adding two lookups that return a raw ArrayList.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;

public interface IPDAbsLogProcessJobPart extends IPersistenceDelegate<AbsLogProcessJobPart> {

    /**
     * Takes plant, process type and stage as long IDs plus a Timestamp. Callers must cast the
     * elements of the raw list.
     */
    ArrayList getSubProcessNameForLog(long plantId, long elementaryProcessType, long stage,
                                             Timestamp lineEndDate) throws ServerArchipelException;

    ArrayList loadAbsLogProcessJobParts(long absLogProcessJobID) throws ServerArchipelException;
}
