package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

	private ScheduledProcessLogFile logProcessing = null;
	private int directInvoiceHandlingCharges = 0;

	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;

	private int addLossChargeInvoiceLine(ProxyCallbackProgressListener proxyPL, Customer customer, ProductListPerCustomer plpc,
			WearerInventory wi, int billedQuantity, Date dateActive, InvoiceHeader invoiceHeader, int lastLineNumber, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, ArrayList[] invLineTypeCustSpecCharges, long invoiceLineSubType,
			boolean useDepreciation, double depreciationPercentage) throws ServerArchipelException {
		boolean calculateLossCharges = false;

		double price = plpc.getCurrentPriceValue(3);
		// -999.0 means no price was found. It is never halved, so the warning below can still spot
		// it. A real price with a nonzero subtype is halved when reduceReplacementPrice allows it.
		if (price != -999.0 && invoiceLineSubType != 0L
				&& reduceReplacementPrice(wi)) {
			price = price / 2;
		}

		if (useDepreciation) {
			// Depreciation is applied after any halving. Example: 40 halved to 20, then at 75
			// percent gives 15.
			price = price * depreciationPercentage / 100;
		}

		// the loss period is counted from the day after the inactive date
		if (warnLossPeriod == 1){
			dateActive = ABSUtil.getDatePlusDays(dateActive,1);	
		}

		// Whole weeks only, because integer division drops the rest: 20 days gives 2 weeks.
		int noOfWeeks = ABSUtil.getNoDaysInBetween(dateActive, invoiceHeader.getInvoiceDate()) / 7;

		// The loss is actually charged only once the warning period has passed. Before that the
		// line is still created, with a remark giving the weeks left.
		calculateLossCharges = (noOfWeeks >= weeksWarnLossCharge);

		if (calculateLossCharges) {
			// With deliveryDaysUS set, the handling charge mode decides. Mode 0 always charges,
			// mode 1 charges linen (1) or garment (2) merchandise unless its skip flag is set, and
			// mode 2 charges only when the entry is billed on the invoice date. Otherwise only
			// payment method 1 charges.
			calculateLossCharges = deliveryDaysUS ? (directInvoiceHandlingCharges == 0
					|| (directInvoiceHandlingCharges == 1
					&& ((plpc.getProduct().getTypeOfMerchandise() == 1  && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen)
							|| (plpc.getProduct().getTypeOfMerchandise() == 2  && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)))
							|| (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))) : customer
									.getPaymentMethod() == 1;
		}

		// The line is created only when there is no util correction date, or it falls after the
		// invoice date.
		if (plpc.getDateUtilCorrection() == null || (plpc.getDateUtilCorrection() != null
				&& ABSUtil.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0)) {
			// A missing price is only logged. The line is still created with price -999.0.
			if (price == -999.0) {
				this.showWarningMessage(proxyPL, logProcessing,
						new StringBuilder("\t\tCustomer ").append(customer.getNumber()).append(": ")
						.append("Loss charges").append(" price not found for : ")
						.append("Product ").append(plpc.getProduct().getCode()).append(", Size ")
						.append(plpc.getSizeDefinition().getCode()).append(", Finishing Method ")
						.append(plpc.getFinishingMethod().getCode()).append(", Bill Quantity ").append(billedQuantity)
						.toString());
			}

			if (wi != null) {
				loadSizeDefinitionFromList(wi.getSizeDefinition());
				this.updateStrDescription(wi.getSizeDefinition(), customer.getLanguage());
			}

			boolean chargeZeroAmountForEasyCare = false;
			// Customers with easy-care insurance (2, 3, 6 or 7) that has started by the invoice
			// date, on entries with a matching image care value, get a zero-quantity line instead
			// of no line.
			if (this.hasEasyCare && (customer.getGarmentInsurance() == 2
					|| customer.getGarmentInsurance() == 3 || customer.getGarmentInsurance() == 7
					|| customer.getGarmentInsurance() == 6) && ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && plpc != null && (plpc.getImageCare() == 2 || plpc.getImageCare() == 3
							|| plpc.getImageCare() == 6 || plpc.getImageCare() == 7)) {
				chargeZeroAmountForEasyCare = true;
			}

			if (chargeZeroAmountForEasyCare) {
				billedQuantity = 0;
			}

			this.showDebugMessage(proxyPL, logProcessing, 4,
					new StringBuilder("Create loss charge invoice line: Product=").append(plpc.getProduct().getCode())
					.append(", SizeDef=").append(plpc.getSizeDefinition().getCode()).append(", FinMeth=")
					.append(plpc.getFinishingMethod().getCode()).append(", BilledQty=").append(billedQuantity)
					.append(", Price=").append(price).append(", InvoiceLineSubType= ").append(invoiceLineSubType)
					.toString());

			// The loss line uses the inventory's size when there is one, so that size is loaded
			// and described first.
			InvoiceLineProduct lossInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[9],
					invoiceHeader, plpc.getProduct(),
					wi == null ? plpc.getSizeDefinition() : wi.getSizeDefinition(),
							plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, 0, 0, billedQuantity, billedQuantity,
							calculateLossCharges, taxGroup, null,
							PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]),
							custSpecChargeAmounts, plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);

			if (calculateLossCharges) {
				lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
			} else {
				lossInvoiceLine.setRemark(new StringBuilder(String.valueOf(res.getString("msgLossChargesBilledIn"))).append(" ")
						.append(weeksWarnLossCharge - noOfWeeks).append(" ").append(res.getString("msgWeeks")).toString());
			}

			// Clamped at zero, because noOfWeeks may be larger than the warning period once
			// charging starts.
			lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
			lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
			lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			// Line numbers continue from lastLineNumber. The caller must pass in the returned
			// value so numbers stay unique.
			lastLineNumber = lastLineNumber + 1;
			lossInvoiceLine.setLineNumber(lastLineNumber);
			lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
			if (wi != null) {
				if (wi.getWearerEmployment() != null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wi.getWearerEmployment());
				}

				lossInvoiceLine.setWearerEmployment(wi.getWearerEmployment());

				// The inventory is linked to the line only when the loss is really charged, not
				// for warning lines.
				if (calculateLossCharges) {
					wi.setLossChargeInvoiceLine(lossInvoiceLine);
				}
			}

			invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
		}

		return lastLineNumber;
	}

	// Separate wash invoice lines for wearers with deliveries with chargewashes Y/N.
	private int createWashInvLinesPerWearer(ProxyCallbackProgressListener proxyPL, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, double price, double discount, int deliveredQuantity,
			int billedQuantity, boolean useExchangeTermsForBillingDays, TaxGroup taxGroup, ArrayList specialCharges,
			Hashtable custSpecChargeAmounts, ArrayList deliveryScansForWash, int lastLineNumber, int checkCOG) throws ServerArchipelException {
		if (deliveryScansForWash != null && deliveryScansForWash.size() != 0) {
			// Merging happens only when checkCOG is 0, because modes 1 and 2 must keep chargewash
			// Y and N scans apart.
			if (checkCOG == 0) {
				// delivery scans of the same product, size, finishing method and wearer that differ only in
				// chargewashes (Y/N) are counted as one line and not multiple lines.
				DeliveryScan ds2 = null;
				for (Iterator it2 = deliveryScansForWash.iterator(); it2.hasNext();) {
					boolean found = false;
					DeliveryScan ds1 = (DeliveryScan) it2.next();
					if (lineBelongToPLPC(plpc, new Product(ds1.getProductLink().getID()),
							new SizeDefinition(ds1.getSizeDefinitionLink().getID()),
							new FinishingMethod(ds1.getFinishingMethod().getID()))) {
						// Only adjacent matching scans merge: ds2 is the last matching scan kept.
						// The pieces go onto ds2, ds1 is dropped from the list, and ds2 is reset
						// so a third scan starts a new pair. Example: Y with 3 and N with 2 for
						// the same wearer become one scan of 5.
						if (ds2 != null && ds2.getProductLink().getID() == ds1.getProductLink().getID()
								&& ds2.getSizeDefinitionLink().getID() == ds1.getSizeDefinitionLink().getID()
								&& ds2.getFinishingMethod().getID() == ds1.getFinishingMethod().getID()
								&& ds2.getWearerEmploymentLink().getID() == ds1.getWearerEmploymentLink().getID()
								&& ds2.isChargeWashing() != ds1.isChargeWashing()) {
							ds2.setTotalNumberOfPieces(ds1.getTotalNumberOfPieces() + ds2.getTotalNumberOfPieces());
							it2.remove();
							ds2 = null;
						}

						if (ds2 == null) {
							ds2 = ds1;
						}
					}
				}
			}

			DeliveryScan ds = null;
			// Stops once billedQuantity reaches zero, so scans beyond the billed amount get no
			// per-wearer line. Each matched scan is removed from the shared list, so a later call
			// with the same list sees only the scans not yet billed.
			for (Iterator itDel = deliveryScansForWash.iterator(); itDel.hasNext() && billedQuantity > 0;) {
				ds = (DeliveryScan) itDel.next();
				if (lineBelongToPLPC(plpc, new Product(ds.getProductLink().getID()),
						new SizeDefinition(ds.getSizeDefinitionLink().getID()),
						new FinishingMethod(ds.getFinishingMethod().getID()))
						&& ((checkCOG == 1 && ds.isChargeWashing() == false)
								|| (checkCOG == 2 && ds.isChargeWashing() == true) || checkCOG == 0)) {
					InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader,
							plpc.getProduct(), ds.getSizeDefinitionLink().getSizeDefinition(), plpc.getFinishingMethod(),
							plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price,
							discount, ds.getTotalNumberOfPieces(), ds.getTotalNumberOfPieces(), 0, useExchangeTermsForBillingDays,
							taxGroup, null, specialCharges, custSpecChargeAmounts,
							plpc.getCurrentPriceValue(3),
							plpc.getProcessBU_ID(), plpc);
					lastLineNumber = lastLineNumber + 1;
					// Per-wearer lines get subtype 1 unless checkCOG is 2, which uses 15. The
					// leftover line below keeps the subtype from createProductInvoiceLine unless
					// checkCOG is 2.
					washInvoiceLine.setInvoiceLineSubType(1L);
					if (checkCOG == 2) {
						washInvoiceLine.setInvoiceLineSubType(15L);
					}
					washInvoiceLine.setLineNumber(lastLineNumber);
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					if (ds.getWearerEmploymentLink() != null) {
						washInvoiceLine.setWearerEmployment(new WearerEmployment(ds.getWearerEmploymentLink().getID()));
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(washInvoiceLine.getWearerEmployment());
					}

					invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					// This reads the wearer from washInvoiceLine, which is set only when the scan
					// has a wearer employment link.
					this.showDebugMessage(proxyPL, logProcessing, 6,
							new StringBuilder("DeliveryScans:  ,Wearer=")
							.append(washInvoiceLine.getWearerEmployment().getWearer().getWearerNumber())
							.append(" ,Quantity=")
							.append(ds.getTotalNumberOfPieces()).toString());
					// Both quantities are clamped at zero, so a scan larger than the remainder
					// cannot make the leftover line negative.
					billedQuantity -= ds.getTotalNumberOfPieces();
					if (billedQuantity < 0) {
						billedQuantity = 0;
					}

					deliveredQuantity -= ds.getTotalNumberOfPieces();
					if (deliveredQuantity < 0) {
						deliveredQuantity = 0;
					}

					itDel.remove();
				}
			}
		}

		// Whatever billed quantity is left after the per-wearer lines goes on one line for the
		// product list entry, with no wearer. Example: billed 10 with scans of 4 and 3 leaves a
		// line of 3.
		if (billedQuantity > 0) {
			InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineType, invoiceHeader, plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredQuantity, billedQuantity, 0, useExchangeTermsForBillingDays, taxGroup, null, specialCharges, custSpecChargeAmounts,
					plpc.getCurrentPriceValue(3), plpc.getProcessBU_ID(), plpc);
			lastLineNumber = lastLineNumber + 1;
			washInvoiceLine.setLineNumber(lastLineNumber);
			washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			if (checkCOG == 2) {
				washInvoiceLine.setInvoiceLineSubType(15L);
			}
			invoiceHeader.getInvoiceLines().add(washInvoiceLine);
		}
		return lastLineNumber;
	}

	private int createWashInvLinesForLease(ProxyCallbackProgressListener proxyPL, Customer customer, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList deliveryNotes, List<WearerInventory> wearerInventoriesCopyForWash, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, boolean useDeliveredQtyFromInventories)
					throws ServerArchipelException {
		if (wearerInventoriesCopyForWash != null && wearerInventoriesCopyForWash.size() != 0) {
			for (Iterator it = wearerInventoriesCopyForWash.iterator(); it.hasNext();) {
				WearerInventory wi = (WearerInventory) it.next();
				loadSizeDefinitionFromList(wi.getSizeDefinition());
				this.updateStrDescription(wi.getSizeDefinition(), customer.getLanguage());
				if (lineBelongToPLPC(plpc, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod())) {
					this.showDebugMessage(proxyPL, logProcessing, 6,
							new StringBuilder("WInventory=").append(wi.getID()).append(" Product=")
							.append(plpc.getProduct().getCode()).append(", Size=")
							.append(wi.getSizeDefinition().getCode()).append(", FinMethod=")
							.append(plpc.getFinishingMethod().getCode())
							.toString());
					int delivered = 0;
					int billedQuantity = 0;
					if (useDeliveredQtyFromInventories) {
						billedQuantity = wi.getDeliveredQtyPerInventory();
						delivered = billedQuantity;
					} else {
						// Delivered quantity is looked up only when there are delivery notes;
						// otherwise it stays 0.
						if (deliveryNotes.size() >= 1) {
							delivered = pdDeliveryScan.getRealDeliveredQty(wi.getWearerEmployment().getID(), -1L,
									plpc.getProduct().getID(), wi.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true,
									deliveryNotes);
						}

						billedQuantity = wi.getChangesPerWeek();
						// By default the wearer's changes per week are billed. Over-use is billed
						// only when the entry allows it and more was delivered.
						if (plpc.isChargeOverUse() && delivered > wi.getChangesPerWeek()) {
							billedQuantity = delivered;
						}
					}

					double price = 0;

					// The generic wash price is searched only when quantities come from
					// inventories and chargewashes apply only to COG. A chargewash setting of 2
					// searches with 1, and any other nonzero setting searches with 2.
					if (!useDeliveredQtyFromInventories || (useDeliveredQtyFromInventories && plpc.getChargeWashesOnlyForCOG() == 0)) {
						price = plpc.getCurrentPriceValue(1);
					} else {
						GenericWashPrice gwp = pdPrices.findWashPrice(
								plpc.getChargeWashesOnlyForCOG() != 2 ? 2
										: 1,
										invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
										plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
						// No generic price gives -999.0, which checkInvoiceLineData is then left
						// to judge.
						price = gwp == null ? -999.0 : gwp.getPrice();
					}

					double discount = plpc.getCurrentDiscountValue(1);
					if (checkInvoiceLineData(proxyPL, plpc.getProduct(), wi.getSizeDefinition(), plpc.getFinishingMethod(), price,
							billedQuantity, "Wash", customer.getNumber())) {
						InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[2],
								invoiceHeader, plpc.getProduct(),
								wi.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
								plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, delivered, billedQuantity, 0,
								deliveryDaysUS ? true : customer.getPaymentMethod() == 1, taxGroup, null,
								specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3),
								plpc.getProcessBU_ID(), plpc);
						washInvoiceLine.setInvoiceLineSubType(13L);
						lastLineNumber = lastLineNumber + 1;
						washInvoiceLine.setLineNumber(lastLineNumber);
						washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						if (wi.getWearerEmployment() != null) {
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(wi.getWearerEmployment());
						}

						washInvoiceLine.setWearerEmployment(wi.getWearerEmployment());
						// A negative value means over-use. Example: 5 changes with 7 delivered
						// gives -2.
						washInvoiceLine.setQtyOverUnderUse(wi.getChangesPerWeek() - delivered);
						invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					}

					// When quantities are computed from deliveries, each handled inventory is
					// removed from the caller's copy so it isn't billed again. In inventory
					// quantity mode the list is left as it is.
					if (!useDeliveredQtyFromInventories) {
						it.remove();
					}
				}
			}

			return lastLineNumber;
		} else {
			return lastLineNumber;
		}
	}
}
