/*
 * Builds invoice lines of line type 27 for printed residential labels. It groups them by label
 * layout and splits each group into chargeable, non-chargeable and patching lines. Both entry
 * points, direct for a client invoice and periodical for a customer, pass a list of
 * PrintQueueResidentialItem to one worker. For each distinct layout, that worker prices the
 * matching items, assigns each item's cost center from its client's distribution point, and adds
 * quantities to cost-center report, cost-center invoice and per-business-unit activity lists. Each
 * non-empty group becomes one invoice line, or one per cost center when the customer's
 * split-invoice setting is 2. Chargeable and non-chargeable items are then linked to those lines
 * and appended to the shared processed-entities collection.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.garment.IPDLabelLayoutPrice;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineResidentialLabels extends AbstractInvoiceLineGenerator {
	
	/**
	 * Source of the per-layout price. It is used only when the customer-level price lookup with
	 * type 3 returns null.
	 */
	private IPDLabelLayoutPrice pdLabelLayoutPrice;
	/**
	 * Customer-level price lookups: type 3 gives the label price shared by all layouts, and type 5
	 * gives the patching price.
	 */
	private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;

	/**
	 * Passes 27, the same invoice line type ID that both entry points check with
	 * isInvoiceLineTypeDefined before doing any work.
	 */
	InvoiceLineResidentialLabels() {
		super(27, 0);
	}
	
	/**
	 * Stores the customer generator in custInvGen before anything else, because the worker and
	 * doGeneratePeriodicalLines read entities, debug output and line types through that field.
	 */
	public void doGenerateDirectLines(AbstractCustomerInvoiceGenerator custInvGenerator, ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		custInvGen = custInvGenerator;
		InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
		
		if(!isInvoiceLineTypeDefined(27)) return;
		custInvGen.write_debugMessage(1, "Create RESIDENTIAL LABEL Invoice Lines");
		
		ArrayList printLabelLines = clientInvoiceGenerator.getInvoiceParametersForClientDTO().getPrintResidentialLabelLines();
		
		Print_createResidentialLabelLineInvoiceLine(clientInvoiceGenerator, invoiceHeader, printLabelLines, invoiceEntities);
	}

	/**
	 * Loops over the distinct layouts and, for each one, rescans the whole item list. Items of
	 * other layouts are skipped by ID, so every item is handled exactly once across all layouts.
	 * distinctCostCenters is created once outside the layout loop, so it collects cost centers
	 * from all layouts seen so far. The per-cost-center extraction later drops any cost center
	 * that has no lines for the current layout.
	 */
	private void Print_createResidentialLabelLineInvoiceLine(ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, ArrayList printLabelLines, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		if(null == printLabelLines || printLabelLines.isEmpty()) return;
		
		custInvGen.write_debugMessage(1, new StringBuilder("Number of print residential label lines =").append(printLabelLines.size()).toString());
		
		ArrayList<LabelLayout> labelLayouts = getLabelLayouts(printLabelLines);
		ArrayList distinctCostCenters = new ArrayList();
		// Looked up once for the whole customer and invoice end date. When it is found, every
		// layout gets this price and the per-layout lookup below is never made.
		IPOPrice poPrice = pdCustomerLabelLayoutPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 3);
		if(poPrice == null) custInvGen.write_debugMessage(2, "CustomerLabelLayoutPrice not defined for PWB");
		
		for(LabelLayout ll : labelLayouts){
			IPOPrice cpoPrice = poPrice;
			if(cpoPrice == null){
				cpoPrice = pdLabelLayoutPrice.getActualPrice(ll.getID(), invoiceHeader.getEndDate());
				if(cpoPrice == null) custInvGen.write_debugMessage(2, new StringBuilder("LabelLayoutPrice not defined for label layout ").append(ll.getCode()).toString());
			}
			//-999 marks a price that is not defined
			double price = cpoPrice == null ? -999 : cpoPrice.getPrice();
			
			//Patching price
			IPOPrice poPricePaching = pdCustomerLabelLayoutPrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 5);
			// Unlike the label price, the patching price has no per-layout fallback. It is also
			// fetched again for each layout even though its arguments do not change.
			if(poPricePaching == null) custInvGen.write_debugMessage(2, "CustomerLabelLayoutPrice not defined for patching PWB");
			double pricePaching = poPricePaching == null ? -999 : poPricePaching.getPrice();
			
			ArrayList costCenterReportLinesCharge = new ArrayList();
			ArrayList costCenterInvoiceLinesCharge = new ArrayList();
			ArrayList costCenterReportLinesNoCharge = new ArrayList();
			ArrayList costCenterInvoiceLinesNoCharge = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBUCharge = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBUNoCharge = new ArrayList();
			
			//Patching
			ArrayList costCenterReportLinesPatching = new ArrayList();
			ArrayList costCenterInvoiceLinesPatching = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBUPatching = new ArrayList();
			
			// Items are kept apart by chargeability so that each set can later be linked to the
			// invoice lines built from its own quantities.
			ArrayList processedPQRCharge = new ArrayList();
			ArrayList processedPQRNoCharge = new ArrayList();
			
			
			InventoryCategory ic = null;
			Iterator itLines = printLabelLines.iterator();
			// Each business unit ID is taken from the first item that reaches its branch and is
			// passed on as the business unit of the resulting invoice line.
			long processBU_ID_Charge = -1, processBU_ID_NoCharge = -1, processBU_ID_Patching = -1;
			CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
			CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
			InvoiceLineActivityProcess invLineActivity = Main.getBean(InvoiceLineActivityProcess.class);
			
			boolean customerIsCappedClientInvoice = hasModule("CAPPEDCLIENTINVOICES");
			// The periodical path passes a null client generator, so the inventory category lookup
			// then receives -1 as client category.
			long clientCategoryID = clientInvoiceGenerator != null ? clientInvoiceGenerator.getInvoiceParametersForClientDTO().getClientCategoryID() : -1;
 			
			while(itLines.hasNext()){
				PrintQueueResidentialItem printQueue = (PrintQueueResidentialItem)itLines.next();
				// The IDs are compared here, whereas getLabelLayouts deduplicates with equals.
				if(printQueue.getLabelLayout().getID() != ll.getID()) continue;
				
				// Non-chargeable items end with price 0. Chargeable items get the layout price, or
				// null when it is undefined, so an undefined price is never written as -999 onto
				// the item.
				printQueue.setPrice(0d);
				if(printQueue.isChargeable()) printQueue.setPrice(price == -999 ? null : price);
				
				CostCenter cc = null;
				// The cost center comes from the client's distribution point; an item whose client
				// has none is reported and skipped.
				DistributionPoint dp = getClientDistributionPoint(printQueue.getClient().getID());
				// A skipped item is not added to either processed list, so it gets no invoice line
				// and does not appear in the processed collection.
				if(dp == null) {
					continue;
				}
				cc = dp.getCostCenter();
				printQueue.setCostCenter(cc);
				
				//distinct cost centers, used when invoices are split by cost center
				if(	!existsCostCenter(distinctCostCenters, cc.getID())) distinctCostCenters.add(cc);
				
				// The inventory category is resolved at most once per layout, and only when at
				// least one item of that layout has a distribution point. Otherwise it stays null.
				if(ic == null) 
					ic = iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(), invoiceHeader, -1, clientCategoryID , customerIsCappedClientInvoice, 2);
				
				Date date = new Date(printQueue.getCreationDate().getTime());
				
				if(printQueue.isChargeable()){
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCharge, printQueue.getCostCenter(), printQueue.getQuantity());
					if(processBU_ID_Charge == -1) processBU_ID_Charge = printQueue.getBusinessUnit().getID();
					// The cost center is stored on the activity only when the customer splits
					// invoices by cost center (setting 2). Otherwise activities are grouped
					// without it.
					invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUCharge, printQueue.getBusinessUnit(), 
								invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc, date, printQueue.getQuantity());
				}
				else{
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesNoCharge, printQueue.getCostCenter(), date, printQueue.getQuantity());
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesNoCharge, printQueue.getCostCenter(), printQueue.getQuantity());
					if(processBU_ID_NoCharge == -1) processBU_ID_NoCharge = printQueue.getBusinessUnit().getID();
					invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUNoCharge, printQueue.getBusinessUnit(), 
							invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc, date, printQueue.getQuantity());				
				}
				
				//Patching column
				if(printQueue.getPatching() == 1) {
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesPatching, printQueue.getCostCenter(), date, printQueue.getQuantity());
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesPatching, printQueue.getCostCenter(), printQueue.getQuantity());
					if(processBU_ID_Patching == -1) processBU_ID_Patching = printQueue.getBusinessUnit().getID();
					invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUPatching, printQueue.getBusinessUnit(), 
							invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : cc, date, printQueue.getQuantity());

					printQueue.setPatchPrice(pricePaching == -999 ? null : pricePaching);
				}
				
				//amount = price plus patch price, missing values count as 0
				printQueue.setAmount(ABSUtil.round(((printQueue.getPrice() == null ? 0d : printQueue.getPrice()) + (printQueue.getPatchPrice() == null ? 0d : printQueue.getPatchPrice())), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				// Example: price 2.5 with patch price null and 2 invoice decimals gives an amount
				// of 2.50. A non-chargeable item with patch price 1.2 gives 1.20.
				if(printQueue.isChargeable())
					processedPQRCharge.add(printQueue);
				else
					processedPQRNoCharge.add(printQueue);
			}
			
			
			/* **************************************
			 * C H A R G E A B L E
			 * 
			 * Determination of invoice lines
			 * ************************************** 
			 */
			ArrayList<InvoiceLine> invLinesCharge = null;
			if(costCenterReportLinesCharge.size() != 0) {
				// Sub-type 31 marks the chargeable lines. invLinesCharge stays null when no
				// chargeable items exist, and processPrintQueueResidential then leaves the items'
				// invoice line untouched.
				invLinesCharge = processInvoiceLinesPerCostCenter(clientInvoiceGenerator, invoiceHeader, distinctCostCenters, ll, price, costCenterReportLinesCharge, 
						costCenterInvoiceLinesCharge, invoiceLineActivitiesPerProcBUCharge, ic, processBU_ID_Charge, 31);
			}
			// Appends to the list already held by the processed entities. The setter at the end
			// stores the same list back.
			ArrayList<PrintQueueResidentialItem> processedLabelResidential = invoiceEntities.getProcessedInvoiceEntities().getProcessedLabelResidential();
			processedLabelResidential.addAll(processPrintQueueResidential(clientInvoiceGenerator, processedPQRCharge, invLinesCharge));
		
			
			
			/* **************************************
			 * P A T C H I N G
			 * 
			 * Determination of invoice lines
			 * ************************************** 
			 */
			ArrayList<InvoiceLine> invLinesPatching = null;
			if(costCenterReportLinesPatching.size() != 0) {
				invLinesPatching = processInvoiceLinesPerCostCenter(clientInvoiceGenerator, invoiceHeader, 
						distinctCostCenters, ll, pricePaching, costCenterReportLinesPatching, costCenterInvoiceLinesPatching, 
						invoiceLineActivitiesPerProcBUPatching, ic, processBU_ID_Patching, 33);
			}

			
			/* **************************************
			 * N O N - C H A R G E A B L E
			 * 
			 * Determination of invoice lines
			 * ************************************** 
			 */
			ArrayList<InvoiceLine> invLinesNoCharge = null;
			if(costCenterReportLinesNoCharge.size() != 0) {
				// The price is fixed at 0.0 for sub-type 32, so the non-chargeable lines carry
				// quantities and cost-center data with a zero price.
				invLinesNoCharge = processInvoiceLinesPerCostCenter(clientInvoiceGenerator, invoiceHeader, 
						distinctCostCenters, ll, 0.0, costCenterReportLinesNoCharge, costCenterInvoiceLinesNoCharge, 
						invoiceLineActivitiesPerProcBUNoCharge, ic, processBU_ID_NoCharge, 32);
			}
			
			processedLabelResidential.addAll(processPrintQueueResidential(clientInvoiceGenerator, processedPQRNoCharge, invLinesNoCharge));
			invoiceEntities.getProcessedInvoiceEntities().setProcessedLabelResidential(processedLabelResidential);
		}
	}
	
	
	/**
	 * Returns a new list holding every item from processed, in order. With exactly one invoice
	 * line, every item is linked to it. With several lines, each item gets the first line whose
	 * first CostCenterInvoiceLine has the item's cost center ID, or null if none matches.
	 */
	private ArrayList<PrintQueueResidentialItem> processPrintQueueResidential(ClientInvoiceGenerator clientInvoiceGenerator, ArrayList processed, ArrayList<InvoiceLine> invLineCharge) {
		ArrayList<PrintQueueResidentialItem> processedLabelResidential = new ArrayList();
		
		Iterator itLines = processed.iterator();
		while(itLines.hasNext()){
			PrintQueueResidentialItem pqr = (PrintQueueResidentialItem)itLines.next();
			
			if(invLineCharge != null && !invLineCharge.isEmpty()) {
				if(invLineCharge.size() == 1) {
					pqr.setInvoiceLine(invLineCharge.get(0));
				} else {
					Optional<InvoiceLine> optional = invLineCharge.stream()
							.filter(s -> s.getAllCostCenterInvoiceLines() != null 
										&& !s.getAllCostCenterInvoiceLines().isEmpty() 
										&& ((CostCenterInvoiceLine)s.getAllCostCenterInvoiceLines().get(0)).getCostCenter() != null
										&& pqr.getCostCenter() != null
										&& ((CostCenterInvoiceLine)s.getAllCostCenterInvoiceLines().get(0)).getCostCenter().getID() == pqr.getCostCenter().getID())
							.findFirst();
						InvoiceLine il = optional.isPresent() ? optional.get() : null;
						pqr.setInvoiceLine(il);
				}
			}
			
			processedLabelResidential.add(pqr);
		}
		
		return processedLabelResidential;
	}
	
	
	
	/**
	 * Without split setting 2, returns a one-element list, or null when the line was not created.
	 * With setting 2, returns a possibly empty list holding at most one line per distinct cost
	 * center.
	 */
	private ArrayList<InvoiceLine> processInvoiceLinesPerCostCenter(ClientInvoiceGenerator clientInvoiceGenerator , InvoiceHeader invoiceHeader, 
			ArrayList distinctCostCenters, LabelLayout ll, double price, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InventoryCategory ic, long processBU_ID, int subType) throws ServerArchipelException {
		
		if(invoiceHeader.getCustomer().getSplitInvoices() != 2) {
			InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(clientInvoiceGenerator, costCenterReportLines, costCenterInvoiceLines,
					invoiceLineActivitiesPerProcBU, ic, price, invoiceHeader, processBU_ID, ll, subType);
			return inv != null ? new ArrayList<InvoiceLine>(Arrays.asList(inv)) : null;
		}
		
		Iterator itCC = distinctCostCenters.iterator();
		ArrayList<InvoiceLine> invlines = new ArrayList<InvoiceLine>();
		while(itCC.hasNext()) {
			CostCenter costCenter = (CostCenter)itCC.next();
		
			ArrayList costCenterReportLinesSplitCode = ccrp.extractCostCenterReport(costCenterReportLines, costCenter.getID());
			ArrayList costCenterInvoiceLinesSplitCode = ccil.extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
			ArrayList invoiceLineActivitiesPerProcBUSplitCode = ilap.extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID()); 
			
			// Cost centers with no report or invoice entries for this group, for example ones
			// found only under another layout, produce no line.
			if(costCenterReportLinesSplitCode == null || costCenterReportLinesSplitCode.size() <= 0 || 
					costCenterInvoiceLinesSplitCode == null || costCenterInvoiceLinesSplitCode.size() <= 0) continue;
			
			InvoiceLine inv = processSplitInvoiceLinesPerCostCenter(clientInvoiceGenerator, 
					costCenterReportLinesSplitCode, costCenterInvoiceLinesSplitCode,invoiceLineActivitiesPerProcBUSplitCode, ic, price, invoiceHeader, 
					processBU_ID, ll, subType);
			if(inv != null) invlines.add(inv);
		}
			
		return invlines;
	}
	
	/**
	 * The report gives the billed quantity and the invoice lines give the amount, both rounded to
	 * the currency's invoice decimals plus 2. Example: with 2 decimals they are computed at 4. A
	 * zero quantity yields null, and callers treat that as "no line".
	 */
	private InvoiceLine processSplitInvoiceLinesPerCostCenter(ClientInvoiceGenerator clientInvoiceGenerator, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines,
			ArrayList invoiceLineActivitiesPerProcBU,
			InventoryCategory ic, double price,
			InvoiceHeader invoiceHeader, long processBU_ID, LabelLayout ll, long subType) throws ServerArchipelException {
		

	
		// The cast truncates any fractional result to a whole quantity before the zero check
		// below.
		int billQty = (int)ccrp.processCostCenterReport(costCenterReportLines, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
		double amount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 1d);
		
		if(billQty == 0) return null;
		
		// The line's code is the label layout code. Its description comes from line type 27 in the
		// customer's language, with the plant language also passed to the lookup.
		InvoiceLine invLine = createVariousInvoiceLine(
				custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(27)), 
				invoiceHeader, ll.getCode(), 
				getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(27)), invoiceHeader.getCustomer().getLanguage(), custInvGen.getInvoiceEntities().getPlantLanguage()), 
				billQty, 0d, 0d, amount, price,
				processBU_ID, "", 0d, 0d, 0, 0d);
		invLine.setInvoiceLineSubType(subType);
		invLine.setPrice(price);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		
		// Per-business-unit activities are attached to the line only when hasMoreBU returns true
		// for them. Otherwise the line keeps only the business unit passed as processBU_ID.
		boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
		if(hasMoreBU) ilap.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
		
		// Temporary IDs come from the client generator's counter, so lines built in the periodical
		// path, where it is null, get none.
		if(clientInvoiceGenerator != null) invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
		
		if(ic != null 	) {
			invLine.setInventoryCategoryCode(ic.getCategoryCode());
			invLine.setInventoryCategoryID(ic.getID());
		}
		
		return invLine;
	}
	
	
	/**
	 * Keeps the first occurrence of each layout, deduplicated with equals, in the order the items
	 * appear.
	 */
	private ArrayList<LabelLayout> getLabelLayouts(ArrayList printLabelLines) {
		ArrayList<LabelLayout> labelLayouts = new ArrayList();
		Iterator it = printLabelLines.iterator();
		while(it.hasNext()){
			PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)it.next();
			if(!labelLayouts.contains(pqri.getLabelLayout())) labelLayouts.add(pqri.getLabelLayout());
		}
		
		return labelLayouts;
	}
	
	/**
	 * Reads custInvGen without setting it, so that field must already hold the customer generator.
	 * Only PWB selections 1 and 2 lead to any lines, and the items come from the customer's
	 * initial PRINTRESIDENTIALLABELS collection.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
		if(!isInvoiceLineTypeDefined(27)) return;

		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam();
		boolean includePWB = globalParam.getPwbSelection() == 1 || globalParam.getPwbSelection() == 2;
		if(!includePWB) return; 
		
		custInvGen.write_debugMessage(1, "Create RESIDENTIAL LABEL Invoice Lines");
		ArrayList printResidentialLabelLines = custInvGen.getInitialCollection(CustomerCollection.PRINTRESIDENTIALLABELS);
		
		// A null client generator means no temporary dummy IDs and a client category of -1 for the
		// inventory category lookup.
		Print_createResidentialLabelLineInvoiceLine(null, invoiceHeader, printResidentialLabelLines, invoiceEntities);
	}

}
