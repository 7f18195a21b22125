package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	ABSResourceBundle res;

	private Session session = AppServer.getCurrentSession();

	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDRouteControl pdRouteControl;
	private IPDProduct pdProduct;

	private boolean hasLoadOptimiser,hasFixedDeliveryAdjustCirc,isCalledFromDeliveryVarForm,hasRelatedLoanBilling,isCustomerANG,isCustomerSHL;
	
	private ArrayList<PackingNote> savePackingNote(ProxyCallbackProgressListener proxyPL,
			PackingNote packNote, RouteControl routeControl, RouteStop rs, ArrayList<DeliveryVariations> processedDelVars,
			int noOfCopies, boolean connectAllDelvars, PackingNote bulkPackingNote, boolean isGeneratingZeroLines, boolean fromExchangeCart) throws ServerArchipelException {

		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

		// Creation is skipped when zero lines are being generated, nothing is to be delivered or
		// replaced, and a matching note already exists. In that case the empty list is returned
		// and route control is left unchanged.
		if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote) == 0 &&
				pdPackingNote.isPackingNoteFound(packNote.getDistributionPoint().getID(), packNote.getDeliveryDate(),
				                                 packNote.getOrigin(),  packNote.getPlantDepartment().getID(), packNote.getBulkPackingNoteID())) {
			return generatePackNotes;
		}

		if (routeControl != null) {
			if (routeControl.getDriver() == null&&rs.getRoute() != null) {
				routeControl.setDriver(rs.getRoute().getDriver());
			}
			// Packing status 2 is set on the object and also persisted, either through create for
			// a new control or by an update for an existing one.
			routeControl.setPackingstatus(2);
			if (routeControl.getID() == -1) {
				pdRouteControl.create(routeControl);
			} else {
				pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
			}
		}
		long statusCancelled = AppServer.getInstance().getStatusID("PN","40",session.getLocale());
		ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn()&&!packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()){
			if (bulkPackingNote.getID() == -1) {
				bulkPackingNote.setNoteNumber(0);
				pdPackingNote.create(bulkPackingNote);
				pdPackingNote.setBulkPackingNote(bulkPackingNote.getID());
				if (proxyPL!=null) {
					proxyPL.setMessage("\t"+res.getString("_Create_bulk_packing_note")+" "+bulkPackingNote.getNoteNumber());
					// add packing note
					proxyPL.addProcessedObject(bulkPackingNote.createVO());
				}
				generatePackNotes.add(bulkPackingNote);
			} else {
				pdPackingNote.lockAndGetUpdateInfo(bulkPackingNote);
			}
			// Under a bulk note with origin 6, each individual note is saved as cancelled.
			if (bulkPackingNote.getOrigin()==6) {
				packNote.setStatus(new Status(statusCancelled));
				packNote.getStatus().setCode("40");
			}
			packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			if (isCustomerANG || isCustomerSHL) packingNotes.addAll(old_splitPackingNotesToCarts(packNote));
			else packingNotes.addAll((ArrayList) splitPackingNotesToCarts(packNote));
		} else {
			packingNotes.add(packNote);
		}

		Iterator<PackingNote> it = packingNotes.iterator();

		while (it.hasNext()) {

			PackingNote pn = (PackingNote) it.next();
			// This assumes every note has at least one line. The first line's product alone
			// decides the invoice and internal processing business units for the whole note.
			PackingNoteLine pnl = (PackingNoteLine) pn.getAllPackingNoteLines().get(0);
			BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(pn.getDistributionPoint().getDepartment().getCustomer().getID(),pnl.getProduct().getID());

			if (invBU!=null) {
				pn.setInvoiceBU(invBU);
			}
			BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(pn.getProcessBU().getID(),pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());

			if (internalBU!=null) {
				pn.setInternalProcessingBU(internalBU);
			}
			for (int i = 0; i < noOfCopies; i++) {
				// The note number is reset to 0 before each create, so every copy is saved as a
				// new note. The same object is added to the result once per copy.
				pn.setNoteNumber(0);
				// With fixed delivery circulation adjustment, a note with nothing to deliver is
				// stored as cancelled with sequence number 2.
				if (hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn) == 0) {
					pn.setStatus(new Status(statusCancelled));
					pn.setSequenceNumber((byte) 2);
				}
				pn.setID(pdPackingNote.create(pn));

				if (proxyPL!=null) {
					if (pn.getStatus().getID() == statusCancelled) {
						proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
					} else {
						proxyPL.setMessage("\t\t"+res.getString("_Create_packing_note")+" "+pn.getNoteNumber());
					}
					// add packing notes
					proxyPL.addProcessedObject(pn.createVO());
				}
				generatePackNotes.add(pn);
			}
		}

		if (bulkPackingNote != null && !packNote.isStraightEvenReturn()&&!packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			Iterator<PackingNoteLine> iterator = packNote.getAllPackingNoteLines().iterator();
			while (iterator.hasNext()) {
				PackingNoteLine pnline = (PackingNoteLine) iterator
						.next();
				int savToBeDelivered = pnline.getToBeDeliveredAmount();
				int savStandard = pnline.getStandardAmount();
				int savVarAmount = pnline.getVariationAmount();
				// The ID is reset to -1 so that create inserts a new bulk line. This also changes
				// the caller's packNote line, which is reused here, so packNote no longer holds
				// its own line after this loop.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// Line quantities are multiplied by noOfCopies because each copy above was saved
				// as its own note, so the bulk note carries the total. Example: 3 to be delivered
				// with 2 copies gives 6 on the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered*noOfCopies);
				pnline.setVariationAmount(savVarAmount*noOfCopies);
				pnline.setStandardAmount(savStandard*noOfCopies);
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);
				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);
				pnline.setOrigin(1);
				// A line for the same product, size and finishing method may already exist on the
				// bulk note. The unique-constraint failure is caught, and the multiplied amounts
				// are applied through updateBulkPackingNoteLine instead.
				try {
					pdPackingNoteLine.create(pnline,false);
				} catch (UniqueConstrainedException uce) {
					pdPackingNoteLine.updateBulkPackingNoteLine(
							bulkPackingNote.getID(),
							pnline.getProduct().getID(),
							pnline.getSizeDefinition().getID(),
							pnline.getFinishingMethod().getID(),
							savToBeDelivered*noOfCopies,
							savVarAmount*noOfCopies,
							savStandard*noOfCopies);
				}
			}
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			ArrayList<DeliveryVariations> delVarsSplit = new ArrayList<DeliveryVariations>();
			Iterator<DeliveryVariations> itDelVarsSplit = processedDelVars.iterator();
			while (itDelVarsSplit.hasNext()){
				DeliveryVariations delVars = itDelVarsSplit.next();
				if (delVars.getID() > 0 && !delVars.isOnlyProcessed()) {
					delVarsSplit.add(delVars);
					// These variations are taken out of processedDelVars and added back at the
					// end. As a result the final loop reaches them only through their existing
					// database ID path.
					itDelVarsSplit.remove();
				}
			}
			// Delivered counts are zeroed before linking so that each line's open quantity is
			// worked out only from the variations linked in this pass. They are zeroed again
			// afterwards so the scratch counts do not stay on the notes.
			updateDeliveredAmountNoPickup(packingNotes);
			// Variations are sorted before linking because linkDeliveryVariations fills lines in
			// order, so the order decides which note gets which amount.
			Collections.sort(delVarsSplit,new LoadOptimizerDeliveryVariationsComparator());
			if (delVarsSplit.size()>0) {
				Iterator<DeliveryVariations> itDelVars = delVarsSplit.iterator();
				while (itDelVars.hasNext()) {
					DeliveryVariations delVars = itDelVars.next();
					linkDeliveryVariations(packingNotes,delVars);
				}
			}
			updateDeliveredAmountNoPickup(packingNotes);
			processedDelVars.addAll(delVarsSplit);
		}

		Iterator<DeliveryVariations> itDelVars = (Iterator<DeliveryVariations>) processedDelVars
		.iterator();

		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = (DeliveryVariations) itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if (proxyPL!=null) proxyPL.setMessage("\t\t"+res.getString("The_Following_Product")+" "+delVars.getProduct().getCode()+" "+res.getString("having")+res.getString("msgSPSize")+" "+delVars.getSizeDefinition().getCode()+" "+res.getString("and")+res.getString("Finishing_Method")+" "+delVars.getFinishingMethod().getCode()+" "+res.getString("not_active_counted_and_processed"));
				pdDeliveryVariations.storeInfo(delVars);
			} else if (delVars.getID() == -1) {
				// Only variations caused by this note, or all variations when connectAllDelvars is
				// set, are saved and removed. Any others stay in processedDelVars for a later
				// note.
				if (delVars.getCauseNote().equals(packNote) || connectAllDelvars) {
					delVars.setCauseNote(getMatchingPackingNote(
							delVars, packingNotes));
					try {
						pdDeliveryVariations.create(delVars);
					} catch (UniqueConstrainedException ex) {
						// Check for unique index on Deliveryvariations
						DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),
								delVars.getProduct().getID(),
								delVars.getSizeDefinition().getID(),
								delVars.getFinishingMethod().getID(),
								delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
								delVars.isProcessed(),
								delVars.getDeliveryDate(),
								delVars.getOrigin(),
								delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
								delVars.isUpdateRentQty(),
								delVars.getSoilCountSubType(),
								delVars.getReference(),
								delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
								delVars.getID(),
								delVars.getReasonCode()!=null ? delVars.getReasonCode().getID() : -1,
								delVars.getAdjustmentReason()!=null ? delVars.getAdjustmentReason().getID() : -1);
						// If the unique-index lookup finds no row, the conflict cannot be merged,
						// and the original exception is rethrown.
						if (delVarTemp != null) {
							delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
							pdDeliveryVariations.storeInfo(delVarTemp);
						} else {
							throw ex; }
					}
					itDelVars.remove();
				}
			} else {
				if (delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1 || delVars.getPackingNote().equals(packNote) || connectAllDelvars) {
					// Under auto load packing, a variation that already points to a saved note was
					// placed by the split linking. Such a variation is left as it is and only
					// dropped from the list.
					if (!hasLoadOptimiser || bulkPackingNote!=null || !packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking() || delVars.getPackingNote()==null || delVars.getPackingNote().getID()==-1) {
						delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
						try {
							pdDeliveryVariations.store(delVars);
						} catch (UniqueConstrainedException ex) {
							// Check for unique index on Deliveryvariations
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),
									delVars.getProduct().getID(),
									delVars.getSizeDefinition().getID(),
									delVars.getFinishingMethod().getID(),
									delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
									delVars.isProcessed(),
									delVars.getDeliveryDate(),
									delVars.getOrigin(),
									delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
									delVars.isUpdateRentQty(),
									delVars.getSoilCountSubType(),
									delVars.getReference(),
									delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
									delVars.getID(),
									delVars.getReasonCode()!=null ? delVars.getReasonCode().getID() : -1,
									delVars.getAdjustmentReason()!=null ? delVars.getAdjustmentReason().getID() : -1);
							if (delVarTemp != null) {
								delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
								pdDeliveryVariations.storeInfo(delVarTemp);
								// The amount has been merged into the matching existing row, so
								// the duplicate row for this variation is deleted.
								pdDeliveryVariations.remove(delVars.getID());
							} else {
								throw ex;
							}
						}
					}
					itDelVars.remove();
				}
			}
		}
		return generatePackNotes;
	}

	private void linkDeliveryVariations(ArrayList<PackingNote> packingNotes, DeliveryVariations delVars) throws ServerArchipelException {
		if (packingNotes.isEmpty()) return;
		for (PackingNote pn : packingNotes) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				if (isSameDVAndPNLProductSizeFM(delVars,pnl) && pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmountNoPickup()) {
					// a positive variation resets a negative delivered amount on the line before it is linked
					if (hasRelatedLoanBilling && delVars.getAmount()>0 && delVars.getOrigin()!=1 &&
							(delVars.getReasonCode() == null || delVars.getReasonCode().getInventoryTrigger() != 11) && pnl.getDeliveredAmountNoPickup() < 0) {
						pnl.setDeliveredAmountNoPickup(0);
					}
					// When the whole variation fits into the open quantity of this line, it is
					// linked to this note and the search stops.
					if (pnl.getToBeDeliveredAmount()>=pnl.getDeliveredAmountNoPickup()+delVars.getAmount()) {
						delVars.setPackingNote(pn);
						pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+delVars.getAmount());
						pdDeliveryVariations.store(delVars);
						return;
					}
					else {
						// When the variation is larger than the line's open quantity, a copy is
						// created for just the open part and the remainder moves on to the next
						// matching line. Example: 5 to deliver, 2 already linked, amount 7 gives a
						// copy of 3 and leaves 4. Any amount still left after every line is full
						// is never stored by this method.
						DeliveryVariations dvSupplimentary = (DeliveryVariations)delVars.makeCopy();
						dvSupplimentary.setID(-1);
						dvSupplimentary.setAmount(pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmountNoPickup());
						dvSupplimentary.setPackingNote(pn);
						pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+dvSupplimentary.getAmount());
						delVars.setAmount(delVars.getAmount()-dvSupplimentary.getAmount());
						pdDeliveryVariations.create(dvSupplimentary);
					}
				}
			}
		}
	}
	/**
	 * Sets the delivered-without-pickup count to zero on every line of the given notes.
	 */
	private void updateDeliveredAmountNoPickup(ArrayList<PackingNote> packingNotes) {
		if (packingNotes.size()>0) {
			packingNotes.stream().flatMap(packingNote->packingNote.getAllPackingNoteLines().stream()).forEach(pnl->pnl.setDeliveredAmountNoPickup(0));
		}
	}

	private boolean isSameDVAndPNLProductSizeFM(DeliveryVariations delVars,PackingNoteLine pnl) {
		if (delVars.getProduct().getID()==pnl.getProduct().getID() && delVars.getSizeDefinition().getID()==pnl.getSizeDefinition().getID() && delVars.getFinishingMethod().getID()==pnl.getFinishingMethod().getID()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an unsaved reverse variation for a temporary loan. It has the negated amount, is
	 * dated at the loan end date, updates rent quantity, and has the original note as its cause.
	 */
	public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars) {
		DeliveryVariations tempLoanDelVars = (DeliveryVariations) delVars.makeCopy();
		tempLoanDelVars.setID(-1);
		tempLoanDelVars.setAmount(delVars.getAmount() * -1);
		tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
		tempLoanDelVars.setUpdateRentQty(true);
		tempLoanDelVars.setPackingNote(null);
		tempLoanDelVars.setCauseNote(delVars.getPackingNote());
		tempLoanDelVars.setProcessed(false);
		tempLoanDelVars.setEndDate(null);
		return tempLoanDelVars;
	}
}
