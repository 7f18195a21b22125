package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantContainerScan;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanrequest.PackingAssistantContainerScanRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantContainerScan extends InterfaceBOSGenericPackingAssistant {
	protected IPDPackingNoteContainer pdPackingNoteContainer;
	
	public InterfaceBOSPackingAssistantContainerScan() throws ABSWebServiceException {
		
	}
	
	/**
	 * This method will process the Packing Assistant Container Scan for a Packing Note.
	 * 
	 * <pre>
	 * 
	 * Processing Tasks:
	 * -- If a packing note is given, a packingnotecontainer is created for it.
	 * -- The System will return packingnotecontainer information to the mobile device.
	 * 	
	 *  ParameterCheckList:
	 *  -- MobileDevice ID must exist in the system
	 *  -- EmployeeID must exist in the system
	 *  -- Check if the container exists in the system (based on the primary id)
	 *  -- Check if the container is inactive
	 *  -- Container should not be already used for the packing note in scope
	 * </pre>
	 * 
	 * @param session - The current user session
	 * @param objType - The request XMLBeans object 
	 * @param header - The request header
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public String processPackingAssistantPackingNote(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {
		// Entry point for a container scan; every failure is turned into an ERROR response instead
		// of an exception.
		logger.debug(objType);
		
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		try{
			// Only update transactions are accepted because the scan may create a packing note
			// container.
			boolean updateMode = isUpdateMode(header, -1);
			if(!updateMode){
				//Only UPDATE is allowed!
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
			}
				
			PackingAssistantContainerScanRequest containerScanType = (PackingAssistantContainerScanRequest) objType;
			
			MobileDevice mobileDevice = validateMobileDevice(containerScanType.getMobileDeviceID());
			
			if(containerScanType.isSetPackingNoteID())
				validatePackingNote(containerScanType.getPackingNoteID());
			
			if(containerScanType.isSetEmployeeID())
				validateEmployee(containerScanType.getEmployeeID(), -1);
			
			Container container = validateContainer(containerScanType.getContainerIDCode());
			
			// When a packing note is given, a customer-owned container must pass the owner check
			// for that note.
			if(containerScanType.isSetPackingNoteID() && container.getOwnerCustomer() != null) {
				if(!pdContainer.checkOwnedCustomerForPackingAssistant(containerScanType.getPackingNoteID(), container.getOwnerCustomer().getID())) {
					throw new ABSWebServiceException("PAS017");
				}
			}
			
			if(containerScanType.isSetPackingNoteID() && container.getOwnerBusinessUnit() != null) {
				// A container owned by a business unit and not marked as used by other units must
				// match the processing business unit of the packing note.
				if(!container.isUsedByOtherBU()) {
					long buID = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "PROCESSBUSINESSUNIT_ID", containerScanType.getPackingNoteID());
					if(buID != container.getOwnerBusinessUnit().getID()) {
						throw new ABSWebServiceException("PAS018");
					}
				}	
			}
			
			// This runs even when no packing note ID is set, so the value passed then is whatever
			// the request returns for an unset field.
			boolean existsPackingNoteContainerForPN = pdPackingNoteContainer.existsPackingNoteContainerForPN(containerScanType.getPackingNoteID(), container.getID());
			if(existsPackingNoteContainerForPN) {
				throw new ABSWebServiceException("PAS019");
			}
			
			// The timestamp is only parsed here; the result is discarded, so a malformed value
			// fails the request.
			if(containerScanType.isSetScanTimestamp()) {
				getDateFromDateTimeStamp(containerScanType.getScanTimestamp());
			}
			
			if(mobileDevice.getPackingAssistantWorkstation() != null){
				pdWorkstation.loadInfo(mobileDevice.getPackingAssistantWorkstation());
				// Switches the session to the workstation's business unit before the container
				// record is created.
				session.setBusinessUnit(mobileDevice.getPackingAssistantWorkstation().getBusinessUnit());
			}
				
			// Without a packing note the container is only wrapped, never stored, and is returned
			// with id -1.
			PackingNoteContainer packingNoteContainer = new PackingNoteContainer(-1);
			packingNoteContainer.setContainer(container);
		
			if(containerScanType.isSetPackingNoteID()) {
				// The sequence number is read before create, so it is the next free number for
				// this note at the time of the scan.
				packingNoteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(containerScanType.getPackingNoteID()));
				packingNoteContainer.setPackingNoteID(containerScanType.getPackingNoteID());
				packingNoteContainer.setContainerType(container.getContainerType()); 

				pdPackingNoteContainer.create(packingNoteContainer);
				PackingNote pn = new PackingNote(containerScanType.getPackingNoteID());
				
				pdPackingNote.load(pn);
				// The weighing sequence field carries the packing note status code in the
				// response.
				packingNoteContainer.setWeighingSequencenr(pn.getStatus().getCode());
			}
			
			
			response = ProcessPackingAssistantContainerScan.convertToXML(packingNoteContainer);
			Transaction.commit();
		}
		catch(ABSWebServiceException wex){
			// Validation errors roll back any created record and report the error code and detail
			// in the response.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
			//Do not throw the exception further.
		}
		catch(Exception ex){
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
			//Do not throw the exception further.
		}
		finally {
			// When logging is on and no response was built, an empty response document is produced
			// so the log has content.
			if(createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantContainerScan.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			
			// Logging failures are only logged so that the response is still returned.
			try {
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		
		return response;
	}
}
