package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each import its own instance, because plant, mobileDevice and
 * dateForUpdate are per-import state that the create methods read without taking them as
 * arguments.
 */
@Service
@Scope(value="prototype")
public class ImportPDAGarmentOrdering
implements MethodObject
{
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerInventory pdWearerInventory;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteTransactionType pdRouteTransactionType;
	private IPDStop pdStop;
	private Plant plant;
	private String mobileDevice;
	Date dateForUpdate;
		
	/**
	 * Creates one type 302 route transaction per product in invTrans. Products are created one at
	 * a time, so a false return after the first product leaves the earlier ones already stored.
	 */
	public boolean createRouteTransactionForAddProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		RouteTransaction rt=null;
		RouteTransactionType rtt=new RouteTransactionType(302L);
		try {
			// A failed load is only logged. The approval decision below then reads whatever the
			// unloaded type object reports for manual approval.
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_ADD_PRODUCT with id302");
		}
		ReasonCode reasonCode=null;
		try {
			// If the lookup throws, reasonCode stays null and the transactions are still created
			// with no reason code.
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_ADD_PRODUCT, for code "+invTrans.getCode());
		}
		// This stays -1 when the code is not found for the plant, and every transaction then gets
		// a MobileDevice with ID -1.
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				// A product or size that does not exist for the customer ends the whole import
				// with false. Transactions already created for earlier products in the list are
				// kept.
				boolean existsProdSize=existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(), prodXML.getFID(), prodXML.getTID(), cust);
				if(!existsProdSize){
					return false;
				}
				else{
					rt=new RouteTransaction();
					Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
					rt.setStop(stop);
					rt.setRouteTransactionType(rtt);
					// Each product takes a fresh timestamp, so approval, PDA creation and import
					// times can differ slightly between products in one call.
					Timestamp nowTS = new Timestamp(System.currentTimeMillis());
					// 0 = waiting for manual approval, 1 = approved by the system
					if (rtt.isApproveManually_YN()) {
						rt.setApprovalStatus(0);
					}
					else {
						rt.setApprovalStatus(1);
						rt.setApprovalTimestamp(nowTS);
						rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
					}
					rt.setRouteControl(new RouteControl(route_id));
					rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
					rt.setPdaCreationTimestamp(nowTS);
					rt.setImportedTimestamp(nowTS);
					rt.setImportedTimestamp(nowTS);
					rt.setMobileDevice(new MobileDevice(mobileDeviceID));
					rt.setReasonCode(reasonCode);
					rt.setWearer(new Wearer(invTrans.getWearerID()));
					ProductListPerCustomer plpc=null;
					try {
						// A failed lookup is logged and plpc stays null. The transaction is still
						// created without a product list entry.
						plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
					} catch (ServerArchipelException ex) {
						writeLogs("", 2, ex);
					}
					rt.setPlpc(plpc);
					// For an added product, dateForUpdate is the start date and the system maximum
					// date is the open end.
					rt.setDateValue1(dateForUpdate);
					rt.setDateValue2(ABSUtil.getABSMaxDate());
					rt.setStringValue6(invTrans.getRef());
					rt.setStringValue7(invTrans.getRem());
					rt.setNumberValue1(prodXML.getQty());
					rt.setNumberValue2(prodXML.getChg());
					rt.setNumberValue3(prodXML.getPID());
					rt.setNumberValue4(prodXML.getSID());
					rt.setNumberValue5(prodXML.getFID());
					rt.setNumberValue6(prodXML.getTID());
					pdRouteTransaction.create(rt);
				}
			}catch(ServerArchipelException ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_ADD_PRODUCT for wearer number "+invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates one type 303 route transaction per product to take the product away from the wearer.
	 * It returns false if the wearer or the wearer employment cannot be found.
	 */
	public boolean createRouteTransactionForQuitProduct(ProxyCallbackProgressListener proxyPL, 
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			w=checkIfExistsWearer(proxyPL,invTrans.getWearerID(),invTrans);
			if(w!=null){
				we=getWearerEmpl(proxyPL,w,invTrans);
				if(we==null)
					return false;
			}else
				return false;
		}catch (Exception e) {
			// An exception here is reported and logged, and processing continues with whatever
			// wearer values were found before the failure.
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error while determining wearer or weareemployment for INVENTORY_TRANSACTION_QUIT_PRODUCT transaction  : "+e.getMessage(),3);
		}
		RouteTransaction rt=null;
		RouteTransactionType rtt=new RouteTransactionType(303L);
		try {
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_QUIT_PRODUCT with id303");
		}
		ReasonCode reasonCode=null;
		try {
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_QUIT_PRODUCT, for code "+invTrans.getCode());
		}
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				rt=new RouteTransaction();
				Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// 0 = waiting for manual approval, 1 = approved by the system
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				}
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setSystemUserID(AppServer.getCurrentSysUserID());
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				WearerInventory wi=null;
				boolean existsProdSize=existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(), prodXML.getFID(), prodXML.getTID(), cust);
				if(!existsProdSize)
					return false;
				// Only the first matching wearer inventory entry is used. A null list stops the
				// import with false.
				ArrayList listWI=getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				if(listWI!=null){
					wi=(WearerInventory) listWI.get(0);
					rt.setWearerInventory(wi);
				}else
					return false;
				ProductListPerCustomer plpc=null;
				try {
					plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					writeLogs("", 2, ex);
				}
				rt.setPlpc(plpc);
				// Unlike an add, routeDate is stored as the first date and dateForUpdate as the
				// second.
				rt.setDateValue1(routeDate);
				rt.setDateValue2(dateForUpdate);
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				// Quantity and changes per week come from the wearer's existing inventory, not
				// from the XML product, so they record what is being removed.
				rt.setNumberValue1(wi.getMaxInventory());
				rt.setNumberValue2(wi.getChangesPerWeek());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				// A finishing method ID of 0 or less in the XML means none was given, and the
				// product list entry supplies it instead. If neither has one, NumberValue5 is left
				// unset.
				if (prodXML.getFID() > 0) {
					rt.setNumberValue5(prodXML.getFID());
				}
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				pdRouteTransaction.create(rt);
			}catch(Exception ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_QUIT_PRODUCT for wearer number "+invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates one route transaction per exchanged product. Type 304 is used when the product
	 * itself changes and type 305 when only the size changes. Both types are loaded up front so
	 * either can be picked per product.
	 */
	public boolean createRouteTransactionForExchangeProduct(ProxyCallbackProgressListener proxyPL, 
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			w=checkIfExistsWearer(proxyPL,invTrans.getWearerID(),invTrans);
			// A missing wearer employment does not stop the exchange here, but it is needed later
			// when the inventory query is built.
			if(w!=null){
				we=getWearerEmpl(proxyPL,w,invTrans);
			}else
				return false;
		}catch (Exception e) {
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(),3);
			ExceptionHandlerServer.handleWithLogOnly(e,"Error");
			return false;
		}
		RouteTransaction rt=null;
		RouteTransactionType rtt_304=new RouteTransactionType(304L);
		RouteTransactionType rtt_305=new RouteTransactionType(305L);
		try {
			// If the first load fails, the second is skipped because both share one try, and only
			// the 304 error is logged.
			pdRouteTransactionType.load(rtt_304);
			pdRouteTransactionType.load(rtt_305);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_STYLE_EXCHANGE with id304");
		}
		ReasonCode reasonCode=null;
		try {
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_QUIT_PRODUCT, for code "+invTrans.getCode());
		}
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				rt=new RouteTransaction();
				Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				// a changed product uses type 304, the same product with another size uses type 305
				if (prodXML.getPID() != prodXML.getOrgPID()) {
					rt.setRouteTransactionType(rtt_304);
				}
				else {
					rt.setRouteTransactionType(rtt_305);
				}
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// 0 = waiting for manual approval, 1 = approved by the system
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				}
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				String finCode = "";
				if (prodXML.getFID() > 0) {
					finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", prodXML.getFID());
				}
				// The existing inventory is matched on the original product and size, since that
				// is what the wearer holds before the exchange. The finishing method is added as a
				// condition only when the XML gives one.
				SelectionCriteria sc=new SelectionCriteria();
				sc.addCondition("product", 1, Long.valueOf(prodXML.getOrgPID()), 9);
				sc.addCondition("sizeDefinition", 1, Long.valueOf(prodXML.getOrgSID()), 9);
				if (prodXML.getFID() > 0) {
					sc.addCondition("finishingMethod", 1, Long.valueOf(prodXML.getFID()), 9);
				}
				sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);
				ArrayList listWI=pdWearerInventory.getCollection(sc);
				// No matching inventory is not an error. The transaction is then created without a
				// wearer inventory.
				if(listWI!=null && listWI.size()>0){
					rt.setWearerInventory((WearerInventory)listWI.get(0));
				}
				ProductListPerCustomer plpc=null;
				try {
					plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					writeLogs("", 2, ex);
				}
				rt.setPlpc(plpc);
				// The old product list entry is looked up only when both original IDs are
				// positive. Otherwise oldPlpc is never set.
				if (prodXML.getOrgPID() > 0 && prodXML.getOrgSID() > 0) {
					//Getting product list per customer based on original Product and Size Definition
					ProductListPerCustomer oldPlpc=null;
					try {
						oldPlpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getOrgPID(), -1, prodXML.getOrgSID(), prodXML.getFID(), routeDate);
					} catch (Exception ex) {
						writeLogs("", 2, ex);
					}
					rt.setOldPlpc(oldPlpc);
				}
				rt.setDateValue1(dateForUpdate);
				rt.setDateValue2(ABSUtil.getABSMaxDate());
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				if (prodXML.getFID() > 0) {
					rt.setNumberValue5(prodXML.getFID());
				}
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				// A price of exactly 0.0 is treated as no price given, so DoubleValue1 is left
				// unset.
				if (prodXML.getPrice() != 0.0) {
					rt.setDoubleValue1(prodXML.getPrice());
				}
				pdRouteTransaction.create(rt);
			}catch(ServerArchipelException ex){
				ExceptionHandlerServer.addToLogOnly("Error while Creating INVENTORY_TRANSACTION_STYLE_EXCHANGE for wearer number "+invTrans.getWearerNr());
				return false;
			}
		}
		return true;
	}

}
