package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote                pdPackingNote;
	private transient IPDPackingNoteLine            pdPackingNoteLine;
	private transient IPDStandardDeliveryLine	    pdStandardDeliveryLine;
	private transient IPDStop					    pdStop;
	private transient IPDRentalQuantityAdjustment	pdRentalQuantityAdjustment;
	private transient IPDRouteControl			    pdRouteControl;
	private transient IPDTemporaryDeliveryStop      pdTemporaryDeliveryStop;
	private transient IPDPickedUpContainers         pdPickedUpContainers;
	private transient IPDDeliveryNoteRemark			pdDeliveryNoteRemark;

	/**
	 * Spreads the shortfall between the quantity to deliver and the quantity available over the
	 * lines of the selected packing notes, stores the reduced lines, then updates the pre packing
	 * notes, their bulk notes and the route control packing status. Any ServerArchipelException is
	 * reported to the progress listener and not thrown on, and the listener is always ended.
	 */
	@AbsTransactional(doCommit=true)
	public void reduceQuantitiesForLinenSmoothener(CallbackObject pl, ArrayList<Long> packingNotesIDs, ArrayList<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ReduceQuantitiesForLinenSmoothener", getSession(), true);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(enteredQuantities.size());
			
			int ssDefaultReduceFactor = AppServer.getIntSettingValue("DEFAULTREDUCEFACTOR");
			boolean supressPrinting = false;

			proxyPL.setMessage("\n");
			// A default reduce factor of 4 or less means the per-note factors below are applied; a
			// larger one is reported as reducing without factors.
			proxyPL.setMessage(getResourceBundle().getString("msgReducingQuantities") + " " + getResourceBundle().getString(ssDefaultReduceFactor <= 4 ? "msgUsingFactors" : "msgWithoutFactors"));

			proxyPL.setMessage(getResourceBundle().getString("msgForSelectedPNs") + ": " + pdPackingNote.getNoteNumbers(packingNotesIDs));

			// A customer whose setup conflicts with the default reduce factor stops the whole run
			// before any line is changed, and everything is rolled back.
			String customerWithWrongSetup = pdPackingNote.getCustomerWithWrongReduceFactor(packingNotesIDs, ssDefaultReduceFactor);
			if (customerWithWrongSetup != null) {
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor1"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor2"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor3") + " " + customerWithWrongSetup);
				Transaction.rollback();
				return;
			}
			
			float ssReduceFactorA = AppServer.getFloatSettingValue("REDUCEFACTORA");
			float ssReduceFactorB = AppServer.getFloatSettingValue("REDUCEFACTORB");
			float ssReduceFactorC = AppServer.getFloatSettingValue("REDUCEFACTORC");
			// indexed by the packing note's reduce factor
			float factor[] = new float[] { 0, ssReduceFactorA, ssReduceFactorB, ssReduceFactorC, 1 };
			
			for (DTOLinenSmoothenerQuantities dto : enteredQuantities) {
				// A value of -999 is treated as no available quantity entered, so the item counts
				// as fully available and gets no reduction.
				if (dto.getQtyAvailable() == -999) {
					dto.setQtyAvailable(dto.getQtyToDeliver());
				}
				// Lines are printed only for items short of stock; items with enough stock are
				// still loaded and stored below, with a zero cut.
				supressPrinting = dto.getQtyAvailable() >= dto.getQtyToDeliver();
				if (!supressPrinting) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message110") + " " + dto.getProductCode() + ", " +	getResourceBundle().getString(" proxyPL_Message113") + " " + dto.getSizeCode());
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyToBeDelivered"), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyToDeliver()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyAvailable"    ), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyAvailable()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyNotReducible" ), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(dto.getQtyNotReducible()), 5));
				}
				dto.setPackingNoteLines(pdPackingNoteLine.getLinesForLinenReduction(dto.getProductID(), dto.getSizeID(), packingNotesIDs));
				double sum = 0.0;

				if (dto.getQtyAvailable() < dto.getQtyToDeliver()) {
					for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
						// Each line counts with the weight of its note's reduce factor, so notes
						// with factor 0 add nothing and are never reduced, while factor 4 counts
						// in full.
						sum += pnl.getToBeDeliveredAmount()*factor[pnl.getPackingNote().getReduceFactor()];
					}
				}
				
				// The percentage spreads the shortfall over the factor-weighted sum, e.g. to
				// deliver 100, available 80, weighted sum 200 gives (100-80)*100/200 = 10.0
				// percent; a zero sum (enough stock or all factors 0) gives 0 and leaves every
				// line unchanged.
				double reducePercentage = ABSUtil.round(sum==0?0:(dto.getQtyToDeliver() - dto.getQtyAvailable()) * 100 / sum, 2);
	
				if (!supressPrinting) {
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("ReducePercentage"), 30, ' ') + " = " +  ABSUtil.LeftPad(String.valueOf(reducePercentage), 5));
					proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString(       "Note"),                 15, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(   "Customer"),                 15, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(  "Deptnr"),                    10, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "CPnr"),                      10, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "Delivery_date"),             20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "Old_ToBeDel"),               20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "New_ToBeDel"),               20, ' ') + 
								   ABSUtil.rightPad(getResourceBundle().getString(  "ReduceQty"),                 20, ' ') +
								   ABSUtil.rightPad(getResourceBundle().getString(  "ReduceFactor"),              20, ' '));
				}
				int qtyToBeDeliveredNew = 0;
				proxyPL.setNoOfSubunitsBar(dto.getPackingNoteLines().size());
				
				for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
					// A line's share is its amount times the percentage times its factor, rounded
					// up, e.g. 30 * 10.0 * 1 / 100 = 3; rounding up makes the total cut at least
					// the shortfall.
					pnl.setReduceQuantity((int)ABSUtil.roundUp(pnl.getToBeDeliveredAmount() * reducePercentage * factor[pnl.getPackingNote().getReduceFactor()]/100.0));
					if (pnl.getBundleQty() > 1 && pnl.getPackingNote().getDepartment().isStandardPackAmount()) {
						// For standard pack departments the cut is widened to the bundle multiple
						// from getMultipleOfBiggerThan, so deliveries stay in whole bundles.
						pnl.setReduceQuantity((int) ABSUtil.getMultipleOfBiggerThan(pnl.getBundleQty(), pnl.getReduceQuantity()));
					}
					// The cut is capped at the amount on the line, so the new to-be-delivered
					// amount never goes below zero.
					if (pnl.getReduceQuantity() > pnl.getToBeDeliveredAmount()) {
						pnl.setReduceQuantity(pnl.getToBeDeliveredAmount());
					}
					if (!supressPrinting) {
						proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getNoteNumber()), 								15, ' ') +
								           ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getCustomer().getNumber()), 					15, ' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDepartment().getNumber()),				10,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDistributionPoint().getDistributionPointNumber()), 10,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDeliveryDate()), 				 		20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()), 								20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount() - pnl.getReduceQuantity()),		20,' ') +
										   ABSUtil.rightPad(String.valueOf(pnl.getReduceQuantity()), 									20,' ') +
										   ABSUtil.rightPad(String.valueOf(factor[pnl.getPackingNote().getReduceFactor()]), 			20,' '));
					}
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl.getReduceQuantity());
					qtyToBeDeliveredNew += pnl.getToBeDeliveredAmount();
					pdPackingNoteLine.updatePNLForLinenSmoothener(pnl);
					proxyPL.incrementSubUnitsBar();
				}

				// Rounding up and bundle multiples can shift totals; the run is rolled back and
				// stopped when the new total still exceeds the available quantity by more than 10
				// percent, e.g. available 80 allows up to 88.
				if (dto.getQtyAvailable()*1.1 < qtyToBeDeliveredNew) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailedBecauseOfRounding3") + " " + dto.getProductCode());
					proxyPL.setErrorMessage(getResourceBundle().getString("New_ToBeDel") + " = " + qtyToBeDeliveredNew + ", " + getResourceBundle().getString("qtyAvailable")  + " = " + dto.getQtyAvailable());
					Transaction.rollback();
					return;
				}
				if (!supressPrinting) proxyPL.setMessage("\n");
				proxyPL.incrementBar();
			}
			// The copy holds the selected notes plus the bulk notes found below, so the route
			// control status covers both, while the pre packing note update gets only the selected
			// IDs.
			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);
			pdPackingNote.updatePrePackingNotes(packingNotesIDs);
			List<DTONumber> bulkNotesIDs = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
			if (!bulkNotesIDs.isEmpty()) {
				// Bulk notes are set to the PN status with code 10 once their lines have been
				// updated.
				long statusID = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
				for (DTONumber bulkPN : bulkNotesIDs) {
					pdPackingNoteLine.updateBulkPNLForLinenSmoothener(bulkPN.getID());
					pdPackingNote.updatePackingNoteStatus(bulkPN.getID(), statusID);
					pnIDs.add(bulkPN.getID());
					proxyPL.setMessage(getResourceBundle().getString("msgUpdatedBulkPrePN") + " " + bulkPN.getNumber());
				}
			}
			pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailed"));
			proxyPL.setErrorMessage(e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Same follow-up as the end of reduceQuantitiesForLinenSmoothener but without reducing any
	 * lines; here the bulk notes go through the pre packing note update as well instead of a
	 * status change.
	 */
	@AbsTransactional(doCommit=true)
	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
		ArrayList<Long> pnIDs = new ArrayList<Long>();
		pnIDs.addAll(packingNotesIDs);
		pdPackingNote.updatePrePackingNotes(packingNotesIDs);
		List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
		if (!bulkNotes.isEmpty()) {
			ArrayList<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
			for (DTONumber bulkPN : bulkNotes) {
				bulkNotesIDs.add(bulkPN.getID());
			}
			pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
			pnIDs.addAll(bulkNotesIDs);
		}
		pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
	}
	
	/**
	 * Returns the ID of the created process log job, or -1 when no job object was created; the
	 * import still runs with that ID.
	 */
	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException {

		long absLogProcessJobID = -1L; 
		
		Date inventoryDate = ABSUtil.fromLongToDate(lInventoryDate);
		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
		
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if(absLogProcessJob != null) absLogProcessJobID = absLogProcessJob.getID();
		pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate, factor, testRun,absLogProcessJobID,getSession().getCurrentBusinessUnit().getID() );
		
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
		return pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
	}

	@AbsTransactional(doCommit=true)
	public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
		return deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
	}

	@AbsTransactional(doCommit=true)
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
		pdPackingNote.loadInfo(packingNote);
		// Only for the ELI company are the delivered amounts on all lines set from the ordered
		// amounts before the note is processed.
		if (CustomerCode.ELI.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(packingNote);
		}
		deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
	}

	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		return deliveryService.getPackingSequenceForDeliveryVariations(productID);
	}

	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		return deliveryService.findPackingNoteLinesFromMultiplePackingNotes(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		for (PackingNoteLine pnl : packingNoteLines) {
			pdPackingNoteLine.store(pnl);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateContainersForMultiReadPackingNotes(container, bulkPackingNote, packingNotes);
	}

	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		return deliveryService.hasScanProductsOnPackingNoteLines(packingNote); 
	}

	@AbsTransactional(doCommit=true)
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(packingNotes);
	}

	@AbsTransactional(doCommit=true)
	public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote, List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {

		for (PackingNoteLine pnl : packingNoteLines) {
			pdPackingNoteLine.store(pnl);
		}
		
		// Notes with origin 14 go through the bulk delivery note path; all others are processed as
		// a single delivery note for the current plant.
		if (packingNote.getOrigin() == 14) {
			deliveryService.processPackingNotesLinkedToBulkDeliveryNote(packingNote);
		} else {
			deliveryService.processDeliveryNote(null, packingNote, getSession().getCurrentBusinessUnit().getPlant(), false, false);
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException {
		Status statusInProgress = deliveryService.getStatus("PN", "20");
		for (PackingNote pn : packingNotes) {
			pdPackingNote.updatePackingNoteStatus(pn.getID(), statusInProgress.getID());
		}
	}

	@AbsTransactional(doCommit=true)
	public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
		pdPackingNoteLine.updateOrderedQuantitiesOnPNL(quantity, pnlID);
	}

	/**
	 * A delivery line can be deleted when other lines share the same PLPDP; when it is the last
	 * one, any rental quantity adjustment on that PLPDP blocks the delete.
	 */
	public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
		if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) return true;
		
		if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) > 0) return false;
		
		return true;
	}

	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findAllCustomersForRouteControl(routeControl);
	}

	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer ) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForCustomer(routeControl,customer);
	}
	
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		return deliveryService.findPickedUpContainersForRouteControl(routeControl);
	}

	@AbsTransactional(doCommit=true)
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		deliveryService.addContainerPickedUpsIfNeededAtInitialization(routeControl);
	}

	/**
	 * Returns null when the customer has no stop in the route control; otherwise only the first
	 * stop returned is loaded.
	 */
	public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(customer.getID(), routeControl.getID(), true);
		if (stops.isEmpty()) return null;
		Stop stop = stops.get(0); 
		pdStop.load(stop);
		return stop;
	}

	@AbsTransactional(doCommit=true)
	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		pdPickedUpContainers.updatePickedUpContainersQuantity(pickedUpContainers, quantity);
	}

	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
		return pdPackingNote.canPrintPackingNote(packingNoteID);
	}

	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
		return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(deliveryNoteRemarkID);
	}

	@AbsTransactional(doCommit=true)
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long dnrID) throws ServerArchipelException {
		pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(plantID, ABSUtil.fromLongToDate(newDateInactive), dnrID);
	}

	public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException {
		// A dateInactive of -1 means no end date and is passed on as null.
		return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(plantID, ABSUtil.fromLongToDate(dateActive), dateInactive != -1 ? ABSUtil.fromLongToDate(dateInactive) : null, dnrID);
	}
}
