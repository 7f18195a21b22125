/*
 * Builds locker-rent invoice lines (line type 20) for periodical invoices.
 * doGeneratePeriodicalLines checks the customer's locker settings and then calls
 * createLOCKER_RENTInvoiceLines. That method fills three maps keyed by price, holding cost-center
 * report entries, cost-center invoice entries and activity entries per process business unit.
 * Charge mode 1 fills them from the customer's fixed locker number per helper date; modes 2 and 3
 * fill them from the lockers in use on status-quo wearer records. Each price group then becomes
 * one invoice line, or one line per cost center when the customer splits invoices by cost center.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.invgen.comparator.ComparatorDistributionPoint;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.customer.IPDCustomerLockerPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the per-run state in the
 * superclass is not shared between generations.
 */
@Service
@Scope("prototype")
public class InvoiceLineLockerRent extends AbstractInvoiceLineGenerator {

	/**
	 * Locker price source, queried by customer, date and the constant 1; a null result is turned
	 * into the -999 missing-price marker wherever it is read.
	 */
	private IPDCustomerLockerPrice pdCustomerLockerPrice;	

	InvoiceLineLockerRent() {
		// The first value, 20, is the same line type id checked in doGeneratePeriodicalLines and
		// used to look up the line type when lines are created.
		super(20, 0);
	}

