package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject
{
	private IPDWearer pdWearer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDLocker pdLocker;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteTransactionType pdRouteTransactionType;
	private IPDStop pdStop;
	private Plant plant;
	private String mobileDevice;
	Date dateForUpdate;
	private int defaultWearerNr;
	
	
	/**
	 * Creates the route Transaction for Inventory Transaction of Type INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY
	 */
	public boolean createRouteTransactionForDecreaseQtyProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, Customer cust, Date routeDate)
	{	
		Wearer w=null;
		WearerEmployment we=null;
		try
		{
			w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
			if (w==null){
				writeInLog("Transaction for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY not created for wearerID " +invTrans.getWearerID()+" doesn't exist!", 2 );
				return false;
			}
			we = getWearerEmpl(proxyPL, w, invTrans);
		}catch (Exception e) {
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;            	
		}
		RouteTransaction rt=null;
		// Route transaction type 306 is the decrease type; if loading it fails, only a log entry
		// is written and the unloaded type is still used on every transaction.
		RouteTransactionType rtt = new RouteTransactionType(306L);
		try{
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY with id306");
		}
		ReasonCode reasonCode = null;
		try{
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY, for code "+invTrans.getCode());
		}
		// Stays -1 when the device code is not found for this plant, and a device with ID -1 is
		// then set on each transaction.
		long mobileDeviceID = -1;
		try{
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE",mobileDevice);
		} catch (ServerArchipelException ex){
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		// creezi cite route transactions in functie de cati vectori cu inventories ai..
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		// One route transaction is created per inventory line; the first failing create stops the
		// loop and returns false, leaving earlier lines already created.
		while (itProds.hasNext()){
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try{
				rt = new RouteTransaction();
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// if data validation has to be done manually by user
				// approval status is idle
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else{
					rt.setApprovalStatus(1);
					// create- update is performed automatically
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				// trebuie determinat pentru isa setezi WearerInventory !!!!!
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), 
					prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				// Only the first matching wearer inventory is linked; with no match the
				// transaction is still created without one.
				if (listWI != null && listWI.size()>0)
					rt.setWearerInventory((WearerInventory)listWI.get(0));
			
				// set the ProductListPerCustomer
				ProductListPerCustomer plpc = null;
				try{
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer( cust.getID(), prodXML.getPID(), 
							-1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("Error while determining productlistpercustomer= "+ex.getMessage());
				}
				rt.setPlpc(plpc); // NULL is accepted !
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				// A positive finishing ID from the PDA wins; otherwise the finishing method of the
				// matched product list entry is used, and number value 5 stays unset if neither
				// exists.
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else {
					if (plpc != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				// A price of 0 is read as "no price sent", so double value 1 is left unset rather
				// than stored as zero.
				if (prodXML.getPrice() != 0)
					rt.setDoubleValue1(prodXML.getPrice());
				pdRouteTransaction.create(rt);
			} catch (ServerArchipelException ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY for wearer number "
						+invTrans.getWearerNr(), 3,ex);
				return false;	
			}
		}
		return true;
	}


	/**
	 * Creates the route Transaction for Inventory Transaction of Type INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY
	 */
	public boolean createRouteTransactionForIncreaseQtyProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, 
			Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
			if (w==null){
				writeInLog("Transaction for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY not created for wearerID " +invTrans.getWearerID()+" doesn't exist!", 
						2 );
				return false;
			}
			we = getWearerEmpl(proxyPL, w, invTrans);
		} catch(Exception e){
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;            	
		}
		RouteTransaction rt=null;
		// Route transaction type 307 is the increase type; failure to load it is only logged, as
		// for the decrease path.
		RouteTransactionType rtt = new RouteTransactionType(307L);
		try{
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY with id307");
		}
		ReasonCode reasonCode = null;
		try{
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY, for code "+invTrans.getCode());
		}
		long mobileDeviceID = -1;
		try{
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", 
					plant.getID(), "CODE",mobileDevice);
		} catch (ServerArchipelException ex){
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}	
		// creezi cite route transactions in functie de cati vectori cu inventories ai..
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		// Same per-line rule as the decrease path: earlier lines stay created when a later one
		// fails.
		while (itProds.hasNext()){
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try{
				rt = new RouteTransaction();
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// if data validation has to be done manually by user
				// approval status is idle
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else{
					rt.setApprovalStatus(1);
					// create- update is performed automatically
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				// trebuie determinat pentru isa setezi WearerInventory !!!!!
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), 
					prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				if (listWI != null && listWI.size()>0)
					rt.setWearerInventory((WearerInventory)listWI.get(0));
			
				// set the ProductListPerCustomer
				ProductListPerCustomer plpc = null;
				try{
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer( cust.getID(), 
						prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("Error while determining productlistpercustomer= "+ex.getMessage());
				}
				rt.setPlpc(plpc); // NULL is accepted !
				// Unlike the decrease path, the increase transaction also stores the reference and
				// remark in string values 6 and 7.
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else {
					if (plpc != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				if (prodXML.getPrice() != 0)
					rt.setDoubleValue1(prodXML.getPrice());
				pdRouteTransaction.create(rt);
			} catch (ServerArchipelException ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY for wearer number "
						+invTrans.getWearerNr(), 3,ex);
				return false;	
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the ReasonCode for the given code, or null if the code is empty
	 * or cannot be found.
	 */
	private ReasonCode getAdjustmentReason(String reasonCode) throws Exception {
		// Null or blank codes mean no reason; lookup failures are logged and also yield null, so
		// callers never see an exception from the lookup itself.
		if(reasonCode==null || reasonCode.trim().equals(""))
			return null;
		try{
			long idReasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
			ReasonCode reason = new ReasonCode(idReasonCode);
			reason.setCode(reasonCode);
			return reason;
		} catch (ServerArchipelException ex){
			writeInLog("Reason code "+reasonCode+" "+"not found !", 3 );
			return null;
		}
	}

	
	
	/**
	 * Checks all the fields of the InvTransXML object in order to determine whether the transaction is allowed to be processed
	 * If customer has been changed will return FALSE.
	 * If wearernumber has been changed WILL return True
	 * */
	public boolean checkValidInvTrans(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, ArrayList allInvTrans){
		String msgError = "Error";
		try{
			// A default wearer number of 0 is treated as unset and replaced by 1 before asking for
			// a free wearer number.
			if (defaultWearerNr == 0)
				defaultWearerNr =1;
			long wearerNr = -1;
			msgError = "Get a new wearer number when necessary for "+invTrans.getWearerNr()
			+" check for errors in server log !!";
			wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(cust.getID(),invTrans.getWearerNr(), defaultWearerNr, allInvTrans);
			// When the PDA's wearer number is already taken, the transaction is rewritten in place
			// with the new number, so later steps for this transaction use the generated number;
			// this is logged but still counts as valid.
			if (wearerNr != invTrans.getWearerNr()){
				msgError = "A new wearer number "+wearerNr+" was generated because the wearer from PDA "+invTrans.getWearerNr()+" already exists!";
				if(proxyPL!=null)
					proxyPL.setErrorMessage(msgError);
				writeInLog(msgError,2);
				invTrans.setWearerNr(wearerNr);
			}
		} catch (Exception ex){
			writeLogs(msgError,ex);
			return false;
		}
		// Department, function and locker IDs are only checked when positive; each must resolve to
		// the current customer, otherwise the whole transaction is rejected.
		if (invTrans.getDeptID()>0){
			try{
				long custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getDeptID());
				msgError = "Department ID "+invTrans.getDeptID()+" does not exist any longer for customer "+cust.getNumber();
				// trebuie determinat customer-ul..
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		}
		if (invTrans.getFuncID()>0){
			try{
				msgError = "Function ID "+invTrans.getFuncID()+" does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("WEARERFUNCTION", 
						"WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getFuncID());
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				writeLogs(msgError,proxyPL,ex);
				return false;
			}                
		}
		if (invTrans.getLockID()>0){
			try{
				msgError = "Locker ID "+invTrans.getLockID()+" does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", invTrans.getLockID());
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		} 
		return true;
	}
	
	
	/**
	 * Creates the locker record from the lock data, or marks the existing locker as occupied
	 */
	public boolean createLocker(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, Locker locker){

		String msgError = "";
		Wearer w=null;
		WearerEmployment we = null;
		// A wearer lookup failure is swallowed so the locker can still be created with no
		// connected wearer employment.
		try	{
			w = checkIfExistsWearer(proxyPL, 
				invTrans.getWearerID(), invTrans);
		}catch (Exception e) {
			w = null;
		}
		if (w!=null){
			// A wearer employment that fails to load is still attached to the locker unloaded; the
			// empty catch keeps locker creation going when only the employment lookup fails.
			we = getWearerEmpl(proxyPL, w, invTrans);
			if (we != null)
				try{
					pdWearerEmployment.load(we);
				}catch (ServerArchipelException ex) {
				}
		} 
		// A non-empty lock code takes priority over a lock ID: a new locker record is created, and
		// the lock ID branch is only reached when no lock code was sent.
		if (	invTrans.getLock()!=null && 
			!invTrans.getLock().equals("")) {
			try	{
				locker.setLocker(invTrans.getLock());
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(we);
				locker.setCustomer(cust);
				locker.setBank(invTrans.getBank());
				// the lock is created with the deliverypoint of the distributionPoint on the same department
				long dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getDeptID(),false);
				DistributionPoint dp = new DistributionPoint(dpID);
				pdDistributionPoint.load(dp);
				locker.setDeliveryPoint(dp.getDeliveryPoint());
				pdLocker.create(locker);
			} catch (Exception ex) {
				msgError = "Error when create locker record(Lock/Bank: " + invTrans.getLock()+"/ "+
				invTrans.getBank()+" for wearer "+invTrans.getWearerNr()
				+"), please check if locker already exists.";
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		} else if (invTrans.getLockID() > 0){
			try	{
				msgError = "Error when load locker ID record "+invTrans.getLockID()+" for wearer "+invTrans.getWearerNr()+
				" : Please check, locker does not exits ";
				// The passed locker must already carry the ID to load; it is then marked occupied
				// (status 2) and linked to the wearer employment.
				pdLocker.load(locker);
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(we);
				msgError = "Error when update locker record with status occupied  : locker/ bank  "
						+locker.getLocker()+"/ "+locker.getBank()+
						" for wearer "+invTrans.getWearerNr();
				pdLocker.store(locker);
			} catch (Exception e){
				// msgError is always set before the load, so this fallback to the exception
				// message only applies if that order changes.
				if (msgError.equals(""))
					msgError =  e.getMessage();
				writeLogs(msgError,proxyPL,e);
				return false;			
			}
		}
		return true;
	}	
	
	public WearerEmployment createWearer(ProxyCallbackProgressListener proxyPL, 
			InvTransXML invTrans, Customer cust,Locker locker){
		String msgError = "";
		
		Wearer wearer = new Wearer();
       	// Uses the wearer number as possibly replaced by checkValidInvTrans, so that check must
       	// run first.
       	wearer.setWearerNumber(invTrans.getWearerNr());
       	wearer.setCustomer(cust);
       	wearer.setFullName(invTrans.getFullName());
       	wearer.setFirstName(invTrans.getFirstName());
       	wearer.setEmblemName(invTrans.getEmblemName());
		// The search name is capped at the first 20 characters of the full name; a null full name
		// throws here before any record is created.
		if (invTrans.getFullName().length() > 20)
			wearer.setSearchName(invTrans.getFullName().substring(0,20)); 
		else 
			wearer.setSearchName(invTrans.getFullName());	   	
       	wearer.setRemark(invTrans.getWearerRem());
		wearer.setDateActive(dateForUpdate);
		// A new wearer is active from dateForUpdate with no end, using the maximum date as the
		// open-ended inactive date.
		wearer.setDateInactive(ABSUtil.getABSMaxDate());
		wearer.setDummyForPool(false);
       	wearer.setSex('M');
       	wearer.setCustomerEmployeeNumber(invTrans.getAdmin());
		wearer.setFlag(null);
		wearer.setFlagStartDate(null); 
		try	{
			// Returns null on any failure; a wearer created here stays in place if the employment
			// steps below fail.
			pdWearer.create(wearer);
		} catch (Exception e) {
	        msgError = "Error when create wearer record "+invTrans.getWearerNr();
			writeLogs(msgError,proxyPL,e);
			return null;
		}
		WearerEmployment we = new WearerEmployment();
		we.fillDefaultValues();
		we.setWearer(wearer);
		// The new employment is always sequence number 1, as it is the first employment of a newly
		// created wearer.
		we.setSequenceNumber((short)1);	
		long dpID = -1;
		DistributionPoint dp = null;
		try	{
			msgError = "Department ID "+invTrans.getDeptID()+"does not exists";
			long deptNr = HelperService.getIDByCode(
					"DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", invTrans.getDeptID());			
			msgError = "First Distribution point record for wearer "+
				invTrans.getWearerNr()+" on department "+deptNr+" can not be found.";
			dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(
					invTrans.getDeptID(),false);	
			dp = new DistributionPoint(dpID);
			pdDistributionPoint.load(dp);
			we.setDistributionPoint(dp);		
			// if the locker is set then the deliverypoint is not !!
			if ((invTrans.getBank() != null && !invTrans.getBank().equals("")) ||
				(invTrans.getLock() != null && !invTrans.getLock().equals("")) || 
				invTrans.getLockID() > 0) 
				we.setDeliveryPoint(null);
			else
				we.setDeliveryPoint(dp.getDeliveryPoint());			
		}catch(Exception e) {
			writeLogs(msgError,proxyPL,e);
			return null;
		}   			
		// A function ID of zero or less means the employment has no wearer function.
		we.setWearerFunction((invTrans.getFuncID() <=0)?null:new WearerFunction(invTrans.getFuncID()));	
		we.setFlagStartDate(null);
		we.setLocker(locker);
		try	{
			msgError = "Error when create wearer employment record for wearer "+invTrans.getWearerNr()
						+" :please check if wearer employment already exists.";
			pdWearerEmployment.create(we);
		} catch(Exception e) {
			writeLogs(msgError,proxyPL,e);
			return null;
		}
		return(we); 
	}
}
