/*
 * Generates invoice lines for garment loss charges, under invoice line type 9, in two modes. The
 * direct mode works per product-list entry (plpc). It takes the shared old wearer-inventory
 * collection, can narrow it by a depreciation scheme, and gives each record a subtype from
 * whichever inactivity date or flag applies first. It then creates one line per percentage bucket,
 * or a single full-quantity line, and hands the reduced collection back through
 * reduceDataToProcess. The periodical mode walks the old plpc collection and builds lines through
 * cost-center report and cost-center invoice processing. Both modes share the processed-inventory
 * lists in invoiceEntities, which the periodical mode checks so the same inventory is not charged
 * twice. Both also compare whole weeks since inactivity with the configured warning period to
 * choose between an unreturned-merchandise line and a countdown remark.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for every injection or getBean lookup. Fields
 * this class reads but does not declare, such as customer, invoiceEntities, custInvGen and
 * settingsAndModules, come from the superclass chain.
 */
@Service
@Scope("prototype")
public class InvoiceLineLossCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {

    /**
     * Fixes the line type to 9 and the default subtype to 35. Type 9 is the same key used by
     * isInvoiceLineTypeDefined and getInvoiceLineTypes().get(9) throughout this class.
     */
    InvoiceLineLossCharge_Garments() {
        this(9, 35);
    }

    /**
     * Lets a caller in the package pick another type and subtype pair; both values are only
     * forwarded to the superclass.
     */
    InvoiceLineLossCharge_Garments(int invoiceLineType, int invoiceLineSubType) {
        super(invoiceLineType, invoiceLineSubType);
    }

    @Override
    public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Any one of three cases stops generation for this plpc: line type 9 is not defined for
		// the run, the customer does not charge loss, or the merchandise-buyout case holds. The
		// buyout case needs all four conditions at once: the module is present, extra info exists,
		// its buyout flag is set and allowReturnToStock equals 4.
		if (!custInvGen.isInvoiceLineTypeDefined(9)
				|| (!customer.isChargeLossCharge())
				|| (settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE")
						&& invoiceHeader.getCustomer().getCustomerExtraInfo() != null
						&& invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()
						&& plpc.getAllowReturnToStock() == 4)) {
			return;
		}

        // This list is shared collection state held by custInvGen. Records removed from it here
        // are gone for whatever reads OLD_WEARERINV afterwards.
        ArrayList<WearerInventory> oldWearerInventories = (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);

