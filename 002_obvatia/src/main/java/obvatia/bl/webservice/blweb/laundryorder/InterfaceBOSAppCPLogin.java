/*
 * Handles a laundry-order app login inside a committing transaction. It checks that the header
 * allows retrieve mode, reads the plant's customer-service and delivery settings with fallbacks,
 * looks up the web user by the request's user name and password, and derives a login status. On
 * status 0 it stamps the login, stores an optional phone ID, opens a web user session with a
 * random numeric ID and records a login event. It then lists the user's customers and, for a
 * single customer, their delivery dates. ProcessAppCPLogin turns the result into XML, and the
 * finally block reports every outcome through setWebServiceLogAndMessageResponse.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPLogin;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWebUserSession;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.appcploginrequest.AppCPLoginRequest;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested.
 */
@Service
@Scope("prototype")
public class InterfaceBOSAppCPLogin extends InterfaceBOSAppCPGeneric {
	    
	/**
	 * Web user data access used here for the credential lookup, password re-encoding, storing
	 * login data and listing laundry-order customers.
	 */
	protected IPDWEBUser pdWEBUser;	
	/**
	 * Persists the WebUserSession created on a successful login and returns its generated key.
	 */
	protected IPDWebUserSession pdWebUserSession;

	/**
	 * Static, so one SecureRandom serves every instance of this prototype bean; SecureRandom is
	 * thread-safe.
	 */
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

	@AbsTransactional(doCommit=true)	
	public String processAppCPLogin(Session session, Object objType,  ABSServiceHeader header) throws ServerArchipelException {
		
		// An empty response tells the finally block that no XML was built, so it builds a
		// placeholder for the log.
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		try {
			// *** SECURITY CHECK START
			boolean retrieveMode = isRetrieveMode(header, -1);
			// A header that isRetrieveMode rejects raises ABS006, which the first catch below
			// reports as a web service error.
			if (!retrieveMode) {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}

			AppCPLoginRequest appCPLoginType = (AppCPLoginRequest)objType;
			
			// Status codes set here: 0 success, 1 no user for these credentials, 2 inactive, 3
			// read-only; the read-only check runs last, so an inactive read-only user ends with 3.
			int loginStatus = 0;
			WEBUser webUser = null;
			String email = null;
			String emailSetting = null;
			String phone = null;
			String customerServicePhoneSetting = null;
			int minMaxQtyToDeliverSetting = 0;
			// These defaults match the fallbacks in the catch blocks: 0 for the two delivery
			// settings and 1 for the order warning.
			int webMaxOrderWarningSetting = 1;
			int webWkSaverAgeDeliverySetting = 0;
			
			// Each setting is read in its own try, so a failed read only logs and falls back
			// instead of failing the login.
			try {
				emailSetting = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "CUSTOMERSERVICEEMAIL");
			} catch (Exception ex) {
				emailSetting = null;
				ExceptionHandlerServer.addToLog(
						"Error when retrieving system setting CUSTOMERSERVICEEMAIL");
			}
			// Without the setting, the plant's own e-mail address is used.
			email = (emailSetting == null) ? session.getCurrentBusinessUnit().getPlant().getEMail() : emailSetting;	

			
			
			try {
				customerServicePhoneSetting = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "CUSTOMERSERVICEPHONE");
			} catch (Exception ex) {
				emailSetting = null;
				ExceptionHandlerServer.addToLog(
						"Error when retrieving system setting CUSTOMERSERVICEPHONE");
			}
			// Without the setting, the plant's own phone number is used.
			phone = (customerServicePhoneSetting == null) ? session.getCurrentBusinessUnit().getPlant().getPhoneNo() : customerServicePhoneSetting;

			
			try {
				minMaxQtyToDeliverSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINMAXQTYTODELIVER");
			} catch (Exception ex) {
				minMaxQtyToDeliverSetting = 0;
				ExceptionHandlerServer.addToLog(
						"Error when retrieving system setting MINMAXQTYTODELIVER");
			}		
			
			try {
				webMaxOrderWarningSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEBMAXORDERWARNING");
			} catch (Exception ex) {
				webMaxOrderWarningSetting = 1;
				ExceptionHandlerServer.addToLog(
						"Error when retrieving system setting WEBMAXORDERWARNING");
			}
			
