package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private transient IPDPackingNote pdPackingNote;

	private transient IPDDeliveryVariations pdDeliveryVariations;

	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;

	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	private transient IPDCustomer pdCustomer;

	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;

	private transient IPDUnrelatedLoan pdUnrelatedLoan;

	private transient IPDRouteStop pdRouteStop;

	private transient IPDStop pdStop;

	private transient IPDStraightEvenReturn pdStraightEvenReturn;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture)
			throws ServerArchipelException {
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, active, activeTodayAndFuture);
	}

	/**
	 * Result codes: 0 means no stop exists for this route and stop number, 1 means another
	 * customer owns it, 2 means it matches but is not active on the end date, 3 means it belongs
	 * to this customer with a different delivery point, 4 means it matches and is active on the
	 * end date, and 5 means the stop is flagged inactive.
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long endDateL)
			throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateL);
		long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
		if (id != -1) {
			RouteStop rs = new RouteStop(id);
			pdRouteStop.loadInfo(rs);
			if (!rs.isActive()) {
				return 5;
			}
			// The stop counts as active on the end date when activeDate <= endDate < inactiveDate,
			// so an end date equal to the inactive date is already outside the window.
			boolean isActiveAtEndDate = (ABSUtil.compareSQLDates(rs.getActiveDate(), endDate) <= 0)
					&& (ABSUtil.compareSQLDates(endDate, rs.getInactiveDate()) < 0);
			// A deliveryPointID of -1 means no delivery point, so only a stop without one matches.
			if (deliveryPointID == -1) {
				if (rs.getDeliveryPoint() == null) {
					return isActiveAtEndDate?4:2;
				}
			} else {
				if ((rs.getDeliveryPoint() != null) && (rs.getDeliveryPoint().getID() == deliveryPointID)) {
					return isActiveAtEndDate?4:2;
				}
			}
			// The stop is this customer's, but the delivery point differs from the one asked for.
			return 3;
		} else {
			if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber)) {
				return 1;
			}
			return 0;
		}
	}
	
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	}
	
	/**
	 * The "only scheme" checks run in a fixed order: delivery kind 1, then 5, then 2 only when
	 * DELIVERYDAYS_US is set. Each one blocks deletion only while the customer still has active
	 * product lists.
	 */
	public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException {
		boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
		ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
				1) && (activePLPC != null) && (activePLPC.size() > 0)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
		} else {
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
					5) && (activePLPC != null) && (activePLPC.size() > 0)) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
			} else {
				if (deliveryDaysUS) {
					if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID,
							2) && (activePLPC != null) && (activePLPC.size() > 0)) {
						throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
					} else {
						// With US delivery days, deletion is also blocked when a product would
						// lose its only billing day. The message names the first such product.
						ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID,
								deliverySchemeID);
						if ((al != null) && (al.size() != 0)) {
							ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
							throw new ServerArchipelException(
									getResourceBundle().getString("msgThere_are_no_other1") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
						}
					}
				}
			}
		}
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// Returns 1 rather than throwing, so the caller can ask before standard deliveries tied to
		// the scheme are affected.
		if (customer.getStandardQtyDefinition() == 1) {
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, deliverySchemeID, -1)) {
				return 1;
			}
		}
		return 0;
	}

	public int canDeleteRouteStop(long customerID, long routeStopID, long dayID)
			throws ServerArchipelException {
		int result = 0;
		RouteStop rs = new RouteStop(routeStopID);
		pdRouteStop.loadInfo(rs);
		ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);
		if (deliverySchemesPerStop != null) {
			for (Iterator it = deliverySchemesPerStop.iterator(); it.hasNext();) {
				DeliverySchemesPerStop dsps = (DeliverySchemesPerStop) it.next();				
				// A delivery day is only checked when this is the customer's last route stop on
				// that day. With more stops, the day stays covered and the result is unchanged.
				if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID) <= 1) {
					result += this.canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(),
							dayID);
				}				
			}
		}
		// Results for all schemes on the stop are summed, and any positive total is reduced to a
		// single 1.
		if (result > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * The garment check (kind 1) comes before the residential check (kind 5). When both apply, the
	 * garment constant is returned.
	 */
	public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
		boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
		if ((pdCustomer.getAllDeliveryDays(customerID, 2).size() > 0)
				&& !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
						1)) {
			return CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS;
		} else {
			if ((pdCustomer.getAllDeliveryDays(customerID, 5).size() > 0)
					&& !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
							5)) {
				return CustomerDeliveryScheme.LAST_DAY_FOR_RESIDENTIAL;
			} else {
				Customer customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
				// For US delivery days, removing the last kind 2 day of an active customer is
				// refused outright. Otherwise it is refused when a product would lose its only
				// billing day.
				if (deliveryDaysUS) {
					if (!pdCustomerDeliveryScheme.existsOtherDayWithDelivery(customerID, dayID,
							2)
							&& customer.isActive()) {
						throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
					} else {
						ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
						if ((al != null) && (al.size() != 0)) {
							ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
							throw new ServerArchipelException(
									getResourceBundle().getString("msgThere_is_no_other") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
						}
					}
				}
				if (customer.getStandardQtyDefinition() == 1) {
					if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID,
							deliverySchemeID, dayID, -1)) {
						return 1;
					}
				}
				return 0;
			}
		}
	}
	
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
		Date yesterday = ABSUtil.getDatePlusDays(currentDate, -1);
		try {
			ArrayList standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme(customerID, deliverySchemeID, deliveryPointID);
			if ((standardDeliveries != null) && (standardDeliveries.size() != 0)) {
				for (Iterator it = standardDeliveries.iterator(); it.hasNext();) {
					StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
					// Only lines whose active period contains today (active date strictly before
					// today, inactive date after today) are closed. They end yesterday, not
					// deleted, so past deliveries keep their history.
					if ((ABSUtil.compareSQLDates(currentDate, sdl.getDateActive()) > 0)
							&& (ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)) {
						sdl.setDateInactive(yesterday);
						pdStandardDeliveryLine.store(sdl);
					}
				}
			}
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(customerID, deliverySchemeID);
			pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, deliverySchemeID);
			pdCustomerDeliveryScheme.deleteRouteStops(customerID, deliverySchemeID);
			// The deletion is committed before the outstanding-items check. The warning below
			// therefore reports on a scheme that is already removed.
			Transaction.commit();
			boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);
			boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
			boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);
			// The message joins the parts that apply with ",  ". first ensures no delimiter comes
			// before the first listed part.
			if ((bdv) || (bStraight) || (bUnrelated)) {
				String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
				String strDelim = "";
				boolean first = true;
				if (bdv) {
					msg += getResourceBundle().getString("msgdelivery_variations1");
					first = false;
				}
				if (bStraight) {
					if (!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
					first = false;
				}
				if (bUnrelated) {
					if (!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
					first = false;
				}
				msg += " " + getResourceBundle().getString("msgfor_this_Customer");
				throw new WarningException(msg, msg);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			Transaction.rollback();
			throw new WarningException(ex.getMessage(),
					ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"));
		}
	}
	
	/**
	 * Any failure is logged and rolled back here and is not rethrown to the caller.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		try {
			deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			Transaction.rollback();
		}
	}

	
	public void moveRouteStopProcedure(CallbackObject pl, long startDateL, long oldStartDateL, long customerNumber, String deliveryPointCode,
			int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme,
			int newDrivingDay, long newRouteNumber, int newStopNumber, String newDelScheme, int sortSequence) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
		Date oldStartDate = ABSUtil.fromLongToDate(oldStartDateL);
		Date startDate = ABSUtil.fromLongToDate(startDateL);
		String sqlStatement = null;
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {			
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			if (proxyPL != null) {
				// The whole move is a single unit on the progress bar, incremented once at the
				// end.
				proxyPL.setNoOfUnitsBar(1);
			}
			// Moved-in and moved-out pairs are only reported when DELIVERYDETERMINATION is 1.
			int deliveryDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			if (deliveryDetermination == 1) {
				// If the stop is involved in any "move in/out", then a note will be logged as given below
				ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
				String logMessage = "";
				ArrayList logMessagesForMIStopsFound = new ArrayList();
				for (int i = 0; i < stopsForLogging1.size(); i++) {
					long mostopid = pdStop.getOriginalMovedOutStop((Long)stopsForLogging1.get(i));
					logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(((Long)stopsForLogging1.get(i)).longValue());
					logMessagesForMIStopsFound.add(logMessage);
				}
				ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
				for (int i = 0; i < stopsForLogging2.size(); i++) {
					long mostopid = pdStop.getFinalMovedInStop((Long)stopsForLogging2.get(i));
					logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(((Long)stopsForLogging2.get(i)).longValue()) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
					logMessagesForMIStopsFound.add(logMessage);
				}
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / " +
							res.getString("lblStop_Text") + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " +
							customerNumber + " & " + deliveryPointCode);
					// This loop prints the moved heading once, and only when at least one pair was
					// found.
					for (Iterator it = logMessagesForMIStopsFound.iterator(); it.hasNext();) {
						proxyPL.setMessage(res.getString("msgMovedOutIn"));
						break;
					}				
					for (int i = 0; i < logMessagesForMIStopsFound.size(); i++) {
						proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
					}
				}
			}
			// The result map carries the status under key 17, where 1 means success, and the
			// failure text under key 16.
			Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber,
					deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber, delScheme, newDrivingDay,
					newRouteNumber,newStopNumber, newDelScheme, sortSequence);
			int result = ((Integer) map.get(17));
			if (result == 1){
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
					// An empty RouteStop is recorded so that the listener counts one processed
					// object.
					RouteStop rs = new RouteStop();
					proxyPL.addProcessedObject(rs);
				}
			} else {
				if (proxyPL != null) {
					proxyPL.setMessage((String)map.get(16));
				}
			}
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		} catch (SQLException em) {
			ExceptionHandlerServer.handle(em);
		} finally {
			// endProcess runs even after a failure so the client's progress display is closed.
			try {
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@AbsTransactional(doCommit = true)
	public void printBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode)
			throws ServerArchipelException {
		Main.getBean(PrintBundleTagsToTextFile.class).printBundleTags(pl, routes, minPlantCode, maxPlantCode, dialogCode);
	}

	@AbsTransactional(doCommit = true)
	public void printGarmentBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode,
			String dialogCode) throws ServerArchipelException {
		Main.getBean(PrintBundleTagsToTextFile.class).printGarmentBundleTags(pl, routes, minPlantCode, maxPlantCode,
				dialogCode);
	}

	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, 
			Plant plant, boolean correctOnSiteInventory, String dialogCode,
			int empIDRecordedAtProcessDN, long employeeID) throws ServerArchipelException {
		// empIDRecordedAtProcessDN 2 always records the employee on every note, and 1 only fills
		// notes that have no employee yet. Any other value, or an employeeID of 0 or less, records
		// nothing.
		if (employeeID > 0 && empIDRecordedAtProcessDN > 0) {
			PackingNote pn = null;
			for (Iterator it = packingNotes.iterator(); it.hasNext();) {
				pn = (PackingNote) it.next();
				if ((empIDRecordedAtProcessDN == 2) || ((empIDRecordedAtProcessDN == 1) && (pn.getEmployee() == null))) {
					pdPackingNote.recordEmployeeDN(pn.getID(), employeeID);
				}
			}
		}
		// Recording the employee happens before processing, so the processed notes already carry
		// it.
		return this.processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, dialogCode);
	}
}
