/*
 * Declares the persistence contract for DeliverySchemesPerStop, extending IPDPOChild rather than
 * IPersistenceDelegate. Its queries work on route stops: schemes per stop, moving a customer's
 * stops between routes, and checks, counts and lists over a customer's route stop number range.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDDeliverySchemesPerStop extends IPDPOChild<DeliverySchemesPerStop> {
  public abstract DeliveryScheme getMaxFreqDeliverySchemePerStopForDay(long routeStopId, int weekDay, long DPId) throws ServerArchipelException;

  /**
   * The two geAllDeliverySchemePerStop overloads share routeStopId and lock; the second adds
   * activeOnly.
   */
  public abstract ArrayList geAllDeliverySchemePerStop(long routeStopId, boolean lock) throws ServerArchipelException;

  public abstract ArrayList geAllDeliverySchemePerStop(long routeStopId, boolean lock, boolean activeOnly) throws ServerArchipelException;

  public abstract ArrayList geAllDeliverySchemePerRouteStop(long routeStopId) throws ServerArchipelException;

  public abstract void moveStop(long customerId, long oldRouteId, long newRouteId) throws ServerArchipelException;

  /**
   * existsRouteStops and getNumberOfRouteStops take the same customer, route and stop number
   * range. Only existsRouteStops also takes a department id.
   */
  public abstract boolean existsRouteStops(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr, long departmentId) throws ServerArchipelException;

  public abstract int getNumberOfRouteStops(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr) throws ServerArchipelException;

  public abstract ArrayList getRouteStopsForCustomer(long customerId, long routeId, long fromRouteStopNr, long toRouteStopNr, Date minValidTo) throws ServerArchipelException;

  public abstract void removeOldStop(DeliverySchemesPerStop deliverySchemesPerStop) throws ServerArchipelException;

  public abstract DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerId, long routeId, long routeStopId, int dayOfWeek) throws ServerArchipelException;
}
