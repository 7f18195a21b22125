/*
 * Handles a mobile-app laundry order request in one transaction. After the header is checked for
 * retrieve mode, the delivery date is checked against the order deadline of the user's plant.
 * Action 1 then creates or updates web orders, one for each listed
 * product-list-per-distribution-point entry. Action 0 confirms the customer's order for that date,
 * revoking an earlier confirmation first, and returns the customer's delivery dates. The result is
 * turned into an XML response and logged with an OK, WARNING or error code, and any thrown failure
 * rolls the transaction back.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.WebOrder;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPOrder;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDWebOrder;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.appcporderrequest.AppCPOrderRequest;
import obvatia.webservice.generated.xmlbindings.appcporderrequest.OT;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance on each lookup from the container.
 */
@Service
@Scope("prototype")
public class InterfaceBOSAppCPOrder extends InterfaceBOSAppCPGeneric 
{
	/**
	 * Web order data access used here to create or update, find and revoke web orders; nothing in
	 * this class assigns it.
	 */
	protected IPDWebOrder     pdWEBOrder; 
	//IDs of webOrder statuses
    private static final int WEBORDER_CONFIRMED = 5;    //confirmed
    private static final int WEBORDER_CREATED = 0;      //created
    private static final int WEBORDER_UPDATED = 4;      //updated
    
