package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business methods for deliveries; the methods are run under transactional management.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;

	/**
	 * Collects packing notes that can be reprinted. The query selects notes of status type PN with
	 * status code 10, or also 20 when alsoReprintInProgress is set. Each hit is then checked by
	 * deliveryService.checkPackingNote, and only the notes it accepts are returned. Returns null
	 * when the query finds nothing, when a query fails, or on cancellation.
	 */
	public ArrayList reprintPackingNotes(
			CallbackObject progress,
			int selectionOn,
			long ldeliveryDate,
			long lmaxDeliveryDate,
			String minDepotCode,
			String maxDepotCode,
			long minRouteNo,
			long maxRouteNo,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			long minNoteNo,
			long maxNoteNo,
			String minPackDepCode,
			String maxPackDepCode,
			boolean alsoReprintInProgress,
			boolean mentionReprint,
			long businessunitID)
			throws ServerArchipelException {
		// A null maxDeliveryDate switches both the log text and the query to single-date mode.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		PackingNote pn = null;
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "  + getSession().getSysUserProfile().getName() + " "  + getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");

			// These messages echo the chosen selection and its bounds to the progress listener
			// before any query runs, so the log shows what was asked even if the query fails.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " "  + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " "  + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " "  + maxDepotCode);
				if (minRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				if (maxRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				if (maxDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			if (maxNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " "  + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " "  + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			// Without an upper date the query matches the single delivery date. Otherwise
			// operators 4 and 5 set the lower and upper bound.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}

			// A note number of 0 means that side of the range is open. Route, customer and
			// distribution point bounds use -1 for the same purpose.
			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "10", 9);
			// Only selections 2 and 3 add query conditions of their own. Selections 1 and 4 use
			// just the shared date, note and status conditions and differ only in the logged
			// header.
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				// Customer bounds are added only when they are not -1, while the log above prints
				// them unconditionally.
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(
							minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(
							maxDistributionPointNo), 9);

			}
			// Cancellation is checked before each query, between the queries, and for every note,
			// so a cancel request takes effect without waiting for the whole run.
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			try {
				packingNotes = pdPackingNote
						.getCollectionForCancel(sc, false);
			} catch (Exception e) {
                // When a query fails, the progress listener is ended with the session before the
                // error is handled. Null is returned so no partial list reaches the caller.
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// Reuses the criteria built above and only swaps status code 10 for 20, so the
				// second query keeps the same date, note, route, customer and distribution point
				// bounds. removeCondition gets the same arguments as the addCondition call at line
				// 136.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(sc, false);
					// The extra notes are appended to the first result, so notes of both statuses
					// go through the one check loop below.
					if (additPackingNotes != null && additPackingNotes.size() > 0)
						packingNotes.addAll(additPackingNotes);
				} catch (Exception e) {
                    proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			// An empty result gives null rather than an empty list, so callers must handle null as
			// "nothing to reprint".
			if (packingNotes == null || packingNotes.size() == 0) {
				// Niks te doen
				return null;
			} else {
				Iterator it = packingNotes.iterator();
				while (it.hasNext()) {
					if (progress.isProcessCancelled())
						throw new ProcessCancelledException();
					pn = (PackingNote) it.next();
					boolean isOK = false;
					try {
						// Depot, department, pack department and business unit are not part of the
						// query; this call applies them per note. A note whose check throws keeps
						// isOK false, so it is skipped and the loop carries on with the next note.
						isOK = deliveryService.checkPackingNote(
								pn,
								selectionOn,
								minDepotCode,
								maxDepotCode,
								minDepartmentCode,
								maxDepartmentCode,
								minPackDepCode,
								maxPackDepCode,
								businessunitID);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					if (isOK) {
						returnPackingNotes.add(pn);
					}
				}
				return returnPackingNotes;
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		return returnPackingNotes;
	}

	/**
	 * Like reprintPackingNotes, but it selects status code 30 only and has no in-progress option.
	 * The business unit is also applied in the query and not only in the per-note check.
	 */
	public ArrayList reprintDeliveryNotes(
			CallbackObject progress,
			int selectionOn,
			long ldeliveryDate,
			long lmaxDeliveryDate,
			String minDepotCode,
			String maxDepotCode,
			long minRouteNo,
			long maxRouteNo,
			long minCustomerNo,
			long maxCustomerNo,
			long minDepartmentCode,
			long maxDepartmentCode,
			long minDistributionPointNo,
			long maxDistributionPointNo,
			long minNoteNo,
			long maxNoteNo,
			String minPackDepCode,
			String maxPackDepCode,
			boolean mentionReprint,
			long businessunitID)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		PackingNote pn = null;
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "  + getSession().getSysUserProfile().getName() + " "  + getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");

			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " "  + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " "  + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " "  + maxDepotCode);
				if (minRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				if (maxRouteNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				if (maxDistributionPointNo != -1)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null)
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "  + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			if (maxNoteNo != 0)
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " "  + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " "  + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}

			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			sc.addCondition("statustype", 1, "PN", 9);
			// This is a single query on status 30; there is no second pass for other statuses
			// here.
			sc.addCondition("statuscode", 1, "30", 9);
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(
							minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(
							maxDistributionPointNo), 9);
			}
			// These two conditions have no counterpart in reprintPackingNotes. The query is
			// limited to the given processing business unit, and origin is compared to 3 with
			// operator 2.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			sc.addCondition("origin", 2, Long.valueOf(3L), 9);
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			try {
				packingNotes = pdPackingNote
						.getCollectionForCancel(sc, false);
			} catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled())
				throw new ProcessCancelledException();
			// As in reprintPackingNotes, no matches gives null instead of an empty list.
			if (packingNotes == null || packingNotes.size() == 0) {
				// Niks te doen
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				if (progress.isProcessCancelled())
					throw new ProcessCancelledException();
				pn = (PackingNote) it.next();
				boolean isOK = false;
				try {
					// The business unit is passed here as well, so a note must match it both in
					// the query and in this check.
					isOK = deliveryService.checkPackingNote(pn, selectionOn,
							minDepotCode, maxDepotCode, minDepartmentCode,
							maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				if (isOK) {
					returnPackingNotes.add(pn);
				}
			}
			return returnPackingNotes;
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		return returnPackingNotes;
	}

}
