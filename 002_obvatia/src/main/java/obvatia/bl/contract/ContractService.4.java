package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDUniqueItem pdUniqueItem;
	private IPDWearerInventory pdWearerInventory;
	private IPDPackingNoteLine pdPackingNoteLine;

	public void averageCalculationStandardDeliveries(PlantProcess plantprocess) throws Exception
	{
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;		
		
		try
		{		
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
			// The process job ID is only attached when a log destination is set and it is not 1.
			// Otherwise -1 is passed.
			if (settingLogDestination > -1 && settingLogDestination != 1)
			{				
				if (plantprocess.getAbsLogProcessJob() != null)
					absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID();
			}
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			logOk.addMessageLinePlusNewLine("");
			
			// The failure log always uses destination 1 and no job ID, whatever the plant setting.
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 0, -1L, 1);
											
			// check the module in the license
			boolean hasModule = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
			// Without the AVERAGEBASEDSTANDARDS module, both logs are written and no standard is
			// changed. The finally block still ends both logs.
			if (!hasModule)
			{
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);
				logFailed.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);				
				return;
			}

			int noWeeks = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "WEEKSAVGCALCDELSTD");
			int settingAvgBasedCalc = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "AVERAGEBASEDCALC");
			// An average is only computed when WEEKSAVGCALCDELSTD is greater than 1; otherwise
			// both logs get a message and nothing is updated.
			if (noWeeks > 1)
			{
				ArrayList customers = pdCustomer.getAllCustomersForAverageCalcDelStd(plantprocess.getPlant().getID());
				if (customers == null || customers.size() == 0)
				{
					logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
					return;
				}

				Customer cust = null;
				int noRec = 0;
				for (Iterator it = customers.iterator(); it.hasNext();)
				{
					cust = (Customer) it.next();
					noRec = 0;

					logOk.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber() + " " + cust.getName());

					// The period runs back from today. With noWeeks 4, fromDate lies 4 weeks
					// before toDate.
					java.sql.Date toDate = new java.sql.Date(System.currentTimeMillis());
					java.sql.Date fromDate = ABSUtil.getDatePlusWeeks(toDate, -noWeeks);
					
					ArrayList products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(), fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
					
					if (products == null || products.size() == 0)
					{
						logOk.addMessageLinePlusNewLine("\t" + getResourceBundle().getString("msgNo_products_found"));
					}
					else
					{
						long prevDipID = -1l;
						long prevProdID = -1l;
						long prevSizeID = -1l;
						long prevFmID = -1l;
						int prevWeek = 0;
						int prevYear = 0;
						int prevDaynr = 0;
						
						int noDelDays = 0;
						int delAmnt = 0;
						
						int nrWeeks = 1;		
						int avg = 0;
						int weekAvg = 0;
						int totAvg = 0;
						PackingNoteLine pnl = null;
						for (Iterator itprod = products.iterator(); itprod.hasNext();)
						{
							pnl = (PackingNoteLine)itprod.next();

							// Rows must arrive grouped by distribution point, product, size and
							// finishing method. Any change in these four IDs closes the previous
							// group, so its average is written before the new group's totals
							// start.
							if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() || prevProdID != pnl.getProduct().getID() || prevSizeID != pnl.getSizeDefinition().getID() || prevFmID != pnl.getFinishingMethod().getID())
							{
								// A previous distribution point ID of -1 means this is the first
								// row, so there is no earlier group to write.
								if (prevDipID != -1)
								{
									if (cust.getStandardsBasedOn() == 1)
									{
										//when its the end of a week calculate average delivery for this week and add it to totAvg (to gether with the nrOfWeeks)
										weekAvg = delAmnt / noDelDays;
										totAvg = totAvg + weekAvg;
										// Week-based average over the period: a totAvg of 5 over 2
										// weeks gives 2.5 before rounding.
										avg = (int) ABSUtil.roundUp(((double)totAvg / (double)nrWeeks));										
										logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);										
										nrWeeks = 0;
										weekAvg = 0;
										delAmnt = 0;
										totAvg = 0;									
									}
									else
									{
										//when it's the end of the days calculate the average
										avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));										
										logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
									}
									// The day number is passed only in day-based mode; -1 tells
									// the update that the standard line is not per day.
									noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, (cust.getStandardsBasedOn() == 2 ? prevDaynr : -1), avg, toDate);
								}
								
								logOk.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " " + pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() + ")");
							}
								
							// In day-based mode (2), one average is stored per day number. When
							// the day changes within the same group, the finished day is written
							// and the totals restart, so each day is averaged on its own.
							if (cust.getStandardsBasedOn() == 2 && prevDipID != -1 && prevDaynr != pnl.getPackingNote().getDayNumber())
							{									
								//the day changed: store the average for the previous day
								avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));																
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);								
								noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, prevDaynr, avg, toDate);
								delAmnt = 0;
								noDelDays = 0;
							}
							else if (cust.getStandardsBasedOn() == 1 && prevDipID != -1 && (prevYear != pnl.getPackingNote().getYear() || prevWeek != pnl.getPackingNote().getWeek()))
							{
								// Integer division drops the fraction here: 7 units over 3
								// delivery days gives a week average of 2.
								weekAvg = delAmnt / noDelDays;
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
								totAvg = totAvg + weekAvg;										
								nrWeeks = nrWeeks + 1;
								noDelDays = 0;
								delAmnt = 0;
							}
							
							// Setting AVERAGEBASEDCALC 1 averages the delivered amount; any other
							// value averages the amount to be delivered.
							delAmnt = delAmnt + (settingAvgBasedCalc == 1 ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount());
							// Each row counts as one delivery day for the divisor of the average.
							noDelDays = noDelDays + 1;								
							// Remember the keys of this row, so the next row can detect a change
							// of group, week or day.
							prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
							prevProdID = pnl.getProduct().getID();
							prevSizeID = pnl.getSizeDefinition().getID();
							prevFmID = pnl.getFinishingMethod().getID();
							prevYear = pnl.getPackingNote().getYear();
							prevWeek = pnl.getPackingNote().getWeek();
							prevDaynr = pnl.getPackingNote().getDayNumber();														
						}
						// pnl is only set when at least one row was read. The last group is never
						// closed by a key change inside the loop, so it is written here.
						if (pnl != null)
						{
							if (cust.getStandardsBasedOn() == 1)
							{
								//calculate week avg and add to total avg
								weekAvg = delAmnt / noDelDays;
								totAvg = totAvg + weekAvg;
								//then divide the total average by the number of weeks to get the average value for the period
								avg = (int) ABSUtil.roundUp(((double)totAvg / (double)nrWeeks));
								logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);								
							}
							else
							{
								//calculate the average for the delAmnt
								avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);								
							}
							// Same update for the final group, using the keys of the last row
							// read.
							noRec = noRec + pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), (cust.getStandardsBasedOn() == 2 ? prevDaynr : -1), avg, toDate);									
						}
					}
					logOk.addMessageLinePlusNewLine("================== + ");
					logOk.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
				}
			}
			else
			{
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
				logFailed.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
			}
		}
		catch (Exception e)
		{		
			// Exceptions are handled here and not rethrown, so the caller gets a normal return.
			// The finally block still ends both logs.
			ExceptionHandlerServer.handle(e);					
		}
		finally
		{
			// Each log is ended only if it was created, because an exception can occur before
			// either one exists.
			try
			{
				if (logOk != null)
					logOk.end();
				if (logFailed != null)
					logFailed.end();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	

	/** 
	 * returns the actual replacement price depending on the type as set on the residual value scheme in the plpc
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException
	{
		// With no fixed info, both historic prices count as 0. Types 2 and 3 then give 0.
		return calculateActualReplacementPrice(plpc, uif != null ? uif.getHistReplacementPriceFirstUse() : 0, uif != null ? uif.getHistReplacementPriceLastUse() : 0);		
	}	
	
	/**
	 * The result depends on the replacement price type of the residual value scheme: 1 uses the
	 * current price of type 3 for today, 2 uses the historic price at first use, and 3 uses the
	 * historic price at last use. It is 0 when there is no plpc, no scheme, no price found, or any
	 * other type.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, double histReplacementPriceFirstUse, double histReplacementPriceLastUse) throws ServerArchipelException
	{
		double replacementPrice = 0;
		if (plpc != null)
		{				
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null)
			{
				if (rvs.getReplacementPriceType() == 1)
				{
					GenericPrice price = null;
					price = getPricesPDHelper().findPrice(3, plpc, new java.sql.Date(System.currentTimeMillis()));
					if (price != null)
						replacementPrice = price.getPrice();            								
				}
				else if (rvs.getReplacementPriceType() == 2)
				{	
					replacementPrice = histReplacementPriceFirstUse;            								
				}
				else if (rvs.getReplacementPriceType() == 3)
				{
					replacementPrice = histReplacementPriceLastUse;            								
				}
			}
		}	
		return replacementPrice;
	}	

	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, java.sql.Date currentDate) throws ServerArchipelException
	{
		int tempRentStopGracePeriod = 0;
		try
		{
			// If the setting is missing, the grace period stays 0. The check below then never ends
			// a rent stop.
			tempRentStopGracePeriod = AppServer.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);			
		if (list.size() > 0)
		{
			UniqueItem uiTemp = list.get(0);							
			// The rent stop is only ended for a positive grace period, an item with no lease
			// weeks, and a stored item whose pool flag is 2.
			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null && uiTemp.getPoolItem() == 2)
			{
				WearerInventory wi = uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool)uniqueItem).getWearerInventory() : null;
				if (uniqueItem instanceof UniqueItemNonPool && wi != null)
				{
					pdWearerInventory.loadInfo(wi);									
					// Only a rent stop that has started on or before currentDate and is still open
					// (its end date equals the maximum date) is considered.
					if (ABSUtil.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1 && ABSUtil.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSUtil.getABSMaxDate()) == 0)
					{	
						// The stop ends once currentDate is past start plus grace. With a grace of
						// 14 days and a start on day 1, day 16 is the first date that ends it.
						if (ABSUtil.compareSQLDates(currentDate, ABSUtil.getDatePlusDays(wi.getTemporaryRentStopStartDate(), tempRentStopGracePeriod)) == 1)
						{
							wi.setTemporaryRentStopEndDate(currentDate);
							// Record which item ended the rent stop together with the end date.
							wi.setRentStopDeactivatedByItem_ID(uniqueItem.getID());
							pdWearerInventory.storeInfo(wi);											
						}
					}
				}
			}
		}
	}

	/**
	 * gets the product list per customer with its current prices; if no entry 
	 * is found and getDummy is set a dummy entry is created
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date, boolean getDummy) throws ServerArchipelException
	{
		PricesPDHelper pdPrices = this.getPricesPDHelper();
		
		ProductListPerCustomer	productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		// A dummy entry is only built when no list entry exists for this date and the caller asked
		// for one. It uses billing method 3.
		if (productListPerCustomer == null && getDummy)
		{
			productListPerCustomer = new ProductListPerCustomer();
			productListPerCustomer.setCustomerID(customerID);
			productListPerCustomer.setProduct(new Product(productID));
			productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
			productListPerCustomer.setBillingMethod(3);
		}
		// Prices are filled only where none is set yet. Special-size prices are the exception:
		// they always overwrite.
		if (productListPerCustomer != null)
		{
			//wash cost of goods price
			if (productListPerCustomer.getCurrentPrice(1) == null)
			{
				// The separate wash cost-of-goods mode applies only to the type 1 lookups. It is
				// switched off again straight after them.
				pdPrices.setWashCOGPriceSeparate(true);
				
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));	
				
				pdPrices.setWashCOGPriceSeparate(false);				
			}
			
			//rent price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialRentPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID);
			if (shouldChargeSpecialRentPrice)
			{
				// Working on a copy keeps the returned entry's own size definition; only the price
				// lookup uses the requested size. In this branch no discount is looked up.
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(2) == null) 
			{
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(2, productListPerCustomer, date));
			}

			//replacement price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialReplacementPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialReplacementPrice(customerID);
			if (shouldChargeSpecialReplacementPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(3) == null) 
			{
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(3, productListPerCustomer, date));
			}

			//sales price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialSalesPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialSalesPrice(customerID);
			if (shouldChargeSpecialSalesPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(4) == null) 
			{
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(4, productListPerCustomer, date));
			}

			// Type 9 is filled with a price only; no discount is looked up for it.
			if (productListPerCustomer.getCurrentPrice(9) == null)
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date));
		}	
		return productListPerCustomer;
	}
}
