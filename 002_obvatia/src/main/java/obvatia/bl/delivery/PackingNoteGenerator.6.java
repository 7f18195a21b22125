package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	ABSResourceBundle res;

	private Session session = AppServer.getCurrentSession();

	private Status genPackingNoteStatus;

	private Status prePackingNoteStatus;

	private DeliveryService deliveryService;

	private BillingService billingService;

	private IPDCustomer pdCustomer;

	private IPDPackingNote pdPackingNote;

	private IPDRoute pdRoute;

	private IPDRouteStop pdRouteStop;

	private IPDStop pdStop;

	private IPDRouteControl pdRouteControl;

	private IPDDeliveryPoint pdDeliveryPoint;

	private IPDLanguage pdLanguage;

	private boolean createRouteControl;

	private boolean hasBagTags;

	private boolean hasExtraBags;

	private boolean generatePrePackingNotes;
	private ArrayList<String> dvToBeUpdated;

	/**
	 * For each customer in the map, this loads the packing note of every bag tag and then creates
	 * the extra bag tags for those notes as one group. A null or empty map does nothing.
	 */
	private void processExtraBagTags(BusinessUnit processBU, Hashtable<Long, ArrayList<BagTag>> hs)
			throws ServerArchipelException {
		if (hs != null && hs.size() > 0) {
			ArrayList<BagTag> bagTagsPerCustomer = new ArrayList<BagTag>();
			for (Iterator it1 = hs.keySet().iterator(); it1.hasNext();) {
				Long i = (Long) it1.next();

				bagTagsPerCustomer = hs.get(i);
				ArrayList<PackingNote> packingNotePerCustomer = new ArrayList<PackingNote>();
				for (int j = 0; j < bagTagsPerCustomer.size(); j++) {
					PackingNote pn = bagTagsPerCustomer.get(j).getPackingNote();
					pdPackingNote.load(pn);
					packingNotePerCustomer.add(pn);
				}
				createExtraBagsBT(packingNotePerCustomer, processBU.getID());
			}
		}
	}

	public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID,
			long businessUnitID, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode,
			String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber,
			long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode,
			Date productionDate, Time packDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode,
			int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
					throws ServerArchipelException {
		createRouteControl = false;
		int val = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
				"ROUTECONTROLCREATION");
		// Route controls are created on the fly only when the plant's ROUTECONTROLCREATION setting
		// is 2 or 4.
		createRouteControl = val == 2 || val == 4;
		dvToBeUpdated = new ArrayList<String>();
		List<RouteStop> routeStops = null;
		BusinessUnit processBU = new BusinessUnit(businessUnitID);
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
				"GeneratePackingNotes", session, true);

		// This starts a fresh per-customer map of created bag tags. It is filled during processing
		// and read after the loop for extra bags.
		pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

		try {

			// Keep the delivery note sequence locked while packing notes are generated
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

			proxyPL.startProcess();
			writePNSelections(proxyPL, selectionType, sortingType, deliveryDate, skipDepartments, stdDelOnly,
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
					minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate);

			genPackingNoteStatus = deliveryService.getStatus("PN", "10");
			if (generatePrePackingNotes)
				prePackingNoteStatus = deliveryService.getStatus("PN", "60");

			routeStops = buildCustomerRouteStopMap(proxyPL, selectionType, deliveryDate, plantID, businessUnitID,
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

			if (routeStops == null || routeStops.isEmpty()) {
				proxyPL.setWarningMessage(res.getString("No_data_found"));
				return;
			}
			// This sort must happen before the loop, because with sortingType 3 the customer
			// message is shown only when the customer number changes, which relies on rows for one
			// customer being adjacent.
			Collections.sort(routeStops, new MyCustomerComparatorOnRoute(sortingType));
			proxyPL.setNoOfUnitsBar(routeStops.size());
			Iterator itRouteStops = routeStops.iterator();
			RouteControl routeControl;
			long prevCustomerNumber;
			// The value -1 is used as a start that differs from any customer number, so the first
			// row always prints its message.
			for (prevCustomerNumber = -1L; itRouteStops.hasNext();) {
				RouteStop rs = (RouteStop) itRouteStops.next();
				Customer cust = rs.getCustomer();
				// A route stop carrying the negated customer ID stands for a customer without a route stop
				if (rs.getID() == -cust.getID())
					rs = null;
				Route route = rs != null ? rs.getRoute() : null;
				if (sortingType == 3) {
					if (prevCustomerNumber != cust.getNumber()) {
						proxyPL.setMessage((new StringBuilder()).append(res.getString("Processing_Customer"))
								.append(" ").append(cust.getNumber()).toString());
						prevCustomerNumber = cust.getNumber();
					}
				} else {
					proxyPL.setMessage((new StringBuilder()).append(res.getString("Processing_Route")).append(" ")
							.append(route != null ? (new StringBuilder()).append(route.getRouteNumber()).toString() : "")
							.append(" ").append(res.getString("Route_Stop1")).append(" ")
							.append(rs != null ? (new StringBuilder()).append(rs.getStopNumber()).toString() : "")
							.append(" ").append(res.getString("Customer")).append(" ").append(cust.getNumber())
							.toString());
				}
				routeControl = null;
				if (route != null)
					routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
				// A route control is created only if the route has none for this date and creation
				// is switched on. Otherwise the lookup falls back to any stop of the customer on
				// that date.
				if (route != null && routeControl == null && createRouteControl)
					routeControl = createNewRouteControl(route, deliveryDate);
				Stop stop = null;
				if (routeControl != null) {
					stop = billingService.getStopForRouteControlAndCustomer(cust, routeControl, rs);
				} else {
					stop = pdStop.getStopForCustomerForDate(cust.getID(), deliveryDate);
					if (stop != null) {
						pdRouteControl.loadInfo(stop.getRouteControl());
						pdRoute.loadInfo(stop.getRouteControl().getRoute());
						routeControl = stop.getRouteControl();
						route = routeControl.getRoute();
						// The route stop is dropped so the stop's own delivery point and route
						// control drive the rest of the work, not the selected route stop.
						rs = null;
					}
				}
				if (!isDistributionPointSelected(cust.getID(), minDepartmentCode, maxDepartmentCode,
						minDistributionPointNo, maxDistributionPointNo, rs, stop)) {
					proxyPL.incrementBar();
					continue;
				}
				ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(cust.getID(), deliveryDate);
				// The current stop is taken out of the move-in list so it is not processed twice
				// when its status sends it down the move-in path.
				if (movedInStops != null && stop != null) {
					if (movedInStops.contains(stop))
						movedInStops.remove(stop);
				}
				try {
					// Status 0, or no stop at all, means nothing is packed yet. If move-in stops
					// exist, each is processed with the driving date of its move-out route control
					// in place of the delivery date.
					if (stop == null || stop.getStatus() == 0) {
						if (movedInStops != null && movedInStops.size() > 0) {
							Iterator<Stop> itStops = movedInStops.iterator();
							while (itStops.hasNext()) {
								stop = itStops.next();
								pdRouteControl.loadInfo(stop.getRouteControl());
								stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
								Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
										stop.getMoveOutStop().getRouteControl().getID());
								stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
								pdCustomer.loadInfo(cust);
								pdLanguage.loadInfo(cust.getLanguage());
								processCustomer(proxyPL, cust, stop.getRouteControl(),
										stop.getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU,
										stop.getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
										productionDate, stdDelOnly, skipDepartments, sortingType == 3,
										minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode,
										maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, true,
										deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN, fromExchangeCart,
										isSplitByReference);
							}
						} else {
							pdCustomer.loadInfo(cust);
							pdLanguage.loadInfo(cust.getLanguage());
							processCustomer(proxyPL, cust, routeControl, route, rs, stop, processBU, deliveryDate,
									packDeadlineDate, productionDate, stdDelOnly, skipDepartments, sortingType == 3,
									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode,
									maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, true,
									deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN, fromExchangeCart,
									isSplitByReference);
						}
					} else if (stop.getStatus() == 1)
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_2")).toString());
					else if (stop.getStatus() == 4)
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_3")).toString());
					else if (stop.getStatus() == 2) {
						pdStop.loadInfo(stop.getMoveToStop());
						pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
						pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
						Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
								stop.getMoveOutStop().getRouteControl().getID());
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_4")).append(" ")
								.append(stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber()).append(" ")
								.append(stop.getMoveToStop().getRouteStop().getRoute().getDescription()).append(" ")
								.append(res.getString("Generate_Packing_5")).append(" ")
								.append(ABSUtil.getDefaultDateFormat().format(rcDrivingDate)).toString());
					} else if (stop.getStatus() == 3) {
						stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
						Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
								stop.getMoveOutStop().getRouteControl().getID());
						stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
						pdCustomer.loadInfo(cust);
						pdLanguage.loadInfo(cust.getLanguage());
						processCustomer(proxyPL, cust, routeControl, route, rs, stop, processBU,
								stop.getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
								productionDate, stdDelOnly, skipDepartments, sortingType == 3, minPackingDepartmentCode,
								maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
								maxDistributionPointNo, true, deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN,
								fromExchangeCart, isSplitByReference);
					}
					checkAndDeleteStopIfNoPN(stop);
				} catch (ProcessCancelledException pce) {
					throw pce;
				} catch (SeqNextValFailure snvfe) {
					throw snvfe;
				} catch (Exception ex) {
					proxyPL.setErrorMessage((new StringBuilder()).append(res.getString("Error_"))
							.append(ex.getMessage()).toString());
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
				}
				proxyPL.incrementBar();
			}

			// Extra-bag packing notes are made only after every customer has been processed, so
			// each customer's full set of bag tags is known first.
			if (hasBagTags && hasExtraBags)
				processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());

		} catch (ProcessCancelledException pce) {
			// On a cancel, all work in the current transaction is rolled back. A sequence failure
			// is swallowed silently here, and its only handling is the cleanup in finally.
			Transaction.rollback();
		} catch (SeqNextValFailure snvfe) {

		} catch (Exception ex) {
			proxyPL.setErrorMessage((new StringBuilder()).append(res.getString("Error_")).append(ex.getMessage())
					.toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
		} finally {
			// This runs on every exit, including the early return when no data is found. It
			// records the delivery values collected during the run and releases the sequence lock
			// taken at the start.
			proxyPL.endProcess(session);
			updateProcessedDVNotOnPN(dvToBeUpdated);

			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
	}

	/**
	 * This returns true unless a delivery point is known and both distribution point bounds are
	 * positive. In that case the delivery point must exist within the department and distribution
	 * point ranges. The stop's delivery point takes precedence over the route stop's.
	 */
	protected boolean isDistributionPointSelected(long customerID, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, RouteStop rs, Stop stop)
					throws ServerArchipelException {
		boolean result = true;
		long deliveryPointID = -1L;
		if (stop != null && stop.getDeliveryPoint() != null)
			deliveryPointID = stop.getDeliveryPoint().getID();
		else if (rs != null && rs.getDeliveryPoint() != null)
			deliveryPointID = rs.getDeliveryPoint().getID();
		if (deliveryPointID != -1L && minDistributionPointNo > 0L && maxDistributionPointNo > 0L)
			result = pdDeliveryPoint.existsDeliveryPointForDistributionPoints(deliveryPointID, customerID,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo);
		return result;
	}

	/**
	 * This convenience form uses the session plant and packing status 2, and commits right away.
	 */
	public static RouteControl createNewRouteControl(Session session, IPDRouteControl pdRouteControl, Route route,
			Date deliveryDate) throws ServerArchipelException {
		return createNewRouteControl(session, pdRouteControl, route, deliveryDate, null, 2, true);
	}

	/**
	 * This builds a new route control with every status at its start value and all money totals at
	 * zero, copying the driver, packing day, deadline, dock and truck from the route. The original
	 * driving date is set to the delivery date. The current business unit's plant is used when
	 * plant is null.
	 */
	public static RouteControl createNewRouteControl(Session session, IPDRouteControl pdRouteControl, Route route,
			Date deliveryDate, Plant plant, int packingstatus, boolean shouldCommit) throws ServerArchipelException {
		RouteControl routeControl = new RouteControl(-1L);
		if (plant != null)
			routeControl.setPlant(plant);
		else
			routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
		routeControl.setDrivingDate(deliveryDate);
		routeControl.setRoute(route);
		routeControl.setOriginalDrivingDate(deliveryDate);
		routeControl.setPackingstatus(packingstatus);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setDriver(route.getDriver());
		routeControl.setPackingDay(route.getPackingDay());
		routeControl.setPackingDeadline(route.getPackingDeadLine());
		routeControl.setLoadingDock(route.getLoadingDock());
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		routeControl.setTotalChargePreBilled(0.0D);
		routeControl.setTotalChargeMinusAdj(0.0D);
		routeControl.setTotalChargePlusAdj(0.0D);
		routeControl.setTotalChargeUndelivered(0.0D);
		routeControl.setTotalChargePayThisAmnt(0.0D);
		routeControl.setTotalCodPreBilled(0.0D);
		routeControl.setTotalCodMinusAdj(0.0D);
		routeControl.setTotalCodPlusAdj(0.0D);
		routeControl.setTotalCodUndelivered(0.0D);
		routeControl.setTotalCodPayThisAmnt(0.0D);
		routeControl.setTotalCodDelayed(0.0D);
		routeControl.setTotalCashCollected(0.0D);
		routeControl.setVoucherAmount(0.0D);
		routeControl.setOverageAmount(0.0D);
		routeControl.setTotalChargeCollections(0.0D);
		routeControl.setTruck(route.getTruck());
		routeControl.setScrutinyStatus(10);
		routeControl.setPackingNoteGeneration(1);
		pdRouteControl.create(routeControl);
		// With shouldCommit false, the caller owns the transaction and must commit it.
		if (shouldCommit)
			Transaction.commit();
		return routeControl;
	}

	private RouteControl createNewRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
		return createNewRouteControl(session, pdRouteControl, route, deliveryDate);
	}
}
