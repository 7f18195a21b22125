package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
public class ImportPDAGarmentOrdering implements MethodObject {
	
	private Session session = AppServer.getCurrentSession();
	
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPlantProductSettings pdPlantProductSettings;
	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	
	private int debugLevel;
	
	/** 
	 * Check component header transaction
	 * @param invTrans
	 * @param proxyPL
	 * @return
	 * the RouteAssistantTransaction object (with error status when a product combination is invalid)
	 * ELSE null
	 */
	private RouteAssistantTransaction validTransContractHeader(InvContractTransPerCustXML invTrans, ProxyCallbackProgressListener proxyPL) {
		// Check customer, route, stop, product, size definition and finishing method
		String msgError = "";
		long custID = invTrans.getCustID();
		RouteAssistantTransaction ra = new RouteAssistantTransaction();
		// A customer ID of zero or less skips the customer checks, leaving the customer link unset
		// here; the stop check below then compares against that same value.
		if (custID > 0) {
			try {
				msgError = "Customer ID "+custID+" does not exist !";
				long result = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CUSTOMER_ID" , Long.valueOf(custID));
				// getIDByCode looking up the same column it filters on acts as an existence check;
				// a mismatch means the ID is absent.
				if (result!=custID) { writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
				Customer cust = pdCustomer.getCustomerMinimalInfo(custID);
				// The customer's default business unit must equal the session's; otherwise the
				// whole header is rejected.
				if (!cust.getDefaultBU().equals(session.getCurrentBusinessUnit())) {
					setStatus_Msg(proxyPL, ra, "Customer does not belong to business unit "+session.getCurrentBusinessUnit());
					return null;
				}
				ra.setBusinessUnit(cust.getDefaultBU());
				CustomerLink cl = new CustomerLink(custID);
				cl.setCustomerNumber(cust.getNumber());
				ra.setCustomerLink(cl);
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		long routeID = invTrans.getRouteID();
		try {
			msgError = "Route control ID "+routeID+" does not exist !";
			long result = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTECONTROL_ID" , Long.valueOf(routeID));
			if (result!=routeID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long stopID = invTrans.getStopID();
		long result;
		try {
			msgError = "Stop ID "+stopID+" does not exist !";
			result = HelperService.getIDByCode("STOP", "STOP_ID", "STOP_ID" , Long.valueOf(stopID));
			if (result!=stopID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			// The stop's CUSTOMER_LINK_ID must equal the header customer ID, tying route stop and
			// customer together.
			result = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", Long.valueOf(stopID));
			if (result!=custID) {
				setStatus_Msg(proxyPL, ra, "Stop does not match with customer id "+custID); 
				return null;
			}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long prodID = invTrans.getProdID();
		String prodCode = "";
		try {
			msgError = "Product ID "+prodID+" does not exist !";
			result = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "PRODUCT_ID" , Long.valueOf(prodID));
			if (result!=prodID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodID);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		ra.setProduct(new Product(invTrans.getProdID()));
		ra.setSizeDefinition(new SizeDefinition(invTrans.getSizeID()));
		ra.setFinishingMethod(new FinishingMethod(invTrans.getFMID()));
		ra.getProduct().setCode(prodCode);
		long sizeID = invTrans.getSizeID();
		try {
			msgError = "Size definition ID "+sizeID+" does not exist !";
			result = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID", "SIZEDEFINITION_ID" , Long.valueOf(sizeID));
			if (result!=sizeID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sizeID);
			try {
				// Only the presence of a PRODUCTSIZE row matters; ExhaustedResultSetException
				// means the product/size pair is undefined, which yields a status-3 transaction
				// rather than null.
				result = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID" , Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID));
			} catch ( ExhaustedResultSetException erse) {
				return setStatus_Msg(proxyPL, ra, "Combination of product "+prodCode+" and sizedefinition "+sizeCode+" is not defined!"); 
			}
			ra.getSizeDefinition().setCode(sizeCode);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long fmID = invTrans.getFMID();
		try {
			msgError = "Finishing method ID "+fmID+" does not exist !";
			result = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID", "FINISHINGMETHOD_ID" , Long.valueOf(fmID));
			if (result!=fmID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			String fmCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fmID);
			try {
				// Same presence check for the product/finishing-method pair; the result value
				// itself is not used.
				result = HelperService.getIDByCode("PRODUCTFINISHINGMETHOD", "PRODUCT_ID", "PRODUCT_ID", Long.valueOf(prodID), "FINISHINGMETHOD_ID", Long.valueOf(fmID));
			} catch (ExhaustedResultSetException erse) {
				return setStatus_Msg(proxyPL, ra, "Combination of product "+prodID+" and finishing method "+fmCode+" is not allowed!"); 
			}
			ra.getFinishingMethod().setCode(fmCode);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		return ra;
	}
	
	/**
	 * Logs at level 3, marks the transaction with status 3 and stores the message, so the record
	 * can still be created carrying the error.
	 */
	private RouteAssistantTransaction setStatus_Msg(ProxyCallbackProgressListener proxyPL, RouteAssistantTransaction ra, String msgError) {
		writeMsg(proxyPL, msgError, 3, debugLevel+1); 
		ra.setStatus(3);
		ra.setErrorMessage(msgError); 
		return ra;
	}
	
	private RouteAssistantTransaction validTransContract(RouteAssistantTransaction ra, InvContractTransPerCustXML invTransHeader, InvContractTransXML invTrans, ProxyCallbackProgressListener proxyPL) {
		// Check the transaction type, product list per customer, delivery scheme, billing method and dates
		String msgError = "";
		String prodCode;
		try {
			// Types above 4 are rejected; here only the message is set, the status is left
			// unchanged.
			if (invTrans.getTt()>4) {msgError = "Unknown transaction "; ra.setErrorMessage(msgError); writeMsg(proxyPL, msgError, 3, debugLevel+1); return ra;}
			// Check product list per customer
			if (invTrans.getTt()!=1){
				long plpcID = invTransHeader.getPLPCID();
				try {
					msgError = "Product list per customer ID "+plpcID+" does not exist !";
					long result = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "PRODUCTLISTPERCUSTOMER_ID" , Long.valueOf(plpcID));
					if (result!=plpcID){
						ra = setStatus_Msg(proxyPL, ra, msgError);  
						return ra;
					}
				} 
				catch (Exception ex) {
					writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
					return null;
				}
			}
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", invTransHeader.getProdID());
			ra.getProduct().setCode(prodCode);
			if (invTrans.getTt()==1) {
				// An add is allowed only when the plant settings of the session's business unit
				// permit adding this product by PDA.
				if (!pdPlantProductSettings.isAllowToBeAddedByPDA(invTransHeader.getProdID(), session.getCurrentBusinessUnit().getPlant().getID())) {
					ra = setStatus_Msg(proxyPL, ra, "Product "+prodCode+" is not allowed to be added via the PDA");  
					return ra;
				}
			}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		// Check delivery scheme id 
		if ( (invTrans.getTt()==1 || invTrans.getTt()==3) && invTrans.getDSID()>0 ) {
			long dsID = invTrans.getDSID();
			try {
				msgError = "Delivery scheme ID "+dsID+" does not exist !";
				long result = HelperService.getIDByCode("DELIVERYSCHEME", "DELIVERYSCHEME_ID", "DELIVERYSCHEME_ID" , Long.valueOf(dsID));
				if (result!=dsID) { 
					ra = setStatus_Msg(proxyPL, ra, msgError);
					return ra;
				}
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// Check billing method
		if (invTrans.getTt()==1 && invTrans.getBillMethod()>4L) {
			ra = setStatus_Msg(proxyPL, ra, "Invalid billing method   " + invTrans.getBillMethod());
			return  ra;
		}
		// Check minimum percentage
		if (invTrans.getTt()==1 
				&& invTrans.getBillMethod()==2L
				&& ( invTrans.getMinPerc()>100 || invTrans.getMinPerc()<0)) {
			setStatus_Msg(proxyPL, ra, "Invalid minimum percentage   " + invTrans.getMinPerc());
			return ra;
		}
		// Check product exist in product list per customer for add transaction
		if (invTrans.getTt()==1) {
			try {
				// With no active date the duplicate check is skipped; -1 is passed as the list ID
				// so any matching entry counts as a duplicate.
				if (invTrans.getDateActive()!=null) {
					ProductListPerCustomer plpc = pdProductListPerCustomer.isInProductListPerCustomer( -1L, invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateActive());
					if(plpc!=null) {
						ra = setStatus_Msg(proxyPL, ra, "Product already exists for this customer");
						return ra;
					}
				}
					
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// Check quit date for quit transaction
		if (invTrans.getTt()==2 && invTrans.getDateQuit()==null) {
			ra = setStatus_Msg(proxyPL, ra, "Quit date is mandatory for quit product");
			return ra;
		}
		// Check if product is in product list per customer at quit date
		ProductListPerCustomer plpc = null;
		if (invTrans.getTt()==2) {
			try {
				plpc = pdProductListPerCustomer.isInProductListPerCustomer(invTransHeader.getPLPCID(), invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateQuit());
				// The quit date must fall inside the entry's active period: on or after the active
				// date and strictly before the inactive date.
				if (plpc==null || ABSUtil.compareSQLDates(invTrans.getDateQuit(), plpc.getDateActive())<0 || ABSUtil.compareSQLDates(invTrans.getDateQuit(), plpc.getDateInactive())>=0) {
					ra = setStatus_Msg(proxyPL, ra, "Customer "+ra.getCustomerLink().getCustomerNumber()+" product "+prodCode+" does not exist or is not active on quit date");
					return ra;
				}
			} catch (Exception ex) { 
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// start date and end date for temporary delivery stop
		if (invTrans.getTt()==4 && invTrans.getDateStart()==null) {
			setStatus_Msg(proxyPL, ra, "Start date is mandatory for temporary delivery stop ");
			return ra;
		}
		if (invTrans.getTt()==4 && invTrans.getDateEnd()==null) {
			ra = setStatus_Msg(proxyPL, ra, "End date is mandatory for temporary delivery stop ");
			return ra;
		}
		// The end date may equal the start date; only an end before the start is rejected.
		if (invTrans.getTt()==4 && invTrans.getDateEnd()!=null && invTrans.getDateStart()!=null) {
			if (ABSUtil.compareSQLDates(invTrans.getDateEnd(),invTrans.getDateStart())<0) {
				ra = setStatus_Msg(proxyPL, ra, "End date temporary delivery stop must be bigger than start date ");
				return ra;
			}
		}
		if (invTrans.getTt()==4) {
			try {
				// plpc is only set by the quit branch, so for type 4 it is always looked up here,
				// using the active date.
				if (plpc==null){
					plpc = pdProductListPerCustomer.isInProductListPerCustomer(invTransHeader.getPLPCID(), invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateActive());
				}
				// The whole stop period must lie within the entry's active period, with the end
				// strictly before the inactive date.
				if (plpc==null || ABSUtil.compareSQLDates(invTrans.getDateStart(), plpc.getDateActive())<0 || ABSUtil.compareSQLDates(invTrans.getDateEnd(), plpc.getDateInactive())>=0 ) {
					setStatus_Msg(proxyPL, ra, "Customer "+ra.getCustomerLink().getCustomerNumber()+" product "+prodCode+" does not exist or is not active on temporary delivery stop period");
					return ra;
				}
			} catch (Exception ex) { 
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		return ra;
	}
	
	/**
	 * Get route assistant object from the transaction
	 * @param ra
	 * @param invContractTransPerCust
	 * @param invTrans
	 * @return
	 */
	private RouteAssistantTransaction getRouteAssistantFromTransaction(RouteAssistantTransaction ra, InvContractTransPerCustXML invContractTransPerCust, InvContractTransXML invTrans) {
		// The billing method is copied only for adds with a positive value; otherwise the previous
		// value on ra is kept.
		if (invTrans.getTt()==1 && invTrans.getBillMethod()>0 ){
			ra.setBillingMethod((int)invTrans.getBillMethod());
		}
		if (ra.getCustomerLink()==null) { ra.setCustomerLink(new CustomerLink(invContractTransPerCust.getCustID())); }
		ra.setRouteControl(new RouteControl(invContractTransPerCust.getRouteID()));
		ra.setStop(new Stop(invContractTransPerCust.getStopID()));
		if (invTrans.getTt()==1) {
			ra.setDateActive(invTrans.getDateActive());
		} else {ra.setDateActive(null);}
		// A delivery scheme ID of -1 means none; only add (1) and type 3 carry a scheme.
		if (invTrans.getDSID()!=-1 && (invTrans.getTt() == 1 || invTrans.getTt() == 3) ) { 
			ra.setDeliveryScheme(new DeliveryScheme(invTrans.getDSID()));
		} else { ra.setDeliveryScheme(null); }
		
		if (invTrans.getTt()==1) {
			ra.setFixedQuantity(invTrans.getFixedQty());
			ra.setCircQuantity(invTrans.getCircQty());
			ra.setPrice(invTrans.getPrice());
		}
		if (invTrans.getTt()==1 && invTrans.getBillMethod()==2L) { ra.setMinPercentage(invTrans.getMinPerc()); }
		ra.setPlpc(new ProductListPerCustomer(invContractTransPerCust.getPLPCID()));
		// User ID 0 is stored for both the cancelling and the processing user.
		ra.setCancelledByUser(new SysUserProfile(0L));
		if (invTrans.getTt()==4) {
			ra.setTempDelStopRent(invTrans.isStopRent());
			ra.setTempDelStopStartDate(invTrans.getDateStart());
			ra.setTempDelStopEndDate(invTrans.getDateEnd());
		}
		ra.setImportTimestamp(new Timestamp(System.currentTimeMillis()));
		ra.setTransactionType(invTrans.getTt());
		ra.setProcessedByUser(new SysUserProfile(0L));
		ra.setProcessTimestamp(new Timestamp(System.currentTimeMillis()));
		// A product list ID of -1 from the header means no link, so the reference is cleared
		// instead of pointing at ID -1.
		if (ra.getPlpc()!=null && ra.getPlpc().getID()==-1) {
			ra.setPlpc(null);
		}
		if (invTrans.getTt()==2) {
			ra.setQuitDate(invTrans.getDateQuit());
		}
		else {ra.setQuitDate(null);}
		return ra;
	}
	
	/** 
	 * Import component header transaction
	 * @return
	 *     if import ok return true ELSE false (or exception)
	 */
	private boolean importInvContractTransPerCust(ProxyCallbackProgressListener proxyPL, InvContractTransPerCustXML invContractTransPerCust, long custID, long stopID) throws Exception {
		Iterator itInvTrans = invContractTransPerCust.getInvContractTrans().iterator();
		ArrayList allInvTrans = invContractTransPerCust.getInvContractTrans();
		if (proxyPL!=null) {
			proxyPL.setNoOfSubunitsBar(allInvTrans.size());
		}
		itInvTrans = allInvTrans.iterator();
		// The header is validated once for the whole batch; a null result aborts every line of it
		// and returns false, while a non-null result with status 3 still flows into the loop.
		RouteAssistantTransaction ra = validTransContractHeader(invContractTransPerCust, proxyPL);
		if (ra==null){return false;}
		String messageLog = "";
		while (itInvTrans.hasNext()) {
			InvContractTransXML invTrans = (InvContractTransXML) itInvTrans.next();
			// The same RouteAssistantTransaction instance is reused for every line, so fields set
			// only for certain types (billing method, quantities, price, minimum percentage,
			// temporary stop data) carry over from an earlier line unless that line overwrites
			// them.
			ra = getRouteAssistantFromTransaction(ra, invContractTransPerCust, invTrans);
			try {
				if (invTrans.getTt()==1){
					messageLog = "Transaction : Add product contract for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():""); 
				}
				if (invTrans.getTt()==2){
					messageLog = "Transaction : Quit PLPC for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():"");
				}

				if (invTrans.getTt()==4){
					messageLog = "Transaction : Add tempoary delivery stop for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():"");
				}
				writeMsgInLog("\t\t"+messageLog, proxyPL);
				// A null result skips create and commit for this line and also skips the progress
				// increment, so the bar stops short of the subunit count set above; ra becomes
				// null for the next iteration too.
				ra = validTransContract(ra, invContractTransPerCust, invTrans, proxyPL);
				if (ra==null) {
					continue;
				}
				String msgDetail = " product " + (ra.getProduct()!=null ? ra.getProduct().getCode():"")+"/ size code "+(ra.getSizeDefinition()!=null ? ra.getSizeDefinition().getCode():"")+" / fin method "+(ra.getFinishingMethod()!=null ? ra.getFinishingMethod().getCode():"");
				if (invTrans.getTt()==1){
					messageLog = "Add Transaction created for "+ msgDetail;						
				} 
				else if (invTrans.getTt()==2) {
					messageLog = "Quit Transaction created for "+ msgDetail;						
				}
				else if (invTrans.getTt()==4){
					messageLog = "Transaction : Add tempoary delivery stop for "+msgDetail;
				}
				writeMsgInLog("\t\t"+messageLog, proxyPL);
				pdRouteAssistantTransaction.create(ra);
				// Each line is committed on its own, so a later failure rolls back only that line
				// and earlier lines stay stored.
				Transaction.commit();
			} catch (Exception ex) {
				writeLogs(ex.getMessage(), proxyPL, ex);
				Transaction.rollback();
				// A failed line is logged and rolled back without incrementing the progress bar,
				// and processing goes on with the next line.
				continue;
			}
			if (proxyPL!=null) {
				proxyPL.incrementSubUnitsBar();
			}
		}
		// Returns true once the header passed, even when every line failed or was skipped.
		return true;
	}
}
