/*
 * Base class for the laundry-order app handlers. It holds their data-access objects, two plant
 * settings read once after construction, and two shared helpers. getDeliveryDateList asks
 * contractService for the first delivery date from today. It then keeps asking
 * DeliverySchemeProcedures for the next date after the last one, and wraps each date as a DTODate
 * with its order deadline and a web-order check. createWebPortalEvent builds and stores a portal
 * event, returning its ID or -1. Prototype scope gives each lookup from the Spring container a new
 * instance, so the settings are read once per instance.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.applicationaccess.WebPortalEvent;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.dal.applicationaccess.IPDWebPortalEvent;
import obvatia.dal.applicationaccess.IPDWebUserSession;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.product.IPDWebOrderLine;
import obvatia.dto.DTODate;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSAppCPGeneric extends InterfaceBOSGenericWebSrv {

	protected  IPDWEBUser pdWEBUser;

	protected IPDDistributionPoint pdDistributionPoint;

	protected IPDWebUserSession pdWEBUserSession;

	protected IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	protected IPDWebPortalEvent pdWebPortalEvent;

	protected IPDWebOrderLine pdWebOrderLine;

	/**
	 * Default of 6, kept when the setting can't be read; subclasses pass it as countMax to
	 * getDeliveryDateList.
	 */
	int orderAppinAdvanceVisitsSetting = 6;
	/**
	 * Default of 0, kept when the ORDERAPPGRACETIME setting can't be read.
	 */
	int orderAppGraceTimeSetting = 0;

	protected IPDOrderDeadLine pdOrderDeadLine;


	/**
	 * Runs after construction and reads the plant of the inherited session. Each setting has its
	 * own try, so one failing lookup leaves the other value intact.
	 */
	@PostConstruct
	private void initialize() {
		try {
			orderAppinAdvanceVisitsSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"ORDERAPPINADVANCEVISITS");
		} catch (Exception e) {
			orderAppinAdvanceVisitsSetting = 6;
			ExceptionHandlerServer.addToLog("Error when retrieving system setting ORDERAPPINADVANCEVISITS");
		}
		try{
			orderAppGraceTimeSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"ORDERAPPGRACETIME");
		} catch (Exception e) {
			orderAppGraceTimeSetting = 0;
			ExceptionHandlerServer.addToLog("Error when retrieving system setting ORDERAPPGRACETIME");
		}
	}


	/**
	 * Returns DTODate objects, at most countMax of them and at most countLimit. For example, with
	 * countMax 6 and countLimit 12, the first date gives size 1 and passes 1 to 11 add dates until
	 * size reaches 6. If no first date is found, the loop breaks at once and the list is empty.
	 */
	public ArrayList getDeliveryDateList(long customerID, long departmentID, long plantID, int countMax, int countLimit ) throws ABSWebServiceException, ServerArchipelException{
		try {
			Date today = new Date(System.currentTimeMillis());
			ArrayList deliveryDateList = new ArrayList<Long>();
			Date nextDeliveryDate= null;

			nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(new Date(System.currentTimeMillis()), customerID, -1, 2, true, false, 0L, -2L);
			if (nextDeliveryDate != null) {
				deliveryDateList.add(ABSUtil.fromDateToLong(nextDeliveryDate));
			}
			int count = 1;
			// countLimit caps the follow-up lookups at countLimit - 1, so repeated duplicate dates
			// can't keep the loop running.
			while (count < countLimit) {
				if ((nextDeliveryDate != null) && (deliveryDateList.size() != countMax) ){
					// Starting one day after the previous date makes each lookup move forward in
					// time.
					nextDeliveryDate = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(ABSUtil.
								getDatePlusDays(nextDeliveryDate, 1), customerID, departmentID, 0, true);
					// Dates are compared as long values. A duplicate is skipped, but its pass
					// still counts toward countLimit.
					if (!deliveryDateList.contains(ABSUtil.fromDateToLong(nextDeliveryDate))) {
						deliveryDateList.add(ABSUtil.fromDateToLong(nextDeliveryDate));
					}
				} else {
					break;
				}
				count++;
			}
			ArrayList retDeliveryDateList = new ArrayList();
			long ldate;
			DTODate dtoDate;
			// Each stored long is turned back into a date. It is paired with the plant's order
			// deadline for that day and the web-order check for the customer.
			for (Long l : (ArrayList<Long>)deliveryDateList) {
				ldate = l;
				dtoDate = new DTODate(-1L, ABSUtil.fromLongToDate(ldate),
						pdOrderDeadLine.getOrderDeadLine(plantID, ABSUtil.fromLongToDate(ldate)),
						pdWebOrderLine.checkWebOrderForDeliveyDate(customerID, ABSUtil.fromLongToDate(ldate)));
				retDeliveryDateList.add(dtoDate);
			}

			return retDeliveryDateList;

		} catch (Exception ex){
			// Any failure, including from the data-access calls, is wrapped as ACP999 with the
			// customer ID. Callers then handle it in their ABSWebServiceException branch.
			throw new ABSWebServiceException("ACP999", ex.getMessage(), "Cannot retrieve DeliveryDateList for customer " + customerID);
		}
	}

	/**
	 * createWebPortalEvent
	 *
	 * @param webUser WEBUser
	 * @param webUserSessionID long
	 * @param customerID long
	 * @param webEventType WebEventType
	 * @param details String
	 * @throws ABSWebServiceException
	 * @return long
	 */
	public long createWebPortalEvent(WEBUser webUser, long webUserSessionID, long customerID, WebEventType webEventType, String details) throws ABSWebServiceException{
    // Stays -1 if storing the event fails.
    long wpeID = -1;
		try {
			WebPortalEvent wpe = new WebPortalEvent();
			// Only a positive customer ID is linked; zero or a negative ID leaves the event
			// without a customer.
			wpe.setCustomer(customerID > 0 ? new Customer(customerID) : null);
			wpe.setDetails(details);
			wpe.setEventDate(new Date(System.currentTimeMillis()));
			wpe.setPlant(webUser.getPlant());
			wpe.setSessionNumber(webUserSessionID);
			wpe.setWebEventType(webEventType);
			wpe.setWebMenuDialog(null);
			wpe.setWebUser(webUser);

			pdWebPortalEvent.create(wpe);
			wpeID = wpe.getID();
		} catch (ServerArchipelException sae) {
			logger.debug("ERR:  Cannot create WebPortalEvent for customer " + customerID);
		}
		// This also runs after a failed create, logging wpeID as -1.
		logger.debug("created WebPortalEvent, wpeID = " + wpeID);

    return wpeID;
	}

}
