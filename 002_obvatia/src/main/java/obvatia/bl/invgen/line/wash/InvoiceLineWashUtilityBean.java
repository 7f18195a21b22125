/*
 * Builds the wash-side quantities and prices of a customer invoice from packing notes, client
 * delivery notes and on-site inventory counts, then merges finished invoice lines whose products
 * share a parent product. The main passes take one customer product line (plpc) and an
 * InvoiceEntitiesWash holder. They pick the delivery lines that match the plpc's product, size and
 * finishing method and look up a price for each. They add the quantities into per-cost-center
 * report, invoice and activity maps in that holder, keyed by size and distribution point. Matched
 * packing note and client note lines are removed from their lists as they are consumed, so a later
 * pass over the same notes sees only what is left. processFreeOfCharge subtracts free quantities
 * from the maps those passes filled, so it finds nothing to subtract until they have run.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.InvoiceLineActivityProcess;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.pwb.IPDClient;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class in charge of wash invoice lines creation
 * 
 * 
 */
@Service
@Scope(value = "prototype")
public class InvoiceLineWashUtilityBean implements MethodObject {
	/**
	 * access to DB
	 */
	private IPricesPDHelper pdPrices = Main.getBean(IPricesPDHelper.class);
	/**
	 * Data-access helpers used below: pdClient resolves a client's distribution point,
	 * pdStandardDeliveryLine returns standard delivery lines with free quantities,
	 * pdProductListPerCustomer finds customer product lines and the special size ID,
	 * pdProductListPerDistributionPoint answers the period-frequency free-of-charge check, and
	 * pdPackingNote fetches packing note reference numbers.
	 */
	private IPDClient pdClient;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDPackingNote pdPackingNote;

