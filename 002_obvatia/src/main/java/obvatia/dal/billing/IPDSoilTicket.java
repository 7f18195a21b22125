/*
 * Declares the persistence contract for SoilTicket records. It can list ticket numbers and
 * outstanding tickets, delete or lock the tickets of a route control, and look up copies to print
 * per customer. It can also move or disconnect tickets between route controls and stops. It
 * extends IPersistenceDelegate typed to SoilTicket, and its list results are raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDSoilTicket extends IPersistenceDelegate<SoilTicket> {

  /**
   * routeControlIds is a raw ArrayList; isOutStanding is a flag passed with it.
   */
  ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControlIds, boolean isOutStanding) throws ServerArchipelException;

  /**
   * Takes the source route control as an id, but the target route control and stop as whole
   * objects.
   */
  void updateRouteControl(long srcRouteControlID, RouteControl newRouteControl, Stop newStop) throws ServerArchipelException;

  /**
   * Takes the base PersistentObject type rather than a narrower one.
   */
  void updateSoilReasonability(PersistentObject soilReasonability) throws ServerArchipelException;

  void deleteSoilTickets(long rcid) throws ServerArchipelException;

  void lockSoilTicketsAndLines(long rcid) throws ServerArchipelException;

  ArrayList getOutstandingTickets(long businessUnitId, long depId) throws ServerArchipelException;

  int getNoOfCopiesToPrint(long customerId) throws ServerArchipelException;

  /**
   * Keyed on both a soil ticket id and a stop id.
   */
  void disconnectSoilTicketFromRouteControl(long soilTicketID, long stopID) throws ServerArchipelException;

  /**
   * Moves every ticket of the customer with this invoice number to the given route control, stop
   * and route stop number.
   */
  void moveSoilTicketToNewRoute(long invoiceNumber, long customerID, long routeControlID, long stopID, long routeStopNumber)
      throws ServerArchipelException;

  ArrayList getSoilTicketsForStop(long stopID) throws ServerArchipelException;
}
