/*
 * Handles packing-assistant requests about packing notes from a mobile device: the request's
 * action field picks one of four branches, to open a scanned note, pick a listed note and lock it
 * to the device's workstation, take the next new note for a route and department, or release the
 * device's lock. Each branch except the release leaves one loaded PackingNote, which is then
 * filled with details and combined with the customer's screen instructions into the XML reply. The
 * whole call runs in one transaction that is committed on success and rolled back on any
 * exception. The outcome is always passed to the web-service log in the finally block.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNote;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUserInstructionPerScreen;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest.PackingAssistantPackingnoteRequest;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPackingNote extends InterfaceBOSGenericPackingAssistant {
	
	/**
	 * Read once per bean instance in initialize(); 0, also used when the setting cannot be read,
	 * makes action 1 reject a scanned note whose route differs from the requested one.
	 */
	int systemSettingPDAACCEPTOTHERROUTEDAY;
	
	IPDUserInstructionPerScreen pdUserInstructionPerScreen;
	
	public InterfaceBOSPackingAssistantPackingNote() throws ABSWebServiceException {
		super();
	}
		
	/**
	 * Runs after injection, so the inherited session is available; any failure, such as a null
	 * business unit, is only logged and the setting falls back to 0.
	 */
	@PostConstruct 
	   private void initialize () {
			try {
				systemSettingPDAACCEPTOTHERROUTEDAY = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
						"PDAACCEPTOTHERROUTEDAY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting PDAACCEPTOTHERROUTEDAY for plant "+(session.getCurrentBusinessUnit().getPlant()==null?"null":session.getCurrentBusinessUnit().getPlant().getCode()));
				systemSettingPDAACCEPTOTHERROUTEDAY = 0;
			}
	   }	

	/**
	 * Returns the XML reply, or "" when an exception occurs before conversion; the error code and
	 * text go only to setWebServiceLogAndMessageResponse.
	 */
	@AbsTransactional(doCommit = true)
	public String processPackingAssistantPackingNote(Session session, Object objType, ABSServiceHeader header)
			throws ServerArchipelException {

		logger.debug(objType);
		
		String response = "";
		boolean updateMode = false;
		PackingNote packingNoteReturn = null;
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;

		try {

			// Status IDs for packing-note status codes "10" and "20", which the variable names
			// call new and in progress; action 1 accepts only these two, and action 2 selects
			// notes in the first and moves them to the second.
			long statusPackingNoteNew = AppServer.getInstance().getStatusID("PN", "10",
					session.getLocale());
			long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN",
					"20", session.getLocale());

			updateMode = isUpdateMode(header, -1);
			if (!updateMode) {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " "
						+ "not allowed!");
			}
			//load xml object from OBJTYPE in object
			PackingAssistantPackingnoteRequest pnType = (PackingAssistantPackingnoteRequest) objType;
			
			// check if mobile device exists
			validateMobileDevice(pnType.getMobileDeviceID());

			// Accepted actions are 0 to 3; anything else fails with ABS005 before any data is
			// touched.
			if (pnType.getAction() < 0 || pnType.getAction() > 3) {
				throw new ABSWebServiceException("ABS005", null, " Action tag.");
			}

			// Route control and department are validated only when both IDs are supplied (neither
			// is -1) and the action is not 1; action 1 checks them against the scanned note
			// instead.
			if (!(pnType.getAction() == 1 || pnType.getRouteControlID() == -1 || pnType.getPlantDepartmentID() == -1)) {
				validateRouteControl(pnType.getRouteControlID());
				validatePlantDepartment(pnType.getPlantDepartmentID());
			}
						
			if (pnType.getAction() == 1) {
				if (!(pnType.isSetScannedNoteNumber())) {
					throw new ABSWebServiceException("ABS007", null, " ScannedNoteNumber tag.");
				}
				long scannedNoteNumberID = validatePackingNote(pnType.getScannedNoteNumber(), false);
				
				PackingNote scannedNoteNumber = new PackingNote(scannedNoteNumberID);
				pdPackingNote.load(scannedNoteNumber);

				// With both IDs supplied, the scanned note must have a route control, belong to
				// the requested department and, unless the setting is non-zero, be on the
				// requested route; with -1 for either ID these checks are skipped.
				if ((!(pnType.getRouteControlID() == -1 || pnType.getPlantDepartmentID() == -1))) {
					if (scannedNoteNumber.getRouteControl() == null) {
						throw new ABSWebServiceException("PAS040");
					}
					if (scannedNoteNumber.getPlantDepartment().getID() != pnType.getPlantDepartmentID()) {
						throw new ABSWebServiceException("PAS012");
					}
					if (systemSettingPDAACCEPTOTHERROUTEDAY == 0) {
						if (scannedNoteNumber.getRouteControl().getID() != pnType.getRouteControlID()) {
							throw new ABSWebServiceException("PAS014");
						}
					}

				}

				if (!(scannedNoteNumber.getStatus().getID() == statusPackingNoteNew || scannedNoteNumber.getStatus()
						.getID() == statusPackingNoteInProgress)) {
					throw new ABSWebServiceException("PAS013");
				}
				
				packingNoteReturn = scannedNoteNumber;
			} else if (pnType.getAction() == 0) { //the packing note has been selected
				if (!(pnType.isSetPackingNoteID())) {
					throw new ABSWebServiceException("ABS007", null, " PackingNoteID tag.");
				}
				
				//validate if packing note has not been locked meanwhile
				if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(pnType.getMobileDeviceID(), pnType.getPackingNoteID())) {
					throw new ABSWebServiceException("PAS008");
				}
				
				validatePackingNote(pnType.getPackingNoteID());
				packingNoteReturn = new PackingNote(pnType.getPackingNoteID());
				pdPackingNote.load(packingNoteReturn);
				lockPnWorkstation(pnType);
			} else if (pnType.getAction() == 2){ //assistant started
				// Action 2: for example, if the query returns notes A and B, A is loaded, its
				// STATUS_ID column is set to the in-progress ID and the route's packing status is
				// set to 3; an empty or null list fails with PAS011 and changes nothing.
				RouteControl rc = new RouteControl(pnType.getRouteControlID());
				PlantDepartment plantDep = new PlantDepartment(pnType.getPlantDepartmentID());
				pdRouteControl.load(rc);
				pdPlantDepartment.loadInfo(plantDep);
				// select first packing note to deliver
				ArrayList<PackingNote> pnList = pdPackingNote.getPackingNotesForPackingAssistant(rc,
						statusPackingNoteNew, pnType.getPlantDepartmentID());
				if (pnList != null && pnList.size() > 0) {
					packingNoteReturn = pnList.get(0);
				}
				if (packingNoteReturn == null) {
					throw new ABSWebServiceException("PAS011");
				}
				//load the note and mark it in progress
				pdPackingNote.load(packingNoteReturn);
				pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", Long.valueOf(packingNoteReturn.getID()).longValue(),Long.valueOf(statusPackingNoteInProgress));
				pdRouteControl.updateRouteControlPackingStatus(rc.getID(), 3);
			} else { //unlock activity
				//in case there is a record in case WPNL for the workstation, delete it
				pdPackingNote.unlockPackingNote(pnType.getMobileDeviceID());
			}
			
			HashMap hm = null;
			// Action 3 skips this block, so packingNoteReturn and hm stay null and convertToXML
			// receives nulls; every other action reaches here with a loaded note.
			if (pnType.getAction() != 3) { 
				// validate the employee if provided in the webservice call
				if (pnType.isSetEmployeeID()){
					validateEmployee(pnType.getEmployeeID(), -1);
				}
				pdPackingNote.fillPackingNotesForPackingAssistant(packingNoteReturn, session.getCurrentLanguage().getID(), pnType.getPlantDepartmentID());
				// Instructions are looked up through the note's distribution point, department and
				// customer for the "DeliveryNote" screen, so each of these links must be loaded by
				// the fill call above.
				hm = pdUserInstructionPerScreen.getInstructionsPerScreen(packingNoteReturn.getDistributionPoint().getDepartment().getCustomer().getID(),
						"DeliveryNote", false);
			}
			
			response = ProcessPackingAssistantPackingNote.convertToXML(packingNoteReturn, hm, session.getCurrentLanguage().getID());
			// If the commit fails, response already holds the XML, so that XML is returned even
			// though the log records ERROR.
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
			// Logging errors are caught here so they can neither hide the original error nor stop
			// the return.
			try {
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}

	/**
	 * Records that the device's workstation holds the request's packing note; the user stored on
	 * the lock is the request's employee when it is positive, otherwise the session user.
	 */
	private void lockPnWorkstation(PackingAssistantPackingnoteRequest pnType) throws ABSWebServiceException, ServerArchipelException, Exception{
		MobileDevice mobileDevice = validateMobileDevice(pnType.getMobileDeviceID());
		WorkStationPNLock workStationPNLock = new WorkStationPNLock();
		workStationPNLock.setWorkstation(new Workstation(mobileDevice.getPackingAssistantWorkstation().getID()));
		workStationPNLock.setPackingNote(new PackingNote(pnType.getPackingNoteID()));
		if (pnType.getEmployeeID() != null && pnType.getEmployeeID() > 0) {
			workStationPNLock.setSystemUserID(pnType.getEmployeeID());
		} else {
			workStationPNLock.setSystemUserID(session.getSysUserProfile().getID());
		}
		//store or create
		if (pdWorkStationPNLock.existsPackingNoteForWorkstation(pnType.getMobileDeviceID())){
			pdWorkStationPNLock.store(workStationPNLock, workStationPNLock.getSystemUserID());
		}
		else {
			pdWorkStationPNLock.create(workStationPNLock, workStationPNLock.getSystemUserID());
		}
	}		
}