	/**
	 * Appends to salesWashPriceDates, in place, each delivery date not already in it. Dates come
	 * from chargeable packing notes and from the parent note of each client delivery note line. A
	 * caller can pass a list that already holds dates, and only new ones are added. The contains
	 * check uses Date.equals, so two dates merge only when their millisecond values match.
	 */
	public void getDistinctDeliveryDates(ArrayList<PackingNote> deliveryNotes, ArrayList<ClientDeliveryNoteLine> cDeliveryNoteLines,
			ArrayList<Date> salesWashPriceDates) {

		if (deliveryNotes != null && deliveryNotes.size() >= 1) {
			Iterator<PackingNote> itDNotes = deliveryNotes.iterator();
			while (itDNotes.hasNext()) {
				PackingNote pn = itDNotes.next();
				// A packing note with a free-of-charge reason adds no date.
				if (pn.getFreeOfChargeReason() == null) {
					Date delDate = pn.getDeliveryDate();
					if (!salesWashPriceDates.contains(delDate))
						salesWashPriceDates.add(delDate);
				}
			}
		}

		if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
			Iterator<ClientDeliveryNoteLine> itCDNotes = cDeliveryNoteLines.iterator();
			while (itCDNotes.hasNext()) {
				ClientDeliveryNoteLine pn = itCDNotes.next();
				// Client note lines have no free-of-charge filter, and several lines of one client
				// note add that note's date only once.
				Date delDate = pn.getClientDeliveryNote().getDeliveryDate();
				if (!salesWashPriceDates.contains(delDate))
					salesWashPriceDates.add(delDate);
			}
		}
	}

	/**
	 * Like getDistinctDeliveryDates, but each delivery date is first mapped to the last day of its
	 * week, so all deliveries in one week share one entry in the new list returned. Under the LLG
	 * company setting, only packing note dates are moved to the day before that week end; client
	 * note dates are not shifted.
	 */
	public ArrayList<Date> getDistinctEndOfWeeksDeliveryDates(ArrayList<PackingNote> deliveryNotes, ArrayList<ClientDeliveryNoteLine> cDeliveryNoteLines,
			InvoiceSettingAndModulesReader settingModule) {

		ArrayList<Date> deliveryDates = new ArrayList<Date>();

		if (deliveryNotes != null && deliveryNotes.size() >= 1) {
			// The LLG setting is read only when packing notes exist, because it affects only their
			// dates.
			boolean forCompanyLLG = settingModule.isForCompanyLLG();

			Iterator<PackingNote> itDNotes = deliveryNotes.iterator();
			while (itDNotes.hasNext()) {
				PackingNote pn = itDNotes.next();
				if (pn.getFreeOfChargeReason() == null) {
					Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
					if (forCompanyLLG)
						endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
					if (!deliveryDates.contains(endOfWeek))
						deliveryDates.add(endOfWeek);
				}
			}
		}

		if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
			Iterator<ClientDeliveryNoteLine> itCDNotes = cDeliveryNoteLines.iterator();
			while (itCDNotes.hasNext()) {
				ClientDeliveryNoteLine pn = itCDNotes.next();
				Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
				if (!deliveryDates.contains(endOfWeek))
					deliveryDates.add(endOfWeek);
			}
		}
		return deliveryDates;

	}

	/**
	 * Passes the invoice header's customer and the other arguments unchanged to the prices helper,
	 * and returns its raw list as is.
	 */
	public ArrayList getAllActivePriceLists(InvoiceHeader invoiceHeader, int priceType, Date date, boolean price_orDiscoun) throws ServerArchipelException {
		return pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), priceType, date, price_orDiscoun);
	}

	/**
	 * create a dummy PLPC line for each size involved in the packing note, using as a model the PLPC line plpc
	 * 
	 * @param invoiceHeader
	 * @param plpc
	 * @param deliveryNotes
	 * @return ArrayList<ProductListPerCustomer>
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromPN(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList<PackingNote> deliveryNotes, ArrayList priceLists, ArrayList discountLists, int priceType)
			throws ServerArchipelException {
		// A null note list gives null, and so does a plpc that matches no delivered size at 180,
		// so callers must handle null as well as the possibly empty list from
		// getDummyPLPCLinesFromSDef.
		if (deliveryNotes == null)
			return null;

		ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();
		PackingNote packingNote;
		PackingNoteLine pnLine;
		Iterator<PackingNote> it = deliveryNotes.iterator();
		while (it.hasNext()) {
			packingNote = it.next();
			// Notes delivered outside the plpc's active period are ignored.
			if (!plpc.isActive(packingNote.getDeliveryDate()))
				continue;
			if (packingNote.getAllPackingNoteLines() == null)
				continue;
			Iterator<PackingNoteLine> itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()) {
				pnLine = itLines.next();
				// A size is collected when the line's product and finishing method IDs match the
				// plpc's; the size itself is not compared, so a plpc with any size gathers every
				// size delivered for that product. Duplicates are kept out with contains, which
				// relies on SizeDefinition.equals.
				if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()
						&& !sizeDefinitions.contains(pnLine.getSizeDefinition())) {
					sizeDefinitions.add(pnLine.getSizeDefinition());
				}
			}
		}

		if (sizeDefinitions.size() == 0)
			return null;
		else {
			// allPlpcs is passed as null, so in this path a CustomerRentPrice never marks a size
			// as different.
			return getDummyPLPCLinesFromSDef(customerInvoiceGenerator, invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, null);
		}
	}

	/**
	 * creates a dummy PLPC line for each size in @param sizeDefinitions, using as a model the PLPC line plpc
	 * 
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param plpc
	 * @param sizeDefinitions
	 * @return ArrayList<ProductListPerCustomer>
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromSDef(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<SizeDefinition> sizeDefinitions, ArrayList priceLists, ArrayList discountLists,
			int priceType, ArrayList<ProductListPerCustomer> allPlpcs) throws ServerArchipelException {
		// For each size, a copy of plpc is given that size, and a price and a discount are looked
		// up for it at the invoice end date. The copy is kept only when the price or discount
		// found belongs to something other than the model plpc: another customer product line, or
		// a different size definition. Sizes priced exactly like the model therefore yield
		// nothing, and the result may be empty.
		ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<ProductListPerCustomer>();
		SizeDefinition sDef;
		ProductListPerCustomer dummyPLPC;
		Iterator<SizeDefinition> it = sizeDefinitions.iterator();
		while (it.hasNext()) {
			sDef = it.next();
			// The price and discount lookups below run against this copy carrying the candidate
			// size, not against plpc.
			dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			// now we are updating the initial plpc with prices and discounts corresponding to each size
			GenericPrice gp = pdPrices.findPrice(priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate());
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			// By price type: a customer rent price counts as different only if it belongs to
			// another plpc that is also in allPlpcs, so a null allPlpcs never counts. A customer
			// wash price counts when its plpc ID differs. General and sales prices count when
			// their size ID differs from the model plpc's size. Any other subclass leaves
			// bDifferent false.
			if (gp != null) {
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID() && allPlpcs != null
							&& allPlpcs.contains(price.getProductListPerCustomer());
				} else if (gp instanceof CustomerWashPrice) {
					CustomerWashPrice price = (CustomerWashPrice) gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof CustomerSalesPrice) {
					CustomerSalesPrice price = (CustomerSalesPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralWashPrice) {
					GeneralWashPrice price = (GeneralWashPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralSalesPrice) {
					GeneralSalesPrice price = (GeneralSalesPrice) gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}

			// The discount is examined only when the price has not already decided the case.
			// General discounts count only when the model plpc's size code is "*". Example: a "*"
			// plpc with size ID 10 and a general wash discount on size ID 12 gives a difference,
			// but the same discount on a plpc with a concrete size does not.
			if (!bDifferent && gd != null) {
				if ((Object) gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if ((Object) gd instanceof CustomerWashDiscount) {
					CustomerWashDiscount price = (CustomerWashDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if ((Object) gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				} else if ((Object) gd instanceof GeneralWashDiscount) {
					GeneralWashDiscount price = (GeneralWashDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				}
			}
			// A kept copy carries the size-specific price and discount for priceType, and its size
			// definition is loaded from the shared list and given a description in the customer's
			// language.
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(priceType, gp);
				dummyPLPC.setCurrentDiscount(priceType, gd);
				InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				invoiceLine_UtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLine_UtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), customerInvoiceGenerator
						.getInvoiceEntities());
				dummyPLPCs.add(dummyPLPC);
			}
		}

		// The list is empty when every size resolved to the model plpc's own price and discount.
		return dummyPLPCs;
	}

	/**
	 * @param customerInvoiceGenerator
	 * @param deliveryNotes
	 * @param deliveredQty
	 * @param distinctCostCenters
	 * @param plpc
	 */
	public int calculateAmount(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, ArrayList deliveryNotes, int deliveredQty,
			ArrayList distinctCostCenters, ProductListPerCustomer plpc) {
		// Works only when deliveredQty is 0 and there are notes; otherwise it returns deliveredQty
		// unchanged. It adds the delivered amount of every line matching product, finishing method
		// and size (or any size for a "*" plpc), and removes each matched line from its note. A
		// second call for the same plpc therefore finds nothing more. Example: matching lines of 5
		// and 7 give 12, and both lines are gone afterwards.
		if (deliveredQty == 0 && deliveryNotes != null && deliveryNotes.size() > 0) {
			PackingNote packingNote;
			PackingNoteLine pnLine;
			ArrayList pnLines;
			Iterator it = deliveryNotes.iterator();
			while (it.hasNext()) {
				packingNote = (PackingNote) it.next();
				pnLines = packingNote.getAllPackingNoteLines();
				Iterator itLines;
				// Notes without lines are skipped before their cost center is recorded.
				if (pnLines != null && pnLines.size() > 0) {
					itLines = pnLines.iterator();
				} else {
					continue;
				}
				// The note's cost center is recorded even when none of its lines matches the plpc.
				if (!distinctCostCenters.contains(packingNote.getDistributionPoint().getCostCenter()))
					distinctCostCenters.add(packingNote.getDistributionPoint().getCostCenter());
				while (itLines.hasNext()) {
					pnLine = (PackingNoteLine) itLines.next();
					if (plpc.getProduct().getID() == pnLine.getProduct().getID()
							&& (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))
							&& plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
						// Debug level 3 traces each matched line with its note, dates, cost center
						// and quantities.
						customerInvoiceGenerator
								.write_debugMessage(
										3,
										new StringBuilder("NOTE=").append(packingNote.getNoteNumber()).append(", DelivDate=")
												.append(packingNote.getDeliveryDate()).append(", DistrPointID=")
												.append(packingNote.getDistributionPoint().getID()).append(", CostCenterID=")
												.append(packingNote.getDistributionPoint().getCostCenter().getID()).append(", SizeDefID=")
												.append(pnLine.getSizeDefinition().getID()).append(", Delivered QTY=").append(pnLine.getDeliveredAmount())
												.append(", QTY COG=").append(pnLine.getDeliveredCogQty()).append(", pnLineID=").append(pnLine.getID())
												.toString());
						deliveredQty += pnLine.getDeliveredAmount();
						// Removal goes through the iterator of the list returned by
						// getAllPackingNoteLines, which keeps the iteration valid while the list
						// shrinks.
						itLines.remove();
					}
				}
			}
			return deliveredQty;
		} else {
			return deliveredQty;
		}
	}
	
	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param plpc
	 * @param deliveryNotes
	 * @param iew
	 */
	public void processOnSiteInvetory(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList deliveryNotes, InvoiceEntitiesWash iew) {
		// Runs only for wash items with billing method 3 that are invoiced based on soil, outside
		// no-delivery mode, and only with on-site inventory recording on. It walks the plpc's
		// on-site inventory adjustments and groups consecutive entries. Each group's summed count,
		// delivered quantity and price go to prepareWashBasedOnSoil. The outcome is stored in
		// iew's line-created and based-on-soil flags.
		InvoiceLineWashBasedOnSoil invLineWash_basedOnSoil = Main.getBean(InvoiceLineWashBasedOnSoil.class);
		int qtySoiled;
		int deliveredQty;
		CostCenter cc, ccPrevious;
		SizeDefinition sizeDefBasis;
		DistributionPoint distributionPointBasis;
		
		// Merchandise type 3, and a chargeWashesOnlyForCOG value of 4, both mean no wash is
		// charged.
		boolean wash = plpc.getProduct().getTypeOfMerchandise() != 3 && plpc.getChargeWashesOnlyForCOG() != 4;
		int invoicePriceDeterminationMethod = customerInvoiceGenerator.getSettingOrModule().getInvoicePriceDeterminationMethod();
		boolean hasModuleOutScanNoDelivery = customerInvoiceGenerator.getSettingOrModule().hasModule("OUTSCANNODELIVERY");
		boolean isCustomerEUT = customerInvoiceGenerator.getSettingOrModule().isForCompanyEUT();
		boolean recOnSiteInventory = customerInvoiceGenerator.getSettingOrModule().isRecOnSiteInventory();
		// Since && binds tighter than ||, this is wash and either OUTSCANNODELIVERY with billing
		// method 3, or an EUT customer with billing method 3 or 4.
		boolean createWashNoDelivery = wash && (hasModuleOutScanNoDelivery && plpc.getBillingMethod() == 3 || isCustomerEUT
				&& (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4))
				&& plpc.getProduct().getTypeOfMerchandise() != 3;
		// Flags, counters and cost centers are reset before the guard below, so a caller sees
		// false flags whenever the conditions do not hold.
		iew.setInvoiceLineCreated(false);
		iew.setInvoiceLineBasedOnSoil(false);
		deliveredQty = 0;
		qtySoiled = 0;
		iew.initializeDistinctCostCenters();
		if (wash && plpc.isInvWashBasedOnSoil()  && plpc.getBillingMethod() == 3 && !createWashNoDelivery && recOnSiteInventory) {
			ccPrevious = null;
			double price = 0;
			Date inventoryDate = null;
			sizeDefBasis = null;
			distributionPointBasis = null;
			ArrayList onSiteInventory = plpc.getOnSiteInventoryAdjustmentLines();
			if (onSiteInventory != null && onSiteInventory.size() > 0) {
				OnSiteInventoryAdjustment onSite;
				Double dPrice;
				Date priceDate;
				Iterator onSiteInventoryIt = onSiteInventory.iterator();
				while (onSiteInventoryIt.hasNext()) {
					onSite = (OnSiteInventoryAdjustment) onSiteInventoryIt.next();
					// The cost center is reached through the distribution point of the
					// adjustment's distribution-point product line.
					cc = onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter();
					// A new group starts unless an earlier group exists, its cost center and
					// inventory date match, and its distribution point equals this
					// entry's one; the previous group is flushed before the new one is seeded, so
					// entries must arrive ordered for the grouping to hold.
					if (!((ccPrevious != null) && ((ccPrevious.getID() == cc.getID()) && (ABSUtil.compareSQLDates(onSite.getInventoryDate(), inventoryDate) == 0))
							&& (distributionPointBasis.equals(onSite.getProductListPerDistribPoint().getDistributionPoint())))) {
						// The finished previous group is flushed before this entry seeds a new
						// one; its return value is discarded, and only the last group's result is
						// stored at 392.
						if (ccPrevious != null) {
							invLineWash_basedOnSoil.prepareWashBasedOnSoil(customerInvoiceGenerator, invoiceHeader, ccPrevious, plpc, distributionPointBasis,
									qtySoiled, deliveredQty, sizeDefBasis, iew.getCostCenterReportLinesPerPricePerSize(), iew.getCostCenterInvoiceLinesPerPricePerSize(),
									inventoryDate, price, iew.getDistinctCostCenters());
						}
						qtySoiled = onSite.getQuantity();
						distributionPointBasis = onSite.getProductListPerDistribPoint().getDistributionPoint();
						sizeDefBasis = plpc.getSizeDefinition();
						// A price is looked up only when the inventory date changes, so a new
						// group with the same date but another cost center keeps the previous
						// price. Method 2 uses the inventory date itself, and other methods use
						// the week end; a missing price becomes the -999 marker.
						if (ABSUtil.compareSQLDates(onSite.getInventoryDate(), inventoryDate) != 0) {
							if (invoicePriceDeterminationMethod == 2) { // price determination date based on delivery dates
								priceDate = onSite.getInventoryDate();
							} else { // price determination date based on the week of delivery
								priceDate = ABSUtil.getDateLastDayOfWeek(onSite.getInventoryDate());
							}
							dPrice = (Double) iew.getAllActiveWASHPricesPerDate().get(priceDate);
							price = (dPrice != null) ? dPrice.doubleValue() : -999;
						}
						inventoryDate = onSite.getInventoryDate();
						// calculateAmount adds only while deliveredQty is 0. Once a group has
						// found deliveries, later calls return that same total and remove nothing.
						// Example: if the first group gets 40, every later group is also passed
						// 40.
						deliveredQty = calculateAmount(customerInvoiceGenerator, deliveryNotes, deliveredQty, iew.getDistinctCostCenters(), plpc);
						ccPrevious = cc;
						if (!iew.getDistinctCostCenters().contains(ccPrevious))
							iew.getDistinctCostCenters().add(ccPrevious);
					} else {
						qtySoiled += onSite.getQuantity();
					}
					// Every adjustment, whether it starts a group or is summed into one, is queued
					// for update.
					iew.getOnSiteInventoryForUpdate().add(onSite);
				}
				// The last group is flushed here, and its result alone sets the based-on-soil
				// flag; a line counts as created whenever at least one group existed.
				if (ccPrevious != null) {
					iew.setInvoiceLineBasedOnSoil(invLineWash_basedOnSoil.prepareWashBasedOnSoil(customerInvoiceGenerator, invoiceHeader, ccPrevious, plpc, distributionPointBasis,
							qtySoiled, deliveredQty, sizeDefBasis, iew.getCostCenterReportLinesPerPricePerSize(), iew.getCostCenterInvoiceLinesPerPricePerSize(), inventoryDate,
							price, iew.getDistinctCostCenters()));
					iew.setInvoiceLineCreated(true);
				}
			} else
				calculateAmount(customerInvoiceGenerator, deliveryNotes, deliveredQty, iew.getDistinctCostCenters(), plpc);
		}
	}

	/**
	 * process the packing note lines related to the PLPC plpc
	 * 
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param plpc
	 */
	public void processPackingNoteLinesForWash(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
											InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceEntitiesWash iew) 
			throws ServerArchipelException {
		
		// Walks every packing note in iew and handles each line that matches plpc. A line matches
		// by product or substitute product, by size (exact, substitute, or any for "*") and by
		// finishing method. For each match it works out the chargeable quantity, the price for the
		// price date and the budget code, then feeds the LOG, COG, heavy-soil, free-clean-change
		// and sold accumulators. Matched lines leave their note unless a no-delivery pass still
		// needs them.
		boolean wash = plpc.getProduct().getTypeOfMerchandise() != 3 && plpc.getChargeWashesOnlyForCOG() != 4;
		boolean hasUnderUse = customerInvoiceGenerator.getSettingOrModule().hasModule("UNDERUSE");
		int invoicePriceDeterminationMethod = customerInvoiceGenerator.getSettingOrModule().getInvoicePriceDeterminationMethod();
		
		boolean forCompanyLLG = customerInvoiceGenerator.getSettingOrModule().isForCompanyLLG();

		boolean ssCogEnabled = customerInvoiceGenerator.getSettingOrModule().isSsCogEnabled();
		boolean ssChargeWashChangesWeek = customerInvoiceGenerator.getSettingOrModule().isSsChargeWashChangesWeek();
		boolean hasHeavySoil = customerInvoiceGenerator.getSettingOrModule().isModuleHeavySoil();
		boolean isCustomerEUT = customerInvoiceGenerator.getSettingOrModule().isForCompanyEUT();
		boolean hasModuleOutScanNoDelivery = customerInvoiceGenerator.getSettingOrModule().hasModule("OUTSCANNODELIVERY");
		boolean hasFreeCleanChange = customerInvoiceGenerator.getSettingOrModule().hasModule("FREECLEANCHANGE");
		boolean hasTextileControlling = customerInvoiceGenerator.getSettingOrModule().hasModule("TEXTILECONTROLLING")
				|| customerInvoiceGenerator.getSettingOrModule().hasModule("BUDGETMGMTINVOICING");
		
		int chargeOnlyCog = plpc.getChargeWashesOnlyForCOG();

		iew.setCreateWashCOGLine(iew.isCreateWashNoDelivery() ? (chargeOnlyCog == 3
				|| chargeOnlyCog == 1) : wash && plpc.isCOGEnabled(ssCogEnabled));
		// In no-delivery mode a LOG line is made unless chargeOnlyCog is 3; otherwise for non-wash
		// items or LOG-enabled plpcs. With the heavy-soil module it is turned off when
		// shouldInvoice(2, ...) is false and the billing method is positive and not 4.
		boolean createWashLOGLine = iew.isCreateWashNoDelivery() ? (chargeOnlyCog != 3) : (!wash || plpc.isLOGEnabled());
		if (hasHeavySoil && !plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
				&& plpc.getBillingMethod() > 0
				&& plpc.getBillingMethod() != 4)
			createWashLOGLine = false;
		iew.setCreateWashLOGLine(createWashLOGLine);
		
		// Only wash items with billing method 4 and allowSales 1 sell pieces; their sold quantity
		// is then kept out of the wash quantity and charged at a sales price at 697.
		boolean allowSales = wash && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
		boolean useBudget = false;
		// The budget applies with the textile-controlling or budget-management module, budget
		// usage 2, a budget period containing the invoice end date (both ends inclusive), and a
		// budget flagged for invoicing.
		if (hasTextileControlling && plpc.getBudgetUsage() == 2
				&& plpc.getCustomerBudegetDef() != null) {
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
					&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 
					&& budget.isUsedForInvoicing())
				useBudget = true;
		}

		GenericWashPrice gwpCOG = null;
		GenericWashPrice gwp = null;
		// With price method 0, prices are fixed once per invoice at the header end date; with
		// other methods they are looked up per line from its price date inside the loop. The price
		// type is 4 when priceUsage is 1, otherwise 2 for COG and 1 for the normal price.
		if (invoicePriceDeterminationMethod == 0) {
			gwpCOG = pdPrices.findWashPrice((plpc.getPriceUsage() == 1 ? 4 : 2),
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc
							.getFinishingMethod().getID(), invoiceHeader.getEndDate(), true, plpc.getID());
		}
		if (plpc.isCOGEnabled(ssCogEnabled) || (plpc.getChargeWashesOnlyForCOG() == 0 && iew.isCreateWashNoDelivery())) {
			if (invoicePriceDeterminationMethod == 0)
				gwp = pdPrices.findWashPrice((plpc.getPriceUsage() == 1 ? 4 : 1),
						invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false,
								plpc.getID());
			// When COG charging is not restricted (value 0), the COG price is the same object as
			// the normal wash price.
			if (plpc.getChargeWashesOnlyForCOG() == 0)
				gwpCOG = gwp;
		}

    	DistributionPoint distributionPointBasis = null;
		PackingNote packingNote;
		PackingNoteLine pnLine;
		
		iew.initializeArrayKeyValueForSDL();
		
		/*
		 * for each packing note now we make calculation related to with the PLPC specified
		 */
		ObjectKeyValueForSDL objectKeyValueForSDL;
		double price, priceCOG;

		// The process business unit is taken from the first note with a non-zero ID and kept from
		// then on; it is pushed to iew on every processed note.
		long processBU_ID = -1;
		int deliveredAmt;
		int noDeliveredAmtCOG;
		// A FREEOFCHARGECPL value of 2 enables the period-frequency free-of-charge check at 601.
		int freeOfChargeCpl = customerInvoiceGenerator.getSettingOrModule().getIntSystemSetting("FREEOFCHARGECPL");

		ArrayList deliveryNotes = iew.getDeliveryNotes();
		Iterator it = deliveryNotes.iterator();
		Date priceDate;
		SizeDefinition sizeDefBasis;

		while (it.hasNext()) {
			packingNote = (PackingNote) it.next();
			// Clearing the lines of a free-of-charge note stops later passes over the same notes,
			// such as calculateAmount, from seeing them.
			if (packingNote.getFreeOfChargeReason() != null) {
				packingNote.setAllPackingNoteLines(null);
				continue;
			} else if (iew.isCheckDeliveryDate() && !plpc.isActive(packingNote.getDeliveryDate()))
				continue;
			// Lines are cleared here too, so these early notes are dropped for later passes as
			// well, not only skipped.
			if (packingNote.getAllPackingNoteLines() == null)
				continue;
			// skip packing notes delivered before the start of the invoice period
			if (invoiceHeader.getNextPeriodStartDate() != null && forCompanyLLG && ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), packingNote.getDeliveryDate()) > 0) {
				packingNote.setAllPackingNoteLines(null);
				continue;
			}
			// The list is created lazily, so the null test on the next line always passes.
			if (iew.getDistinctCostCenters() == null)
				iew.setDistinctCostCenters(new ArrayList<CostCenter>());
			if (iew.getDistinctCostCenters() != null && !iew.getDistinctCostCenters().contains(packingNote.getDistributionPoint().getCostCenter()))
				iew.getDistinctCostCenters().add(packingNote.getDistributionPoint().getCostCenter());
			if ((processBU_ID == -1 || processBU_ID == 0)) {
				processBU_ID = packingNote.getProcessBU().getID();
			}
			iew.setProcessBU_ID(processBU_ID);

			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()) {
				pnLine =  (PackingNoteLine) itLines.next();
				// The back reference lets isFreeOfChargePeriodFrequency and
				// insertCostCenterForOveruseCharge reach the note's distribution point and date.
				pnLine.setPackingNote(packingNote);
				
				
				
				// Example: for a plpc with product 100 and size 7, a line for product 200 whose
				// substitute product ID is 100, with size 7 and the same finishing method, matches
				// and is logged as a substitution.
				if (((plpc.getProduct().getID() == pnLine.getProduct().getID()) || (plpc.getProduct().getID() == pnLine.getSubstituteProductID()))
						&& ((plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID()) || plpc.getSizeDefinition().getCode().equals("*") || ( plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID() ))
						&& (plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())) {

					if (plpc.getProduct().getID() == pnLine.getSubstituteProductID() || plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID()) {
						customerInvoiceGenerator.write_debugMessage(3, new StringBuilder("Product_id ").append(plpc.getProduct().getID())
								.append(" is substituted by product_id ").append(pnLine.getSubstituteProductID())
										.append(" having packingnoteline_id ").append(pnLine.getID()).toString());
					}

					deliveredAmt = 0;
					noDeliveredAmtCOG = 0;
					// In normal mode the chargeable quantity comes from the delivered amount minus
					// the no-charge quantities. In no-delivery mode the line's no-delivery amounts
					// are used instead, and a positive COG no-delivery amount turns COG lines on
					// from here onward.
					if (!iew.isCreateWashNoDelivery()) {
						deliveredAmt = determineDeliveredAmount(plpc, iew.isCreateWashCOGLine(), pnLine, allowSales);
					} else {
						deliveredAmt = pnLine.getNoDeliveryAmount();
						noDeliveredAmtCOG = pnLine.getNoDeliveryAmountCOG();
						if (noDeliveredAmtCOG > 0) iew.setCreateWashCOGLine(true);
					}
					
					price = 0;
					double priceSold = 0;
					// The price date is the same for every line of this note.
					priceDate = determinePriceDate(invoiceHeader, invoicePriceDeterminationMethod, forCompanyLLG, packingNote);
					// Non-wash items are priced from the sales-price map. COG-enabled wash items
					// use their own lookup, which reuses the pre-loop price under method 0. Other
					// wash items use the wash-price map. A missing price becomes -999.
					if (!wash) {
						Double dPrice = (Double) iew.getAllActiveSALESPricesPerDate().get(priceDate);
						price = (dPrice != null) ? dPrice.doubleValue() : -999;
					} else {
						if (plpc.isCOGEnabled(ssCogEnabled)) {
							if (invoicePriceDeterminationMethod != 0)
								gwp = pdPrices.findWashPrice((plpc.getPriceUsage() == 1 ? 4 : 1),
												invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
												priceDate, false, plpc.getID());
							// With chargeOnlyCog 1 or 3 the COG price is looked up separately for
							// this date; with 0 it follows the normal price.
							if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3) {
								gwpCOG = pdPrices.findWashPrice((plpc.getPriceUsage() == 1 ? 4 : 2), 
										invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), priceDate,
										false, plpc.getID());
							}
							if (plpc.getChargeWashesOnlyForCOG() == 0) {
								gwpCOG = gwp;
							}
							price = (gwp == null) ? -999 : gwp.getPrice();
						} else {
							Double dPrice = (Double) iew.getAllActiveWASHPricesPerDate().get(priceDate);
							price = (dPrice != null) ? dPrice.doubleValue() : -999;
						}
						if (allowSales) {
							Double dPrice = (Double) iew.getAllActiveSALESPricesPerDate().get(priceDate);
							priceSold = (dPrice != null) ? dPrice.doubleValue() : -999;
						}
					}

					customerInvoiceGenerator.write_debugMessage(3, new StringBuilder("NOTE=").append(packingNote.getNoteNumber()).append(", DelivDate=")
							.append(packingNote.getDeliveryDate()).append(", DistrPointID=").append(packingNote.getDistributionPoint().getID()).append(", CostCenterID=")
							.append(packingNote.getDistributionPoint().getCostCenter().getID()).append(", SizeDefID=").append(pnLine.getSizeDefinition().getID())
							.append(", processBUID=").append(packingNote.getProcessBU().getID()).append(iew.isCreateWashNoDelivery() ? (new StringBuilder(", Qty no charge=").append(deliveredAmt).toString()) :
							(new StringBuilder(", QTY=").append(deliveredAmt).toString()))
							.append(", QTY COG=").append(pnLine .getDeliveredCogQty()).append(", QTY HeavySoil=").append(pnLine.getHeavySoilQty())
							.append(", pnLineID=").append(pnLine.getID())
							.toString());
					// The budget code stays empty unless the budget applies and the line is not
					// marked as having no department budget. It is also cleared when the note's
					// distribution point is listed among the plpc's no-budget distribution points.
					String budgetCode = "";
					if (hasTextileControlling) {
						if (useBudget) {
							if (pnLine.isNoDepartmentBudget()) {
								budgetCode = "";
							} else {
								budgetCode = plpc.getCustomerBudegetDef().getCode();
							}
							if (!budgetCode.equals("")) {
								ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
								if (list != null) {
									for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
										if (packingNote.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
											budgetCode = "";
											break;
										}
						    		}
								}
							}
						}
					}
					
					// free of charge per period frequency: the washes are not charged, only the overuse history (if any) is
					if (wash && freeOfChargeCpl == 2 && isFreeOfChargePeriodFrequency(pnLine)) {
						deliveredAmt = 0; // this is no charge
						OveruseHistory ouh = (OveruseHistory) iew.getAllOveruseHistory().get(pnLine.getID());
						if (ouh != null) {
							ouh.setPackingNoteLine(pnLine);
							// The overuse history gets a new distribution-point product line that
							// carries only the note's distribution point.
							ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
							plpd.setDistributionPoint(packingNote.getDistributionPoint());
							ouh.setPLPD(plpd);
							insertCostCenterForOveruseCharge(customerInvoiceGenerator, iew, ouh, budgetCode, price);
							customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedOveruseHistory().add(ouh);
						}
					}
					
					// The key uses the plpc's size, except in split-invoice mode 2 with a "*"
					// plpc, where the delivered size is used; the distribution point is always the
					// note's, since the second if assigns the same value.
					sizeDefBasis = plpc.getSizeDefinition();
					distributionPointBasis = packingNote.getDistributionPoint();
					if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
						if (plpc.getSizeDefinition().getCode().equals("*")) {
							sizeDefBasis = pnLine.getSizeDefinition();
						}
					}
					if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
						distributionPointBasis = packingNote.getDistributionPoint();
					}
					objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
					
					// The LOG insert receives the quantity even when it is zero or negative, and
					// decides for itself whether to record it.
					if (createWashLOGLine) {
						insertCostCenterForWashLOG(customerInvoiceGenerator, invoiceHeader, packingNote, plpc, iew, deliveredAmt, pnLine, price, budgetCode);
					}
					
					if (iew.isCreateWashCOGLine() || noDeliveredAmtCOG > 0) {
						// For methods other than 0, the COG price is looked up only while it is
						// still null. Once found it is reused for later lines, and chargeOnlyCog 3
						// triggers no lookup here.
						if (invoicePriceDeterminationMethod != 0 && gwpCOG == null) {
							if (plpc.getChargeWashesOnlyForCOG() == 0){
								gwpCOG = pdPrices.findWashPrice(
										(plpc.getPriceUsage() == 1 ? 4 : 1), 
										invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), priceDate,
										true, plpc.getID());
							}
							if (plpc.getChargeWashesOnlyForCOG() == 1)
								gwpCOG = pdPrices.findWashPrice((plpc.getPriceUsage() == 1 ? 4 : 2),
										invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), priceDate, true,
										plpc.getID());
						}
						
						priceCOG = (gwpCOG == null) ? -999 : gwpCOG.getPrice();
						customerInvoiceGenerator.write_debugMessage(3, new StringBuilder("NOTE=").append(packingNote.getNoteNumber()).append(", DelivDate=")
								.append(packingNote.getDeliveryDate()).append(", SizeDefID=").append(pnLine.getSizeDefinition().getID()).append(", QTY COG=")
								.append(pnLine.getDeliveredCogQty()).append(", NoChargeFirstIssueCog=").append(pnLine.getNoChargeFirstIssueCog())						
								.toString());
						
						// Exactly one branch can record per line: the normal COG insert outside
						// no-delivery mode, and the no-delivery COG insert when that mode produced
						// a positive COG amount.
						if (!iew.isCreateWashNoDelivery()) {	
							insertCostCenterForWashCOG(customerInvoiceGenerator, 
													invoiceHeader,
													packingNote, 
													plpc, 
													iew, 
													pnLine, 
													priceCOG, 
													budgetCode, 
													objectKeyValueForSDL);
							
						}
						if (noDeliveredAmtCOG > 0) {
							insertCostCenterForWashCOG_NoDelivery(customerInvoiceGenerator, 
													invoiceHeader, 
													packingNote, 
													plpc, 
													iew, 
													pnLine, 
													noDeliveredAmtCOG,
													priceCOG,
													budgetCode, 
													objectKeyValueForSDL);
						}
					}
					
					// Heavy-soil, free-clean-change and sold quantities are recorded independently
					// of the LOG and COG decisions above.
					if (hasHeavySoil && pnLine.getHeavySoilQty() > 0) {
						insertCostCenterForHeavySoil(customerInvoiceGenerator,
													invoiceHeader, 
													packingNote, 
													plpc, 
													iew, 
													pnLine, 
													budgetCode, 
													priceDate);
					}
					
					if (hasFreeCleanChange && pnLine.getQtyFreeCleanChange() > 0) {
						insertCostCenterForFreeCleanCharge(customerInvoiceGenerator, 
													invoiceHeader, 
													packingNote, 
													plpc, 
													iew, 
													pnLine, 
													budgetCode);
					}
					
					if (allowSales && pnLine.getQtySold() > 0) {
						insertCostCenterSalesQtySold(customerInvoiceGenerator, 
															invoiceHeader, 
															packingNote, 
															plpc, 
															iew, 
															pnLine, 
															priceSold, 
															budgetCode);					
					}
					
					// lines with a no-delivery quantity stay in the packing note
					if (!iew.isCreateWashNoDelivery() && (hasModuleOutScanNoDelivery || isCustomerEUT)
							&& (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4)
							&& plpc.getProduct().getTypeOfMerchandise() != 3) {
						// Example: an EUT customer with billing method 3 and a line with a
						// no-delivery amount of 2 reaches continue, so the line stays in the note;
						// a line with both no-delivery amounts at 0 is removed at 717.
						if ((pnLine.getNoDeliveryAmount() != 0 && (createWashLOGLine || isCustomerEUT))
								|| (pnLine.getNoDeliveryAmountCOG() != 0 && (iew.isCreateWashCOGLine() || isCustomerEUT))) {
							continue;
						}
					}
					itLines.remove();
				}
			}
			// The same iew note list is stored as processed after each note that got this far; if
			// every note was skipped, it is never stored.
			customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setProcessedDeliveryNotes(deliveryNotes);
		}
	}

	/**
	 * Method 2 uses the delivery date itself, but only when the invoice frequency ID is non-zero.
	 * Every other case uses the last day of the delivery week, moved back one day under LLG.
	 * Example: method 2 with frequency ID 0 still gets the weekly date.
	 */
	private Date determinePriceDate(InvoiceHeader invoiceHeader, int invoicePriceDeterminationMethod, boolean forCompanyLLG, PackingNote packingNote) {
		Date priceDate;
		if (invoicePriceDeterminationMethod== 2 && invoiceHeader.getInvoiceFrequency().getID() != 0 ) {// price determination date based on delivery dates
			priceDate = packingNote.getDeliveryDate();
		} else { // price determination date based on the week of delivery
			priceDate = ABSUtil.getDateLastDayOfWeek(packingNote.getDeliveryDate());
			if (forCompanyLLG)
					priceDate = ABSUtil.getDatePlusDays(priceDate, -1);
		}
		return priceDate;
	}

	/**
	 * Subtracts every no-charge, sold (only with allowSales), free-clean-change, pool and
	 * clean-load quantity from the delivered amount. For COG lines, or chargeOnlyCog 2, it also
	 * removes the whole COG quantity and adds back the two COG deductions. Example: delivered 20,
	 * first issue 2, COG first issue 1 gives 17; with 5 COG pieces that becomes 17 - 5 + 1 = 13. A
	 * COG line with billing method 1 gives 0.
	 */
	private int determineDeliveredAmount(ProductListPerCustomer plpc, boolean createWashCOGLine, PackingNoteLine pnLine, boolean allowSales) {
		int deliveredAmt;
		deliveredAmt = pnLine.getDeliveredAmount() - pnLine.getNoChargeFirstIssue() - pnLine.getNoChargeActiveSeason() - pnLine.getNoChargeFirstIssueCog()
				- pnLine.getNoChargePrevRejected() - pnLine.getNoChargePrevShortage() - (allowSales ? pnLine.getQtySold() : 0) - pnLine.getQtyFreeCleanChange()
				- pnLine.getNoChargeGDDeliveryForPool() - pnLine.getNoChargeGDDeliveryForPoolCOG()
				- pnLine.getCleanLoadQty();
		if (createWashCOGLine || plpc.getChargeWashesOnlyForCOG() == 2) {
			deliveredAmt = deliveredAmt - pnLine.getDeliveredCogQty() + pnLine.getNoChargeFirstIssueCog() + pnLine.getNoChargeGDDeliveryForPoolCOG();
		}
		if (createWashCOGLine && plpc.getBillingMethod() == 1) {
			deliveredAmt = 0;
		}
		return deliveredAmt;
	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param packingNote
	 * @param plpc
	 * @param invEntity_Wash
	 * @param deliveredAmt
	 * @param pnLine
	 * @param price
	 * @param budgetCode
	 */
	private void insertCostCenterForWashLOG(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, PackingNote packingNote,
			ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, int deliveredAmt, PackingNoteLine pnLine,
			Double price, String budgetCode) {
		// Takes the three per-key maps for this size and distribution point, or new empty ones if
		// absent. They are written back only when a quantity is recorded, so a key with nothing
		// recorded stays absent from iew.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		boolean hasLoadOptimizer = customerInvoiceGenerator.getSettingOrModule().hasModule("LOADOPTIMIZER");
		boolean delNoteAllowNegative = customerInvoiceGenerator.getSettingOrModule().isDelNoteAllowNegative();

		SizeDefinition sizeDefBasis = plpc.getSizeDefinition();
		DistributionPoint distributionPointBasis = packingNote.getDistributionPoint();
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
			if (plpc.getSizeDefinition().getCode().equals("*")) {
				sizeDefBasis = pnLine.getSizeDefinition();
			}
		}
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
			distributionPointBasis = packingNote.getDistributionPoint();
		}
		ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
		HashMap costCenterReportLinesPerPrice2 = (HashMap) invEntity_Wash.getCostCenterReportLinesPerPricePerSize().get(objectKeyValueForSDL);
		if (costCenterReportLinesPerPrice2 == null)
			costCenterReportLinesPerPrice2 = new HashMap();

		HashMap costCenterInvoiceLinesPerPrice2 = (HashMap) invEntity_Wash.getCostCenterInvoiceLinesPerPricePerSize().get(objectKeyValueForSDL);
		if (costCenterInvoiceLinesPerPrice2 == null)
			costCenterInvoiceLinesPerPrice2 = new HashMap();
		HashMap invoicelineActivitiesPerProcBU_PerPrice = (HashMap) invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().get(objectKeyValueForSDL);
		if (invoicelineActivitiesPerProcBU_PerPrice == null)
			invoicelineActivitiesPerProcBU_PerPrice = new HashMap();

		// Records positive quantities. Negative ones are recorded only when the setting allows
		// them or the note has origin 3. Zero is recorded when previous rejected or shortage
		// pieces exist, so those appear. Negative quantities with those pieces are recorded under
		// the load optimizer module.
		if (deliveredAmt > 0 || (deliveredAmt < 0 && delNoteAllowNegative) || (deliveredAmt < 0 && packingNote.getOrigin() == 3) 
				|| (deliveredAmt == 0 && (pnLine.getNoChargePrevRejected() > 0 || pnLine.getNoChargePrevShortage() > 0))
				|| (deliveredAmt < 0 && (pnLine.getNoChargePrevRejected() > 0 || pnLine.getNoChargePrevShortage() > 0 ) && hasLoadOptimizer)) {
			// The reference number is fetched on every recording; a failure is only logged, and a
			// null result becomes an empty string.
			try {
				packingNote.setReferenceNumber(pdPackingNote.getPNReferenceNumber(packingNote.getID()));
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "Could not get Packing Note Reference");
			}
			if (packingNote.getReferenceNumber() == null)
				packingNote.setReferenceNumber("");
			ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice2, packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
					deliveredAmt, price, budgetCode, packingNote.getReferenceNumber());
			// The fifth argument adds back the previous rejected and shortage pieces. Example: 4
			// charged plus 2 rejected passes 6 while the charged quantity stays 4.
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice2, 
					packingNote.getDistributionPoint().getCostCenter(), deliveredAmt,  price, 
					deliveredAmt + pnLine.getNoChargePrevRejected() + pnLine.getNoChargePrevShortage(), true, false, 0, budgetCode, packingNote.getReferenceNumber());
			
			invEntity_Wash.getCostCenterReportLinesPerPricePerSize().put(objectKeyValueForSDL, costCenterReportLinesPerPrice2);
			// The distribution point is appended on every recording, so it can appear many times.
			invEntity_Wash.getArrayKeyValueForSDL().add(distributionPointBasis);
			invEntity_Wash.getCostCenterInvoiceLinesPerPricePerSize().put(objectKeyValueForSDL, costCenterInvoiceLinesPerPrice2);
			
			// Process-BU activities are kept only with the invoiced-BU check or the WEEKSTATISTICS
			// module; the cost center is passed only in split-invoice mode 2.
			if (checkInternalBusinessUnit || hasWeekStatistics) {
				if (invoiceHeader.getCustomer().getSplitInvoices() == 2)
					ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, packingNote.getProcessBU(),
							packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(), deliveredAmt, price, budgetCode,
							packingNote.getReferenceNumber());
				else
					ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, packingNote.getProcessBU(), null,
							packingNote.getDeliveryDate(), deliveredAmt, price, budgetCode,
							packingNote.getReferenceNumber());
				invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().put(objectKeyValueForSDL, invoicelineActivitiesPerProcBU_PerPrice);
			}

		}
	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param packingNote
	 * @param plpc
	 * @param invEntity_Wash
	 * @param pnLine
	 * @param priceCOG
	 * @param budgetCode
	 * @param objectKeyValueForSDL
	 */
	public void insertCostCenterForWashCOG(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, PackingNote packingNote,
			ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, PackingNoteLine pnLine, Double priceCOG, String budgetCode,
			ObjectKeyValueForSDL objectKeyValueForSDL) {
		
		// The COG quantity is the delivered COG pieces minus COG first issue, previous rejected
		// and previous shortage pieces. It is clamped at 0 unless negatives are allowed or the
		// note has origin 3. Example: 4 COG, 1 first issue and 5 rejected gives -2, which becomes
		// 0 and records nothing, or records -2 when negatives are allowed.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean delNoteAllowNegative = customerInvoiceGenerator.getSettingOrModule().isDelNoteAllowNegative();
		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		
		int deliveredAmtCog = 0;
		if (delNoteAllowNegative || packingNote.getOrigin() == 3) {
			deliveredAmtCog = pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected() - pnLine.getNoChargePrevShortage();
		} else {
			deliveredAmtCog = Math.max(0, pnLine.getDeliveredCogQty() - pnLine.getNoChargeFirstIssueCog() - pnLine.getNoChargePrevRejected() - pnLine.getNoChargePrevShortage());		
		}
		if (deliveredAmtCog > 0 || (deliveredAmtCog < 0 && delNoteAllowNegative)  || (deliveredAmtCog < 0 && packingNote.getOrigin() == 3)) {
			try {
				packingNote.setReferenceNumber(pdPackingNote.getPNReferenceNumber(packingNote.getID()));
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, "Could not get Packing Note Reference");
			}
			if (packingNote.getReferenceNumber() == null)
				packingNote.setReferenceNumber("");
			// COG quantities go into the shared COG maps rather than the per-size maps; the shared
			// COG activity map is also put into the per-size activity map under this key.
			ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntity_Wash.getCostCenterReportLinesCOGPerPrice(), packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
					deliveredAmtCog, priceCOG, budgetCode, packingNote.getReferenceNumber());
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntity_Wash.getCostCenterInvoiceLinesCOGPerPrice(), packingNote.getDistributionPoint().getCostCenter(), deliveredAmtCog,
					priceCOG, deliveredAmtCog, true, false, 0, budgetCode, packingNote.getReferenceNumber());
			if (checkInternalBusinessUnit || hasWeekStatistics) {
				ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntity_Wash.getInvoicelineActivitiesPerProcBU_COGPerPrice(), packingNote.getProcessBU(), null,
						packingNote.getDeliveryDate(), deliveredAmtCog, priceCOG, budgetCode, packingNote.getReferenceNumber());
				invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().put(objectKeyValueForSDL, invEntity_Wash.getInvoicelineActivitiesPerProcBU_COGPerPrice());
			}
		}
	}

	/**
	 * Records the no-delivery COG quantity without any condition and without a reference number,
	 * passing 0 as the invoice line's fifth quantity argument.
	 */
	public void insertCostCenterForWashCOG_NoDelivery(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
							InvoiceHeader invoiceHeader, 
							PackingNote packingNote,
							ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, PackingNoteLine pnLine, int noDeliveredAmtCOG, Double priceCOG,
							String budgetCode, ObjectKeyValueForSDL objectKeyValueForSDL) {
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntity_Wash.getCostCenterReportLinesCOGPerPrice(), packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
				noDeliveredAmtCOG, priceCOG, budgetCode, "");
		ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntity_Wash.getCostCenterInvoiceLinesCOGPerPrice(), packingNote.getDistributionPoint().getCostCenter(), 
				noDeliveredAmtCOG, priceCOG, 0, true, false, 0, budgetCode, "");
		if (checkInternalBusinessUnit || hasWeekStatistics) {
			ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntity_Wash.getInvoicelineActivitiesPerProcBU_COGPerPrice(), packingNote.getProcessBU(), null,
					packingNote.getDeliveryDate(), noDeliveredAmtCOG, priceCOG, budgetCode, "");
			invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().put(objectKeyValueForSDL, invEntity_Wash.getInvoicelineActivitiesPerProcBU_COGPerPrice());
		}

	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param packingNote
	 * @param plpc
	 * @param invEntity_Wash
	 * @param pnLine
	 * @param budgetCode
	 * @param priceDate
	 * @throws ServerArchipelException
	 */
	public void insertCostCenterForHeavySoil(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, PackingNote packingNote,
			ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, PackingNoteLine pnLine, String budgetCode, Date priceDate) throws ServerArchipelException {
		// The heavy-soil price uses price type 5 at the line's price date; a missing price becomes
		// -999.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		GenericWashPrice gwp = pdPrices.findWashPrice(5, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition()
				.getID(), plpc.getFinishingMethod().getID(), priceDate, plpc.getID());
		double priceHeavySoil = (gwp == null) ? -999 : gwp.getPrice();
		ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntity_Wash.getCostCenterReportLinesHeavySoilPerPrice(), packingNote.getDistributionPoint().getCostCenter(), packingNote
				.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil, budgetCode, "");
		ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntity_Wash.getCostCenterInvoiceLinesHeavySoilPerPrice(), packingNote.getDistributionPoint().getCostCenter(), pnLine.getHeavySoilQty(),
				priceHeavySoil, pnLine.getHeavySoilQty(), true, false, 0, budgetCode, "");
		if (checkInternalBusinessUnit || hasWeekStatistics) {
			ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntity_Wash.getInvoicelineActivitiesPerProcBU_HeavySoilPerPrice(), packingNote.getProcessBU(), null, packingNote
					.getDeliveryDate(), pnLine.getHeavySoilQty(), priceHeavySoil, budgetCode, "");
		}

	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param packingNote
	 * @param plpc
	 * @param invEntity_Wash
	 * @param pnLine
	 * @param budgetCode
	 * @throws ServerArchipelException
	 */
	public void insertCostCenterForFreeCleanCharge(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, PackingNote packingNote,
			ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, PackingNoteLine pnLine, String budgetCode) throws ServerArchipelException {
		// Free-clean-change pieces are recorded with a price of 0 in their own maps.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		
		ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntity_Wash.getCostCenterReportLinesFreeCleanChange(), packingNote.getDistributionPoint().getCostCenter(),
						packingNote.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0.0, budgetCode, "");
		ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntity_Wash.getCostCenterInvoiceLinesFreeCleanChange(), packingNote.getDistributionPoint().getCostCenter(),
				pnLine.getQtyFreeCleanChange(),	0, pnLine.getQtyFreeCleanChange(), true, false, 0, budgetCode, "");
		if (checkInternalBusinessUnit || hasWeekStatistics) {
			ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntity_Wash.getInvoicelineActivitiesPerProcBU_FreeCleanChange(),
				packingNote.getProcessBU(), null, packingNote.getDeliveryDate(), pnLine.getQtyFreeCleanChange(), 0, budgetCode, "");
		}

	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param packingNote
	 * @param plpc
	 * @param invEntity_Wash
	 * @param pnLine
	 * @param priceSold
	 * @param budgetCode
	 * @throws ServerArchipelException
	 */
	public void insertCostCenterSalesQtySold(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, PackingNote packingNote,
			ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash, PackingNoteLine pnLine, Double priceSold, String budgetCode) throws ServerArchipelException {
		// Sold pieces are recorded at the sales price chosen in the packing pass, -999 when
		// absent.
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");

		ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntity_Wash.getCostCenterReportLinesSoldPerPrice(), packingNote.getDistributionPoint().getCostCenter(), packingNote
				.getDeliveryDate(), pnLine.getQtySold(), priceSold, budgetCode, "");
		ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntity_Wash.getCostCenterInvoiceLinesSoldPerPrice(), packingNote.getDistributionPoint().getCostCenter(), pnLine.getQtySold(),
				priceSold, pnLine.getQtySold(), true, false, 0, budgetCode, "");
		if (checkInternalBusinessUnit || hasWeekStatistics) {
			ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntity_Wash.getInvoicelineActivitiesPerProcBU_SoldPerPrice(), packingNote.getProcessBU(), null, packingNote
					.getDeliveryDate(), pnLine.getQtySold(), priceSold, budgetCode, "");
		}

	}

	/**
	 * Charges the client delivery note lines held in iew at one sales price for the whole invoice.
	 * Each line that is active and belongs to plpc is recorded under its client's distribution
	 * point and cost center. It is then moved from the pending list to the processed list with its
	 * cost center set.
	 */
	public void processSalesLineForCDN(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
									InvoiceHeader invoiceHeader,
									ProductListPerCustomer plpc, InvoiceEntitiesWash invEntity_Wash) throws ServerArchipelException {
		CostCenterReportProcess ccrp;
		CostCenterInvoiceLineProcess ccil;
		InvoiceLineActivityProcess ilap;
		InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);
		
		boolean useBudget = false;		
		// The budget check here does not look at the modules; those are applied per line at 1054.
		if (plpc.getBudgetUsage() == 2
				&& plpc.getCustomerBudegetDef() != null) {
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
					&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
					&& budget.isUsedForInvoicing()) {
				useBudget = true;
			}
		}

		// process all client delivery note lines related to the PLPC
		ArrayList cdnLines = invEntity_Wash.getCdnLines();
		
		boolean hasTextileControlling = customerInvoiceGenerator.getSettingOrModule().hasModule("TEXTILECONTROLLING")
				|| customerInvoiceGenerator.getSettingOrModule().hasModule("BUDGETMGMTINVOICING");

		if (cdnLines != null && !cdnLines.isEmpty()) {
			// If the invoice end date is not itself the last day of its week, the price date moves
			// back seven days from that week end.
			Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
			if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0)
				endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -7);
			Double cdnSalesPrice = (Double) invEntity_Wash.getAllActiveSALESPricesPerDate().get(endOfWeek);
			double sprice = (cdnSalesPrice == null ? -999 : cdnSalesPrice.doubleValue());
			DistributionPoint dip;
			HashMap costCenterReportLinesPerPrice2;
			HashMap costCenterInvoiceLinesPerPrice2;
			HashMap invoicelineActivitiesPerProcBU_PerPrice;
			ClientDeliveryNoteLine cdnLine;

			invEntity_Wash.initializecProcessedCDNLines();
			Iterator it;
			ccrp = Main.getBean(CostCenterReportProcess.class);
			ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
			ilap = Main.getBean(InvoiceLineActivityProcess.class);
			SizeDefinition sizeDefBasis;
			DistributionPoint distributionPointBasis;

			if (invEntity_Wash.getDistinctCostCenters() == null)
				invEntity_Wash.setDistinctCostCenters(new ArrayList<CostCenter>());

			// 0 = delivery date of the client delivery note, otherwise the batch date
			int clientInvoicedBasedOn = customerInvoiceGenerator.getSettingOrModule().getClientInvoicedBasedOn();
			boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
			boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
			
			it = cdnLines.iterator();
			while (it.hasNext()) {
				cdnLine = (ClientDeliveryNoteLine) it.next();
				String budgetCode = "";
				if (hasTextileControlling) {
					if (useBudget) {
						if (cdnLine.isNoDepartmentBudget()) {
							budgetCode = "";
						} else {
							budgetCode = plpc.getCustomerBudegetDef().getCode();
						}
					}
				}
				// The active check uses the client note's delivery date when clientInvoicedBasedOn
				// is 0, otherwise the batch date.
				if (invEntity_Wash.isCheckDeliveryDate()
						&& !plpc.isActive((clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch()
								.getBatchDate())))
					continue;
				if (!utility.lineBelongToPLPC(plpc, cdnLine.getProduct(), cdnLine.getSizeDefinition(), cdnLine.getFinishingMethod()))
					continue;

				// Lines whose client has no distribution point are logged at level 2, skipped, and
				// stay in the pending list.
				dip = pdClient.getDipAndCC(cdnLine.getClientDeliveryNote().getClient().getID());
				if (dip == null) {
					customerInvoiceGenerator.write_debugMessage(2, new StringBuilder("Distribution point not defined for client ").append(cdnLine.getClientDeliveryNote().getClient().getID()).toString());
					continue;
				}
				if (!invEntity_Wash.getDistinctCostCenters().contains(dip.getCostCenter()))
					invEntity_Wash.getDistinctCostCenters().add(dip.getCostCenter());
				// Counted-out and scanned-out pieces are charged together.
				int deliveredAmt = cdnLine.getQtyCountedOut() + cdnLine.getQtyScannedOut();

				customerInvoiceGenerator.write_debugMessage(3, new StringBuilder("CLIENT NOTE=").append(cdnLine.getClientDeliveryNote().getNoteNumber())
						.append(", DelivDate=").append(clientInvoicedBasedOn == 0 ? cdnLine.getClientDeliveryNote().getDeliveryDate() : cdnLine.getClientDeliveryNote().getBatch().getBatchDate())
						.append(", CostCenterID=").append(dip.getCostCenter().getID()).append(", SizeDefID=").append(cdnLine.getSizeDefinition().getID()).append(", QTY=")
						.append(deliveredAmt).toString());

				sizeDefBasis = plpc.getSizeDefinition();
				distributionPointBasis = null;
				if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
					if (plpc.getSizeDefinition().getCode().equals("*")) {
						sizeDefBasis = cdnLine.getSizeDefinition();
					}
				}
				// The distribution point is always the client's, whatever the split mode; only the
				// size depends on it.
				distributionPointBasis = dip;

				ObjectKeyValueForSDL objectKeyValueForSDL = new ObjectKeyValueForSDL(sizeDefBasis, distributionPointBasis);
				costCenterReportLinesPerPrice2 = (HashMap) invEntity_Wash.getCostCenterReportLinesPerPricePerSize().get(objectKeyValueForSDL);
				if (costCenterReportLinesPerPrice2 == null)
					costCenterReportLinesPerPrice2 = new HashMap();
				costCenterInvoiceLinesPerPrice2 = (HashMap) invEntity_Wash.getCostCenterInvoiceLinesPerPricePerSize().get(objectKeyValueForSDL);
				if (costCenterInvoiceLinesPerPrice2 == null)
					costCenterInvoiceLinesPerPrice2 = new HashMap();
				// The per-size activity map may be null here, and a missing entry is replaced by a
				// new empty map.
				invoicelineActivitiesPerProcBU_PerPrice = invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize() == null ? null
						: (HashMap) invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().get(objectKeyValueForSDL);
				if (invoicelineActivitiesPerProcBU_PerPrice == null)
					invoicelineActivitiesPerProcBU_PerPrice = new HashMap();
				ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerPrice2, dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice,
						budgetCode, "");
				ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice2, dip.getCostCenter(), deliveredAmt, deliveredAmt * sprice, sprice, deliveredAmt * sprice,
						false, budgetCode, "");
				if (checkInternalBusinessUnit || hasWeekStatistics) {
					if (invoiceHeader.getCustomer().getSplitInvoices() == 2)
						ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, cdnLine.getClientDeliveryNote().getProcessBU(),
								dip.getCostCenter(), cdnLine.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice, budgetCode, "");
					else
						ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, cdnLine.getClientDeliveryNote().getProcessBU(), null, cdnLine
								.getClientDeliveryNote().getDeliveryDate(), deliveredAmt, sprice, budgetCode, "");
					invEntity_Wash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().put(objectKeyValueForSDL, invoicelineActivitiesPerProcBU_PerPrice);
				}

				invEntity_Wash.getCostCenterReportLinesPerPricePerSize().put(objectKeyValueForSDL, costCenterReportLinesPerPrice2);
				invEntity_Wash.getArrayKeyValueForSDL().add(distributionPointBasis);

				invEntity_Wash.getCostCenterInvoiceLinesPerPricePerSize().put(objectKeyValueForSDL, costCenterInvoiceLinesPerPrice2);

				// Removal through the iterator leaves only skipped lines in iew's pending list.
				it.remove();

				cdnLine.setCostCenter(dip.getCostCenter());
				invEntity_Wash.getcProcessedCDNLines().add(cdnLine);
			}
		}
	}

	/**
	 * @param customerInvoiceGenerator
	 * @param plpc
	 * @param invoiceHeader
	 * @param invEntityWash
	 * @throws ServerArchipelException
	 */
	public void processFreeOfCharge(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
	 InvoiceEntitiesWash invEntityWash) throws ServerArchipelException {
		// Runs only for invoice type 1, outside no-delivery mode, in split-invoice mode 2 or with
		// per-date free of charge, and only when keys and cost centers exist. For each key and
		// cost center it fetches standard delivery lines with free quantities. It subtracts those
		// from the report, invoice and activity maps by the line's frequency.
		boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		
		HashMap costCenterReportLinesPerPrice2;
		HashMap costCenterInvoiceLinesPerPrice2;
		HashMap invoicelineActivitiesPerProcBU_PerPrice;
		if (invEntityWash.getCostCenterReportLinesPerPricePerSize() != null
				&& invEntityWash.getCostCenterReportLinesPerPricePerSize().size() > 0
				&& invoiceHeader.getInvoiceType() == 1
				&& !invEntityWash.isCreateWashNoDelivery() 
				&& (invoiceHeader.getCustomer().getSplitInvoices() == 2 || freeOfChargeInCplPerDate)
				&& invEntityWash.getDistinctCostCenters() != null && invEntityWash.getDistinctCostCenters().size() >= 1) {
			SizeDefinition sizeDef;
			CostCenter costCenter;
			ArrayList stDelivLines;
			StandardDeliveryLine sdl;
			DistributionPoint distributionPoint;
			Iterator itCC, itSDL;
			Iterator itSIZEandDIP = invEntityWash.getCostCenterReportLinesPerPricePerSize().keySet().iterator();
			while (itSIZEandDIP.hasNext()) {
				ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) itSIZEandDIP.next();
				costCenterReportLinesPerPrice2 = (HashMap) invEntityWash.getCostCenterReportLinesPerPricePerSize().get(objectKeyValueForSDL);
				costCenterInvoiceLinesPerPrice2 = (HashMap) invEntityWash.getCostCenterInvoiceLinesPerPricePerSize().get(objectKeyValueForSDL);
				invoicelineActivitiesPerProcBU_PerPrice = invEntityWash.getInvoicelineActivitiesPerProcBU_PerPricePerSize() == null ? null
						: (HashMap) invEntityWash.getInvoicelineActivitiesPerProcBU_PerPricePerSize().get(objectKeyValueForSDL);

				itCC = invEntityWash.getDistinctCostCenters().iterator();
				while (itCC.hasNext()) {
					costCenter = (CostCenter) itCC.next();
					sizeDef = objectKeyValueForSDL.getSizeDefinition();
					distributionPoint = objectKeyValueForSDL.getDistributionPoint();
					stDelivLines = null;
					// In per-date mode, lines are fetched only for the cost center owning the
					// key's distribution point, and other pairs are skipped by the test at 1183.
					// Otherwise every cost center is tried for every key.
					if (freeOfChargeInCplPerDate) {
						if (distributionPoint.getCostCenter() != null && distributionPoint.getCostCenter().getID() == costCenter.getID()) {
							stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfChargeInCplPerDate(plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(),
									costCenter.getID(), distributionPoint.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(),  (int)invoiceHeader.getInvoiceFrequency().getID() );
						}
					} else {
						stDelivLines = pdStandardDeliveryLine.getSDLinesWithFreeOfCharge(plpc.getProduct().getID(), sizeDef.getID(), plpc.getFinishingMethod().getID(),
								costCenter.getID(), distributionPoint.getID(), invoiceHeader.getEndDate(),  (int)invoiceHeader.getInvoiceFrequency().getID() );
					}

					// Determine the free of charge schemes impacting the current packing notes
					if (!freeOfChargeInCplPerDate || (freeOfChargeInCplPerDate
							&& distributionPoint.getCostCenter() != null && distributionPoint.getCostCenter().getID() == costCenter.getID())) {

                        customerInvoiceGenerator.write_debugMessage(4, new StringBuilder("Determine QtyFreeOfCharge from SDL for SizeID=").append(sizeDef.getID())
                                .append(", distrPointID=").append(distributionPoint.getID())
                                .append(", costCenterID=").append(costCenter.getID()).append(":").toString());

                        if (stDelivLines != null && !stDelivLines.isEmpty()) {
                            itSDL = stDelivLines.iterator();
                            while (itSDL.hasNext()) {
                                sdl = (StandardDeliveryLine) itSDL.next();
                                // In standard mode, a per-range line whose plpc is not tied to
                                // invoice-frequency rent prices has its activity frequency
                                // switched from 40 to 10 when its own frequency is 0. That object
                                // is changed, so the per-week removal at 1209 is taken.
                                if (sdl.getFreeQtyFrequency() == 0 && !freeOfChargeInCplPerDate) {
                                	if (!sdl.getProductListPerCustomer().isInvoiceFreqRelatedRentPrice()) {
                                		if (sdl.getProductListPerDistrPoint().getFreeQtyFrequency() == 0 && 
                                				sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() ==40){
                                			sdl.getProductListPerDistrPoint().setFreeQtyFrequencyFromCustomerActivities(10);
                                		}
                                	}
                                }
                                customerInvoiceGenerator.write_debugMessage(4, new StringBuilder("    SDL_ID=").append(sdl.getID()).append(", Active: ")
                                        .append(sdl.getDateActive()).append("...").append(sdl.getDateInactive()).append(", delSch=").append(sdl.getDeliveryScheme().getCode())
                                        .append(sdl.getFreeQtyFrequency() == 0 ? "free of charge is determined: PerRange" : "free of charge is determined: PerInvoice")
                                        .append(", range of frequency=").append(sdl.getProductListPerDistrPoint().getFreeQtyFrequencyDescriptionFromCustomerActivities()).append(freeOfChargeInCplPerDate ? " " : (new StringBuilder(", freeOfChargeQty= ").append(String.valueOf(sdl.getQtyFreeOfCharge()))).toString()).toString());
                                // Frequency 0 removes per period: 10 per week, 40 per four weeks
                                // ending at the invoice's end year and week, and anything else per
                                // month within the invoice dates. Frequency 1 removes per invoice
                                // at the end date, and other values remove nothing.
                                if (sdl.getFreeQtyFrequency() == 0) { // free of quantity per period:
                                                                                        // week/month/quarter

                                    if (sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 10) {
                                        ccrp.removeQuantityPerWeekAndCostCenter(customerInvoiceGenerator, costCenterReportLinesPerPrice2, costCenterInvoiceLinesPerPrice2, sdl);
                                        // Activity maps exist only for keys recorded with the BU
                                        // check or week statistics, so each removal from them is
                                        // guarded.
                                        if (invoicelineActivitiesPerProcBU_PerPrice != null) {
                                            ccrp.removeQuantityPerWeekAndCostCenter_fromILA(customerInvoiceGenerator, invoicelineActivitiesPerProcBU_PerPrice, sdl);
                                        }
                                    } else if (sdl.getProductListPerDistrPoint().getFreeQtyFrequencyFromCustomerActivities() == 40) {
                                        ccrp.removeQuantityPer4WeeklyAndCostCenter(customerInvoiceGenerator, costCenterReportLinesPerPrice2, costCenterInvoiceLinesPerPrice2, sdl, invoiceHeader.getEndYear(),
                                                invoiceHeader.getEndWeek());
                                        if (invoicelineActivitiesPerProcBU_PerPrice != null) {
                                            ccrp.removeQuantityPer4WeeklyAndCostCenter_fromILA(customerInvoiceGenerator, invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndYear(),
                                                    invoiceHeader.getEndWeek());
                                        }
                                    } else {
                                        ccrp.removeQuantityPerMonthlyAndCostCenter(customerInvoiceGenerator, costCenterReportLinesPerPrice2, costCenterInvoiceLinesPerPrice2, sdl,
                                                invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
                                        if (invoicelineActivitiesPerProcBU_PerPrice != null) {
                                            ccrp.removeQuantityPerMonthlyAndCostCenter_fromILA(customerInvoiceGenerator, invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getStartDate(),
                                                    invoiceHeader.getEndDate());
                                        }
                                    }

                                } else if (sdl.getFreeQtyFrequency() == 1) {// free of quantity
                                                                                                   // at the invoice level,
                                                                                                   // because it is defined
                                                                                                   // that way in SDL
                                    ccrp.removeQuantityPerInvoiceAndCostCenter(customerInvoiceGenerator, costCenterReportLinesPerPrice2, costCenterInvoiceLinesPerPrice2, sdl,
                                            invoiceHeader.getEndDate());
                                    if (invoicelineActivitiesPerProcBU_PerPrice != null) {
                                        ccrp.removeQuantityPerInvoiceAndCostCenter_fromILA(customerInvoiceGenerator, invoicelineActivitiesPerProcBU_PerPrice, sdl, invoiceHeader.getEndDate());
                                    }
                                }
                            }

                        } else { //  => no standard delivery line with free of charge found

                           
                            // No free quantity is removed for this pair; only the debug line is
                            // written.
                            customerInvoiceGenerator.write_debugMessage(4, " 0, because it is no SDL defined for this period, or SDL has no free of charge defined. ");
                        }
                    }
                }
            }
        }

    }

	/**
	 * Collapse invoice lines where the same model/product is involved, but with different sizes
	 * 
	 * 
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void collapseInvoiceLinesFromModelsToProducts(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

		// Repeatedly takes the first remaining line. A line that cannot be collapsed is kept as
		// is. Otherwise the remaining lines with the same parent product that pass
		// areLinesCollapsable and share a size are merged into it and removed. The rebuilt list
		// replaces the header's, keeping lines in order of first appearance.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() <= 0) {
			return;
		}

		boolean someLinesCollapsedForCurrentCollapsableLine;
		boolean existsPLPCForSpecialSize_crt;
		boolean setPricePerChange = customerInvoiceGenerator.getSettingOrModule().isSetPricePerChange();
		
		// The special size is loaded and described once, for use in the debug messages.
		SizeDefinition specialSizeDefinition = new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
		customerInvoiceGenerator.getInvoiceEntities().getSizeDefinitionFromList(specialSizeDefinition);
		customerInvoiceGenerator.getInvoiceEntities().updateStrDescription(specialSizeDefinition, invoiceHeader.getCustomer().getLanguage());
		
		InvoiceLineProduct invoiceLineCollapsable;
		SizeDefinition commonSizeDef;
		Product parentProduct, parentProductOfInvoiceLineCollapsable;
		Iterator it;
		String msg;

		ArrayList collapsedInvLines = new ArrayList();
		while (invoiceHeader.getInvoiceLines().size() > 0) {

			InvoiceLine crtInvoiceLine = invoiceHeader.getInvoiceLines().get(0);
			invoiceHeader.getInvoiceLines().remove(0);

			if (!isCollapsableInvoiceLine(crtInvoiceLine)) {
				collapsedInvLines.add(crtInvoiceLine);
				continue;
			}

			someLinesCollapsedForCurrentCollapsableLine = false;
			parentProduct = ((InvoiceLineProduct) crtInvoiceLine).getProduct();
			// initialize commonSizeDef
			commonSizeDef = ((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition();

			// For a model, the parent product is used as the merge target, and its code and
			// description are refreshed.
			if (((InvoiceLineProduct) crtInvoiceLine).getProduct() != null) {
				if (((InvoiceLineProduct) crtInvoiceLine).getProduct().isModel()) {
					parentProduct = ((InvoiceLineProduct) crtInvoiceLine).getProduct().getParentProduct();
					// need to update parent description and code:

					customerInvoiceGenerator.getInvoiceEntities().getProductFromList(parentProduct);
					customerInvoiceGenerator.getInvoiceEntities().updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
				}
			}

			// PLPC of the current line for the special size
			ProductListPerCustomer plpc1 = null;
			// Whether the current line's product has a plpc for the special size is worked out
			// once per current line and reused for every candidate; a lookup exception counts as
			// none.
			try {
				plpc1 = pdProductListPerCustomer.getProductListPerCustomer(crtInvoiceLine.getInvoiceHeader().getInvoiceDate(), crtInvoiceLine.getInvoiceHeader().getCustomer().getID(),
						((InvoiceLineProduct) crtInvoiceLine).getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), ((InvoiceLineProduct) crtInvoiceLine).getFinishingMethod()
								.getID());
			} catch (Exception e) {
				plpc1 = null;
			}
			existsPLPCForSpecialSize_crt = (plpc1 != null);

			it = invoiceHeader.getInvoiceLines().iterator();
			while (it.hasNext()) {
				InvoiceLine nextInvoiceLine = (InvoiceLine) it.next();

				if (!isCollapsableInvoiceLine(nextInvoiceLine)) {
					continue;
				}
				invoiceLineCollapsable = (InvoiceLineProduct) nextInvoiceLine;

				parentProductOfInvoiceLineCollapsable = invoiceLineCollapsable.getProduct();
				if (invoiceLineCollapsable.getProduct() != null) {
					if (invoiceLineCollapsable.getProduct().isModel()) {
						parentProductOfInvoiceLineCollapsable = invoiceLineCollapsable.getProduct().getParentProduct();
					}
				}

				// Candidates whose parent product is missing or different are skipped.
				if (parentProductOfInvoiceLineCollapsable == null || !parentProductOfInvoiceLineCollapsable.equals(parentProduct)) {
					continue;
				}

				if (!areLinesCollapsable(customerInvoiceGenerator, invoiceLineCollapsable, (InvoiceLineProduct) crtInvoiceLine)) {
					continue;
				}

				// Each merged candidate overwrites commonSizeDef, so the last one merged decides
				// the final size. Equal sizes keep that size; different sizes need special-size
				// plpcs for both products.
				SizeDefinition candidateSizeDef = getCommonSizeDefinition(invoiceLineCollapsable, (InvoiceLineProduct) crtInvoiceLine, existsPLPCForSpecialSize_crt);
				if (candidateSizeDef == null) {
					continue;
				}
				commonSizeDef = candidateSizeDef;

				// The current line is logged once, before its first merge.
				if (!someLinesCollapsedForCurrentCollapsableLine) {
					customerInvoiceGenerator.getInvoiceEntities().getProductFromList(parentProduct);
					customerInvoiceGenerator.getInvoiceEntities().updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());

					if (((InvoiceLineProduct) crtInvoiceLine).getProduct() != null) {
						if (((InvoiceLineProduct) crtInvoiceLine).getProduct().isModel()) {
							msg = new StringBuilder(invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH")
									.append(" invoice line for MODEL=").append(((InvoiceLineProduct) crtInvoiceLine).getProduct().getCode()).append(", size=")
									.append(((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition().getCode()).append(", finMeth=")
									.append(((InvoiceLineProduct) crtInvoiceLine).getFinishingMethod().getCode()).append(", billedQty=")
									.append(crtInvoiceLine.getBilledQty()).append(" is collapsed to PRODUCT=").append(parentProduct.getCode())
									.append(", size=").append(commonSizeDef.getCode()).toString();
							customerInvoiceGenerator.write_debugMessage(2, msg);
						} else {
							msg = new StringBuilder(invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH")
									.append(" invoice line for PRODUCT=").append(((InvoiceLineProduct) crtInvoiceLine).getProduct().getCode()).append(", size=")
									.append(((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition().getCode()).append(", finMeth=")
									.append(((InvoiceLineProduct) crtInvoiceLine).getFinishingMethod().getCode()).append(", billedQty=")
									.append(crtInvoiceLine.getBilledQty()).append(" is collapsed to PRODUCT=").append(parentProduct.getCode())
									.append(", size=").append(commonSizeDef.getCode()).toString();
							customerInvoiceGenerator.write_debugMessage(2, msg);
						}
					}
				}
				someLinesCollapsedForCurrentCollapsableLine = true;

				// The candidate is removed through the iterator before its numbers are summed in,
				// so it is never visited again as a current line.
				it.remove();

				if (invoiceLineCollapsable.getProduct() != null) {
					if (invoiceLineCollapsable.getProduct().isModel()) {
						msg =  new StringBuilder(invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH")
								.append(" invoice line for MODEL=").append(invoiceLineCollapsable.getProduct().getCode()).append(", size=")
								.append(invoiceLineCollapsable.getSizeDefinition().getCode()).append(", finMeth=")
								.append(invoiceLineCollapsable.getFinishingMethod().getCode()).append(", billedQty=")
								.append(invoiceLineCollapsable.getBilledQty()).append(" is collapsed to PRODUCT=").append(parentProduct.getCode())
								.append(", size=").append(commonSizeDef.getCode()).toString();
						customerInvoiceGenerator.write_debugMessage(2, msg);
					} else {
						msg = new StringBuilder(invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH").append(" invoice line for PRODUCT=")
								.append(((InvoiceLineProduct) crtInvoiceLine).getProduct().getCode()).append(", size=")
								.append(((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition().getCode()).append(", finMeth=")
								.append(((InvoiceLineProduct) crtInvoiceLine).getFinishingMethod().getCode()).append(", billedQty=").append(crtInvoiceLine.getBilledQty())
								.append(" is collapsed to PRODUCT=").append(parentProduct.getCode()).append(", size=").append(commonSizeDef.getCode()).toString();
						customerInvoiceGenerator.write_debugMessage(2, msg);
					}
				}

				// 1. do the sum for numeric values
				crtInvoiceLine.setBilledQty(crtInvoiceLine.getBilledQty() + invoiceLineCollapsable.getBilledQty());
				((InvoiceLineProduct) crtInvoiceLine).setDeliveredQty(((InvoiceLineProduct) crtInvoiceLine).getDeliveredQty()
						+ invoiceLineCollapsable.getDeliveredQty());
				((InvoiceLineProduct) crtInvoiceLine).setAbusedQuantity(((InvoiceLineProduct) crtInvoiceLine).getAbusedQuantity()
						+ invoiceLineCollapsable.getAbusedQuantity());
				((InvoiceLineProduct) crtInvoiceLine).setInventoryQty(((InvoiceLineProduct) crtInvoiceLine).getInventoryQty()
						+ invoiceLineCollapsable.getInventoryQty());

				// 2. join the dinamic lists
				crtInvoiceLine.setAllInvoiceLineAdditions(getCollapsedInvoiceLineAdditions(crtInvoiceLine.getAllInvoiceLineAdditions(), invoiceLineCollapsable
						.getAllInvoiceLineAdditions()));
				// Cost-center invoice and report lines are merged by cost center, the report lines
				// also by year and week.
				crtInvoiceLine.setAllCostCenterInvoiceLines(getCollapsedCostCenterInvoiceLines(crtInvoiceLine.getAllCostCenterInvoiceLines(), invoiceLineCollapsable
								.getAllCostCenterInvoiceLines()));
				crtInvoiceLine.setAllCostCenterReportLines(getCollapsedCostCenterReportLines(crtInvoiceLine.getAllCostCenterReportLines(), invoiceLineCollapsable
								.getAllCostCenterReportLines()));
			} // endwhile

			// A line with no merges is kept unchanged, with its amount not recomputed.
			if (!someLinesCollapsedForCurrentCollapsableLine) {
				collapsedInvLines.add(crtInvoiceLine);
			} else {
				// finally, set the common size definition and the actual amount:
				if (((InvoiceLineProduct) crtInvoiceLine).getProduct() != null) {
					if (((InvoiceLineProduct) crtInvoiceLine).getProduct().isModel()) {
						// reget the corresponding PLPC for parent product, and set the code and description:
						ProductListPerCustomer parentPLPC = null;
						try {
							parentPLPC = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), parentProduct.getID(),
									((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition().getID(), ((InvoiceLineProduct) crtInvoiceLine).getFinishingMethod().getID());
						} catch (Exception e) {
							parentPLPC = null;
						}

						((InvoiceLineProduct) crtInvoiceLine).setProduct(parentProduct);
						// The parent plpc is looked up with the current line's original size,
						// since the common size is set only at 1453. A non-empty custom code or
						// description on it wins over the parent product's.
						crtInvoiceLine.setCode(parentPLPC == null || parentPLPC.getCustomCode() == null || parentPLPC.getCustomCode().equals("") ? parentProduct.getCode() : parentPLPC
								.getCustomCode());
						crtInvoiceLine.setDescription(parentPLPC == null || parentPLPC.getCustomDescription() == null || parentPLPC.getCustomDescription().equals("") ? parentProduct
								.getStrDescription() : parentPLPC.getCustomDescription());
						if (parentPLPC != null){
							((InvoiceLineProduct) crtInvoiceLine).setSoilCountMethod(parentPLPC.getSoilCountMethod());
						}
					}
				}

				// amount = price × billed quantity × (100 − discount) / 100, rounded to the
				// currency's decimals; a -999 price gives 0. Example: 2.50 × 40 × 90 / 100 =
				// 90.00. With price per change and billing method 1, a non-zero quantity column
				// multiplies the rounded result.
				double amount = 0;
				if (crtInvoiceLine.getPrice() != -999.0) {
					amount = ABSUtil.round(crtInvoiceLine.getPrice() * crtInvoiceLine.getBilledQty() * (100.00 - crtInvoiceLine.getDiscountPercentage()) / 100.00, invoiceHeader.getCurrency()
							.getInvoiceAmountDecimals());
					if (((InvoiceLineProduct) crtInvoiceLine).getBillingMethod() == 1 && setPricePerChange) {
						if (((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn() != 0)
							amount = amount * ((InvoiceLineProduct) crtInvoiceLine).getInvoiceQtyColumn();
					}
				}

				crtInvoiceLine.setAmount(amount);

				if (commonSizeDef != null) {
					((InvoiceLineProduct) crtInvoiceLine).setSizeDefinition(commonSizeDef);
				}

				customerInvoiceGenerator.write_debugMessage(4, new StringBuilder("Collapsed invoice line: PRODUCT=").append(((InvoiceLineProduct) crtInvoiceLine).getProduct().getCode())
						.append(", SIZEDEF=").append(((InvoiceLineProduct) crtInvoiceLine).getSizeDefinition().getCode()).append(", BILLEDQTY=")
						.append(((InvoiceLineProduct) crtInvoiceLine).getBilledQty()).append(", AMOUNT=").append(((InvoiceLineProduct) crtInvoiceLine).getAmount()).toString());

				collapsedInvLines.add(crtInvoiceLine);
			}

		} // endwhile

		invoiceHeader.setInvoiceLines(collapsedInvLines);
	}

	/**
	 * @param invoiceLine
	 * @return boolean
	 */
	protected boolean isCollapsableInvoiceLine(InvoiceLine invoiceLine) {
		// Only product lines of type 1 or 2 without invoice line details can be collapsed.
		if (invoiceLine == null || invoiceLine.getInvoiceLineType() == null) {
			return false;
		}

		if (invoiceLine.getInvoiceLineType().getType() != 1
				&& invoiceLine.getInvoiceLineType().getType() != 2) {
			return false;
		}

		if (!(invoiceLine instanceof InvoiceLineProduct)) {
			return false;
		}

		if (invoiceLine.getAllInvoiceLineDetails() != null && invoiceLine.getAllInvoiceLineDetails().size() > 0) {
			return false;
		}

		return true;
	}

	/**
	 * @param invoiceLineAdditions1
	 * @param invoiceLineAdditions2
	 * @return ArrayList
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ArrayList getCollapsedInvoiceLineAdditions(ArrayList invoiceLineAdditions1, ArrayList invoiceLineAdditions2) {
		// Each element of the first list absorbs the quantity of at most one second-list element
		// with the same year, week and wearer employment (both null or equal). That element is
		// removed from the second list, which is changed. Unmatched second-list elements are
		// appended. Example: [week 5, qty 3] with [week 5 qty 2, week 5 qty 4] gives [week 5 qty
		// 5, week 5 qty 4].
		if (invoiceLineAdditions1 == null) {
			invoiceLineAdditions1 = new ArrayList();
		}

		if (invoiceLineAdditions2 == null) {
			invoiceLineAdditions2 = new ArrayList();
		}

		InvoiceLineAddition ila1, ila2;
		ArrayList collapsedInvoiceLineAdditions = new ArrayList();
		Iterator it1 = invoiceLineAdditions1.iterator();
		Iterator it2;
		boolean ilaFound;
		while (it1.hasNext()) {
			ila1 = (InvoiceLineAddition) it1.next();

			it2 = invoiceLineAdditions2.iterator();
			ilaFound = false;
			while ((!ilaFound) && (it2.hasNext())) {
				ila2 = (InvoiceLineAddition) it2.next();
				if (ila1.getYear() == ila2.getYear() && ila1.getWeek() == ila2.getWeek()
						&& ((ila1.getWearerEmployment() == null && ila2.getWearerEmployment() == null) || ((ila1.getWearerEmployment() != null && ila2.getWearerEmployment() != null) && ila1
								.getWearerEmployment().equals(ila2.getWearerEmployment())))) {
					ila1.setQuantity(ila1.getQuantity() + ila2.getQuantity());
					it2.remove();
					ilaFound = true;
				}
			}

			collapsedInvoiceLineAdditions.add(ila1);
		}

		// don't look for another lines with the same year/week if ilaFound==true... 
		// just add them as they are:
		collapsedInvoiceLineAdditions.addAll(invoiceLineAdditions2);
		return collapsedInvoiceLineAdditions;
	}

	/**
	 * @param costCenterInvoiceLines1
	 * @param costCenterInvoiceLines2
	 * @return ArrayList
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ArrayList getCollapsedCostCenterInvoiceLines(ArrayList costCenterInvoiceLines1, ArrayList costCenterInvoiceLines2) {

		// Both lists must be non-null, unlike the additions merge. Each first-list line absorbs
		// the amount and quantity of at most one second-list line with an equal cost center, and
		// unmatched second-list lines are appended.
		CostCenterInvoiceLine cci1, cci2;
		ArrayList collapsedCostCenterInvoiceLines = new ArrayList();
		Iterator it1 = costCenterInvoiceLines1.iterator();
		Iterator it2;
		boolean ccFound;
		while (it1.hasNext()) {
			cci1 = (CostCenterInvoiceLine) it1.next();

			it2 = costCenterInvoiceLines2.iterator();
			ccFound = false;
			while ((!ccFound) && (it2.hasNext())) {
				cci2 = (CostCenterInvoiceLine) it2.next();
				if (cci1.getCostCenter().equals(cci2.getCostCenter())) {
					cci1.setAmount(cci1.getAmount() + cci2.getAmount());
					cci1.setQuantity(cci1.getQuantity() + cci2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}

			collapsedCostCenterInvoiceLines.add(cci1);
		}

		// don't look for another lines with the same cost center if ccFound==true...
		// just add them as they are:
		collapsedCostCenterInvoiceLines.addAll(costCenterInvoiceLines2);
		return collapsedCostCenterInvoiceLines;
	}

	/**
	 * @param costCenterReportLines1
	 * @param costCenterReportLines2
	 * @return ArrayList
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ArrayList getCollapsedCostCenterReportLines(ArrayList costCenterReportLines1, ArrayList costCenterReportLines2) {

		// Same merge as for the invoice lines, but a match also needs equal year and week.
		CostCenterReport ccr1, ccr2;
		ArrayList collapsedCostCenterReportLines = new ArrayList();
		Iterator it1 = costCenterReportLines1.iterator();
		Iterator it2;
		boolean ccFound;
		while (it1.hasNext()) {
			ccr1 = (CostCenterReport) it1.next();

			it2 = costCenterReportLines2.iterator();
			ccFound = false;
			while ((!ccFound) && (it2.hasNext())) {
				ccr2 = (CostCenterReport) it2.next();
				if (ccr1.getCostCenter().equals(ccr2.getCostCenter()) && ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek()) {
					ccr1.setAmount(ccr1.getAmount() + ccr2.getAmount());
					ccr1.setQuantity(ccr1.getQuantity() + ccr2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}

			collapsedCostCenterReportLines.add(ccr1);
		}

		// don't look for another lines with the same cost center if ccFound==true...
		// just add them as they are:
		collapsedCostCenterReportLines.addAll(costCenterReportLines2);
		return collapsedCostCenterReportLines;
	}

	/**
	 * @param customerInvoiceGenerator
	 * @param invoiceLineCollapsable
	 * @param crtInvoiceLine
	 * @return boolean
	 */
	protected boolean areLinesCollapsable(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceLineProduct invoiceLineCollapsable,
			InvoiceLineProduct crtInvoiceLine) {
		// two lines will be joined (collapsed) if
		// their Invoice Line Type and InvoiceLineSubType are equal
		// their FinishingMethod, Billing Method, Price and Discount % are equal
		// their tax group codes are equal
		// their special charges match
		boolean setPricePerChange = customerInvoiceGenerator.getSettingOrModule().isSetPricePerChange();
		
		// Prices and discounts must be exactly equal as doubles. The tax groups must both be null,
		// or both be present with equal codes, and the special charges must match.
		boolean canBeCollapsed = invoiceLineCollapsable.getInvoiceLineType().equals(crtInvoiceLine.getInvoiceLineType())
				&& invoiceLineCollapsable.getInvoiceLineSubType() == crtInvoiceLine.getInvoiceLineSubType()
				&& invoiceLineCollapsable.getBillingMethod() == crtInvoiceLine.getBillingMethod()
				&& invoiceLineCollapsable.getFinishingMethod().equals(crtInvoiceLine.getFinishingMethod()) && invoiceLineCollapsable.getPrice() == crtInvoiceLine.getPrice()
				&& invoiceLineCollapsable.getDiscountPercentage() == crtInvoiceLine.getDiscountPercentage()
				&& ((invoiceLineCollapsable.getTaxGroup() == null && crtInvoiceLine.getTaxGroup() == null) || (invoiceLineCollapsable.getTaxGroup() != null && crtInvoiceLine
						.getTaxGroup() != null)
						&& invoiceLineCollapsable.getTaxGroup().getCode().equals(crtInvoiceLine.getTaxGroup().getCode())) && matchSpecialCharges(invoiceLineCollapsable, crtInvoiceLine);
		// with price per change, the invoice qty column must be the same:
		if (invoiceLineCollapsable.getBillingMethod() == 1 && setPricePerChange)
			if (invoiceLineCollapsable.getInvoiceQtyColumn() != crtInvoiceLine.getInvoiceQtyColumn())
				canBeCollapsed = false;
		// lines of sub type 8 whose billed quantities have opposite signs are not collapsed
		if (invoiceLineCollapsable.getInvoiceLineSubType() == 8L && (invoiceLineCollapsable.getBilledQty() * crtInvoiceLine.getBilledQty()) < 0) {
			// Example: billed quantities of -3 and 5 give a product of -15, so the lines stay
			// apart.
			canBeCollapsed = false;
		}			
		
		return canBeCollapsed;
	}

	/**
	 * @param invoiceLine1
	 * @param invoiceLine2
	 * @return boolean
	 */
	protected boolean matchSpecialCharges(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {

		// Both null matches and one null does not. Otherwise sizes must be equal, and the first
		// list must contain every element of the second. Example: with duplicates, [a, b] against
		// [a, a] passes but [a, a] against [a, b] fails.
		if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() == null) {
			return true;
		} else if (invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() != null || invoiceLine1.getAllSpecialCharges() != null
				&& invoiceLine2.getAllSpecialCharges() == null) {
			return false;
		} else if (invoiceLine1.getAllSpecialCharges().size() != invoiceLine2.getAllSpecialCharges().size()) {
			return false;
		}

		return invoiceLine1.getAllSpecialCharges().containsAll(invoiceLine2.getAllSpecialCharges());
	}

	/**
	 * @param invoiceLine1
	 * @param invoiceLine2
	 * @param existsPLPCForSpSize2
	 *            - must be initialized in outer loop, before iterating including through lines to be collapsed
	 * @return SizeDefinition
	 */
	protected SizeDefinition getCommonSizeDefinition(InvoiceLineProduct invoiceLine1, InvoiceLineProduct invoiceLine2, boolean existsPLPCForSpSize2)
			throws ServerArchipelException {

		// Equal sizes are returned as they are. Otherwise both products need a special-size plpc:
		// the second's was found by the caller and the first's is looked up here. The first line's
		// special-size definition is returned; a lookup exception gives null.
		if (invoiceLine1.getSizeDefinition().equals(invoiceLine2.getSizeDefinition())) {
			return invoiceLine1.getSizeDefinition();
		} else {
			if (!existsPLPCForSpSize2) {
				return null;
			}
		}

		ProductListPerCustomer plpcForSpecialSize1 = null;

		try {
			plpcForSpecialSize1 = pdProductListPerCustomer.getProductListPerCustomer(invoiceLine1.getInvoiceHeader().getInvoiceDate(), invoiceLine1.getInvoiceHeader().getCustomer().getID(),
					invoiceLine1.getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), invoiceLine1.getFinishingMethod().getID());
		} catch (Exception e) {
			plpcForSpecialSize1 = null;
		}

		if (plpcForSpecialSize1 == null) {
			return null;
		}

		return plpcForSpecialSize1.getSizeDefinition();
	}
	
	/**
	 * Checks whether the packing note line falls under a free of charge period frequency.
	 * @param pnl
	 * @return true if the free of charge is per period frequency, false otherwise or on error
	 */
	private boolean isFreeOfChargePeriodFrequency(PackingNoteLine pnl) {
		// Needs the line's packing note set, as done at 515; a ServerArchipelException prints its
		// stack trace and returns false, so the line is then charged normally.
		try {
			return pdProductListPerDistributionPoint.isFreeOfChargePeriodFrequency(pnl.getPackingNote().getDistributionPoint().getID(), 
					pnl.getProduct().getID(), 
					pnl.getSizeDefinition().getID(), 
					pnl.getFinishingMethod().getID(),
					pnl.getPackingNote().getDeliveryDate());
		} catch (ServerArchipelException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Records the overuse quantity in the overuse maps under the cost center of the line's packing
	 * note, at the price the caller passes. Process-BU activities are added only with the
	 * invoiced-BU check or WEEKSTATISTICS.
	 */
	public void insertCostCenterForOveruseCharge(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceEntitiesWash invEntityWash, OveruseHistory ouh, String budgetCode, double price) throws ServerArchipelException {
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);
		
		CostCenter cc = ouh.getPackingNoteLine().getPackingNote().getDistributionPoint().getCostCenter();

		boolean checkInternalBusinessUnit = customerInvoiceGenerator.getSettingOrModule().isCheckInvoicedBU();
		boolean hasWeekStatistics = customerInvoiceGenerator.getSettingOrModule().hasModule("WEEKSTATISTICS");
		ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(invEntityWash.getCostCenterReportLinesOveruse(), cc, ouh.getPackingNoteLine()
				.getPackingNote().getDeliveryDate(), ouh.getOveruseQty(), price, budgetCode, "");
		ccil.insertOrUpdateCostCenterInvoiceHTBudget(invEntityWash.getCostCenterInvoiceLinesOveruse(), cc, ouh.getOveruseQty(),
				price, ouh.getOveruseQty(), false, false, 0, budgetCode, "");
		if (checkInternalBusinessUnit || hasWeekStatistics) {
			ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invEntityWash.getInvoicelineActivitiesPerProcBUOveruse(),
					ouh.getPackingNoteLine().getPackingNote().getProcessBU(), null, ouh.getPackingNoteLine()
							.getPackingNote().getDeliveryDate(), ouh.getOveruseQty(), price, budgetCode, "");
		}
	}
}
