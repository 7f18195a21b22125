package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject {
	
	private ContractService contractService;
	private IPDWearer pdWearer;
	private IPDWearerInventory pdWearerInventory;
	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDReasonCode pdReasonCode;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDScan pdScan;
	private IPDOrderPriority pdOrderPriority;
	private int settingActivateReplacementFlag;

	private int debugLevel;
	private ArrayList selection = null;
	java.sql.Date dateForUpdate;
	private final Object syncObj = new Object();
	
	/**
	 * Returns false when the wearer is missing, the transaction is rejected, or any size change or
	 * lookup fails. Returns true once the replacement has run, even if no work order was created.
	 */
	public boolean exchangeProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		String msgError = "";
		Wearer w = null;
		WearerEmployment we = null;
		try {
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
				// A missing wearer is a silent failure; checkIfExistsWearer is expected to have
				// reported it.
				if (w == null)
					return false; 
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			we = getWearerEmpl(proxyPL, w, invTrans);
			boolean transAccepted = getTransInvDetail(proxyPL, invTrans, w);
			if (!transAccepted)
				return false;
			try 
			{
				pdWearerEmployment.loadRelatedInfo(we);
				ReasonCode reasonCode = null;
				long reasonCodeID = -1;
				// A reason code that cannot be found is only logged; the replacement then goes
				// ahead with whatever reason code was built, possibly null.
				try {
					reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", 
							"REASONCODE_ID", invTrans.getReasonCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e ,e.getMessage());
				}			
				ArrayList invList = invTrans.getInventories();		
				Iterator itProds = invList.iterator();
				// Reset before the loop so the replacement call below only sees selections made by
				// this transaction's size changes.
				selection = null;
				// every product size change must succeed before the replacement is ordered
				while (itProds.hasNext()) {
					InvProdXML prodXML = (InvProdXML) itProds.next();
					boolean rtn = productSizeChange(proxyPL,we,prodXML,routeDate,cust);
					if (!rtn) {
						return false;
					}
				}
				msgError = "Replacement : Error, please see log file of this process: ";		
				ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
				long dpID = pdWearer.getDeliveryPointOfEmployment(w.getID(), we.getSequenceNumber());
				// The requested delivery date is searched from the day after the route date, for
				// the delivery point of this employment.
				java.sql.Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(routeDate,1), we.getWearer().getCustomer().getID(), -1, 2, true,dpID);
				java.util.ArrayList woList;
				OrderPriority orderPriority = null; 
				orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
				if (orderPriority == null)
					orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue()); // no default priority, so only the type is set
				replren.setDiffCircMethod(1);
				// One replacement call covers every selection gathered above; an empty or null
				// result is still reported as success, with the replacement log file named for
				// checking.
				woList = replren.replaceSelectionsOnTrans(null, true, we.getWearer().getCustomer().getID(), selection, 
						false, invTrans.getRef(),
						dateForUpdate, requestedDate,  
						reasonCode, 2, false,
						false,settingActivateReplacementFlag,
						invTrans.getRem(),
						false, null, -1, we.getWearer().getID(), false, null, 
						false,
						4,
						orderPriority.getID(), -1, ABSUtil.getABSMaxDate(),
						this, -1, false ); 
				
				if ((woList != null) && (woList.size() > 0)) {
					Iterator itWO = woList.iterator();
					StringBuffer buff = new StringBuffer("\t");
					buff.append(" Replacement: Work order(s) created:");
					while (itWO.hasNext()) {					
						WorkOrder woGen = (WorkOrder) itWO.next();								
						buff.append(woGen.getWorkOrderNumber());
						buff.append("; ");;
					}
					if (proxyPL != null)
						proxyPL.setMessage(buff.toString());
					if (debugLevel > 0) {							
						writeInLog(buff.toString(), 5);				
					}
					return true;
				}		
				msgError = "\t Replacement: no work orders created, please check log file for existing work orders :";
				if (proxyPL != null)
					proxyPL.setMessage(msgError + replren.logFileName);
				writeInLog(msgError + replren.logFileName, 3);
				return true;
			} catch (ServerArchipelException | ProcessCancelledException e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}

		} catch (ProcessCancelledException e) {	
			if (proxyPL != null)
				proxyPL.setErrorMessage(msgError);
			writeInLog(msgError, 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;
		}
	}
	
	public boolean decreaseQtyProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		String msgError = "";
		try {
			Wearer w = null;
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans); 
				if (w == null)
					return false;
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
			// Unlike exchangeProduct, the result of the detail check is not used here, so
			// processing goes on even if the transaction was not accepted.
			getTransInvDetail(proxyPL, invTrans, w);
			ArrayList invList = invTrans.getInventories();
			Iterator itProds = invList.iterator();
			// Only the first product of the transaction is processed; any further products are
			// ignored.
			if (itProds.hasNext()) {
				InvProdXML prodXML = (InvProdXML) itProds.next();					
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(),prodXML.getFID(), prodXML.getSID(), w, we) ;		
				if (listWI == null) {				
					return false;
				}				
				Iterator itWearerInv = listWI.iterator();
				while (itWearerInv.hasNext()) {
					int itemsReturnToStockFlag;
					int itemsAutoReplacementFlag;
					int itemsCustomerOwned;
					int difference;					
					WearerInventory wInv = (WearerInventory) itWearerInv.next();
					// Only a target below the circulating count creates returns. Items flagged for
					// return to stock, flagged for replacement or owned by the customer are
					// already leaving or stay, so they are subtracted. Example: circulating 10,
					// target 6, 1 flagged and 1 customer-owned gives (10 - 6) - 2 = 2 to return; a
					// negative result is stored as 0.
					if (prodXML.getQty() < wInv.getCircInventory()) {												
						itemsReturnToStockFlag = pdScan.getNoOfUniqueItemNonPoolForFlag(wInv.getID(), 7, false);				
						itemsAutoReplacementFlag = (int) pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(wInv.getID(), false,false);
						itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wInv.getID(),false);
						difference =  (wInv.getCircInventory() - prodXML.getQty()) - (itemsReturnToStockFlag + itemsAutoReplacementFlag + itemsCustomerOwned);
						wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference: 0);					
					}
					// The new maximum and changes per week are set for every matching record, even
					// when no return quantity was computed.
					wInv.setMaxInventory(prodXML.getQty());
					wInv.setChangesPerWeek(prodXML.getChg());					
					try {
						// msgError is set before each lookup so that a failure reports the step
						// that was running.
						msgError = "Product does not exists when try to decrease qty on a wearer inventory record";
						String prodCode = getCodeValue("PRODUCT","PRODUCT_ID",prodXML.getPID());
						msgError = "Size definition does not exists when try to decrease qty on a wearer inventory record";
						String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
						msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " product " + prodCode + " size " + sizeCode;
						pdWearerInventory.store(wInv);
						WearerInvPrice wiPrice;
						if (prodXML.getPrice() != 0) {
							wiPrice = new WearerInvPrice();
							wiPrice.setWearerInventory(wInv);
							wiPrice.setPrice(prodXML.getPrice());
							wiPrice.setStartDate(new java.sql.Date(routeDate.getTime()));
							try {
								msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". Please check if already exist a price for the same product " + prodCode + " size " + sizeCode + " start date " + wiPrice.getStartDate();
								pdWearerInvPrice.create(wiPrice);
							} catch (Exception e){
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);	
								ExceptionHandlerServer.handleWithLogOnly(e, "Error");
								return false;		
							}
						}						
					} catch (Exception ex) {
						if (proxyPL != null)
							proxyPL.setErrorMessage(msgError);
						writeInLog(msgError, 3);	
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
						return false;		
					}
				}
				return true;				
			}
		} catch (ProcessCancelledException | ServerArchipelException ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(msgError);
			writeInLog(msgError, 3);	
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		return true;
	}
	
	public boolean increaseQtyProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		ArrayList wearerInventories = new ArrayList();
		try {
			Wearer w = null;
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans); 
				if (w == null)
					return false;
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
			// Only this method stops on a missing employment; the decrease and exchange paths pass
			// it on as is.
			if (we == null)
				return false;		
			getTransInvDetail(proxyPL, invTrans, w);		
			ArrayList invList = invTrans.getInventories();			
			Iterator itProds = invList.iterator();
			if (itProds.hasNext()) {
				InvProdXML prodXML = (InvProdXML) itProds.next();			
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);	
				if (listWI == null) {			
					return false;
				}
				Iterator itWearerInv = listWI.iterator();				
				if (itWearerInv.hasNext()) {
					int difference;
					WearerInventory wInv = (WearerInventory) itWearerInv.next();	
					// A pending return quantity from an earlier decrease is reduced by the
					// increase. Example: 3 pending, max 5 raised to 7 gives 3 - 2 = 1 still to
					// return; raised to 9 gives 0.
					if (wInv.getQtyToBeReturnedDecreaseMax() > 0) {
						difference = wInv.getQtyToBeReturnedDecreaseMax() - (prodXML.getQty() - wInv.getMaxInventory());
						wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference: 0);						
					}
					wInv.setMaxInventory(prodXML.getQty());
					wInv.setChangesPerWeek(prodXML.getChg());
					String msgError = "Product does not exists when try to increase qty on a wearer inventory record";
					String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodXML.getPID());
					msgError = "Size definition does not exists when try to increase qty on a wearer inventory record" ;
					String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
					try {
						msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " Product " + prodCode + " Size " + sizeCode;
						pdWearerInventory.store(wInv);
						wearerInventories.add(wInv);
						WearerInvPrice wiPrice;
						if (prodXML.getPrice() != 0) {
							// A price row is written only for a non-zero price; it starts on the
							// route date, so a second import for the same product, size and date
							// can collide with an existing price.
							wiPrice = new WearerInvPrice();
							wiPrice.setWearerInventory(wInv);
							wiPrice.setPrice(prodXML.getPrice());
							wiPrice.setStartDate(new java.sql.Date(routeDate.getTime()));
							try {
								msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". Please check if already exists a price for the same product " + prodCode + " size " + sizeCode + " and start date " + wiPrice.getStartDate();
								pdWearerInvPrice.create(wiPrice);
							} catch (Exception e){
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);	
								ExceptionHandlerServer.handleWithLogOnly(e, "Error");
								return false;		
							}
						}						
						try {							
							msgError = "Error when create work order for this transaction for wearer " + w.getWearerNumber() + ".";							
							// The work order is built from the inventories stored in this call; a
							// result of -1 or lower means none was created and the import fails.
							long woID = generateWorkOrderImportPDA(routeDate,invTrans,cust,we, wearerInventories);							
							if (woID > -1) {
								msgError = "\t\tWork order " + woID + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
								if (proxyPL != null)
									proxyPL.setMessage(msgError);
								else 
									writeInLog(msgError, 1);
								return true;
							}		
							else {
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);
								return false;
							}																							
						} catch (Exception e) {
							if (proxyPL != null)
								proxyPL.setErrorMessage(e.getMessage());
							writeInLog(e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, "Error");
							return false;		
						}	
					} catch (Exception ex) {
						if (proxyPL != null)
							proxyPL.setErrorMessage("Error : " + ex.getMessage());
						writeInLog("Error : " + ex.getMessage(), 3);		
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
						return false;		
					}	
				}
				return true;
			}

		} catch (ServerArchipelException | ProcessCancelledException ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("Error : " + ex.getMessage());
			writeInLog("Error : " + ex.getMessage(), 3);		
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		return true;
	}
	
	//===================== InvContractTransactions Import Methods ===================================================================	
	
	public boolean importInvContractTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransContract, String directory) throws Exception {
		try { 
			if (invTransContract == null)
				return true;		
			Iterator itInvTrans = invTransContract.iterator();
			InvContractTransPerCustXML invContractTransPerCustXML = null;	
			if (proxyPL != null)
				proxyPL.setNoOfSubunitsBar(invTransContract.size());
			long prevCust = -1;
			long prevStop = -1;			
			long custID = -1;
			long stopID = -1;
			BusinessUnit bu = null;
			int statusDelete;			
			while (itInvTrans.hasNext()) {
				invContractTransPerCustXML = (InvContractTransPerCustXML)itInvTrans.next();
				// The business unit is looked up again for every group because each may belong to
				// a different route's plant.
				bu = pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(invContractTransPerCustXML.getRouteID());
				setBU_Plant(proxyPL,bu);
				custID = invContractTransPerCustXML.getCustID();	
				stopID = invContractTransPerCustXML.getStopID();				
				// prevCust and prevStop are updated here, so the same comparison further down is
				// always false and the file check inside it never runs during the loop; only the
				// check after the loop deletes a file.
				if ((custID != prevCust) || (prevStop != stopID)) {
					writeMsg(proxyPL,"\tImport Inventory Contract Transactions for customer ID  " + custID + 
									 " stopID " + stopID, 1, 1+debugLevel);
					prevCust = custID;
					prevStop = stopID;
				}		
				// Without a listener, calls are serialized on syncObj; with one, the import runs
				// unsynchronized.
				if (proxyPL == null)
					synchronized(syncObj) {
						importInvContractTransPerCust(null, invContractTransPerCustXML,custID, stopID);
				}
				else
					importInvContractTransPerCust(proxyPL, invContractTransPerCustXML,custID, stopID);
				if (proxyPL != null)
					proxyPL.incrementSubUnitsBar();	
				if ((custID != prevCust) || (prevStop != stopID)) {
					// An empty directory turns off file handling; a null directory would throw.
					if (!directory.equals("")) {
						if ((prevCust != -1) && (prevStop != -1)) {
							if (!invContractTransPerCustXML.isImported()) {							
								File file = new File(directory +File.separator +"After Arrival","Transaction"+"_"+prevCust+"_"+prevStop+".xml");
								statusDelete = checkIfCanDelete(directory, "Transaction", prevCust, prevStop, file);
								if (statusDelete == -1)												
									throw new Exception("Cannot delete " + file.getName() + file.getPath());
							}
						}
					}
					invContractTransPerCustXML.setIsImported(true);
				}
			}	
			// nothing was read from an empty list
			if (invContractTransPerCustXML == null)
				return true;
			// The last group is never closed inside the loop, so its file is checked here. A -1
			// from checkIfCanDelete aborts with an exception, which the catch below turns into
			// false.
			if (!directory.equals("")) {
				if ((custID != -1) && (stopID != -1)) {					
					if (!invContractTransPerCustXML.isImported()) {						
						File file = new File(directory+File.separator+"After Arrival","Transaction"+"_"+prevCust+"_"+prevStop+".xml");
						statusDelete = checkIfCanDelete(directory, "Transaction", prevCust, prevStop, file);
						if (statusDelete == -1)												
							throw new Exception("Cannot delete " + file.getName() + file.getPath());					
					}
				}
			}				
			invContractTransPerCustXML.setIsImported(true);	
			return true;
		} catch (Exception ex) {
			writeLogs(ex.getMessage(),proxyPL,ex);
			return false;
		}
	}
	/**
	 * Priority 3 is shown as an error, 2 as a warning and anything else as a plain message. The
	 * log write happens only when debug_level exceeds the configured debugLevel, so callers pass 1
	 * + debugLevel to always log.
	 */
	private void writeMsg(ProxyCallbackProgressListener proxyPL, String msg, int priority, int debug_level) {
		if (proxyPL != null) {
			if (priority == 3)
				proxyPL.setErrorMessage(msg);
			else if (priority == 2)
				proxyPL.setWarningMessage(msg);
			else
				proxyPL.setMessage(msg);
		}		

		if (debug_level > debugLevel)
			writeInLog(msg, priority);
	}
	
	/**
	 * With an exception, its stack trace is appended to the message before the same dispatch. A
	 * failure to encode drops the message entirely and only that error is logged.
	 */
	private void writeMsg(ProxyCallbackProgressListener proxyPL, String msg, int priority, int debug_level, Exception ex) {		
		if (ex == null)
			writeMsg(proxyPL, msg, priority, debug_level);
		else {
			// The buffer is only an initial capacity and grows for longer traces.
			int BUFFER_SIZE = 1024*1024;
			ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);
			PrintStream ps = null;
			try {
				ps = new PrintStream(os, true, "UTF-8");
				ex.printStackTrace(ps);
				writeMsg(proxyPL, msg + "\r\n" + os.toString("UTF-8"), priority, debug_level);
			} catch (UnsupportedEncodingException e) {
				ExceptionHandlerServer.handleWithLogOnly(e ,e.getMessage());
			}
		}		
	}	

}