	/**
	 * Locker rent produces no direct lines, so this override adds nothing to the invoice.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException{
	}

	@SuppressWarnings("unchecked")
	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader) 
	throws ServerArchipelException{

		// Skips the whole step when the customer's invoice setup has no line type 20.
		if (!custInvGen.isInvoiceLineTypeDefined(20)) return;

		//LOCKER_RENT Invoice Lines
		if (invoiceHeader.getCustomer().getCustomerLockerManagement() != null 
				&& invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() != 0
				&& invoiceHeader.getInvoiceType() == 1) 
		{
			custInvGen.write_debugMessage(1, "Create LOCKER_RENT Invoice Line");
			createLOCKER_RENTInvoiceLines(custInvGen,invoiceHeader);
		}


	}



	@SuppressWarnings("unchecked")
	protected void createLOCKER_RENTInvoiceLines(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader) throws ServerArchipelException{


		// Set only in charge modes 2 and 3; for frequency 115 or monthly-price frequencies they
		// hold the single week whose wearer records are billed.
		int maxCostCenterAllocationYear;
		int maxCostCenterAllocationWeek;

		ArrayList<SQWearer> sqWearerLines  = custInvGen.getInitialCollection(CustomerCollection.SQWEARERS);
		
		CostCenter defaultCostCenter = custInvGen.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());
		ArrayList<java.sql.Date> helperDates =custInvGen.getInvoiceEntities().getHelperDates();

		// Without helper dates there is no period to bill, so nothing is collected and no line is
		// created.
		if (helperDates == null || helperDates.size() == 0) return;

		Iterator itLines;

		HashMap costCenterReportLinesPerPrice = new HashMap();
		HashMap costCenterInvoiceLinesPerPrice = new HashMap();
		HashMap invoicelineActivitiesPerProcBUPerPrice = new HashMap();

		///////////////////////////////////////////////////////////////////////////////////
		// Managing The PRICE - Either 1 price used for all the locker rent invoice lines
		// or a price per Date
		int invoicePriceDeterminationMethod = custInvGen.getSettingOrModule().getInvoicePriceDeterminationMethod();
		// -999 is the missing-price marker; it survives as a map key and later yields a zero
		// amount.
		double price = -999D;
		// Passed to every process call below; it becomes 4.33 only for frequency 115 when the
		// coefficient setting is 1, and stays 1 otherwise.
		double coeff = 1D;

		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
		long processBU_ID = -1L;
		
		// One price for the whole invoice, read at the invoice end date, when the determination
		// method is 0 or the frequency is 115 or monthly-priced. In any other case price stays
		// -999 here and is looked up per date inside the loops.
		if (invoicePriceDeterminationMethod == 0 || invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
			//In case the price is common for the whole period, then the price selected is the one corresponding to the end date of the invoice
			IPOPrice poPrice =  pdCustomerLockerPrice.getActualPrice(invoiceHeader.getCustomer().getID(),invoiceHeader.getEndDate(),1);
			//if there is no price found, -999 marks the missing price
			price = poPrice == null ? -999D : poPrice.getPrice();
			if(invoiceHeader.getInvoiceFrequency().getID()==115L ){
				// For frequency 115 the looked-up price is converted with the factor 4.33 before
				// any entry is stored under it.
				price= transformInMonthlyPrice(price, invoiceHeader, 4.33,false,settingsAndModules.getCoefficientCalculationSS());
				coeff= settingsAndModules.getCoefficientCalculationSS()==1?4.33:1D;
			}
		}


		// Mode 1 bills the customer's fixed locker number rather than counted usage, always
		// against the default cost center and default business unit.
		if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() == 1){
			if(helperDates.size()==0) return;
			processBU_ID = invoiceHeader.getCustomer().getDefaultBU().getID();
			if(invoiceHeader.getInvoiceFrequency().getID()==115L ||isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
				// For frequency 115 and monthly-price frequencies only one entry is stored, dated
				// at the last helper date, so the fixed number is billed once per invoice.
				Date endDate = (helperDates.get(helperDates.size() - 1));
				ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,defaultCostCenter,endDate,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
				ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,defaultCostCenter,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
				ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, invoiceHeader.getCustomer().getDefaultBU(), defaultCostCenter, endDate,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
			}else{
				itLines  = helperDates.iterator();

				while (itLines.hasNext()){
					Date date = ((Date)itLines.next());
					// With determination method 0 the single price from above is kept; otherwise
					// each helper date gets its own price. Dates with different prices therefore
					// land under different keys and become separate lines.
					if(invoicePriceDeterminationMethod !=0){
						IPOPrice poPrice =  pdCustomerLockerPrice.getActualPrice(invoiceHeader.getCustomer().getID(),date,1);
						//if there is no price found, -999 marks the missing price
						price = poPrice == null ? -999D : poPrice.getPrice();
					}
					ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,defaultCostCenter,date,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
					ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,defaultCostCenter,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
					ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, invoiceHeader.getCustomer().getDefaultBU(), defaultCostCenter, date,invoiceHeader.getCustomer().getCustomerLockerManagement().getFixedNumberBank(),price);
				}
			}
		}

		if (invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() == 2 || invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeRent() == 3){

			maxCostCenterAllocationYear = 0;
			maxCostCenterAllocationWeek = 0;
			
			if(invoiceHeader.getInvoiceFrequency().getID()==115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
				java.sql.Date endDate =  (helperDates.get(helperDates.size() - 1));
				// The week before the last helper date defines the billed week. For example, if
				// that previous week end falls in week 22, only records for week 22 of that year
				// pass the filter below.
				maxCostCenterAllocationYear = ABSUtil.getYearNumberOfWeek(ABSUtil.getPrevEndOfWeekBeforeDate(endDate));
				maxCostCenterAllocationWeek = ABSUtil.getWeekNumber(ABSUtil.getPrevEndOfWeekBeforeDate(endDate));				
			}

			// Returns before any line is built when there are no wearer records, even if charge
			// mode 2 or 3 applies.
			if (sqWearerLines == null || sqWearerLines.size() == 0) return;

			itLines  = sqWearerLines.iterator();

			while (itLines.hasNext()){
				SQWearer sqWearer = ((SQWearer)itLines.next());
				
				// For weekly-number or monthly frequencies only the last week of the period is billed
				if((invoiceHeader.getInvoiceFrequency().getID()!=115L 
						&& !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
					|| sqWearer.getStatusQuoHeader().getYear() != maxCostCenterAllocationYear
					|| sqWearer.getStatusQuoHeader().getWeek() != maxCostCenterAllocationWeek)
				&&
					(invoiceHeader.getInvoiceFrequency().getID()==115L 
							|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
									)) continue;

				custInvGen.write_debugMessage(4,"BILLQTY="+sqWearer.getLockersInUse()+", year="+sqWearer.getStatusQuoHeader().getYear()+", week="+sqWearer.getStatusQuoHeader().getWeek());

				// Records with zero lockers in use add nothing.
				if (sqWearer.getLockersInUse() != 0L){ 
					// The line's business unit comes from the first counted record unless mode 1
					// already set it from the customer's default.
					if((processBU_ID == -1L || processBU_ID == 0L )) processBU_ID = sqWearer.getStatusQuoHeader().getProcessBusinessUnit().getID();
					// Entry date is the last day of the record's week; the week start uses the
					// default Calendar's first day of week, so it follows the JVM locale.
					java.sql.Date date = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
					//In case the price is to be determined by date, run the function to find the correct price
					if(invoicePriceDeterminationMethod !=0 && invoiceHeader.getInvoiceFrequency().getID()!=115L && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
						IPOPrice poPrice =  pdCustomerLockerPrice.getActualPrice(invoiceHeader.getCustomer().getID(),date,1);
						//if there is no price found, -999 marks the missing price
						price = poPrice == null ? -999D : poPrice.getPrice();
					}
					ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,sqWearer.getDistributionPoint().getCostCenter(),sqWearer.getStatusQuoHeader().getYear(),sqWearer.getStatusQuoHeader().getWeek(),sqWearer.getLockersInUse(),price);
					ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,sqWearer.getDistributionPoint().getCostCenter(),sqWearer.getLockersInUse(),price);
					// The cost center is passed to activity entries only when split invoices is 2,
					// and null otherwise, which matches the later extraction by cost center.
					ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesPerProcBUPerPrice, sqWearer.getStatusQuoHeader().getProcessBusinessUnit(),invoiceHeader.getCustomer().getSplitInvoices()!=2 ? null : (sqWearer.getDistributionPoint().getCostCenter()), date,sqWearer.getLockersInUse() ,price);
				}
			}
		}
		

		ArrayList<DistributionPoint> distributionPoints = null;
			

		// Distribution points are loaded and sorted only for split invoicing, so the
		// per-cost-center lines come out in comparator order.
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2)
		{

			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1L,-1L,-1L,-1L,-1L,-1L,-1L,-1L );
			Collections.sort(distributionPoints,new ComparatorDistributionPoint());
		}

		if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.size() == 0) return;

		Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();

		while(itCostCenterReportLinesPerPrice.hasNext()){

			Double dPrice = (Double) itCostCenterReportLinesPerPrice.next()  ;
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);

			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);

			// The activity map may lack this price key, in which case null is passed on to the
			// process calls.
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) (invoicelineActivitiesPerProcBUPerPrice != null && invoicelineActivitiesPerProcBUPerPrice.size() >0 ? invoicelineActivitiesPerProcBUPerPrice.get(dPrice) : null);
			// Each group is processed with its own key price, not the last price left by the
			// collection loops.
			price = dPrice ;

			// With one active distribution point or fewer, the split is skipped and a single line
			// is made per price.
			if(invoiceHeader.getCustomer().getSplitInvoices() == 2 &&	distributionPoints != null && distributionPoints.size() > 1)
			{
				Iterator itCC = distributionPoints.iterator();
				// Several distribution points can share a cost center; the list (compared with
				// equals) keeps one cost center from producing two lines.
				ArrayList<CostCenter> processedCostCenter = new ArrayList<CostCenter>();

				while (itCC.hasNext())
				{
					CostCenter costCenter = ((DistributionPoint)itCC.next()).getCostCenter();

					if (!processedCostCenter.contains(costCenter))
					{
						ArrayList costCenterReportLinesSplit = ccrp.extractCostCenterReport(costCenterReportLines,costCenter.getID());
						ArrayList costCenterInvoiceLinesSplit = ccil.extractCostCenterInvoice(costCenterInvoiceLines,costCenter.getID());
						ArrayList invoiceLineActivitiesPerProcBUSplit = ila.extractILA_basedOnCostCenter(invoicelineActivitiesPerProcBU,costCenter.getID());

						// A cost center with no report entries at this price gets no line.
						if(costCenterReportLinesSplit!= null && costCenterReportLinesSplit.size()>0)
						{
							// The process calls work with two more decimals than the currency uses
							// (2 becomes 4); only the final amount is rounded to the currency's
							// decimals.
							double quantity = ccrp.processCostCenterReport(costCenterReportLinesSplit, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,1,coeff);
							// A missing price gives amount 0 but still a line with its quantity.
							// Otherwise, for example, price 3.5 × quantity 12 = 42.0, rounded when
							// the line is created.
							double amount = price == -999D ? 0D : (price * quantity);
							ccil.processCostCenterInvoice(costCenterInvoiceLinesSplit, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,1, coeff);
							ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBUSplit, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,1, coeff);
							InvoiceLine invLine = createVariousInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(20), invoiceHeader, res.getString("LOCKER_RENT"),getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(20),invoiceHeader.getCustomer().getLanguage(),custInvGen.getInvoiceEntities().getPlantLanguage()), quantity, 0D, 0D, ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0D, processBU_ID, "", 0D, 0D,0,0D);
							// The group price, including a -999 marker, is stored on the line as
							// is.
							invLine.setPrice(price);
							setAllRelatedInfo(costCenterReportLinesSplit, costCenterInvoiceLinesSplit, invoiceLineActivitiesPerProcBUSplit, invLine);
						}
					}
					processedCostCenter.add(costCenter);
				}
			}else{
				// Unsplit case: all entries at this price form one line whose quantity is computed
				// from the report entries.
				double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,1,coeff);
				double amount = price == -999D ? 0D : (price * quantity);
				ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,1,coeff);
				ila.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,1,coeff);
				InvoiceLine invLine = createVariousInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(20), invoiceHeader, res.getString("LOCKER_RENT"),getInvLineDescription(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(20),invoiceHeader.getCustomer().getLanguage(),custInvGen.getInvoiceEntities().getPlantLanguage()), quantity, 0D, 0D, ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0D, processBU_ID, "", 0D, 0D, 0, 0D);
				invLine.setPrice(price);
				setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine);
			}

		}

	}
	
	


}
