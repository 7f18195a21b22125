package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each run its own instance, because the filters, counters and collected
 * lists are kept in fields.
 */
@Service
@Scope(value = "prototype")
public class PriceUpdates implements MethodObject{

	ABSResourceBundle res;
	
    private ScheduledProcessLogFile logProcessing = null;
	
	ProxyCallbackProgressListener proxyPL;
	 
	//db parameters
    boolean updateGeneralPriceList;
	boolean updateChainPriceList;
    
    int priceUpdateListType;
   
    //PriceIndex
    boolean allPriceIndexCodes;
    String fromPriceIndexCode;
    String toPriceIndexCode;
    
    //General Price List
    boolean allPriceList;
    String fromPriceCode;
    String toPriceCode;
    
    //Chain
    boolean allChains;
    String fromChainCode;
    String toChainCode;
	
    //generic
    boolean allProductGroups;
    boolean allProducts;
    boolean allSizes;
    boolean allFinishingMethods;
    boolean allBudgetProtectionComponents;
    boolean allWeighingCategories;
    boolean allRepairTypes;
    boolean allChanges;
    boolean allSpecialCharges;
    
    String fromProductGroupCode;
    String toProductGroupCode;
    
    String fromProductCode;
    String toProductCode;
    
    String fromSizeCode;
    String toSizeCode;
    
    String fromFinishingMethodCode;
    String toFinishingMethodCode;
    
    int fromBudgetProtectionComponent;
    int toBudgetProtectionComponent;
    
    String fromWeighingCategoryCode;
    String toWeighingCategoryCode;
    
    long fromChanges;
    long toChanges;
    
    long fromFrequency;
    long toFrequency;
    
    String fromRepairTypeCode;
    String toRepairTypeCode;
    
    String fromSpecialChargeCode; 
    String toSpecialChargeCode; 
    
    boolean applyPercentage;
    double percentage;
    boolean applyFixedAmount;
    double fixedAmount;
    boolean applyCurrency;
    long currencyID;
    Date startDate;
    /**
     * When set, the run restores earlier prices instead of computing new ones.
     */
    Date undoPriceUpdateDate;
    Date undoPriceUpdateDateMinusOne;
    
    boolean skipProduct;
	
    boolean canCommit;
    
    //other
    int priceType = 0;
    
    //counters
	int totalRecords = 0;
    int totalRecordsGPLUpdated = 0;
    
    String logFileName = "";
    String msg = null;
    String msgProductTitle = null;
    String msgPriceTypeCode = null;
     
    /**
     * The session is taken when the instance is created.
     */
    Session session = AppServer.getCurrentSession();
    
    IPricesPDHelper pdPrices;

    IPDGeneralWashPrice pdGeneralWashPrice;
    
    int currencyDecimals = 0;
	
	/**
	 * Writes one log line for a special charge. Reasons 1 to 4 print a status text, and any other
	 * value prints the old and new prices. The debug working mode adds the ID.
	 */
	private void showSpecialCharge(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long specialChargeID, String specialChargeCode, double oldPrice, double newPrice, int noDecimals, int reason)
	{ 
		String msg = null;

		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			// Codes are padded to width 6. Longer codes get no padding because dupSP returns an
			// empty string for lengths of 0 or less.
			msg = specialChargeCode + "(" + specialChargeID + ")" + dupSP(6-specialChargeCode.length()) + "";
		}else
		{
			msg = specialChargeCode + dupSP(6-specialChargeCode.length()) + "    ";
		}
		
