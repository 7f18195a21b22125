package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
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
public class ImportPDAGarmentOrdering implements MethodObject {
	
	/**
	 * Imports the inventory transactions sent from the device for one customer of the route. Each
	 * transaction is committed or rolled back on its own, and the result tells the caller whether
	 * the customer's import may count as done.
	 */
	private boolean importInvTransPerCust(ProxyCallbackProgressListener proxyPL,long route_id, ArrayList invTransPerCust, 
			Date dateRoute, Customer cust) throws Exception {
		setBU_Plant(proxyPL, cust.getDefaultBU());
		boolean importedCust = false;
		Iterator itInvTrans = invTransPerCust.iterator();
		InvTransPerCustXML invTransPerCustXML = null;
		// Finds the XML block for this customer. If that block is already marked imported, the
		// method returns true at once and nothing is imported twice.
		while (itInvTrans.hasNext() && !importedCust) {
			invTransPerCustXML = (InvTransPerCustXML)itInvTrans.next();
			if (invTransPerCustXML.getCustID() == cust.getID()){
				if (invTransPerCustXML.isImported()) {
					return true;
				}
				importedCust = true;
				break;
			}
		}
		// A customer with no XML block is logged and counted as success (true), so the caller is
		// not stopped. A missing route date, by contrast, returns false.
		if(!importedCust){
			if(proxyPL != null)
				proxyPL.setMessage("\tInventory Transactions for customer " + cust.getNumber() + " " + cust.getName() + " not found!");
			writeInLog("\tInventory Transactions for customer " + cust.getNumber() + " " + cust.getName() + " not found!" , 3);
			return true;
		}
		if (dateRoute == null) {
			writeInLog("\tInventory Transactions for customer " + cust.getNumber() + " has no route date found , process skiped !" , 3);
			return false;
		}

		if(proxyPL != null)
			proxyPL.setMessage("\tImport Inventory Transactions for customer " + cust.getNumber() + " " + cust.getName());
		if (debugLevel > 1)
			writeMsgInLog("\tImport Inventory Transactions for customer " + cust.getNumber() + " " + cust.getName());

		ArrayList allInvTrans = invTransPerCustXML.getInvTrans();
		
		if(proxyPL != null)
			proxyPL.setNoOfSubunitsBar(allInvTrans.size());
		
		itInvTrans = allInvTrans.iterator();
	    while(itInvTrans.hasNext()) {
			InvTransXML invTrans = (InvTransXML)itInvTrans.next();
			// 1: add wearer
			if (invTrans.getCode() == 1) {
					try {
						// When useRouteCheckInScreen is off, each transaction is applied directly
						// to wearer and inventory data. When it is on, only route transactions are
						// written, for later handling in the check-in screen.
						if (useRouteCheckInScreen == false) {
							if (debugLevel > 1)
								writeMsgInLog("\t\tTransaction : Add Wearer  " + invTrans.getWearerNr() + " " + invTrans.getFullName(), proxyPL);
							String msgInfo = "Error when add inventory transaction for customer " + cust.getName();
							// An invalid add-wearer entry is skipped before any locker or wearer
							// is created, so nothing is left to roll back.
							if (!checkValidInvTrans(proxyPL, invTrans, cust, allInvTrans))
								continue;
							Locker locker = null;
							// A non-empty lock text gives a new, unsaved locker. A positive lock
							// ID then replaces it with a reference to that existing locker, so the
							// ID wins when both are set.
							if (invTrans.getLock() != null && !invTrans.getLock().equals(""))
								locker = new Locker();
							if (invTrans.getLockID()>0)
								locker = new Locker(invTrans.getLockID());
							if (!createLocker(proxyPL, invTrans, cust, locker)){
								Transaction.rollback();
								continue;
							}
							WearerEmployment we = createWearer(proxyPL, invTrans, cust, locker);
							if  (we == null) {
								Transaction.rollback();
								continue;								
							}
							// The locker and wearer are committed here, before inventory is
							// created, so a later rollback of createWearerInv leaves the new
							// wearer and locker in place.
							Transaction.commit();
							if (!createWearerInv(proxyPL, invTrans, cust, we, dateRoute)) {
								Transaction.rollback();
								continue;
							}
						}
						else {
							if (createRouteTransactionsForAddWearerTrans(proxyPL, route_id, invTrans, cust, dateRoute))
								Transaction.commit();
							else 
								Transaction.rollback();
						}
					} catch (Exception ex) {
						writeLogs(ex.getMessage(), proxyPL, ex);
						Transaction.rollback();
						continue;
					}

			}
			// 2: quit wearer
			if (invTrans.getCode() == 2) {
				try { 
					if (useRouteCheckInScreen == false) {
						if (!quitWearer(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionsForQuitWearer(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 3: add product
			if (invTrans.getCode() == 3) {
				try {
					if (useRouteCheckInScreen == false) {
						if (!addProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForAddProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 4: quit product
			if (invTrans.getCode() == 4) {
				try {
					if (useRouteCheckInScreen == false) {
						if (!quitProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForQuitProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					// For codes 4, 5 and 7, an exception ends the whole customer import with
					// false. For codes 2, 3 and 6, it is only logged and the loop moves on.
					writeLogs(ex.getMessage(), proxyPL, ex);
					return false;
				}

			}
			// 5: exchange product
			if (invTrans.getCode() == 5) {
				try {
					if (useRouteCheckInScreen == false) {
						if (!exchangeProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForExchangeProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
					return false;
				}

			}
			// 6: decrease quantity
			if (invTrans.getCode() == 6) {
				try {
					if (useRouteCheckInScreen == false) {
						if (!decreaseQtyProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForDecreaseQtyProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 7: increase quantity
			if (invTrans.getCode() == 7) {
				try {
					if (useRouteCheckInScreen == false) {
						if (!increaseQtyProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForIncreaseQtyProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
					return false;
				}

			}
			// Any transaction that ends in continue skips this increment, so the progress bar can
			// finish below the size set from allInvTrans.
			if(proxyPL != null)
				proxyPL.incrementSubUnitsBar();
		}
		
		return true;
	}
	
	/**
	 * Writes one add-wearer route transaction (type 300) per product of the entry, linked through
	 * a shared master. Returns false at the first store failure; rows created before it are not
	 * removed here.
	 */
	public boolean createRouteTransactionsForAddWearerTrans(ProxyCallbackProgressListener proxyPL,
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate) {
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		
		RouteTransaction rt = null;
		ReasonCode reasonCode = null;
		try {
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for "
					+ "ADD WEARER TRANSACTION, for wearer " + invTrans.getWearerNr());
		}
		
		// Stays -1 if no device with this code exists for the plant, and the route transaction is
		// then linked to MobileDevice(-1).
		long mobileDeviceID = -1;
		try {
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", Long.valueOf(plant.getID()), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {			
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
		}
		
		long masterRouteTransaction_ID = -1;
		long id = -1;
		while (itProds.hasNext())
		{
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try {
			
				rt = new RouteTransaction ();
				
				// 300: add wearer route transaction type
				rt.setRouteTransactionType(new RouteTransactionType(300L));
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);

				rt.setStop(stop);

				pdRouteTransactionType.load(rt.getRouteTransactionType());
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// Types that need manual approval start at status 0. All others are approved at
				// once (status 1), stamped with the current time and the current system user.
				if(rt.getRouteTransactionType().isApproveManually_YN()) 
					rt.setApprovalStatus(0);
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
						
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
						
				ProductListPerCustomer plpc = null;
				try {
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, 
								prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
				}
				rt.setPlpc(plpc);
						
				rt.setDateValue1(dateForUpdate);
				rt.setDateValue2(ABSUtil.getABSMaxDate());
				
				rt.setStringValue1(invTrans.getFullName());
				rt.setStringValue2(invTrans.getEmblemName());
				// StringValue3 holds at most the first 20 characters of the full name; a
				// 25-character name keeps only characters 0 to 19.
				if (invTrans.getFullName().length() > 20)
					rt.setStringValue3(invTrans.getFullName().substring(0, 20));
				else
					rt.setStringValue3(invTrans.getFullName());
				rt.setStringValue4(invTrans.getFirstName());
				rt.setStringValue5(invTrans.getWearerRem());
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				rt.setStringValue8(invTrans.getAdmin());
				rt.setStringValue9(invTrans.getBank());
				rt.setStringValue10(invTrans.getLock());

				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				// The finishing method sent by the device is used when positive. Otherwise it
				// falls back to the customer's product list, and stays unset if neither gives one.
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else if(plpc != null && plpc.getFinishingMethod()!= null)
					rt.setNumberValue5(plpc.getFinishingMethod().getID());
				rt.setNumberValue6(prodXML.getTID());
				rt.setNumberValue7(invTrans.getWearerNr());
				rt.setNumberValue8(invTrans.getDeptID());
				// NumberValue9 is always 1 for add-wearer rows.
				rt.setNumberValue9(1L);
				rt.setNumberValue10(invTrans.getFuncID());
				
				// A price of 0.0 and a lock ID of 0 both mean "not given", so DoubleValue1 and
				// DoubleValue2 stay unset.
				if (prodXML.getPrice() != 0.0)
					rt.setDoubleValue1(prodXML.getPrice());
				if (invTrans.getLockID() != 0)
					rt.setDoubleValue2((double)(invTrans.getLockID()));
				
				// the first transaction created becomes the master of the following ones
				if(masterRouteTransaction_ID == -1)
				{
					// The first product creates the master transaction, which is then reloaded and
					// stored pointing to itself, so every product of one add-wearer entry, master
					// included, shares the same master ID.
					masterRouteTransaction_ID = pdRouteTransaction.create(rt);
	 				pdRouteTransaction.load(rt);
	 				rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
					pdRouteTransaction.store(rt);
				}
				else
				{
					rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
					pdRouteTransaction.create(rt);
				}
		
			} catch (ServerArchipelException ex) {
				writeLogs("Error while Creating ADD WEARER Transaction for wearer number " + 
						                            invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Writes one quit-wearer route transaction (type 301) for every inventory line of every
	 * employment of the wearer. A wearer with no inventories produces no rows and still returns
	 * true.
	 */
	public boolean createRouteTransactionsForQuitWearer(ProxyCallbackProgressListener proxyPL, long route_id,
			InvTransXML invTrans, Customer cust, Date routeDate) {
		
		RouteTransaction rt = null;
		// 301: quit wearer route transaction type
		RouteTransactionType rtt = new RouteTransactionType(301L);
		try {
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_QUIT_WEARER"
					+ " with id300");
		}
		
		ReasonCode reasonCode = null;
		try {
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for "
					+ "INVENTORY_TRANSACTION_QUIT_WEARER, for wearer " + invTrans.getWearerNr());
		}
		
		long mobileDeviceID = -1;
		try {
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", Long.valueOf(plant.getID()), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {			
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
		}
		
		Stop stop;
		String msgError = "";
		try {
			
			
			// Looking the ID up by itself shows whether the wearer row still exists. Any other
			// result means the wearer is gone and the quit is refused.
			long idW = HelperService.getIDByCode("WEARER", "WEARER_ID", "WEARER_ID", Long.valueOf(invTrans.getWearerID()));
			if(idW != invTrans.getWearerID())
			{
				writeMsgInLog("\t\tTransaction : Quit Wearer", proxyPL);
				msgError = "Wearer does not exists anymore.";
				writeLogs(msgError, proxyPL);
				return false;
			}
			
			Wearer w = new Wearer(idW);
			try {
				pdWearer.load(w);
				writeMsgInLog("\t\tTransaction : INVENTORY_TRANSACTION_QUIT_WEARER " +	w.getWearerNumber() + " " + w.getFullName(), proxyPL);
			} catch (Exception ex) {
				msgError = "Error when load wearer information : ";
				writeLogs(msgError, proxyPL, ex);
				return false;
			}
			// A wearer cannot be quit for a route date before the wearer's start date. A route
			// date on the start date itself is allowed.
			if (routeDate.compareTo(w.getDateActive()) < 0) {
				msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber() + ", wearer can not be quit ";
				writeLogs(msgError, proxyPL);
				return false;
			}

			ArrayList wearerEmplList = w.getWearerEmployments();
			
			Iterator it = wearerEmplList.iterator();
			int i=0;
			while(it.hasNext())
			{
				WearerEmployment we;
				we = (WearerEmployment)it.next(); 		
				pdWearerEmployment.load(we);
				if(we.getWearerInventories() != null)
				{
					Iterator it2 = we.getWearerInventories().iterator();
					while(it2.hasNext())
					{
						WearerInventory wi = (WearerInventory)it2.next();
						
						rt = new RouteTransaction ();
								
						stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
						rt.setStop(stop);
						rt.setRouteTransactionType(rtt);
						Timestamp nowTS = new Timestamp(System.currentTimeMillis());
						if(rtt.isApproveManually_YN()) 
							rt.setApprovalStatus(0);
						else {
							rt.setApprovalStatus(1);
							rt.setApprovalTimestamp(nowTS);
							rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
						}
						rt.setRouteControl(new RouteControl(route_id));
						rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
						rt.setPdaCreationTimestamp(nowTS);
						rt.setImportedTimestamp(nowTS);
						rt.setMobileDevice(new MobileDevice(mobileDeviceID));
						rt.setReasonCode(reasonCode);
						rt.setWearer(w);
						rt.setWearerInventory(wi);
						
						ProductListPerCustomer plpc = null;
						try {
							plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), 
									(wi.getProduct() != null? wi.getProduct().getID() : -1) , -1, 
									(wi.getSizeDefinition() != null? wi.getSizeDefinition().getID() : -1), 
									(wi.getFinishingMethod() != null ? wi.getFinishingMethod().getID() : -1), routeDate);
						} catch (Exception ex) {
							ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
						}
						rt.setPlpc(plpc);
								
						// DateValue1 is the route date, which is when the quit takes effect;
						// DateValue2 is the update date.
						rt.setDateValue1(routeDate);
						rt.setDateValue2(dateForUpdate);
								
						rt.setNumberValue1(wi.getMaxInventory());
						rt.setNumberValue2(wi.getChangesPerWeek());
						// Unlike the product-list lookup above, these lines call getID() without a
						// null check, so an inventory with no product, size or finishing method
						// raises an exception. The outer catch then returns false.
						rt.setNumberValue3(wi.getProduct().getID());
						rt.setNumberValue4(wi.getSizeDefinition().getID());
						rt.setNumberValue5(wi.getFinishingMethod().getID());
		
						try{
							msgError = "Error while creating Route Transaction for INVENTORY_TRANSACTION_QUIT_WEARER" + String.valueOf(w.getWearerNumber());
							pdRouteTransaction.create(rt);	
						}
						catch(Exception e){
							writeLogs(msgError, proxyPL, e);
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			writeLogs("Error while Creating INVENTORY_TRANSACTION_QUIT_WEARER Transaction for wearer number " + 
					invTrans.getWearerNr(), 3, e);
			return false;
		}
		return true;	
	}

	private IPDWearer pdWearer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteTransactionType pdRouteTransactionType;
	private IPDStop pdStop;

	private Plant plant;
	private String mobileDevice;
	private int debugLevel;
	Date dateForUpdate;
	private boolean useRouteCheckInScreen;


}
