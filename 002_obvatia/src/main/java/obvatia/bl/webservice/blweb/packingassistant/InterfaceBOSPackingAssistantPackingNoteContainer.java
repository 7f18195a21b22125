/*
 * Answers a packing-assistant lookup that maps a scanned container code to its packing note,
 * allowed only for retrieve transactions. The device, the optional employee and the container are
 * validated in turn. The container must be at the stay whose ID is looked up from (2, 20), and it
 * must have a packing note. That note is converted to XML. Errors roll back and are logged. When
 * logging is on, a reply built from null is substituted for an empty one.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteContainer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnotecontainerrequest.PackingAssistantPackingNoteContainerRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPackingNoteContainer extends InterfaceBOSGenericPackingAssistant {
		
	protected IPDPackingNoteContainer pdPackingNoteContainer;
	
	public InterfaceBOSPackingAssistantPackingNoteContainer() throws ABSWebServiceException {
		super();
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
		// Resolved before the try, so a failure here leaves the method as an exception instead of
		// becoming an ERROR reply and log entry.
		long stayOutscanAtCustomer = AppServer.getInstance().getStayID(2, 20, session.getLocale());
		
		try {
			retrieveMode = isRetrieveMode(header, -1);
		
			if (!retrieveMode){
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
			
			//load xml object from OBJTYPE in object
			PackingAssistantPackingNoteContainerRequest containerType = (PackingAssistantPackingNoteContainerRequest) objType;
			//check if mobile device exists
			validateMobileDevice(containerType.getMobileDeviceID());
	
			if (containerType.isSetEmployeeID()){
				validateEmployee(containerType.getEmployeeID(), -1);
			}
			//	CHECK IF CONTAINER EXISTS
			Container container = validateContainer(containerType.getContainerIDCode());
			// Only a container whose stay ID equals stayOutscanAtCustomer is accepted; any other
			// stay fails with PAS038 before the packing-note lookup.
			if (container.getStay().getID() !=  stayOutscanAtCustomer) {
				throw new ABSWebServiceException("PAS038");
			}
			PackingNote pn = pdPackingNoteContainer.getPackingNoteForPackingAssistantContainer(containerType.getContainerIDCode());
			if (pn == null) {
				throw new ABSWebServiceException("PAS020");
			}
			response = ProcessPackingAssistantPackingNoteContainer.convertToXML(pn);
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
			// When web-service logging is on and no reply was produced, as after any error, an XML
			// reply built from null replaces the empty string so the log and the caller get a
			// document; a conversion failure is only logged and leaves "".
			if (createWebServiceLog&&(response==null||response.equals("")))
				try{
					response = ProcessPackingAssistantPackingNoteContainer.convertToXML(null);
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
