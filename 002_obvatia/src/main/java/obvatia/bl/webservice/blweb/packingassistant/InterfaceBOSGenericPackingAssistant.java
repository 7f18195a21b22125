/*
 * Checks identifiers that arrive in packing-assistant web service requests against the database
 * and loads the matching domain objects for subclasses such as the container scan service. Each
 * validate method resolves an ID through HelperService.getIDByCode and treats a missing row
 * (ExhaustedResultSetException or an ID of zero or less) as an ABSWebServiceException with its own
 * PAS code. Any other failure becomes ABS999. The constructor first requires the current plant to
 * have the PACKINGASSISTANT module, so no subclass instance exists for plants without it.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the module check in the
 * constructor runs for each bean obtained.
 */
@Service
@Scope("prototype")
public class InterfaceBOSGenericPackingAssistant extends InterfaceBOSGenericWebSrv {
	protected IPDMobileDevice pdMobileDevice;
	protected IPDContainer pdContainer;
	protected IPDLanguage pdLanguage;
	
	/**
	 * Stays false when the module lookup throws, which makes the constructor reject the instance.
	 */
	protected boolean hasPACKINGASSISTANT = false;

	/**
	 * Reads the inherited session during construction, so the superclass must already have set it;
	 * the exception stops the bean from being created.
	 */
	public InterfaceBOSGenericPackingAssistant() throws ABSWebServiceException {
		try{
			hasPACKINGASSISTANT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PACKINGASSISTANT"); 
		}
		catch(Exception ex){
			// A lookup failure is only logged here, because the flag check that follows turns it
			// into ABS008 anyway.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieving module PACKINGASSISTANT");
		}
		
		if(!hasPACKINGASSISTANT){
			// The detail text carries the plant code and ID so the rejected plant can be
			// identified from the error.
			throw new ABSWebServiceException("ABS008", ErrorMessages.getInstance().getMessage("ABS008"), " code = " + session.getCurrentBusinessUnit().getPlant().getCode() + ", id = " + session.getCurrentBusinessUnit().getPlant().getID());
		}
	}
	
	/**
	 * Looks up by primary key, mapping MOBILEDEVICE_ID to itself, so the lookup only confirms that
	 * the row exists before the device info is loaded; an unknown ID gives PAS002.
	 */
	protected MobileDevice validateMobileDevice(long mobileDeviceID) throws ABSWebServiceException{
		MobileDevice mobileDevice = null;
		try{
			long id = -1;   
			
			try{
				id = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "MOBILEDEVICE_ID", mobileDeviceID);
			}catch(ExhaustedResultSetException erse){
				// No matching row is folded into -1 so that it reaches the same PAS002 branch as a
				// non-positive ID.
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS002");
			}
			
			mobileDevice = new MobileDevice(id);
			
			pdMobileDevice.loadInfo(mobileDevice);
		}
		catch(Exception ex){
			// ABSWebServiceException is always rethrown unchanged. Any other exception is
			// reported as ABS999, and logged unless levelLog is 2.
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return mobileDevice;
	}
	
