package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each invoice run its own generator state.
 */
@Service
@Scope("prototype")
public class InvoiceLineEmblemRent extends AbstractInvoiceLineRentGenerator {

	InvoiceLineEmblemRent(){
		super(19, 0);
	}

	@Override
	protected String getClassName() {
		return null;
	}

	@Override
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException  {
		// Nothing is done unless line type 19 is configured for the customer.
		if (!custInvGen.isInvoiceLineTypeDefined(19))
			return;

		
		boolean useSQItemFromPreviousWeek = invoiceEntities.isUseSQItemFromPreviousWeek();
		boolean hasBM2Excess =	custInvGen.getSettingOrModule().hasModule("BM2EXCESS");

		// A fresh rent entity bean is put on the customer parameters for this run and cleared
		// again at the end.
		iLR_InvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
		InvoiceParametersForCustomerDTO param = custInvGen.getParam(); 
		param.setiLR_InvoiceEntities(iLR_InvoiceEntities);
		
		ArrayList<DTOSQItemsInCirculation> sqItemLines = (ArrayList<DTOSQItemsInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQITEMSFOREMBLEM);
		custInvGen.write_debugMessage(1, "Create EMBLEMRENT Invoice Lines");
		custInvGen.write_debugMessage(3, 
				"SQItemInCirculation: " + sqItemLines.size() + " lines found, start date: " + invoiceHeader.getStartDate() + " to date " + invoiceHeader.getEndDate() + (useSQItemFromPreviousWeek?" useSQItemFromPreviousWeek":""));	
		//---------------------------------------------------------------------------------------------------------------------------
		//STEP1: build the quantity collections per emblem template, based on PLPC collection and quantity info from Item Status Quo
		//---------------------------------------------------------------------------------------------------------------------------
		//SQ circulation alone is not enough to invoice EMBLEMRENT => must be completed by a PLPC record
		if (isInvoiceLineTypeDefined(1)||
			isInvoiceLineTypeDefined(2)||			
			isInvoiceLineTypeDefined(5)||
			isInvoiceLineTypeDefined(26)
			|| isInvoiceLineTypeDefined(28)
		) {
			//must be completed with PLPC lines if generated in the invoice
			ArrayList plpcLines = custInvGen.getInitialCollection(CustomerCollection.PLPC);
			
			custInvGen.write_debugMessage(1, "Number of PLPC lines="+ plpcLines.size());
			// An empty PLPC or SQ collection ends generation early; the parameter entities are
			// then not reset to null.
			if (plpcLines.isEmpty() || sqItemLines.isEmpty()) {
				return;
			}
				
			//---------------------------------------------------------------------------------------------------------
			//Collections keyed by emblem template, filled with the SQ items in circulation matching a PLPC line
			//---------------------------------------------------------------------------------------------------------
			
			Hashtable ccrQuantities = new Hashtable();
			Hashtable cciQuantities = new Hashtable();
			Hashtable ilaPerProcessBU = new Hashtable();
			
			Iterator it = plpcLines.iterator();
			// processBU_ID is set only once, from the first matching SQ record, and reused for
			// every emblem line.
			long processBU_ID = -1;
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
				
				//look inside the SQ lines if R corresponding 
				Iterator itLines = sqItemLines.iterator();
				while (itLines.hasNext()) {
					DTOSQItemsInCirculation sqItemInCirculation = (DTOSQItemsInCirculation)itLines.next();
					
					//TODO: verify why EmblemTemplate can be null??
					if (sqItemInCirculation.getEmblemTemplate() != null && 
						sqItemInCirculation.getEmblemTemplate().isRentEmblem() &&
						(plpc.getProduct().getID() == sqItemInCirculation.getProductID()) &&
						(plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefID() || 
						 plpc.getSizeDefinition().getCode().equals("*") /*Wildcard size def*/) &&
						(plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethodID()
	
						)
					) {
						
						// Frequency 115 and monthly-price frequencies keep only the SQ week ending
						// just before the invoice end date; other frequencies keep all matching
						// records.
						boolean considerThisRecord = true;
						
						//Add a filter to get only SQItems matching the weeks to invoice 
						if (invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
							Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
							int maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
							int maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
							
							// Year and week must both match; for example week 52 of the previous
							// year does not match week 52 of the current year.
							considerThisRecord = maxYear == sqItemInCirculation.getStatusQuoHeader().getYear() && maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek();
							if (considerThisRecord)
								custInvGen.write_debugMessage(3, "Product=" +  plpc.getProduct().getCode() + ", SizeDef=" + plpc.getSizeDefinition().getCode() + ", FinMeth=" +  plpc.getFinishingMethod().getCode()
											+ ", EmblemTemplate=" + sqItemInCirculation.getEmblemTemplate().getCode() + ", MaxSQYear=" + maxYear + ", MaxSQWeek=" + maxWeek);
						}
						
						// Every kept record adds the same quantity to three collections keyed by
						// emblem template: report per cost center, invoicing per cost center, and
						// activity per process business unit.
						if (considerThisRecord) {
							//technical or terminal ProcessBU with products involved in the contract:
							//must correspond to the first SQ Item matching the criteria
							if (processBU_ID == -1 || processBU_ID == 0)
								processBU_ID = sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID();
							//---------------------
							//Step1: build quantity collection by cost center => record collection in SQ circulation
							//---------------------
							long qtyToAdd = (sqItemInCirculation.getQtyRentEmblem());
							
							//add circulation life time
							if (plpc.getPercentageAfterDepreciation() > 0)
								qtyToAdd += sqItemInCirculation.getBeyondLifeTimeCirc();
							
							// Lists are created lazily per emblem template, so templates with no
							// matches never get a line.
							ArrayList costCenterReportLines = (ArrayList)ccrQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if (costCenterReportLines == null) {
								costCenterReportLines = new ArrayList();
								ccrQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterReportLines);
							}
							ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, new CostCenter(sqItemInCirculation.getCostCenterID()), sqItemInCirculation.getStatusQuoHeader().getYear(), sqItemInCirculation.getStatusQuoHeader().getWeek(), qtyToAdd);
							
							//---------------------
							//Step1b: build quantity collection by invoicing cost center => record collection in SQ circulation
							//---------------------
							ArrayList costCenterInvoiceLines = (ArrayList)cciQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if (costCenterInvoiceLines == null) {
								costCenterInvoiceLines = new ArrayList();
								cciQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterInvoiceLines);
							}
							ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, new CostCenter(sqItemInCirculation.getCostCenterID()), qtyToAdd);
							
							//---------------------
							//Step1c: build quantity collection by process business unit  => one per SQ record
							//---------------------
							//must be specific to each SQItem => use a different collection
							ArrayList invoicelineActivitiesPerProcBU = (ArrayList)ilaPerProcessBU.get(sqItemInCirculation.getEmblemTemplate());
							
							if (invoicelineActivitiesPerProcBU == null) {
								invoicelineActivitiesPerProcBU = new ArrayList();
								ilaPerProcessBU.put(sqItemInCirculation.getEmblemTemplate(), invoicelineActivitiesPerProcBU);
							}
							
							ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(
									invoicelineActivitiesPerProcBU, 
									new BusinessUnit(sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID()), 
									null, 
									sqItemInCirculation.getStatusQuoHeader().getYear(), 
									sqItemInCirculation.getStatusQuoHeader().getWeek(), 
									qtyToAdd,
									0D);
						}
						//don't remove the sqItems related to this product until you have verified all of them when there are no simple periods
						if (!(invoiceHeader.getInvoiceFrequency().getID() == 115L && isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())))
							itLines.remove();
					}
				}
				// The processed SQ lines are handed back as reduced data, so other generators do
				// not count these items again.
				custInvGen.reduceDataToProcess(CustomerCollection.SQITEMSFOREMBLEM, sqItemLines);
			}
	
			//Now that you have the quantities of EMBLEMRENT per emblem template
			//1. get the applicable price
			//2. create an invoice line with the quantity from the cost center collection
			Enumeration enumIter = ccrQuantities.keys();
			// One invoice line is created per emblem template collected above.
			while (enumIter.hasMoreElements()) {
				EmblemTemplate et = (EmblemTemplate)enumIter.nextElement();
				ArrayList costCenterReportLines = (ArrayList)ccrQuantities.get(et);
				ArrayList costCenterInvoiceLines = (ArrayList)cciQuantities.get(et);	
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)ilaPerProcessBU.get(et);
						
				// get customer price
				GenericPrice currentPrice = pdPrices.findPrice(
						8, 
						et, invoiceHeader.getEndDate());
	
				// -999 marks a missing price; the invoicing cost center amount is then skipped and
				// stays 0.
				double price = currentPrice == null?-999D: currentPrice.getPrice(); 
				
				//---------------------
				//Step1: process quantity collection by cost center => one per SQE record
				//---------------------
				double coeff = 1;
				// For frequency 115 the weekly price is turned into a monthly one with 4.33 weeks
				// per month; for example weekly 10.00 gives roughly 43.30.
				if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
					//generate a price per month based on the weekly price
					price = (transformInMonthlyPrice(price, invoiceHeader, 4.33, hasBM2Excess, settingsAndModules.getCoefficientCalculationSS()));
					// The coefficient is 4.33 only when the calculation setting is 1; otherwise
					// quantities keep factor 1.
					coeff = settingsAndModules.getCoefficientCalculationSS() == 1?4.33:1;
				}
				
				// Two extra decimals beyond the currency's invoice precision keep intermediate
				// amounts unrounded.
				double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1,coeff);
				
				custInvGen.write_debugMessage(4, "Emblem Template=" + et.getCode() + ", Qty=" + quantity + ", Price" + (invoiceHeader.getInvoiceFrequency().getID() == 115L?"/month=":"=") + price);
							
				//---------------------
				//Step1b: process quantity collection by invoicing cost center => one per SQE record
				//---------------------
				
				//do NOT use preDefinedPrices => the price has been recalculated
				double notRoundedAmount = 0D;
				// The amount is computed from the recalculated price, not predefined prices.
				if (price != -999D)
					notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1 ,coeff);
				
				//---------------------
				//Step1c: process quantity collection by ProcessBU => one per SQ Item Record
				//---------------------
				
				if (invoicelineActivitiesPerProcBU.size() > 1)
					ilap.processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0D, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, coeff);
				
				//---------------------
				//Step2: create invoice line
				//---------------------
	
				InvoiceLine invLine = createProductInvoiceLine(
							invoiceEntities.getInvoiceLineTypes().get(19),
							invoiceHeader,
							null, //no product because set of products and sizes
							null, //no size definition
							null, //no finish method
							et.getCode(),
							et.getDescription(),
							0,
							0,
							price,
							0D, //amount
							quantity,  
							0,
							0L,
							notRoundedAmount,
							processBU_ID,
							0,
							"",
							null,
							0,
							0D
				);
				// Links the per-cost-center and per-business-unit details to the new line.
				setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoicelineActivitiesPerProcBU, invLine); 
			}
		}
		// The shared parameter object must not keep this run's entities once generation ends.
		param.setiLR_InvoiceEntities(null);

	}
}
