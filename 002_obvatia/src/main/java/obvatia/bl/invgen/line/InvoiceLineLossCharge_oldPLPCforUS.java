/*
 * Generates loss-charge invoice lines for the garment products of old wearers, as a
 * prototype-scoped subclass of InvoiceLineLossCharge_Garments with line type 9 and subtype 33.
 * doGenerateDirectLines stops early if line type 9 is undefined, if the merchandise buyout
 * conditions that InvoiceLineMerchandiseBuyoutCharge_Garments requires all hold, if the product is
 * not merchandise type 2, or if the billing method is 5. Otherwise it walks the old wearer
 * inventories, or a depreciation subset of them. For each item that matches the plpc and still has
 * a chargeable quantity, it works out an end date and calls createDirectLossInvoiceLine. Charged
 * items are recorded as processed, and the list goes back to custInvGen to reduce the data left to
 * process.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service 

@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE) 
public class InvoiceLineLossCharge_oldPLPCforUS extends InvoiceLineLossCharge_Garments {
	
	/**
	 * Fixes line type 9 and subtype 33 in the parent for every instance.
	 */
	InvoiceLineLossCharge_oldPLPCforUS() {
		super(9,
				33);

	}

	/*
	 * Creates loss charge lines for garments of old wearers
	 * 
	 * @param plpc - ProductListPerCustomer
	 * 
	 * @param invoiceHeader - InvoiceHeader
	 */
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

		if (!custInvGen.isInvoiceLineTypeDefined(9)
				|| (settingsAndModules.hasModule("MERCHANDISEBUYOUTCHARGE")
						&& invoiceHeader.getCustomer().getCustomerExtraInfo() != null
						&& invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()
						&& plpc.getAllowReturnToStock() == 4)) {
			return;
		}

		if (plpc.getProduct().getTypeOfMerchandise() != 2)
			return;

		custInvGen.write_debugMessage(2, "CREATE LOSS CHARGE LINES ");
		custInvGen.write_debugMessage(3, "Process old " + plpc.getProduct().getCode() + ", "
				+ plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", "
				+ "Billing method " + plpc.getBillingMethod());

		if (plpc.getBillingMethod() == 5)
			return;
		// Snapshot taken once before the loop; each matching item compares the current last line
		// number against it to see whether any line has been added since the loop began.
		int oldlastLineNumber = invoiceEntities.getLastLineNumber();// get the previous Invoice line number
		if (plpc.getProduct().getTypeOfMerchandise() != 2) {

			if (plpc.getInventoryInCirc() - plpc.getQuantityReturned() > 0) {
				// Process non-garments
				createDirectLossInvoiceLine(customer, plpc, null, plpc.getInventoryInCirc() - plpc.getQuantityReturned(),
						plpc.getDateInactive(), invoiceHeader, taxGroup, null, custSpecChargeAmounts,
						invoiceEntities.getInvLineTypeCustSpecCharges(customer),
						0L, bExtend, amountToMinus);
			}
		} else {

			if (customer.isChargeLossCharge()) {
				// Starts from the full old-wearer collection; it is replaced only when a
				// depreciation scheme applies.
				ArrayList<WearerInventory> wInvLinesDepreciation = (ArrayList<WearerInventory>) custInvGen
						.getInitialCollection(CustomerCollection.OLD_WEARERINV);

				if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {

					// The depreciation subset is taken from wearerInventoriesCopyForWash and then
					// removed from that copy, so the copy no longer holds those items.
					wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(
							wearerInventoriesCopyForWash, invoiceHeader.getEndDate(),
							plpc.getDepreciationLossScheme().getID(), plpc);

					// remove them from the full list
					wearerInventoriesCopyForWash.removeAll(wInvLinesDepreciation);

				}

				if (wInvLinesDepreciation != null) {
					Iterator it = wInvLinesDepreciation.iterator();
					WearerInventory wInv;

					while (it.hasNext()) {
						wInv = (WearerInventory) it.next();
						// Resetting to zero first makes the test below use circulating minus
						// circInvCOG; for example, 5 circulating with 2 COG leaves 3 to charge.
						wInv.setLossChargedQty(0);
						if (iL_UtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(),
								wInv.getFinishingMethod())
								&& wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0) {
							long invoiceLineSubType = 33;
							// end date comes from wearer, wearerInventory or plpc inactive date (which one is
							// smaller)
							java.sql.Date endDate = wInv.getWearerEmployment().getWearer().getDateInactive();
							Date endDateWearerInv = wInv.getDateInActive();
							// Picks the earliest of the wearer, plpc and item inactive dates; for
							// example, wearer day 10, plpc day 20 and item day 5 give day 5, and
							// wearer day 30, plpc day 20 and item day 25 give day 20.
							if (ABSUtil.compareSQLDates(endDate, plpc.getDateInactive()) < 0) {

								if (ABSUtil.compareSQLDates(endDateWearerInv, endDate) < 0)
									endDate = endDateWearerInv;

							} else {
								if (ABSUtil.compareSQLDates(endDateWearerInv, plpc.getDateInactive()) < 0)
									endDate = endDateWearerInv;
								else
									endDate = plpc.getDateInactive();

							}

							// Makes one line per percentage key, each using the quantity mapped to
							// that key and passing true with the percentage.
							if (wInv.getHashLossInactiveWearer() != null
									&& wInv.getHashLossInactiveWearer().size() > 0) {
								Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
								double percentage = 0.0;
								int qty = 0;
								while (itHash.hasNext()) {

									percentage = (double) itHash.next();
									qty = (int) wInv.getHashLossInactiveWearer().get(percentage);

									createDirectLossInvoiceLine(customer, plpc, wInv, qty, endDate, invoiceHeader,
											taxGroup, null, custSpecChargeAmounts, invoiceEntities
													.getInvLineTypeCustSpecCharges(customer),
											invoiceLineSubType, true, percentage);

								}
							} else if (wInv.getHashLossInactivePLPC() != null
									&& wInv.getHashLossInactivePLPC().size() > 0) {
								// Makes one line per percentage key, but each line uses the item's
								// whole remaining circulating quantity rather than the value
								// mapped to the key.
								Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
								double percentage = 0.0;
								int qty = 0;
								while (itHash.hasNext()) {

									percentage = (double) itHash.next();
									qty = (int) wInv.getHashLossInactivePLPC().get(percentage);

									createDirectLossInvoiceLine(customer, plpc, wInv,
											wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG(),
											endDate, invoiceHeader, taxGroup, null, custSpecChargeAmounts, invoiceEntities
													.getInvLineTypeCustSpecCharges(customer),
											invoiceLineSubType, true, percentage);

								}
							}

							else {
								// created line with a qty
								createDirectLossInvoiceLine(customer, plpc, wInv,
										wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG(),
										endDate, invoiceHeader, taxGroup, null, custSpecChargeAmounts, invoiceEntities
												.getInvLineTypeCustSpecCharges(customer),
										invoiceLineSubType, false, 0.0);

							}

							// Removes the item from the working list once the line number has
							// moved past the snapshot.
							if (oldlastLineNumber != invoiceEntities.getLastLineNumber()) {// if lines
																		// were
																		// added,
																		// remove
																		// this one
								it.remove();
							}

							// processed entities
							if (invoiceLineSubType == 33
									|| invoiceLineSubType == 34
									|| invoiceLineSubType == 35) {
								// Records the item among the processed loss wearer inventories for
								// this invoice.
								invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories()
										.add(wInv);
							}
							if (invoiceLineSubType == 36) {
								invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR()
										.add(wInv);
							}

						}
					}
					// Hands the list back, minus the items removed above, so custInvGen can reduce
					// the old-wearer data still to process.
					custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, wInvLinesDepreciation);
				}

			}

		}

	}// doGenerateDirectLines

}// InvoiceLineLossCharge_oldPLPCforUS
