package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.customer.PriceListCodeChangedException;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDCompetitor;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractType;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {	

	private transient IPDCompetitor pdCompetitor;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDGainLostReason pdGainLostReason;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDGeneralPriceList pdGeneralPriceList;
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDStop pdStop;
	private transient IPDContractType pdContractType;
	private transient IPDContractAmendment pdContractAmendment;
	private transient IPDContractCustomer pdCustomerContracts;
	private transient IPDContract pdContract;
	private transient IPDAddress pdAddress;
	private transient IPDContractPriceList pdContractPriceList;
	private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
	
	
	/**
	 * Returns the contract to the caller with all related information (both Price Lists)
	 */
	public PersistentObject getContractAndBothPricelists(long contractCustID,long contractID) throws ServerArchipelException {
		Contract contract = new Contract();
		ContractCustomer contractC = null;		
		
		if (contractCustID > 0) {
			contractC = new ContractCustomer();
			contractC.setID(contractCustID);
			try {
				pdCustomerContracts.loadInfo(contractC);
				contractID = contractC.getContractID();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		
		contract.setID(contractID);
		pdContract.loadInfo(contract);
		pdContract.loadDetails(contract);
		SelectionCriteria sc = new SelectionCriteria();
		contract.setContractGeneralPricelist(pdGeneralPriceList.loadBothPricelists(sc, contract.getID()));
		if (null != contract.getAddress()) {
			pdAddress.load(contract.getAddress());
		}
		pdContract.loadEmployeeData(contract);
		sc = new SelectionCriteria();
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractAmendments(pdContractAmendment.getCollection(sc));
		// This code condition is built but never queried, because sc is replaced before any use.
		sc = new SelectionCriteria();
		sc.addCondition("code", 1, contract.getCode(), 9);
		
		// The customer-contract is cached only when it was looked up, which means only when
		// contractCustID is positive.
		if(null != contractC){
			contract.setCustomerContractCache(contractC);
		}
		
		sc = new SelectionCriteria();
		sc.addCondition("CONTRACT_ID", 1, contract.getID(), 9);
		contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));		
		return contract;
	}

	public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSUtil.fromLongToDate(lDate);
		return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
	}

	@AbsTransactional(doCommit = true)
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		contractService.updateContractAndBothPricelists(contract);
	}

	/**
	 * Runs the insert in its own committed transaction through the proxy from self(this), so the
	 * contract stays saved even when the exception below is thrown. A plain this-call would bypass
	 * the REQUIRES_NEW propagation.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		String message = self(this).addContractAndBothPricelistsProcess(contract);
		// A non-empty message means the contract was saved but a price list code had to change.
		// The exception carries that message to the user.
		if (!message.equals("")) {
			//there is exception to commit the contract but to show message to the user 
			throw new PriceListCodeChangedException(message);
		}
	}
	
	/**
	 * REQUIRES_NEW with a commit means the contract is stored regardless of what the caller does
	 * afterwards. It returns an empty string when no code was changed.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public String addContractAndBothPricelistsProcess(Contract contract)throws ServerArchipelException{
		return contractService.addContractAndBothPricelists(contract);
	}

	public PersistentObject getContractAmendment(long id) throws ServerArchipelException {
		ContractAmendment obj = new ContractAmendment(id);
		pdContractAmendment.load(obj);
		return obj;

	}

	@AbsTransactional(doCommit = true)
	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		pdContractAmendment.store(obj);
	}
	
	@AbsTransactional(doCommit = true)
	public long addContractAmendment(ContractAmendment obj) throws ServerArchipelException {
		return pdContractAmendment.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void deleteContractAmendment(long id) throws ServerArchipelException {
		pdContractAmendment.remove(id);
	}
	
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException {
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID);
	}	
	
	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
		return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
	}	
	
	@AbsTransactional(doCommit = true)
	public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {
		pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), cpl.getEndDate(),putEndDateOnCustomerPriceList);
	}
	
	@AbsTransactional(doCommit = true)
	public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException {
		GeneralPriceList gpl = new GeneralPriceList(gplID);
		pdGeneralPriceList.loadInfo(gpl);
		
		if (gpl.getUsage() != 0) {
			gpl.setUsage(0);
			pdGeneralPriceList.store(gpl);
		}
		
		return pdContractPriceList.create(cpl);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
		GeneralPriceList gpl = (GeneralPriceList) obj;

		ContractPriceList cpl = gpl.getContractPriceList();
		pdGeneralPriceList.store(gpl);
		if (null != cpl) {
			cpl.setGeneralPriceList(gpl);
			// The stored row is loaded before the new values are written, so the old start date
			// can be compared afterwards.
			ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
			pdContractPriceList.loadContractPriceList(oldCpl, false);
			pdContractPriceList.store(cpl);
			
			// Customer price lists are updated only when the start date really differs. Saving
			// with the same date leaves them untouched.
			if (ABSUtil.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
				//updates all priceListPerCustomer for which the startDate has been changed
				pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
			}
		}
	}

	/**
	 * Inserts a general price list and, when it carries one, its contract price list. If the code
	 * collides with a unique constraint, the insert is retried with a fresh code. Returns the new
	 * ID, or the last ID reached when no save succeeded.
	 */
	@AbsTransactional(doCommit = true)
	public long addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
		int currentSaveNr = 0;
		boolean saved = false;
		long id = 0l;
		
		// If the module check itself fails, the error is handled and the method goes on as if the
		// module were absent, which means a single attempt.
		boolean hasMasterAccountManagementModule = false;
		try {
			hasMasterAccountManagementModule = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	
		// The number of inserts allowed before giving up. It is 10 with the
		// MASTERACCOUNTMANAGEMENT module and 1 without it, so without the module the first
		// duplicate code ends the loop.
		int saveMaxNR = hasMasterAccountManagementModule? 10 : 1;
		
		GeneralPriceList gpl = (GeneralPriceList) obj;
		while (!saved) {
			try {
				id = pdGeneralPriceList.create(gpl);
				// The ID is set before the special size prices are created, because
				// createSpecialSizePrices needs the new list's ID.
				gpl.setID(id);
				//create default special size prices for the pl
				createSpecialSizePrices(gpl);
				saved = true;
			} catch (UniqueConstrainedException ex) {
				// Counts failed attempts. With saveMaxNR of 10, the tenth collision hands the
				// exception to the handler and leaves the loop with saved still false.
				currentSaveNr++;
				Transaction.rollback();  // rollback is required after exceptions
				if (currentSaveNr == saveMaxNR) {
					ExceptionHandlerServer.handle(ex);
					break;
				}
				// Replaces the colliding code with the value from getMaxNumericCodeForType for
				// this price type before the next insert.
				gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
			} catch (Exception e) {
				Transaction.rollback();  // rollback is required after exceptions
				ExceptionHandlerServer.handle(e);
				break;
			}
		}
		
		// No save succeeded, so the contract price list is not linked. The returned id may be 0,
		// or an ID set before a later step failed.
		if (!saved) {
			return id;
		}
		
		// On success the ID is set again so it matches the returned value before the contract
		// price list links to gpl.
		gpl.setID(id);
		
		ContractPriceList cpl = gpl.getContractPriceList();
		if (null != cpl) {
			cpl.setGeneralPriceList(gpl);
			pdContractPriceList.create(cpl);
			
			//updates all priceListPerCustomer to which new priceList is added
			pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
		}
		
		return gpl.getID();
	}
	
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
		return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
	}

	public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year,
			long processingBusinessUnitID) throws ServerArchipelException {
		return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, processingBusinessUnitID);
	}
	
	public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint,
			long processingBusinessUnitID) throws ServerArchipelException {
		return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint,
				processingBusinessUnitID);
	}
	
	/**
	 * True if the customer has a stop on the given driving date, whether or not it is a route
	 * stop, as decided by checkRouteStop.
	 */
	public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException {
		Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID,ABSUtil.fromLongToDate(drivingDate), checkRouteStop);
		if(null != stopOnDate){
			return true;
		}
		return false;
	}
	
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
		return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
	}
	
	
	/**
	 * Writes progress to a log file and to the optional progress listener. Errors are logged and
	 * reported to the listener, not thrown to the caller. The log is always closed and the
	 * listener always ended.
	 */
	public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID, boolean allProductGroups,
			boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments,
			boolean garments, boolean sales, boolean emblems, boolean residential,	long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment, long marketSegmentID, 
			boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException {
		
		final String LOG_DIRECTORY_CONNECTTMP = "Processes";	
		FileWriter logProcessing = null;
	    ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
		
	    ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		} 
		
		try{    		
            if (null != proxyPL) {
            	proxyPL.startProcess();
            }
			logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));	
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime")+": "+ new Timestamp(System.currentTimeMillis()));
	        contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser")+": "+ getSession().getSysUserProfile().getName());
	        
	        ProductListPerCustomerAdditional plpcAdditional = Main.getBean(ProductListPerCustomerAdditional.class);
	        plpcAdditional.copyProductListPerCustomer(proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode, nonGarments, garments, sales, emblems, residential,
	        		minCustomerNo, maxCustomerNo, onlyChain, chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);

		} 
        catch(Exception e){	
        	// For a ServerArchipelException only the first line of the original message is shown.
        	// If reading that line fails, the text stays "Error: ", which then appears twice in
        	// the shown message.
        	if (proxyPL != null) {
        		String errStr = "Error: ";
        		if(e instanceof ServerArchipelException) {
        			try {
        				BufferedReader tmpEx = new BufferedReader(new StringReader(((ServerArchipelException)e).getOriginalMessage())); 
        				errStr = tmpEx.readLine();
        			}
        			catch (IOException e1) {
        			}
        		}
        		else {
        			errStr = e.getMessage();
        		}
        		proxyPL.setErrorMessage("Error: " + errStr); 
			}
			ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
		}
        finally{
        	try{
        		if(logProcessing != null){        			
        			logProcessing.close();
        		}
        	} catch(Exception ex){
        		ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
        	}
        	
        	if (null != proxyPL) {
        		proxyPL.endProcess(getSession());
            }
        }        
	}	
	
	@AbsTransactional(doCommit = true)
	public long createReportParamsForCustomerPrices(CallbackObject progressBar,	long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        // The listener is created before the try block, so endProcess always runs even if the date
        // conversion or the query fails.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
        	Date forDate = ABSUtil.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();
            long reportParamID = pdProductListPerCustomer.createReportParamsForCustomerPrices(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return reportParamID;
        } finally {
            if (null != proxyPL) {
            	proxyPL.endProcess(getSession());
            }
        }
	}
	
	public boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaders) throws ServerArchipelException {
		return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(purchaseOrderHeaders);
	}
	
	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
		return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
	}
	
	/**
	 * Despite the name, this only reports whether at least one active price list exists.
	 */
	public boolean getAllActivePriceLists(Customer customer, int priceType, long date, boolean price) throws ServerArchipelException {
		ArrayList ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(customer, priceType, ABSUtil.fromLongToDate(date), price);
		if (null != ar && ar.size() > 0) {
			return true;
		}
		return false;		
	}
	
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequency(plpc, ABSUtil.fromLongToDate(date));		
	}
	
	public CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, ABSUtil.fromLongToDate(date));		
	}
	
	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, 
			int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
		GenericRentPrice gPrice = null; 
		boolean useSysSettingSetPricePerChange = false;
				
		try {
			useSysSettingSetPricePerChange = AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
		} catch(Exception e) {
			useSysSettingSetPricePerChange = false;
		}
		// when not given, the best fit price is searched unless prices are set per change
		boolean findBestFitPriceForGivenNoOfChangesPerWeek = (findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges);
		
		gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(plpc.getRentType(false), changesPerWeek, 
				plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
				plpc.getFinishingMethod().getID(), ABSUtil.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange);   		
		return gPrice;		
	}	
	
	
	/**
	 * Returns 7 entries in a fixed order: user groups, contract types, countries, gain reasons,
	 * competitors, lost reasons, price indexes. A lookup that fails leaves null in its slot, so
	 * every position stays stable for the caller.
	 */
	public ArrayList getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
		ArrayList info = new ArrayList(13);
		SelectionCriteria sc = new SelectionCriteria();
		try {
			sc.addCondition("ACTIVE", 1, "Y", 9);
			sc.addCondition("AUTHRIGHTSCONTRACT", 1, "Y", 9);
			info.add(helperService.genericGetAll(sc, UserGroup.class));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		try {
			info.add(pdContractType.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			info.add(contractService.genericGetAll(null, Country.class));
			
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			// The same criteria object is reused, so the earlier user-group conditions must be
			// cleared first.
			sc.resetConditions();
			sc.addCondition("gainreason", 1, "Y", 9);
			info.add(pdGainLostReason.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			info.add(pdCompetitor.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}
		try {
			sc.resetConditions();
			sc.addCondition("lostreason", 1, "Y", 9);
			info.add(pdGainLostReason.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		try {
			info.add(customerService.genericGetAll(null, PriceIndex.class));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(null);
		}

		return info;
	}
	
	
}