    /**
     * Exceptions are never rethrown; the catch blocks turn them into codes, so a failed request
     * returns the fallback XML or an empty string.
     */
    @AbsTransactional(doCommit=true)
	public String processAppCPDate(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException
	{
		String response = "";
		String returnCode =  "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		try
		{
			// A header that is not in retrieve mode is rejected with ABS006 before the request
			// body is read.
			boolean retrieveMode = isRetrieveMode(header, -1);
			//-- check transaction type
			if(!retrieveMode)
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
			AppCPOrderRequest appCPOrderType = (AppCPOrderRequest) objType;
			WEBUser webUser = new WEBUser(appCPOrderType.getWU());
			//-- get action
			if (!appCPOrderType.isSetAction())
				throw new ABSWebServiceException("ABS007", null, " Action tag.");
			// Only 1 (add) and 0 (confirm) have branches; any other value skips both and answers
			// with order number -1, status -1 and no delivery dates.
			short action = appCPOrderType.getAction(); 
			//CustomerID has sense only if action is get delivery Dates for the given customer
			long sentCustomerID = -1; 
			// The customer ID is read only for confirm, where it selects the order and the
			// delivery-date list; add takes the customer from each loaded product list instead.
			if (action == 0)
				sentCustomerID = appCPOrderType.getCID(); 
	
		    //-- get DeliveryDate
			Date deliveryDate = getDateFromDateTimeStamp(appCPOrderType.getDD());
		    //-- load web user info
			pdWEBUser.loadInfo(webUser);
	
		    List olList = appCPOrderType.getOL();
		  	long custID = -1;
		    long pldpID = -1;
		    WebOrder wo = null; 
		    StringBuilder failedPlpd = new StringBuilder();
		    short statusWebOrder= -1; //0- order created, 4- order updated, 5- order confirmed
			  
		    final Date today = new Date(System.currentTimeMillis());
		    // The deadline is checked against today for every action, using the user's plant and
		    // the grace-time setting, so a late request fails with ACP012 before any order is
		    // touched.
		    boolean cheackDeadLine = pdOrderDeadLine.checkDeadLine(deliveryDate, today, pdWEBUser.getWEBUserPlantID(webUser.getID()), this.orderAppGraceTimeSetting);
		   			    
		    if(!cheackDeadLine)
			    throw new ABSWebServiceException("ACP012");
		    
		    //action = add
		    if (action == 1)
		    {
			    // Each entry creates or updates a web order; wo and custID keep only the last
			    // successful entry, so the event below describes that one order.
			    for(Iterator iterator = olList.iterator(); iterator.hasNext();) 
			    {
			    	OT ot = (OT)iterator.next();
			    	pldpID = ot.getID();
			    	ProductListPerDistributionPoint productListPerDistributionPoint = pdProductListPerDistributionPoint.getProductListPerDistributionPointForLaudryOrder(pldpID);
			    	// Entries that cannot be loaded are skipped instead of failing the request;
			    	// for example, IDs 7 and 9 failing builds the text 7, 9.
			    	if(productListPerDistributionPoint == null)
			    	{
			    		//put each prodListPerDist, which could not be loaded into the failedPlpd
			    		if (failedPlpd.length() > 0)
			    			failedPlpd.append(", ");
			    		failedPlpd.append(pldpID);
			    		continue;
			    	}
					custID = productListPerDistributionPoint.getDistributionPoint().getDepartment().getCustomer().getID();
		            wo = pdWEBOrder.createOrUpdateWebOrderForLaundryOrder(productListPerDistributionPoint, appCPOrderType.getWU(), deliveryDate, ot.getO());
			    }
			    // Skipped IDs downgrade the result to WARNING, but the orders that did load are
			    // still committed.
			    if (failedPlpd != null && failedPlpd.length() > 0)
			    {
			    	errorCode = "WARNING";
			    	errorMessageDetailed = " Following ProductListPerDistributionPoint(s) could not be loaded: " + failedPlpd.toString();
			    	returnCode = "WARNING";
			    }
			    // If the list was empty or every entry failed, no event is written and the status
			    // stays -1.
			    if (wo != null)
			    {
			    	//Create webPortalEvent
			    	pdWebPortalEvent.createWebPortalEventForMobileApp(webUser.getID(), custID, wo.isSelected() ? WebEventType.ADD_LAUNDRY_ORDER : WebEventType.EDIT_LAUNDRY_ORDER,
			    			"WebOrder Nr:"+wo.getWebOrderNumber()+",DeliveryDate:"+wo.getDeliveryDate().toString()+",CustomerReference:"+wo.getCustomerReference());
			    	// The returned order's isSelected flag picks created (0) or updated (4),
			    	// matching the ADD or EDIT event written above.
			    	if (wo.isSelected())
			    		statusWebOrder = WEBORDER_CREATED;
			    	else
			    		statusWebOrder = WEBORDER_UPDATED;
			    }
		    }
			     
		    //action = confirm
		    if (action == 0)  
		    {			  
		    	// The order is looked up by the sent customer and delivery date; if there is none,
		    	// the request fails with ACP014.
		    	wo = pdWEBOrder.getWebOrderForDeliveryDate(sentCustomerID, deliveryDate); 
				if (wo == null) 
					throw new ABSWebServiceException("ACP014");
		        //Revoke confirmation if already confirmed
				if(wo.getStatus() == 1)
		        {	
					//Revoke the confirmation for Web Order 
					ArrayList<WebOrder> ordersToBeReveoked = new ArrayList<WebOrder>();
					ordersToBeReveoked.add(wo);
					// A null or non-empty failure list writes an APP_REVOKE_FAILED event and
					// aborts with ACP011, so confirmation is not attempted.
					ArrayList<WebOrder> failedRevokedOrders = pdWEBOrder.revokeConfirmationPerWebOrders(ordersToBeReveoked, webUser.getID());
					if(failedRevokedOrders == null || failedRevokedOrders.size() > 0)
						{
							pdWebPortalEvent.createWebPortalEventForMobileApp(webUser.getID(), wo.getCustomer().getID(), WebEventType.APP_REVOKE_FAILED, 
									"WebOrder Nr:"+wo.getWebOrderNumber()+",DeliveryDate:"+wo.getDeliveryDate().toString()+",CustomerReference:"+wo.getCustomerReference());
						throw new ABSWebServiceException("ACP011");
						}
					//Create webPortalEvent
					pdWebPortalEvent.createWebPortalEventForMobileApp(webUser.getID(), wo.getCustomer().getID(), WebEventType.APP_REVOKE_ORDER,
								"WebOrder Nr:"+wo.getWebOrderNumber()+",DeliveryDate:"+wo.getDeliveryDate().toString()+",CustomerReference:"+wo.getCustomerReference());
		        }
		    	//Confirm the selected Web Order 
				ArrayList<WebOrder> ordersToConfirm = new ArrayList<WebOrder>();
                // The order's lines are loaded by its ID and attached, so the order handed to
                // processWebOrders carries its lines.
                SelectionCriteria sc = new SelectionCriteria(); 
                //load the lines of this web order
                sc.addCondition("WEBORDER_ID", 1, wo.getID(), 9);
                wo.setWebOrderLines(pdWebOrderLine.getCollection(sc));
				ordersToConfirm.add(wo);
		        stockCountingService.processWebOrders(sentCustomerID, webUser.getID(), ordersToConfirm);
		        // Status 5 is set only after processWebOrders returns without throwing.
		        statusWebOrder = WEBORDER_CONFIRMED;
		        //Create webPortalEvent
				pdWebPortalEvent.createWebPortalEventForMobileApp(webUser.getID(), sentCustomerID, WebEventType.CONFIRM_LAUNDRY_ORDER,
						"WebOrder Nr:"+wo.getWebOrderNumber()+",DeliveryDate:"+wo.getDeliveryDate().toString()+",CustomerReference:"+wo.getCustomerReference());
		    }  
		    ArrayList deliveryDateList = null;
		    if (action == 0)
			{
		    	deliveryDateList = new ArrayList();
				// Only confirm returns delivery dates, computed for the sent customer and the
				// user's plant with the in-advance visits setting.
				deliveryDateList = super.getDeliveryDateList(sentCustomerID, -1, webUser.getPlant().getID(), this.orderAppinAdvanceVisitsSetting, 12);
			}
		     // The order number is -1 when no order was created, updated or found.
		     response = ProcessAppCPOrder.convertToXML(deliveryDateList, (wo!=null)?wo.getWebOrderNumber():-1, statusWebOrder); 
		    Transaction.commit();
		}
	    
		catch(ABSWebServiceException wex)
		{
			// The exception message serves as both error code and return code, for example ACP012
			// for a missed deadline.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = wex.getMessage();
		}
		catch(Exception ex)
		{
			// Any other exception is logged and reported with the generic codes Error and ERROR.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage()) ;
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode =  "ERROR";
		}
		finally
		{
			// Only a failed request leaves the response empty; when logging is on, it gets an XML
			// body with no dates, order -1 and status 3, and that body is also returned.
			if (createWebServiceLog && (response == null || response.equals(""))) { 
				try 
				{
					response = ProcessAppCPOrder.convertToXML(null, -1, 3);
				} catch (Exception ex) { ExceptionHandlerServer.handleWithLogOnly(ex, ""); }
			}
			try
			{
				// A failure while logging is itself only logged, so it never replaces the
				// response.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch(Exception ex){ ExceptionHandlerServer.handleWithLogOnly(ex, ""); }
		}
		return response;
	}
}
