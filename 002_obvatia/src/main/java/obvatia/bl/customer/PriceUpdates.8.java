package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPricesPDHelper;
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
 * Spring prototype scope gives each injection or lookup its own instance; the fields hold the
 * state of one run (filters, counters, messages, customerList), so one instance must not be shared
 * between concurrent price updates.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject{
	
	

	ABSResourceBundle res;
	
	private ScheduledProcessLogFile logProcessing = null;
	ProxyCallbackProgressListener proxyPL;

	long businessUnitID;
	boolean updateMoreCustomerPriceListType;
	int priceUpdateListType;
	boolean allPriceIndexCodes;
	String priceIndexCode;
	boolean allMarketSegments;
	String fromMarketSegmentCode;
	String toMarketSegmentCode;
	boolean allCustomers;
	long minCustomerNumber;
	long maxCustomerNumber;
	boolean allChains;
	String fromChainCode;
	String toChainCode;
	boolean allProductGroups;
	boolean allProducts;
	boolean allSizes;
	boolean allFinishingMethods;
	boolean allBudgetProtectionComponents;
	boolean allWeighingCategories;
	boolean allRepairTypes;
	boolean allSpecialCharges;
	boolean allWearerFunction;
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
	String fromWearerFunctionCode;
	String toWearerFunctionCode;
	boolean applyPercentage;
	double percentage;
	boolean applyCurrency;
	long currencyID;
	Date startDate;
	Date undoPriceUpdateDate;
	Date undoPriceUpdateDateMinusOne;
	boolean skipProduct;
	boolean excludeAniversary;
	boolean includeInactive;
	boolean canCommit;
	
	int priceType = 0;
	int totalRecords = 0;
	int totalRecordsCSPLUpdated = 0;
	
	String logFileName = "";
	String msg = null;
	String msgProductTitle = null;
	String msgPriceTypeCode = null;
	Session session = AppServer.getCurrentSession();
	
	IPricesPDHelper pdPrices;
	IPDCustomer pdCustomer;
	IPDCustomerWashPrice pdCustomerWashPrice;
	IPDContractsPerCustomer pdPDContractsPerCustomer;

	int currencyDecimals = 0;
	
	ArrayList customerList = new ArrayList();
	private boolean hasCustomerInsurancePriceProduct;
	
	/*
	- gets all customers for the price update
	- for each customer: 
		gets its records
		for each record: updates the price
	*/
	@SuppressWarnings("unchecked")
	private void updatePricesPLPC() throws Exception { 

		/*For updating the WEARERINVENTPRICE*/
		boolean isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEARERINVENTPRICE");
		// List type 12 updates wearer inventory prices, which are only kept when the plant setting
		// WEARERINVENTPRICE is on; without it the run stops before any customer is read.
		if (priceUpdateListType == 12 && !isWearerInvPrice){
			msg = res.getString("Price_not_updated_") + " " + res.getString("WEARERINVENTPRICE1");
			showMessage(proxyPL, logProcessing, msg, false);
			return;
		}
		
		
		//stage 1: get customers
		ArrayList alCustomers = pdPrices.getCustomersForPriceUpdate(
									businessUnitID,
									allMarketSegments,
									fromMarketSegmentCode,
									toMarketSegmentCode,
									allChains,
									fromChainCode,
									toChainCode,
									allCustomers,
									minCustomerNumber,
									maxCustomerNumber,
									applyCurrency,
									currencyID,
									startDate,
									updateMoreCustomerPriceListType,
									allPriceIndexCodes,
									allPriceIndexCodes || priceIndexCode.equals("")?null:priceIndexCode,
									priceType);


		// In single price list mode each customer is one unit of the progress bar and its records
		// are sub-units; when several price list types are updated, this call is nested and
		// customers become sub-units.
		if(!updateMoreCustomerPriceListType)
			proxyPL.setNoOfUnitsBar(alCustomers == null ? 0 : (int)alCustomers.size());
		else
			proxyPL.setNoOfSubunitsBar(alCustomers == null ? 0 : (int)alCustomers.size());

		if(alCustomers == null){
			alCustomers = new ArrayList();
		}
		

		Iterator itCustomers = alCustomers.listIterator();
		long customerID = -1;
		
		while(itCustomers.hasNext()){
			Customer customer = (Customer)itCustomers.next();
			if(!updateMoreCustomerPriceListType)
				proxyPL.incrementBar();
			else
				proxyPL.incrementSubUnitsBar();
			
			if(!updateMoreCustomerPriceListType){
				showCustomer(proxyPL,logProcessing,customer.getID(), customer.getNumber(),customer.getName());
			}
			
			//updating customer
			if(excludeAniversary && pdPDContractsPerCustomer.hasAniversaryPrice(customer.getID(), startDate)){
				msg = res.getString("Customer") + " " + customer.getNumber() + " " + customer.getName() + " " +
					  res.getString("skipped_because_this");
				showMessage(proxyPL,logProcessing,msg, false);
				continue;
			}
			
			int returnCode = 1;
			
			// In single list mode every customer is processed. In multi list mode a customer is
			// processed only when a percentage is applied or an undo is requested, and the
			// customer is not lost or lost before startDate. Because && binds tighter than ||, the
			// lost-date check applies only in multi list mode.
			if(!updateMoreCustomerPriceListType 
					|| (applyPercentage || (undoPriceUpdateDate != null)) 
					&& ( customer.getLostDate() == null || ABSUtil.compareSQLDates(startDate,customer.getLostDate()) > 0 ) ){

				ArrayList al =  pdPrices.getProductsForPriceUpdatePLPC( customer.getID(),priceType, priceUpdateListType, allProductGroups,allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allSpecialCharges,allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode,toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode,fromChanges, toChanges, fromFrequency, toFrequency,fromRepairTypeCode, toRepairTypeCode, fromSpecialChargeCode, toSpecialChargeCode,fromWearerFunctionCode, toWearerFunctionCode, startDate, includeInactive, undoPriceUpdateDate,allBudgetProtectionComponents,fromBudgetProtectionComponent,toBudgetProtectionComponent);
				if(!updateMoreCustomerPriceListType)
					proxyPL.setNoOfSubunitsBar(al.size());
					
				// An empty record list means no price is updated for the customer; the reason
				// shown depends on the list type, and in multi list mode nothing is shown.
				if(al.size() == 0){
					msg = res.getString("Price_not_updated_");
					if (priceUpdateListType == 11){
						msg += " " + res.getString("Wearer_not_active_at");
					}
					else if (priceUpdateListType == 12){
						msg += " " + res.getString("Wearer_or_wearer");
					}
					else{
						if(!includeInactive)
							msg += " " + res.getString("msgContract_finishes");
						else
							msg += " " + res.getString("No_contract_found_for");							
					}
					if(!updateMoreCustomerPriceListType)
						showMessage(proxyPL,logProcessing,msg, false);
					continue;
				}else{

					// customerID stays -1 until the first customer with records is processed, so
					// in multi list mode the price type and product headers are written once, just
					// before that customer.
					if(updateMoreCustomerPriceListType && customerID == -1){

						showMessage(proxyPL,logProcessing,msgPriceTypeCode, false);
						showMessage(proxyPL,logProcessing,msgProductTitle, false);
					}
					if(updateMoreCustomerPriceListType){
						showCustomer(proxyPL,logProcessing,customer.getID(),customer.getNumber(),customer.getName());						
					}
				}

				Iterator it = al.listIterator();
				while(it.hasNext()){
					if(!updateMoreCustomerPriceListType)
						proxyPL.incrementSubUnitsBar();
					
					// updating actual price
					totalRecords++;
					ProductListPerCustomer productListPerCustomer = null;
					// Each list type returns records of a different class, so the cast must match
					// what getProductsForPriceUpdatePLPC returns for that type. Every branch
					// advances the iterator exactly once; an unlisted type would never call next()
					// and the loop would not end.
					switch(priceUpdateListType){
	
					case 1:
					case 13:
					case 15:
					case 24:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerWash(logProcessing,productListPerCustomer);
						break;

					case 2:
					case 3:
					case 4:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
						CustomerRentPrice rentPrice = (CustomerRentPrice)it.next();
						rentPrice.getProductListPerCustomer().setCustomer(customer);
						returnCode=updatePricesCustomerRent(logProcessing,rentPrice);
						break;
						
					case 5:
					case 6:
						returnCode=updatePricesCustomerWeight(logProcessing,(WeighingCategoryPerCustomer)it.next(),customer);
						break;
						
					case 7:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerSales(logProcessing,productListPerCustomer);
						break;
	
					case 8:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerReplacement(logProcessing,productListPerCustomer);
						break;
	
					case 9:
						returnCode=updatePricesCustomerRepair(logProcessing,(RepairType)it.next(),customer);
						break;
	
					case 10:
						EmblemTemplateLine templateLine = (EmblemTemplateLine)it.next();
						returnCode=updatePricesCustomerEmblem(logProcessing,templateLine,customer);
						break;
						
					case 11:
						WearerEmployment we = (WearerEmployment)it.next();
						we.getWearer().setCustomer(customer);
						returnCode=updatePricesWearerEmployment(logProcessing,we);
						break;

					case 12:
						WearerInventory wi = (WearerInventory)it.next();
						wi.getWearerEmployment().getWearer().setCustomer(customer);
						returnCode=updatePricesWearerInventory(logProcessing,wi);
						break;

					case 18:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerImageCare(logProcessing,productListPerCustomer);
						break;
						
					case 19:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						// For list type 19, an insurance price is only updated when
						// hasCustomerInsurancePriceProduct is set; otherwise returnCode keeps its
						// value from the previous record.
						if(hasCustomerInsurancePriceProduct)
							returnCode = updatePricesPLPCInsurance(logProcessing,productListPerCustomer);
						break;
						
					case 20:
						returnCode=updatePricesCustomerSpecialCharge(logProcessing,(SpecialCharge)it.next(),customer);
						break;
						
					case 25:
						returnCode=updateWearerFunctionSpecialPrice(logProcessing,(WearerFunction)it.next(),customer);
						break;
						
					case 26:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerEasyCare(logProcessing,productListPerCustomer);
						break;
						
					case 27:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode = updatePricesPLPCInsurance(logProcessing,productListPerCustomer);
						break;
						
					case 28:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						PLPCBudgetProtection plpcBudgetProtection = productListPerCustomer.getPlpcBudgetProtection();
						if(plpcBudgetProtection != null){
							// Budget protection has components 1 to 4. Only the last call's return
							// code is kept, so a record counts as updated only if its last
							// component was updated.
							if(allBudgetProtectionComponents){
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 1);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 2);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 3);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 4);
							}else{
								for(int i=fromBudgetProtectionComponent;i<=toBudgetProtectionComponent;i++){
									returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, i); 
								}
							}
						}
						break;

					}
					
					// 2: price updated
					if (returnCode == 2){
						
						// Each updated record is committed on its own when canCommit is set, so
						// prices already written stay written if a later record fails.
						if(canCommit){
							
							Transaction.commit();							
							
						}
						
						totalRecordsCSPLUpdated++;
					}
				}
				
				customerID = customer.getID();
			}
		}
		// Customers are collected across list types only in multi list mode when committing, for
		// use after the run.
		if(canCommit && updateMoreCustomerPriceListType)
			customerList.addAll(alCustomers);
	}
	
	private int updatePricesCustomerWash(ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc) 
	throws Exception{
		
		CustomerWashPrice washPrice = null;
		
		//reads in customer price for product, size, fin. meth.
		int priceType = (priceUpdateListType == 1) ? 
						1 : (priceUpdateListType == 24) ? 5 : 2;
		washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,startDate,true,false,false,priceType);
		
		// A missing or zero price is never updated, because a percentage of zero would stay zero;
		// it is reported with status 3.
		if(washPrice == null || washPrice.getPrice() == 0)
		{
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),0.0d,0.0d,currencyDecimals,3);
			return 1;
		}

		double newPrice = 0.0;
		double oldPrice = washPrice.getPrice();
		

	 
		Date dbStartDate = washPrice.getStartDate();
		// Compares the stored price's start date with the undo date when undoing, otherwise with
		// the new start date; a positive result means the stored price starts after that date.
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);

		/*NO ACTUALIZAR EL PRECIO SI SE SELECCIONA 'SKIP PRODUCT'.*/
		if(skipProduct
				&& ((compareResultDates >= 0 && undoPriceUpdateDate == null)
						||  compareResultDates > 0)){
			
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),washPrice.getPrice(),newPrice,currencyDecimals,4);
			return 1;
			
		}

		
		
		//si la fecha inicial es despues
		if(compareResultDates > 0){
			washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,
					startDate, true,true,false,priceUpdateListType == 1 ? 
							1 : 2);
			if(washPrice == null){
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),
						plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			dbStartDate = washPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}
		
		// A price already starting exactly on startDate is reported and not overwritten, so
		// running the same update twice does not apply the percentage twice.
		if(compareResultDates == 0){
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,2);  
			return 1;
		}else{// se calcula el nuevo precio y se actualiza el precio manual
			oldPrice = washPrice.getPrice();
			// In a normal run the new price is derived from the current one; in an undo run it is
			// the price valid on undoPriceUpdateDateMinusOne, the day before the undone update.
			if(undoPriceUpdateDate == null)
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			else{
				washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,
						undoPriceUpdateDateMinusOne, true,true,false,priceUpdateListType == 1 ? 
								1 : 2);
				if(washPrice == null){
					showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,1);
					return 1;
				}
				// The return value is ignored here, but the call still runs for the customer's
				// currency in an undo run, as computeNewPrice does in a normal run.
				getCurrencyForNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID());
				newPrice = washPrice.getPrice();
			}

			// Any failure while writing the price or its history is logged and reported as return
			// code 1, so one failing product does not stop the loop over the remaining products
			// and customers.
			try{
				washPrice.setStartDate(startDate);
				washPrice.setPrice(newPrice);
				pdCustomerWashPrice.createInfo(washPrice);
				
				pdCustomer.load(plpc.getCustomer());
				pdCustomer.loadCustomerDetails(plpc.getCustomer(), false);

				createPriceUpdateHistory(
						logProcessing,
						plpc.getCustomer().getChain(),
						plpc.getCustomer(),
						plpc.getProduct(),
						plpc.getSizeDefinition(),
						plpc.getFinishingMethod(),null,null,null,
						oldPrice,
						newPrice,
						percentage,
						1,
						ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
						null,null,null,null,null);
			}catch(Exception ex){
				
				msg = res.getString("Error_updating_price") + " " +
				plpc.getProduct().getCode() + " " + ".";
				
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL,logProcessing,msg + msgAdd, true);

				msgAdd = res.getString("See_log_file") + " " + this.logFileName + ".";				
				ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg + msgAdd,false,true);
				return 1;
			}
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,0);
			// Return code 2 tells updatePricesPLPC that a price was written, which counts the
			// record and commits when canCommit is set; 1 means nothing changed.
			return 2;
		}
	}
	

	
}
