/*
 * Builds a correction invoice for one customer's rent that was already billed in advance.
 * validateCustomerAndLogInfo runs the checks, finds the in-advance invoice to correct and sets the
 * shared fields previousIH, previousIHsInAdvanceToCorrect, param, startDate and endDate, which
 * every later step reads. createInvoiceHeaderObject then copies the next-period data of previousIH
 * onto a new header, collect loads cost centers and sorted product-list lines for the
 * startDate–endDate window, and doGenerateInvoiceLines turns each rent line into correction lines,
 * from standard delivery lines or from lines of an earlier invoice. saveInvoiceHeaderAndLines
 * passes the result to InvoiceHeaderAndLinesCreator and logs customers for whom nothing was
 * produced.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorPLPC;
import obvatia.bl.invgen.line.rent.InvoiceLineRentRqa;
import obvatia.bl.invgen.line.rent.InvoiceLineRentSdl;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives a new instance on each container lookup, which matters because the fields
 * below hold per-customer state between calls.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorForCorrections extends AbstractCustomerInvoiceGenerator<Customer> {

	/**
	 * The invoice whose in-advance period is corrected; assigned during validation and reassigned
	 * in determinePreviousIH, and its next-period dates and weeks bound the correction.
	 */
	protected InvoiceHeader previousIH;

	/**
	 * Raw list of InvoiceHeader objects billed in advance over the corrected period; may be null,
	 * and in corrections-only mode it keeps only headers with getCredited() <= 0.
	 */
	protected ArrayList previousIHsInAdvanceToCorrect;

	/**
	 * Assigned from globalParam in validateCustomerAndLogInfo, so it is null until that method has
	 * run.
	 */
	private InvoiceParametersForPeriodicalInvoiceDTO param;

	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	private IPDInvoiceLine pdInvoiceLine;

	private IPDInvoiceFrequency pdInvoiceFrequency;

	private IPDDistributionPoint pdDistributionPoint;

	private IPDInvoiceCorrectionType pdInvoiceCorrectionType;

	protected IPricesPDHelper pdPrices;

	/**
	 * Start of the corrected period: set from previousIH, moved earlier in determinePreviousIH and
	 * possibly a week later in doGenerateInvoiceLines; collect and getStandardDeliveryLines use it
	 * as a query bound.
	 */
	Date startDate;

	/**
	 * End of the corrected period, set and widened together with startDate.
	 */
	Date endDate;

	/**
	 * This and the next two overrides are empty here.
	 */
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities)
		throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
		throws ServerArchipelException {
		// The first cost center of the customer becomes the default for both the parameters and
		// the header.
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) getInitialCollection(CustomerCollection.COSTCENTERS);
		parameters.setDefaultCostCenter(costCenters.get(0));
		invoiceHeader.setCostCenter(costCenters.get(0));
		// Flagged on the entities before the creator builds and splits the invoice.
		invoiceEntities.setCorrectionInvoice(true);
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// The creator may split into several invoices, but only the first is returned to the
		// caller.
		ArrayList<InvoiceHeader> generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);
		if (generatedInvoices!=null && !generatedInvoices.isEmpty())
			return generatedInvoices.get(0);
		else {
			// When nothing was generated the customer is logged as "number;name;last invoice date"
			// and counted in the parent generator, and null is returned.
			addToLog(getParentInvoiceGenerator().logNotInvoicedCustomers, new StringBuilder().append(invoiceHeader.getCustomer().getNumber()).append(";").append(invoiceHeader.getCustomer().getName()).append(";").append(pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID())).toString(), 3);
			getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
		}
		return null;

	}

	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
		InvoiceLineRentSdl rentSDL = Main.getBean(InvoiceLineRentSdl.class);
		// Module and setting flags are read once here and reused for every product-list line in
		// the loop below.
		boolean hasUnderUse = getSettingOrModule().hasUnderUseModule();
		boolean ssCogEnabled = getSettingOrModule().isSsCogEnabled();
		int inAdvancePriceDate = getSettingOrModule().getInAdvancePriceDate();
		boolean hasBDE = getSettingOrModule().hasModule("BDE");
		// Existing correction lines for this header, handed to each standard-delivery-line call so
		// it can account for them.
		ArrayList correctionInvoiceLines = pdInvoiceLine.getInvoiceLinesCorrection(invoiceHeader);
		// True when the customer's rent period is 1 or credit invoices are not generated; e.g.
		// rent period 2 with credit generation on gives false.
		boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1 || !param.isGenerateCreditInvoice();

		// The check on element 0 guards the casts below against a null first entry.
		if (previousIHsInAdvanceToCorrect!=null && !previousIHsInAdvanceToCorrect.isEmpty() && previousIHsInAdvanceToCorrect.get(0)!=null) {
			Date nextInAdvanceStartDate = ((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();
			InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getID());
			// the last final invoice already covered the end of the week in which the corrected period starts
			if (hasBDE && invoiceHeader.getNextPeriodStartDate()!=null && beforePreviousIH!=null && beforePreviousIH.getNextPeriodStartDate()==null && ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate())>=ABSUtil.fromJavaToABSDayOfWeek(Calendar.THURSDAY) && ABSUtil.getWeekNumber(nextInAdvanceStartDate)==ABSUtil.getWeekNumber(beforePreviousIH.getEndDate())) {
				// The new start is seven days after the header's next-period start; e.g. if the
				// last final invoice ended on a Thursday or later of the same week in which the
				// in-advance period begins, the correction starts one week later, which narrows
				// the window used for standard delivery lines.
				startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
			}
		}

		// Prices are looked up once for the whole customer and passed to every rent line.
		HashMap allActiveRENTPriceListsPerDate = determinePrices(inAdvancePriceDate);

		write_debugMessage(1, "Create RENT Invoice Lines");

		// Lines come from collect, already sorted with ComparatorPLPC.
		ArrayList plpcLines = getInitialCollection(CustomerCollection.PLPC);
		Iterator it = plpcLines.iterator();

		while (it.hasNext()) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
			write_debugMessage(2, new StringBuilder().append("PROCESS ").append(plpc.getProduct().getCode()).append(", ").append(plpc.getSizeDefinition().getCode()).append(", ").append(plpc.getFinishingMethod().getCode()).append(", billingMeth=").append(plpc.getBillingMethod()).append(", dateActive=").append(plpc.getDateActive()).append(", dateInactive=").append(plpc.getDateInactive()).append(", merchType=").append(plpc.getProduct().getTypeOfMerchandise()).append(", changesPerWeek=").append(plpc.isChangesPerWeek()).append(", invBillingType=").append(plpc.getInventoryBillingType()).toString());

			// Lines that shouldInvoice rejects for these settings are skipped entirely.
			if (!plpc.shouldInvoice(1, -1, hasUnderUse, ssCogEnabled, false))
				continue;
			// Only merchandise type 1 with billing method 1 and no changes per week take the
			// standard-delivery path; every other line is handled only in corrections-only mode.
			if (plpc.getProduct().getTypeOfMerchandise()==1 && plpc.getBillingMethod()==1 && !plpc.isChangesPerWeek()) {//RENT
				// Standard delivery lines are fetched per product-list line and their delivery
				// weeks filled for the current window.
				ArrayList standardDeliveryLines = getStandardDeliveryLines(plpc);
				rentSDL.fillDeliveryWeeksPerYear(standardDeliveryLines, startDate, endDate);
				write_debugMessage(3, new StringBuilder().append("Create Corrections for the previous RENT in Advance, process SDL between ").append(startDate).append(" and ").append(endDate).toString());
				// The week bounds come from previousIH's next period, not from startDate, so the
				// seven-day shift above changes the delivery-line window but not these bounds.
				int startYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodStartDate());
				int startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
				int endYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodEndDate());
				int endWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodEndDate());
				// A size code of "*" is expanded into dummy product-list lines derived from the
				// delivery lines, each corrected like an ordinary line; a null result produces
				// nothing.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					ArrayList dummyPLPCs = rentSDL.getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
					if (dummyPLPCs!=null) {
						Iterator itDummy = dummyPLPCs.iterator();
						while (itDummy.hasNext()) {
							ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
							rentSDL.createRENTInAdvanceCorrectionInvoiceLinesFromSDL(invoiceHeader, dummyPLPC, standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, previousIHsInAdvanceToCorrect);
						}
					}
				} else

				rentSDL.createRENTInAdvanceCorrectionInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, previousIHsInAdvanceToCorrect);
			} else
			if (param.isCorectionsOnly()) {
				// Frequency details are loaded before the earlier-invoice path reads them.
				pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());
				ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
				HashMap allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();
				// Only the first header of the list is used, since the iterator is advanced once
				// inside an if.
				if (previousIHsInAdvanceToCorrect!=null && previousIHsInAdvanceToCorrect.size()>=0) {
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
					if (itm.hasNext()) {
						InvoiceHeader ih = (InvoiceHeader) itm.next();
						SelectionCriteria sc1  = new SelectionCriteria();
						// Selects lines of that earlier header with the same product, size
						// definition and finishing method as the current line.
						sc1.addCondition("invoiceHeader", 1, ih.getID(), 9);
						sc1.addCondition("product", 1, plpc.getProduct().getID(), 9);
						sc1.addCondition("sizedefinition", 1, plpc.getSizeDefinition().getID(), 9);
						sc1.addCondition("finishingMethod", 1, plpc.getFinishingMethod().getID(), 9);
						// For headers of type 6, the type this class gives its own headers, lines
						// are filtered on origin; otherwise on the correction field with a null
						// value.
						if (ih.getInvoiceType() == 6) {
							sc1.addCondition("origin", 1, Integer.valueOf(1), 9);
						} else {
							sc1.addCondition("correction", 1, null, 9);
						}

						// One frequency step before the header's end date, passed to the line
						// builder as the standard start.
						Date standardStartDate = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1);
						InvoiceLineRentRqa rentRQA = Main.getBean(InvoiceLineRentRqa.class);
						rentRQA.createRENTInAdvanceCorrectionInvoiceLinesFromRQA(sc1, invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, param.isCorectionsOnly(), standardStartDate, null);
					}
				}
			}
		}
	}

	/**
	 * The upper bound is the earlier of the customer's inactive date and endDate; e.g. inactive on
	 * the 15th with endDate on the 31st gives the 15th.
	 */
	private ArrayList getStandardDeliveryLines(ProductListPerCustomer plpc) throws ServerArchipelException {
		ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), startDate, (ABSUtil.compareSQLDates(invoiceHeader.getCustomer().getDateInactive(), endDate)<0) ? invoiceHeader.getCustomer().getDateInactive() : endDate, true, 0);
		return standardDeliveryLines;
	}

	/**
	 * The price date is the next-period start when inAdvancePriceDate is 1 and that start exists,
	 * otherwise the header end date; the map holds a single entry keyed by the last day of that
	 * date's week.
	 */
	private HashMap determinePrices(int inAdvancePriceDate) throws ServerArchipelException {
		// Also assigns the pdPrices field, so the helper stays available on the instance after
		// this call.
		pdPrices = Main.getBean(IPricesPDHelper.class);
		ArrayList priceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 2, (inAdvancePriceDate==1 && invoiceHeader.getNextPeriodStartDate()!=null) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate(), true);
		HashMap allActiveRENTPriceListsPerDate = new HashMap();
		allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek((inAdvancePriceDate==1 && invoiceHeader.getNextPeriodStartDate()!=null) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate()), priceLists);
		return allActiveRENTPriceListsPerDate;
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		boolean isCustomerBNL = getSettingOrModule().isCustomerBNL();

		// A null header from the creator stops this customer with an InvoiceGenerationException
		// that has an empty message.
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, param.getInvoiceFrequency());
		if (invoiceHeader==null)
			throw new InvoiceGenerationException("");

		// The header takes the next-period dates, weeks and week count of previousIH so it covers
		// the same in-advance period, and it requests no in-advance lines of its own.
		invoiceHeader.setInvoiceType(6);
		invoiceHeader.setShouldGetInAdvanceLines(false);
		invoiceHeader.setNextPeriodStartDate(previousIH.getNextPeriodStartDate());
		invoiceHeader.setNextPeriodEndDate(previousIH.getNextPeriodEndDate());
		invoiceHeader.setNextPeriodStartWeek(previousIH.getNextPeriodStartWeek());
		invoiceHeader.setNextPeriodEndWeek(previousIH.getNextPeriodEndWeek());
		invoiceHeader.setNextPeriodNoWeeks(previousIH.getNextPeriodNoWeeks());

		// Entities and header share the period found during validation.
		getInvoiceEntities().setStartDate(startDate);
		getInvoiceEntities().setEndDate(endDate);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));

		// Week numbers are copied from previousIH only for that customer setting, a frequency ID
		// from 110 to 170 other than 115 that isMonthlyPrice1 rejects, and rent period 1 or 2;
		// e.g. frequency 120 with rent period 2 qualifies.
		if (isCustomerBNL && (customer.getInvoiceFrequency().getID()>=110 && customer.getInvoiceFrequency().getID()<=170 && customer.getInvoiceFrequency().getID()!=115) && !isMonthlyPrice1(customer.getInvoiceFrequency().getID()) && (customer.getRentPeriod()==1 || customer.getRentPeriod()==2)) {
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(previousIH.getStartDate()));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(previousIH.getEndDate()));
		}
		// Customers with residential settings take the selection from the parameters; all others
		// get 0.
		if (customer.getCustomerResidentialSettings()!=null)
			invoiceHeader.setContainResidentialService(param.getPwbSelection());
		else
			invoiceHeader.setContainResidentialService(0);
		return invoiceHeader;
	}

	@Override
	protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
		Customer customer = getParam().getCustomer();
		// This local variable hides the field and is cast directly from globalParam.
		InvoiceParametersForPeriodicalInvoiceDTO param = (InvoiceParametersForPeriodicalInvoiceDTO) globalParam;
		switch(name) {
			case COSTCENTERS:
				return pdCostCenter.getInfoCollection(customer.getID());
			case PLPC: {
				ArrayList plpcLines = new ArrayList();
				// Corrections-only mode calls the overload that also takes that flag; otherwise
				// the boolean argument is true.
				if (param.isCorectionsOnly())
					plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, invoiceEntities.getPlantLanguage().getID(), -1L, false, param.isCorectionsOnly());
				else
					plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, invoiceEntities.getPlantLanguage().getID(), -1L, true);
				// Sorting fixes the order in which doGenerateInvoiceLines processes the lines.
				Collections.sort(plpcLines, new ComparatorPLPC());
				return plpcLines;
			}
			default:
				// Any collection other than cost centers and product-list lines is rejected with
				// an exception naming this class.
				throw new IllegalArgumentException(new StringBuilder().append("Collection ").append(name).append(" not implemented!!! Check ").append(getClass().getName()).append(".collect method").toString());
		}
	}

	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {
		boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();
		boolean isInvoicedPerActivity = getSettingOrModule().isInvoicePerActivity();
		pdCustomer.lockAndGetUpdateInfo(customer);
		write_Message(new StringBuilder().append("Process customer: ").append(customer.getNumber()).append((customer.getSplitInvoices()==2 && ((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).isPwbCustomers()) ? ", invoice will be splitted on cost center" : "").toString());
		// A failure while running the garbage collector is only logged, so validation continues.
		try {
			if (invoiceEntities.isRunGarbageCollector()) {
				ABSUtil.runGC();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}

		ArrayList<CustomerActivities> custActivities = getInvoiceEntities().getCustomerActivities();
		// From here on the field param is set, which the other steps of this class read.
		param = (InvoiceParametersForPeriodicalInvoiceDTO) globalParam;

		// The business-unit filter applies only when invoiced business units are checked, and the
		// activity filter only when invoicing per activity.
		previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(customer.getID(), -1L, null, false, checkInvoicedBU ? parameters.getInvoiceBU().getID() : -1L, isInvoicedPerActivity ? custActivities : null);
		// A previous invoice whose next period ended before startDate is discarded as if none
		// existed.
		if (previousIH!=null && ABSUtil.compareSQLDates(previousIH.getNextPeriodEndDate(), startDate)<0) {
			previousIH = null;
		}
		getInvoiceEntities().setPreviousIH(previousIH);
		if (previousIH!=null)
			write_debugMessage(3, new StringBuilder().append("Previous invoice found : ID = ").append(previousIH.getID()).toString());
		else
			write_debugMessage(3, new StringBuilder().append("NO Previous invoice found!").toString());
		// Without a previous invoice, or without a next period on it, there is nothing to correct
		// and the customer is rejected.
		if (previousIH==null) {
			writeErrorLOG(new StringBuilder().append(res.getString("msgNoInvGenPerCust")).append(" ").append(customer.getNumber()).append("!").append(" ").append(res.getString("msgNoCorrectionInvoiceEither")).toString());
			return false;
		}
		if (previousIH.getNextPeriodEndDate()==null) {
			writeErrorLOG(new StringBuilder().append(res.getString("msgNoInvAdvGenPerCust")).append("!").append(" ").append(res.getString("msgNoCorrectionInvoice")).toString());
			return false;
		}
		// Rejects the customer when an invoice with status "1" already exists for exactly the same
		// in-advance period.
		SelectionCriteria sc  = new SelectionCriteria();
		sc.addCondition("customer", 1, customer.getID(), 9);
		sc.addCondition("status", 1, invoiceEntities.getStatusInvoice().get("1").getID(), 9);
		sc.addCondition("startdate", 1, previousIH.getNextPeriodStartDate(), 9);
		sc.addCondition("enddate", 1, previousIH.getNextPeriodEndDate(), 9);
		boolean existNotFinalizedCorrectionInvoice = pdInvoiceHeader.existsInvoice(sc);
		if (existNotFinalizedCorrectionInvoice) {
			writeErrorLOG(new StringBuilder().append(res.getString("msgNotFinalizedCorrectionInvoices")).append(" ").append(res.getString("msgNoCorrectionInvoice")).toString());
			return false;
		}
		//		Condition:Customer:Status:Type

		sc  = new SelectionCriteria();
		// A second rejection when the customer has any invoice with status "1" that matches the
		// invoiceType condition.
		sc.addCondition("customer", 1, customer.getID(), 9);
		sc.addCondition("status", 1, invoiceEntities.getStatusInvoice().get("1").getID(), 9);
		sc.addCondition("invoiceType", 2, Long.valueOf(2L), 9);
		boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);
		if (existNotFinalizedInvoice) {
			writeErrorLOG(new StringBuilder().append(res.getString("msgNotFinalizedInvoices")).append(" ").append(res.getString("msgNoCorrectionInvoice")).toString());
			return false;
		}

		// Rent must be a defined invoice line type (1) for a correction to be possible.
		if (!isInvoiceLineTypeDefined(1)) {
			writeErrorLOG(new StringBuilder().append(res.getString("msgRENTNotBilled")).append(" ").append(res.getString("msgNoCorrectionInvoice")).toString());
			return false;
		}
		// The period starts as previousIH's next period and is widened by determinePreviousIH.
		startDate = previousIH.getNextPeriodStartDate();
		endDate = previousIH.getNextPeriodEndDate();
		determinePreviousIH(customer, checkInvoicedBU);

		return true;
	}

	private void determinePreviousIH(Customer customer, boolean checkInvoicedBU) throws ServerArchipelException {
		// First pass over in-advance invoices keeps the earliest next-period start and latest end,
		// writing both into startDate/endDate and previousIH; e.g. 1–28 March plus 15 March–11
		// April gives 1 March–11 April.
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), checkInvoicedBU ? param.getInvoiceBU().getID() : -1L, previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null, true);
		if (previousIHsInAdvanceToCorrect!=null && previousIHsInAdvanceToCorrect.size()>0) {
			Iterator<InvoiceHeader> it = previousIHsInAdvanceToCorrect.iterator();
			while (it.hasNext()) {
				InvoiceHeader ihPrev = it.next();
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodStartDate(), previousIH.getNextPeriodStartDate())<0) {
					previousIH.setNextPeriodStartDate(ihPrev.getNextPeriodStartDate());
					startDate = ihPrev.getNextPeriodStartDate();
				}
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodEndDate(), previousIH.getNextPeriodEndDate())>0) {
					previousIH.setNextPeriodEndDate(ihPrev.getNextPeriodEndDate());
					endDate = ihPrev.getNextPeriodEndDate();
				}
			}
		}

		// The list is queried again over the widened period, without the trailing flag of the
		// first query, and replaces the first result.
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), checkInvoicedBU ? param.getInvoiceBU().getID() : -1L, previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null);
		// In corrections-only mode only headers with getCredited() <= 0 are kept and previousIH
		// becomes the last kept one; if none is kept the list becomes null.
		if (param.isCorectionsOnly() && previousIHsInAdvanceToCorrect!=null && !previousIHsInAdvanceToCorrect.isEmpty()) {
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			ArrayList prevIHsInAdvanceToCorrect = null;
			while (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				if (ih.getCredited()<=0) {
					if (prevIHsInAdvanceToCorrect==null)
						prevIHsInAdvanceToCorrect = new ArrayList();
					prevIHsInAdvanceToCorrect.add(ih);
					previousIH=ih;
				}
			}
			previousIHsInAdvanceToCorrect = prevIHsInAdvanceToCorrect;
		}

		// Besides logging "number/date, " for each header, this loop leaves previousIH set to the
		// last header in the list, which the header copy and week bounds later use.
		if (previousIHsInAdvanceToCorrect!=null && previousIHsInAdvanceToCorrect.size()>=0) {
			String msg = "Invoices in advance that will be corrected: ";
			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, msg);
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			while (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				previousIH = ih;
				ABSUtil.concatenateStringsToStringBuilder(builder, new StringBuilder().append(ih.getInvoiceNumber()).toString(), "/", new StringBuilder().append(ih.getInvoiceDate()).toString(), ", ");
			}

			msg = builder.toString();
			write_debugMessage(6, msg);
		}
	}

}
