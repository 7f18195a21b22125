/*
 * Returns the lines of one packing note to a packing-assistant device as XML, allowed only for
 * retrieve transactions. A plant setting read once per bean instance decides whether the line
 * query uses its min/max delivery-quantity option. The request's device, note and optional
 * employee are validated. The note must have the status for code "10" or "20". Its lines and
 * status code then go to the XML converter, with the same rollback, logging and empty-reply
 * handling as the other packing-assistant services.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelinerequest.PackingAssistantPackingnoteLineRequest;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPackingNoteLine extends InterfaceBOSGenericPackingAssistant {
	
	/**
	 * Only the value 1 turns on the first flag of loadAllForPackingAssistant; 0 (also the fallback
	 * when the setting cannot be read) and any other value leave it off.
	 */
	int systemSettingMINMAXQTYTODELIVER;
	
	public InterfaceBOSPackingAssistantPackingNoteLine() throws ABSWebServiceException {
		super();
	}

	@PostConstruct 
	   private void initialize () {
			try {
				systemSettingMINMAXQTYTODELIVER = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
						"MINMAXQTYTODELIVER");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting MINMAXQTYTODELIVER for plant "+(session.getCurrentBusinessUnit().getPlant()==null?"null":session.getCurrentBusinessUnit().getPlant().getCode()));
				systemSettingMINMAXQTYTODELIVER = 0;
			}
	   }	
	
	@AbsTransactional(doCommit = true)
	public String processPackingAssistantPackingNote(Session session, Object objType, ABSServiceHeader header)
			throws ServerArchipelException {

		logger.debug(objType);
		
		String response = "";
		boolean retrieveMode = false;
		String errorCode = null;
		String returnCode = "OK";
		String errorMessage = null;
		String errorMessageDetailed = null;
		// Computed before the try, so if the status lookup fails the exception leaves the method
		// without a rollback or a log entry from this method.
		long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
		long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());

		try {
			retrieveMode = isRetrieveMode(header, -1);
		
			if (!retrieveMode){
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
				
			//load xml object from OBJTYPE in object
			PackingAssistantPackingnoteLineRequest pnLineType = (PackingAssistantPackingnoteLineRequest) objType;
			//check if mobile device exists
			validateMobileDevice(pnLineType.getMobileDeviceID());
			validatePackingNote(pnLineType.getPackingNoteID());
			if (pnLineType.isSetEmployeeID()){
				validateEmployee(pnLineType.getEmployeeID(), -1);
			}
			PackingNote pn = new PackingNote(pnLineType.getPackingNoteID());
			pdPackingNote.load(pn);
			//check if packing note status is new or in progress
			if (!((pn.getStatus().getID()==statusPackingNoteNew) || (pn.getStatus().getID()==statusPackingNoteInProgress))){
				throw new ABSWebServiceException("PAS020");
			}
			//load pn lines
			ArrayList pnlLines = pdPackingNoteLine.loadAllForPackingAssistant(pn.getID(), (systemSettingMINMAXQTYTODELIVER==1), false, false);
			response = ProcessPackingAssistantPackingNoteLine.convertToXML(pnlLines, pnLineType.getPackingNoteID(), pn.getStatus().getCode(), session.getCurrentLanguage());
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();

			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}finally{
			// On error, or whenever the reply is empty and logging is on, an empty XML reply is
			// built with note ID -1 and no status so the log records a document rather than "".
			if (createWebServiceLog&&(response==null||response.equals("")))
				try{
					response = ProcessPackingAssistantPackingNoteLine.convertToXML(null, -1, null, session.getCurrentLanguage());
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			try {
			setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}		
}
