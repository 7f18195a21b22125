/*
 * Answers a picking-assistant device's query for the stock items to be moved at one stockroom
 * location. After checking that the header is in retrieve mode, that the device is a picking
 * assistant and that the location ID is valid, it copies the location's area, row and location
 * codes and its unique ID into a DTOMoveItems. The stock data-access object is then given that DTO
 * and the location ID, and the DTO is converted to XML as the response. Errors roll the
 * transaction back and are reported through the web-service log and response.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantCountLine;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockedItems;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dto.garment.DTOMoveItems;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsrequest.PickingAssistantStockedItemsRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;


@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantStockedItems extends InterfaceBOSGenericPickingAssistant {

	private IPDStockQuantity pdStockQuantity;
	
	public InterfaceBOSPickingAssistantStockedItems() throws ABSWebServiceException, ServerArchipelException{
						
	}
	
	
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantStockedItems(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException{		
		
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		DTOMoveItems dtoMoveItems = null;
		
		try {					
			// Only retrieve-mode transactions are served; any other mode fails with ABS006.
			boolean retrieveMode = isRetrieveMode(header, -1);
						
			if(!retrieveMode){										
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
						
			PickingAssistantStockedItemsRequest stockedItemsRequest = (PickingAssistantStockedItemsRequest) objType;
		
			MobileDevice mobileDevice = validateMobileDeviceID(stockedItemsRequest.getMobileDeviceID());
			if(mobileDevice.isPickingAssistant() == false) {
				throw new ABSWebServiceException("PIAS004");
			}
				
			validateStockroomLocationID(stockedItemsRequest.getStockroomLocationID());					
		   	// The DTO is created only when the location is found, so an unknown location leaves
		   	// dtoMoveItems null for the lookup and for the check below.
		   	StockRoomLocation srl = pdStockRoomLocation.getStockRoomLocationFromStockroomLocationID(stockedItemsRequest.getStockroomLocationID());
			if (srl != null) {
				dtoMoveItems = new DTOMoveItems();
				dtoMoveItems.setAreaCode(srl.getAreaCode());
				dtoMoveItems.setRowCode(srl.getRowCode());
				dtoMoveItems.setLocationCode(srl.getLocationCode());
				dtoMoveItems.setStockroomLocationUniqueID(srl.getUniqueID());
			}
									
			// Any return value is ignored; the check and the XML below read only the move lines
			// held by dtoMoveItems after this call.
			pdStockQuantity.getStockItemsToBeMovedForStockroomLocationID(dtoMoveItems, stockedItemsRequest.getStockroomLocationID());
							
			// A missing location and a null move-line list both end as PIAS057.
			if ((dtoMoveItems == null)||(dtoMoveItems.getMoveItemLines() == null)) {
				throw new ABSWebServiceException("PIAS057");
			}	
			
			
			// Only a successful lookup sets a non-empty response; on errors the response stays
			// empty until the finally block.
			response = ProcessPickingAssistantStockedItems.convertToXML(dtoMoveItems);
			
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
			
			// When web-service logging is on and no response was produced,
			// ProcessPickingAssistantCountLine builds XML from null so the log still gets a body.
			// A failure here is only logged.
			if(createWebServiceLog && (response == null || response.equals(""))){
				try{
					response = ProcessPickingAssistantCountLine.convertToXML(null);
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e,"");
				}
			}
		
			
			try{
				// The return code, error code and detail go to the log and response here; errors
				// from this call are only logged.
				setWebServiceLogAndMessageResponse(header,errorCode,errorMessageDetailed, returnCode,response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		
		// Returns the move-item XML, the fallback XML, or an empty string when logging is off and
		// an error occurred.
		return response;
	}
	
}
