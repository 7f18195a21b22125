/*
 * Completes a packing note for a packing assistant device. It accepts only update transactions and
 * validates the device, the note and an optional employee. It then runs delivery processing on the
 * note and replies with the note ID and status code as XML. Rule violations throw
 * ABSWebServiceException, whose code and extra message become the reply's error fields. Any other
 * exception is logged and reported under the code "Error". Each outcome is committed or rolled
 * back before the finally block writes the web service log and response.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantProcess;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantprocessrequest.PackingAssistantProcessRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSPackingAssistantProcess extends InterfaceBOSGenericPackingAssistant {
	public InterfaceBOSPackingAssistantProcess() throws ABSWebServiceException {
		super();
	}
	
	/**
	 * Failures inside the try block are not rethrown; they end up in errorCode,
	 * errorMessageDetailed and returnCode.
	 */
	@AbsTransactional(doCommit = true)
	public String processPackingAssistantProcess(
			Session session,
			Object objType,
			ABSServiceHeader header) throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		try {
			long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
			long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
			boolean updateMode = isUpdateMode(header, -1L);
			if (!updateMode)
				throw new ABSWebServiceException(
						"ABS006",
						"Transaction "
								+ header.getTransactionType()
								+ " "
								+ "not allowed!");
			
			PackingAssistantProcessRequest processType = (PackingAssistantProcessRequest) objType;
			MobileDevice mobileDevice = validateMobileDevice(processType.getMobileDeviceID());
			validatePackingNote(processType.getPackingNoteID());
			Employee emp = null;
			if (processType.isSetEmployeeID())
				emp = validateEmployee(processType.getEmployeeID().longValue(), -1L);
			PackingNote pn = new PackingNote(processType.getPackingNoteID());
			pdPackingNote.load(pn);
			// The note must currently have one of the two statuses looked up above; otherwise
			// PAS020.
			if (pn.getStatus().getID() != statusPackingNoteNew && pn.getStatus().getID() != statusPackingNoteInProgress)
				throw new ABSWebServiceException("PAS020");
			if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(processType.getMobileDeviceID(), processType.getPackingNoteID()))
				throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");
			
			// An empty note is flagged with PASW003 without throwing, so processing is skipped.
			// The reload and status check below still run and may replace these codes.
			if (pdPackingNoteLine.isPackingNoteEmpty(pn.getID())) {
				errorCode = "PASW003";
				returnCode = "ERROR";
			}
			else
				deliveryService.processDeliveryNote(null, pn, session.getCurrentBusinessUnit().getPlant(), false, true);
			// Reloaded so the status check and the employee store below work on the note as
			// processDeliveryNote left it, not on the copy loaded earlier.
			pdPackingNote.load(pn);
			if (emp != null) {
				pn.setEmployee(emp);
				pdPackingNote.store(pn);
			}
			// After processing, the note must have the "PN" status "30"; otherwise PAS039 rolls
			// back everything, including the employee stored just above.
			if (pn.getStatus().getID() != AppServer.getInstance().getStatusID("PN", "30", session.getLocale()))
				throw new ABSWebServiceException("PAS039");
			
			// The lock is released only for the "Update" transaction type. The check uses the
			// device ID, while the removal uses the device's packing assistant workstation ID.
			if (header.getTransactionType().equals("Update") && pdWorkStationPNLock.existsPackingNoteForWorkstation(mobileDevice.getID()))
				pdWorkStationPNLock.remove(mobileDevice.getPackingAssistantWorkstation().getID());
			response = ProcessPackingAssistantProcess.convertToXML(pn.getID(), pn.getStatus().getCode());
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			// After any failure the response is still empty here, so with logging enabled a reply
			// built with ID -1 and a null status replaces it.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantProcess.convertToXML(-1L, null);
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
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
