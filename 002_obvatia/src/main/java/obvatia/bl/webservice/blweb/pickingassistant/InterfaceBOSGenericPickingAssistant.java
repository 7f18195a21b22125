package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.scan.IPDOutOfStockHistory;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Base class to access Picking Assistant.
 * <br/><br/>
 *         ERROR RANGE = PIAS000..PIASXXX 
 **/
@Service
@Scope("prototype")
public class InterfaceBOSGenericPickingAssistant extends InterfaceBOSGenericWebSrv{

	/** DataProcessor for Mobile Device */
	protected IPDMobileDevice pdMobileDevice;
	/** DataProcessor for Stock Room Location */
	protected IPDStockRoomLocation pdStockRoomLocation;
	/** DataProcessor for Pick List */
	protected IPDPickList pdPickList;
	/** DataProcessor for Stock Reservation Per Grade */
	protected IPDStockReservationPerGrade pdStockReservationPerGrade;
	/** DataProcessor for Stock Definition Per Item */
	protected IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	/** DataProcessor for Stock Transaction */
	protected IPDStockTransaction pdStockTransaction;
	/** DataProcessor for Unique Item Fixed Info */
	protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	/** DataProcessor for Stock Quantity */
	protected IPDStockQuantity pdStockQuantity;
	/** DataProcessor for Scan */
	protected IPDScan pdScan;
	/** DataProcessor for Ragged Item */
	protected IPDRaggedItem pdRaggedItem;
	/** DataProcessor for Receive In Stock History */
	protected IPDReceiveInStockHistory pdReceiveInStockHistory;
	/** DataProcessor for Out Of Stock History */
	protected IPDOutOfStockHistory pdOutOfStockHistory;
	
	//Module Check.
	protected boolean hasPICKINGASSISTANT = false;
	
	
	//PDA Settings values
	protected String correctionReasonCode = null;
	protected String moveStockReasonCode = null;
	protected String ragFromStockReasonCode = null;
	protected String ragReasonCode = null;
	protected boolean recordPassiveTruckStock = false;
	protected int pdaPickWithDifferences = 0;
	