        // Without a depreciation scheme, the candidate list is the same object as
        // oldWearerInventories. In that case the it.remove call inside the loop shrinks the shared
        // list directly.
        ArrayList wInvLinesDepreciation = oldWearerInventories;
		// Only for merchandise type 2, with depreciation loss enabled and a scheme on the plpc.
		// The candidates become the subset returned for that scheme. That subset is removed from
		// the old list, and the smaller old list is handed back before any line is built.
		if (plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isDepreciationLossCharge()
				&& plpc.getDepreciationLossScheme() != null) {
			wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories,
					invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
			oldWearerInventories.removeAll(wInvLinesDepreciation);
			custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);
		}

		// Guards the loop against a null candidate list from either source. When the list is null,
		// reduceDataToProcess at the end is also skipped.
		if (wInvLinesDepreciation != null) {

			for (Iterator it = wInvLinesDepreciation.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				// The charged quantity is reset to 0 before the eligibility check. As a result,
				// shouldWIbeInvoicedForLossCharge and computeBillQtyForLossChargeLine work from
				// circulating minus COG only. Example: circ 5 and COG 1 give 4 chargeable pieces.
				wInv.setLossChargedQty(0);
				// Skips records that do not match the plpc's product, size and finishing method,
				// records with nothing to charge, and plpcs with billing method 5. A skipped
				// record stays in the candidate list because continue bypasses it.remove.
				if (!iL_UtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(),
						wInv.getFinishingMethod()) || !shouldWIbeInvoicedForLossCharge(wInv)
						|| plpc.getBillingMethod() == 5) {
					continue;
				}

				// Customers with garment insurance 2, 3, 6 or 7 get no direct loss line unless the
				// insurance loss-warning setting is 1. When that setting is 1 they fall through
				// here, and createDirectLossInvoiceLine instead forces extend to false for them.
				if (!(settingsAndModules.getInsuranceLossWarningSS() == 1)
						&& (customer.getGarmentInsurance() == 2
								|| customer.getGarmentInsurance() == 3
								|| customer.getGarmentInsurance() == 6
								|| customer.getGarmentInsurance() == 7)) {
					continue;
				}

				// Picks the subtype and start date; the first match wins. Wearer inactive by the
				// invoice date gives 35. Otherwise, inventory inactive by that date gives 34.
				// Otherwise, a positive decrease gives 39 with the decrease start date. Otherwise,
				// a dummy flag date other than the max date gives 36. Example: a wearer going
				// inactive after the invoice date, with inventory already inactive, gives 34. If
				// nothing matches, the subtype stays 1 and the date stays null.
				java.sql.Date dateInactive = null;
				long invoiceLineSubType = 1L;
				if (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
						invoiceHeader.getInvoiceDate()) <= 0) {
					dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
					invoiceLineSubType = 35L;
				} else if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
					dateInactive = wInv.getDateInActive();
					invoiceLineSubType = 34L;
				} else if (wInv.getDecreaseInventory() > 0) {
					dateInactive = wInv.getDummyFlagDecreaseStartDate();
					invoiceLineSubType = 39L;
				} else if (wInv.getDummyFlagStartDate() != null
						&& (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0)) {
					dateInactive = wInv.getDummyFlagStartDate();
					invoiceLineSubType = 36L;
				}

				// With image care, plpc image-care values 2, 3, 6 and 7 suppress the lines. Such a
				// record is still removed from the list further down, because !createLossLines
				// triggers it.remove.
				boolean createLossLines = true;
				if (hasImageCare) {
					createLossLines = (plpc.getImageCare() != 2
							&& plpc.getImageCare() != 3
							&& plpc.getImageCare() != 6
							&& plpc.getImageCare() != 7);
				}

				// Takes a snapshot of the line counter. createDirectLossInvoiceLine advances it
				// only when it really adds a line, and it may add none because of the
				// date-util-correction check. Comparing against this snapshot after the call tells
				// whether a line was made.
				int oldlastLineNumber = invoiceEntities.getLastLineNumber();

				if (createLossLines) {

					// Only the first non-empty map is used, checked in this order: inactive
					// wearer, replacement, decrease, inactive plpc. Each key is a percentage and
					// each value is a quantity, and every entry becomes its own line with
					// useDepreciation true. Example: {50.0→2, 25.0→1} at price 40 gives 2 pieces
					// at 20 and 1 piece at 10.
					if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {

						Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
						double percentage = 0;
						int qty = 0;
						while (itHash.hasNext()) {
							// Keys are unboxed to double, and the get call boxes the value back to
							// look up that key's quantity.
							percentage = (Double) itHash.next();
							qty = wInv.getHashLossInactiveWearer().get(percentage);
							custInvGen.write_debugMessage(4, "CREATE LOSS CHARGE LINES ");
							createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive, invoiceHeader, taxGroup,
									null, custSpecChargeAmounts, invoiceEntities
											.getInvLineTypeCustSpecCharges(customer),
									invoiceLineSubType, true, percentage);
						}
					} else {
						if (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {

							Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
							double percentage = 0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double) itHash.next();
								qty = wInv.getHashLossReplacement().get(percentage);
								custInvGen.write_debugMessage(4, "CREATE LOSS CHARGE LINES ");
								createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive, invoiceHeader,
										taxGroup, null, custSpecChargeAmounts,
										invoiceEntities.getInvLineTypeCustSpecCharges(customer), invoiceLineSubType,
										true, percentage);
							}

						} else {
							if (wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) {
								Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
								double percentage = 0;
								int qty = 0;
								while (itHash.hasNext()) {
									percentage = (Double) itHash.next();
									qty = wInv.getHashLossDecreaseInv().get(percentage);
									custInvGen.write_debugMessage(4, "CREATE LOSS CHARGE LINES ");
									createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive, invoiceHeader,
											taxGroup, null, custSpecChargeAmounts,
											invoiceEntities.getInvLineTypeCustSpecCharges(customer), invoiceLineSubType,
											true, percentage);
								}

							} else {
								if (wInv.getHashLossInactivePLPC() != null
										&& wInv.getHashLossInactivePLPC().size() > 0) {
									Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
									double percentage = 0;
									int qty = 0;
									while (itHash.hasNext()) {
										percentage = (Double) itHash.next();
										qty = wInv.getHashLossInactivePLPC().get(percentage);
										custInvGen.write_debugMessage(4, "CREATE LOSS CHARGE LINES ");
										createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive,
												invoiceHeader, taxGroup, null, custSpecChargeAmounts,
												invoiceEntities.getInvLineTypeCustSpecCharges(customer),
												invoiceLineSubType, true, percentage);
									}

								} else {
									// With no bucket map, one line is created for the quantity
									// from computeBillQtyForLossChargeLine. useDepreciation is
									// false, so createDirectLossInvoiceLine never applies the
									// amountToMinus argument to the price.
									custInvGen.write_debugMessage(4, "CREATE LOSS CHARGE LINES ");
									createDirectLossInvoiceLine(customer, plpc, wInv, computeBillQtyForLossChargeLine(wInv), dateInactive,
											invoiceHeader, taxGroup, null, custSpecChargeAmounts,
											invoiceEntities.getInvLineTypeCustSpecCharges(customer), invoiceLineSubType,
											false, amountToMinus);
								}
							}

						}
					}
				}

				// Drops the record from the candidate list when image care suppressed its lines or
				// at least one line was added. With the aliased list, this is what keeps the
				// record out of the collection handed back to reduceDataToProcess below.
				if (!createLossLines || oldlastLineNumber != invoiceEntities.getLastLineNumber()) {
                    it.remove();
                }

				// add the wearer inventory to the processed lists
				if (invoiceLineSubType == 33L
						|| invoiceLineSubType == 34L
						|| invoiceLineSubType == 35L) {
					invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories().add(wInv);
				}
				// For subtypes 39 and 36, the current loss-charge line is copied into the dummy
				// slot. That line is set only for extended lines, so it may be null or come from
				// an earlier run. createPeriodicalLossInvoiceLinePerSubtype skips any record whose
				// dummy slot is non-null.
				if (invoiceLineSubType == 39L) {
					invoiceEntities.getProcessedInvoiceEntities().getProcessedLossDecreaseWearerInventories().add(wInv);
					wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());

				}
				if (invoiceLineSubType == 36L) {
					invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR().add(wInv);
					wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());

				}

			}
			// Hands back the old list after all removals. In the depreciation case it already
			// lacks the whole depreciation subset, so records the loop kept in that subset are not
			// returned to it.
			custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);
		}
	}

	/**
	 * With loss-charge inventory type 2, the result is the max inventory unless that is -1 or 0
	 * while the old max is above -1; then the old max is used. Examples: max 0 with old 3 gives 3,
	 * max 0 with old -1 gives 0, and max 4 gives 4. Any other type uses a positive decrease first,
	 * otherwise circ minus charged minus COG; circ 6, charged 0 and COG 2 give 4.
	 */
	private int computeBillQtyForLossChargeLine(WearerInventory wInv) {
		int billQuantity = 0;
		if (settingsAndModules.getlossChargeInventoryType() == 2) {
			billQuantity = wInv.getMaxInventory() != -1 && wInv.getMaxInventory() != 0
					|| wInv.getOldMaxInventory() <= -1 ? wInv.getMaxInventory() : wInv.getOldMaxInventory();
		} else {
			billQuantity = wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory()
					: (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG());
		}

		return billQuantity;
	}

	/**
	 * Returns false only when the remaining circulating quantity and the decrease are both zero or
	 * less. Example: circ 3, charged 3, COG 0 and decrease 0 leave nothing to charge.
	 */
	private boolean shouldWIbeInvoicedForLossCharge(WearerInventory wInv) {
		if ((wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()) <= 0
				&& wInv.getDecreaseInventory() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Builds one loss line for the current invoice date and appends it to the header's lines. It
	 * adjusts the price, decides whether the line is extended, sets the remark and takes the next
	 * line number. If the plpc has a date-util-correction at or before the invoice date, it
	 * returns without adding anything, and the caller then sees an unchanged line counter.
	 */
	public void createDirectLossInvoiceLine(final Customer customer, ProductListPerCustomer plpc, WearerInventory wInventory, int billQuantity, Date dateInactive,
            InvoiceHeader invoiceHeader, TaxGroup taxGroup, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, Map<Integer, ArrayList<SpecialCharge>> map,
            long invoiceLineSubType, boolean useDepreciation, double percentage) throws ServerArchipelException {
		// The price is halved only when a price was found (-999.0 means none), the subtype is
		// nonzero and reduceReplacementPrice holds. Example: 40 becomes 20.
		double price = plpc.getCurrentPriceValue(3);
		if (price != -999.0 && invoiceLineSubType != 0
				&& reduceReplacementPrice(wInventory, settingsAndModules.isForCompanyWMU()))
        {
            price /= 2;
        }
		// Percentage scaling comes after halving. Example: a halved 20 at 25 percent becomes 5.
		if (useDepreciation) {
			price = (percentage * price) / 100;
		}

		// Under budget protection, the price becomes 0 only when both the plpc protection and the
		// wearer's distribution-point protection flag garment loss. Any null link in that chain
		// keeps the price.
		if (settingsAndModules.isModuleBudgetProtection()) {
			boolean setPriceForLossCharge = plpc.getPlpcBudgetProtection() != null
					&& plpc.getPlpcBudgetProtection().isGarmentLoss()
					&& wInventory.getWearerEmployment().getDistributionPoint() != null
					&& wInventory.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection() != null
					&& wInventory.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection()
							.isGarmentLoss();
			price = setPriceForLossCharge ? 0 : price;
		}

		// Starting the count one day later can drop a full week because of integer division.
		// Example: 14 days counted as 13 gives 1 week instead of 2.
		if (settingsAndModules.getWarnLossPeriod() == 1) {
			dateInactive = ABSUtil.getDatePlusDays(dateInactive, 1);
		}

		// Integer division truncates partial weeks, so 20 days count as 2 weeks. Reaching the
		// configured warning weeks is only the first condition for extending.
		int noOfWeeks = ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getInvoiceDate()) / 7;
		int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
        boolean extend = noOfWeeks >= weeksWarnLossCharge;
		// Once the week threshold is reached, extend needs a further condition. With US delivery
		// days, it needs handling-charge setting 0, or setting 1 with the skip flag unset for the
		// product's merchandise type (1 or 2), or setting 2 with the plpc billed on the invoice
		// date. Without US delivery days, it needs customer payment method 1.
		if (extend) {
			int directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
			extend = settingsAndModules.isDeliveryDaysUS() ?  
					(settingsAndModules.getDirectInvoiceHandlingCharges() == 0 || 
					directInvoiceHandlingCharges == 1 && 
					((plpc.getProduct().getTypeOfMerchandise() == 1
					&& !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen())
					|| (plpc.getProduct().getTypeOfMerchandise() == 2
					&& !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()))
					|| directInvoiceHandlingCharges == 2 && 
					plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                :
               ( (customer.getPaymentMethod() == 1) ); 
		}
		
		// When the insurance loss-warning setting is 1, customers with insurance 2, 3, 6 or 7 get
		// a line, but it is never extended.
		if (extend && settingsAndModules.getInsuranceLossWarningSS() == 1
				&& (customer.getGarmentInsurance() == 2
						|| customer.getGarmentInsurance() == 3
						|| customer.getGarmentInsurance() == 6
						|| customer.getGarmentInsurance() == 7)) {
			extend = false;
		}

		if (plpc.getDateUtilCorrection() == null || (plpc.getDateUtilCorrection() != null
				&& ABSUtil.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0)) {
			// A missing price is only logged, and line creation continues with the current price
			// value.
			if (ABSUtil.compareDoubles(price, -999.0) == 0) {
				custInvGen.write_warningLOG(
						"\t\tCustomer " + customer.getNumber() + ": " +
						"Loss charges" + " price not found for : " + "Product " + plpc.getProduct().getCode() + ", Size " +
						plpc.getSizeDefinition().getCode() + ", Finishing Method " + plpc.getFinishingMethod().getCode() + ", Bill Quantity " + billQuantity);
			}

			// A null inventory is allowed. The line then takes the plpc size and gets no wearer
			// employment or loss stamps.
			if (wInventory != null) {
				custInvGen.loadWearerInvntoryFromLists(wInventory);
				iL_UtilityBean.updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
			}

			// All four conditions together zero the billed quantity: the easy-care flag, insurance
			// 2, 3, 6 or 7, insurance already started by the invoice date, and plpc image care 2,
			// 3, 6 or 7. The line is still added, with that quantity.
			final boolean chargeZeroAmountForEasyCare = hasEasyCare && (customer.getGarmentInsurance() == 2
					|| customer.getGarmentInsurance() == 3
					|| customer.getGarmentInsurance() == 7
					|| customer.getGarmentInsurance() == 6)
					&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
					&& (plpc.getImageCare() == 2
							|| plpc.getImageCare() == 3
							|| plpc.getImageCare() == 6
							|| plpc.getImageCare() == 7);

			if (chargeZeroAmountForEasyCare) {
				billQuantity = 0;
			}

			custInvGen.write_debugMessage(4,
					"Create loss charge invoice line: Product=" + plpc.getProduct().getCode()
							+ ", SizeDef=" + plpc.getSizeDefinition().getCode() +
					 ", FinMeth=" + plpc.getFinishingMethod().getCode()    
							+ ", BilledQty=" + billQuantity + ", Price=" + price
							+ ", InvoiceLineSubType= " + invoiceLineSubType);

			// The size comes from the inventory when present. Special charges are the union of the
			// passed list and the customer's line-type-9 charges, and the billed quantity is
			// passed for both quantity arguments.
			InvoiceLineProduct lossInvoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes()
							.get(9), invoiceHeader, plpc.getProduct(),
                    wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price,
					0, 0, billQuantity, billQuantity, extend, taxGroup, null,
					PersistentObject.union(specialCharges,
							(ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
									.get(9)),
					custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, 
					plpc.getProcessBU_ID(), plpc, false);
			// When extend was cleared by the handling-charge or insurance rules rather than by the
			// week count, the remark's week difference can be zero or negative. setLossWeeksToGo
			// below clamps the same difference at 0. Example: 4 warning weeks and 1 week elapsed
			// give 3.
			if (extend) {
				lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
			} else {
				lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn") + " "
						+ (weeksWarnLossCharge - noOfWeeks) + " " + res.getString("msgWeeks"));
			}
			lossInvoiceLine.setLossWeeksToGo(
					Math.max(weeksWarnLossCharge - noOfWeeks, 0));
			lossInvoiceLine.setParentInvoiceLineType(invoiceEntities
					.getInvoiceLineTypes().get(1));
			lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			// Taking the next number here is what moves the counter that doGenerateDirectLines
			// compares against its snapshot.
			lossInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
			if (wInventory != null) {

				if (wInventory.getWearerEmployment() != null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
				}
				lossInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
				// Only extended lines stamp the invoice date and the line onto the inventory.
				// doGenerateDirectLines later copies that line into the dummy slot.
				if (extend) {
					wInventory.setLossChargeDate(invoiceHeader.getInvoiceDate());
					wInventory.setLossChargeInvoiceLine(lossInvoiceLine);
				}
			}
			invoiceHeader.getInvoiceLines().add(lossInvoiceLine);

		}
	}

	// true only for WMU companies when the inventory went inactive more than 90 days after activation
	protected boolean reduceReplacementPrice(WearerInventory wInv, boolean forCompanyWMU) {
		// A company that is not WMU never gets the reduced price.
		if (!forCompanyWMU) {
			return false;
		}

		// Example: inactive on day 91 after activation returns true, while day 90 gives a
		// comparison of 0 and returns false.
		if (ABSUtil.compareSQLDates(wInv.getDateInActive(),
				ABSUtil.getDatePlusDays(wInv.getDateActive(), 90)) <= 0) {
			return false;
		}
		return true;

	}

	@Override
    protected String getClassName() {
		return "Loss Charge Garments";
	}

    /**
     * Merchandise type 1 gets one plpc-level line for in-circulation minus returned, at the
     * current price, subtype 0 and the customer's default cost center, without touching the wearer
     * list. Other types need a loss-charging customer and a non-empty list, and get per-record
     * lines priced from the given price lists at the header end date. Every record that passes the
     * skip checks is removed from the passed list.
     */
    public void createPeriodicalLossInvoiceLinePerSubtype(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                                             List<WearerInventory> wearerInventories, ArrayList priceLists, boolean activePLPC) throws ServerArchipelException{
        // These are the same list objects the direct mode appends to. Records added here are
        // visible to later plpcs in the same run.
        ArrayList<WearerInventory> processedWinv =
                invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories();
        ArrayList<WearerInventory> processedWinvR =
                invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR();
        ArrayList<WearerInventory> processedDecreaseWinv =
                invoiceEntities.getProcessedInvoiceEntities().getProcessedLossDecreaseWearerInventories();
        if (plpc.getProduct().getTypeOfMerchandise() == 1) {
            double price = plpc.getCurrentPriceValue(3);
            long invoiceLineSubType = 0L;
            // Example: 10 in circulation and 7 returned give a line for 3. A result of zero or
            // less creates nothing.
            if (plpc.getInventoryInCirc() - plpc.getQuantityReturned() > 0) {
                custInvGen.write_debugMessage(3, "createLOSSInvoiceLines");
                createPeriodicalLossInvoiceLine(plpc, invoiceHeader, plpc.getDateInactive(),
                        invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID()),
                        (plpc.getInventoryInCirc() - plpc.getQuantityReturned()),
                        price, invoiceLineSubType);
            }
        } else {
            if (invoiceHeader.getCustomer().isChargeLossCharge()) {
                if (wearerInventories == null || wearerInventories.size() == 0)
                {
                    return;
                }
                GenericPrice gp = pdPrices.findPrice(3, priceLists, plpc,
                        invoiceHeader.getEndDate());
                // A missing price falls back to the -999.0 value that the direct mode also treats
                // as not found.
                double price = gp == null ? -999.0 : gp.getPrice();
                long invoiceLineSubType = 1L;
                for (Iterator it = wearerInventories.iterator(); it.hasNext();)
                {
                    // -1 means no secondary subtype. invoiceLineSubType is declared outside the
                    // loop, so a record matching none of the branches below keeps the previous
                    // record's subtype, or 1 for the first record.
                    long invoiceLineSubType2 = -1;
                    WearerInventory wInv = (WearerInventory) it.next();
                    // Skips inventories that already have a dummy loss line or were filed as
                    // processed. They stay in the list because continue bypasses it.remove.
                    if (wInv.getDummyLossChargeInvoiceLine() != null || processedWinv.contains(wInv))
                    {
                        continue;
                    }

                    // Unlike the direct mode, which resets the quantity to 0, this loads the
                    // already charged quantity from storage. Earlier loss charges therefore reduce
                    // the remaining quantity.
                    wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInv.getID(), true));
                    // For an active plpc, a record is skipped when none of its four dates has been
                    // reached by the end date and it has nothing left or no decrease. Any record
                    // not matching the plpc's product, size and finishing method is also skipped.
                    // doGeneratePeriodicalLines passes false, so only the product match applies
                    // there.
                    if ((activePLPC &&
                            ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getWearerEmployment().getWearer()
                                    .getDateInactive()) <= 0
                            && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDateInActive()) <= 0
                            && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagStartDate()) <= 0
                            && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(),
                            wInv.getDummyFlagDecreaseStartDate()) <= 0
                            && ((wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()) <= 0
                            || wInv.getDecreaseInventory() == 0)) ||
                            !iL_UtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(),
                                    wInv.getFinishingMethod())) {
                        continue;
                    }
                    if (plpc.getSizeDefinition().getCode().equals("*")) {
                        gp = pdPrices.findPrice(3, priceLists, plpc,
                                invoiceHeader.getEndDate());
                        price = gp == null ? -999.0 : gp.getPrice();
                    }
                    // The same first-match order as the direct mode, but compared with the end
                    // date. The decrease case also records subtype 36 and the flag date as a
                    // secondary pair when the dummy flag is set. An inactive plpc always uses its
                    // own date with subtype 33.
                    Date dateInactive = null;
                    Date dateInactive2 = null;
                    if (activePLPC) {
                        if (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),
                                invoiceHeader.getEndDate()) <= 0) {
                            dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
                            invoiceLineSubType = 35L;
                        } else if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getEndDate()) <= 0) {
                            dateInactive = wInv.getDateInActive();
                            invoiceLineSubType = 34L;
                        } else if (wInv.getDecreaseInventory() > 0) {
                            dateInactive = wInv.getDummyFlagDecreaseStartDate();
                            invoiceLineSubType = 39L;
                            if (wInv.getDummyFlagStartDate() != null &&
                                    (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate())
                                            != 0)) {
                                dateInactive2 = wInv.getDummyFlagStartDate();
                                invoiceLineSubType2 = 36L;
                            }
                        } else if (wInv.getDummyFlagStartDate() != null &&
                                (ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0)) {
                            dateInactive = wInv.getDummyFlagStartDate();
                            invoiceLineSubType = 36L;
                        }
                    } else {
                        dateInactive = plpc.getDateInactive();
                        invoiceLineSubType = 33L;
                    }
                    InvoiceLineProduct ilp = null;
                    if (wInv.getWearerEmployment() != null) {
                        pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
                    }
                    iL_UtilityBean.loadSizeDefinitionFromList(wInv.getSizeDefinition());
                    iL_UtilityBean.updateStrDescription(wInv.getSizeDefinition(),
                            invoiceHeader.getCustomer().getLanguage(), invoiceEntities);

                    // Records with no remaining and no decrease quantity create no line, but still
                    // reach it.remove below.
                    if (((wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()) > 0
                            || wInv.getDecreaseInventory() > 0)) {
                        custInvGen.write_debugMessage(3, "createLOSSInvoiceLines");

                        // Inactive-wearer buckets take priority. Decrease and replacement buckets
                        // can both produce lines for one record, with fixed subtypes 39 and 36.
                        // Each bucket line is priced at price × percentage / 100, so 40 at 50
                        // percent gives 20.
                        if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {
                            if (processedWinv.contains(wInv)) {
                                continue;
                            }
                            Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
                            double percentage = 0;
                            int qty = 0;
                            while (itHash.hasNext()) {
                                percentage = (Double)itHash.next();
                                qty = wInv.getHashLossInactiveWearer().get(percentage);
                                ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                                        wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                                        qty, (price * percentage) / 100, invoiceLineSubType);
                                ilp.setSizeDefinition(wInv.getSizeDefinition());
                                ilp.setWearerEmployment(wInv.getWearerEmployment());
                            }

                        } else if ((wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) ||
                                (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0)) {
                            if (wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) {
                                if (processedWinv.contains(wInv)) {
                                    continue;
                                }
                                Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
                                double percentage = 0;
                                int qty = 0;
                                while (itHash.hasNext()) {
                                    percentage = (Double)itHash.next();
                                    qty = wInv.getHashLossDecreaseInv().get(percentage);
                                    ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                                            wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                                            qty, (price * percentage) / 100, 39L);
                                    ilp.setSizeDefinition(wInv.getSizeDefinition());
                                    ilp.setWearerEmployment(wInv.getWearerEmployment());
                                    // After a decrease line with a secondary pair, the subtype and
                                    // date switch to 36 and the flag date. Replacement lines then
                                    // use that date, and the record is filed under subtype 36
                                    // below.
                                    if (invoiceLineSubType2 != -1) {
                                        invoiceLineSubType = invoiceLineSubType2;
                                        dateInactive = dateInactive2;
                                    }
                                }
                            }

                            if (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {
                                if (processedWinv.contains(wInv)) {
                                    continue;
                                }
                                Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
                                double percentage = 0;
                                int qty = 0;
                                while (itHash.hasNext()) {
                                    percentage = (Double)itHash.next();
                                    qty = wInv.getHashLossReplacement().get(percentage);
                                    ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                                            wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                                            qty, (price * percentage) / 100, 36L);
                                    ilp.setSizeDefinition(wInv.getSizeDefinition());
                                    ilp.setWearerEmployment(wInv.getWearerEmployment());
                                }
                            }
                        } else {
                            if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0) {
                                Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
                                double percentage = 0;
                                int qty = 0;

                                while (itHash.hasNext()) {
                                    percentage = (Double)itHash.next();
                                    qty = wInv.getHashLossInactivePLPC().get(percentage);
                                    ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                                            wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                                            qty, (price * percentage) / 100, invoiceLineSubType);
                                    ilp.setSizeDefinition(wInv.getSizeDefinition());
                                    ilp.setWearerEmployment(wInv.getWearerEmployment());
                                }

                            } else {
                                // Without buckets, one line covers a positive decrease, or
                                // otherwise circ minus loaded charged quantity minus COG. Example:
                                // 6, 1 and 2 give 3.
                                ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
                                        wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
                                        wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory()
                                                : (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()),
                                        price, invoiceLineSubType);
                            }
                        }

                        // Only the last line built for the record receives these values again and
                        // decides the filing below.
                        ilp.setSizeDefinition(wInv.getSizeDefinition());
                        ilp.setWearerEmployment(wInv.getWearerEmployment());
                        
                        // Filing happens only for extended lines, by subtype: 33, 34 or 35 go to
                        // the main list, 36 to the R list and 39 to the decrease list. Subtype 1
                        // is filed nowhere.
                        if (ilp.isExtend()) {
                            wInv.setLossChargeInvoiceLine(ilp);
                            if (invoiceLineSubType == 33L ||
                                    invoiceLineSubType == 34L ||
                                    invoiceLineSubType == 35L) {
                                processedWinv.add(wInv);
                            }
                            if (invoiceLineSubType == 36L) {
                                processedWinvR.add(wInv);
                            }
                            if (invoiceLineSubType == 39L) {
                                processedDecreaseWinv.add(wInv);
                            }
                        }
                        // Writes back the same list references read at the start of the method.
                        invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventories(processedWinv);
                        invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventoriesR(processedWinvR);
                        invoiceEntities.getProcessedInvoiceEntities().setProcessedLossDecreaseWearerInventories(processedDecreaseWinv);
                        
                        custInvGen.write_debugMessage(6, "\tWearer=" + wInv.getWearerEmployment().getWearer() + ", Emp=" +
                                wInv.getWearerEmployment().getSequenceNumber());
                    }

                    // remove the wearer inventory from the list
                    it.remove();
                }
            }
        }
    }

        /**
         * Counts weeks up to the header end date, not the invoice date. It feeds one cost center
         * and quantity through report and invoice processing to get the billed quantity and, when
         * a price exists, the unrounded amount. Extension here depends only on the week threshold.
         */
        private InvoiceLineProduct createPeriodicalLossInvoiceLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                                                   Date dateInactive, CostCenter costCenter, int quantity, double price, long invoiceLineSubType) throws ServerArchipelException {
            int noOfWeeks = ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getEndDate()) / 7;
            custInvGen.write_debugMessage(6,
                    "LOSS: Product=" + plpc.getProduct().getCode()
                            + ", Size=" + plpc.getSizeDefinition().getCode()
                            + ", FinMeth=" + plpc.getFinishingMethod().getCode()
                            + ", Quantity=" + quantity
                            + ", Price=" + price);
    
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
    
            // New cost-center beans are fetched for every line, and each line keeps its own report
            // and invoice lists.
            CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
            CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
    
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter,
                    invoiceHeader.getEndDate(), quantity);
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity);
            // Works to the currency's invoice decimals plus two. Example: 2 decimals become 4.
            double billquantity = ccrp.processCostCenterReport(costCenterReportLines, price,
                    0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1, false, false, 1.0);
            double notRoundedAmount = 0;
            // When no price was found, the amount stays 0 and invoice processing is skipped.
            // Report processing still sets the billed quantity.
            if (price != -999.0) {
                notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                        plpc.getFinishingMethod().getPriceFactor(),
                        1); 
            }
            InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes()
                            .get(9), invoiceHeader, plpc.getProduct(),
                    plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
                    plpc.getCustomCode(), plpc.getCustomDescription(),
                    plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                    price, 0, billquantity, 0, 0, notRoundedAmount, 
                    plpc.getProcessBU_ID(), 0, "", plpc, noOfWeeks, notRoundedAmount);
    
            int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
            // Example: with 4 warning weeks, 5 elapsed weeks extend the line, while 2 give a
            // remark saying 2 weeks remain.
            invLine.setExtend(noOfWeeks >= weeksWarnLossCharge);
            if (noOfWeeks >= weeksWarnLossCharge) {
                invLine.setRemark(res.getString("msgUnreturnedMerch"));
            } else {
                invLine.setRemark(res.getString("msgLossChargesBilledIn") + " "
                        + (weeksWarnLossCharge - noOfWeeks)
                        + " " + res.getString("msgWeeks"));
            }
            invLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
    
            invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            // Attaches the per-line cost-center lists built above, so each line carries its own
            // breakdown.
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            return invLine;
        }

	/**
	 * Returns at once when line type 9 is undefined. Otherwise it loads loss price lists active at
	 * the end date and runs up to two passes per old plpc. Inactive-plpc inventories are processed
	 * for any plpc whose billing method is not 5. The old wearer-inventory collection is processed
	 * for garment plpcs of loss-charging customers.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (!custInvGen.isInvoiceLineTypeDefined(9)) {
            return;
        }
        initializeMainData(invoiceHeader);
        ArrayList<ProductListPerCustomer> oldPlpcLines = null;
        ArrayList<WearerInventory> wearerInvInactiveOrWithReplacement = null;
		custInvGen.write_debugMessage(1, "Create LOSS Lines");
        oldPlpcLines = (ArrayList<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.OLD_PLPC);
        wearerInvInactiveOrWithReplacement =
                (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);
		
		ArrayList lossPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
				3, invoiceHeader.getEndDate(), true);

		if (oldPlpcLines != null) {
			for (Iterator it = oldPlpcLines.iterator(); it.hasNext();) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                // This collection is fetched once per plpc. Without a scheme the list itself is
                // passed on, so records the callee removes are removed from it for the following
                // plpcs.
                ArrayList<WearerInventory> wearerInvInactivePLPC =
                        (ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINV_INACTIVE_PLPC);

				if (plpc.getBillingMethod() != 5) {
					ArrayList wInvLinesDepreciation = wearerInvInactivePLPC;
					// With a scheme, only the subset chosen for the scheme and product is
					// processed. That subset is first removed from the inactive-plpc collection.
					if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
						wInvLinesDepreciation =
								pdWearerInventory.getWearerInvToInvoiceDepreciationLossInactivePLPC(
										wearerInvInactivePLPC, invoiceHeader.getEndDate(),
										plpc.getDepreciationLossScheme().getID(), plpc.getProduct().getID());
						wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
					}
					createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation, 
					        lossPriceLists, false);
				}

				if (customer.isChargeLossCharge()
						&& plpc.getProduct().getTypeOfMerchandise() == 2) {

					// The second pass works over the shared old wearer inventories. Records
					// already handled by the direct mode are caught by the callee's dummy-line and
					// processed-list checks.
					ArrayList wInvLinesDepreciation = wearerInvInactiveOrWithReplacement;
					if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
						wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(
								wearerInvInactiveOrWithReplacement, invoiceHeader.getEndDate(),
								plpc.getDepreciationLossScheme().getID(), plpc);
						wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
					}
					createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc,
					        wInvLinesDepreciation, lossPriceLists, false);
				}

			}
		}

	}

}
