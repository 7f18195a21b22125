/*
 * Declares the persistence contract for RouteControl records. It covers lookups by route key,
 * date, plant, employee number, truck code or plant and mobile codes, and updates of packing,
 * sorting, settlement, export, return, workstation and PDA status fields. It also has collection
 * queries, many driven by a SelectionCriteria, that feed screens such as check-in, packing
 * assistant and special orders. It extends IPersistenceDelegate typed to RouteControl and
 * redeclares dynamicGetCollection from it. Many queries return a raw ArrayList, so the element
 * type is not fixed by the signature and callers cast what they read.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDRouteControl extends IPersistenceDelegate<RouteControl> {

  boolean canInvoiceForBU(long routeControlID, long buID) throws ServerArchipelException;

  /**
   * First of three overloads: this one takes only the route key and date, the next adds
   * excludeCompletedRouteControl, and the four-argument form also adds
   * excludeInvoicedRouteControl.
   */
  RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate) throws ServerArchipelException;

  RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl) throws ServerArchipelException;

  RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl, boolean excludeInvoicedRouteControl) throws ServerArchipelException;

  void lockRouteControl(long routecontrolID) throws ServerArchipelException;

  boolean hasRouteControlPackingNotes(long routecontrol_id, long packingnote_id, boolean packingnote_delivery, boolean packingnote_newInProgress) throws ServerArchipelException;

  /**
   * Keyed on an employee number rather than a route control id, and returns a raw ArrayList whose
   * element type the caller must know.
   */
  ArrayList getCollectionForDriverDeparture(long employeeNumber, boolean onlyExported) throws ServerArchipelException;

  void updateRouteControlAfterCancelInvoice(long rcKey) throws ServerArchipelException;

  /**
   * Takes the PackingNote object itself rather than its id.
   */
  void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException;

  /**
   * Overloaded below: this form takes an id and an int status and returns nothing, while the form
   * taking a RouteControl hands back a DTORouteControlPackingStatus.
   */
  void updateRouteControlPackingStatus(long routecontrolID, int packingStatus) throws ServerArchipelException;

  ArrayList getOutstandingRecords(long customerID, long plantID, long buID) throws ServerArchipelException;

  ArrayList getOutstandingNotInvoicedRecords(long customerID, long buID) throws ServerArchipelException;

  /**
   * Unlike the raw ArrayList queries, this returns a typed List<RouteControl>, and its only input
   * is the SelectionCriteria.
   */
  List<RouteControl> getAvailableRouteControl(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException;

  void updateRouteControlSettlementStatusInProgress(long routeControlID) throws ServerArchipelException;

  /**
   * Three getRouteControlforPDA overloads exist: this one takes an employee number and plant id
   * and returns a raw ArrayList, while the other two take plant and mobile code strings and return
   * a single RouteControl.
   */
  ArrayList getRouteControlforPDA(long employeeNr, long plantID) throws ServerArchipelException;

  /**
   * The int option and the two booleans are passed in as they are; the signature sets no range for
   * option.
   */
  void updateMarkTransfer(long srcRouteControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops) throws ServerArchipelException;

  ArrayList getNotCompletePackingRouteControls(long routeID) throws ServerArchipelException;

  RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate) throws ServerArchipelException;

  void updateExportDate(long routeControlID) throws ServerArchipelException;

  RouteControl getRouteControlforPDA(String plantCode, String mobileCode) throws ServerArchipelException;

  /**
   * Same lookup as the two-string form, with a soilCountLineID added as a further key.
   */
  RouteControl getRouteControlforPDA(String plantCode, String mobileCode, long soilCountLineID) throws ServerArchipelException;

  /**
   * routeControlIds is a raw ArrayList, so the type of its elements is not checked at compile
   * time.
   */
  ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds) throws ServerArchipelException;

  /**
   * Takes a raw list of routes and an int action; the signature does not restrict which action
   * values are allowed.
   */
  void updateRouteControlSortingStatus(ArrayList routes, int action) throws ServerArchipelException;

  RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate, long routeNumber) throws ServerArchipelException;

  /**
   * Returns the business unit as a long id, not a BusinessUnit object, for a route, customer and
   * driving date.
   */
  long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException;

  ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException;

  /**
   * Shorter overload of the six-argument form further down, which adds the assignRoute and
   * manualInvoice flags.
   */
  ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException;

  VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, Date deliveryDate) throws ServerArchipelException;

  /**
   * The four int arguments are positions passed alongside the visibleColumns string; the signature
   * ties no range or ordering to them.
   */
  ArrayList getCollectionPerformance(SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage)
      throws ServerArchipelException;

  VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlID) throws ServerArchipelException;

  List<RouteControl> getImportedRouteControls(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  RouteControl loadRouteControlMinInfo(long routecontrol_id) throws ServerArchipelException;

  RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException;

  @Override
  ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

  RouteControl getRouteControlForOutscanSortBatch(Date date, long routeID) throws ServerArchipelException;

  /**
   * Keyed on a truck code string and a date, and returns the value as a double.
   */
  double getMileagePrevDay(String truckCode, Date routeControlDate) throws ServerArchipelException;

  void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl, boolean movedIN) throws ServerArchipelException;

  /**
   * dateType is a short, so callers pass a narrowed integer constant.
   */
  ArrayList getAllRouteControlForPackingAssistant(long plantID, long plantDepartmentID, Date referenceDate, short dateType) throws ServerArchipelException;

  Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException;

  ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria selectionCriteria, long cust_id, long route_id, boolean assignRoute, boolean manualInvoice)
      throws ServerArchipelException;

  void updatePackingStatusAfterPNProcessing(ArrayList packingNotes) throws ServerArchipelException;

  /**
   * Same update as the one-argument overload, with one packing note id passed as excludePNId.
   */
  void updatePackingStatusAfterPNProcessing(ArrayList packingNotes, long excludePNId) throws ServerArchipelException;

  /**
   * allRoutes and routesWithPackingNotes are ints, not booleans, so each takes any integer value
   * the caller supplies.
   */
  ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria selectionCriteria, int allRoutes, int routesWithPackingNotes)
      throws ServerArchipelException;

  /**
   * The only packing-status update that returns a result, a DTORouteControlPackingStatus, built
   * from a whole RouteControl.
   */
  DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl routecontrol) throws ServerArchipelException;

  ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long routeFromID, long routeToID, Date date) throws ServerArchipelException;

  void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException;

  /**
   * rcIDs is a raw ArrayList; updateAll is a separate boolean passed alongside it.
   */
  void updateAllRouteControlsForOutscanBulk(ArrayList rcIDs, boolean updateAll) throws ServerArchipelException;

  void updateNotConnectedNotes(long routeControlID) throws ServerArchipelException;

  DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlID) throws ServerArchipelException;

  ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  /**
   * Takes two user place-of-work ids, one named as excluded, and a raw list of route controls.
   */
  void updateRoutesControlCollectWorkstation(long userPlaceOfWorkID, long excludeNowUserPlaceOfWorkID, ArrayList routeControlList)
      throws ServerArchipelException;

  String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

  boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

  ArrayList<RouteControl> getRoutesForCheckInScreen(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList) throws ServerArchipelException;

  /**
   * Overload of the one-argument form with an added printHangers flag; both return customers as
   * ArrayList<Customer>.
   */
  ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean printHangers) throws ServerArchipelException;

  void updateRouteControlWorkstationLock(long excludeNowUserPlaceOfWorkID, boolean isLock) throws ServerArchipelException;

  void assignManualInvoicesToRouteControl(RouteControl routecontrol, RouteStop routestop) throws ServerArchipelException;

  void updateRouteControlPocketPcStatus(String driverCode, int status) throws ServerArchipelException;

  void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException;

  void updateEmailCNTUsageRpt(long rcID, boolean checkForStatusNotApplicable) throws ServerArchipelException;

  /**
   * Returns one boolean for the whole list of route controls, not a result per entry.
   */
  boolean calculateDnNotLinked(ArrayList<RouteControl> routeControlList) throws ServerArchipelException;

  void updatePackingStatusAfterPNReduce(ArrayList packingNotes) throws ServerArchipelException;

  boolean existsPickUpContainersForThisDateAndCustomer(Date today, long customerID) throws ServerArchipelException;

  List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routecontrol) throws ServerArchipelException;

  ArrayList<RouteControl> getCollectionForSampleInvoices(long currencyID, long placeOfWorkID, long ritinID, long executedBy, Date dateFrom)
      throws ServerArchipelException;

  /**
   * Returns the exported-to-PDA state as an int code, not a boolean.
   */
  int getRouteControlExportedToPDAStatus(long routeControlID) throws ServerArchipelException;

  Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException;

  boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException;

  /**
   * Returns typed PARouteControlDTO entries, keyed on an executed-by id and a place of work.
   */
  List<PARouteControlDTO> getRouteControlListForPA(long execBy, long placeOfWork) throws ServerArchipelException;

  long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException;

  DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlId) throws ServerArchipelException;

  void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus) throws ServerArchipelException;

  /**
   * Returns a typed List<RouteControl> for a date, currency id and route id.
   */
  List<RouteControl> getRouteControlWithPAStatusImported(Date date, long currencyid, long routeID) throws ServerArchipelException;
}
