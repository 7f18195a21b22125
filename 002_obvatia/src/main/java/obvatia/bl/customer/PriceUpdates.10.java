package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomerRepairPrice;
import obvatia.dal.customer.IPDCustomerReplacementPrice;
import obvatia.dal.customer.IPDCustomerWeightPrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class implements the creation of price dynamics: new customer prices
 * are created from a given start date, either altered by a percentage or,
 * when undoing a price update, copied from the price valid one day before.
 *
 */
@Service
@Scope("prototype")

public class PriceUpdates implements MethodObject {

	
	ABSResourceBundle res;
	ProxyCallbackProgressListener proxyPL;
	
	//The following variables keep the settings of the price update
	boolean updateFixedRepairPrice;			//True if the fixed repair price must be updated
	boolean updatePerMinutePrice;			//True if the repair price per minute must be updated
	double percentage;						//Given percentage for price alteration
	Date startDate;							//Given start date for a new price
	/**
	 * When not null, every method below runs in undo mode, and no percentage is applied.
	 */
	Date undoPriceUpdateDate;				//If this is not-null, a price update is undone
											//(the new price is copied from the price valid one day before this date)
	Date undoPriceUpdateDateMinusOne;		//One day before the undoPriceUpdateDate date
	/**
	 * Applied only through the date comparisons in each method.
	 */
	boolean skipProduct;					//True if products with an existing "start date" equal to or later than startdate
											//must be skipped.
											//If false, but their "start date" is later and there exists an earlier date also,
											//then the price of the specific product is altered for the earlier "start date".
	String logFileName="";					//This is the name of the process log file
	String msg=null;						//Error messages are written here (before they are shown to the user)
	/**
	 * Captured once when the object is created.
	 */
	Session session = AppServer.getCurrentSession();//Session is used for reporting errors (user name from sysUserProfile)
	IPricesPDHelper pdPrices;					//Helper for finding a price
	IPDCustomerReplacementPrice pdCustomerReplacementPrice;	//Helper for updating replacement price
	IPDCustomerRepairPrice pdCustomerRepairPrice;			//Helper for updating repair price
	IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;	//Helper for updating emblem price
	IPDCustomerWeightPrice pdCustomerWeightPrice;			//Helper for updating weight price
	/**
	 * Passed only to the report calls, to format the prices shown.
	 */
	int currencyDecimals=0;									//Decimals of Currency
	
