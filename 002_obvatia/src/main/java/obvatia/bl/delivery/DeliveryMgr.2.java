package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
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

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	// Instances of DAL classes...
	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDRouteControl pdRouteControl;

	/**
	 * All cancellations and route control updates run in one committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject progress, int selectionOn,
			long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo,
			long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, long minNoteNo, long maxNoteNo,
			String minPackDepCode, String maxPackDepCode,
			boolean bStandardPN, boolean bCleanReturnNotes,
			boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID)
			throws ServerArchipelException {
		// The client passes dates as long values. A null maxDeliveryDate is what switches the
		// selection to a single delivery date.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		ArrayList packingNotes = null;
		PackingNote pn;
		PackingNoteLine pnl;
		int nrRecords = 0;

		try {

			DeliveryNoteProcessing deliveryNoteProcessing = Main
					.getBean(DeliveryNoteProcessing.class);
			// The processing bean is set up once and reused for every note in the loop.
			deliveryNoteProcessing.initialize(false, null);

			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis())
					+ " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Canceling"));
			proxyPL.setMessage(" ");
			// Route controls of the cancelled packing notes; their packing status
			// is updated afterwards.
			ArrayList routeControls = new ArrayList();
			// These blocks only echo the chosen selection into the progress log. A selectionOn
			// outside 1 to 4 writes no selection header.
			if (selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle()
						.getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
			}
			if (selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
				proxyPL
						.setMessage(getResourceBundle().getString(
								"proxyPL_Message7")
								+ " " + minDepotCode);
				proxyPL
						.setMessage(getResourceBundle().getString(
								"proxyPL_Message8")
								+ " " + maxDepotCode);
				if (minRouteNo != -1) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									"proxyPL_Message9")
									+ " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message10")
							+ " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message12")
						+ " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message13")
						+ " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message14")
						+ " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message15")
						+ " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message16")
							+ " " + String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(
							" proxyPL_Message17")
							+ " " + String.valueOf(maxDistributionPointNo));
				}
			}

			if (selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL
							.setMessage(getResourceBundle().getString(
									" proxyPL_Message3")
									+ " " + String.valueOf(deliveryDate));
				} else {
					proxyPL.setMessage(getResourceBundle().getString(
							"proxyPL_Message4") + " "
							+ String.valueOf(deliveryDate) + " "
							+ getResourceBundle().getString("proxyPL_Message5")
							+ " " + String.valueOf(maxDeliveryDate));
				}
			}

			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message19")
						+ " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message20")
						+ " " + String.valueOf(maxNoteNo));
			}
			proxyPL
					.setMessage(getResourceBundle().getString(
							" proxyPL_Message21")
							+ " " + minPackDepCode);
			proxyPL
					.setMessage(getResourceBundle().getString(
							" proxyPL_Message22")
							+ " " + maxPackDepCode);

			if (bStandardPN)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message23"));
			if (bCleanReturnNotes)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message24"));
			if (bDeliveryNotesInPrg)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message25_1"));
			if (!restoreDV)
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message26"));
			else
				proxyPL.setMessage(getResourceBundle().getString(
						" proxyPL_Message27"));

			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();
			// Without a maximum date the selection uses the single delivery date; otherwise both
			// dates bound the range.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1,
						deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4,
						deliveryDate, 9);
				sc.addCondition("deliverydate", 5,
						maxDeliveryDate, 9);
			}
			// A note number of 0 means that side of the range is open. Route, customer and
			// distribution point numbers use -1 for the same purpose.
			if (minNoteNo != 0)
				sc.addCondition("notenumber", 4,
						Long.valueOf(minNoteNo), 9);
			if (maxNoteNo != 0)
				sc.addCondition("notenumber", 5,
						Long.valueOf(maxNoteNo), 9);

			// The three status blocks cover the flag combinations. In-progress notes alone use
			// status 20, standard or clean-return notes alone use 10, and both together use the
			// range from 10 to 20. With none of the three flags set, no status condition is added.
			if ((bDeliveryNotesInPrg) && (!bStandardPN) && (!bCleanReturnNotes))
				sc.addCondition("statuscode", 1, "20",
						9);
			if (((bStandardPN) || (bCleanReturnNotes)) && (!bDeliveryNotesInPrg))
				sc.addCondition("statuscode", 1, "10",
						9);
			if ((bDeliveryNotesInPrg) && ((bStandardPN) || (bCleanReturnNotes))) {
				sc.addCondition("statuscode", 4,
						"10", 9);
				sc.addCondition("statuscode", 5, "20",
						9);
			}
			// The cleanreturn filter is added only when exactly one of the two flags is set; with
			// both set, or neither, notes are not filtered on it.
			if ((!bCleanReturnNotes) && (bStandardPN))
				sc.addCondition("cleanreturn", 1, "N",
						9);
			if ((bCleanReturnNotes) && (!bStandardPN))
				sc.addCondition("cleanreturn", 1, "Y",
						9);
			sc.addCondition("statustype", 1, "PN",
					9);

			// Route limits only apply when selecting by route (2), and customer and distribution
			// point limits only when selecting by customer (3). Other values of selectionOn add no
			// extra conditions.
			if (selectionOn == 2) {
				if (minRouteNo != -1)
					sc.addCondition("routenumber", 4,
							Long.valueOf(minRouteNo), 9);
				if (maxRouteNo != -1)
					sc.addCondition("routenumber", 5,
							Long.valueOf(maxRouteNo), 9);
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1)
					sc.addCondition("customernumber", 4,
							Long.valueOf(minCustomerNo), 9);
				if (maxCustomerNo != -1)
					sc.addCondition("customernumber", 5,
							Long.valueOf(maxCustomerNo), 9);
				if (minDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber",
							4, Long.valueOf(
									minDistributionPointNo), 9);
				if (maxDistributionPointNo != -1)
					sc.addCondition("distributionpointnumber",
							5, Long.valueOf(
									maxDistributionPointNo), 9);
			}
			// The status is looked up once, before the loop, and every cancelled note gets that
			// same value. If the lookup fails, the run stops before any note is cancelled.
			long status_id;
			try {
				// If loading the notes fails, the run is aborted before anything is changed.
				packingNotes = pdPackingNote.getCollectionForCancel(sc, true);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;

			}

			try {
				status_id = HelperService.getIDByCode("STATUS", "STATUS_ID",
						"STATUSTYPE", "PN", "CODE", "40");
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message101"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}

			// With no matching notes, only a message is shown and the loop and route control
			// update are skipped.
			if ((packingNotes == null) || (packingNotes.size() == 0)) {
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message102"));
				proxyPL.endProcess(getSession());
			} else {
				// Builds a separator of 90 dashes, which is written before and after the list of
				// notes.
				StringBuilder result = new StringBuilder("-");
				while (result.length() < 90)
					ABSUtil.concatenateStringsToStringBuilder(result, "-");
				String line = result.toString();
				proxyPL.setMessage(line);
				proxyPL.setMessage(getResourceBundle().getString(
						"proxyPL_Message103"));
				proxyPL.setMessage(line);

				// A failure while checking one note, or while cancelling it, is handled and the
				// loop moves on, so one bad note never stops the remaining ones.
				for (Iterator it = packingNotes.iterator(); it.hasNext();) {
					pn = (PackingNote) it.next();
					try {
						boolean pnAlreadyInvoiced = false;
						ArrayList pnlArray = pdPackingNoteLine.loadAll(pn.getID());
						// Scanning stops at the first line with an invoice header; one invoiced
						// line is enough to leave the whole note untouched.
						if (pnlArray != null && pnlArray.size() > 0) {
							for (Iterator pnlines = pnlArray.iterator(); pnlines
									.hasNext();) {
								pnl = (PackingNoteLine) pnlines.next();
								if (pnl.getInvoiceHeader() != null) {
									proxyPL
											.setMessage(ABSUtil.LeftPad(String
													.valueOf(pnl.getPackingNote()
															.getNoteNumber()), 19)
													+ " "
													+ getResourceBundle()
															.getString(
																	"msgPackingnote_already_invoiced"));
									pnAlreadyInvoiced = true;
									break;
								}
							}
						}
						// Depot, department and packing department limits are not part of the
						// selection criteria, so they are checked here, note by note, together
						// with the business unit.
						if (pnAlreadyInvoiced || !deliveryService.checkPackingNote(pn, selectionOn,
								minDepotCode, maxDepotCode, minDepartmentCode,
								maxDepartmentCode, minPackDepCode,
								maxPackDepCode, businessunitID)) {
							continue;
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
						continue;
					}
					try {
						deliveryNoteProcessing.cancelPackingNote(
								proxyPL, pn, status_id, restoreDV);
						// Save the route control for updating afterwards
						if ((pn.getRouteControl() != null)
								&& (!routeControls.contains(pn
										.getRouteControl()))) {
							routeControls.add(pn.getRouteControl());
						}
					} catch (Exception e) {
						proxyPL.setMessage(getResourceBundle().getString(
								"msgFailedToCancell")
								+ " " + pn.getNoteNumber());
						ExceptionHandlerServer.handleWithLogOnly(e,
								getResourceBundle().getString(
										"msgFailedToCancell"));
					}
					// This counts every note that passed the checks, whether its cancellation
					// succeeded or was logged as failed.
					nrRecords++;
				}

				// Packing status is refreshed only after all notes are cancelled, once per route
				// control, so it reflects the final state of all its notes.
				for (Iterator it = routeControls.iterator(); it.hasNext();) {
					RouteControl rc = (RouteControl) it.next();
					pdRouteControl.updateRouteControlPackingStatus(rc);
				}
				proxyPL.setMessage(line);
				proxyPL.setMessage(String.valueOf(nrRecords) + " "
						+ getResourceBundle().getString("proxyPL_Message111"));
			}
		} catch (ProcessCancelledException pce) {
			// A user cancel reports how many notes were counted up to that point; the finally
			// block still ends the process.
			proxyPL.setCancelledMessage(nrRecords
					+ " "
					+ getResourceBundle().getString("proxyPL_CancelledMessage"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The finally block runs on every path, including the early returns after a failed
			// lookup.
			proxyPL.endProcess(getSession());
		}
	}

}
