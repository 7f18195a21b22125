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

/**
 * Persistence delegate for route controls, one per route and date as the lookups by route and date
 * suggest.
 */
public interface IPDRouteControl extends IPersistenceDelegate<RouteControl> {

  boolean canInvoiceForBU(long paramLong1, long paramLong2) throws ServerArchipelException;

  /**
   * Overloads differ only in trailing boolean flags. Keep the parameter order when calling, since
   * the flags are not named.
   */
  RouteControl getRouteControlForRouteAndDate(long paramLong, Date paramDate) throws ServerArchipelException;

  /**
   * The extra boolean changes how the lookup behaves; check the implementation before swapping
   * overloads.
   */
  RouteControl getRouteControlForRouteAndDate(long paramLong, Date paramDate, boolean paramBoolean) throws ServerArchipelException;

  RouteControl getRouteControlForRouteAndDate(long paramLong, Date paramDate, boolean paramBoolean1, boolean paramBoolean2) throws ServerArchipelException;

  /**
   * Takes only the route control id. Callers that need the lock should call this before later
   * updates on the same record.
   */
  void lockRouteControl(long paramLong) throws ServerArchipelException;

  boolean hasRouteControlPackingNotes(long paramLong1, long paramLong2, boolean paramBoolean1, boolean paramBoolean2) throws ServerArchipelException;

  /**
   * Returns a raw ArrayList, so element types are not checked at compile time and callers must
   * cast.
   */
  ArrayList getCollectionForDriverDeparture(long paramLong, boolean paramBoolean) throws ServerArchipelException;

  void updateRouteControlAfterCancelInvoice(long paramLong) throws ServerArchipelException;

  void updateStatusOfRouteControlAfterProcessingNote(PackingNote paramPackingNote) throws ServerArchipelException;

  void updateRouteControlPackingStatus(long paramLong, int paramInt) throws ServerArchipelException;

  ArrayList getOutstandingRecords(long paramLong1, long paramLong2, long paramLong3) throws ServerArchipelException;

  ArrayList getOutstandingNotInvoicedRecords(long paramLong1, long paramLong2) throws ServerArchipelException;

