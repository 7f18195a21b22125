package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService{
		
	private IPDLocker pdLocker;
	private IPDWearer pdWearer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDCustomer pdCustomer;
	private IPDStatus pdStatus;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDEmailSetting pdEmailSetting;
	private IPDWEBUser pdWEBUser;
	private IPDPlant pdPlant;
	private IPDLanguage pdLanguage;
	private IPDStockQuantity pdStockQuantity;
	private IPDStockTransaction pdStockTransaction;
	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

                        // Halen wat het default WearerNr is :
			//  0 = Geen defaultwaarde
			//  1 = Eerste volgnummer dat nog niet bestaat volgens de wearernumberrule
			//  2 = WearerNumber van de laatste wearer
			public long getDefaultNewWearerNumber(long customerID, boolean forInsert) throws ServerArchipelException{
				try{
					int defaultWearerNr = AppServer.getIntSettingValue("DEFAULTWEARERNR");
				if(defaultWearerNr==1){
					return pdWearer.getFirstFreeWearerNumber(customerID);
				}
				else if(defaultWearerNr==2)
					return (long)pdWearer.getMaxWearerNumber(customerID);
				else{
					return (forInsert?pdWearer.getFirstFreeWearerNumber(customerID):0);			
				}
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,"Determine new wearer number !");
					return 0;
				}
			}
	
		// lockerstatus: 1 = vrij, 2 = in gebruik
		public void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker) throws ServerArchipelException{
			if (locker==null) return;
			WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
			  // Lockerstatus 2 marks a locker as in use by wearerEmp, 1 frees it again.
			  if (locker.getID() > 0){
				pdCustomer.loadInfo(customer);
				// Bank, locker number and delivery point are saved before loadInfo, because
				// loadInfo overwrites the locker with the stored values and the saved ones are the
				// values the caller asked for.
				String savBank = locker.getBank();
				String savLocker = locker.getLocker();
				DeliveryPoint dp = locker.getDeliveryPoint();
				pdLocker.loadInfo(locker);
				// The bank is compared null-safely because it may be null both before and after
				// reloading; the locker number is compared with equals and would throw if the
				// reloaded locker number were null.
				boolean bankIsEqual = (savBank==null && locker.getBank()==null) ||
				                     (savBank!=null && locker.getBank()!=null && locker.getBank().equals(savBank)); 
				if (!customer.isLockerManagement()){
					if (bankIsEqual && locker.getLocker().equals(savLocker)){
						locker.setLockerStatus((short) 2);
						locker.setConnectedWearerEmp(wearerEmp);
						pdLocker.store(locker);
					}
					else{
						// The old locker is only freed when at most one employment, this one, is
						// still connected; a locker shared with other employments stays in use.
						if (pdLocker.getNoOfConnectedEmployments(locker.getID())<=1){
							locker.setLockerStatus((short) 1);
							locker.setConnectedWearerEmp(null);
							pdLocker.store(locker);
						}
						// Without locker management a changed bank or locker number never edits
						// the existing row; a new locker is created with the requested values and
						// the caller's locker takes over the new ID.
						Locker newlocker = new Locker();
						  newlocker.setDeliveryPoint(dp);
						  if (newlocker.getDeliveryPoint()==null){
						    // Delivery point fallback order: the one on the locker, then the one
						    // already used by this bank for the customer, then the delivery point
						    // of the distribution point.
						    long id = pdLocker.getBankDeliveryPoint(savBank, customer.getID());
						      if (id > 0) newlocker.setDeliveryPoint(new DeliveryPoint(id));
						      else {
								 pdDistributionPoint.loadInfo(dip);
								 newlocker.setDeliveryPoint(dip.getDeliveryPoint());
						      }
						  }
						  newlocker.setBank(savBank);
						  newlocker.setLocker(savLocker);
						  newlocker.setLockerStatus((short) 2);
						  newlocker.setCustomer(customer);
						  newlocker.setConnectedWearerEmp(wearerEmp);
						  try{
							  long newL = pdLocker.create(newlocker);
							  locker.setID(newL);
						  }
						  catch(UniqueConstrainedException uce){
							  throw new LockerAlreadyExistsException(uce);
						  }
					}
				}
				else{
					locker.setLockerStatus((short) 2);		
					locker.setConnectedWearerEmp(wearerEmp);	
					try{
					  pdLocker.store(locker);
					}
					catch(UniqueConstrainedException uce){
						  throw new LockerAlreadyExistsException(uce);
					}
				}
			  }
			  else{
				  if (locker.getDeliveryPoint()==null){
				    long id = pdLocker.getBankDeliveryPoint(locker.getBank(), customer.getID());
				    if (id > 0) locker.setDeliveryPoint(new DeliveryPoint(id));
				    else {
					 pdDistributionPoint.loadInfo(dip);					 
					 locker.setDeliveryPoint(dip.getDeliveryPoint());
				    }
				  }
				  locker.setLockerStatus((short) 2);	
				  locker.setConnectedWearerEmp(wearerEmp);
				  locker.setCustomer(customer);
				  try{
					  long idl = pdLocker.create(locker);
					  locker.setID(idl);
				  }
				  catch(UniqueConstrainedException uce){
					  throw new LockerAlreadyExistsException(uce);
				  }
			  }
			  // The external locker is always reloaded and marked in use for the same employment,
			  // independent of how the main locker was handled.
			  if (externalLocker!=null){
				  pdLocker.load(externalLocker);
				    externalLocker.setLockerStatus((short) 2);
					externalLocker.setConnectedWearerEmp(wearerEmp);
					try{					  
						pdLocker.store(externalLocker);
					}
					catch(UniqueConstrainedException uce){
						  throw new LockerAlreadyExistsException(uce);
					}
			  }
			}
			
			public void deleteWearerEmployment(long id) throws ServerArchipelException{
				WearerEmployment wEmp = new WearerEmployment(id);
				pdWearerEmployment.loadInfo(wEmp);
				pdWearer.loadInfo(wEmp.getWearer());
				pdWearerEmployment.setWearer(wEmp.getWearer());
				pdWearerEmployment.remove(id);				
				// Counted after the employment is removed, so 0 means no employment uses the
				// locker any more and it can be freed.
				if (wEmp.getLocker() != null && pdLocker.getNoOfConnectedEmployments(wEmp.getLocker().getID())==0){
					pdLocker.loadInfo(wEmp.getLocker());
					wEmp.getLocker().setLockerStatus((short) 1);
					wEmp.getLocker().setConnectedWearerEmp(null);
					pdLocker.store(wEmp.getLocker());
				}
				// Sequence numbers of the remaining employments of the wearer are renumbered from
				// the removed sequence number onward so they stay contiguous.
				pdWearerEmployment.renumberEmployments(wEmp.getWearer().getID(), wEmp.getSequenceNumber());								
			}
			
			public void deleteWearerEmploymentAndWearer(long id, boolean noActions) throws ServerArchipelException{
				WearerEmployment we = new WearerEmployment(id);
				pdWearerEmployment.loadInfo(we);
				pdWearer.loadInfo(we.getWearer());
				pdWearerEmployment.setWearer(we.getWearer());
				// Counted before removal, so 1 means only this employment still holds the locker.
				if (we.getLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getLocker().getID())<=1){
					Locker locker = we.getLocker();
					pdLocker.loadInfo(locker);
					locker.setLockerStatus((short) 1);
					locker.setConnectedWearerEmp(null);
					// With noActions the storeInfo and three-argument remove variants are used
					// instead of store and remove.
					if (noActions) pdLocker.storeInfo(locker);
					else pdLocker.store(locker);
				}	
				if (we.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getExternalLocker().getID())<=1){
					Locker externallocker = we.getExternalLocker();
					pdLocker.loadInfo(externallocker);
					externallocker.setLockerStatus((short) 1);
					externallocker.setConnectedWearerEmp(null);
					if (noActions) pdLocker.storeInfo(externallocker);
					else pdLocker.store(externallocker);
				}
				// The employment count is taken before removal; it decides whether the others are
				// renumbered or the wearer is removed too.
				int noEmpl = pdWearerEmployment.getNumberOfEmployments(we.getWearer().getID()); 
				if (noActions){
					pdWearerEmployment.removeLink(id);
					pdWearerEmployment.remove(id,true,false);			
				}
			    else pdWearerEmployment.remove(id);			    
				if (noEmpl>1){
					 ArrayList empls = pdWearerEmployment.getInfoCollection(we.getWearer().getID());
					 WearerEmployment wes = null;
					 for(Iterator it = empls.iterator(); it.hasNext();){
						 wes = (WearerEmployment) it.next();
						 // Later employments shift down by one, e.g. removing sequence 2 of 1..4
						 // turns 3 and 4 into 2 and 3.
						 if (wes.getSequenceNumber() > we.getSequenceNumber()){
							 wes.setSequenceNumber((short)(wes.getSequenceNumber()-1));
							 wes.setWearer(we.getWearer());
							 if (noActions) pdWearerEmployment.storeInfo(wes);
							 else pdWearerEmployment.store(wes);
						 }
					 }
				}				
				// The wearer itself is removed when this was its last employment.
				if (noEmpl<=1){
					if (noActions) pdWearer.remove(we.getWearer().getID(),true,false);				
					else pdWearer.remove(we.getWearer().getID());
				}
			}
					
			public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException{
				long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 
										"PRODUCT_ID", Long.valueOf(productID),
										"SIZEDEFINITION_ID", Long.valueOf(sizeDefinitionID),
										"WEAREREMPLOYMENT_ID", Long.valueOf(wearerEmploymentID));						
				WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
				pdWearerInventory.loadInfo(wearerInventory);
				// -1 means no garment dispenser; a failing lookup is treated the same and the
				// inventory is returned without one.
				long gdID = -1;
				try{
					gdID = HelperService.getIDByCode("WEAREREMPLOYMENT","WEAREREMPLOYMENT_ID","GARMENTDISPENSER_ID", Long.valueOf(wearerInventory.getWearerEmployment().getID()));
				}
				catch (Exception exc){
					gdID = -1;
				}
				if (gdID>0){
					wearerInventory.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));
				}
				return wearerInventory;		
			}

			// Stocktransactions toevoegen per workorderline !
			public void registerStockMovements(long woID, boolean isRecordPassiveStock, 
					                           TransactionType inCircTruckStock, TransactionType soldTruckStock, 
					                           Date mountingDate) throws ServerArchipelException{
				ArrayList allWOLs = pdWorkOrderLine.getWOLsForRegisterStockMovements(woID);
				for(Iterator it = allWOLs.iterator(); it.hasNext();){
					WorkOrderLine wol = (WorkOrderLine) it.next();
					// Stock quantity is only decreased for passive stock when the line has a size
					// definition; the stock transaction below is written for every line.
					if (isRecordPassiveStock && wol.getSizeDefinition()!=null){ // passive stock : dan halen we altijd via de sizedefinition van de wol 
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(wol.getFinishingMethod().getID(),
								                                     wol.getSizeDefinition().getID(),wol.getQtyMounted(), 
								                                     wol.isCodeUniquely());
					}
					StockTransaction st = new StockTransaction();
					st.setStockReservationPerGrade(new StockReservationPerGrade(wol.getFinishingMethod().getID()));
					st.setTransactionDate(mountingDate);
					st.setReasoncode(wol.getReasonCode());
					// Sales items are booked with the sold transaction type, all others with the
					// in-circulation type.
					if (!wol.isSalesItem())
					   st.setTransactionType(inCircTruckStock);
					else st.setTransactionType(soldTruckStock);
					st.setUniqueStock(wol.isCodeUniquely());
					// The transaction quantity is negative because mounted goods leave truck
					// stock, while the link record below keeps the positive mounted quantity.
					st.setQuantity(-wol.getQtyMounted());
					st.setTransactionTimestamp(ABSUtil.getTimestampForDateWithSystemTime(mountingDate));
					if (wol.getSizeDefinition()!=null){
						st.setFromStockRoomLocation(new StockRoomLocation(wol.getSizeDefinition().getID()));
					}
					st.setID(pdStockTransaction.create(st));
					pdStockTransaction.updateStockTransaction(st.getID(), st.getTransactionType().getID(), st.getStockReservationPerGrade().getID(),
					                     pdWorkOrderLine.getParentWONumber(wol.getID()), 
					                     10);					
					WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
					wost.setStockTransaction(st);
					wost.setWorkOrderLine(wol);
					wost.setQuantity(wol.getQtyMounted());
					pdWorkOrderStockTransaction.create(wost);		
				}
			}
			
			// status "20" = in progress, "25" = priority
			public WorkOrder updateWorkOrderStatusToPriority(long workOrderID, boolean checkOnWoStatusInProgress) throws ServerArchipelException{
				WorkOrder wo = new WorkOrder(workOrderID);
				pdWorkOrder.load(wo);
				// With the check switched off the status is set to 25 whatever the current status
				// is; otherwise only work orders in status 20 are changed and others are returned
				// unchanged.
				if (!checkOnWoStatusInProgress || wo.getStatus().getCode().equalsIgnoreCase("20")){
				Status s = wo.getStatus();
				s.setCode("25");
				// The status object is reused with only its code changed, so loadByUniqueIndex
				// must fill in the ID and descriptions of status 25 before it is stored.
				pdStatus.loadByUniqueIndex(s);
				wo.setStatus(s);
				boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(workOrderID, s.getID());
					if (resetExportFlag) wo.setExported(false);				
				pdWorkOrder.store(wo);
				Language lang = getSession().getCurrentLanguage();
				// The description can be missing for the session language, in which case the DTO
				// gets a null description.
				String statusDesc = s.getDescription(lang)!=null?s.getDescription(lang).getDescription():null;
				wo.setDTOStatus(new DTOCodeDesc(s.getID(),s.getCode(), lang,statusDesc));
				}
				return wo;
			}

			public void sendWorkOrderViaEmail(List<WorkOrder> workorders, long webUserID) throws ServerArchipelException{
				WEBUser wu = new WEBUser(webUserID);
				pdWEBUser.loadInfo(wu);
				pdLanguage.loadInfo(wu.getLanguage());
				pdPlant.loadInfo(wu.getPlant());
				// When the user's language is not translated, the plant's language is loaded and
				// its code is used for the report below.
				if (!wu.getLanguage().isTranslateDescription())  // geen taal ==> gebruik standaard taal van de Plant
	        	     	pdLanguage.loadInfo(wu.getPlant().getLanguage());
	        	MailSender mailSender = new MailSender();
	            	try{
					AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
	            	}catch(Exception e){ throw new ServerArchipelException(getResourceBundle().getString("msgEmail3")+" "+AppServer.getInstance().getMailApiVersion()+" "+getResourceBundle().getString("msgEmail4")+" "+AppServer.getInstance().getServerVersion()); }
	            	mailSender.setDebug(AppServer.getInstance().getIntSettingValue(wu.getPlant(),"DEBUG_LEVEL") != 0);
	        	SelectionCriteria sc = new SelectionCriteria();
	        	    sc.addCondition("PLANT_ID", 1, Long.valueOf(wu.getPlant().getID()), 9);
	        	    sc.addCondition("documentType", 1, Long.valueOf(5L), 9);
	        	ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
	        	// Exactly one email setting must exist for the plant and document type; none or
	        	// several raise the msgEmail1 error.
	        	if (alEmailSettings != null && alEmailSettings.size()==1){
	        		String smtpServerName = "";
	        		String mailUserName = "";
	        		String mailUserPass = "";
	        		// A missing SMTP server, user, password or port is only logged and leaves an
	        		// empty string or 0, so the send itself will report the problem.
	        		try
	 		        { smtpServerName = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"SMTPSERVERNAME"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME"); }
	        		try
	 		        { mailUserName = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"MAILUSERNAME"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME"); }
	        		try
	 		        { mailUserPass = AppServer.getInstance().getStringSettingValue(wu.getPlant(),"MAILUSERPASSWORD"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD"); }
	        		int mailPort = 0;
	        		try
	 		        { mailPort = AppServer.getInstance().getIntSettingValue(wu.getPlant(),"MAILPORT"); }
	 		        catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT"); }
	        		boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(wu.getPlant(),"EMAILVIASECURESMTPS");
		        String pdfExportPath = (String)AppServer.getInstance().getStringSettingValue(wu.getPlant(),"PDFEXPORTPATH");
		        SendReportsFromServer sendReports = (SendReportsFromServer)Main.getBean(SendReportsFromServer.class);		        
			    sendReports.initialize (pdfExportPath, 1);
			    ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			    ReportParam rp = null;
				// The first work order's number is passed to the export; the list must not be
				// empty or get(0) throws.
				WorkOrder wo = workorders.get(0);
				long oneWONumber = wo.getWorkOrderNumber();
				for (int i = 0; i < workorders.size(); i++) {
					wo = (WorkOrder) workorders.get(i);
					rp = new ReportParam(wo.getID());
					parameters.add(rp);
				}
			    long reportRunID = -1;
			    String languageCode = wu.getLanguage().isTranslateDescription()?wu.getLanguage().getCode():wu.getPlant().getLanguage().getCode();	
			    String attachement = null;
			try {
				reportRunID = applicationAccessService.createReportParams(parameters);
				attachement = sendReports.exportWorkOrder(wu.getPlant(), workorders, reportRunID, oneWONumber,languageCode);
			} catch (Exception rex ){  
				ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
				attachement = null;
				return;
			}
						if (attachement == null || attachement.trim().equalsIgnoreCase(""))
							throw new ServerArchipelException("No workorders to be send!"); 
			            EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
			            mailSender.setSmtpServer(smtpServerName);
			            mailSender.setMailPort(mailPort);
			            mailSender.setUserName(mailUserName);
			            mailSender.setPassword(mailUserPass);
			            mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
			            try{
							String [] attachements = new String[1];
								attachements[0] = attachement;
							String [] to = new String[1];
								to[0] = wu.getEmailAddress();
			                mailSender.sendEmail(to,
			                                     null,
			                                     null,
			                                     emailSetting.getFromAccount(),
			                                     emailSetting.getSubject(),
			                                     emailSetting.getBody(),
			                                     attachements);
			            }catch(SendEmailException see){
			                ExceptionHandlerServer.handleWithLogOnly(see, "Error sending mail to "+wu.getEmailAddress());
			                
						 }				
	        	}
	        	else{
	        		throw new ServerArchipelException(getResourceBundle().getString("msgEmail1")+" "+wu.getPlant().getCode()+" "+getResourceBundle().getString("msgEmail2"));		         
	        	}
			}
			
			public void sendPurchaseOrdersByFile(CallbackObject pl,ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend,String exportPath) throws ServerArchipelException{
				ProxyCallbackProgressListener proxyPL =  new ProxyCallbackProgressListener(pl);
				try {
					// The progress bar has two steps, export and status update, and every path
					// increments it so it can reach the end.
					proxyPL.setNoOfSubunitsBar(2);
					
					// Without an export path no file is written but the purchase order statuses
					// are still updated.
					if (exportPath!=null) {
						ExportToRedKapVFast exportPO = Main.getBean(ExportToRedKapVFast.class);
						exportPO.exportOrders(proxyPL,purchaseorders,exportPath);
						
					}
					proxyPL.incrementSubUnitsBar();
					updatePurchaseOrdersHeaderStatus(purchaseorders,isResend,proxyPL);
					proxyPL.incrementSubUnitsBar();
				} catch (ProcessCancelledException pce) {  // bij cancel 
					Transaction.rollback();
					proxyPL.incrementSubUnitsBar();
				} catch (Exception e) {
					Transaction.rollback();
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " +e.getMessage());
					ExceptionHandlerServer.handle(e);
					proxyPL.incrementSubUnitsBar();
				}
				
			}
}
