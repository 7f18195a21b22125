package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
	protected InvoiceHeader previousIH;
	protected ArrayList previousIHsInAdvanceToCorrect;
	
	protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, 
			double priceNoMatterFrequency, double discount, ProductListPerCustomer plpc,
			ArrayList weeksPerYear, DeliveryScheme previousDeliveryScheme, ArrayList<PriceListPerCustomer> priceLists)
			throws ServerArchipelException {

		int frequency = 0;
		String previousDeliverySchemeCode = "";
		if (previousDeliveryScheme != null) {
			previousDeliverySchemeCode = previousDeliveryScheme.getCode();
			frequency = previousDeliveryScheme.getFrequency();
		}
		
		double price = priceNoMatterFrequency;
	
		//If the rent price must be picked from the price list, first verify if a RENT price for given weeksPerYear & frequency exists
		if (plpc.isRentPriceFrequency()) {
			GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					(plpc.getDateActive() != null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0 ?
							//if the plpc is activated after the invoice end date, take the price at the next period end date
							invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate()));
			// -999.0 is the "no price found" marker used throughout this class; later steps test
			// for it before computing amounts or net prices, so a missing list price must keep
			// this exact value.
			price = (gPrice == null ? -999.0 : gPrice.getPrice());
			
			showDebugMessage(proxyPL, logProcessing, 4, "Frequency=" + frequency + ", date=" + invoiceHeader.getEndDate() + ", Price=" + price);
		}

		if (inAdvancePriceDate == 1) {
			// First verify if there is a pricing in advance on given date, 
			// and use it instead of a future price or a price at invoice date
			for (PriceListPerCustomer pr : priceLists) {
				// Each price list is passed on its own, so the first list in priceLists that
				// yields a price wins; list order therefore decides the price.
				ArrayList ar = new ArrayList<PriceListPerCustomer>();
				ar.add(pr);
				double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, ar, frequency);
				// A -999.0 from one list does not overwrite a price found earlier.
				if (priceInAdv != -999.0) {
					price = priceInAdv; //if price available for date, save it
				}
				//else keep looking
				if (price != -999.0) //if any price was ever found, use it
					break;
			} 
		} else 
		if (isInvoiceFuturePrice) {
			price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, frequency);
		}
		
		// Netting a -999.0 marker would turn it into an ordinary-looking price and hide that
		// nothing was found, so the marker is left untouched.
		if (isNETPRICEONINVOICE && price != -999.0) { //important to check if price!=-999.0 otherwise nothing is found
			price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
			// The discount is already folded into the net price, so it is cleared to keep it from
			// being applied a second time on the line.
			discount = 0.0;
		}
		
		boolean found = false;
		if (invoiceHeader.getInvoiceLines() != null) {
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			
			//Search to see if a rent in advance invoice line has already been created
			while (it.hasNext()) {
				InvoiceLine crtInvLine = (InvoiceLine) it.next();
				// A line is reused only if type 1, subtype 7, product, size, finishing method,
				// delivery scheme code, the exact set of weeks (checked both ways, so order and
				// subsets don't match) and the price all agree; any difference creates a separate
				// line.
				if ((crtInvLine.getInvoiceLineType().getType() == 1) &&
						(crtInvLine.getInvoiceLineSubType() == 7L) && 
						(((InvoiceLineProduct)crtInvLine).getProduct().equals(plpc.getProduct())) && 
						(((InvoiceLineProduct)crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition())) && 
						(((InvoiceLineProduct)crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod())) && 
						//check delivery scheme as well
						((((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null) || 
						(	((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() != null &&
							previousDeliverySchemeCode != null &&
							((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode)
						)) && 
						((InvoiceLineProduct)crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) &&
						weeksPerYear.containsAll(((InvoiceLineProduct)crtInvLine).getWeeksOfYear()) &&
						crtInvLine.getPrice() == price) {
					found = true;		
					
					//we found a rent in advance invoice line, merge the loose CCRLs, CCILs and IALs into it, 
					//process them and expand the quantity of the invoice line
					mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
					mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);
					mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);					
					// Quantity and amount are recomputed from the merged lists rather than added
					// to the old values, so merging the same lines twice would double them.
					double quantity = processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
							plpc.getFinishingMethod().getPriceFactor(),invoiceHeader, 1);		
					double amount = processCostCenterInvoiceWithPriceCoefficient(crtInvLine.getAllCostCenterInvoiceLines(), price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(),invoiceHeader, 1);
					crtInvLine.setBilledQty(quantity);					
					crtInvLine.setAmount(amount);
					break;
				}
			}
		}
		if (!found) { //no rent in advance invoice line found, so create new loose invoice lines
			InvoiceLine invLine = createInvoiceLine (proxyPL, logProcessing, invoiceHeader, costCenterReportLines, 
					costCenterInvoiceLines, additionInvoiceLines, price, discount, plpc, previousDeliverySchemeCode, 
					1, 7);
			// Weeks are stored on the new line so that a later call for the same weeks can find it
			// and merge into it.
			if (invLine != null) { //== null if there are no cost center report lines
				((InvoiceLineProduct)invLine).setWeeksOfYear(weeksPerYear);
			}
		}
	}
	
	protected void createInvoiceLineConsecutiveWeeks(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			double price, double discount, ProductListPerCustomer plpc, String deliverySchemeCode,
			int invoiceLineType, int subType) throws ServerArchipelException {
		ArrayList costCenterReportLinesCW;
		ArrayList costCenterInvoiceLinesCW;
		ArrayList additionInvoiceLinesCW;
		// A null or empty list produces no invoice lines at all.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0) 
			return;

		// Starting at year 0 / week 0 means the first report line never counts as consecutive, so
		// it always opens a new series, and the empty-list check keeps the first series from
		// emitting an empty line.
		int previousYear = 0;
		int previousWeek = 0;
		
		/*
		 * Create different invoice line for each series of consecutive weeks
		 */
		costCenterReportLinesCW = new ArrayList();
		costCenterInvoiceLinesCW = new ArrayList();
		additionInvoiceLinesCW = new ArrayList();

		Iterator it = costCenterReportLines.iterator();
		while (it.hasNext()) {
			CostCenterReport costReportInfo = (CostCenterReport) it.next();
			int year = costReportInfo.getYear();
			int week = costReportInfo.getWeek();

			//check if 2 consecutive weeks are getting calculated (SPECIAL HANDLING FOR RENT)
			if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week)) {
				//if the current week does not follow the last one, the current series of consecutive weeks ends, therefore :
				//-create invoice line for the current list of CCRL
				if (costCenterReportLinesCW.size() > 0)
					createInvoiceLine (proxyPL, logProcessing, invoiceHeader, 
							costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW,
							price, discount, plpc, deliverySchemeCode, 
							invoiceLineType, subType);
				//-init new list for the next series of consecutive weeks
				costCenterReportLinesCW = new ArrayList();
				costCenterInvoiceLinesCW = new ArrayList();
				additionInvoiceLinesCW = new ArrayList();
			}
			costCenterReportLinesCW.add(costReportInfo);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW, costReportInfo.getCostCenter(), costReportInfo.getQuantity(), costReportInfo.getAmount());
			// Each week gets its own addition entry with the week's quantity, so one line's
			// additions cover exactly its run of weeks.
			insertOrUpdateInvoiceLineAddition(additionInvoiceLinesCW, null, year, week, costReportInfo.getQuantity(), 1);
			previousYear = year;
			previousWeek = week;
		}
		// The last series is never closed inside the loop, so it is flushed here.
		if (costCenterReportLinesCW.size() > 0)
			createInvoiceLine(proxyPL, logProcessing, invoiceHeader, 
					costCenterReportLinesCW, costCenterInvoiceLinesCW, additionInvoiceLinesCW,
					price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);					
	}

	protected InvoiceLine createInvoiceLine(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double price, double discount, 
			ProductListPerCustomer plpc, String deliverySchemeCode, int invoiceLineType, int subType) throws ServerArchipelException {
		// Returns null for a null or empty list; callers must check for null before using the
		// line.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0) 
			return null;

		double quantity = processCostCenterReport(costCenterReportLines, price, discount, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
				plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0;
		// With no price found the amount stays 0 while the quantity is still billed, so the line
		// shows the volume at no charge.
		if (price != -999.0)				
			notRoundedAmount = processCostCenterInvoice (costCenterInvoiceLines, price, discount, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
				plpc.getFinishingMethod().getPriceFactor()); 

		InvoiceLine invLine = createProductInvoiceLine(	proxyPL, logProcessing,
					invoiceLineTypes[invoiceLineType], 
							invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(),
					price, 
					discount, quantity, 0, 0L,
					notRoundedAmount, 
					plpc.getProcessBU_ID(), 
					0, "", plpc);
		// The remark includes the delivery scheme frequency so the missing frequency-dependent
		// price can be traced.
		if (plpc.isRentPriceFrequency() && price == -999.0) { //if no price was found, note it on the invoice line
			int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliverySchemeCode);
			invLine.setRemark(res.getString(" proxyPL_Message4") + ":" + " " + frequency);
		}
		invLine.setInvoiceLineSubType(subType);
		((InvoiceLineProduct)invLine).setDeliverySchemeCode(deliverySchemeCode);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setAllInvoiceLineAdditions(additionInvoiceLines);
		return invLine;
	}
		
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines, ArrayList correctionInvoiceLines, boolean justAdditions,
			Hashtable allActiveRENTPriceListsPerDate,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections)
			throws ServerArchipelException {
		
		ArrayList invLinesToBeInvoiced;
		ArrayList invLinesAlreadyInvoiced;
		
		//Get the lines that should have been invoiced:		
		invLinesToBeInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader,
				plpc, standardDeliveryLines);
		
		// Already-invoiced quantities are subtracted only when a previous header with a
		// next-period start exists; otherwise everything that should have been invoiced is billed.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
			//get the lines that already have been invoiced:
			invLinesAlreadyInvoiced = getAlreadyInvoicedLines(plpc, 
					startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, 
					standardDeliveryLines);
			
			invLinesToBeInvoiced = subtractInvoiceQuantities(justAdditions, 
					invLinesToBeInvoiced, invLinesAlreadyInvoiced, standardDeliveryLines);
		}
		
		//...and create the invoice lines
		if (invLinesToBeInvoiced != null && invLinesToBeInvoiced.size() > 0)
			compressAndCreateInvoiceLines(proxyPL, logProcessing, 
					invoiceHeader, plpc, invLinesToBeInvoiced, allActiveRENTPriceListsPerDate);	
	}

	/**
	 * Builds one pseudo line per product, delivery scheme, cost center and week from the standard
	 * delivery lines; all carry price -999.0 and are only used for comparison.
	 */
	protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines) throws ServerArchipelException {
		ArrayList invLines = new ArrayList(); //"pseudo-invoice lines" that we want to build

		showDebugMessage(proxyPL, logProcessing, 5, "Calculate what should have been invoiced between "
						+ invoiceHeader.getStartDate() + " and " + invoiceHeader.getEndDate());
		
		Iterator itSDL = standardDeliveryLines.iterator();
		while (itSDL.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
			showDebugMessage(proxyPL, logProcessing, 4, "StdDelLineID=" + sdl.getID()
					+ ", delScheme=" + (sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : "null")
					+ (sdl.getDeliveryScheme() != null ? ", frequency=" + sdl.getDeliveryScheme().getFrequency() : "")
					+ ", costCenterID= " + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID()
					+ ", fixedRentQty=" + sdl.getFixedRentQuantity() + ", delivery weeks/year (YYYYWW)="
					+ sdl.getAllDeliveryWeeksPerYear());

			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while (itYW.hasNext()) {
				int deliveryYearWeek = ((Integer) itYW.next()).intValue();
				// Delivery weeks are encoded as YYYYWW; for example 202415 gives year 2024 and
				// week 15.
				int year = deliveryYearWeek / 100;
				int week = deliveryYearWeek - year * 100;

				// Lines without a delivery scheme are skipped, and rent is billed only when
				// shouldBillRentFromSDL approves the last day of that week.
				if (sdl.getDeliveryScheme() != null && shouldBillRentFromSDL(sdl, ABSUtil.getLastWeekDate(year, week), false)) { 
					
					InvoiceLineProduct ilp = new InvoiceLineProduct();
					ilp.setProduct(plpc.getProduct());
					ilp.setSizeDefinition(plpc.getSizeDefinition());
					ilp.setFinishingMethod(plpc.getFinishingMethod());
					ilp.setDeliverySchemeCode(sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : null);
					ilp.setDeliverySchemeFrequency(sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getFrequency() : 0);

					CostCenterReport ccr = new CostCenterReport();
					ccr.setCostCenter(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					ccr.setYear(year);
					ccr.setWeek(week);
					ccr.setQuantity(sdl.getFixedRentQuantity());
					ilp.setAllCostCenterReportLines(new ArrayList());
					ilp.getAllCostCenterReportLines().add(ccr);
					ilp.setPrice(-999.0);

					// Several delivery lines for the same key and week are combined into one
					// pseudo line by adding their fixed rent quantities.
					InvoiceLine ilpAlreadyInArray = getInvoiceLineFromArray(ilp, invLines);
					if (ilpAlreadyInArray != null) {
						CostCenterReport ccrAlreadyInArray = (CostCenterReport) ilpAlreadyInArray.getAllCostCenterReportLines().get(0);
						ccrAlreadyInArray.setQuantity(ccrAlreadyInArray.getQuantity() + sdl.getFixedRentQuantity());
						ilpAlreadyInArray.setAllCostCenterReportLines(new ArrayList());
						ilpAlreadyInArray.getAllCostCenterReportLines().add(ccrAlreadyInArray);
					} else {
						invLines.add(ilp);
					}
				}
			}
		}
		return invLines;
	}


	/**
	 * Compares only the first cost center report of each line, which is enough because every
	 * pseudo line built here holds exactly one.
	 */
	protected InvoiceLineProduct getInvoiceLineFromArray(InvoiceLineProduct ilp, ArrayList invLines) {
		CostCenterReport ccr = (CostCenterReport) ilp.getAllCostCenterReportLines().get(0);
		Iterator it = invLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct ilpx = (InvoiceLineProduct)it.next();
			CostCenterReport ccrx = (CostCenterReport) ilpx.getAllCostCenterReportLines().get(0);
			if ((ilpx.getProduct().equals(ilp.getProduct())) && 
					(ilpx.getSizeDefinition().equals(ilp.getSizeDefinition())) && 
					(ilpx.getFinishingMethod().equals(ilp.getFinishingMethod())) && 
					((ilpx.getDeliverySchemeCode() == null && ilp.getDeliverySchemeCode() == null) || 
							(ilpx.getDeliverySchemeCode() != null &&
							ilp.getDeliverySchemeCode() != null &&
							ilpx.getDeliverySchemeCode().equals(ilp.getDeliverySchemeCode()))) && 
					(ccr.getCostCenter().equals(ccrx.getCostCenter())) &&
					(ccr.getYear() == ccrx.getYear()) &&
					(ccr.getWeek() == ccrx.getWeek()) ) {
				return ilpx;
			}
		}
		return null;
	}

	protected ArrayList getAlreadyInvoicedLines(ProductListPerCustomer plpc, int startYearCorrections, 
			int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList standardDeliveryLines) throws ServerArchipelException {
		
		ArrayList invLines = new ArrayList();
		InvoiceLineProduct line;
		InvoiceLine crtIl;
		// With no previous in-advance headers to correct, an empty list is returned, so nothing
		// gets subtracted.
		if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.size() <= 0)
			return invLines; // no lines found already invoiced
		
		Iterator itH = previousIHsInAdvanceToCorrect.iterator();
		while (itH.hasNext()) {
			InvoiceHeader ih = (InvoiceHeader) itH.next();
			if (ih.getInvoiceLines() == null)
				continue;

			Iterator itL = ih.getInvoiceLines().iterator();
			while (itL.hasNext()) {
				crtIl = (InvoiceLine)itL.next();
				// Both subtype 7 and subtype 8 lines count as already invoiced.
				if ((crtIl.getInvoiceLineSubType() == 7L || 
						crtIl.getInvoiceLineSubType() == 8L) && 
						(crtIl instanceof InvoiceLineProduct) &&
						((InvoiceLineProduct) crtIl).getProduct().equals(plpc.getProduct())
						&& ((InvoiceLineProduct) crtIl).getSizeDefinition().equals(plpc.getSizeDefinition())
						&& ((InvoiceLineProduct) crtIl).getFinishingMethod().equals(plpc.getFinishingMethod())) {
					
					// Get all the Costcenter-report lines
					ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(crtIl.getID());
					crtIl.setAllCostCenterReportLines(allccrLines);
					Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
					while (itCC.hasNext()) {
						CostCenterReport ccr = (CostCenterReport) itCC.next();
						// A week counts only if it falls within the inclusive correction range, on
						// or after the activation week, and strictly before the week of
						// getDateUtilCorrection when that date is set.
						if (ABSUtil.compareYearWeeks(startYearCorrections, startWeekCorrections,
								ccr.getYear(), ccr.getWeek()) <= 0 &&
								ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), 
										endYearCorrections, endWeekCorrections) <= 0 &&
								//not before the activation date
								ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(), 
										ABSUtil.getYearNumberOfWeek(plpc.getDateActive()), 
										ABSUtil.getWeekNumber(plpc.getDateActive())) >= 0 &&
								//if deactivation date is given, implement it too
								(plpc.getDateUtilCorrection() == null || 
										(plpc.getDateUtilCorrection() != null &&
										ABSUtil.compareYearWeeks(ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection()), 
												ABSUtil.getWeekNumber(plpc.getDateUtilCorrection()), 
												ccr.getYear(), ccr.getWeek()) > 0))) {
							// Each matching week becomes its own copied line with a single report
							// line, which matches the one-week shape of the pseudo lines it is
							// subtracted from.
							line = (InvoiceLineProduct) crtIl.makeCopy();
							line.setAllCostCenterReportLines(new ArrayList());
							line.getAllCostCenterReportLines().add(ccr);
							invLines.add(line);
						}
					}
				}
			}
		}
		return invLines;
	}

	protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced,
			ArrayList invLinesAlreadyInvoiced, ArrayList standardDeliveryLines) {
		// Passes false as the extra flag of the overload.
		return subtractInvoiceQuantities(justAdditions, invLinesToBeInvoiced, invLinesAlreadyInvoiced, false, standardDeliveryLines);
	}
	
	
}
