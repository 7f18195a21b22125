/*
 * Builds periodical invoices for one customer per instance by filling in the steps left open by
 * AbstractCustomerInvoiceGenerator. validateCustomerAndLogInfo runs first, once per instance: it
 * binds param, locks the customer, checks exchange rates and fixes the invoice type.
 * createInvoiceHeaderObject then groups the customer activities, derives the invoice period
 * through setRelatedDates, stores helper and visit dates, and builds the shared invoiceHeader.
 * doGenerateInvoiceLines runs the line generator beans against that header, and
 * saveInvoiceHeaderAndLines hands it to InvoiceHeaderAndLinesCreator. collect answers each
 * CustomerCollection request with a query bounded by the period held in invoiceHeader or
 * invoiceEntities, and most cases need invoiceHeader to be set already.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorDistributionPoint;
import obvatia.bl.invgen.comparator.ComparatorPLPC;
import obvatia.bl.invgen.comparator.ComparatorSalesHistoryLines;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineBudget;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineDownPayment;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineEmblemRent;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurancePeriodical;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLockerRent;
import obvatia.bl.invgen.line.InvoiceLineLockerService;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCreditForPool;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineResidentialLabels;
import obvatia.bl.invgen.line.InvoiceLineResidentialRent;
import obvatia.bl.invgen.line.InvoiceLineResidentialWash;
import obvatia.bl.invgen.line.InvoiceLineServiceCost;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.rent.InvoiceLineRentPeriodical;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderDiscount;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderPostageTransportCost;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesPeriodical;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBudgetDefinition;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDSQWearer;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes every lookup of this bean from the Spring context return a new instance.
 * The per-customer state kept in the fields below (param, theSameCustomer, the loss cache,
 * generatedInvoices and the special-charge note list) therefore starts fresh for each instance and
 * is never shared between instances.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorPeriodical extends
		AbstractCustomerInvoiceGenerator<Customer> {

	/**
	 * Data access objects this class uses directly. pdPrintQueue serves PRINTLABELS, pdSQWearer
	 * serves SQWEARERS, pdFinanceCharge serves FINANCECHARGES, and the currency, state and
	 * city/county objects are used only during validation. The remaining pd* objects used in
	 * collect come from the superclass.
	 */
	private IPDPrintQueue pdPrintQueue;
	private IPDSQWearer pdSQWearer;
	private IPDFinanceCharge pdFinanceCharge;
	/**
	 * Periodical run parameters, cast from globalParam. They are bound in
	 * validateCustomerAndLogInfo, and collect binds them itself if they are still null.
	 * createInvoiceHeaderObject, setRelatedDates and doGenerateInvoiceLines read param without a
	 * null check, so validation has to run before any of them.
	 */
	private InvoiceParametersForPeriodicalInvoiceDTO param;
	private IPDCurrency pdCurrency;
	private IPDCityCounty pdCityCounty;
	private IPDStates pdStates;
	private IPDCurrencyExchangeRate pdCurrencyExchangeRate;
	/**
	 * Feeds the CDNFORPRINTQUEUELABEL and CLIENTDELIVERYNOTE collections. The capped-client query
	 * is chosen whenever either capped-client module is present.
	 */
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDCustomerActivities pdCustomerActivities;
	/**
	 * Used twice: setRelatedDates asks whether a budget definition covers the period, and the
	 * BUDGETS collection loads the budgets valid at the period end date.
	 */
	private IPDCustomerBudgetDefinition pdCustomerBudgetDefinition;
	private IPDUniqueItemLoss pdUniqueItemLoss;
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	
	private IPDPrintQueueResidentialItem pdPrintQueueResidential;
	private IPDDistributionPoint pdDistributionPoint;
	
	
	/**
	 * Separates the fields of each not-invoiced log entry. Every entry written here has the form
	 * customer number;name;last invoice date, and most entries add ;reason after that.
	 */
	protected static final String LOG_SEPARATOR = ";";		
	/**
	 * Raised by validateCustomerAndLogInfo before any of its checks run. Every later call on this
	 * instance then returns true at once, whatever the first call returned. Only the setter lowers
	 * it again.
	 */
	boolean theSameCustomer;
	/**
	 * Cache for the result of getUniqueItemLossToInvoice. It is filled on the first
	 * UICREDITFORPOOL or UILOSSFORPOOL request and reused while it is non-empty. Those two
	 * collections are the lists stored under the Integer keys 38 and 37 of the same map.
	 */
	HashMap uiLossCreditForPool = new HashMap<>();
	/**
	 * Holds the invoices produced by the most recent createAndSplitInvoice call. In forecast mode
	 * it holds a one-element list with the unsaved header. It stays null until a save or
	 * credit-loss pass runs.
	 */
	private ArrayList<InvoiceHeader> generatedInvoices  = null;
	/**
	 * Client delivery notes whose client is not invoiced with invoiceTo 1.
	 * fillCDNForCustomerSpecialCharge fills it without duplicates and never clears it, and the
	 * CLIENTDELNOTESPCHARGE query reads it. That means the fill has to happen before that
	 * collection is requested.
	 */
	ArrayList<ClientDeliveryNote> cDelNotesForCustomerSpCharges = new ArrayList<>();
	/**
	 * Set by getCustomerActivitiesForDifferentInvoice from the Boolean at position 0 of the
	 * grouped activity list. It keeps its old value when that method returns early.
	 */
	private boolean includeNotRelatedCharge;
	
	/**
	 * Returns whatever the last save or credit-loss pass stored, possibly null or an empty list.
	 */
	public ArrayList<InvoiceHeader> getGeneratedInvoices() {
		return generatedInvoices;
	}

	public void setGeneratedInvoices(ArrayList<InvoiceHeader> generatedInvoices) {
		this.generatedInvoices = generatedInvoices;
	}

	
	@Override
	protected void resetInvoiceEntities() {
		//nothing to do
	}
	
	/**
	 * Builds a second, credit-only invoice next to the main one. It starts from the current
	 * header, and the loss credit generator adds the lines. The pass runs only when invoice line
	 * type 9 is defined, the run is not sales-only, and the customer has wearer inventories with
	 * credits.
	 */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS()
			throws ServerArchipelException {

		getInvoiceEntities().resetInvoiceEntitiesForCustomer();

		// Both conditions are required. A sales-only run never produces a credit invoice even when
		// credits exist.
		if (isInvoiceLineTypeDefined(9) && !param.isOnlySales()) {
			// The credits come from getAllWearerInventoriesWithCredits for the customer and are
			// not limited to the invoice period. An empty or null result leaves generatedInvoices
			// as it was.
			ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
			if (wearerInvCredits == null || wearerInvCredits.size() == 0) 
				return; //nothing to do
			
			// The credit header is taken from invoiceHeader through makeCopy. The type and number
			// set below are applied to that result, not to invoiceHeader.
			InvoiceHeader creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader
					.makeCopy();
			creditLossInvoiceHeader.setInvoiceType(4);
			
			creditLossInvoiceHeader.setInvoiceNumber(-999L);
			
			InvoiceLineCreditLoss creditLoss = Main.getBean(InvoiceLineCreditLoss.class);
			// The credit lines are attached to the copied header only, so the main header's lines
			// are untouched by this pass.
			creditLoss.doGeneratePeriodicalLines(creditLossInvoiceHeader);

			InvoiceHeaderAndLinesCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderAndLinesCreator.class);

			// Switches special charge lines off on the shared parameters before splitting. Nothing
			// here switches them back on, so any later use of the same parameters sees false.
			getParam().setCreateSpecialChargeLines(false);
			
			// Overwrites generatedInvoices. From here on, getGeneratedInvoices returns the credit
			// invoices instead of anything an earlier save produced.
			this.generatedInvoices = invoiceHeaderCreator.createAndSplitInvoice(this, getParam(), creditLossInvoiceHeader, false);

			// A null or empty result, or one whose first element is null, ends the pass without
			// logging.
			if (generatedInvoices == null || generatedInvoices.size() <= 0 || generatedInvoices.get(0) == null)
				return;
			// The same message is written once per generated invoice. A credit split into three
			// invoices therefore logs three identical lines.
			for (Iterator it = generatedInvoices.iterator(); it.hasNext();) {
				InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
				write_processLOG(new StringBuilder()
                                .append("\t\tCreate loss credit invoice")
                                .toString());
			}

		}
	}

	/**
	 * Returns the first invoice created for the current header, or null when nothing was
	 * generated. A null return either records the customer's activities as not invoiced or writes
	 * a not-invoiced log entry.
	 */
	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(
			InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		
		// In forecast generation nothing is created or split. The header is wrapped in a
		// one-element list and returned as is.
		if(((InvoiceParametersForPeriodicalInvoiceDTO)getGlobalParam()).isTgForecastGen()){
			generatedInvoices = new ArrayList<>();
			generatedInvoices.add(invoiceHeader);
			return invoiceHeader;
		}

		// Expects the COSTCENTERS collection to hold at least one entry. The first cost center
		// becomes the default for the parameters and for the header before splitting.
		ArrayList costCenters = getInitialCollection(CustomerCollection.COSTCENTERS);
		parameters.setDefaultCostCenter((CostCenter) costCenters.get(0));
		invoiceHeader.setCostCenter((CostCenter) costCenters.get(0));

		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);

		// createAndSplitInvoice may turn one header into several invoices. All of them go into
		// generatedInvoices, but only the first is returned.
		generatedInvoices = ihc.createAndSplitInvoice(this, getParam(),
				invoiceHeader, false);

        boolean hasInvoicePerActivity = getSettingOrModule().hasModule("INVOICEPERACTIVITY");
        
        if (generatedInvoices != null && !generatedInvoices.isEmpty()) {

			// The first invoice is recorded only once per customer, and only when the
			// INVOICEPERACTIVITY module is on and the customer splits per activity. Later activity
			// groups keep the earlier value. setRelatedDates skips its not-finalized-invoice check
			// once this value is set.
			if (invoiceEntities.getFirstInvoiceCreated() == null
                    && hasInvoicePerActivity 
                    && parameters.getCustomer().isSplitInvoicesPerActivity()
					&& !generatedInvoices.isEmpty())
				invoiceEntities.setFirstInvoiceCreated(generatedInvoices.get(0));
			
			// Only runs started from the invoice job collect every created invoice in
			// invoiceEntities.
			if(param.isRunFromInvoiceJob())
				invoiceEntities.getInvoiceCreated().addAll(generatedInvoices);

			return generatedInvoices.get(0);
		} else {
			// When nothing was generated and the customer is invoiced per activity, each Activity
			// of the customer activities is added to activitiesNotInvoiced once. Activities
			// already listed are not added again. All other customers get a not-invoiced log entry
			// and the counter is raised.
			if (hasInvoicePerActivity
					&& invoiceHeader.getCustomer().isSplitInvoicesPerActivity()) {
				if ((invoiceEntities.getCustomerActivities() != null && invoiceEntities
						.getCustomerActivities().size() > 0)) {
					Iterator itA = invoiceEntities.getCustomerActivities()
							.iterator();
					while (itA.hasNext()) {

						Activity activity = ((CustomerActivities) itA.next())
								.getActivity();
						if (!invoiceEntities.getActivitiesNotInvoiced()
								.contains(activity))
							invoiceEntities.getActivitiesNotInvoiced().add(
									activity);
					}
				}
			} else {
				// The entry holds customer number, name and last invoice date, separated by
				// LOG_SEPARATOR, and has no reason field.
				addToLog(
                        getParentInvoiceGenerator()
								.logNotInvoicedCustomers,
						new StringBuilder()
                                .append(invoiceHeader.getCustomer().getNumber())
                                .append(LOG_SEPARATOR)
                                .append(invoiceHeader.getCustomer().getName())
                                .append(LOG_SEPARATOR)
                                .append(pdCustomer
								.getLastInvoiceDate(invoiceHeader.getCustomer()
										.getID())).toString(),
						3);
                getParentInvoiceGenerator()
						.incrementNoOfNotInvoicedCustomers();
			}

			return null;
		}
	}
	
	/**
	 * Forecast mode runs only rent, wash, soiled/clean weighing and the sales generators. Loss,
	 * repair, lease, finance, residential and budget lines are never produced in this mode.
	 */
	protected void doGenerateInvoiceLinesForecastGen(Customer po)
			throws ServerArchipelException {
		AbstractInvoiceLineRentGenerator rentGenerator = Main.getBean(InvoiceLineRentPeriodical.class);
		rentGenerator.doGeneratePeriodicalLines(invoiceHeader);

		InvoiceLineWashGenerator washGenerator = Main.getBean(InvoiceLineWashGenerator.class);
		washGenerator.doGenerateWashPeriodicalLines(invoiceHeader);
                
                // The soiled/clean generator runs once with false and once with true on the same
                // header, so both values of the flag add their lines.
                InvoiceLineSoilClean_Weighing washGeneratorSoiledClean = Main.getBean(InvoiceLineSoilClean_Weighing.class);
                washGeneratorSoiledClean.doGeneratePeriodicalLines(invoiceHeader,false);
                washGeneratorSoiledClean.doGeneratePeriodicalLines(invoiceHeader,true);

		// Sales lines come from the periodical sales generator first and from work orders second.
		// The order discount and postage/transport lines follow, and the same sequence appears in
		// the sales-only and full paths.
		InvoiceLineSalesPeriodical salesPeriodical = Main
				.getBean(InvoiceLineSalesPeriodical.class);
		salesPeriodical.createSALESInvoiceLines(invoiceHeader);

		InvoiceLineSales sales = Main
				.getBean(InvoiceLineSales.class);
		sales.createSALESInvoiceLinesFromWO(invoiceHeader);

		InvoiceLineSalesOrderDiscount salesOrderDiscount = Main.getBean(InvoiceLineSalesOrderDiscount.class);
		salesOrderDiscount.doGenerateDirectLines(invoiceHeader);

		InvoiceLineSalesOrderPostageTransportCost salesOrderPostageTransportCost = Main
				.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
		salesOrderPostageTransportCost.doGenerateDirectLines(invoiceHeader);

	}

	/**
	 * Sales-only mode writes a debug message and then runs the same four sales generators used by
	 * the other paths. No other line type is produced.
	 */
	protected void doGenerateInvoiceLinesOnlySales(Customer po) throws ServerArchipelException {
		write_debugMessage(1,
				res.getString("msgOnlySalesNotes"));
		InvoiceLineSalesPeriodical salesPeriodical = Main.getBean(InvoiceLineSalesPeriodical.class);
		salesPeriodical.createSALESInvoiceLines(invoiceHeader);

		InvoiceLineSales sales = Main.getBean(InvoiceLineSales.class);
		sales.createSALESInvoiceLinesFromWO(invoiceHeader);

		InvoiceLineSalesOrderDiscount salesOrderDiscount = Main.getBean(InvoiceLineSalesOrderDiscount.class);
		salesOrderDiscount.doGenerateDirectLines(invoiceHeader);

		InvoiceLineSalesOrderPostageTransportCost salesOrderPostageTransportCost = Main
				.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
		salesOrderPostageTransportCost.doGenerateDirectLines(invoiceHeader);				
	}

	
	/**
	 * Fills the shared invoiceHeader with lines by calling generator beans in a fixed order. The
	 * pwbSelection value picks the blocks: 0 runs only the non-residential generators, 1 only the
	 * residential ones, 2 both. Any other value adds nothing here. Sales-only mode is checked
	 * before forecast mode, so a run flagged as both produces sales lines only.
	 */
	@Override
	protected void doGenerateInvoiceLines(Customer po)
			throws ServerArchipelException {
		boolean includeOther = param.getPwbSelection() == 0
				|| param.getPwbSelection() == 2;
		boolean includePWB = param.getPwbSelection() == 1
				|| param.getPwbSelection() == 2;
		
		if(param.isOnlySales()){
			doGenerateInvoiceLinesOnlySales(po);
			return;
		}else
		if(((InvoiceParametersForPeriodicalInvoiceDTO)getGlobalParam()).isTgForecastGen()){
			doGenerateInvoiceLinesForecastGen(po);
			return;
		}
		// First non-residential block, from loss charges through garment insurance. The order
		// matches the call order of the generators, and each one adds to the same header.
		if (includeOther) {

			InvoiceLineLossCharge_Garments lossChargeGarments = Main.getBean(InvoiceLineLossCharge_Garments.class);
			lossChargeGarments.doGeneratePeriodicalLines(invoiceHeader);

			AbstractInvoiceLineRentGenerator rentGenerator = Main.getBean(InvoiceLineRentPeriodical.class);
			rentGenerator.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineEmblemRent emblemRent = Main.getBean(InvoiceLineEmblemRent.class);
			emblemRent.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineWashGenerator washGenerator = Main.getBean(InvoiceLineWashGenerator.class);
			washGenerator.doGenerateWashPeriodicalLines(invoiceHeader);
                                
			InvoiceLineSoilClean_Weighing washGeneratorSoiledClean = Main.getBean(InvoiceLineSoilClean_Weighing.class);
			washGeneratorSoiledClean.doGeneratePeriodicalLines(invoiceHeader,false);
			washGeneratorSoiledClean.doGeneratePeriodicalLines(invoiceHeader,true);

			InvoiceLineSalesPeriodical salesPeriodical = Main.getBean(InvoiceLineSalesPeriodical.class);
			salesPeriodical.createSALESInvoiceLines(invoiceHeader);

			InvoiceLineSales sales = Main.getBean(InvoiceLineSales.class);
			sales.createSALESInvoiceLinesFromWO(invoiceHeader);

			InvoiceLineSalesOrderDiscount salesOrderDiscount = Main.getBean(InvoiceLineSalesOrderDiscount.class);
			salesOrderDiscount.doGenerateDirectLines(invoiceHeader);

			InvoiceLineSalesOrderPostageTransportCost salesOrderPostageTransportCost = Main
					.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
			salesOrderPostageTransportCost.doGenerateDirectLines(invoiceHeader);
			
			InvoiceLineRepair repair = Main.getBean(InvoiceLineRepair.class);
			repair.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineRemainValue remainValue = Main.getBean(InvoiceLineRemainValue.class);
			// The remaining value and locker rent generators receive this generator as well as the
			// header, while the others receive only the header.
			remainValue.doGeneratePeriodicalLines(this, invoiceHeader);

			InvoiceLineEmblem emblem = Main.getBean(InvoiceLineEmblem.class);
			emblem.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineMiscellaneous miscellaneous = Main.getBean(InvoiceLineMiscellaneous.class);
			miscellaneous.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineLockerRent lockerRent = Main.getBean(InvoiceLineLockerRent.class);
			lockerRent.doGeneratePeriodicalLines(this, invoiceHeader);

			InvoiceLineLockerService lockerService = Main.getBean(InvoiceLineLockerService.class);
			lockerService.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineLease lease = Main.getBean(InvoiceLineLease.class);
			lease.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineStockCharge stockCharge = Main.getBean(InvoiceLineStockCharge.class);
			stockCharge.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineFinanceCharge financeCharge = Main.getBean(InvoiceLineFinanceCharge.class);
			financeCharge.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineGarmentInsurancePeriodical garmentInsurance = Main
					.getBean(InvoiceLineGarmentInsurancePeriodical.class);
			garmentInsurance.doGeneratePeriodicalLines(invoiceHeader);

		}

		if (includePWB) {
			// Residential rent is skipped for invoice type 4. validateCustomerAndLogInfo sets type
			// 4 when the run has no cut-off date, so rent only appears in cut-off runs.
			if (parameters.getInvoiceType() != 4) {
				InvoiceLineResidentialRent residentialRent = Main.getBean(InvoiceLineResidentialRent.class);
				// The first argument is passed as null. Only the header is supplied to the
				// residential rent generator.
				residentialRent.doGeneratePeriodicalLines(null,
						invoiceHeader);
			}

			InvoiceLineResidentialWash residentialWash = Main.getBean(InvoiceLineResidentialWash.class);
			residentialWash.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineResidentialLabels residentialLabels = Main.getBean(InvoiceLineResidentialLabels.class);
			residentialLabels.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineSpecialCharge specialCharge = Main.getBean(InvoiceLineSpecialCharge.class);
			// Special charges for residential clients use a separate method of
			// InvoiceLineSpecialCharge that takes the header.
			specialCharge.doGenerateResidetialCustomerLines(invoiceHeader);
		}

		// Second non-residential block. Service cost, loss credit for pool, budget and down
		// payment run after the residential block, so they see a header that already carries any
		// residential lines.
		if (includeOther) {
			InvoiceLineServiceCost serviceCost = Main.getBean(InvoiceLineServiceCost.class);
			serviceCost.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineLossCreditForPool lossCreditForPool = Main.getBean(InvoiceLineLossCreditForPool.class);
			lossCreditForPool.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineBudget budget = Main.getBean(InvoiceLineBudget.class);
			budget.doGeneratePeriodicalLines(invoiceHeader);

			InvoiceLineDownPayment downPayment = Main.getBean(InvoiceLineDownPayment.class);
			downPayment.doGenerateCreditLines(invoiceHeader);

		}

	}

	/**
	 * Builds the invoice header for the customer. Along the way it groups the activities, computes
	 * the period, fills the helper and visit dates and works out the in-advance week data. It
	 * returns null when there is nothing to invoice, and it throws InvoiceGenerationException when
	 * the header creator returns null.
	 */
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(
			InvoiceParametersForCustomerDTO parameters, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator)
			throws ServerArchipelException {
		// The utility bean is fetched lazily. setRelatedDates and setHelperDatesAndVisitDates both
		// call it, so it must be present before the date setup runs.
		if (utilityBean == null){
			utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
		}
		ArrayList custActivitiesWithoutInvoicePerActivity = null;
		boolean isInvoicedPerActivity = hasModule("INVOICEPERACTIVITY") && customer.isSplitInvoicesPerActivity();
		
		// The stored activities may be in the grouped form built by
		// getCustomerActivitiesForDifferentInvoice, which is [Boolean flag, list of activities].
		// When the second element is a list, that inner list is used; otherwise the stored list is
		// taken to be the activities themselves. For example, [true, [A, B]] yields [A, B].
		ArrayList customerActivities = invoiceEntities.getCustomerActivities();
		if (customerActivities != null
				&& customerActivities.size() > 1
				&& (customerActivities.get(1) instanceof ArrayList<?>)) {
			custActivitiesWithoutInvoicePerActivity = (ArrayList) customerActivities.get(1);
		} else
			custActivitiesWithoutInvoicePerActivity = customerActivities;

		// By default there is one group holding all activities. Per-activity customers get
		// createActivityGroups instead, unless the invoice type is 4. For them the start date is
		// cleared so that setRelatedDates recomputes it.
		ArrayList activityGroups = new ArrayList<>();
		if (custActivitiesWithoutInvoicePerActivity != null) {
			activityGroups.add(custActivitiesWithoutInvoicePerActivity);
			if(isInvoicedPerActivity && parameters.getInvoiceType() != 4){
				invoiceEntities.setStartDate(null);
				activityGroups = createActivityGroups(custActivitiesWithoutInvoicePerActivity);
			}
		} else
			if (parameters.getInvoiceType() == 4)
				activityGroups.add(new ArrayList());

		// A null result from createActivityGroups also lands here. The customer is logged with the
		// reason text and counted as not invoiced, and no header is built.
		if (activityGroups == null || activityGroups.size() == 0) {
			parentInvoiceGenerator.writeProcessLOG(new StringBuilder()
                                .append("No Activity groups for customer : ")
                                .append(customer.getNumber())
                                .toString());
			addToLog(
                            parentInvoiceGenerator
					.logNotInvoicedCustomers,
					new StringBuilder()
                                        .append(customer.getNumber())
                                        .append(LOG_SEPARATOR)
                                        .append(customer.getName())
                                        .append(LOG_SEPARATOR)
                                        .append(pdCustomer.getLastInvoiceDate(customer
                                                .getID()))
                                        .append(LOG_SEPARATOR)
                                        .append("No Activity groups for customer")
                                        .toString(),
					3);
                        parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
			return null;
		}

		invoiceEntities.getProcessedInvoiceEntities()
				.setCustActivitiesGroups(activityGroups);
		Iterator itGroup = activityGroups.iterator();

		// Every pass writes the period into invoiceEntities, so after the loop the values of the
		// last group are the ones copied into the parameters. For type 1, any group whose dates
		// cannot be set ends the whole method with null.
		while (itGroup.hasNext()) {
			ArrayList custActivities = (ArrayList) itGroup.next();
			if(customer.getAllCustomerActivities() != null && !customer.getAllCustomerActivities().isEmpty()){
				// the invoicing BU is taken from the first customer activity
				BusinessUnit invoicingBUFromCA = customer.getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
				param.setInvoiceBU(invoicingBUFromCA);
			}
			// Type 1 is set during validation when the run has a cut-off date.
			// setHelperDatesAndVisitDates runs even when setRelatedDates fails, because the period
			// stored on every exit may still be complete.
			if (parameters.getInvoiceType() == 1) {
				
				boolean areRelatedDatesSet = setRelatedDates(customer, custActivities, customerActivities);
				setHelperDatesAndVisitDates(customer);
				
				if(!areRelatedDatesSet)
					return null;
				
			} else {
				// Runs without a cut-off date simply take the run's from and to dates as the
				// period.
				invoiceEntities.setStartDate(param.getFromDate());
				invoiceEntities.setEndDate(param.getToDate());
			}

		}
		// The grouped form is replaced by the plain activity list, so later readers of
		// getCustomerActivities see only activities.
		invoiceEntities.setCustomerActivities(custActivitiesWithoutInvoicePerActivity);
		// The parameters receive the period computed above, together with the run's cluster.
		// Attaching taxes is forced off before the header is built.
		parameters.setStartDate(invoiceEntities.getStartDate());
		parameters.setEndDate(invoiceEntities.getEndDate());
		parameters.setCluster(param.getCluster());
		parameters
				.setAlwaysAttachTaxes(false);
		
		// Direct invoicing of all services falls back to the run's invoice business unit when the
		// parameters have none yet.
		if(param.isDirectInvoiceAllServices() && parameters.getInvoiceBU() == null)
			parameters.setInvoiceBU(((InvoiceParametersForPeriodicalInvoiceDTO)globalParam).getInvoiceBU());
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this,
				customer, parameters, param.getInvoiceFrequency());
		if (invoiceHeader == null)
			throw new InvoiceGenerationException("");

		if (param.isGenerateRevenueInvoices()) 
			invoiceHeader.setDocumentType(4);

		// The residential flag is 1 for a type 7 header. For customers with residential settings
		// it is the run's pwbSelection (0, 1 or 2), and otherwise it is 0.
		if (invoiceHeader.getInvoiceType() == 7)
		{
			invoiceHeader.setContainResidentialService(1);
		}else if (customer.getCustomerResidentialSettings() != null)
		{
			invoiceHeader.setContainResidentialService(param.getPwbSelection());
		}else
			invoiceHeader.setContainResidentialService(0);
		
		// Document type 4 is used for revenue invoice runs and 1 for all others. The split level
		// is copied from the customer's split setting.
		invoiceHeader.setDocumentType(param.isGenerateRevenueInvoices() ? 4 : 1);
		invoiceHeader.setSplitLevel(customer.getSplitInvoices());

		// The status is the entry stored under key "1" in the status map of the invoice entities.
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		
		ArrayList costcenters = getInitialCollection(CustomerCollection.COSTCENTERS);
		invoiceHeader.setCostCenter((CostCenter) costcenters.get(0));

		// The in-advance period exists only when the run has an in-advance from date. The next
		// period dates are copied, and by default the start and end weeks are the week numbers of
		// those two dates.
		if (param.getFromDateInAdvance() != null) 
		{
			invoiceHeader.setShouldGetInAdvanceLines(true);
			invoiceHeader.setNextPeriodStartDate(param.getFromDateInAdvance());
			invoiceHeader.setNextPeriodEndDate(param.getToDateInAdvance());

			Date fromDateInAdvance = param.getFromDateInAdvance();
			int nextPeriodStartYear = ABSUtil
					.getYearNumberOfWeek(fromDateInAdvance);
			int nextPeriodStartWeek = ABSUtil.getWeekNumber(fromDateInAdvance);
			Date toDateInAdvance = param.getToDateInAdvance();
			int nextPeriodEndWeek = ABSUtil.getWeekNumber(toDateInAdvance);
			
			// When the customer-specific setting checked here is on, the invoice frequency id lies
			// in 110–170 but is not 115, the frequency is not monthly priced, and the rent period
			// is 1 or 2, both weeks are aligned to whole weeks. In this case the start week is
			// taken from the next day 7 on or after the start date. The end week is taken from the
			// last day 7 before the end date.
			if(getSettingOrModule().isCustomerBNL() && customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170 &&  customer.getInvoiceFrequency().getID() != 115
					&&  !isMonthlyPrice1(customer.getInvoiceFrequency().getID())
					&& (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)){
				int dayOfWeekStartDate = ABSUtil.getABSDayOfWeek(fromDateInAdvance);
				// Example: a start date on day 3 of the week moves forward 7 − 3 = 4 days to day
				// 7, which gives that week's number. A start date already on day 7 keeps its own
				// week.
				if(dayOfWeekStartDate == 7)
					nextPeriodStartWeek = ABSUtil.getWeekNumber(fromDateInAdvance);
				else
					nextPeriodStartWeek = ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(fromDateInAdvance, 7 - dayOfWeekStartDate));
				int dayOfWeekEndDate = ABSUtil.getABSDayOfWeek(toDateInAdvance);
				if(dayOfWeekEndDate == 7)
					nextPeriodEndWeek = ABSUtil.getWeekNumber(toDateInAdvance);
				else{
					// Example: an end date on day 4 moves back 4 days, which lands on day 7 of the
					// previous week. A period ending mid-week therefore counts up to the previous
					// full week.
					nextPeriodEndWeek = ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(toDateInAdvance, -dayOfWeekEndDate));
				}
			}
			// The number of weeks is counted from the start year and week to the week of the last
			// end-of-week date before the in-advance end date.
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(toDateInAdvance);
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			int noOfWeeksInBetween = ABSUtil.getNoWeeksInBetween(
					nextPeriodStartYear, nextPeriodStartWeek, nextEndYear,
					nextEndWeek);

			invoiceHeader.setNextPeriodStartWeek(nextPeriodStartWeek);
			invoiceHeader.setNextPeriodEndWeek(nextPeriodEndWeek);
			invoiceHeader.setNextPeriodNoWeeks(noOfWeeksInBetween);

		}

		// Checks for delivery notes that were not processed in the header's period. An IOException
		// is only printed, and the header is still returned.
		try {
			checkNotProcessedNotes(invoiceHeader.getCustomer(),invoiceHeader.getInvoiceBusinessUnit(), invoiceHeader.getStartDate(),invoiceHeader.getEndDate(), param.isPwbCustomers(), param.isPwbClients(), false, parameters.isCustomerChanged());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Headers without a frequency take the direct invoice frequency held in the invoice
		// entities.
		if(invoiceHeader.getInvoiceFrequency() == null)
			invoiceHeader.setInvoiceFrequency(invoiceEntities.getDirectInvoiceFrequency());

		return invoiceHeader;
	}

	/**
	 * Prepares and checks the customer once per instance. It binds param, locks the customer,
	 * loads tax authorities and the currency, and sets the invoice type. It returns false when an
	 * exchange rate is missing or when budget-defined customers would be split. The exchange rate
	 * failures add a not-invoiced log entry, while the budget case writes only a process log line.
	 */
	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer,
			Date invoiceDate) throws ServerArchipelException {
		if(isTheSameCustomer())
			return true;
		else
			setTheSameCustomer(true);
		param = (InvoiceParametersForPeriodicalInvoiceDTO)globalParam;
		pdCustomer.lockAndGetUpdateInfo(customer);
		if(customer.getStates() != null) {
			pdStates.loadInfo(customer.getStates());
		}
		if(customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if(customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}

		// Invoice type 1 is chosen when the run has a cut-off date and 4 when it does not. The
		// rent, activity grouping and end-date rules elsewhere branch on this value.
		parameters.setInvoiceType(param.getCutOffDate() != null ? 1
				: 4);

		write_Message(new StringBuilder()
                        .append("Process customer: ")
                        .append(customer.getNumber())
                        .toString());
		// The split messages depend on pwbCustomers: split value 2 reports a cost center split and
		// 4 a cost center group split. The activity split message is written whenever the customer
		// splits per activity.
		if ((customer.getSplitInvoices() == 2) && param.isPwbCustomers()) {
			write_Message(", invoice will be splitted on cost center");
		} else if ((customer.getSplitInvoices() == 4) && param.isPwbCustomers()) {
			write_Message(", invoice will be splitted on cost center group");
		}
		if (customer.isSplitInvoicesPerActivity()) {
			write_Message(", invoice will be splitted on activity");
		}

		if(hasModule("INVOICECURRENCY"))
			pdCurrency.load(customer.getCurrency());

		// A failure while running the garbage collector is only logged, and validation continues.
		try {
			if (invoiceEntities.isRunGarbageCollector())
				ABSUtil.runGC();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		if(hasModule("INVOICECURRENCY")){
			// With the INVOICECURRENCY module, a customer whose currency differs from the plant
			// currency of the current business unit needs an exchange rate for the invoice date.
			// If none exists, the customer is logged, counted and rejected.
			Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
			if(!plantCountryCurrency.equals(customer.getCurrency())){
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer.getCurrency().getID(), plantCountryCurrency.getID(), invoiceDate);
				if(exchangeRateValues.isEmpty()){
					
                                        parentInvoiceGenerator
					.writeErrorLOG("No exchangeRate for plantCountryCurrency");							
					addToLog(
                                                parentInvoiceGenerator
							.logNotInvoicedCustomers,
							new StringBuilder()
                                                        .append(customer.getNumber())
                                                        .append(LOG_SEPARATOR)
                                                        .append(customer.getName())
                                                        .append(LOG_SEPARATOR)
                                                        .append(pdCustomer.getLastInvoiceDate(customer.getID()))
                                                        .append(LOG_SEPARATOR)
                                                        .append("No exchangeRate for currency")
                                                        .toString(),
							3);
                                        parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
					return false;
				}
			}
			// The same rule applies when the customer has an invoice currency that differs from
			// its own currency. The rate is looked up from the customer currency to the invoice
			// currency.
			if ((customer.getInvoiceCurrency() != null) && !(customer.getInvoiceCurrency().equals(customer.getCurrency()))) {
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer.getCurrency().getID(), customer.getInvoiceCurrency().getID(), invoiceDate);
				if(exchangeRateValues.isEmpty()){
					
					parentInvoiceGenerator
							.writeErrorLOG(new StringBuilder()
                                                                .append("No exchangeRate for currency : ")
                                                                .append(customer.getInvoiceCurrency().getCode())
                                                                .toString());
					addToLog(
                                                parentInvoiceGenerator
							.logNotInvoicedCustomers,
							new StringBuilder()
                                                        .append(customer.getNumber())
                                                        .append(LOG_SEPARATOR)
                                                        .append(customer.getName())
                                                        .append(LOG_SEPARATOR)
                                                        .append(pdCustomer.getLastInvoiceDate(customer.getID()))
                                                        .append(LOG_SEPARATOR)
                                                        .append("No exchangeRate for currency")
                                                        .toString(),
							3);
                                        parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
					return false;
				}
			}
		}
		// A customer with any split setting, processed as a PWB customer, whose budget flag is
		// set, is not invoiced. Only a process log line is written, with no not-invoiced entry.
		if ((customer.getSplitInvoices() != 0) && param.isPwbCustomers() && customer.isCustomerBudgetDef()) {
			write_processLOG(new StringBuilder()
                                .append("Customer is splitted on cost center and it has at least 1 active customer budget defined. ")
                                .append(res.getString("msgNoInvGen"))
                                .toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns the data set behind one CustomerCollection name. Most queries use the period from
	 * invoiceHeader when it exists, otherwise the one from invoiceEntities. invoiceBuId is −1 when
	 * the BU check is off, and the activity filter is null unless the customer is invoiced per
	 * activity. Cases that read invoiceHeader directly need the header to be built already.
	 */
	@Override
	protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
		Customer customer = getParam().getCustomer();
		// collect may run before validation has bound param, so it binds param itself in that
		// case.
		if(param == null)
			param = (InvoiceParametersForPeriodicalInvoiceDTO)globalParam;

		Date invoiceDate = param.getInvoiceDate();
		boolean checkInvoicedBU = getSettingOrModule()
				.isCheckInvoicedBU();
		int settingEmblemsOnSalesNote = getSettingOrModule()
				.getSettingEmblemsOnSalesNote();
		boolean hasInvoicePerActivity = getSettingOrModule()
				.hasModule("INVOICEPERACTIVITY");
		long invoiceBuId = checkInvoicedBU ? param.getInvoiceBU().getID() : -1;
		ArrayList<CustomerActivities> custActivities = (hasModule("INVOICEPERACTIVITY") && customer
				.isSplitInvoicesPerActivity()) ? getInvoiceEntities()
				.getCustomerActivities() : null;
		int lossForPoolMethod = getSettingOrModule().getLossForPoolMethod();
		
		// Once a header exists its own period wins, so collections requested after header creation
		// follow the header even if invoiceEntities changes.
		Date startDate = invoiceHeader != null ? invoiceHeader.getStartDate() 
														: invoiceEntities.getStartDate();
		Date endDate =  invoiceHeader != null ? invoiceHeader.getEndDate() 
												: invoiceEntities.getEndDate();
		
		// Without helper dates the week window runs from the start date to the day before it,
		// which is empty. Without a header both bounds are null.
		Date fromDateStartWeek = invoiceHeader != null ? startDate : null;
		Date toDateEndWeek = invoiceHeader != null ?  ABSUtil.getDatePlusDays(startDate, -1) : null;
		
		ArrayList helperDates = getInvoiceEntities().getHelperDates();
		// Helper dates are end-of-week dates from setHelperDatesAndVisitDates. The window begins
		// six days before the first one, so it covers that whole seven-day week, and it ends at
		// the last one. Example: helper dates D1…Dn give the window D1−6 … Dn.
		if (helperDates != null && !helperDates.isEmpty()) {
			fromDateStartWeek = ABSUtil.getDatePlusDays((Date)helperDates.get(0), -6);
			toDateEndWeek = (Date)helperDates.get(helperDates.size()-1);
		}
		Date toDateEndWeekMaxItem = toDateEndWeek;
		
		// With the BDE module and no in-advance period, the max-item window is stretched to the
		// header end date. This happens when the end date falls on or after the ABS day converted
		// from Java day value 5.
		if(getSettingOrModule().hasModule("BDE") && invoiceHeader != null && invoiceHeader.getNextPeriodStartDate() == null){
			if(ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5))
				toDateEndWeekMaxItem  = invoiceHeader.getEndDate();
		}
		
		int clientInvoicedBasedOn = getSettingOrModule().getIntSystemSetting("CLIENTINVOICEDBASEDON");
		boolean usePrevSQ = false;
		
		// Either module switches the client delivery note and note line queries to their
		// capped-client versions.
		boolean customerIsCappedClientInvoice = hasModule("CAPPEDCLIENTINVOICES") || hasModule("CLIENTCEILINGAMOUNT");
		
		switch (name) {
		// Weighing tickets come from the utility bean. CLEANTICKET passes false and SOILTICKET
		// passes true for the same flag.
		case CLEANTICKET:
				return utilityBean.findWeighingTicketsToInvoice(this, customer,
						invoiceHeader.getInvoiceType(), false, startDate,
						endDate, param.getInvoiceBU(), param.isTgForecastGen(), custActivities);
		case CDNFORPRINTQUEUELABEL://collect only ClientDeliveryNotes(informations needed) for printQueue records(labels),
										// then collect only printQueue lines that relate to these ClientDeliveryNotes
				if(customerIsCappedClientInvoice)
					return pdClientDeliveryNote
							.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), -1L, startDate, endDate, false, true);
				else
				return pdClientDeliveryNote
							.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), -1L, startDate, endDate, -1, false, true,
									clientInvoicedBasedOn);
		// Client delivery notes are queried for the period, with the forecast flag passed through.
		// The non-capped query also receives the CLIENTINVOICEDBASEDON setting.
		case CLIENTDELIVERYNOTE:
				if(customerIsCappedClientInvoice)
					return pdClientDeliveryNote
							.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), -1L, startDate, endDate, param.isTgForecastGen(), false);
				else
				return pdClientDeliveryNote
						.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), -1L, startDate, endDate, 0, param.isTgForecastGen(), false,
								clientInvoicedBasedOn);
		case CLIENTDELIVERYNOTELINES:				
			if(customerIsCappedClientInvoice)
				return pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(invoiceBuId,
					customer.getID(), -1, startDate, endDate, param.isTgForecastGen(),
					clientInvoicedBasedOn);
			else
				return pdClientDeliveryNoteLine.getNotInvoicedLines(invoiceBuId,
					customer.getID(), -1, startDate, endDate, param.isTgForecastGen(),
					clientInvoicedBasedOn);
		// Special charge lines are read only for the notes collected by
		// fillCDNForCustomerSpecialCharge. An empty list at that point means no notes to look up.
		case CLIENTDELNOTESPCHARGE:				
			return pdClientDeliveryNoteSpecCharge.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, cDelNotesForCustomerSpCharges, param.isTgForecastGen(), 0);
		// All-clients runs pass −1 for both client number bounds. The capped flag is true only
		// when the customer has residential settings with getCappedClientInvoice() equal to 1.
		case CLIENTS://search clients
				return pdClient.getClientsToInvoice(customer.getID(), param.isAllClients()? -1 : param.getMinClientNo(), param.isAllClients()? -1 : param.getMaxClientNo(), customer.getCustomerResidentialSettings() != null ? customer.getCustomerResidentialSettings().getCappedClientInvoice() == 1 : false);
		case COSTCENTERS:
			return pdCostCenter.getInfoCollection(customer.getID());
		case COSTCENTERGROUPS:
			return pdCostCenterGroup.getInfoCollection(customer.getID());
		// Delivery notes are found first. The PLPC collection is then copied into a new list, and
		// prepareDeliveryNoteLines is called with the PLPC lines and the notes before the notes
		// are returned.
		case DELIVERYNOTE: {
			ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<>();
			ArrayList<PackingNote> deliveryNotes = null;
			CustomerInvoice_UtillityBean utility = Main.getBean(CustomerInvoice_UtillityBean.class);
			deliveryNotes = utility.findDeliveryNotesToInvoice(this,
					invoiceHeader, custActivities);
			plpcLines.addAll((Collection<? extends ProductListPerCustomer>) getInitialCollection(CustomerCollection.PLPC));
			utility.prepareDeliveryNoteLines(this, plpcLines,
					deliveryNotes, true);
				return deliveryNotes;
			}
		// Active distribution points of the header's customer are loaded and sorted with
		// ComparatorDistributionPoint before they are returned.
		case DISTRIBUTIONPOINT: {
			ArrayList distributionPoints = null;
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
			Collections.sort(distributionPoints, new ComparatorDistributionPoint());
			return distributionPoints;
		}
		case EMBLEMHISTORY:
			return pdEmblemHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate,
					endDate, custActivities);
		case FINANCECHARGES:
			return pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);
		case ISSUEHISTORY:
			return pdIssueHistory
					.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU()
                                            : null, customer, startDate, endDate,
							custActivities, hasModule("EXPORTPROTEUS"));
		case MISCLINES:
			return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(),
					0, 	invoiceBuId, startDate, endDate);
		// Product list entries for loss charges up to the end date, in the plant language, sorted
		// with ComparatorPLPC.
		case OLD_PLPC: {
			ArrayList plpcLines = null;
			plpcLines = pdProductListPerCustomer
					.getPLPCForLossChargesToInvoice(customer, endDate,
							getInvoiceEntities().getPlantLanguage().getID(),
							custActivities);
			Collections.sort(plpcLines, new ComparatorPLPC());
			return plpcLines;
		}
		case OLD_WEARERINV:
			return pdWearerInventory
					.getOldWearerInvOrWithReplacedItemsToInvoice(customer
							.getID(), endDate, getSettingOrModule()
							.getWeeksWarnLossCharge(), custActivities);
		// There are three queries. Per-activity customers use the period plus the activity filter.
		// Frequency id 5 uses only the invoice date. All others use the start date up to the end
		// date stored in invoiceEntities. When the run has an in-advance period, the upper bound
		// becomes its end date. The result is always sorted with ComparatorPLPC.
		case PLPC: {
			ArrayList plpcLines = null;
			if (hasModule("INVOICEPERACTIVITY") && customer.isSplitInvoicesPerActivity())
				plpcLines = pdProductListPerCustomer
							.getPLPCToInvoice(customer, startDate, param.getFromDateInAdvance() != null? param.getToDateInAdvance(): endDate,
									invoiceEntities.getPlantLanguage().getID(), invoiceBuId, false, custActivities,
									endDate, false);
			else if (param.getInvoiceFrequency() != null && param.getInvoiceFrequency().getID() == 5L)
				plpcLines = pdProductListPerCustomer
					.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
			else
				plpcLines = pdProductListPerCustomer
					.getPLPCToInvoice(customer, startDate,
							param.getFromDateInAdvance() != null? param.getToDateInAdvance(): invoiceEntities.getEndDate(),
							invoiceEntities.getPlantLanguage().getID(), invoiceBuId);
			Collections.sort(plpcLines, new ComparatorPLPC());
			return plpcLines;
		}
		case PRINTLABELS:
			return pdPrintQueue.getLinesToInvoice(
					checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate);
		case PRINTRESIDENTIALLABELS: {//do not collect Printqueue records(labels) by date; 
										// collect the collected ClientDeliveryNotes(headers) and get the related  PrintQueue (labels)
				ArrayList cdnForPrintQueResLabel = (ArrayList<ClientDeliveryNote>) getInitialCollection(CustomerCollection.CDNFORPRINTQUEUELABEL);
				// Without any notes for label printing there is nothing to read from the
				// residential print queue, and null is returned.
				if(cdnForPrintQueResLabel == null) return null;
				
				ArrayList cDelNotesForLabels = getCDNForLabels(customerIsCappedClientInvoice,
						cdnForPrintQueResLabel);
				return pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, cDelNotesForLabels, param.isTgForecastGen());
			}
		// Remaining value lines take charge types 1, 4 and 3 from the out-of-circulation history.
		// Restocking lines read the same history with type 2.
		case REMAINING_VALUE:
                {
                    ArrayList<Integer> allowedChargeTypes = new ArrayList<>();
                    allowedChargeTypes.add(Integer.valueOf(1));
                    allowedChargeTypes.add(Integer.valueOf(4));
                    allowedChargeTypes.add(Integer.valueOf(3));
                    return pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null,
                                    customer, startDate, endDate, allowedChargeTypes, custActivities);
                }
		// Repair lines use the header's business unit for the BU check, while most other cases use
		// the run's business unit.
		case REPAIRLINES:
			return pdRepairHistory.getLinesToInvoice(checkInvoicedBU? invoiceHeader.getInvoiceBusinessUnit() : null, customer, startDate, endDate, custActivities);
		case RESTOCKINGLINES:
			return pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null,
					customer, startDate, endDate, 2, custActivities);
		// Both names share one query. With the TRADE module, lines come from the sales order
		// query; otherwise they come from the sales credit note query. The emblem flag is true
		// when the emblem setting equals 1.
		case SALES_CREDIT_NOTELINES:
		case WORKORDERSFORSALES:
			if (getSettingOrModule().hasModule("TRADE"))
				return pdWorkOrderLine
						.getLinesToInvoiceForSalesOrder(
								checkInvoicedBU ? param.getInvoiceBU() : null, customer,
								-1, settingEmblemsOnSalesNote == 1, custActivities,
								startDate, endDate);
			else
				return pdWorkOrderLine
						.getLinesToInvoiceForSalesCreditNotes(
								checkInvoicedBU ? param.getInvoiceBU() : null, customer,
								startDate, endDate, param.isTgForecastGen(), custActivities, settingEmblemsOnSalesNote == 1);
		// Sales history lines are sorted with ComparatorSalesHistoryLines before they are
		// returned.
		case SALESHISTORYLINES: {
			ArrayList<GarmentSalesHistory> salesHistoryLines = pdGarmentSalesHistory
					.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer,
							startDate, endDate, param.isTgForecastGen(), custActivities);
			Collections.sort(salesHistoryLines,
					new ComparatorSalesHistoryLines());
			return salesHistoryLines;
		}
		case SOILTICKET:				
				return utilityBean.findWeighingTicketsToInvoice(this, customer,
						invoiceHeader.getInvoiceType(), true, startDate,
						endDate, param.getInvoiceBU(), param.isTgForecastGen(), custActivities);
		// Items in circulation are read for the week window. With direct invoicing of all services
		// and no in-advance end date, the header end date is compared with today. If it lies after
		// today by more than one week end, only a debug message is written. If it lies after today
		// by exactly one week end, the previous weeks are added as well.
		case SQITEMS:
		case SQITEMSFOREMBLEM:
		case SQITEMSOTHERS:
				ArrayList sqSubTypesRegularOrCombined = 
				getParam().getiLR_InvoiceEntities().getSqSubTypesRegularOrCombined();
				ArrayList<DTOSQItemsInCirculation> sqItemLines = pdSQItemInCirculation
						.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
								checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined, custActivities	);
				Date currentDate = new java.sql.Date(System.currentTimeMillis());
				boolean directInvoiceAllServices = getInvoiceEntities()
						.isDirectInvoiceAllServices();
				boolean isRouteMovedToNextWeek = ABSUtil.getNoWeeksEndsInBetween(currentDate, invoiceHeader.getEndDate()) == 1 && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), currentDate) > 0;
				boolean ismorethan1week = ABSUtil.getNoWeeksEndsInBetween(currentDate, invoiceHeader.getEndDate()) > 1&& ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), currentDate) > 0;
				
				if (invoiceHeader.getNextPeriodEndDate() == null && directInvoiceAllServices) {
					
					if (ismorethan1week ) {
						write_debugMessage(
								1,
								res.getString("msgMoreThan1Week"));
					} 
					else if (isRouteMovedToNextWeek) {
						// also take the status quo of the previous week, booked on the previous week
						ArrayList<DTOSQItemsInCirculation> sqItemLinesPreviousWeek = pdSQItemInCirculation
								.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
										checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, 
												ABSUtil.getDatePlusWeeks(invoiceHeader.getEndDate(), -2), 
												invoiceHeader.getEndDate(), -1, -1, sqSubTypesRegularOrCombined, custActivities);
						
						// The extra lines cover the two weeks up to the header end date. Each is
						// stamped with the week and year of the window end before it is appended,
						// and the flag tells later steps that previous-week items are in use.
						int prevSQWeek = ABSUtil.getWeekNumber(toDateEndWeek);
						int prevSQYear = ABSUtil.getYearNumber(toDateEndWeek);
						sqItemLinesPreviousWeek.stream().forEach(t -> t.getStatusQuoHeader().setWeek(prevSQWeek));
						sqItemLinesPreviousWeek.stream().forEach(t -> t.getStatusQuoHeader().setYear(prevSQYear));
						sqItemLines.addAll(sqItemLinesPreviousWeek);
						invoiceEntities.setUseSQItemFromPreviousWeek(true);
					} 
				}

				return sqItemLines;
		// In-advance items are not limited by date. They use the last status quo year and week
		// held in the line entities, and reference or regular subtypes depending on
		// isUseReferenceSQItems.
		case SQITEMSINADVCANCE:
			
			boolean useReference = getParam().getiLR_InvoiceEntities().isUseReferenceSQItems(this,
					invoiceHeader.getInvoiceBusinessUnit(), startDate, endDate, false, invoiceHeader.getInvoiceFrequency());
			
			return pdSQItemInCirculation
					.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), 
						checkInvoicedBU? invoiceHeader.getInvoiceBusinessUnit().getID():-1, null, null, 
							getParam().getiLR_InvoiceEntities().getLastYearSQItemsInCirculation(), 
							getParam().getiLR_InvoiceEntities().getLastWeekSQItemsInCirculation(), 
							useReference?getParam().getiLR_InvoiceEntities().getSqSubTypesReferenceOrCombined():
								getParam().getiLR_InvoiceEntities().getSqSubTypesRegularOrCombined(), custActivities);
		case SQLEASEITEMSLINES:
			return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(),
					invoiceBuId, startDate, endDate, custActivities);
		// Mats in circulation are read only when line type 1 is defined and the header has a next
		// period start; otherwise null is returned. Per-activity customers add the activity
		// filter, and the window is the same week window as for items.
		case SQMAT:
			
			            ArrayList sqMatInCirculationLines = null;
                                    sqSubTypesRegularOrCombined = 
				getParam().getiLR_InvoiceEntities().getSqSubTypesRegularOrCombined();
				ArrayList sqSubTypesReferenceOrCombined = getParam().getiLR_InvoiceEntities().getSqSubTypesReferenceOrCombined();
				
				if (isInvoiceLineTypeDefined(1)
						&& invoiceHeader.getNextPeriodStartDate() != null) {
					if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {

						sqMatInCirculationLines = pdSQMatInCirculation
						.getLinesToInvoiceForCustomer(
								invoiceHeader.getCustomer().getID(),
								checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, 
								fromDateStartWeek, 
								toDateEndWeek,
								-1, -1,
								sqSubTypesRegularOrCombined, custActivities);
						
					} else {
						sqMatInCirculationLines = pdSQMatInCirculation
								.getLinesToInvoiceForCustomer(
										invoiceHeader.getCustomer().getID(),
										checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, 
												fromDateStartWeek, 
												toDateEndWeek,
												-1, -1,
												sqSubTypesRegularOrCombined);
						
					}
					write_debugMessage(3,
							new StringBuilder()
                                                                .append("SQMatsInCirculationLines: ")
                                                                .append(sqMatInCirculationLines
											.size()).append(
											" lines found, start date: ").append(
									fromDateStartWeek).append(" to date ")
									.append(toDateEndWeek).toString());
				}
				return sqMatInCirculationLines;		
		// In-advance mats have the same preconditions as SQMAT. They are read without a date
		// window, using the last status quo year and week for mats, and reference or regular
		// subtypes as isUseReferenceSQItems decides.
		case SQMATINADVANCE:			
				boolean useReferenceSQMats = getParam().getiLR_InvoiceEntities().isUseReferenceSQItems(this,
						invoiceHeader.getInvoiceBusinessUnit(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), usePrevSQ, invoiceHeader.getInvoiceFrequency());
		
				int lastYearSQMats = getParam().getiLR_InvoiceEntities().getLastYearSQMats();
				int lastWeekSQMats = getParam().getiLR_InvoiceEntities().getLastWeekSQMats();
				ArrayList sqMatInCirculationLinesForAdvance = null;
				sqSubTypesRegularOrCombined = 
				getParam().getiLR_InvoiceEntities().getSqSubTypesRegularOrCombined();
				sqSubTypesReferenceOrCombined = getParam().getiLR_InvoiceEntities().getSqSubTypesReferenceOrCombined();
				if (isInvoiceLineTypeDefined(1)
						&& invoiceHeader.getNextPeriodStartDate() != null) {
					if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
						sqMatInCirculationLinesForAdvance =pdSQMatInCirculation.getLinesToInvoiceForCustomer(
								invoiceHeader.getCustomer().getID(), 
								checkInvoicedBU ?  invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, null, lastYearSQMats, lastWeekSQMats, useReferenceSQMats?sqSubTypesReferenceOrCombined:sqSubTypesRegularOrCombined, custActivities);
						
					}else{
						sqMatInCirculationLinesForAdvance =pdSQMatInCirculation.getLinesToInvoiceForCustomer(
								invoiceHeader.getCustomer().getID(), 
								checkInvoicedBU ?  invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, null, lastYearSQMats, lastWeekSQMats, useReferenceSQMats?sqSubTypesReferenceOrCombined:sqSubTypesRegularOrCombined);

					}
					write_debugMessage(
							3,
							new StringBuilder()
                                                                .append("SQMatsInCirculationLinesInAdvance: ")
                                                                .append(sqMatInCirculationLinesForAdvance
										.size()).append(" lines found, start date: ").append(
								fromDateStartWeek).append(" to date ").append(
								toDateEndWeek).toString());
				}
				return sqMatInCirculationLinesForAdvance;	
		// Max items are read only with the BDE or RENTBASEDONMAX module and line type 1. Their
		// window ends at the possibly stretched max-item end date; otherwise null is returned.
		case SQMAX:				
				ArrayList<SQMaxItemInCirculation> sqMaxItemLines = null;				
				if ((getSettingOrModule().hasModule("BDE") ||
						getSettingOrModule().hasModule("RENTBASEDONMAX"))
						&& isInvoiceLineTypeDefined(1)) {
					sqMaxItemLines = pdSQMaxItemInCirculation
							.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
									checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
											fromDateStartWeek, toDateEndWeekMaxItem, custActivities);
					write_debugMessage(3,
							new StringBuilder()
                                                                .append("SQMaxItemInCirculationLines: ")
                                                                .append(sqMaxItemLines.size()).append(" lines found, start date: ").append(
											fromDateStartWeek).append(" to date ")
									.append(toDateEndWeekMaxItem).toString());
				}				
				return sqMaxItemLines;	
		// Sets are read for the week window, with the activity filter for per-activity customers.
		// When usePrevSQ is set and nothing is found, a query without any window follows;
		// otherwise the count is logged.
		case SQSETS:				
				ArrayList sqSetLines;
				useReference  = getParam().getiLR_InvoiceEntities().isUseReferenceSQItems(this,
						invoiceHeader.getInvoiceBusinessUnit(), startDate, endDate, false, invoiceHeader.getInvoiceFrequency());
				if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {	
						sqSetLines = pdSQSetInCirculation
								.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
										 checkInvoicedBU? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek, custActivities);
				
				}else{
						sqSetLines = pdSQSetInCirculation
								.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
										 checkInvoicedBU? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek);
							
				}

				if (usePrevSQ && (sqSetLines == null || sqSetLines.size() == 0)) {
					sqSetLines = pdSQSetInCirculation
							.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
									 checkInvoicedBU? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, null, null);
				} else
					write_debugMessage(3,
							new StringBuilder()
                                                                .append("SQSetInCirculation: ")
                                                                .append(sqSetLines.size()).append(" lines found, start date: ").append(
                                                                                fromDateStartWeek).append(" to date ")
									.append(toDateEndWeek).toString());	
				return sqSetLines;	
		case SQSTOCKCHARGE:
			return pdSQStockCharge.getLinesToInvoiceForCustomer(
					customer.getID(), invoiceBuId, startDate, endDate,
					custActivities);
		// Wearer lines use the week window derived from the helper dates rather than the plain
		// start and end dates.
		case SQWEARERS:
			return pdSQWearer.getLinesToInvoiceForCustomer(invoiceHeader
					.getCustomer().getID(), invoiceBuId, fromDateStartWeek, toDateEndWeek);
		case WEIGHINGCATEGORYPERCUSTOMER: {
			return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer,
					startDate, endDate, custActivities);
		}
		// Wearer inventories with credits are read for the whole customer and are not limited to
		// the period. The credit-loss pass depends on this collection.
		case WERERINVENTORY_CREDITS:
			return pdWearerInventory
					.getAllWearerInventoriesWithCredits(customer.getID());
		case WEARERINV_INACTIVE_PLPC:
			return pdWearerInventory
					.getWearerInvToInvoice(customer.getID(),
							endDate, true, custActivities, true);
		// The first of the two pool requests fills the shared cache for the period and the pool
		// loss method setting. Both requests then read their list from the same map, under the
		// keys 38 and 37. An empty cached map is fetched again.
		case UICREDITFORPOOL:
			if(uiLossCreditForPool == null || uiLossCreditForPool.isEmpty())
				uiLossCreditForPool = pdUniqueItemLoss.getUniqueItemLossToInvoice(invoiceHeader.getCustomer().getID(), startDate, endDate, lossForPoolMethod);
			return uiLossCreditForPool != null ? (Collection)uiLossCreditForPool.get(Integer.valueOf(38)) : null;
		case UILOSSFORPOOL:
			if(uiLossCreditForPool == null|| uiLossCreditForPool.isEmpty())
				uiLossCreditForPool = pdUniqueItemLoss.getUniqueItemLossToInvoice(invoiceHeader.getCustomer().getID(), startDate, endDate, lossForPoolMethod);
			return uiLossCreditForPool != null ? (Collection)uiLossCreditForPool.get(Integer.valueOf(37)) : null;
		// Budgets are read as valid at the period end date.
		case BUDGETS:
			return pdCustomerBudgetDefinition.getCustomerBudgetForInvoice(invoiceHeader.getCustomer().getID(), endDate);			
		// Any name without a case fails loudly, so a new collection name needs its own case here.
		default:
			throw new IllegalArgumentException(new StringBuilder()
                                .append("Collection ").append(name)
                                .append(" not implemented!!! Check ")
                                .append(getClass().getName())
                                .append(".collect method")
                                .toString());
		}
	}
	/**
	 * Chooses the delivery notes whose labels are billed. Capped-client customers keep every note,
	 * with duplicates removed. For other customers a note is kept only when its client's invoice
	 * category has invoiceLabels equal to 0. Example: A (labels 0), B (labels 1), A again gives
	 * [A].
	 */
	private ArrayList getCDNForLabels(boolean customerIsCappedClientInvoice,
			ArrayList cdnForPrintQueResLabel) {
		ArrayList cDelNotesForLabels = new ArrayList();
		for (Iterator it = cdnForPrintQueResLabel.iterator(); it.hasNext();) {
			ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
			if(customerIsCappedClientInvoice && !cDelNotesForLabels.contains(cdn)){
				cDelNotesForLabels.add(cdn);
			}else
			if(!cDelNotesForLabels.contains(cdn))
				if(cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() == 0){
					cDelNotesForLabels.add(cdn);
				}
		}
		return cDelNotesForLabels;
	}
	
	/**
	 * Adds to cDelNotesForCustomerSpecialCharge the notes of the given lines first and then the
	 * given headers. Notes of clients whose invoice category has invoiceTo equal to 1 are left
	 * out, and duplicates are skipped by contains. Successive calls add to the same list.
	 */
	public void fillCDNForCustomerSpecialCharge(ArrayList<ClientDeliveryNote> cdnHeaders, ArrayList<ClientDeliveryNoteLine> cdnLines){
		for(ClientDeliveryNoteLine cdnl : cdnLines){
			if(cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 1 &&
					!cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote()))
			cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
		}
		for(ClientDeliveryNote cdn : cdnHeaders){
			if(cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 1 &&
					!cDelNotesForCustomerSpCharges.contains(cdn))
			cDelNotesForCustomerSpCharges.add(cdn);
		}
	}
	
	@Override
	protected void updateProcessedCustomerCollection(
			InvoiceHeader invoiceHeader,
			ProcessedCustomerCollections processedInvoiceEntities)
			throws ServerArchipelException {
		// nothing to do
	}

	
	/**
	 * Decides whether the customer can be invoiced for the run's cut-off and works out the period.
	 * It checks existing in-advance, duplicate, not-finalized and credited invoices, and the
	 * activity cut-off dates. Any failed check returns false, usually after a log entry, and
	 * invoiceCustomer records whether the customer stays invoiceable.
	 */
	private boolean setRelatedDates(Customer customer,ArrayList custActivities,ArrayList customerActivities)throws ServerArchipelException {
		Date cutOffDate = param.getCutOffDate();
		Date startDate = null;
		Date endDate = null;
		boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();
		boolean hasInvoicePerActivity = false;			
		// The assignment inside the condition stores the module flag in hasInvoicePerActivity.
		// isInvoicedPerActivity is true only when the customer also splits per activity.
		boolean isInvoicedPerActivity =(hasInvoicePerActivity = (hasModule("INVOICEPERACTIVITY"))) && customer.isSplitInvoicesPerActivity();
		boolean invoiceCustomer = true;
		
	try {
			write_Message(new StringBuilder()
                                .append("Process Activities for customer : ")
                                .append(customer.getNumber())
                                .toString());

			
			// When no activities are passed in, all activities of the customer invoiced by the
			// run's business unit are loaded.
			if (custActivities == null || custActivities.isEmpty()) {
				custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), param.getInvoiceBU().getID(), null, -1, -1);
			}
			// These lookups find an existing invoice for the in-advance period and the previous
			// generated invoice. Both are limited to the activities only for per-activity
			// customers.
			InvoiceHeader invoiceHeaderInAdvance = pdInvoiceHeader.getGeneratedInvoiceInAdvance(
								customer.getID(),
								checkInvoicedBU ? param.getInvoiceBU().getID() : -1,
								param.getFromDateInAdvance(), param.getToDateInAdvance(),
								isInvoicedPerActivity ? custActivities : null);
			InvoiceHeader previousIH = pdInvoiceHeader
							.getPreviousGeneratedInvoice(customer
									.getID(), -1, null, false,
									checkInvoicedBU ? param.getInvoiceBU().getID() : -1,
									isInvoicedPerActivity ? custActivities : null, true);
			if(previousIH != null && ABSUtil.compareSQLDates(previousIH.getNextPeriodEndDate(), startDate) < 0)
				previousIH = null;
			// The previous invoice, or null, is kept in invoiceEntities for later steps.
			invoiceEntities.setPreviousIH(previousIH);
																																																																																																																																																																																																					
			// This blocks a second in-advance invoice. The block applies when an existing
			// in-advance invoice has both next period dates, the CORRECTIONSINVOICESINADVANCE
			// module is off, and the new in-advance start is on or before the existing next period
			// end. Example: an existing invoice that runs to day X blocks any run starting at X or
			// earlier.
			if (param.getFromDateInAdvance() != null
					&& invoiceHeaderInAdvance != null
					&& invoiceHeaderInAdvance.getNextPeriodStartDate() != null && invoiceHeaderInAdvance.getNextPeriodEndDate() != null
					&& !hasModule("CORRECTIONSINVOICESINADVANCE")
					&& ABSUtil.compareSQLDates(param.getFromDateInAdvance(),
							invoiceHeaderInAdvance.getNextPeriodEndDate()) <= 0) {
				// The message reads previousIH when the previous invoice lookup returned a
				// header, otherwise invoiceHeaderInAdvance.
				write_processLOG(new StringBuilder()
										.append(res.getString("msgNoInvGen"))
										.append(" ")
										.append(customer.getNumber())
										.append(",")
										.append(res
												.getString("msgRentInAdvStillB"))
										.append(" ")
										.append(previousIH != null ? previousIH.getNextPeriodEndDate() : invoiceHeaderInAdvance.getNextPeriodEndDate()).toString());
				invoiceCustomer = false;
					// PWB client runs continue with invoiceCustomer false. Per-activity setups
					// return false without a log entry, and all others are logged, counted and
					// rejected.
					if(!param.isPwbClients()){
						if(hasInvoicePerActivity)
							return false;
												addToLog(
												parentInvoiceGenerator.logNotInvoicedCustomers,
												new StringBuilder()
                                                                                                .append(customer.getNumber())
                                                                                                .append(LOG_SEPARATOR)
                                                                                                .append(customer.getName())
                                                                                                .append(LOG_SEPARATOR)
                                                                                                .append(pdCustomer
												.getLastInvoiceDate(customer
														.getID()))
												.append(LOG_SEPARATOR)
												.append(res
														.getString("msgRentInAdvStillB"))
												.append(" ")
												.append(
														(previousIH != null ? previousIH
																.getNextPeriodEndDate() : invoiceHeaderInAdvance.getNextPeriodEndDate()))
												.toString(),
												3);
                                                parentInvoiceGenerator
												.incrementNoOfNotInvoicedCustomers();

										return false;
							}
						}
 
			boolean defaultBUisProcessBU = false;

			if (custActivities != null) {
				Iterator it = custActivities.iterator();
				String activitiesCode = "";
				Date activityCutOffDate  = null;
				while (it.hasNext()) {
					CustomerActivities custActivity = (CustomerActivities) it
							.next();
					write_Message(new StringBuilder().append(
							"Activities are separated on invoices : ").append(
							custActivity.isSeparateInvoice()).toString());
					write_Message(new StringBuilder().append(
							"Customer is split by reference : ").append(
							customer.getSplitInvoices() == 5).toString());

					// An activity already invoiced up to or past the run's cut-off is handled
					// here. Correction invoices need the activity cut-off to be strictly later.
					// There are three outcomes: the in-advance corrections path, collecting
					// activity codes for per-activity customers, or rejecting the customer. The
					// rejection is skipped for runs that move from in advance to in arrear.
					if (custActivity.getCutOffDate() != null
							&& (param.isCalledFromCreateCorrectionInvoice() ? 
									ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) > 0 :
										ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
						// Applies only with the corrections module, when there is no in-advance
						// invoice or it has no next period start, and when the run is in advance.
						// The period then starts the day after the activity cut-off and the
						// arrears period is skipped.
						if (hasModule("CORRECTIONSINVOICESINADVANCE")
							&& (invoiceHeaderInAdvance != null && (invoiceHeaderInAdvance.getNextPeriodStartDate() == null ) || invoiceHeaderInAdvance == null)
							&& param.getFromDateInAdvance() != null) {
							cutOffDate = ABSUtil.getDatePlusDays(custActivity.getCutOffDate(), 1);
							startDate = cutOffDate;
							invoiceEntities.setDoNotProcessInArrearPeriod(true);
						} else if (!param.isGenerateRevenueInvoices() && isInvoicedPerActivity && param.getFromDateInAdvance() == null) {
							
							// Per-activity customers in arrears runs that are not revenue runs
							// collect the codes of every such activity. The first cut-off found is
							// kept for the message after the loop.
							if (custActivity.getCutOffDate() != null && ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0) {
								activitiesCode += (activitiesCode.equals("") ? "" : ", ") + custActivity.getActivity().getCode();
								if (activityCutOffDate == null)
									activityCutOffDate = custActivity.getCutOffDate();
							}			
						} else if ((!hasInvoicePerActivity || ABSUtil.compareSQLDates(custActivity
								.getCutOffDate(), cutOffDate) != 0 || param.getFromDateInAdvance() == null) && !param.isFromInAdvanceToInArrear()) {
							write_processLOG(new StringBuilder()
                                                        .append(res.getString("msgCustomerInvTill"))
                                                        .append(" ")
                                                        .append(custActivity
									.getCutOffDate())
									.append("; ")
									.append(res
											.getString("msgNoInvGen"))
									.toString());
						
							addToLog(
                                                parentInvoiceGenerator
								.logNotInvoicedCustomers,
                                                new StringBuilder()
                                                        .append(customer.getNumber())
                                                        .append(LOG_SEPARATOR)
                                                        .append(customer.getName())
                                                        .append(LOG_SEPARATOR)
                                                        .append(pdCustomer
								.getLastInvoiceDate(customer.getID()))
								.append(LOG_SEPARATOR)
								.append(res
										.getString("msgCustomerInvTill"))
								.append(" ")
								.append(
										custActivity
												.getCutOffDate())
								.toString(),
                                                3);
						
                                                parentInvoiceGenerator
								.incrementNoOfNotInvoicedCustomers();
						
							return false;
						}
					}
					// Each activity keeps a list of processing business units in invoiceEntities.
					// An activity seen twice gets both units appended to the same list.
					ArrayList allProcessingBU = null;		
					if (!invoiceEntities.getAllProcessingBUPerActivity()
							.containsKey(custActivity.getActivity())) {
						allProcessingBU = new ArrayList();
					} else {
						allProcessingBU = (ArrayList) invoiceEntities
								.getAllProcessingBUPerActivity()
								.get(custActivity.getActivity());
					}
	
					allProcessingBU
							.add(custActivity.getProcessBusinessUnit());


					if (!defaultBUisProcessBU  
							&& custActivity.getProcessBusinessUnit().getID() == customer.getDefaultBU().getID())
							defaultBUisProcessBU = true;
					
					invoiceEntities.getAllProcessingBUPerActivity()
							.put(custActivity.getActivity(),
									allProcessingBU);
				}
				// When any activity is already invoiced past the cut-off, the codes are reported
				// in one process message and the customer is skipped without a not-invoiced entry.
				if (!activitiesCode.equals("")) {
					write_processLOG(new StringBuilder()
							.append(res.getString("msgActivitiesInvoicedTill1"))
							.append(" ").append(activitiesCode).append(" ")
							.append(res.getString("msgActivitiesInvoicedTill2"))
							.append(" ").append(customer.getNumber()).append(" ")
							.append(res.getString("msgActivitiesInvoicedTill3"))
							.append(" ").append(activityCutOffDate).append(" ")
							.append(res.getString("msgActivitiesInvoicedTill4"))
							.toString());
					return false;
				}
			}

				// Unless the corrections path fixed it, the start date is the day after the
				// earliest invoiced-till date of the activities. Example: earliest date D gives
				// start D+1. Correction invoices start on D itself when the run cut-off equals D.
				if(startDate == null){
					
					Date minDate = utilityBean.calculateMinInvoicedTillDate(custActivities);
					// Without any invoiced-till date the customer's active date is used. However,
					// an activity without a cut-off date stops the customer with an error, and the
					// not-invoiced entry is written only without the per-activity module.
					if(minDate == null){
						startDate = customer.getDateActive();
						if(custActivities != null){
							for(Iterator it = custActivities.iterator(); it.hasNext();){
								CustomerActivities custActivity = (CustomerActivities)it.next();
								if(custActivity.getCutOffDate() == null){
									this.writeErrorLOG(res.getString("Customer")
											+ " " + customer.getNumber() + ":" + " " + res.getString("msgActivity") + " " + custActivity.getActivity().getCode() + " "
                                                                                        + res.getString("msgNoCutOffDate"));
									if(!hasInvoicePerActivity){
										
										addToLog(
                                                                                        parentInvoiceGenerator
												.logNotInvoicedCustomers,
												new StringBuilder()
                                                                                                .append(customer.getNumber())
                                                                                                .append(LOG_SEPARATOR)
                                                                                                .append(customer.getName())
                                                                                                .append(LOG_SEPARATOR)
                                                                                                .append(pdCustomer
												.getLastInvoiceDate(customer.getID()))
												.append(LOG_SEPARATOR)
												.append("No cut off date defined")
												.toString(),
                                                                                        3);
										
                                                                                parentInvoiceGenerator
												.incrementNoOfNotInvoicedCustomers();
									}
									return false;
								}
							}
						}
					}else{
						
						write_debugMessage(1, 
								new StringBuilder()
                                                                .append(res.getString("Customer"))
										.append(" ").append(customer.getNumber()).append(":")
										.append(" ")
										.append("Min Invoiced Till Date from Customer Activities")
										.append(minDate).toString());

						
						if(param.isCalledFromCreateCorrectionInvoice())
                                                    startDate = (ABSUtil.compareSQLDates(cutOffDate, minDate) == 0) ? minDate : ABSUtil.getDatePlusDays(minDate, 1);
						else
							startDate = ABSUtil.getDatePlusDays(minDate, 1);
					}
				}

				// Inactive customers end at their inactive date. This applies when
				// INVOICEINACTIVECUSTOMER is 1 or 2, the invoice type is not 4, and the inactive
				// date lies before the cut-off.
				if ((getSettingOrModule()
						.getIntSystemSetting("INVOICEINACTIVECUSTOMER") == 2 || getSettingOrModule()
						.getIntSystemSetting("INVOICEINACTIVECUSTOMER") == 1)
						&& parameters.getInvoiceType() != 4
						&& ABSUtil.compareSQLDates(customer.getDateInactive(),
								cutOffDate) < 0) {
					endDate = customer.getDateInactive();
				} else {
					// When the arrears period is skipped, the end is the day before the moved
					// cut-off. For in-advance runs without per-activity invoicing, it is the day
					// before the in-advance start.
					if (invoiceEntities.isDoNotProcessInArrearPeriod()) {
						endDate = ABSUtil.getDatePlusDays(cutOffDate, -1);
					} else if (param.getFromDateInAdvance() != null && !getSettingOrModule()
							.isInvoicePerActivity()) {
						
						Date cutOffDateInadvance = ABSUtil.getDatePlusDays(param.getFromDateInAdvance(), -1);
						endDate = ABSUtil.compareSQLDates(cutOffDateInadvance, startDate) < 0 ? startDate: cutOffDateInadvance;
					}
					else{
						// Otherwise the end is the cut-off, but never before the start. Example:
						// start on day 10 and cut-off on day 5 give end day 10, a one-day period.
						endDate = ABSUtil.compareSQLDates(cutOffDate, startDate) < 0 ? startDate : cutOffDate;						
					}
				}

				write_Message(new StringBuilder()
                                        .append(res
						.getString("Invoice_Period_"))
						.append(startDate).append(" / ").append(endDate).toString());

				// For per-activity customers a start after the end means the cut-off lies before
				// the invoiced-till date, and the customer is rejected.
				if (isInvoicedPerActivity
						&& ABSUtil.compareSQLDates(startDate, endDate) > 0) {
					write_processLOG(new StringBuilder()
                                                .append(res.getString("Customer"))
								.append(" ")
								.append(customer.getNumber())
								.append(":")
								.append(" ")
								.append(" is invoiced till ")
								.append(ABSUtil.getDatePlusDays(startDate, -1))
								.append(", but selected cut off date is ")
								.append(endDate)
								.append(": No invoice created! ").toString());
					if(!hasInvoicePerActivity){
						
						addToLog(
                                                        parentInvoiceGenerator
								.logNotInvoicedCustomers,
                                                new StringBuilder()
                                                        .append(customer.getNumber())
                                                        .append(LOG_SEPARATOR)
                                                        .append(customer.getName())
                                                        .append(LOG_SEPARATOR)
                                                        .append(pdCustomer
								.getLastInvoiceDate(customer.getID()))
								.append(LOG_SEPARATOR)
								.append("Wrong cut off date")
								.toString(),
                                                3);	
                                                parentInvoiceGenerator
								.incrementNoOfNotInvoicedCustomers();
					}
					return false;
				}

				// With either budget module and line type 31, the customer is flagged when a
				// budget definition overlaps the period.
				if ((hasModule("TEXTILECONTROLLING") || hasModule("BUDGETMGMTINVOICING")) && isInvoiceLineTypeDefined(31)) {
					if (pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customer.getID(), startDate, endDate))
						customer.setCustomerBudgetDef(true);
				}
				// Correction invoices skip this check. Otherwise an existing invoice for the
				// customer and period, with the number returned when one exists, stops the
				// customer. When the arrears period is skipped, the period checked ends on the
				// start date. Per-activity customers pass their activities.
				if(!param.isCalledFromCreateCorrectionInvoice()){
					long existingInvoiceHeaderNr = 0;
					if (isInvoicedPerActivity) {
						existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
											checkInvoicedBU ? param.getInvoiceBU().getID() : -1, startDate,invoiceEntities.isDoNotProcessInArrearPeriod()? startDate : endDate, custActivities);
					} else{
						existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
											checkInvoicedBU ? param.getInvoiceBU().getID() : -1, startDate,invoiceEntities.isDoNotProcessInArrearPeriod()? startDate : endDate, null);
					}
		
					if (existingInvoiceHeaderNr > -1) {
						writeErrorLOG(new StringBuilder()
                                                        .append(res.getString("Customer"))
										.append(" ")
										.append(customer.getNumber())
										.append(",")
										.append(res
												.getString("no_invoice_created"))
										.append(",")
										.append(res
												.getString("invoice_already"))
										.append(": ").append(existingInvoiceHeaderNr).toString());
						invoiceCustomer = false;
						if (!param.isPwbClients() && !hasInvoicePerActivity) {
								
								addToLog(
										parentInvoiceGenerator.logNotInvoicedCustomers,
										new StringBuilder()
                                                                                .append(customer.getNumber()).append(LOG_SEPARATOR)
										.append(customer.getName()).append(LOG_SEPARATOR)
										.append(pdCustomer.getLastInvoiceDate(customer
												.getID()))
										.append(LOG_SEPARATOR)
										.append(
												res
														.getString("invoice_already"))
										.toString(),
										3);

										parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
						}
							return false;
					}
				}
				
					// The criteria select invoices of the customer with the status stored under
					// key "1", the invoiceType condition on value 2, and the run's business unit.
					// Per-activity customers also filter on the run's invoice frequency.
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("customer", 1,
							Long.valueOf(customer.getID()),
							9);
					sc.addCondition("status", 1,
							Long.valueOf(invoiceEntities.getStatusInvoice()
									.get("1").getID()),
							9);
					sc.addCondition("invoiceType", 2,
							Long.valueOf(2L),
							9);
					sc.addCondition("invoiceBusinessUnit", 1,
							Long.valueOf(param.getInvoiceBU().getID()),
							9);
						if (isInvoicedPerActivity)
							sc.addCondition("invoiceFrequency", 1,
									Long.valueOf(param.getInvoiceFrequency().getID()),
									9);
				boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);
						
				// A matching invoice blocks the customer only while no invoice has been created
				// for it in this run. Once the first invoice is recorded, later activity groups
				// skip this check.
				if (existNotFinalizedInvoice && invoiceEntities.getFirstInvoiceCreated() == null) {
					writeErrorLOG(new StringBuilder()
                                                .append(res
							.getString("msgNotFinalizedInvoices"))
							.append(" ").append(
							res.getString("msgNoInvGenPerCust")).toString());
					if(!hasInvoicePerActivity){
					addToLog(
							parentInvoiceGenerator.logNotInvoicedCustomers,
							new StringBuilder()
                                                                .append(customer.getNumber()).append(LOG_SEPARATOR)
							.append(customer.getName()).append(LOG_SEPARATOR)
							.append(pdCustomer
									.getLastInvoiceDate(customer.getID()))
							.append(LOG_SEPARATOR)
							.append(
									res
											.getString("msgNotFinalizedInvoices"))
							.toString(),
                                                3);
                                                parentInvoiceGenerator
								.incrementNoOfNotInvoicedCustomers();
					}
					invoiceCustomer = false;
					return false;
				}

				// Only a customer still marked invoiceable is checked for a credited restore
				// invoice with unsettled credit; a match rejects it.
				if (invoiceCustomer
						&& pdInvoiceHeader
								.existsCreditedRestoreInvWithUnsettledCredit(
										customer.getID(), checkInvoicedBU ? param
												.getInvoiceBU().getID() : -1)) {
					write_processLOG(new StringBuilder()
                                                .append(res
							.getString("msgNoInvForCust"))
							.append(" ").append(customer.getNumber()).append(" ! ")
							.append("\n").append(
									res.getString("msgTheCreditInv"))
							.toString());
						invoiceCustomer = false;
						if (!param.isPwbClients()&& !hasInvoicePerActivity) {
								addToLog(
										parentInvoiceGenerator.logNotInvoicedCustomers,
										new StringBuilder()
                                                                                .append(customer.getNumber()).append(LOG_SEPARATOR)
										.append(customer.getName()).append(LOG_SEPARATOR)
										.append(pdCustomer.getLastInvoiceDate(customer
												.getID()))
										.append(LOG_SEPARATOR)
										.append(
												res.getString("msgTheCreditInv"))
										.toString(),
										3);										
                                                parentInvoiceGenerator
										.incrementNoOfNotInvoicedCustomers();
						}
							return false;
				}
				return true;
		} finally {
			// the computed period is kept on every exit
			invoiceEntities.setStartDate(startDate);
			// The period and the invoiceCustomer flag are stored even when the method returns
			// false or throws. On early returns the dates may still be null, and
			// setHelperDatesAndVisitDates checks for that.
			invoiceEntities.setEndDate(endDate);
			invoiceEntities.setInvoiceCustomer(invoiceCustomer);
		}
			
	}

	/**
	 * Builds the activity groups used when the customer's activities are invoiced on different
	 * invoices. Only invoice type 1 or revenue runs do any work; otherwise null is returned and
	 * includeNotRelatedCharge keeps its value.
	 */
	public ArrayList getCustomerActivitiesForDifferentInvoice(ArrayList custActivities, InvoiceEntities invoiceEntities, Date fromDateInAdvance, InvoiceParametersForCustomerDTO custParams) throws ServerArchipelException {
		boolean isInvoicedPerActivity =(hasModule("INVOICEPERACTIVITY")) && custParams.getCustomer().isSplitInvoicesPerActivity();
		ArrayList customerActivitiesForDifferentInvoice = null;
		Date cutOffDateCA  = null;
		if ((custParams.getInvoiceType() == 1) 
				|| (globalParam != null && ((InvoiceParametersForPeriodicalInvoiceDTO)globalParam).isGenerateRevenueInvoices())) {
			// custActivities is rebuilt as [flag, all activities]. The flag is true when any
			// activity includes charges not tied to an activity, and false otherwise. cutOffDateCA
			// is always the first activity's cut-off date.
			ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(custParams.getCustomer()
					.getID(), ((InvoiceParametersForPeriodicalInvoiceDTO)globalParam).getInvoiceBU().getID(), null, -1,
					isInvoicedPerActivity? ((InvoiceParametersForPeriodicalInvoiceDTO)globalParam).getInvoiceFrequency().getID() : -1);
			if(customerActivities != null){
				// first element: include not activity related charges, second: the activities
				custActivities = new ArrayList();
					Iterator it = customerActivities.iterator();
					while (it.hasNext()) {
						CustomerActivities custActivity = (CustomerActivities) it
								.next();
						if(cutOffDateCA == null){
							cutOffDateCA = custActivity.getCutOffDate();
						}
						if(custActivity.isIncludeNotActivityRelCharges()){
							custActivities.add(custActivity.isIncludeNotActivityRelCharges());
							break;
						}
					}
					if(custActivities.isEmpty())
						custActivities.add(false);
					custActivities.add(customerActivities);
			}
			// When no activities were loaded, the list passed in is used. It must be null or start
			// with a Boolean for this cast to work.
			includeNotRelatedCharge = custActivities != null ? (boolean)custActivities.get(0) : false;
			// Per-activity arrears runs with a cut-off split the activities. Non-separate ones are
			// moved into one combinable group, and each separate activity gets its own group of
			// the form [flag, [activity]]. Example: A separate with B and C combinable gives
			// [[flag of B and C, [B, C]], [flag of A, [A]]].
			if (isInvoicedPerActivity
					&& fromDateInAdvance == null && globalParam != null && ((InvoiceParametersForPeriodicalInvoiceDTO)globalParam).getCutOffDate() != null && customerActivities != null && customerActivities.size() > 0) {
				Iterator it = customerActivities.iterator();
				customerActivitiesForDifferentInvoice = new ArrayList();
				ArrayList customerActivitiesCombinable = new ArrayList();
				ArrayList custActivitiesForDifferentInvoice = new ArrayList();	
				while (it.hasNext()) {

					CustomerActivities custActivity = (CustomerActivities) it
							.next();
					if (!custActivity.isSeparateInvoice()) {
						customerActivitiesCombinable.add(custActivity);
						
						// The removal also shrinks the list already placed in custActivities,
						// because it is the same list object. After the split that list holds only
						// the separate activities.
						it.remove();
					}
			}		
				if(customerActivitiesCombinable.size() > 0){
					custActivitiesForDifferentInvoice.add(0, verifyIncludeNotActivityRelated(customerActivitiesCombinable));
					custActivitiesForDifferentInvoice.add(1, customerActivitiesCombinable);
					customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
				}
			
					it = customerActivities.iterator();
					while (it.hasNext()) {
						custActivitiesForDifferentInvoice = new ArrayList();	
						CustomerActivities custActivity = (CustomerActivities) it
								.next();
						custActivitiesForDifferentInvoice.add(0, custActivity.isIncludeNotActivityRelCharges());
						ArrayList ca = new ArrayList();
						ca.add(custActivity);
						custActivitiesForDifferentInvoice.add(1, ca);
						customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
					}								
				}
				// Without per-activity grouping, a single group is returned when the first
				// activity has a cut-off date. Otherwise the result is null.
				if(customerActivitiesForDifferentInvoice == null && cutOffDateCA != null){
					customerActivitiesForDifferentInvoice = new ArrayList();					
					customerActivitiesForDifferentInvoice.add(custActivities);
				}
			}  
		return customerActivitiesForDifferentInvoice;
		}

	public boolean isIncludeNotRelatedCharge() {
		return includeNotRelatedCharge;
	}

	
	/**
	 * Returns true for a null list. For a non-null list it returns true at the first activity that
	 * includes charges not tied to an activity, logging its code; an empty list or no such
	 * activity gives false.
	 */
	private boolean verifyIncludeNotActivityRelated(ArrayList activityGroups){
		if (activityGroups == null)
			return true;

		if (activityGroups.size() > 0) {
			Iterator it = activityGroups.iterator();
			while(it.hasNext()){
				CustomerActivities cua = (CustomerActivities)it.next();
				if(cua.isIncludeNotActivityRelCharges()){
					write_processLOG(new StringBuilder()
                                                .append("Activity code : ")
                                                .append(cua.getActivity()
							.getCode()).append(
							" has includeNotActivityRelCharges = Y")
							.toString());
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Splits activities into invoice groups. Each separate-invoice activity becomes its own
	 * one-element group in input order, and all other activities share one final group. Example:
	 * [A sep, B, C sep, D] gives [[A], [C], [B, D]]. An empty or null input returns null.
	 */
	private ArrayList createActivityGroups(ArrayList custActivities) {
		ArrayList activityGroups = new ArrayList();
		ArrayList activityGroupNonSeparteInvoice = new ArrayList();

		if (custActivities == null || custActivities.size() == 0) { 
			return null;
		}
		
		if (custActivities.size() > 0) {
			Iterator it = custActivities.iterator();
			while (it.hasNext()) {
				ArrayList activityGroupSeparteInvoice = new ArrayList();
				CustomerActivities cua = (CustomerActivities) it.next();
				if (cua.isSeparateInvoice()) {
					write_processLOG(new StringBuilder()
                                                .append("Activity code : ")
                                                .append(cua.getActivity()
								.getCode()).append(
								" is separated invoiced").toString());
					activityGroupSeparteInvoice.add(cua);
					activityGroups.add(activityGroupSeparteInvoice);
				} else {
					write_processLOG(new StringBuilder()
                                                .append("Activity code : ")
                                                .append(cua.getActivity()
								.getCode()).append(
								" is not separated invoiced").toString());
					activityGroupNonSeparteInvoice.add(cua);
				}
			}
			if (activityGroupNonSeparteInvoice != null
					&& activityGroupNonSeparteInvoice.size() > 0)
				activityGroups.add(activityGroupNonSeparteInvoice);
		}
		return activityGroups;
	}
	
	public boolean isTheSameCustomer() {
		return theSameCustomer;
	}

	public void setTheSameCustomer(boolean theSameCustomer) {
		this.theSameCustomer = theSameCustomer;
	}
	
	/**
	 * Fills the helper dates and visit dates for the stored period and does nothing if either
	 * bound is missing. The setting checked first picks the occurrences of weekday value 7 in the
	 * period; otherwise all end-of-week dates are used. collect derives its week window from these
	 * helper dates.
	 */
	private void setHelperDatesAndVisitDates(Customer customer) throws ServerArchipelException {
		if(invoiceEntities.getStartDate() == null || invoiceEntities.getEndDate() == null)
			return;
		
		ArrayList helperDates = null;		
		if (getSettingOrModule().isForCompanyLLG()) {
			helperDates = ABSUtil.getWeekDayOccurrencesInInterval(invoiceEntities.getStartDate(), invoiceEntities.getEndDate(), 7);
		} else {
			helperDates = ABSUtil.calculateAllEndOfWeekDates(invoiceEntities.getStartDate(), invoiceEntities.getEndDate());
		}
		invoiceEntities.setHelperDates(helperDates);
	
		ArrayList visitDates = null;
		
		// A failure stops the invoice of the customer instead of recording 0 deliveries.
		visitDates = utilityBean.calculateDeliveries(this, customer, invoiceEntities.getStartDate(), invoiceEntities.getEndDate());
		invoiceEntities.setVisitDates(visitDates);
		
		int noOfDeliveries = 0;

		// A null visit list counts as zero deliveries. The count is stored on the customer
		// parameters for the line generators.
		noOfDeliveries = visitDates == null ? 0 : visitDates.size();
		write_debugMessage(1, new StringBuilder()
                        .append("Number Of Weeks=")
                        .append(helperDates.size()).toString());
		write_debugMessage(1, new StringBuilder()
                        .append("Number Of Deliveries=").append(noOfDeliveries).toString());
		getParam().setNoOfDeliveries(noOfDeliveries);		
	}
	
}
