/*
 * Serves a packing assistant request that prepares a packing note for counting. It checks update
 * mode, validates the mobile device, the packing note and an optional employee, then loads the
 * note and has the delivery service add delivery note lines for counting. Only notes in status PN
 * 10 or PN 20 go on: their lines are loaded and converted to XML in the employee's language. A
 * load option depends on MINMAXQTYTODELIVER, which is read once after construction. Errors roll
 * back, and every outcome inside the try is reported through setWebServiceLogAndMessageResponse.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSGenericPackingAssistant;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantCount;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantcountrequest.PackingAssistantCountRequest;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested.
 */
@Service
@Scope("prototype")
public class InterfaceBOSAppCPLogout extends InterfaceBOSGenericPackingAssistant {
	
	/**
	 * Cached plant setting: the value 1 turns on the flag passed to loadAllForPackingAssistant,
	 * and any other value, including the fallback 0, turns it off.
	 */
	int systemSettingMINMAXQTYTODELIVER;
	
	public InterfaceBOSAppCPLogout(final Session session) throws ABSWebServiceException {
	}
	
    
	@PostConstruct
    private void initialize() {
      try {
          systemSettingMINMAXQTYTODELIVER = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINMAXQTYTODELIVER"); 
      } catch (Exception e) {
      	ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting PDAACCEPTOTHERROUTEDAY for plant " 
            + ((session.getCurrentBusinessUnit().getPlant() == null) ? "null" : session.getCurrentBusinessUnit().getPlant().getCode() ));
          // Falls back to 0 after a failed read, which leaves the load flag off.
          systemSettingMINMAXQTYTODELIVER = 0;
      }
    }    	  	
    

	@AbsTransactional(doCommit=true)	
	public String processPackingAssistantPackingNote(Session session, Object objType,  ABSServiceHeader header) throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		// These status IDs are resolved before the try, so a failure here skips the catch and
		// finally blocks and reaches the caller without a logged response.
		long statusPackingNoteNew = AppServer.getInstance().getStatusID( "PN", "10", session.getLocale());
		long statusPackingNoteInProgress = AppServer.getInstance().getStatusID( "PN", "20", session.getLocale());
				
		try {
			// *** SECURITY CHECK START
			boolean updateMode = isUpdateMode(header, -1);
			// Counting changes data, so the header must allow update mode; otherwise ABS006 is
			// raised.
			if (!updateMode) {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}

			PackingAssistantCountRequest countType = (PackingAssistantCountRequest)objType;
			
			// Validate MobileDevice and PackingNoteID
			validateMobileDevice(countType.getMobileDeviceID());
			validatePackingNote(countType.getPackingNoteID());			
			// The employee is validated only when the request sets an employee ID.
			if (countType.isSetEmployeeID()) {
				validateEmployee(countType.getEmployeeID().longValue(), -1);
			}
						
			// Add delivery note lines for counting
			PackingNote pn = new PackingNote(countType.getPackingNoteID());
			pdPackingNote.load(pn);
			// Lines are added before the status check below; if that check fails, the PAS020 error
			// path calls Transaction.rollback.
			deliveryService.addDeliveryNoteLinesForCounting(
					countType.getPackingNoteID(), pn.getDistributionPoint().getDepartment().getCustomer().getID(),
					pn.getDistributionPoint().getID(), pn.getSequenceNumber(), 
					pn.getInvoiceBU().getID(), session.getWorkstation().isDelNoteAddFromDelStd(), pn.getTimestamp(),
					pn.getDeliveryDate(), 1, -1, -1, false, false);
			
			// verify if packing note is New or In Progress
			if (pn.getStatus().getID() != statusPackingNoteNew && pn.getStatus().getID() != statusPackingNoteInProgress) {
				// Any status other than code 10 or 20 is rejected with PAS020.
				throw new ABSWebServiceException("PAS020");
			}
			
			// The first flag is true only when MINMAXQTYTODELIVER is 1.
			ArrayList pnlLines = pdPackingNoteLine.loadAllForPackingAssistant(pn.getID(), (systemSettingMINMAXQTYTODELIVER == 1), true, true);	
			
			// response
			response = ProcessPackingAssistantCount.convertToXML(pnlLines,pn.getID(), pn.getStatus().getCode(), 
					getEmployeeLanguage(countType.getEmployeeID()));
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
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
						// Placeholder with no lines and note ID -1, in the session language, built
						// only when web service logging is on and no XML was produced.
						response = ProcessPackingAssistantCount.convertToXML(null,-1, null,session.getCurrentLanguage());
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}						
				}
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// After an exception this is the empty string or, with web service logging on, the
		// placeholder XML.
		return response;
	}

}