			try {
				webWkSaverAgeDeliverySetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEBWKSAVERAGEDELIVERY");
			} catch (Exception ex) {
				webWkSaverAgeDeliverySetting = 0;
				ExceptionHandlerServer.addToLog(
						"Error when retrieving system setting WEBWKSAVERAGEDELIVERY");
			}
			
			try {
				webUser = pdWEBUser.getWEBUserByLoginInfo(appCPLoginType.getUN(), appCPLoginType.getPW());
                // if the password algorithm is of the previous version, change it
                // to the new one
                if ("PBEMD5DES".equals(webUser.getPasswordEncryption())) {
                    pdWEBUser.updatePassword(webUser.getID(), appCPLoginType.getPW());
                }
			} catch (ServerArchipelException sae) {
				// A failed lookup is answered as bad credentials with status 1, not as an error,
				// so no rollback or error code follows.
				loginStatus = 1;
				ExceptionHandlerServer.addToLog("----processAppCPLogin webUser not found for user:" + appCPLoginType.getUN() + "----");
				sae.printStackTrace();
			}

			
			if (webUser != null && !webUser.isActive())
				loginStatus = 2;
			
			if (webUser !=null && webUser.isReadOnly())
				loginStatus = 3;

			// A non-zero status returns at once, with no customers or dates and no login stamp,
			// session or event. Because this XML is not assigned to response, the finally block
			// still sees an empty response and logs the placeholder instead.
			if (loginStatus != 0) {
				return ProcessAppCPLogin.convertToXML(loginStatus, email, phone, webUser, null, null, 
						session.getCurrentBusinessUnit().getPlant().getCountry().getCode(), minMaxQtyToDeliverSetting, webMaxOrderWarningSetting, webWkSaverAgeDeliverySetting);
			}

			// Sets the login time to now and clears the last logout time; the phone ID is replaced
			// only when the request carries a non-empty one.
			Timestamp timestamp = new Timestamp((new Date()).getTime());
			webUser.setLastinLogTimestamp(timestamp);
			webUser.setLastLogoutTimestamp(null);
			if (appCPLoginType.getPh() != null && !appCPLoginType.getPh().isEmpty())
				webUser.setPhoneID(appCPLoginType.getPh());
			pdWEBUser.storeInfo(webUser);
			
			WebUserSession wus = new WebUserSession();
			// Masking with Long.MAX_VALUE clears the sign bit, so the ID is a non-negative decimal
			// string; for example, a raw -5 becomes 9223372036854775803.
			wus.setWebSessionID (String.valueOf(SESSION_ID_RANDOM.nextLong() & Long.MAX_VALUE) );
			wus.setCustomer(null);
			// The generated key links the login event below to this session.
			long webUserSessionId = pdWebUserSession.create(wus);
			createWebPortalEvent(webUser, webUserSessionId, -1, WebEventType.LOGIN_LAUNDRY_ORDER, "");
			
			ArrayList deliveryDateList = null;
			ArrayList<Customer> custList = pdWEBUser.getAllCustomersForLaundryOrder(webUser.getID());
			// Delivery dates are fetched only when the user has exactly one customer; with none or
			// several the list stays null.
			if(custList != null && custList.size() == 1) {
				Customer customer = custList.get(0);
				deliveryDateList = super.getDeliveryDateList(customer.getID(), customer.getTransferId(), 
						webUser.getPlant().getID(), orderAppinAdvanceVisitsSetting, 
						12);
			}
			
			response = ProcessAppCPLogin.convertToXML(loginStatus, email, phone, webUser, custList, deliveryDateList, 
					session.getCurrentBusinessUnit().getPlant().getCountry().getCode(), minMaxQtyToDeliverSetting, webMaxOrderWarningSetting, webWkSaverAgeDeliverySetting);
			Transaction.commit();

		} catch (ABSWebServiceException wex) {
			// Business errors report the exception message as the code and its additional text as
			// the detail; other exceptions are logged and use the generic code Error.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} 
		catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			try {
				if (createWebServiceLog && (response == null || response.equals(""))) {
					// initialize response for webservicelog
					try {					
						// Placeholder with status -1 and the same setting defaults, built only
						// when web service logging is on, so the log gets an XML body.
						response = ProcessAppCPLogin.convertToXML(-1, "", "", null, null, null, "", 0, 1, 0);
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}						
				}
				// Runs after success, errors and the early return; its own failures are only
				// logged, so they never replace the method's result.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// After an exception this is the empty string or, with web service logging on, the
		// placeholder XML from the finally block.
		return response;
	}

}