	/**
	 * Creates a new replacement sales price, valid from startDate, for a
	 * customer-productSize pair.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param plpc Contains the pair customer-productSize <BR>
	 * @return 2 if the price was updated, 1 if the product was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerReplacement(ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc) throws Exception {

		// The last argument of showProduct is a status code: 0 updated, 1 no earlier price, 2
		// start date already exists, 3 no price, 4 skipped by option.
		CustomerReplacementPrice replacementPrice = null;

		replacementPrice = 
			(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,startDate,true,false,false);

		// A zero price counts the same as no price, so a missing or zero price is never altered or
		// copied. Example: 0 stays 0 whatever the percentage.
		if(replacementPrice==null || replacementPrice.getPrice()==0){
			//No price was found for this ProductListPerCustomer, which means that there is no price
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this ProductListPerCustomer
		double newPrice=0;
		double oldPrice = replacementPrice.getPrice();
		Date dbStartDate = replacementPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		// With skipProduct on, a normal update skips when the current price starts on or after
		// startDate. An undo skips only when it starts strictly after undoPriceUpdateDate, so the
		// price created by the update being undone, which starts exactly on that date, does not
		// block the undo.
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this product
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),replacementPrice.getPrice(),newPrice,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		// Runs whether or not skipProduct is set. With skipProduct off, a price starting after
		// startDate is not skipped; the lookup is repeated with the fourth argument true, and the
		// price found there becomes the base that the new price is derived from.
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			replacementPrice = 
				(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,startDate,true,true,false);
			if(replacementPrice==null){
				//There was no older price for this product so we have to skip this product
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the product, so us this as the "old" date price
			dbStartDate = replacementPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the product already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this product
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		// Re-read because replacementPrice may now be the earlier price from the second lookup.
		// The history entry and the report must show the price the new one was derived from, not
		// the later price that was first found.
		oldPrice = replacementPrice.getPrice();
		//We can update the price!
		if(undoPriceUpdateDate==null) {
			//This is a price update (and not undo/redo), so compute the new price
			newPrice = computeNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID(),oldPrice);
		}
		else {
			//This is the "undo/redo" option
			//so we must find the older price which should exist, and copy it here ...
			replacementPrice = 
				(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,undoPriceUpdateDateMinusOne,true,true,false);
			if(replacementPrice==null){
				//There was no older price for this product - this is strange since it should exist (we are doing "undo/redo"), so skip it
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the product, use it!
			getCurrencyForNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID());
			newPrice = replacementPrice.getPrice();
		}
				
		//Create the new price    		
    	try{
			//Set new startDate as the corresponding field of the new opbject
    		replacementPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
	    	replacementPrice.setPrice(newPrice);
			//Create new price in the database
    		pdCustomerReplacementPrice.createInfo(replacementPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,plpc.getCustomer().getChain(),plpc.getCustomer(),plpc.getProduct()
	    					  ,plpc.getSizeDefinition(),plpc.getFinishingMethod(),null,null,null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		// msg is a field and is overwritten on each failure, so it holds only the most recent
    		// error.
    		msg=res.getString("Error_updating_price")+" "+plpc.getProduct().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		// Fetches the user name from the session captured when this object was created; a
    		// prototype-scoped bean gets a new session per instance.
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
    	//Price successfully updated
   		showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}
	
	/**
	 * Creates a new repair price, valid from startDate, for a given
	 * repairtype per customer.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param repairType The repair type whose price is updated <BR>
	 * @param customer The customer whose price is updated <BR>
	 * @return 2 if the price was updated, 1 if the repair type was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerRepair(ScheduledProcessLogFile logProcessing,RepairType repairType,Customer customer) throws Exception {

		CustomerRepairPrice repairPrice = null;

		repairPrice = 
			(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,startDate,false);

		if(repairPrice==null || repairPrice.getPrice()==0){
			//No price was found for this RepairType/Customer pair, which means that there is no price
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),0,0,0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this RepairType/Customer pair
		double newPrice=0,newPricePerMinute=0;
		double oldPrice = repairPrice.getPrice();
		double oldPricePerMinute = repairPrice.getPricePerMinute();
		Date dbStartDate = repairPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this product
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		// Only the fixed price and its start date decide whether an earlier price is used. The
		// per-minute price goes along with whichever record is chosen.
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			repairPrice = 
				(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,startDate,true);
			if(repairPrice==null){
				//There was no older price for this RepairType/Customer pair so we have to skip this product
				showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the RepairType/Customer pair, so us this as the "old" date price
			dbStartDate = repairPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the product already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this product
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,2);
			return 1;
		}


		//We can update the price!
    	try{
			//Check whether the fixed repair price must be updated, and update the price
			if(updateFixedRepairPrice){
				// Each updated part is re-read from repairPrice, which may now be the earlier
				// record. A part that is not updated keeps the value read before the skip checks,
				// so the report shows it unchanged.
				oldPrice = repairPrice.getPrice();
				if(undoPriceUpdateDate==null) {
					//This is a price update (and not undo/redo), so compute the new price
					newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
				}
				else {
					//This is the "undo/redo" option
					//so we must find the older price which should exist, and copy it here ...
					repairPrice = 
						(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,undoPriceUpdateDateMinusOne,true);
					if(repairPrice==null){
						//There was no older price for this RepairTyoe/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
						showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
						return 1;
					}
					//An older price was found for the RepairType/Customer pair, use it!
					getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
					newPrice = repairPrice.getPrice();
				}
	    	}

			//Check whether the price per minute must be updated, and update the price
			if(updatePerMinutePrice){
				oldPricePerMinute = repairPrice.getPricePerMinute();
				if(undoPriceUpdateDate==null) {
					//This is a price update (and not undo/redo), so compute the new price
					newPricePerMinute = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPricePerMinute);
				}
				else {
					//This is the "undo/redo" option
					//so we must find the older price which should exist, and copy it here ...
					repairPrice = 
						(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,undoPriceUpdateDateMinusOne,true);
					if(repairPrice==null){
						//There was no older price for this RepairTyoe/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
						showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
	    				return 1;
					}
	    			//An older price was found for the RepairType/Customer pair, use it!
	    			getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
    				newPricePerMinute = repairPrice.getPricePerMinute();
			    }
	    	}

    		//Set new startDate as the corresponding field of the new opbject
    		repairPrice.setStartDate(startDate);
    		//Set new (fixed) price in the corresponding field of the new object
			if(updateFixedRepairPrice)
				repairPrice.setPrice(newPrice);
			//Set new perMinute price in the corresponding field of the new object
			if(updatePerMinutePrice)
				repairPrice.setPricePerMinute(newPricePerMinute);
    	
			//Create new price in the database
    		pdCustomerRepairPrice.createInfo(repairPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,null
	    					  ,null,null,null,null,repairType,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price4")+" "+repairType.getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    		
   		showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,0);
		return 2;
	}
	
	/**
	 * Creates a new emblem price, valid from startDate, for a given
	 * EmblemTemplateLine of a customer.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param emblem The emblem template line whose price is updated <BR>
	 * @param customer The customer whose price is updated <BR>
	 * @return 2 if the price was updated, 1 if the emblem was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerEmblem(ScheduledProcessLogFile logProcessing,EmblemTemplateLine emblem,Customer customer) throws Exception {

		EmblemTemplateLinePrice emblemPrice = null;

		emblemPrice = 
			(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,startDate,false);

		if(emblemPrice==null || emblemPrice.getPrice()==0){
			//No price was found for this EmblemTemplateLine/Customer pair, which means that there is no price
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this EmblemTemplateLine/Customer pair
		emblemPrice.setEmblemTemplateLine(emblem);
		double newPrice=0;
		double oldPrice = emblemPrice.getPrice();
		Date dbStartDate = emblemPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		// Same skip rule as for replacement prices.
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this EmblemTemplateLine
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the EmblemTemplateLine
			emblemPrice = 
				(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,startDate,true);
			if(emblemPrice==null){
				//There was no older price for this EmblemTemplateLine/Customer pair so we have to skip this product
				showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the EmblemTemplateLine/Customer pair, so us this as the "old" date price
			dbStartDate = emblemPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the EmblemTemplateLine already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this EmblemTemplateLine
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		//We can update the price!
    	try{
			oldPrice = emblemPrice.getPrice();
			if(undoPriceUpdateDate==null) {
				//This is a price update (and not undo/redo), so compute the new price
				newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
			}
			else {
				//This is the "undo/redo" option
				//so we must find the older price which should exist, and copy it here ...
				emblemPrice = 
					(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,undoPriceUpdateDateMinusOne,true);
				if(emblemPrice==null){
					//There was no older price for this EmblemTemplateLine/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
					showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
	    	   		return 1;
	            }
				//An older price was found for the EmblemTemplateLine/Customer pair, use it!
				getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
				newPrice = emblemPrice.getPrice();
	    	}

    		// Set again because emblemPrice may have been replaced by an earlier or undo lookup.
    		emblemPrice.setEmblemTemplateLine(emblem);
			//Set new startDate as the corresponding field of the new opbject
    		emblemPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
	    	emblemPrice.setPrice(newPrice);
			//Create new price in the database
    		pdEmblemTemplateLinePrice.createInfo(emblemPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,emblem.getProduct()
	    					  ,emblem.getSizeDefinition(),null,null,null,null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price1")+" "+emblem.getProduct().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    		
   		showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}

	/**
	 * Updates the weight price for a given weighingCategoryPerCustomer per
	 * customer.
	 * 
	 * @param logProcessing Used for logging processing and error messages.<br>
	 * @param weighingCategoryPerCustomer Contains the pair customer-weighingCategory.<br>
	 * @param customer The customer whose price is updated.<br>
	 * @return 2 if the price was updated, 1 if the weighing category was skipped or the update failed.<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerWeight(ScheduledProcessLogFile logProcessing,WeighingCategoryPerCustomer weighingCategoryPerCustomer,Customer customer) throws Exception {

		CustomerWeightPrice weightPrice = null;

		weightPrice = 
			(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,startDate,true, false);

		if(weightPrice==null || weightPrice.getPrice()==0){
			//No price was found for this WeighingCategoryPerCustomer pair, which means that there is no price
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this WeighingCategoryPerCustomer pair
		double newPrice=0;
		double oldPrice = weightPrice.getPrice();
		Date dbStartDate = weightPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		// Same skip rule as for replacement prices.
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this WeighingCategoryPerCustomer
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,4);
			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			weightPrice = 
				(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,startDate,true,true);
			if(weightPrice==null){
				//There was no older price for this WeighingCategoryPerCustomer pair so we have to skip this product
				showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the WeighingCategoryPerCustomer pair, so us this as the "old" date price
			dbStartDate = weightPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the WeighingCategoryPerCustomer already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this WeighingCategoryPerCustomer
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		//We can update the price!
    	try{
			// Re-read because weightPrice may be the earlier record found above.
			oldPrice = weightPrice.getPrice();
			if(undoPriceUpdateDate==null) {
				//This is a price update (and not undo/redo), so compute the new price
				newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
			}
			else {
				//This is the "undo/redo" option
				//so we must find the older price which should exist, and copy it here ...
				weightPrice = 
					(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,undoPriceUpdateDateMinusOne,true,true);
				if(weightPrice==null){
					//There was no older price for this WeighingCategoryPerCustomer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
					showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,1);
		    		return 1;
		        }
				//An older price was found for the WeighingCategoryPerCustomerCode pair, use it!
				getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
				newPrice = weightPrice.getPrice();
	    	}

			//Set new startDate as the corresponding field of the new opbject
			weightPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
			weightPrice.setPrice(newPrice);

			//Create new price in the database
    		pdCustomerWeightPrice.createInfo(weightPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,null
	    					  ,null,null,null,weighingCategoryPerCustomer.getWeighingCategory(),null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price3")+" "+weighingCategoryPerCustomer.getWeighingCategory().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    				
   		showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}

	
}
