/*
 * Binds IPersistenceDelegate to ContainersPerStop and adds one grid query keyed by a route stop
 * id, returning an untyped ArrayList.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContainersPerStop extends IPersistenceDelegate<ContainersPerStop> {
  public ArrayList getAllContainersPerStopForGrid(long routeStopId) throws ServerArchipelException;
}
