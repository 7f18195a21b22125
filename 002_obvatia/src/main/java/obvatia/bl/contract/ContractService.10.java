package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    private IPDContractPriceList pdContractPriceList;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDContractProduct pdContractProduct;
    private IPDContractDiscountList pdContractDiscountList;
    private IPDContractCustomer pdContractCustomer;
    private IPDAddress pdAddress;
    private IPDStatus pdStatus;
    private IPDContract pdContract;
    private IPDContractAmendment pdContractAmendment;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDPlantsPerRSContract pdPlantsPerRSContract;
    private IPDContractBillingComments pdContractBillingComments;
    private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
    private IPDContractPOCustomer pdContractPOCustomer;

	/**
	 * Updates the contract customers, price lists, products and discount lists from the old end
	 * date to the new one. The contract row is updated last.
	 */
	public void extendContract(CallbackObject pl, Contract contract, long contractEndDate, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        
        try {
            if(proxyPL!=null){
                proxyPL.startProcess();
            }
            proxyPL.setNoOfUnitsBar(3);
            proxyPL.setMessage(res.getString("msgStartUpdateCC"));
            pdContractCustomer.updateContractCustomersForExtendedContract(contract.getID(), contractEndDate, newEndDateLong);
            proxyPL.setMessage(res.getString("msgEndUpdateCC"));
            proxyPL.incrementBar();
            proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
            pdContractPriceList.updateContractPriceListsForExtendedContract(contract, contractEndDate, newEndDateLong);
            proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
            proxyPL.incrementBar();
            proxyPL.setMessage(res.getString("msgStartUpdateCP"));
            pdContractProduct.updateContractProductsForExtendedContract(contract, contractEndDate, newEndDateLong);
            proxyPL.setMessage(res.getString("msgEndUpdateCP"));
            proxyPL.incrementBar();
            proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
            pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract, contractEndDate, newEndDateLong);
            proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
            proxyPL.incrementBar();
            proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            pdContract.updateExtendedContract(contract.getID(),ABSUtil.fromDateToLong(contract.getStartDate()), newDuration, newEndDateLong, renegotiatedDateLong);
            proxyPL.setMessage(res.getString("msgEndUpdateContract"));
            proxyPL.incrementBar(); 
        } catch (Exception e) {
            // The error is passed to the listener before the handler deals with the exception.
            if(proxyPL != null){proxyPL.setErrorMessage(e.getMessage());}
            ExceptionHandlerServer.handle(e);
        }finally{
        	if(proxyPL!=null){
        		// Ends the progress process whether the updates succeeded or failed.
        		proxyPL.endProcess(getSession());
        	}
        }
	}
	
	public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException 
	{
		genericStore(comp);
		// With no contract the ID is -1, and the secondary lookup runs with -1.
		long id = (comp.getContract() != null)? comp.getContract().getID() : -1;
		// The same comp object is reused for each secondary contract. Its contract, ID and
		// timestamp are overwritten, so after the loop it holds the last secondary's values, not
		// the primary's.
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
		ContractBillingComments billingComments;
		for (long secondaryContractID : secondaryIDList) {
			
			try {
				billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
			} catch (Exception ex) {
				billingComments = null;
			}
			if (billingComments != null) {
				comp.setContract(new Contract(secondaryContractID));
				comp.setID(billingComments.getID());
				comp.setTimestamp(billingComments.getTimestamp());
				genericStore(comp);
			}
		}
	}
	
	/**
	 * Creates the contract with its price lists, amendments and purchase orders. Returns one line
	 * per price list whose code had to change, or an empty string when none did.
	 */
	public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");
		long id = 0;
		boolean hasSpecialSizeChargePriceList = false;
		if(contract.getAddress()!=null && contract.getAddress().getID()==-1){
			pdAddress.create(contract.getAddress());
        }
		if(contract.getStatus()!=null && contract.getStatus().getID()<=0){
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		
		id=pdContract.create(contract);
		
		String message="";
		StringBuilder sb=new StringBuilder("");
		// Child rows are created only when the contract create returned a positive ID. The
		// category-dependent steps further down run either way.
		if(id>0){
			for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
				boolean saved=false;
				ContractPriceList cpl=gpl.getContractPriceList();
		        // Lists flagged 'V' are stored as they are rather than created, so their code is
		        // never changed and they never show up in the message.
		        if(cpl.getDbFlag()!='V'){
		        	String oldCode=gpl.getCode();
		        	// on a duplicate code, retry with the code given by getMaxNumericCodeForType
		        	while(!saved){
		        		try{
		        			id=pdGeneralPriceList.create(gpl);
		        			gpl.setID(id);
		        			createSpecialSizePrices(gpl);
		        			saved=true;
		        		}catch(UniqueConstrainedException ex){
		        			gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
		        		}
		        	}
		        	// Each renamed list adds one line to the returned message: the old code, the
		        	// txtSavedAs text, then the new code.
		        	if(!oldCode.equals(gpl.getCode())){
		        		sb=sb.append(oldCode+" "+resContract.getString("txtSavedAs")+" "+gpl.getCode()+"\n");
		        	}
		        }else{
		        	pdGeneralPriceList.store(gpl);
		        }
		        cpl.setGeneralPriceList(gpl);
		        cpl.setContract(contract);
		        pdContractPriceList.create(cpl);
				
		        // A type-12 list among those supplied stops the defaults below from being added.
		        if (gpl.getPriceType() == 12) {
		        	hasSpecialSizeChargePriceList = true;
		        }
			}
			
			// Default lists are added only when none of the supplied lists had type 12 and the
			// module is enabled. Each default gets its own contract price list.
			if (!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()) {
				ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);
				if (specialSizeChargePriceLists.size() != 0) {
					for (GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists) {
						createContractPriceList(contract, specialSizeChargePriceList);
					}
				}	
			}
			
			for (ContractAmendment ca : contract.getContractAmendments()) {
				ca.setContract(contract);
				pdContractAmendment.create(ca);
			}
			for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
				cpo.setContract(contract);
				pdContractPurchaseOrder.create(cpo);
			}
		}
		// Category 4 stores its plants list. Every other category gets all group attributes.
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		} else {
			contractService.addAllGroupAttributesToContract(contract.getID());
		}
		
		// Secondary contract: copy the primary's attributes and link it to the primary
		if (contract.getCategory() == 1 
				&& hasModuleContractManagement() 
				&& contract.getPrimaryContractID() > 0) {
			
			contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
			contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
		}
		
		message=String.valueOf(sb);
		return message;
	}
	/**
	 * Creates the contract purchase order.
	 * If it is a single customer PO and customers are given, the first one is saved as its Contract PO Customer.
	 */
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		long contractPurchaseOrderID = pdContractPurchaseOrder.create(cpo, false);		
		// Only the first customer in the list is saved, even when more are given.
		if (cpo.isSingleCustomerPO() && !ABSUtil.isEmpty(cpo.getContractPOCustomers())) {
			DTOContractPurchaseOrderCustomers dto = cpo.getContractPOCustomers().get(0);
			createContractPOCustomer(cpo, dto);
		}
		return contractPurchaseOrderID;
	}
	
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		pdContractPurchaseOrder.store(cpo);		
		if (cpo.isSingleCustomerPO() && !ABSUtil.isEmpty(cpo.getContractPOCustomers())) {
			for (DTOContractPurchaseOrderCustomers dto : cpo.getContractPOCustomers()) {
				// 'D' removes the link and 'I' creates one. Entries with any other flag are left
				// untouched.
				if (dto.getDbFlag() == 'D') {
					pdContractPOCustomer.removeContractPOCustomer(cpo.getID(), dto.getID());
				} else if (dto.getDbFlag() == 'I') {
					createContractPOCustomer(cpo, dto);
				}				
			}
		}
	}
	
	private void createContractPOCustomer(ContractPurchaseOrder cpo, DTOContractPurchaseOrderCustomers dto) throws ServerArchipelException {
		ContractPOCustomer cpoc = new ContractPOCustomer(cpo.getID());
		cpoc.setContractCustomer(new ContractCustomer(dto.getID()));
		cpoc.setStartDateContractPOCustomer(dto.getStartDate());
		cpoc.setEndDateContractPOCustomer(dto.getEndDate());
		pdContractPOCustomer.create(cpoc);
	}
	
	/**
	 * Changes the given list in place and returns it. For PO types other than 0 and 3 it comes
	 * back unchanged.
	 */
	public ArrayList<DTOContractPONumber> filteredLinkedContractPOs(ArrayList<DTOContractPONumber> linkedContractPOs, long customerID, long lInvoiceDate) throws ServerArchipelException {
		 Date invoiceDate = ABSUtil.fromLongToDate(lInvoiceDate);
		 int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(customerID);		 
		 if (contractPOType == 0 || contractPOType == 3) {
						
			 linkedContractPOs.stream().forEach(
						linkedCPO -> {
							try {
								// Candidates are the POs available for the invoiced value, without
								// the linked PO itself, sorted by PO number in ascending order.
								linkedCPO.setAvailablePONumbersList((ArrayList<DTOContractPONumber>) pdContractPurchaseOrder.getAllCPOsAvailableForChanging(customerID, invoiceDate, linkedCPO.getInvoicedValue()).stream().filter(
										  availableCPO -> availableCPO.getID() != linkedCPO.getID()).sorted(
										    (po1, po2) -> po1.getPoNumber().compareTo(po2.getPoNumber()))
										    .collect(Collectors.toList()));
								
								if(contractPOType == 3) {					
									linkedCPO.setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(linkedCPO.getID()));
									linkedCPO.getAvailablePONumbersList().stream().forEach(
											availablePO -> {
												try {
													availablePO.setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(availablePO.getID()));
												} catch (Exception ex) {
													ExceptionHandler.handle(ex);
												}
											}
											);
									
									 // keep only POs whose invoice line types fit those of the linked PO
									 linkedCPO.setAvailablePONumbersList((ArrayList<DTOContractPONumber>) linkedCPO.getAvailablePONumbersList().stream().filter(
											  availablePo -> (linkedCPO.getInvoiceLineTypes().size() == 0 ? availablePo.getInvoiceLineTypes().size() == 0 : (availablePo.getInvoiceLineTypes().size() == 0 ||availablePo.getInvoiceLineTypes().containsAll(linkedCPO.getInvoiceLineTypes())))).collect(Collectors.toList()));
								}
							} catch (Exception ex) {
								// A failure for one linked PO is handled, and the remaining linked
								// POs are still processed.
								ExceptionHandler.handle(ex);
							}
						}
					);
		}	
		 return linkedContractPOs;
	}
	
	public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, String parentDialog) throws ServerArchipelException {
		String message;
		AbsLogProcessJob absLogProcessJob = null;
		IPDInvoiceLine pdInvoiceLine = Main.getBean(IPDInvoiceLine.class);		
		for (Map.Entry<DTOContractPONumber, DTOContractPONumber> entry: contractPoList.entrySet()) {
			 DTOContractPONumber oldPO = entry.getKey();
			 DTOContractPONumber newPO = entry.getValue();
			
			 message = "Invoice PurchaseOrder: "+ oldPO.getPoNumber() + " changed to "+newPO.getPoNumber();
			 // absLogProcessJob stays null, so each entry creates its own log job.
			 ScheduledProcessLogFile logProcessing = createAbsLogProcessJob(parentDialog, message, absLogProcessJob);
			 // An invoiceHeaderID of -1 means each PO's own invoice header is used. Line 302 picks
			 // the invoice number the same way.
			 double invoiceAmount = pdInvoiceLine.getInvoiceAmountForPO(oldPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));
			 String lineNumberAndDescription = pdInvoiceLine.getInvoiceLinesAndDescriptionConnectedToCPO(oldPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));			
			 pdInvoiceLine.changeContractPO(oldPO.getID(), newPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));	 	
			 try {
				 message = getResourceBundle().getString("msgChangedPO")+" "+oldPO.getID()+" "+getResourceBundle().getString("withPO")+" "+newPO.getID()+getResourceBundle().getString("msgAmount")+" "+invoiceAmount;
				 logProcessing.addMessageLinePlusNewLine(message, 1);
				 message = getResourceBundle().getString("msgInvoiceAmount")+ "  " +(invoiceHeaderID == -1 ? oldPO.getInvoiceNumber() : invoiceNumber) +getResourceBundle().getString("msgLines")+ " " +lineNumberAndDescription;					
				 logProcessing.addMessageLinePlusNewLine(message, 1);
			 } catch (ServerArchipelException ex) {
				 ExceptionHandlerServer.handleWithLogOnly(ex, "");
			 } finally {
			 	// The log is ended even when building the messages fails.
			 	logProcessing.end();
			 }
		}
	}
	
	/**
	 * Creates a new job when none is passed in. If no job is available, the log file gets the job
	 * ID -1.
	 */
	public ScheduledProcessLogFile createAbsLogProcessJob(String name, String processNameForJobPart, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
		if (absLogProcessJob == null) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		}
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null){
			absLogProcessJobID = absLogProcessJob.getID();
		}

		AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();	
		absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);			
		absLogProcessJobPart.setProcessName(processNameForJobPart);
		try {											
			// A failure to create the job part is only logged, and the log file is still returned.
			if(absLogProcessJobPart!=null){
				Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");						
		}
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		// The file timestamp is the date as yyyyMMdd, an underscore, the hour, the letter h, then
		// the minutes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");		
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
		return logProcessing;
	}	

	private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
		ContractPriceList contractPriceList = new ContractPriceList();
		contractPriceList.setContract(contract);
		contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
		// Starts today and ends with the contract, agreed, with the price type copied from the
		// general list.
		contractPriceList.setStartDate(new java.sql.Date(System.currentTimeMillis()));
		contractPriceList.setEndDate(contract.getEndDate());
		contractPriceList.setAgreed(true);
		contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());
		pdContractPriceList.create(contractPriceList);		
	}
	
	private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract)
			throws ServerArchipelException {
		// Selects the active default lists of price type 12 in the contract's currency.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1,
				Integer.valueOf(12), 9);
		sc.addCondition("defaultpricelist", 1, "Y",
				9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()),
				9);

		return pdGeneralPriceList.getCollection(sc);
	}
	
	/**
	 * If the module check fails, the error is logged and the module counts as disabled.
	 */
	private boolean hasModuleOneOffSpecialSizeCharge() {
        try {
            return AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	private boolean hasModuleMerchandiseBuyoutCharge() {
        try {
            return AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	private boolean hasModuleChargeSpecialSize() {
        try{
            return AppServer.getInstance().hasModule("CHARGESPECIALSIZE");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	public boolean hasModuleContactManager() {
		try {
			return AppServer.getInstance().hasModule("CONTACTMANAGER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}
	
	private boolean hasModuleContractManagement() {
		try {
			return AppServer.getInstance().hasModule("CONTRACTMANAGEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}
}