		if(reason == 1) {
			msg = msg + " " + res.getString("has_no_price");
		} else
		if(reason == 3) {
			msg = msg + " " + res.getString("has_no_price_");
		} else
		if(reason == 2) {
			msg = msg + " " + res.getString("has_already_a_price");
		} else
		if(reason == 4) {
			msg = msg + " " + res.getString("has_already_a_price1");
		} else		
		{
			msg = msg + "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}	

	/**
	 * Same layout as showSpecialCharge, but for a wearer function. The customer argument is not
	 * used here.
	 */
	private void showWearerFunction(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long wearerFunctionID, String wearerFunctionCode, double oldPrice, double newPrice, int noDecimals, int reason, Customer customer)
	{ 
		String msg = null;

		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = wearerFunctionCode + "(" + wearerFunctionID + ")" + dupSP(6-wearerFunctionCode.length()) + "";
		}else
		{
			msg = wearerFunctionCode + dupSP(6-wearerFunctionCode.length()) + "    ";
		}
		
		if(reason == 1) {
			msg = msg + " " + res.getString("has_no_price");
		} else
		if(reason == 3) {
			msg = msg + " " + res.getString("has_no_price_");
		} else
		if(reason == 2) {
			msg = msg + " " + res.getString("has_already_a_price");
		} else
		if(reason == 4) {
			msg = msg + " " + res.getString("has_already_a_price1");
		} else		
		{
			msg = msg + "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}	
	
	/**
	 * Returns noDecimals zeros, for example "00" for 2. A count of 0 or less gives an empty
	 * string.
	 */
	private String decimals(int noDecimals){
		StringBuffer result = new StringBuffer(noDecimals);
			
		for(int i=0; i<noDecimals;i++)
		{
			result.append("0");
		}

		return new String(result);
	}
	
	/**
	 * Returns length spaces, or an empty string when length is 0 or less.
	 */
	private String dupSP(int length){
		if(length<=0){
			return "";
		}
		StringBuffer spaces = new StringBuffer(length);
		
		for(int i=0; i<length;i++){
			spaces.append(" ");
		} 
	
		return new String(spaces);
	}
	
	/**
	 * Loads the prices matching the selection filters and applies the update for the configured
	 * list type to each row, committing row by row.
	 */
	private void updatePricesGPL() throws Exception{
		int returnCode = 1;
		long lastGPL_id = -1;
		
		ArrayList priceList = this.pdPrices.getProductsForPriceUpdateGPL(priceType, 
                                                                         priceUpdateListType, 
                                                                         allPriceIndexCodes, 
                                                                         fromPriceIndexCode, 
                                                                         toPriceIndexCode, 
                                                                         allPriceList, 
                                                                         fromPriceCode, 
                                                                         toPriceCode, 
                                                                         allProductGroups, 
                                                                         allProducts, 
                                                                         allSizes, 
                                                                         allFinishingMethods, 
                                                                         allWeighingCategories, 
                                                                         allRepairTypes, 
                                                                         allChanges, 
                                                                         allSpecialCharges, 
                                                                         fromProductGroupCode, 
                                                                         toProductGroupCode, 
                                                                         fromProductCode, 
                                                                         toProductCode, 
                                                                         fromSizeCode, 
                                                                         toSizeCode, 
                                                                         fromFinishingMethodCode, 
                                                                         toFinishingMethodCode, 
                                                                         fromWeighingCategoryCode, 
                                                                         toWeighingCategoryCode, 
                                                                         fromChanges, 
                                                                         toChanges, 
                                                                         fromFrequency, 
                                                                         toFrequency, 
                                                                         fromRepairTypeCode, 
                                                                         toRepairTypeCode, 
                                                                         fromSpecialChargeCode, 
                                                                         toSpecialChargeCode, 
                                                                         applyCurrency, 
                                                                         currencyID,
                                                                         allChains, 
                                                                         fromChainCode, 
                                                                         toChainCode,
                                                                         startDate,
                                                                         undoPriceUpdateDate,
                                                                         allBudgetProtectionComponents,
                                                                         fromBudgetProtectionComponent,
                                                                         toBudgetProtectionComponent);
		
		// During a chain update the progress bar is not sized or advanced here.
		if(!updateChainPriceList){
			proxyPL.setNoOfUnitsBar(priceList == null ? 0 : priceList.size());
		}
		
		// A null result from the query is treated as an empty list.
		if (priceList == null)
		{
			priceList = new ArrayList();
		}
		
		Iterator it = priceList.listIterator();

		while (it.hasNext())
		{
			if(!updateChainPriceList){
				proxyPL.incrementBar();
			}
			
			totalRecords++;

			GenericPrice genericPrice = (GenericPrice) it.next();
			GeneralPriceList gpl = genericPrice.getGeneralPriceList();
			// The return code is reset for each row, so a row skipped by the condition below is
			// never committed.
			returnCode = 1;//no update done, no commit - set return code to 1
			
			//check new GPL
			if(lastGPL_id != gpl.getID()){
				if(lastGPL_id == -1){
					showMessage(proxyPL, logProcessing, msgPriceTypeCode, false);
				}
				showGeneralPriceList(gpl.getID(), gpl.getCode() + " " + gpl.getDescription(), gpl.getPriceIndexCode());
				
				showMessage(proxyPL, logProcessing, msgProductTitle, false);
			}
			
			// Prices are recomputed for every list when updateGeneralPriceList is set. For a chain
			// update they are recomputed only when a percentage or an undo is requested and the
			// list has no lock date or startDate is after it. A locked list is neither recomputed
			// nor shown.
			if(updateGeneralPriceList || ((updateChainPriceList && (applyPercentage || undoPriceUpdateDate!=null))
					&&  (gpl.getPriceUpdateLockDate() == null || ABSUtil.compareSQLDates(startDate, gpl.getPriceUpdateLockDate()) > 0)))//if copy prices for chain locked GPL don't compute price (don't show either)
			{
				
				// The list type selects the price category handler. Unlisted types leave
				// returnCode at 1.
				switch (priceUpdateListType)
				{
					case 1:
					case 13:
					case 15:
					case 24:
					{
						returnCode = updatePricesGeneralWash(logProcessing, genericPrice);
						break;
					}
					case 2:
					case 3:
					case 4:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
					{
						returnCode = updatePricesGeneralRent(logProcessing, genericPrice);
						break;
					}
					case 5:
					case 6:
					{
						returnCode = updatePricesGeneralWeighing(logProcessing, genericPrice);
						break;
					}
					case 7:
					{
						returnCode = updatePricesGeneralSales(logProcessing, genericPrice);
						break;
					}
					case 8:
					{
						returnCode = updatePricesGeneralReplacement(logProcessing, genericPrice);
						break;
					}
					case 9:
					{
						returnCode = updatePricesGeneralRepair(logProcessing, genericPrice);
						break;
					}
					case 10:
					{
						returnCode = updatePricesGeneralEmblem(logProcessing, genericPrice);
						break;
					}
					case 18:
					case 19:
					case 26:
					case 27:
					{
						returnCode = updatePricesGeneralInsurance(logProcessing, genericPrice);
						break;
					}
					case 20:
					{
						returnCode = updatePricesGeneralSpecialCharge(logProcessing, genericPrice);
						break;
					}
					case 28:
					{
						returnCode = updateGeneralPricesBudgetProtection(logProcessing, genericPrice);
						break;
					}	
					default:
						break;
				}
			}
			
			lastGPL_id = gpl.getID();
			
			// Each updated row is committed on its own when canCommit is set. Otherwise it is only
			// counted.
			if(returnCode == 2){
				if(canCommit)
					Transaction.commit();
				totalRecordsGPLUpdated++;
			}
			
			// Lists are collected only when canCommit is set, and each list is added only once. A
			// locked list is skipped only when a percentage or undo applies, mirroring the
			// condition above. A plain chain copy still collects locked lists.
			if(updateChainPriceList && canCommit && !gplList.contains(gpl) && (!(applyPercentage || undoPriceUpdateDate!=null) || gpl.getPriceUpdateLockDate() == null || ABSUtil.compareSQLDates(startDate, gpl.getPriceUpdateLockDate()) > 0)){
				gplList.add(gpl);
			}
		}
	}
	
	/**
	 * Lists collected during a chain update, one entry per list.
	 */
	ArrayList gplList = new ArrayList();

	/**
	 * Returns the price adjusted by percentage and/or fixed amount, rounded to the currency
	 * decimals looked up for dbCurrencyID.
	 */
	private double computeNewPrice(ScheduledProcessLogFile logProcessing, long dbCurrencyID, double oldPrice) throws Exception{
		int currencyDecimals = getCurrencyForNewPrice(logProcessing, dbCurrencyID);
		// If neither a percentage nor a fixed amount is requested, the new price stays 0.
		double newPrice = 0d;
		
		if(applyPercentage){
			// Percentage is given in whole units, so 5 means 5%. Example: 20.00 at 5% gives 21.00,
			// rounded to the decimals of the price list currency.
			newPrice = ABSUtil.round(oldPrice + oldPrice * (percentage / 100), currencyDecimals);
		}
		// The fixed amount applies alone when no percentage is set. It replaces the percentage
		// result only when rounding left the price unchanged. Example: old 0.10, 2%, two decimals
		// gives 0.102, which rounds to 0.10, so 0.10 plus fixedAmount is used instead.
		if((applyFixedAmount && applyPercentage && newPrice == oldPrice) ||(applyFixedAmount && !applyPercentage )){
			newPrice = ABSUtil.round(oldPrice + fixedAmount, currencyDecimals);
		}
		
		return newPrice;
	}
	
	//returns 2 when a new price was stored, 1 otherwise
	private int updatePricesGeneralWash(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception{
		int returnCode = 1;
		double newPrice = 0d;
		double oldPrice = 0d;
		int compareResultDates = 0;
		Date dbStartDate;

		GeneralWashPrice washPrice = (GeneralWashPrice)genericPrice;
		// Wash prices without a product, or with product ID 0, are skipped silently. A null
		// washPrice passes this check and then fails on the lookup below.
		if(washPrice != null && (washPrice.getProduct() == null || washPrice.getProduct().getID() == 0)) {
			return 1;
		}
		returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(),
				                                            washPrice.getProduct().getID(), 
				                                            washPrice.getSizeDefinition().getID(), 
				                                            washPrice.getFinishingMethod().getID(), 
				                                            false, 
				                                            washPrice, 
				                                            this.priceType, 
				                                            priceUpdateListType, 
				                                            applyCurrency, 
				                                            currencyID, 
				                                            startDate);
		
		// Return code 1 from the lookup, or a stored price of 0, means nothing to update (reason
		// 3).
		if(returnCode != 1 && washPrice.getPrice() != 0d){

			oldPrice = washPrice.getPrice();
			//check for existing startDate
			dbStartDate = washPrice.getStartDate();
			// With an undo, stored start dates are compared against the undo date instead of the
			// start date.
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
			
			// When skipProduct is set, the product is skipped (reason 4) if its latest price
			// starts on or after the start date. In undo mode it is skipped only if that price
			// starts strictly after the undo date.
			if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate==null) || compareResultDates > 0)) {
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        4);
				return 1;
			}
			
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			// Looking up the price valid at the start date overwrites washPrice. oldPrice and
			// dbStartDate are then re-read from it.
			if(compareResultDates > 0){//a later price exists: look up the price valid at the start date
				
				returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(), 
			                                                        washPrice.getProduct().getID(), 
			                                                        washPrice.getSizeDefinition().getID(), 
			                                                        washPrice.getFinishingMethod().getID(), 
			                                                        true, 
			                                                        washPrice, 
			                                                        priceType, 
			                                                        priceUpdateListType, 
			                                                        applyCurrency, 
			                                                        currencyID, 
			                                                        startDate);
				