	/**
	 * Same as the lookup by ID, but matches the CODE column and also loads details for devices
	 * that have a packing assistant workstation.
	 */
	protected MobileDevice validateMobileDeviceCode(String mobileDeviceCode) throws ABSWebServiceException{
		MobileDevice mobileDevice = null;
		try{
			long id = -1;   
			
			try{
				id = HelperService.getIDByCode("MOBILEDEVICE", "CODE", "MOBILEDEVICE_ID", mobileDeviceCode);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS002");
			}
			
			mobileDevice = new MobileDevice(id);
			
			pdMobileDevice.loadInfo(mobileDevice);
			
			// Details are loaded only when a workstation is linked; devices without one come back
			// with basic info only.
			if(mobileDevice.getPackingAssistantWorkstation() != null)
				pdMobileDevice.loadDetails(mobileDevice);
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return mobileDevice;
	}
	
	protected Employee validateEmployee(long employeeIDOrNumber, long plantID) throws ABSWebServiceException{
		// Defaults to matching on EMPLOYEE_ID rather than on the employee number.
		return validateEmployee(employeeIDOrNumber, plantID, true);
	}
	
	@Override
	protected Employee validateEmployee(long employeeIDOrNumber, long plantID, boolean checkID) throws ABSWebServiceException{
		Employee employee = null;
		try{
			long id = -1;   
			
			try{
				id = HelperService.getIDByCode("EMPLOYEE", checkID?"EMPLOYEE_ID":"EMPLOYEENUMBER", "EMPLOYEE_ID", employeeIDOrNumber);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS006");
			}
			
			// Passing -1 skips the plant check; the container scan service calls it this way.
			if(plantID != -1){
				
				try{
					id = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", checkID?"EMPLOYEE_ID":"EMPLOYEENUMBER", employeeIDOrNumber, "PLANT_ID", plantID);
				}catch(ExhaustedResultSetException erse){
					id = -1;
				}

				if (id<=0){
					throw new ABSWebServiceException("PAS007");
				}
			}
			
			// Only the ID is set on the returned employee; no info is loaded here.
			employee = new Employee(id);
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return employee;
	}
	
	/**
	 * Either returns true or throws PAS010 (or ABS999).
	 */
	protected boolean validatePlantDepartment(long plantDepartmentID) throws ABSWebServiceException{
		long id = -1;
		try{
			try{
				id = HelperService.getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANTDEPARTMENT_ID", plantDepartmentID);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS010");
			}
			
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		// This is only reached with id > 0; every exception above is rethrown.
		if(id > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Either returns true or throws PAS009 (or ABS999), in the same way as the department check.
	 */
	protected boolean validateRouteControl(long routeControlID) throws ABSWebServiceException{
		long id = -1;
		try{
			try{
				id = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTECONTROL_ID", routeControlID);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS009");
			}
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		if(id > 0)
			return true;
		
		return false;
	}
	
	protected long validatePackingNote(long packingNoteIDOrNumber) throws ABSWebServiceException{
		// Defaults to matching on PACKINGNOTE_ID.
		return validatePackingNote(packingNoteIDOrNumber, true);
	}
	
	/**
	 * checkID picks PACKINGNOTE_ID or NOTENUMBER as the match column; the result is always the
	 * PACKINGNOTE_ID, and a missing note gives PAS011.
	 */
	protected long validatePackingNote(long packingNoteIDOrNumber, boolean checkID) throws ABSWebServiceException{
		long id = -1;
		try{
			try{
				id = HelperService.getIDByCode("PACKINGNOTE", checkID?"PACKINGNOTE_ID":"NOTENUMBER", "PACKINGNOTE_ID", packingNoteIDOrNumber);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS011");
			}
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return id;
	}

	/**
	 * Resolves the container from its PRIMARYID string (PAS015 when missing), loads it, and
	 * rejects it with PAS016 when it is not active today.
	 */
	protected Container validateContainer(String containerIDCode) throws ABSWebServiceException {
		Container container = null;
		// Taken once, before the lookup, so both date comparisons use the same day.
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		
		try{
			long id = -1;
			
			try{
				id = HelperService.getIDByCode("CONTAINER", "PRIMARYID", "CONTAINER_ID", containerIDCode);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS015");
			}
			
			container = new Container(id);
			
			pdContainer.loadInfo(container);

			// If compareSQLDates orders dates like compareTo, the valid range is dateActive
			// inclusive to dateInactive exclusive. For example, with active on day 1 and inactive
			// on day 10, day 9 passes and day 10 fails.
			if(ABSUtil.compareSQLDates(container.getDateActive(), currentDate) > 0 || 
			   ABSUtil.compareSQLDates(currentDate, container.getDateInactive()) >= 0) {
				throw new ABSWebServiceException("PAS016");
			}
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return container;
	}
	
	@Override
	protected Plant validatePlant(String plantCode) throws ABSWebServiceException {
		long id = -1;
		Plant plant = null;
		
		try{
			try{
				id = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS001");
			}
			
			plant = new Plant(id);
			
			pdPlant.loadInfo(plant);
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return plant;
	}
	
	/**
	 * Falls back to the session's current language when the employee has none. Errors here are not
	 * mapped to PAS or ABS999 codes and propagate as thrown.
	 */
	protected Language getEmployeeLanguage(long employeeID) throws ABSWebServiceException, ServerArchipelException{
		Language lang = pdEmployee.getEmployeeLanguage(employeeID);
		lang = lang == null ? session.getCurrentLanguage() : lang;
		pdLanguage.loadInfo(lang);
		return lang;
	}
	
	/**
	 * Checks that the line exists (PAS021) and that it belongs to the given packing note (PAS022).
	 * For example, a line of note 5 passed with note 6 is rejected.
	 */
	protected PackingNoteLine validatePackingNoteLine(long packingNoteLineID, long packingNoteID) throws ABSWebServiceException{
		long id = -1;
		PackingNoteLine pnl = null;
		try{
			try{
				id = HelperService.getIDByCode("PACKINGNOTELINE", "PACKINGNOTELINE_ID", "PACKINGNOTELINE_ID", packingNoteLineID);
			}catch(ExhaustedResultSetException erse){
				id = -1;
			}

			if (id<=0){
				throw new ABSWebServiceException("PAS021");
			}
			
			pnl = new PackingNoteLine(id);
			
			// The line must be loaded before its packing note can be compared.
			pdPackingNoteLine.loadInfo(pnl);
			
			if(pnl.getPackingNote().getID() != packingNoteID)
				throw new ABSWebServiceException("PAS022");
		}
		catch(Exception ex){
			if((levelLog == 2) || (ex instanceof ABSWebServiceException)){
				if(ex instanceof ABSWebServiceException)
					throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
		}
		
		return pnl;
	}
}
