/*
 * Declares persistence for turnover forecasts, scoped by a business unit, a year and an
 * inclusive-or-exclusive week range that this contract leaves open. The same scope is used to list
 * headers, check for turnover groups and remove all headers. Details are created one at a time,
 * and a duplicate check is offered.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence operations for turnover forecasts and their details.
 */
public interface IPDTurnoverForecastHeader extends IPersistenceDelegate<TurnoverForecastHeader> {

    public ArrayList getCollection(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;
    public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;
    /**
     * Unlike the other methods here, this one declares plain Exception rather than
     * ServerArchipelException, so callers must catch the wider type; it returns a long.
     */
    public long createTurnoverForecastDetail(PersistentObject po) throws Exception;
    public void removeAllTurnoverForecastHeaders(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException;
    public boolean alreadyExists(PersistentObject po) throws ServerArchipelException;
}
