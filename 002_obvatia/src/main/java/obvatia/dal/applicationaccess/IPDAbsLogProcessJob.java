/*
 * Declares persistence for AbsLogProcessJob beyond IPersistenceDelegate: an update by record ID,
 * and a deletion that takes a java.sql.Date and a PlantProcess and returns an int.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

public interface IPDAbsLogProcessJob extends IPersistenceDelegate<AbsLogProcessJob> {

    void updateAbsLogProcessJobForEndTimestamp(long id) throws ServerArchipelException;

    int deleteAbsProcessLog(Date dateFrom, PlantProcess plantProcess) throws ServerArchipelException;
}
