package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dto.billing.DTOPriceUpdate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	ABSResourceBundle resPrice = null;
	
	private IPDContractsPerCustomer pdContractsPerCustomer;
		

	
	@AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
	private  boolean processCustomer(ResultSet rsCustomer, double cpiPercentage, boolean groupByRoute, DTOPriceUpdate dtoPriceUpdate,
							long plantID, ScheduledProcessLogFile  logAutomaticUpdate,ScheduledProcessLogFile  logSignalList,
							ContractsPerCustomer contractsPerCustomer, ProductListPerCustomer productListPerCustomer,
							Product product, SizeDefinition sizeDefinition, WeighingCategoryPerCustomer weighingCategoryPerCustomer,
							WearerEmployment wearerEmployment, WearerInventory wearerInventory,
							CustomerWashPrice customerWashPrice, CustomerRentPrice customerRentPrice, CustomerReplacementPrice customerReplacementPrice, CustomerSalesPrice customerSalesPrice, CustomerWeightPrice customerWeightPrice, CustomerImageCarePrice customerImageCarePrice, CustomerEasyCarePrice customerEasyCarePrice,
							WearerEmpPrice wearerEmploymentPrice, WearerInvPrice wearerInventoryPrice, DefaultWearerPrice defaultWearerPrice, WearerFunction wearerFunction,
							boolean hasImageCare, boolean hasEasyCare, boolean isWearerInvPrice, Date checkDate)
			throws ServerArchipelException
	{
	
		boolean success = true;
		int i = 1;
		
		PreparedStatement stmtCurrentRentPrice = null;
		PreparedStatement stmtCurrentWashPrice = null;
		PreparedStatement stmtCurrentImageCarePrice = null;
		PreparedStatement stmtCurrentReplacementPrice = null;
		PreparedStatement stmtCurrentSalesPrice = null;
		PreparedStatement stmtCurrentWeightPrice = null;
		PreparedStatement stmtCurrentWearerEmploymentPrice = null;
		PreparedStatement stmtCurrentWearerInventoryPrice = null;
		PreparedStatement stmtRoute = null;
		ResultSet rsRoute = null;
		PreparedStatement stmtCurrentDefaultWearerPrice = null;
		PreparedStatement stmtCurrentEasyCarePrice = null;
		
		Connection conn = null;
		try
		{	
			long customerID = rsCustomer.getLong(i++);
			int priceUpdateAfterPeriod = rsCustomer.getInt(i++);
			
			
			Date nextDate = rsCustomer.getDate(i++);
			// New prices never start in the past. They start on the later of today and the next
			// anniversary date.
			Date startDateMax = ABSUtil.getMaxDate(new Date (Calendar.getInstance().getTime().getTime()), nextDate);
			int signWeeks = rsCustomer.getInt(i++);
			boolean cpiBased = "Y".equals(rsCustomer.getString(i++));
			int decimals = rsCustomer.getInt(i++);
			// the percentage columns are always skipped, also when the CPI percentage is used
			double currentRentPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentWashPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentWeightPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentReplacementPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentSalesPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentImageCarePercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			// Easy care has no column of its own and always uses the image care percentage.
			double currentEasyCarePercentage = currentImageCarePercentage;
			
			String customerNumber = String.valueOf(rsCustomer.getLong(i++));
			String customerDescription = rsCustomer.getString(i++);
			long contractID = rsCustomer.getLong(i++);
			// Codes 3 and 5 of this column turn on the wearer total price adjustment and code 7
			// the default wearer (function) price adjustment. Both flags read the same column, so
			// they can never both be true; the index is advanced only after both reads.
			boolean automaticWearerTotalPriceAdjustment = rsCustomer.getInt(i) == 3 || rsCustomer.getInt(i) ==5;
			boolean automaticDefaultWearerPriceAdjustment = rsCustomer.getInt(i) == 7;
			
			
			i++;
			// The statements are prepared on the connection of the current transaction, so the
			// price rows written for this customer take part in the nested transaction declared on
			// this method.
			conn = Transaction.getConnection();
			stmtCurrentWashPrice = preparePriceUpdateAtAnniversaryDateWash(conn);
			stmtCurrentRentPrice =  preparePriceUpdateAtAnniversaryDateRent(conn);
			stmtCurrentSalesPrice = preparePriceUpdateAtAnniversaryDateSales(conn);
			stmtCurrentReplacementPrice = preparePriceUpdateAtAnniversaryDateRepl(conn);
			stmtCurrentWeightPrice = preparePriceUpdateAtAnniversaryDateWeight(conn);
			stmtCurrentWearerEmploymentPrice = preparePriceUpdateAtAnniversaryWearerEmp(conn);
			stmtCurrentWearerInventoryPrice = preparePriceUpdateAtAnniversaryWearerInv(conn);
			stmtCurrentDefaultWearerPrice = preparePriceUpdateAtAnniversaryDateWearerFunction(conn);
			
			if (groupByRoute)
				stmtRoute = preparePriceUpdateAtAnniversaryDateRoute(conn);
			
			if (hasImageCare) 
				stmtCurrentImageCarePrice = preparePriceUpdateAtAnniversaryDateImageCare(conn);
			
			if (hasEasyCare)
				stmtCurrentEasyCarePrice = preparePriceUpdateAtAnniversaryDateEasyCare(conn);

			if (groupByRoute)
			{
				dtoPriceUpdate.setRouteNumber(rsCustomer.getLong(i++));
				dtoPriceUpdate.setRouteDescription(null);
				if (rsCustomer.wasNull())
				{
					// The value -999 marks a customer without a route. It keeps such customers out
					// of the route description lookup, and the string form stays null so the route
					// header prints no number.
					dtoPriceUpdate.setRouteNumber(-999);
					dtoPriceUpdate.setRouteNumberString(null);
				}
				else {
					dtoPriceUpdate.setRouteNumberString(String.valueOf(dtoPriceUpdate.getRouteNumber()));
				}
				
				// The route description is looked up only for a real route (not the -999 marker
				// for a null route) and only when it differs from the last route written to either
				// log. For an unchanged route the description stays null, because it was cleared
				// above, but no route header is printed then.
				if (dtoPriceUpdate.getRouteNumber() != -999 && (dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldAutomaticUpdate() || dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldSignalOnly()) )
				{
					stmtRoute.setLong(1, dtoPriceUpdate.getRouteNumber());
					stmtRoute.setLong(2, plantID);
					rsRoute = stmtRoute.executeQuery();
					// The result of next() is not checked, so the route is expected to exist for
					// this plant. If no row is found, getString throws, and the outer catch marks
					// the customer as failed.
					rsRoute.next();
					dtoPriceUpdate.setRouteDescription(rsRoute.getString(1));
				}
			}
			
			
			//the customer was selected for a price update
			if (priceUpdateAfterPeriod == 2)
			{
				try
				{
					// First write line:
					if (groupByRoute && dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldAutomaticUpdate())
					{
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + dtoPriceUpdate.getRouteNumberString() + " "  + dtoPriceUpdate.getRouteDescription());
					}
					// Second write line:
					dtoPriceUpdate.setRouteNumberOldAutomaticUpdate(dtoPriceUpdate.getRouteNumber());
					logAutomaticUpdate.addLinePrice(customerNumber, customerDescription, "", "");
					// Create new anniversary prices for each type
					// WASH
					createPriceUpdateAtAnniversaryDate(stmtCurrentWashPrice, customerWashPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentWashPercentage, decimals, startDateMax, logAutomaticUpdate);
					// RENT
					createPriceUpdateAtAnniversaryDate(stmtCurrentRentPrice, customerRentPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);
					// SALES
					createPriceUpdateAtAnniversaryDate(stmtCurrentSalesPrice, customerSalesPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentSalesPercentage, decimals, startDateMax, logAutomaticUpdate);
					// REPLACEMENT
					createPriceUpdateAtAnniversaryDate(stmtCurrentReplacementPrice, customerReplacementPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentReplacementPercentage, decimals, startDateMax, logAutomaticUpdate);
					// WEIGHT
					createPriceUpdateAtAnniversaryDate(stmtCurrentWeightPrice, customerWeightPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentWeightPercentage, decimals, startDateMax, logAutomaticUpdate);
					// FUNCTION PRICE
					if (automaticDefaultWearerPriceAdjustment)
						createWearerFunctionPriceUpdateAtAnniversaryDate(stmtCurrentDefaultWearerPrice, defaultWearerPrice, wearerFunction, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);
					
					//IMAGE_CARE
					if (hasImageCare)
						createPriceUpdateAtAnniversaryDate(stmtCurrentImageCarePrice, customerImageCarePrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentImageCarePercentage, decimals, startDateMax, logAutomaticUpdate);
					//EASY_CARE
					if (hasEasyCare)
						createPriceUpdateAtAnniversaryDate(stmtCurrentEasyCarePrice, customerEasyCarePrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentEasyCarePercentage, decimals, startDateMax, logAutomaticUpdate);
					
					
					// Employment prices take precedence. Inventory prices are adjusted only when
					// the total price adjustment is off.
					if (automaticWearerTotalPriceAdjustment)
					{
						// WEARER EMPLOYMENT PRICE
						createWearerEmpPriceUpdateAtAnniversaryDate(stmtCurrentWearerEmploymentPrice, wearerEmploymentPrice, wearerEmployment, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);							
					}
					else if (isWearerInvPrice)
					{
						// WEARER INVENTORY PRICE
						createWearerInvPriceUpdateAtAnniversaryDate(stmtCurrentWearerInventoryPrice, wearerInventoryPrice, wearerInventory, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);							
					}
					
					// increase Contract next Anniversary Date
					contractsPerCustomer.setID(contractID);
					pdContractsPerCustomer.loadInfo(contractsPerCustomer);
					logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgIncreasedNextAnniversaryDate") + " " + contractsPerCustomer.getNextAnniversaryDate().toString() + " " + resPrice.getString("msgwithOneYear"));
					// The anniversary date is moved forward by exactly 12 months, after the old
					// date has been logged. This happens only if all the price updates above
					// succeeded, because any ServerArchipelException jumps to the catch.
					contractsPerCustomer.setNextAnniversaryDate(ABSUtil.getDatePlusMonths(contractsPerCustomer.getNextAnniversaryDate(), 12));
					pdContractsPerCustomer.store(contractsPerCustomer);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handle(e);
					logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgRollbackForCustomer") + " " + customerNumber + " " + customerDescription);
					success = false;
				}	
			}
			else
			{	
	
				// This is the signal window: the check date must lie within signWeeks on either
				// side of the next anniversary date, both ends included. For example, with next
				// date 2 March and signWeeks 2, check dates from 16 February to 16 March are
				// listed.
				if (!(ABSUtil.getDatePlusWeeks(nextDate, -signWeeks).compareTo(checkDate) <=0 &&
				   (ABSUtil.getDatePlusWeeks(nextDate, signWeeks).compareTo(checkDate) >=0)))
				{
					// The old route is still recorded for skipped customers, just as it is on the
					// normal path below.
					dtoPriceUpdate.setRouteNumberOld(dtoPriceUpdate.getRouteNumber());
					return success;					
				}
				else
				{
					// First write line:
					if (groupByRoute && dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldSignalOnly())
					{
						logSignalList.addMessageLine("");
						logSignalList.addMessageLine("");
						logSignalList.addMessageLine("");

						logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + dtoPriceUpdate.getRouteNumberString() + " "  + dtoPriceUpdate.getRouteDescription());
						writeHeaderLogSign(logSignalList);
					}
					// Second write line:
					dtoPriceUpdate.setRouteNumberOldSignalOnly(dtoPriceUpdate.getRouteNumber());
					writeLineLogSign(logSignalList, customerNumber, customerDescription, nextDate, getAverageTurnoverOverLast26Weeks(customerID), cpiBased, currentRentPercentage, currentWashPercentage, currentReplacementPercentage, currentSalesPercentage, currentWeightPercentage);
				}
			}		
				dtoPriceUpdate.setRouteNumberOld(dtoPriceUpdate.getRouteNumber());
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			success = false;
		} 
		finally
		{
			DbUtils.close(stmtCurrentRentPrice);
			DbUtils.close(stmtCurrentWashPrice);
			DbUtils.close(stmtCurrentReplacementPrice);
			DbUtils.close(stmtCurrentSalesPrice);
			DbUtils.close(stmtCurrentWeightPrice);
			DbUtils.close(stmtCurrentWearerEmploymentPrice);
			DbUtils.close(stmtCurrentWearerInventoryPrice);
			DbUtils.close(stmtCurrentDefaultWearerPrice);
			DbUtils.close(rsRoute, stmtRoute);
			DbUtils.close(stmtCurrentImageCarePrice);
			DbUtils.close(stmtCurrentEasyCarePrice);
		}
		return success;
	}
	
	
	/**
	 * This writes the column header of the signal list. Its pad widths must match those in
	 * writeLineLogSign so that the columns line up.
	 */
	private void writeHeaderLogSign(ScheduledProcessLogFile log) throws ServerArchipelException
	{
		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(" ", 35,   ' ')	+ " " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_22"), 12,  ' ')+ "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_24"), 15,  ' ')+ "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_26"),  5,  ' ')+ "  " +
				ABSUtil.rightPad(" ", 57 , ' ') );
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_20"),  9,  ' ')+ " "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_21"), 24,  ' ')+ "  "
		+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_23"), 12,  ' ')+ "  "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_25"), 15,  ' ')+ "  "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_27"),  5,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_4") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_5") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_30") + "%", 12,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_7") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_8") + "%", 7,  ' ') + "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_31") + "%", 7,  ' ') + "  "
				);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-",132,'-'));
	}
	
	/**
	 * This writes one signal list line. For index based customers, and for percentages of zero,
	 * the percentage columns are left blank.
	 */
	private void writeLineLogSign(ScheduledProcessLogFile log, String customerNumber,String customerName,
								    Date dt, long averageWeeklyTurnOver,  boolean indexBased, double currentRentPercentage,double currentWashPercentage,
								    double currentReplacementPercentage, double currentSalesPercentage, double currentWeightPercentage) throws ServerArchipelException
	{
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
	log.addMessageLinePlusNewLine(ABSUtil.rightPad(customerNumber,9,  ' ')+ " "
								+ ABSUtil.rightPadAndTrim(customerName, 24,' ')+ "  "
								+ ABSUtil.rightPad(df.format(dt),12,  ' ')+ "  "
								+ ABSUtil.LeftPad(String.valueOf(averageWeeklyTurnOver),15,  ' ')+ "  "
								+ ABSUtil.rightPad(indexBased ? resPrice.getString("msgUpdPriceAnniversaryDate_28") : resPrice.getString("msgUpdPriceAnniversaryDate_29"),5,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentRentPercentage!= 0 ? formatPercentage(currentRentPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentWashPercentage!= 0 ? formatPercentage(currentWashPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentReplacementPercentage!=0 ? formatPercentage(currentReplacementPercentage) + "%" : " ",12,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentSalesPercentage != 0 ? formatPercentage(currentSalesPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentWeightPercentage != 0 ? formatPercentage(currentWeightPercentage) + "%": " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentRentPercentage!= 0 ? formatPercentage(currentRentPercentage) + "%" : " ",7,  ' ')+ "  ");
	}
	
	/**
	 * The value is formatted with exactly two decimals, no grouping and the default locale's
	 * decimal separator, then left padded to 5 characters. For example, 2.5 becomes " 2.50". At
	 * most two integer digits are kept, so 105.0 prints as "05.00".
	 */
	private String formatPercentage(double val)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumIntegerDigits(2);
		nf.setGroupingUsed(false);
		return ABSUtil.LeftPad(nf.format(val), 5,  ' ');
	}

}