	/**
	 * Checks that the plant of the current business unit has the PICKINGASSISTANT module.
	 * @throws ABSWebServiceException
	 */
	public InterfaceBOSGenericPickingAssistant() throws ABSWebServiceException{
		super();
		try{
			// Any failure while looking up the module leaves hasPICKINGASSISTANT false, so
			// construction then fails with ABS008, the same as when the module is absent.
			hasPICKINGASSISTANT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"PICKINGASSISTANT");
		}
		catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "Error retrieving module PICKINGASSISTANT");
		}
		// Every subclass instance needs the module. The constructor throws before any method can
		// run on a plant without it.
		if(!hasPICKINGASSISTANT){
			throw new ABSWebServiceException("ABS008", ErrorMessages.getInstance().getMessage("ABS008"), " code = " + session.getCurrentBusinessUnit().getPlant().getCode() + ", id = " + session.getCurrentBusinessUnit().getPlant().getID());
		}
		
	}
	
	
	/**
	 * Validates if the provided MobileDevice ID is valid. 
	 * @param mobileDeviceID
	 * @return MobileDevice A fully loaded Mobile Device object.
	 * @throws ABSWebServiceException
	 */
	protected MobileDevice validateMobileDevice(long mobileDeviceID) throws ABSWebServiceException{
		MobileDevice md = null;
		
		try{
			long id = -1;
			try{
				// The id is looked up against its own column. This only confirms that the row
				// exists and returns its id; a missing row gives -1.
				id = HelperService.getIDByCode("MOBILEDEVICE","MOBILEDEVICE_ID","MOBILEDEVICE_ID",Long.valueOf(mobileDeviceID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//Retrieve it and continue...
				md = new MobileDevice(id);
				// Only loadInfo is called here. Unlike validateMobileDeviceCode, details are never
				// loaded.
				pdMobileDevice.loadInfo(md);
			}
			else{
				//No results so it is a wrong MobileDeviceID
				throw new ABSWebServiceException("PIAS002");
			}
			
		}
		catch(Exception ex){
			// ABSWebServiceException instances are rethrown unchanged, so the PIAS error codes
			// reach the caller. Other exceptions are turned into ABS999, and logged unless levelLog
			// is 2.
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return md;
	}
	
	/**
	 * Validates if the provided MobileDeviceCode is valid. 
	 * @param mobileDeviceCode
	 * @return MobileDevice A fully loaded Mobile Device object.
	 * @throws ABSWebServiceException
	 */
	protected MobileDevice validateMobileDeviceCode(String mobileDeviceCode) throws ABSWebServiceException{
		MobileDevice md = null;
		
		try{
			long id = -1;
			try{
				// The lookup is by code rather than by id. The result is only accepted when the id
				// is positive.
				id = HelperService.getIDByCode("MOBILEDEVICE","CODE","MOBILEDEVICE_ID",mobileDeviceCode);
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//Retrieve it and continue...
				md = new MobileDevice(id);
				pdMobileDevice.loadInfo(md);
				// Details are loaded only for devices that have a packing assistant workstation.
				if(md.getPackingAssistantWorkstation() != null){
					pdMobileDevice.loadDetails(md);
				}
			}
			else{
				//No results so it is a wrong MobileDeviceCode
				throw new ABSWebServiceException("PIAS002");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return md;
	}
	
	/**
	 * Validates if the provided plantCode is valid.
	 * @param plantCode
	 * @return Plant A fully loaded Plant object.
	 * @throws ABSWebServiceException
	 */
	@Override
	protected Plant validatePlant(String plantCode) throws ABSWebServiceException{
		long id = -1;
		Plant p = null;
		
		try{
			try{
				// Lookup by plant code. An unknown code gives PIAS001, not the base class error.
				id = HelperService.getIDByCode("PLANT","CODE","PLANT_ID",plantCode);
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//Retrieve it and continue...
				p = new Plant(id);
				pdPlant.loadInfo(p);
			}
			else{
				//No results so it is a wrong Plantcode
				throw new ABSWebServiceException("PIAS001");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return p;
	}
	
	/**
	 * Validates if the provided MobileDeviceID is valid
	 * @param mobileDeviceID
	 * @return MobileDevice A fully loaded MobileDevice object.
	 * @throws ABSWebServiceException
	 */
	protected MobileDevice validateMobileDeviceID(long mobileDeviceID) throws ABSWebServiceException{
		long id = -1;
		MobileDevice md = null;
		
		try{
			try{
				id = HelperService.getIDByCode("MOBILEDEVICE","MOBILEDEVICE_ID","MOBILEDEVICE_ID",Long.valueOf(mobileDeviceID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//Retrieve it and continue...
				md = new MobileDevice(id);
				pdMobileDevice.loadInfo(md);
			}
			else{
				//No results so it is a wrong MobileDeviceID.
				throw new ABSWebServiceException("PIAS002");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return md;
	}
	
	/**
	 * Validates if the provided StockRoomID is correct
	 * @param stockRoomID
	 * @return boolean True or false depending on success.
	 * @throws ABSWebServiceException
	 */
	protected boolean validateStockRoomID(long stockRoomID) throws ABSWebServiceException{
		long id = -1;
		
		try{
			try{
				// Only existence is checked. For a real row the method returns true; for a missing
				// one it throws PIAS008.
				id = HelperService.getIDByCode("STOCKROOM","STOCKROOM_ID","STOCKROOM_ID",Long.valueOf(stockRoomID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//No object will be returned...
			}
			else{
				//No results so it is a wrong StockRoomID.
				throw new ABSWebServiceException("PIAS008");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
	}
	
	/**
	 * Validates if the provided areacode matches the provided stockroomid.
	 * @param stockRoomID
	 * @param areaCode
	 * @return boolean True or false depending on success.
	 * @throws ABSWebServiceException
	 */
	protected boolean validateAreaCodeForStockRoomID(long stockRoomID, String areaCode) throws ABSWebServiceException{
		boolean isValid = false;
		
		try{
			try{
				// An empty result is treated the same as false and gives PIAS009.
				isValid = pdStockRoomLocation.isAreaCodeForStockRoomID(stockRoomID, areaCode);
			}
			catch(ExhaustedResultSetException erse){
				isValid = false;
			}
			//Did we find anything?
			if(isValid){
				//All is OK
				//No object will be returned...
			}
			else{
				//No results so it is a wrong area code for this StockRoomID.
				throw new ABSWebServiceException("PIAS009");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return isValid;
		
	}

	/**
	 * Validates if the provided PickListID is valid
	 * @param pickListID
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validatePickListID(long pickListID) throws ABSWebServiceException{
		long id = -1;
		
		try{
			try{
				// Same existence check as above, with the PickListID error PIAS011.
				id = HelperService.getIDByCode("PICKLIST","PICKLIST_ID","PICKLIST_ID",Long.valueOf(pickListID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//No objects will be returned...
			}
			else{
				//No results so it is a wrong PickListID.
				throw new ABSWebServiceException("PIAS011");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	/**
	 * Validates if the provided PickingSequenceID is valid
	 * @param pickingSequenceID
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validatePickingSequenceID(long pickingSequenceID) throws ABSWebServiceException{
		long id = -1;
		
		try{
			try{
				// Same existence check, with the PickingSequenceID error PIAS016.
				id = HelperService.getIDByCode("PICKLISTPICKINGSEQUENCE","PICKLISTPICKINGSEQUENCE_ID","PICKLISTPICKINGSEQUENCE_ID",Long.valueOf(pickingSequenceID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//No objects will be returned...
			}
			else{
				//No results so it is a wrong PickingSequenceID.
				throw new ABSWebServiceException("PIAS016");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	/**
	 * Validates if the provided StockRoomLocationID is valid
	 * @param stockRoomLocationID
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validateStockroomLocationID(long stockRoomLocationID) throws ABSWebServiceException{
		long id = -1;
		
		try{
			try{
				// Same existence check, with the StockRoomLocationID error PIAS013.
				id = HelperService.getIDByCode("STOCKROOMLOCATION","STOCKROOMLOCATION_ID","STOCKROOMLOCATION_ID",Long.valueOf(stockRoomLocationID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//No objects will be returned...
			}
			else{
				//No results so it is a wrong StockRoomLocationID.
				throw new ABSWebServiceException("PIAS013");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	/**
	 * Check if the specified pickingsequenceid is associated with the given picklistid.
	 * @param pickingSequenceId
	 * @param pickListId
	 * @return boolean True if related. Error if none found
	 * @throws ABSWebServiceException
	 */
	protected boolean isPickingSequenceRelatedToPickListId(long pickingSequenceId, long pickListId) throws ABSWebServiceException{
		boolean isValid = false;
		
		try{
			try{
				// A false result or an empty result both give PIAS017.
				isValid = pdPickList.isPickingSequenceRelatedToPickListId(pickingSequenceId, pickListId);
			}
			catch(ExhaustedResultSetException erse){
				isValid = false;
			}
			//Did we find anything?
			if(isValid){
				//All is OK
				//No object will be returned...
			}
			else{
				//No results so it is a wrong combination of parameters.
				throw new ABSWebServiceException("PIAS017");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return isValid;
		
	}

	/**
	 * Check if a stock reservation per grade is valid.
	 * @param stockReservationPerGradeID
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validateStockReservationPerGradeID(long stockReservationPerGradeID)
			throws ABSWebServiceException {
		long id = -1;
		
		try{
			try{
				// Same existence check, with the StockReservationPerGradeID error PIAS055.
				id = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE","STOCKRESERVATIONPERGRADE_ID","STOCKRESERVATIONPERGRADE_ID",Long.valueOf(stockReservationPerGradeID));
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			//Did we find anything?
			if(id > 0){
				//All is OK
				//No objects will be returned...
			}
			else{
				//No results so it is a wrong StockReservationPerGradeID.
				throw new ABSWebServiceException("PIAS055");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	/**
	 * Check if a reason code is valid.
	 * @param reasonCode
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validateReasonCode(String reasonCode)
			throws ABSWebServiceException {
		long id = -1;
		
		try{
			try{
				// Unlike the other validators, this method never throws for an unknown code. It
				// returns false and leaves the choice of error to the caller.
				id = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",reasonCode);
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	
	/**
	 * Check if a rag reason code is valid.
	 * @param ragReasonCode
	 * @return boolean True or false
	 * @throws ABSWebServiceException
	 */
	protected boolean validateRagReasonCode(String ragReasonCode)
			throws ABSWebServiceException {
		long id = -1;
		
		try{
			try{
				// Rag reasons are looked up in their own table, separate from the normal reason
				// codes, and an unknown code returns false.
				id = HelperService.getIDByCode("RAGREASON","CODE","RAGREASON_ID",ragReasonCode);
			}
			catch(ExhaustedResultSetException erse){
				id = -1;
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		if(id > 0) return true;
		return false;
		
		
	}
	
	/**
	 * Validates if the provided areacode matches the provided stockroomid and is linked to the specified stockroom location.
	 * @param stockRoomID
	 * @param areaCode
	 * @param stockRoomLocationUniqueID
	 * @return boolean True or false depending on success.
	 * @throws ABSWebServiceException
	 */
	protected boolean validateAreaCodeForStockroomLocationID(long stockRoomID, String areaCode, String stockRoomLocationUniqueID) throws ABSWebServiceException{
		boolean isValid = false;
		
		try{
			try{
				// The area code, stock room and location unique id must all match together.
				// Otherwise PIAS027 is thrown.
				isValid = pdStockRoomLocation.isAreaCodeForStockRoomIDAndLocationUniqueID(stockRoomID, areaCode, stockRoomLocationUniqueID);
			}
			catch(ExhaustedResultSetException erse){
				isValid = false;
			}
			//Did we find anything?
			if(isValid){
				//All is OK
				//No object will be returned...
			}
			else{
				//No results so it is a wrong combination of StockRoomID, area code and location.
				throw new ABSWebServiceException("PIAS027");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
		return isValid;
		
	}
	
	/**
	 * Validates if the provided StockReservationPerGradeID is valid on a specific stockroomlocation.
	 * @param stockroomLocationID
	 * @param stockReservationPerGradeID
	 * @throws ABSWebServiceException
	 */
	protected void validateStockReservationPerGradeIDOnStockroomLocationID(long stockroomLocationID, long stockReservationPerGradeID) throws ABSWebServiceException{
		boolean isValid = false;
		
		try{
			try{
				// This method returns nothing. It either completes or throws PIAS029.
				isValid = pdStockRoomLocation.isStockReservationPerGradeValidForLocation(stockroomLocationID, stockReservationPerGradeID);
			}
			catch(ExhaustedResultSetException erse){
				isValid = false;
			}
			//Did we find anything?
			if(isValid){
				//All is OK
				//No object will be returned...
			}
			else{
				//No results so the StockReservationPerGradeID is not valid for this StockRoomLocationID.
				throw new ABSWebServiceException("PIAS029");
			}
			
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
		
	}
	
	
	
	/**
	 * Retrieve the System Setting values that we are using in here.
	 * @throws ABSWebServiceException
	 */
	protected void retrieveSystemSettingList() throws ABSWebServiceException{
		
		try{
			
			//correctionReasonCode
			try{
				// Each setting is read for the plant of the current business unit. A read failure
				// and an invalid value get different error codes, for example PIAS044 versus
				// PIAS049.
				correctionReasonCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDACORRECTIONREASONCODE");
			}
			catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				throw new ABSWebServiceException("PIAS044");
			}
			// A null or empty setting is rejected before validateReasonCode is called, so no
			// lookup is made with an empty code.
			if(correctionReasonCode == null || correctionReasonCode.equals("") || !validateReasonCode(correctionReasonCode)){
				throw new ABSWebServiceException("PIAS049");
			}
			
			//moveStockReasonCode
			try{
				moveStockReasonCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDAMOVESTOCKREASONCODE");
			}
			catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				throw new ABSWebServiceException("PIAS045");
			}
			if(moveStockReasonCode == null || moveStockReasonCode.equals("") || !validateReasonCode(moveStockReasonCode)){
				throw new ABSWebServiceException("PIAS050");
			}
			
			//ragFromStockReasonCode
			try{
				ragFromStockReasonCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDARAGFROMSTOCKREASONCODE");
			}
			catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				throw new ABSWebServiceException("PIAS046");
			}
			if(ragFromStockReasonCode == null || ragFromStockReasonCode.equals("") || !validateReasonCode(ragFromStockReasonCode)){
				throw new ABSWebServiceException("PIAS051");
			}
			
			//ragReasonCode
			try{
				ragReasonCode = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDARAGREASONCODE");
			}
			catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				throw new ABSWebServiceException("PIAS047");
			}
			// This setting is checked against rag reasons, not against the normal reason codes.
			if(ragReasonCode == null || ragReasonCode.equals("") || !validateRagReasonCode(ragReasonCode)){
				throw new ABSWebServiceException("PIAS052");
			}
			
			//recordPassiveTruckStock
			try{
				// The boolean and int settings get no value check. Only a read failure is turned
				// into an error.
				recordPassiveTruckStock = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDPASSIVETRUCKSTOCK");
			}
			catch(Exception e){
				ExceptionHandlerServer.handle(e);
				throw new ABSWebServiceException("PIAS048");
			}
			
			//pdaPickWithDifferences
			try{
				
				// A read failure leaves the earlier value in place, 0 by default, and throws
				// PIAS079.
				pdaPickWithDifferences = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDAPICKWITHDIFFERENCES");
				
			}
			catch(Exception e){
				ExceptionHandlerServer.handle(e);
				throw new ABSWebServiceException("PIAS079");
			}

		}
		
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
	}
	
	/**
	 * Do the actual move of the unique items to the new location
	 * @param uniqueItemList
	 * @param stockRoomLocationID
	 * @param stockReservationPerGradeID
	 * @param reasonCodeID
	 * @throws ABSWebServiceException
	 */
	protected void moveUniqueItems(ArrayList uniqueItemList, long stockRoomLocationID, long stockReservationPerGradeID, long reasonCodeID) throws ABSWebServiceException{
		
		try{
			
			// One clock reading is taken for the whole batch, so every transaction written in this
			// call gets the same date, even when the loop runs past midnight.
			long now = System.currentTimeMillis();
			Timestamp nowNeg = new Timestamp(System.currentTimeMillis());
			// The increase is stamped one second after the decrease, so it sorts after the
			// decrease for the same item. For example, a decrease at 10:15:00.000 gets an increase
			// at 10:15:01.000.
			Timestamp nowPos = ABSUtil.getDateTimePlusMillis(nowNeg, 1000);
						
			// These transaction type ids are used exactly as given. Only they select the stock
			// transaction type logged for a move in this method.
			long moveStockTransID = 93L;
			long moveNewItemTransID = 415L;
			long moveUsedItemTransID = 416L;
			
			// The list must hold Long values of unique item ids. Any other element type makes the
			// cast fail, and that failure reaches the outer catch. Items processed before the
			// failing one are not rolled back here. An empty list writes nothing.
			Iterator it = uniqueItemList.iterator();
			while(it.hasNext()){
				long uniqueItemID = ((Long)it.next()).longValue();
				//Load UniqueItem to later store...
				UniqueItem ui = new UniqueItemNonPool(uniqueItemID);
				//Load the unique item	
				pdUniqueItem.load(ui);
				//Decrease the stock at the old location
				StockQuantity sq = pdStockRoom.decreaseUniqueStock(ui.getID(), false);
				//incl QualityGrade info
				if(ui.getUniqueItemFixedInfo().getQualityGrade()!=null){
					// The grade is loaded before the transaction type is chosen, because
					// isNewGarment and getStockValuationMethod are read from it below.
					pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());
				}

				//If we have a stockroomlocation from where we are moving then we need to check which locationtype
				//the old stockroomlocation had. If its a product to product move we need to log with the transaction type 
				//for that. 
				long locTypeID = -1L;
				// Without a current location the type stays -1, so the plain move type is used.
				if(ui.getUniqueItemFixedInfo().getStockRoomLocation() != null){
					locTypeID = pdStockRoomLocation.getLocationTypeFromStockRoomLocation(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
				}
				long transTypeID = moveStockTransID;
				// A different type is chosen only when the old location has location type 8. In
				// that case the item's grade decides between the new-item and used-item move
				// types. This path reads the grade without a null check, so it assumes a graded
				// item.
				if(ui.getUniqueItemFixedInfo().getStockRoomLocation() != null && locTypeID == 8L){
					if(ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()){
						transTypeID = moveNewItemTransID;
					}
					else{
						transTypeID = moveUsedItemTransID;
					}
				}
				
				//StockTransaction to decrease.
				if(sq != null){
					long stockTransactionID = 0;
					stockTransactionID = stockRoomService.createOrStoreStockTransaction(sq.getStockReservationPerGrade().getID(), reasonCodeID, 
							-1L, true, transTypeID, false, new Date(now), nowNeg, ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), stockRoomLocationID, 
							0, 0L, null, ui.getUniqueItemFixedInfo().getQualityGrade().getStockValuationMethod(), 0.0, 
							ui.getID(), -1L, "");
					
					// The id returned by createOrStoreStockTransaction is passed on together with
					// the chosen type and reservation.
					pdStockTransaction.updateStockTransaction(stockTransactionID, transTypeID, sq.getStockReservationPerGrade().getID());
					
				}
							
			
				//Change the Unique Item information 
				//Store the new stockroom location
				UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
				//Load
				pdUniqueItemFixedInfo.loadInfo(uif);
				//Store
				StockRoomLocation oldStockRoomLocation = uif.getStockRoomLocation();
				uif.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
				pdUniqueItemFixedInfo.store(uif);

				//Increase Stock in new location
				//location and stockReservationPerGrade are a unique combination
				StockQuantity sqNew = new StockQuantity();
				sqNew.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
				sqNew.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
				
				try{
					pdStockQuantity.loadInfo(sqNew, false);
					// Items without modifications count in QtyUnique. Items with any modification
					// count in QtyUniqueWithModifications. Exactly one of the two counters goes up
					// by one per item.
					if(ui.getAllUniqueItemModifications() == null || ui.getAllUniqueItemModifications().size() == 0){
						sqNew.setQtyUnique(sqNew.getQtyUnique() + 1);
					}
					else{ 
						//If we have modifications on this unique item.
						sqNew.setQtyUniqueWithModifications(sqNew.getQtyUniqueWithModifications() + 1);
					}
					pdStockQuantity.store(sqNew, false);
				}
				catch(Exception eNotExists){
					//if we don't have this stockquantity yet create a new one
					if(ui.getAllUniqueItemModifications() == null || ui.getAllUniqueItemModifications().size() == 0){
						sqNew.setQtyUnique(1);
					}
					else{ 
						//If we have modifications on this unique item.
						sqNew.setQtyUniqueWithModifications(1);
					}
					pdStockQuantity.create(sqNew);
				}
				
				//StockTransaction to increase.
				long stockTransactionID = 0;
				// The increase uses quantity 1 against the target reservation per grade and the
				// later timestamp nowPos. It is written after the target quantity has been updated
				// or created.
				stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, 
						1L, true, transTypeID, false, new Date(now), nowPos, oldStockRoomLocation != null ? oldStockRoomLocation.getID() : stockRoomLocationID, stockRoomLocationID, 
						0, 0L, null, 0, 0.0, 
						ui.getID(), -1L, "");
				
				pdStockTransaction.updateStockTransaction(stockTransactionID, transTypeID, stockReservationPerGradeID);
				
				
				
				//Log the UniqueItem change.
				Scan s = ui.makeScan(session.toUserSession(),moveStockTransID);
				s.setReasonCode(new ReasonCode(reasonCodeID));
				//Set customerlink to null to be able to filter on not related scans
			    s.setCustomerLink(null);
				s.setWearerEmploymentLink(null);
				s.setDistributionPointLink(null);
				s.setStatus(ui.getStatus());
				s.setStay(ui.getStay());
				s.setIssueDate(null);
				s.setRoute(null);
				s.setCustomerOwned(ui.isCustomerOwned());
				// A failure while logging the scan is handled and swallowed. The stock movement
				// already written for this item stays in place, and the loop goes on.
				try{
					pdScan.create(s, false);
					
				}
				catch(Exception e){
					//Failed to log on in Scan
					ExceptionHandlerServer.handle(e);
				}
				
				
				
				
			}//End while
			
		
		}
		catch(Exception ex){
			if(levelLog == 2 || ex instanceof ABSWebServiceException){
				//Re-throw the already converted Web Service Exception...
				if(ex instanceof ABSWebServiceException) throw (ABSWebServiceException)ex;
				throw new ABSWebServiceException("ABS999");
			}
			else{
				//We should handle this as a unexpected exception!
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				//Throw the server side unexpected exception!
				throw new ABSWebServiceException("ABS999");
			}
			
		}
	}
	
}
