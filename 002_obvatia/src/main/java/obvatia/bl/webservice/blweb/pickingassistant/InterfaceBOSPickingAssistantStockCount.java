/*
 * Records stock counts sent by a picking-assistant mobile device. Each call checks that the header
 * allows an update, that the device is flagged as a picking assistant and that the location IDs
 * are valid. Then, for each counted line, it loads the matching stock quantity, stores the counted
 * quantity with the current time, and stamps the location's last inventory check date. All writes
 * share one transaction, so any failure rolls back every line and is reported through the
 * web-service log and response instead of being thrown.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest.PickingAssistantCountedLinesType;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest.PickingAssistantStockCountRequest;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;


@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantStockCount extends InterfaceBOSGenericPickingAssistant {

	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDStockQuantity pdStockQuantity;
	
	public InterfaceBOSPickingAssistantStockCount() throws ABSWebServiceException, ServerArchipelException{
						
	}
	
	
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantStockCount(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException{		
		
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		
		try {					
			// Only update-mode transactions may record counts; any other mode fails with ABS006
			// before the request is even cast.
			boolean updateMode = isUpdateMode(header, -1);
						
			if(!updateMode){										
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
						
			PickingAssistantStockCountRequest stockCountRequest = (PickingAssistantStockCountRequest) objType;
		
			MobileDevice mobileDevice = validateMobileDeviceID(stockCountRequest.getMobileDeviceID());
			// A known device that is not flagged as a picking assistant is refused with PIAS004.
			if(mobileDevice.isPickingAssistant() == false) {
				throw new ABSWebServiceException("PIAS004");
			}
			
			// The request-level location is validated once here, while each counted line carries
			// and validates its own location ID below.
			validateStockroomLocationID(stockCountRequest.getStockroomLocationID());
		
			PickingAssistantCountedLinesType countedLinesType = stockCountRequest.getCountedLines();
			// A request without counted lines still passes validation and commits with nothing
			// written.
			if (countedLinesType != null) {
				
				ArrayList<PickingAssistantCountedLinesType.CountedLine> countedLines = (ArrayList<PickingAssistantCountedLinesType.CountedLine>) countedLinesType.getCountedLine();
				
				for (PickingAssistantCountedLinesType.CountedLine countedLine:countedLines) {
					validateStockroomLocationID(countedLine.getStockroomLocationID());
					
					// The reservation must belong to the line's location before the stock quantity
					// is looked up by that pair of IDs.
					validateStockReservationPerGradeIDOnStockroomLocationID(countedLine.getStockroomLocationID(), countedLine.getStockReservationPerGradeID());	
					
					StockQuantity sq = pdStockQuantity.getStockQuantityInfoForPickingAssistant(countedLine.getStockroomLocationID(), countedLine.getStockReservationPerGradeID());
					
					// Load and store failures become PIAS056, which the outer catch turns into a
					// rollback. With three lines and a failure on the third, the first two counts
					// are undone too.
					try {
						pdStockQuantity.load(sq);
						
						Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
						
						// The counted quantity is stored as a long, and the count time is taken
						// separately for each line.
						sq.setQtyCounted(countedLine.getQtyCounted().longValue());
						sq.setDateCounted(currentTimeStamp);
						
						pdStockQuantity.store(sq);
						
					} catch (ServerArchipelException sae) {
						throw new ABSWebServiceException("PIAS056");
					}
					
					try {
						// DATELASTINVCHECK receives only the current date as java.sql.Date, while
						// the stock quantity keeps a full timestamp.
						pdStockRoomLocation.updateColumn("STOCKROOMLOCATION", "DATELASTINVCHECK", countedLine.getStockroomLocationID(), new Date(System.currentTimeMillis()));	
					} catch (ServerArchipelException sae) {
						throw new ABSWebServiceException("PIAS056");
					}
				}			
			}
			
			// Commit is reached only after every line has been validated and written.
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
			
			if(createWebServiceLog && (response == null || response.equals(""))){
				try{
					response = "";
				}catch(Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e,"");
				}
			}
		
			
			try{
				// The outcome reaches the caller through this log-and-response call. Its own
				// failure is only logged, so the method still returns.
				setWebServiceLogAndMessageResponse(header,errorCode,errorMessageDetailed, returnCode,response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		
		// The returned string is always empty for this service; results travel only through the
		// call above.
		return response;
	}
	
}