  List<RouteControl> getAvailableRouteControl(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  boolean isRouteControlNotImportedFromPocketPC(long paramlong) throws ServerArchipelException;

  void updateRouteControlSettlementStatusInProgress(long paramLong) throws ServerArchipelException;

  ArrayList getRouteControlforPDA(long paramLong1, long paramLong2) throws ServerArchipelException;

  /**
   * The first argument is the source route control id; the two booleans are positional and easy to
   * swap.
   */
  void updateMarkTransfer(long srcRouteControlID, int paramInt, boolean paramBoolean1, boolean paramBoolean2) throws ServerArchipelException;

  ArrayList getNotCompletePackingRouteControls(long paramLong) throws ServerArchipelException;

  RouteControl getRCForOptimizingStatus(long paramLong, Date paramDate) throws ServerArchipelException;

  void updateExportDate(long paramLong) throws ServerArchipelException;

  /**
   * Overloads of getRouteControlforPDA take either two ids or two strings. The string forms return
   * a single control, the id form a list.
   */
  RouteControl getRouteControlforPDA(String paramString1, String paramString2) throws ServerArchipelException;

  RouteControl getRouteControlforPDA(String paramString1, String paramString2, long paramLong) throws ServerArchipelException;

  ArrayList getCollectionFromVStockRoomPerRoute(ArrayList paramArrayList) throws ServerArchipelException;

  void updateRouteControlSortingStatus(ArrayList paramArrayList, int paramInt) throws ServerArchipelException;

  RouteControl getRouteForMoveInvoice(long paramLong1, Date paramDate, long paramLong2) throws ServerArchipelException;

  /**
   * The first two parameters are both longs in a row, so passing them in the wrong order compiles
   * without error.
   */
  long getBusinessUnitIDForRouteControl(long paramlong, long paramLong, Date paramDate) throws ServerArchipelException;

  ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria paramSelectionCriteria) throws ServerArchipelException;

  ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria paramSelectionCriteria, long paramLong1, long paramLong2) throws ServerArchipelException;

  VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long paramLong, Date paramDate) throws ServerArchipelException;

  ArrayList getCollectionPerformance(SelectionCriteria paramSelectionCriteria, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
      throws ServerArchipelException;

  VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlID) throws ServerArchipelException;

  List<RouteControl> getImportedRouteControls(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  RouteControl loadRouteControlMinInfo(long paramLong) throws ServerArchipelException;

  RouteControl getImportedRouteControlInfo(long paramLong) throws ServerArchipelException;

  /**
   * Redeclared from the parent interface to narrow the documented return to a raw ArrayList for
   * this delegate.
   */
  @Override
  ArrayList dynamicGetCollection(SelectionCriteria paramSelectionCriteria) throws ServerArchipelException;

  RouteControl getRouteControlForOutscanSortBatch(Date date, long routeID) throws ServerArchipelException;

  double getMileagePrevDay(String paramString, Date paramDate) throws ServerArchipelException;

  /**
   * The boolean selects a variant of the packing status recalculation after a stop is moved in,
   * moved out or cancelled.
   */
  void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl paramRouteControl, boolean paramBoolean) throws ServerArchipelException;

  ArrayList getAllRouteControlForPackingAssistant(long paramLong1, long paramLong2, Date paramDate, short paramShort) throws ServerArchipelException;

  Date getLastVisitedOnDate(long paramLong) throws ServerArchipelException;

  /**
   * Extends the three-argument overload with two more positional booleans; other callers use the
   * shorter form.
   */
  ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria selectionCriteria, long paramLong1, long paramLong2, boolean paramBoolean1, boolean paramBoolean2)
      throws ServerArchipelException;

  void updatePackingStatusAfterPNProcessing(ArrayList packingNotes) throws ServerArchipelException;

  /**
   * Same as the one-argument form but skips the packing note with the given id, so that note does
   * not count in the status.
   */
  void updatePackingStatusAfterPNProcessing(ArrayList packingNotes, long excludePNId) throws ServerArchipelException;

  ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria selectionCriteria, int allRoutes, int routesWithPackingNotes)
      throws ServerArchipelException;

  /**
   * This overload takes the whole route control and returns the resulting status, unlike the id
   * and int form, which returns nothing.
   */
  DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl routecontrol) throws ServerArchipelException;

  ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long routeFromID, long routeToID, Date date) throws ServerArchipelException;

  void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException;

  /**
   * The boolean widens the update beyond the listed ids when set; the list may still be required
   * by implementations.
   */
  void updateAllRouteControlsForOutscanBulk(ArrayList rcIDs, boolean updateAll) throws ServerArchipelException;

  void updateNotConnectedNotes(long routeControlID) throws ServerArchipelException;

  DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlID) throws ServerArchipelException;

  ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  /**
   * The second id names a workstation to leave out of the update.
   */
  void updateRoutesControlCollectWorkstation(long userPlaceOfWorkID, long excludeNowUserPlaceOfWorkID, ArrayList routeControlList)
      throws ServerArchipelException;

  String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

  boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

  ArrayList<RouteControl> getRoutesForCheckInScreen(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList) throws ServerArchipelException;

  /**
   * The boolean adds hanger printing to the customer lookup; the one-argument form omits it.
   */
  ArrayList<Customer> getAllCustomerForRC(List<RouteControl> routeControlList, boolean printHangers) throws ServerArchipelException;

  void updateRouteControlWorkstationLock(long excludeNowUserPlaceOfWorkID, boolean isLock) throws ServerArchipelException;

  void assignManualInvoicesToRouteControl(RouteControl routecontrol, RouteStop routestop) throws ServerArchipelException;

  void updateRouteControlPocketPcStatus(String driverCode, int status) throws ServerArchipelException;

  void updateRouteControlEmailCNTUsageRpt(long paramLong, int paramInt) throws ServerArchipelException;

  void updateEmailCNTUsageRpt(long rcID, boolean value) throws ServerArchipelException;

  boolean calculateDnNotLinked(ArrayList<RouteControl> routeControlList) throws ServerArchipelException;

  void updatePackingStatusAfterPNReduce(ArrayList packingNotes) throws ServerArchipelException;

  boolean existsPickUpContainersForThisDateAndCustomer(Date today, long customerID) throws ServerArchipelException;

  List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(RouteControl routecontrol) throws ServerArchipelException;

  ArrayList<RouteControl> getCollectionForSampleInvoices(long currencyID, long placeOfWorkID, long ritinID, long executedBy, Date dateFrom)
      throws ServerArchipelException;

  int getRouteControlExportedToPDAStatus(long routeControlID) throws ServerArchipelException;

  Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException;

  boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException;

  List<PARouteControlDTO> getRouteControlListForPA(long execBy, long placeOfWork) throws ServerArchipelException;

  long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException;

  DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlId) throws ServerArchipelException;

  void updateRouteControlReturnStatus(long paramLong, int paramInt) throws ServerArchipelException;

  List<RouteControl> getRouteControlWithPAStatusImported(Date date, long currencyid, long routeID) throws ServerArchipelException;
}
