/*
 * Validates and returns one stockroom location for a picking-assistant device. The request names a
 * stockroom, an optional area code, a location unique ID and an optional stock reservation per
 * grade; each of these is checked before the location is loaded. When a reservation is given and
 * the location is not an overflow location, the location must be a standard, active location for
 * that reservation's product, size, quality grade and customer. The location is then converted to
 * XML as the response. Failures roll back and are reported through the web-service log and
 * response.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockroomLocation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockroomlocationrequest.PickingAssistantStockroomLocationRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantStockroomLocation extends InterfaceBOSGenericPickingAssistant {

	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStandardLocationPerProduct pdStandardLocationPerProduct;
	
	public InterfaceBOSPickingAssistantStockroomLocation() throws ABSWebServiceException, ServerArchipelException{
						
	}
	
	
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantStockroomLocation(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException{		
		// The raw request object is logged before any validation.
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		
		
		try {					
			// Only retrieve-mode transactions are served; any other mode fails with ABS006.
			boolean retrieveMode = isRetrieveMode(header, -1);
						
			if(!retrieveMode){										
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
						
			PickingAssistantStockroomLocationRequest stockroomLocationType = (PickingAssistantStockroomLocationRequest) objType;
		
			MobileDevice mobileDevice = validateMobileDeviceID(stockroomLocationType.getMobileDeviceID());
			if(mobileDevice.isPickingAssistant() == false) {
				throw new ABSWebServiceException("PIAS004");
			}
		
			validateStockRoomID(stockroomLocationType.getStockroomID());
			// The area code is checked against the stockroom only when present, but the location
			// check below receives it whether or not it is null.
			if (stockroomLocationType.getAreaCode() != null) {
				validateAreaCodeForStockRoomID(stockroomLocationType.getStockroomID(), stockroomLocationType.getAreaCode());	
			}		
			validateAreaCodeForStockroomLocationID(stockroomLocationType.getStockroomID(), stockroomLocationType.getAreaCode(), stockroomLocationType.getStockroomLocationUniqueID());
			
			// The reservation ID is optional; when present, it is validated here and later drives
			// the standard-location check.
			if (stockroomLocationType.getStockReservationPerGradeID() != null) {
				validateStockReservationPerGradeID(stockroomLocationType.getStockReservationPerGradeID());	
			}	
			
			
			// The location is looked up by its unique ID within the given stockroom.
			StockRoomLocation srl = pdStockRoomLocation.getStockRoomLocationFromLocationUniqueID(stockroomLocationType.getStockroomLocationUniqueID(), stockroomLocationType.getStockroomID());		
			// Overflow locations skip the standard-location rule. Without a reservation ID, no
			// product rule applies at all.
			if ((stockroomLocationType.getStockReservationPerGradeID() != null) && (!srl.isOverflowLocation())) {
				
				StockReservationPerGrade srg = pdStockReservationPerGrade.getStockInfoForPickingAssistant(stockroomLocationType.getStockReservationPerGradeID());
				
				// Product, size, grade, customer and customer ownership all come from the
				// reservation's stock definition and grade. The remaining arguments are fixed as
				// false, -1, false and false.
				boolean checkValidLocation = pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(srl.getID(), false, -1, false, false, srg.getStockDefinitionPerItem().getProduct().getID(), srg.getStockDefinitionPerItem().getSizeDefinition().getID(), srg.getQualityGrade(), srg.getStockDefinitionPerItem().getCustomer().getID(), srg.getStockDefinitionPerItem().isCustomerOwned());
				// A location that is not standard and active for that item is rejected with
				// PIAS043, so no location XML is built.
				if (!checkValidLocation) {
					throw new ABSWebServiceException("PIAS043");
				}
			}
			
			// The location's XML becomes the response only after every check has passed.
			response = ProcessPickingAssistantStockroomLocation.convertToXML(srl);
			
			
			Transaction.commit();
			
		}catch(ABSWebServiceException wex){
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}catch(Exception ex){
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}finally{
			
			// When logging is on and no response was built, the XML for a null location is used
			// instead; a failure here is only logged.
			if(createWebServiceLog && (response == null || response.equals(""))){
				try{
					response = ProcessPickingAssistantStockroomLocation.convertToXML(null);
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e,"");
				}
			}
		
			
			try{
				// The return code, error code and detail are reported here, and a failure of this
				// call is only logged so the response is still returned.
				setWebServiceLogAndMessageResponse(header,errorCode,errorMessageDetailed, returnCode,response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		
		return response;
	}
	
}
