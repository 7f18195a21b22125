package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each run its own instance, because the fields below hold the settings and
 * state of one price update run.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject
{
	ABSResourceBundle res;

	ProxyCallbackProgressListener proxyPL;
	
    /**
     * Only the value 5 is tested here: it selects invoice method 2 for weighing prices, and any
     * other value selects 3.
     */
    int priceUpdateListType;
    boolean updateFixedRepairPrice;
    boolean updatePerMinutePrice;
    boolean applyCurrency;
    long currencyID;
    Date startDate;
    /**
     * When set, the run restores the price that was in effect the day before this date, instead of
     * computing a new one.
     */
    Date undoPriceUpdateDate;
    Date undoPriceUpdateDateMinusOne;
    boolean skipProduct;
    /**
     * Passed unchanged to every price lookup.
     */
    int priceType = 0;

    String logFileName = "";
    String msg = null;
	
	Session session = AppServer.getCurrentSession();

 	IPricesPDHelper pdPrices;
 	IPDGeneralRepairPrice pdGeneralRepairPrice;
 	IPDGeneralWeightPrice pdGeneralWeightPrice;
 	IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	
	int currencyDecimals = 0;
	
	/**
	 * Writes one new repair price row, starting on startDate, for the fixed and/or per-minute
	 * price. Returns 2 when a row was written and 1 when the item was skipped or failed. The final
	 * show argument is the outcome code: 0 written, 1 no earlier price found, 2 a row already
	 * starts on startDate, 3 no current price, 4 skipped by skipProduct.
	 */
	private int updatePricesGeneralRepair(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    {
        GeneralRepairPrice repairPrice = (GeneralRepairPrice)genericPrice;
        double oldPrice = 0, newPrice = 0, oldPricePerMinute = 0, newPricePerMinute = 0;
        
        if(repairPrice != null && (repairPrice.getRepairType() == null || repairPrice.getRepairType().getID() == 0))
        	return 1;
         
    	// The lookup fills repairPrice with the price it finds, so the getters below read the
    	// database values rather than the ones passed in.
    	int returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, false, repairPrice, 
    			priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
    	if(returnCode == 1) 
    	{
    		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), 0, 0, 0, 0, currencyDecimals, 3);
    		return 1;
    	}
        
        oldPrice = repairPrice.getPrice();
        oldPricePerMinute = repairPrice.getPricePerMinute();
        Date dbStartDate = repairPrice.getStartDate();
        // In an undo run the cutoff is the undo date, otherwise it is startDate.
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        // Without an undo date, a price starting on or after startDate is kept. With an undo date,
        // only a price starting after the undo date is kept, so a price starting exactly on the
        // undo date is still restored.
        if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 4);
            return 1;	
        }
        // Recompare against startDate, because the check above may have used the undo date.
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        // The latest price starts after startDate, so the new row would fall behind it. The lookup
        // with true fetches the price in effect before startDate, and that price is compared
        // again.
        if(compareResultDates > 0)
        {
        	returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice,
        			priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
        	if(returnCode == 1)  
        	{
        		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = repairPrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        // A row starting on startDate already exists, and writing another would give two rows with
        // the same start.
        if(compareResultDates == 0)
        {
            showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 2);
            return 1;	
        }
        
        try 
        { 
            if(updateFixedRepairPrice)
            {
            	oldPrice = repairPrice.getPrice();
                if(undoPriceUpdateDate == null)
                	newPrice = computeNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
                else
                {
                	// In an undo run, repairPrice is refilled with the price valid on the day
                	// before the undo date. That older price becomes the new price from startDate.
                	returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice, 
                			priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
                	if(returnCode == 1) 
                	{
                		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
                		return 1;
                	}
                	// Only called for its side effect; the restored price is copied as it is,
                	// without conversion.
                	getCurrencyForNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID());
                	newPrice = repairPrice.getPrice();
                }
            }
            if(updatePerMinutePrice)
            {
            	oldPricePerMinute = repairPrice.getPricePerMinute();
            	if(undoPriceUpdateDate == null)
            		newPricePerMinute = computeNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID(), oldPricePerMinute);
            	else
            	{
            		// Refetched again here because the fixed-price branch may have skipped its own
            		// fetch.
            		returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice, 
            				priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            		if(returnCode == 1)  
            		{
            			showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
                		return 1;
            		}
            		getCurrencyForNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID());
            		newPricePerMinute = repairPrice.getPricePerMinute();
            	}
            }
            // Only the flagged fields are replaced. The other field keeps whatever the last lookup
            // loaded into repairPrice.
            repairPrice.setStartDate(startDate);
            if (updateFixedRepairPrice) {
            	repairPrice.setPrice(newPrice);
            }
            if (updatePerMinutePrice) {
            	repairPrice.setPricePerMinute(newPricePerMinute);
            }
            // Inserts a new row rather than updating the old one, so the earlier price stays in
            // history.
            pdGeneralRepairPrice.createInfo(repairPrice);
        }catch(Exception ex2)
        { 
            msg = res.getString("Error_updating_price2")+" "+repairPrice.getRepairType().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            // The user sees the short message, while the server log also gets the exception and
            // the log file name. The run then continues with the next item.
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 0);
        return 2;
    }

	
	
 	/**
 	 * Same flow as the repair price update, for a single weighing category price. Returns 2 when
 	 * written and 1 otherwise.
 	 */
 	private int updatePricesGeneralWeighing(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    {
    	GeneralWeightPrice foundWeightPrice = (GeneralWeightPrice)(Object)genericPrice;
    	GeneralWeightPrice weightPrice = null; 
        double oldPrice = 0, newPrice = 0;
        
        if(foundWeightPrice != null && (foundWeightPrice.getWeighingCategory() == null || foundWeightPrice.getWeighingCategory().getID() == 0))
        	return 1;
        
        // A new list object carrying only the ID, used as the lookup key.
        GeneralPriceList priceDiscountList = new GeneralPriceList(foundWeightPrice.getGeneralPriceList().getID());
        WeighingCategoryPerCustomer weighCategPerCust = new WeighingCategoryPerCustomer();
        weighCategPerCust.setWeighingCategory(foundWeightPrice.getWeighingCategory());
        weighCategPerCust.setInvoiceMethod(priceUpdateListType == 5 ? 2 : 3);
        // A zero price counts as having no price, so a zero is never carried forward or scaled.
        weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, startDate, true, false);
  	    if(weightPrice == null || weightPrice.getPrice() == 0) 
 	    {
  	    	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
	    			 0,0,currencyDecimals, 3);
	    	return 1;
 	    }
        oldPrice = weightPrice.getPrice();
        Date dbStartDate = weightPrice.getStartDate();
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 4);
            return 1;	
        }
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if(compareResultDates > 0)
        {
        	// true here fetches the price before startDate, as in the repair flow.
        	weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, startDate, true, true);
        	if(weightPrice == null) 
        	{
        		showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
            			oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = weightPrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        if(compareResultDates == 0)
        {
        	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 2);
            return 1;	
        }
        
        try 
        { 
        	// Re-read, because weightPrice may have been replaced by the earlier lookup.
        	oldPrice = weightPrice.getPrice();
            if(undoPriceUpdateDate == null)
            	newPrice = computeNewPrice(logProcessing, foundWeightPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
            else
            {
            	// In an undo run, the price valid on the day before the undo date becomes the new
            	// price.
            	weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, undoPriceUpdateDateMinusOne, true, true);
            	if(weightPrice == null) 
            	{
            		showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
                			oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
            	}
            	getCurrencyForNewPrice(logProcessing, foundWeightPrice.getGeneralPriceList().getCurrency().getID());
            	newPrice = weightPrice.getPrice();
            }
            // The fetched object is reused as the new row with the new start date and price.
            weightPrice.setStartDate(startDate);
            weightPrice.setPrice(newPrice);
            pdGeneralWeightPrice.createInfo(weightPrice); 
        }catch(Exception ex2)
        { 
            msg = res.getString("Error_updating_price3")+" "+foundWeightPrice.getWeighingCategory().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }
	
	
 	/**
 	 * Same flow for a special charge price. Returns 2 when written and 1 otherwise.
 	 */
 	private int updatePricesGeneralSpecialCharge(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    { 
    	GeneralSpecialChargePrice foundSpecialChargePrice = (GeneralSpecialChargePrice)genericPrice;
    	GeneralSpecialChargePrice specialChargePrice = null;
        double oldPrice = 0, newPrice = 0;
        
        if(foundSpecialChargePrice != null && (foundSpecialChargePrice.getSpecialCharge() == null || foundSpecialChargePrice.getSpecialCharge().getID() == 0))
        	return 1;
        
    	GeneralPriceList priceList = new GeneralPriceList(foundSpecialChargePrice.getGeneralPriceList().getID());
    	SpecialCharge specialCharge = foundSpecialChargePrice.getSpecialCharge();
    	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, startDate);
 	      
  	    // A zero price is treated like a missing one and reported with code 3.
  	    if(specialChargePrice == null || specialChargePrice.getPrice() == 0) 
 	    {
  	    	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
	    			 0,0,currencyDecimals, 3);
	    	return 1;
 	    }
  	    oldPrice = specialChargePrice.getPrice();
        Date dbStartDate = specialChargePrice.getStartDate();
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if(skipProduct &&  ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        			oldPrice, newPrice, currencyDecimals, 4);
            return 1;	
        }
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if(compareResultDates > 0)
        {
        	// Unlike the other two flows, this lookup uses the same arguments as the first one, so
        	// it returns the same price it returned before.
        	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, startDate);
        	if(specialChargePrice == null) 
        	{
        		showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        				oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = specialChargePrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        if(compareResultDates == 0)
        {
        	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        			oldPrice, newPrice, currencyDecimals, 2);
            return 1;
        }
        
        try 
        { 
        	oldPrice = specialChargePrice.getPrice();
            if(undoPriceUpdateDate == null)
            	newPrice = computeNewPrice(logProcessing, foundSpecialChargePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
            else
            {
            	// In an undo run, the price valid on the day before the undo date is restored from
            	// startDate.
            	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, undoPriceUpdateDateMinusOne);
            	if(specialChargePrice == null) 
            	{
            		showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
                			oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
            	}
            	getCurrencyForNewPrice(logProcessing, foundSpecialChargePrice.getGeneralPriceList().getCurrency().getID());
            	newPrice = specialChargePrice.getPrice();
            }
            specialChargePrice.setStartDate(startDate); 
            specialChargePrice.setPrice(newPrice);
            pdGeneralSpecialChargePrice.createInfo(specialChargePrice); 
        }catch(Exception ex2)
        { 
            // Reuses the same message key as the weighing price error.
            msg = res.getString("Error_updating_price3")+" "+foundSpecialChargePrice.getSpecialCharge().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
    			oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }
}