				if(returnCode == 1){
					oldPrice = washPrice.getPrice();
					showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                            washPrice.getSizeDefinition().getID(), 
                            washPrice.getSizeDefinition().getCode(), 
                            washPrice.getFinishingMethod().getID(), 
                            washPrice.getFinishingMethod().getCode(), 
                            oldPrice, 
                            newPrice, 
                            currencyDecimals, 
                            1);
					return 1;
				}

				dbStartDate = washPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}
			// Equal dates mean a price already starts on startDate, so a second record for that
			// date is never created (reason 2).
			if(compareResultDates == 0){
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        2);
				return 1;//a price with this start date already exists
			}
		} else {
			showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        3);
			return 1;
		}
		
//UPDATE PRICE START		
		oldPrice = washPrice.getPrice();
		if(undoPriceUpdateDate==null){
			newPrice = computeNewPrice(logProcessing, washPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		}else{
			// Undo restores the price that was valid on the day before the undo date, and stores
			// it again with startDate.
			returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(), 
		                                                        washPrice.getProduct().getID(), 
		                                                        washPrice.getSizeDefinition().getID(), 
		                                                        washPrice.getFinishingMethod().getID(), 
		                                                        true, 
		                                                        washPrice, 
		                                                        priceType, 
		                                                        priceUpdateListType, 
		                                                        applyCurrency, 
		                                                        currencyID, 
		                                                        undoPriceUpdateDateMinusOne);
			if(returnCode == 1){
				oldPrice = washPrice.getPrice();
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        1);
				return 1;
			}
			
			// This call is made only for its side effect of setting the currency decimals used
			// when printing. Its return value is ignored.
			getCurrencyForNewPrice(logProcessing, washPrice.getGeneralPriceList().getCurrency().getID());
			
			newPrice = washPrice.getPrice(); 
		}
		try 
	    {
			// washPrice is reused as the new record, so its start date and price are overwritten
			// before the insert.
			washPrice.setStartDate(startDate);
			washPrice.setPrice(newPrice);
			this.pdGeneralWashPrice.createInfo(washPrice);

	    } catch (Exception ex) {
			msg = res.getString("Error_updating_price") + " " + washPrice.getProduct().getCode() + " " + ".";
			String msgAdd= res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd= res.getString("See_log_file") + " " + logFileName + ".";
	    	ExceptionHandlerServer.handle(ex, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
	    	// A failed insert is logged and reported to the error handler, then counted as no
	    	// update so nothing is committed for this row.
	    	return 1;
		}
//UPDATE PRICE END
		
		showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
				    washPrice.getSizeDefinition().getID(), 
				    washPrice.getSizeDefinition().getCode(), 
				    washPrice.getFinishingMethod().getID(), 
				    washPrice.getFinishingMethod().getCode(), 
				    oldPrice, 
				    newPrice, 
				    currencyDecimals, 
				    0);

		// 2 tells updatePricesGPL to commit (when canCommit is set) and to count the row as
		// updated.
		return 2;
	}

}
