package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessAddLocker;
import obvatia.bl.webservice.process.ProcessInactivateLocker;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the formatter and the inherited
 * msgResponse fields are not shared between those instances.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv
{
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	
	
	/**
	 * Add locker. 
	 *
	 * @param locker xml locker data
	 * @param messageID web service message id
	 * @param function web operation function name
	 * @param application web service origin application
	 * @param strCustomer customer string ID
	 * @param webUser web service user name
	 * @return web service response in text format
	 * @exception ServerArchipelException JAXBException
	 */
	@AbsTransactional(doCommit=true)	
	public String addLocker(Locker locker, String messageID, String function,
			String application, String strCustomer, String webUser)
			throws JAXBException, ServerArchipelException 
	{
		// deliveryPointID stays -1 when the request has no delivery point code, and that -1 is
		// then used as the DELIVERYPOINT_ID key in the locker lookup.
		long customerID, lockerID = 0, deliveryPointID = -1;
		String codeError = "", returnCode = "", errorMsg = "", response = "";
		Date curentDate = new Date(System.currentTimeMillis());
		boolean createWebServiceLog = true;
		try
		{
			returnCode = "OK";
			initializeWebServiceForUsage(this.hasWS_WEARERS, "WS_WEARERS");

			// check if already processed ...
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());
			// A message counts as a duplicate only if it was logged as OK for the same function
			// (case-insensitive) and its request timestamp is at most one day from now.
			if (wsLog != null && wsLog.getReturnCode().equals("OK") && 
				wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)
			{
				// message "id" already processed
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				// The finally block reads this suffix to recognise the duplicate case: it then
				// resets the response code to plain "OK" and skips writing a new log record.
				returnCode = wsLog.getReturnCode() + " - Record already processed";
				msgResponse.setResponseCode(wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " +  dateTimeFormat.format(wsLog.getRequestTimestamp()));
				// This return still runs the finally block, which overwrites response with freshly
				// converted locker XML, so the caller gets the rebuilt data, not the logged data.
				response = wsLog.getData() != null?wsLog.getData().toString():"";
				// the logged data is returned, not the data rebuilt in finally
				return response;
			}
			else
			{
				// check if customer by number exists
				try
				{
					customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", new Long(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// A customer whose inactive date is before today is rejected with CUS002, and
					// the later checks are skipped because codeError is no longer empty.
					if (ABSUtil.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) < 0) codeError = "CUS002";
				} catch (Exception e)
				{
					// Log level 2 suppresses server-side logging of handled exceptions throughout
					// this class.
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					codeError = "CUS001";
				}
				
				//check delivery point
				if (locker.getDeliveryPoint()!= null && locker.getDeliveryPoint().getCode() != null &&
						!locker.getDeliveryPoint().getCode().trim().equals("") && codeError.equals(""))
				{				
					try
					{
						// The delivery point is resolved only within the customer found above,
						// keyed by customer ID and code.
						deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", new Integer(2),
								new String[] { "CUSTOMER_ID", "CODE" }, new Object[] { new Long(locker.getCustomer().getID()),  locker.getDeliveryPoint().getCode()});
						locker.getDeliveryPoint().setID(deliveryPointID);						
					} catch(Exception e)
					{
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e , "");
						codeError = "CUS005";
					}
					
				}
				
				//check if locker by bank and locker already exists
				if (codeError.equals("") && locker.getLocker() != null && !locker.getLocker().trim().equals(""))
				{
					try
					{
						// All four key columns must match. deliveryPointID is -1 when no delivery
						// point was given.
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, 
								new String[]{"CUSTOMER_ID" , "DELIVERYPOINT_ID", "BANK", "LOCKER"}, new Object[] {locker.getCustomer().getID(), deliveryPointID, locker.getBank(), locker.getLocker()});
						if (lockerID > 0)
						{
							codeError = "WRR034";							
						}
					} catch(Exception e)
					{
						// A failed lookup is treated as "locker does not exist", so creation goes
						// ahead instead of reporting an error.
						codeError = "";
					}
				}
				
				
				// The locker is created only when every preceding check left codeError empty.
				if (codeError.equals(""))
				{
					pdLocker.create(locker);
				}
				errorMsg = ErrorMessages.getInstance().getMessage(codeError);
				if (!codeError.equals("")) returnCode = "ERROR";
			}
		} catch (Exception e) 
		{
			// Any unexpected failure rolls back the transaction that the annotation would
			// otherwise commit.
			Transaction.rollback();
			errorMsg = ABSUtil.substr(e.getMessage(), 1000);
			returnCode = "ERROR";
			if (e instanceof ABSWebServiceException)
			{
				// For web service exceptions, the detailed and additional messages replace the raw
				// exception text.
				errorMsg = ((ABSWebServiceException)e).getDetailedErrorMessage() + ((ABSWebServiceException)e).getAditionalErrorMessage();
			}
			if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(e, "Error importing locker!");
		} finally
		{
			try
			{
				// Conversion runs even after an error, so the log and response always carry the
				// request's locker data. An IOException leaves response as it was.
				response = ProcessAddLocker.convertLockerToXML(locker);
			} catch (IOException e)
			{
				if (levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field !");
			}			
			this.msgResponse.setMessageID(messageID);
			this.msgResponse.setResponseCode(returnCode);
			this.msgResponse.setCode(codeError);
			this.msgResponse.setMessage(errorMsg);
			if (createWebServiceLog)
			{
				try
				{
					// check - if already processed
					if (returnCode.indexOf("OK - Record already processed") >= 0)
					{
						this.msgResponse.setResponseCode("OK");
						this.msgResponse.setMessage("Record already processed");
						logger.debug("InterfaceBOSWebSrvWearer.addWearer " + messageID + this.msgResponse.getResponseCode());
					} else
					{
						// The record is logged as "New" together with the outcome and the
						// converted XML.
						isProcessedWebServiceLog(messageID, "New", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					}					
				} catch (Exception e2)
				{
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e2, "Error when store/create web service log record!");
				}
				
			}
		}
		return response;
	}

	/**
	 * Inactivate locker. 
	 *
	 * @param locker xml locker data
	 * @param messageID web service message id
	 * @param function web operation function name
	 * @param application web service origin application
	 * @param strCustomer customer string ID
	 * @param webUser web service user name
	 * @return web service response in text format
	 * @exception ServerArchipelException JAXBException
	 */
	@AbsTransactional(doCommit = true)
	public String inactivateLocker(Locker locker, String messageID,
			String function, String application, String strCustomer, String webUser)
			throws JAXBException, ServerArchipelException 
	{
		long customerID, lockerID = 0, deliveryPointID = -1;
		String codeError = "", codeAdditional = "", returnCode = "", errorMsg = "", response = "";
		ArrayList wearerEmploymentIDs = null;
		Date curentDate = new Date(System.currentTimeMillis());
		boolean createWebServiceLog = true;
		try
		{
			returnCode = "OK";
			initializeWebServiceForUsage(this.hasWS_WEARERS, "WS_WEARERS");
			// check if already processed ...
			WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());
			if (wsLog != null && wsLog.getReturnCode().equals("OK") && 
				wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1)
			{
				// message "id" already processed
				returnCode = "OK";				
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode( wsLog.getReturnCode() + " - Record already processed");
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = wsLog.getData() != null?wsLog.getData().toString():"";								
			} 
			else
			{
				// check if customer by number exists
				try
				{
					customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", new Long(locker.getCustomer().getNumber()));
					locker.getCustomer().setID(customerID);
					pdCustomer.loadInfo(locker.getCustomer());
					// The customer must already be active (active date not after today) and not
					// yet inactive (inactive date after today). Otherwise the request fails with
					// CUS002.
					if (ABSUtil.compareSQLDates(locker.getCustomer().getDateActive(), curentDate) > 0 ||
                            ABSUtil.compareSQLDates(locker.getCustomer().getDateInactive(), curentDate) <= 0) 
                        codeError = "CUS002";
				} catch (Exception e)
				{
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					codeError = "CUS001";
				}
				
				//check delivery point
				if (locker.getDeliveryPoint()!= null && locker.getDeliveryPoint().getCode() != null &&
						!locker.getDeliveryPoint().getCode().trim().equals("") && codeError.equals(""))
				{				
					try
					{
						deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", new Integer(2),
								new String[] { "CUSTOMER_ID", "CODE" }, new Object[] { new Long(locker.getCustomer().getID()),  locker.getDeliveryPoint().getCode()});
						locker.getDeliveryPoint().setID(deliveryPointID);						
					} catch(Exception e)
					{
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e , "");
						codeError = "CUS005";
					}
					
				}
				
				//inactivate locker
				Locker lockerInactivate = null;
				if (codeError.equals("") && locker.getLocker() != null && !locker.getLocker().trim().equals(""))
				{					
					try
					{
						// lockerID stays set after a successful lookup. The finally block relies
						// on it when codeError is WRR036.
						lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, 
								new String[]{"CUSTOMER_ID" , "DELIVERYPOINT_ID", "BANK", "LOCKER"}, new Object[] {locker.getCustomer().getID(), deliveryPointID, locker.getBank(), locker.getLocker()});
						lockerInactivate = new Locker(lockerID);
						
						pdLocker.loadInfo(lockerInactivate);						
						// When the loaded status is 2, the locker is reported as WRR036 and the
						// store step below is skipped.
						if (lockerInactivate.getLockerStatus() == 2)// locker already inactivated
						{
							codeError = "WRR036";
						}
					} catch(Exception e)
					{
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						// Any lookup or load failure is reported as WRR035, meaning the locker
						// could not be resolved.
						codeError = "WRR035";
						errorMsg = ErrorMessages.getInstance().getMessage(codeError);
					}
				}
								
				// lockerInactivate is non-null here only because an empty codeError means the
				// lookup branch above succeeded. If that branch is skipped because the locker
				// field is blank, lockerInactivate is still null at this point.
				if (codeError.equals(""))
				{
					//inactivate locker by locker status = 3
					lockerInactivate.setLockerStatus((short) 3);
					lockerInactivate.setRemark(locker.getRemark());
					pdLocker.store(lockerInactivate);					
				} 
			}
		} catch (ServerArchipelException | ABSWebServiceException e) 
		{
			Transaction.rollback();
			errorMsg = ABSUtil.substr(e.getMessage(), 1000);
			returnCode = "ERROR";
			if (e instanceof ABSWebServiceException)
			{
				// Web service exceptions get the generic code ABS008, and their additional message
				// is appended to the text resolved in finally.
				codeError = "ABS008";
				codeAdditional = ((ABSWebServiceException)e).getAditionalErrorMessage(); 
			} else
				if (levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(e, "Error inactivate locker!");					
		} finally
		{
			try
			{
				// For an already inactivated locker, the response lists that locker's employment
				// IDs. In every other case response stays empty.
				if (codeError != null && codeError.equals("WRR036"))
				{
					// convert the employments held by the already inactivated locker
					wearerEmploymentIDs = pdLocker.getAllEmploymentID(lockerID);
					try
					{
						response = ProcessInactivateLocker.convertInactivateLockerToXML(wearerEmploymentIDs);
					} catch (IOException e)
					{
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data field !");
					}
				}
				if (createWebServiceLog)
				{
					try
					{
						// codeError set during the checks marks the call as ERROR here, because
						// the try block leaves returnCode as "OK".
						if (!"".equals(codeError)) returnCode = "ERROR";
						// The message is rebuilt from codeError in every case, replacing the
						// exception text set in the catch block.
						errorMsg = ErrorMessages.getInstance().getMessage(codeError) + codeAdditional;
						isProcessedWebServiceLog(messageID, "Update", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null, null);
					} catch (Exception e2)
					{
						if (levelLog != 2)
							ExceptionHandlerServer.handleWithLogOnly(e2, "Error when store/create web service log record!");
					}					
				}
			} catch (Exception e3)
			{
				if (levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(e3, "Error when store/create web service log record!");
			}
			
			// The response fields are set last, so they always reflect the final returnCode and
			// codeError, including in the duplicate case.
			this.msgResponse.setMessageID(messageID);
			this.msgResponse.setResponseCode(returnCode);
			this.msgResponse.setCode(codeError);
			this.msgResponse.setMessage(errorMsg);			
		}
		return response;
	}	

}
