package obvatia.bl.invgen.line.wash;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the wash lines (invoice line type 2) of a customer invoice. A periodical or direct EU
 * invoice gets its wash, COG, heavy soil, free clean change, overuse and sold lines from the
 * delivery notes per product list line through InvoiceLineWashPeriodical; a direct US invoice
 * gets per product list line a lease wash line (garments washed per inventory) or the wash lines
 * per wearer (normal and COG wash).
 */
@Service
@Scope("prototype")
public class InvoiceLineWashGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/** true for the wash lines of a direct EU invoice of a route stop */
	private boolean directEUInvoiceRSC = false;

	/** wash data shared by the wash line generators for the current invoice */
	private InvoiceEntitiesWash invEntWash;

	/**
	 * Registers the generator for invoice line type 2, the type that isLineDefined and
	 * doGenerateDirectLines check.
	 */
	public InvoiceLineWashGenerator() {
		super(2, 0);
	}

	/**
	 * Set this before doGenerateWashPeriodicalLines. createInvoiceEntitiesWash reads it to decide
	 * whether delivery dates are checked against the product list line.
	 */
	public void setDirectEUInvoiceRSC(boolean directEUInvoiceRSC) {
		this.directEUInvoiceRSC = directEUInvoiceRSC;
	}

	public boolean isDirectEUInvoiceRSC() {
		return directEUInvoiceRSC;
	}

	@Override
	protected boolean isLineDefined() throws ServerArchipelException {
		// Sold lines (type 5) are made by the wash generator as well.
		return custInvGen.isInvoiceLineTypeDefined(2) || custInvGen.isInvoiceLineTypeDefined(5);
	}

	/**
	 * Makes the wash lines of a periodical (or direct EU) invoice for all product list lines of
	 * the customer, specific sizes first, "*" sizes last.
	 */
	@SuppressWarnings("unchecked")
	public void doGenerateWashPeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		custInvGen.write_debugMessage(2, "Generate lines : " + getClassName());
		// A list the caller already set is kept. The customer collection is only fetched when none
		// is set.
		if (plpcs == null) {
			plpcs = (ArrayList<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.PLPC);
		}
		// Runs before the wash entities are built, because they take over the deliveryNotes field
		// as it stands at that moment.
		initializeMainData(invoiceHeader);

		// One wash entity and one periodical bean serve all product list lines of the invoice. The
		// per-line state in them is reset in createWashLinesPeriodical.
		invEntWash = createInvoiceEntitiesWash(invoiceHeader);
		InvoiceLineWashPeriodical washPeriodical = Main.getBean(InvoiceLineWashPeriodical.class);
		washPeriodical.setInvEntWash(invEntWash);

		if (plpcs != null) {
			// Keep the two passes. Every line with a specific size is handled before any "*" line,
			// whatever the order of plpcs. Each plpc needs a size definition with a non-null code,
			// or equals throws.
			for (ProductListPerCustomer plpc : plpcs) {
				if (!plpc.getSizeDefinition().getCode().equals("*")) {
					createWashLinesPeriodical(washPeriodical, invoiceHeader, plpc);
				}
			}
			// Second pass, for the "*" sizes only.
			for (ProductListPerCustomer plpc : plpcs) {
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					createWashLinesPeriodical(washPeriodical, invoiceHeader, plpc);
				}
			}
		}
		custInvGen.write_debugMessage(2, "End lines : " + getClassName() + "\n \n");
	}

	/**
	 * Handles one product list line. The flags, cost centers and processing unit left by the
	 * previous line must be reset first, or they carry over into this line's invoice lines.
	 */
	private void createWashLinesPeriodical(InvoiceLineWashPeriodical washPeriodical, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		loggingEUPLPCDetails(invoiceHeader, plpc);
		invoiceEntities.resetInvoiceEntitiesFor_PLPC();
		invEntWash.setInvoiceLineCreated(false);
		invEntWash.setInvoiceLineBasedOnSoil(false);
		invEntWash.initializeDistinctCostCenters();
		// -1 until the line creation sets a processing business unit.
		invEntWash.setProcessBU_ID(-1);
		// Prices are stored in invEntWash before the lines are made from them.
		fillPricesPerDate(invoiceHeader, plpc);
		washPeriodical.createWASHorSALESInvoiceLines(invoiceHeader, plpc);
	}

	/**
	 * The wash data of the invoice: delivery notes and client delivery note lines of the customer,
	 * the free of charge check of the invoice parameters.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceEntitiesWash createInvoiceEntitiesWash(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceEntitiesWash iew = new InvoiceEntitiesWash();
		iew.setDeliveryNotes(deliveryNotes);
		iew.setCdnLines(custInvGen.getInitialCollection(CustomerCollection.CLIENTDELIVERYNOTELINES));
		iew.setCheckFreeOfCharge(custInvGen.getParam().isCheckFreeOfCharge());
		// A direct invoice bills all its delivery notes; a periodical invoice only those delivered
		// while the product list line is active.
		iew.setCheckDeliveryDate(!directEUInvoiceRSC && invoiceHeader.getInvoiceFrequency() != null
				&& invoiceHeader.getInvoiceFrequency().getID() != 0L);
		return iew;
	}

	/**
	 * Wash and sales prices of the line at every price date of its delivery notes (the delivery
	 * date, or the end of its week) and at the last week end of the invoice period.
	 */
	private void fillPricesPerDate(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		// Dates for which no price is found are left out of the maps, so a lookup for such a date
		// yields null.
		HashMap washPrices = new HashMap();
		HashMap salesPrices = new HashMap();
		ArrayList<Date> priceDates = new ArrayList<Date>();
		boolean forCompanyLLG = settingsAndModules.isForCompanyLLG();
		int priceDeterminationMethod = settingsAndModules.getInvoicePriceDeterminationMethod();
		if (deliveryNotes != null) {
			for (Object o : deliveryNotes) {
				PackingNote packingNote = (PackingNote) o;
				Date priceDate;
				// With price method 2 on a periodical invoice, the delivery date itself is the
				// price date. Otherwise the last day of the delivery week is used, one day earlier
				// for LLG.
				if (priceDeterminationMethod == 2 && invoiceHeader.getInvoiceFrequency() != null
						&& invoiceHeader.getInvoiceFrequency().getID() != 0) {
					priceDate = packingNote.getDeliveryDate();
				} else {
					priceDate = ABSUtil.getDateLastDayOfWeek(packingNote.getDeliveryDate());
					if (forCompanyLLG)
						priceDate = ABSUtil.getDatePlusDays(priceDate, -1);
				}
				// Notes without a delivery date add no price date, and each date is priced only
				// once.
				if (priceDate != null && !priceDates.contains(priceDate))
					priceDates.add(priceDate);
			}
		}
		// Last week end on or before the invoice end date. If the week's last day is the 14th and
		// the period ends on the 10th, the week end moves back 7 days to the 7th.
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0)
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -7);
		if (!priceDates.contains(endOfWeek))
			priceDates.add(endOfWeek);

		for (Date priceDate : priceDates) {
			GenericWashPrice gwp = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), priceDate, plpc.getID());
			if (gwp != null)
				washPrices.put(priceDate, Double.valueOf(gwp.getPrice()));
			GenericPrice salesPrice = pdPrices.findPrice(4, plpc, priceDate);
			if (salesPrice != null)
				salesPrices.put(priceDate, Double.valueOf(salesPrice.getPrice()));
		}
		invEntWash.setAllActiveWASHPricesPerDate(washPrices);
		invEntWash.setAllActiveSALESPricesPerDate(salesPrices);
	}

	/**
	 * Wash lines of one product list line of a direct US invoice: garments washed per inventory
	 * (billing method 5 with changes per week, or delivered quantity per inventory) get lease wash
	 * lines, the others the wash lines per wearer, normal and COG.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Nothing is made unless line type 2 is defined and this product list line is invoiced for
		// it.
		if (!custInvGen.isInvoiceLineTypeDefined(2) || !plpc.shouldInvoice(2, 0)) {
			return;
		}
		custInvGen.write_debugMessage(4, "Wash");
		boolean isDeliveredQtyPerInventoryUnitex = settingsAndModules.isModuleDeliveredQtyPerInventory()
				&& plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 4
				&& plpc.getChargeWashesOnlyForCOG() != 4 && !plpc.isCodeUniquely();
		// Lease wash applies to weekly changes under billing method 5, or to delivered quantity
		// per inventory.
		boolean leaseWash = (settingsAndModules.isModuleWashChangesPerWeek() && plpc.getBillingMethod() == 5
				&& plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isChangesPerWeek()) || isDeliveredQtyPerInventoryUnitex;

		// The customer's map itself is passed on to every generator below, not a copy.
		HashMap<SpecialCharge, Double> specChargeAmounts = custSpecChargeAmounts;
		if (leaseWash) {
			InvoiceLineWashLease washLease = Main.getBean(InvoiceLineWashLease.class);
			washLease.doGenerate(plpc, invoiceHeader,
					(ArrayList<WearerInventory>) custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES_FOR_WASH), taxGroup,
					specChargeAmounts);
			// Lease wash lines replace the per-wearer wash and COG lines for this product list
			// line.
			return;
		}

		GenericWashPrice gwp = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				invoiceHeader.getInvoiceDate(), plpc.getID());
		// -999 marks a missing price. The line generators test for this exact value.
		double washPrice = (gwp == null) ? -999 : gwp.getPrice();
		double washDiscount = plpc.getCurrentDiscountValue(1);
		boolean createWashCOGLine = plpc.isCOGEnabled(settingsAndModules.isSsCogEnabled()) || plpc.getChargeWashesOnlyForCOG() == 0;
		boolean createWashLOGLine = plpc.isLOGEnabled();
		// Only a price of exactly 0 drops the normal wash line here. A missing price (-999) still
		// makes it.
		if (settingsAndModules.isAUS() && plpc.getBillingMethod() == 3 && plpc.getProduct().getTypeOfMerchandise() == 2 && washPrice == 0)
			createWashLOGLine = false;

		InvoiceLineWashPerWearer washPerWearer = Main.getBean(InvoiceLineWashPerWearer.class);
		if (createWashLOGLine) {
			// Mode 1 when a COG line follows this one, 0 otherwise. The COG call below passes 2.
			washPerWearer.doGenerate(plpc, invoiceHeader, deliveredAmounts, deliveryNotes, createWashCOGLine ? 1 : 0, washPrice,
					washDiscount, taxGroup, specChargeAmounts, specialCharges);
		}
		if (createWashCOGLine) {
			GenericWashPrice gwpCOG = gwp;
			// For COG modes 1 and 3 a separate COG price is looked up, and then again with the
			// extra flag if none is found. Other modes reuse the normal wash price.
			if (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3) {
				gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
						invoiceHeader.getInvoiceDate(), plpc.getID());
				if (gwpCOG == null)
					gwpCOG = pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 2, invoiceHeader.getCustomer().getID(),
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
							invoiceHeader.getInvoiceDate(), true, plpc.getID());
			}
			double priceCOG = (gwpCOG == null) ? -999 : gwpCOG.getPrice();
			washPerWearer.doGenerate(plpc, invoiceHeader, deliveredAmounts, deliveryNotes, 2, priceCOG, washDiscount, taxGroup,
					specChargeAmounts, specialCharges);
		}
	}

	@Override
	protected String getClassName() {
		return "Wash";
	}
}
