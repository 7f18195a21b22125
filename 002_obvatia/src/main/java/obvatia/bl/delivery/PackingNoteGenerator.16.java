package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	/************************************************
	 *************Instance Variables*****************
	 ***********************************************/

	ABSResourceBundle res;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDProductGroup pdProductGroup;

	private boolean settlementActive;
	private boolean rentalqtyadjsplitup = false;

	//rounding of the multiple of the standardpackingamount is done via a delivery var
	private boolean delVarForBundleRounding;

	private boolean hasOrderBasedSortingModule;

	private boolean hasUniqueBundles;

	private boolean createDelVarForRQA;

	private boolean hasFixedDeliveryAdjustCirc;
	private boolean hasRelatedLoanBilling;
	private int fillDeliveredAmount;
	private int settingForcePickingFromStock;

	private int shortageOverdelivery;
	private int settingAlwaysDeliverManualDV;
	private int bundleRoundMethod;

	/**
	 * Adds a line to the packing note. The delivered amount and variation amounts are calculated first,
	 * then rental quantity adjustments and automatic replacement are applied, the amount is rounded to
	 * the bundle quantity and delivery variations are created for the differences.
	 * @param pl ProxyCallbackProgressListener
	 * @param packNote packing note
	 * @param packNoteLine packing note line
	 * @param delVarLines delivery variation lines to process
	 * @param generateZeroLines boolean: if true, the line is also added when nothing is delivered
	 * @param rentalAmount rental quantity used for the automatic replacement by percentage of inventory
	 * @return a list with the processed delivery variations, or null when an error has been handled
	 * @throws ServerArchipelException
	 */
	private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations, String reference) throws ServerArchipelException {
		// Field state for this line is reset here. It is shared by the helper calls for one line,
		// so lines must be processed one at a time on this instance.
		shortageOverdelivery = 0;
		boolean delAmountFixedDelAdjustCirc = false;

		ProductListPerDistributionPoint plpd = null;
		if (hasFixedDeliveryAdjustCirc) {
			plpd = pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
			delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
		}

		// The replace, shortage and rejected variations come first. The delivered-amount
		// variations are appended to the same list, and the soil, heavy and loan totals below are
		// summed over both.
		ArrayList<DeliveryVariations> processedDelVars = calculateReplaceShortageRejectedAmount(packNote, packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
		processedDelVars.addAll(calculateDeliveredAmount(packNote, packNoteLine, delVarLines, plpc));

		// Earlier rejected and shortage quantities that are delivered free of charge are added on
		// top of the calculated delivered amount.
		packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
		int autoReplacementQty = 0;
		int soilAmount = calculateSoilAmount(processedDelVars);
		int heavyAndCleanAmount = calculateHeavyAndCleanAmount(processedDelVars);
		int correctLoansAmount = calculateAmountForLoanCorrection(processedDelVars);

		try {
			// if no valid Prod List Per Cus exists, check if special processing necessary
			if (plpc == null) {
				if (!fromDelivVariations) {
					if (packNoteLine.getProduct().getCode() == null || packNoteLine.getProduct().getCode().equals("")) {
						// Codes are loaded only so the warning can show readable product, size and
						// finishing codes.
						pdProduct.loadInfo(packNoteLine.getProduct());
					}//if
					if (packNoteLine.getSizeDefinition().getCode() == null || packNoteLine.getSizeDefinition().getCode().equals("")) {
						pdSizeDefinition.loadInfo(packNoteLine.getSizeDefinition());
					}//if
					if (packNoteLine.getFinishingMethod().getCode() == null || packNoteLine.getFinishingMethod().getCode().equals("")) {
						pdFinishingMethod.loadInfo(packNoteLine.getFinishingMethod());
					}//if
					if (pl != null) {
						pl.setWarningMessage("\t\t" + res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " " + res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " " + res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
					}//if
				}//if
				// book the soil amount as returned on the old product list
				if (soilAmount != 0) {
					// The returned soil is booked on an older product list. The record is locked
					// before the read-modify-store so the increment is not lost.
					ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getOldProductListPerCustomer(packNote.getDeliveryDate(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
					if (oldPLPC != null) {
						pdProductListPerCustomer.lockAndGetUpdateInfo(oldPLPC);
						oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
						pdProductListPerCustomer.storeInfo(oldPLPC);

						// only keep the soil counts, marked as only processed
						ArrayList<DeliveryVariations> result = new ArrayList<>();
						for (DeliveryVariations delVar : processedDelVars) {
							if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 7)) {
								delVar.setOnlyProcessed(true);
								result.add(delVar);
							}
						}//for

						// On this path only soil counts of origin 1 with subtype 1 or 7 are handed
						// back, marked as only processed. All other variations are dropped and no
						// line is added.
						return result;
					} else if (pl != null && !fromDelivVariations) {
						pl.setWarningMessage("\t\t\t" + res.getString("No_Old_Product_List"));
					}
				}

				if (!fromDelivVariations) {
					return new ArrayList<>();
				}
			}//if

			createDelVarForRQA = false;
			boolean allUpdateRentQtyAndNegative = false;

			// The flag is computed only when soil, loans and heavy-and-clean sum to zero. It is
			// true when every variation updates the rental quantity and has an amount of 0 or
			// less, and also when the list is empty. It lets a line through when the rental
			// adjustment shrinks the list to nothing.
			if (soilAmount + correctLoansAmount + heavyAndCleanAmount == 0) {
				allUpdateRentQtyAndNegative = !processedDelVars.stream().anyMatch(dv -> !dv.isUpdateRentQty() || dv.getAmount() > 0);
			}

			// The size is taken before the rental quantity adjustment, because the later check on
			// whether to add the line compares it with the size afterwards.
			int processedDelVarsBefSize = processedDelVars.size();
			int addToVarAmount = 0;
			if (rentalqtyadjsplitup && !settlementActive) {
				addToVarAmount = plpc != null ? processRentalQuantityAdjustmentsSplitUp(soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc) : 0;
			} else {
				addToVarAmount = plpc != null ? processRentalQuantityAdjustments(soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc) : 0;
			}

			int calculatedDelAmount = 0;
			// -999 marks a line with no manual amount. calculatedDelAmount stores the calculated
			// amount without extra delivery, and the line is raised to standard plus manual. A
			// negative difference later becomes the variation amount.
			if (hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && settingAlwaysDeliverManualDV == 1 && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount()) {

				calculatedDelAmount = packNoteLine.getDeliveredAmount()
						- packNoteLine.getExtraDelivery();
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
			}

			// With a fixed delivery, the line always delivers standard plus any positive extra
			// delivery. calculatedDelAmount keeps the deviation from standard so it can be booked
			// as a variation instead.
			if (delAmountFixedDelAdjustCirc) {
				if (calculatedDelAmount == 0) {
					calculatedDelAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
				} else {
					calculatedDelAmount -= packNoteLine.getStandardAmount();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
			}

			//if there is an outstanding amount, nothing is delivered on this line
			if (isOutstandingAmount(processedDelVars)) {
				packNoteLine.setDeliveredAmount(0);
				packNoteLine.setToBeDeliveredAmount(0);
			}

			// Automatic replacement applies for frequency 0 or 1 on every delivery, for 2 only on
			// the first delivery of the week, and for 3 only on the last. A method of 0 turns it
			// off.
			if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1 || plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek || plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek)) {
				switch (plpc.getSrcMethod()) {
					case 1:
						// percentage of the soil count
						autoReplacementQty = (int) ABSUtil.roundUp((plpc.getSrcPercentageSoilCount() * soilAmount / 100.0f));
						break;
					case 2:
						// percentage of the rental quantity
						autoReplacementQty = (int) ABSUtil.roundUp((plpc.getSrcPercentageInventory() * rentalAmount / 100.0f));
						break;
					case 3:
						// fixed quantity
						autoReplacementQty = plpc.getSrcQuantity();
						break;
					default:
						break;
				}
			}

			packNoteLine.setAutoReplacementQty(autoReplacementQty);
			int delAmount = packNoteLine.getDeliveredAmount();
			if (plpc != null && plpc.isDeliverReplaceQty()) {
				// calculate delAmount based on autoReplaceAmount

				delAmount =delAmount + autoReplacementQty;
			}
			// Keeps the unrounded amount. Later, the rounding difference and the variation against
			// standard are both measured from it.
			int notMultipleAmount = delAmount;
			int roundedAmount = 0;
			// A negative amount always creates a variation, even when rounding is not booked as
			// one.
			boolean createVar = delVarForBundleRounding || delAmount < 0;

			int stdPackAmount = packNoteLine.getBundleQty();
			if (delAmount > 0) {
				if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount()) {
					delAmount = calculateDelAmountBasedOnBundleQty(delAmount, stdPackAmount);
				}

				// This is positive when bundle rounding lowered the amount and negative when it
				// raised it, for example 14 rounded to 10 gives +4 carried to the next delivery.
				roundedAmount = notMultipleAmount - delAmount;
				if (calculatedDelAmount < 0) {
					roundedAmount = createVar ? roundedAmount + calculatedDelAmount : calculatedDelAmount;
					createVar = true;
				}
			} else if (delAmount < 0) {
				// If the negative amount equals what the rental adjustment already booked, no
				// further variation is made.
				if (delAmount != addToVarAmount) {
					roundedAmount = delAmount;
					if (calculatedDelAmount != 0) {
						roundedAmount = calculatedDelAmount;
						if (roundedAmount > 0) {
							createVar = false;
						}
					}

					if (delAmountFixedDelAdjustCirc) {
						delAmount = packNoteLine.getStandardAmount();
					}
				}
			}
			boolean pnlNeedsToBeAdded = false;
			// The line is considered only when the variation list did not shrink. If it shrank,
			// some must remain, or all must have been negative rental-quantity updates.
			if ((processedDelVarsBefSize <= processedDelVars.size()) || (processedDelVarsBefSize > processedDelVars.size() && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative))) {
				// Zero lines are only generated when no free-of-charge earlier rejected or
				// shortage amount is negative.
				if ((plpc != null && plpc.isCreatePackingNote()) || (generateZeroLines && delAmount <= 0 && packNoteLine.getNoChargePrevRejected() >= 0 && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0) {
					packNoteLine.setDeliveredAmount(delAmount > 0 ? delAmount : 0);
					packNoteLine.setToBeDeliveredAmount(delAmount > 0 ? delAmount : 0);
					packNoteLine.setVariationAmount(notMultipleAmount - packNoteLine.getStandardAmount());
					pnlNeedsToBeAdded = true;
				}
			}

			// A positive carry-over caused by rounding is suppressed when the variation exceeds
			// what is delivered and shortage correction is active for the delivery schedule. It
			// still applies for cleanroom batches or product groups that correct shortages.
			if (createVar && calculatedDelAmount == 0 && roundedAmount > 0) {
				if (packNoteLine.getVariationAmount() > packNoteLine.getToBeDeliveredAmount()) {
					boolean dsCorrectShortages = "Y".equals(HelperService.getObjectByCode("STANDARDDELIVERY", "CORRECTSHORTAGES", 2, new String[]{"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[]{Long.valueOf(packNote.getDistributionPoint().getID()), Byte.valueOf(packNote.getSequenceNumber())}));
					ProductGroup pg = pdProductGroup.getProductGroupForProduct(packNoteLine.getProduct().getID());
					createVar = (!dsCorrectShortages || packNote.isCleanroomBatch() || pg.isCorrectionShortages());
				}
			}

			if ((roundedAmount != 0 && createVar) && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0 || addToVarAmount == 0) && !createDelVarForRQA) {
				DeliveryVariations delVars = new DeliveryVariations();
				delVars.setID(-1L);
				delVars.setAmount(roundedAmount);
				delVars.setCauseNote(packNote);
				// The carried-over variation is dated for the day after this delivery and is not
				// tied to a packing note, so a later run picks it up.
				delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(),1));
				delVars.setDistributionPoint(packNote.getDistributionPoint());
				delVars.setProduct(packNoteLine.getProduct());
				delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
				delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
				delVars.setFixedAmount(false);
				delVars.setOrigin(4);
				delVars.setPackingNote(null);
				delVars.setProcessed(false);
				if (packNoteLine.getReference() == null) {
					delVars.setReference(reference);
				} else {
					delVars.setReference(packNoteLine.getReference());
				}//if else
				delVars.setReasonCode(packNoteLine.getReasonCode());

				processedDelVars.add(delVars);
			} else if (delAmount < 0) {
				int processedAmount = 0;
				int unprocessedAmount = 0;
				for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
					if (processedDeliveryVariations.isProcessed()) {
						processedAmount += processedDeliveryVariations.getAmount();
					} else {
						unprocessedAmount += processedDeliveryVariations.getAmount();
					}
				}
				// The net of processed against unprocessed amounts is spread over negative loan
				// variations as new unprocessed copies dated for the next day.
				int toBeProcessed = processedAmount - unprocessedAmount;
				ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
				for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
					if (hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() && processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0) {
						if (toBeProcessed != 0) {
							DeliveryVariations processedDeliveryVariationsClone = (DeliveryVariations) processedDeliveryVariations.makeCopy();
							processedDeliveryVariationsClone.setID(-1L);
							processedDeliveryVariationsClone.setCauseNote(packNote);
							processedDeliveryVariationsClone.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(),1));
							processedDeliveryVariationsClone.setFixedAmount(false);
							processedDeliveryVariationsClone.setOrigin(4);
							processedDeliveryVariationsClone.setPackingNote(null);
							processedDeliveryVariationsClone.setProcessed(false);
							if (processedDeliveryVariationsClone.getReference() == null) {
								processedDeliveryVariationsClone.setReference(reference);
							}
							if (toBeProcessed > processedDeliveryVariationsClone.getAmount()) {
								processedDeliveryVariationsClone.setAmount(toBeProcessed);
								toBeProcessed = 0;
							} else {
								toBeProcessed -= processedDeliveryVariationsClone.getAmount();
							}
							preservedDeliveryVariations.add(processedDeliveryVariationsClone);
						}
					}

				}
				processedDelVars.addAll(preservedDeliveryVariations);
			}

			if (delAmountFixedDelAdjustCirc) {
				int M_SoilCount = 0;
				int M_OutstandingLoans = 0;
				int M_ShortageOverDelivery = 0;
				long delVarID = -1;
				for (DeliveryVariations delVar : processedDelVars) {
					// Only variations already stored, with ID greater than 0, count toward the
					// fixed-delivery adjustment. The last such ID is passed on.
					if (delVar.getID() > 0) {
						if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)) {
							M_SoilCount += delVar.getAmount();
						}//if

						if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11)) {
							M_OutstandingLoans += -1 * delVar.getAmount();
						}
						if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
							M_ShortageOverDelivery = delVar.getAmount();
						}//if

						delVarID = delVar.getID();
					}
				}
				// Outstanding loans are capped at the soil count, so the adjustment amount is
				// never negative.
				if (M_OutstandingLoans > M_SoilCount) {
					M_OutstandingLoans = M_SoilCount;
				}
				int amount = M_SoilCount - M_OutstandingLoans;
				processRQAFixedDelivery(pl, packNote, packNoteLine, amount, plpd, delVarID);
			}//if
			// Passive stock is loaded before calculateDeliveredAmountForPNL, which reads it for
			// merchandise type 3.
			packNoteLine.getProduct().setRecordPassiveStock(pdProduct.isRecordPassiveStock(packNoteLine.getProduct().getID()));
			calculateDeliveredAmountForPNL(packNote, packNoteLine, plpc);
			//if the pnl is a metric registration line and the sortorder module is on, then delamount should be zero
			if (hasOrderBasedSortingModule && packNoteLine.getProduct().getTypeOfMerchandise() == 2 && packNote.getPlantDepartment().getCode().toUpperCase().equals("METRIC")) {
				packNoteLine.setDeliveredAmount(0);
			}//if


			// If Unique Pool Items (& Packs) are not to be delivered, they cannot have an outstanding dispatched quantity!
			if ((fillDeliveredAmount == 0 || fillDeliveredAmount == 1) && hasUniqueBundles && packNoteLine.getProduct().isUniquePoolItem() && (packNoteLine.getProduct().isPack() || packNoteLine.getProduct().getPackingAmount() > 1)) {
				packNoteLine.setDeliveredAmount(0);
			}//if
			checkCOGandSetDelCOGQty(packNoteLine, plpc);


			if (pnlNeedsToBeAdded) {
				addOrChangeExistingPNL(packNote, packNoteLine);
			} else {
				if (processedDelVars.size() > 0) {
					// When the line is not added, soil counts with subtype 2 or 3 are detached
					// from the packing note.
					for (Object delVarRS : processedDelVars) {
						DeliveryVariations delVar = (DeliveryVariations) delVarRS;
						if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3)) {
							delVar.setPackingNote(null);
						}
					}//for

					return processedDelVars;
				}
			}
			return processedDelVars;
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown so it is not swallowed by the generic handler below.
			throw pce;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Packing_note"));
			return null;
		}
	}

	/**
	 * Overrides the delivered amount by the fillDeliveredAmount setting, 0 to 3. Any other value
	 * leaves the line as it is. This must run after the line's to-be-delivered amount is set,
	 * because modes 1 and 3 copy it.
	 */
	private void calculateDeliveredAmountForPNL(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc) {

		if (fillDeliveredAmount == 0) {
			// If Unique Pool Items (& Packs) are not to be delivered, they cannot have an outstanding dispatched quantity!
			if (packNoteLine.getProduct().isUniquePoolItem() || (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && settingForcePickingFromStock == 1)) {
				packNoteLine.setDeliveredAmount(0);
			}//if
		} else if (fillDeliveredAmount == 1) {
			if (packNoteLine.getProduct().isUniquePoolItem()) {
				if (plpc != null) {
					if (plpc.isCodeUniquely()) {
						packNoteLine.setDeliveredAmount(0);
					} else {
						packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
						// A non-positive copied amount is set to 0 unless the packing note has
						// origin 3, which keeps a negative amount.
						packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() <= 0 && packNote.getOrigin() != 3 ? 0 : packNoteLine.getDeliveredAmount());
					}
				}
			} else if (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && settingForcePickingFromStock == 1) {
				packNoteLine.setDeliveredAmount(0);
			}//if
		} else if (fillDeliveredAmount == 2) {
			packNoteLine.setDeliveredAmount(0);
		} else if (fillDeliveredAmount == 3) {
			if (packNoteLine.getProduct().isUniquePoolItem()) {
				packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
			}
			// For a pack this runs after the unique-pool copy, so a pack that is also a unique
			// pool item ends with 0.
			if (packNoteLine.getProduct().isPack()) {
				packNoteLine.setDeliveredAmount(0);
			}

		}//if

	}

	/**
	 * Rounds a positive amount to a whole number of bundles. With bundleRoundMethod 1 or higher it
	 * rounds half up, so for bundles of 10, 14 gives 10 and 15 gives 20. Method 1 also never
	 * rounds down to zero bundles, so 3 gives 10 there, while method 2 and higher give 0 for 3.
	 * Below 1 the amount goes to a multiple of the bundle size through ABSUtil.
	 */
	private int calculateDelAmountBasedOnBundleQty(int delAmount, int stdPackAmount) {
		if (bundleRoundMethod >= 1) {
			int bundlesNr = delAmount / stdPackAmount;
			int difference = delAmount % stdPackAmount;
			// Compared with a floating half so that odd bundle sizes round correctly: with bundles
			// of 5, a remainder of 2 stays below 2.5 and rounds down, while 3 rounds up.
			if (difference >= stdPackAmount / 2.0 || (bundleRoundMethod == 1 && bundlesNr == 0)) {
				bundlesNr++;
			}
			delAmount = bundlesNr * stdPackAmount;
		} else {
			delAmount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, delAmount);
		}
		return delAmount;
	}

}
