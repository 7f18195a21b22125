/*
 * Processes the deliveries and pickups of a single route control identified by rcID and returns a
 * message with the record count. It loads the route control, wraps it alone in a
 * RouteControlsArray, fetches its deliveries and pickups, and passes both to deliveryService for
 * processing. Errors roll back the transaction and set an error code, and the finally block always
 * writes the log and message response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class InterfaceBOSSoilCountProcessing extends InterfaceBOSGenericWebSrv{

	@AbsTransactional(doCommit = true)
	public String processSoilCountProcessing(long rcID, ABSServiceHeader header) throws ServerArchipelException {

		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		//prepares the dynamic message
		String response = ""; 
		try{
						
			returnCode = "OK";
			// Any header that isUpdateMode rejects fails with ABS006 before the route control is
			// loaded.
			if(!isUpdateMode(header,-1L)){
				throw new ABSWebServiceException("ABS006");
			}
			String retMsg = null;
			
			ArrayList rcLIst = new ArrayList();
			
			RouteControl rc = new RouteControl(rcID);
			pdRouteControl.load(rc);
			
			rcLIst.add(rc);
			RouteControlsArray rcArray = new RouteControlsArray(rcLIst);
			
			//get processing data
			ArrayList allDeliveriesAndPickUps =  deliveryService.getAllDeliveriesAndPickUps(rcArray, false, -1L, -1L);
			
			// The count is taken from the fetched list before processing, so it reflects the
			// records handed to processDeliveriesAndPickups, not a result it reports. A null or
			// empty list gives 0.
			int recs = 0;
			if(allDeliveriesAndPickUps!=null && !allDeliveriesAndPickUps.isEmpty()){
				recs = allDeliveriesAndPickUps.size();
			}
			
			//do the real processing 
			deliveryService.processDeliveriesAndPickUps(rcArray, allDeliveriesAndPickUps);
			
			
			if(retMsg!=null && !retMsg.isEmpty()){
				throw new ABSWebServiceException("ERROR: " + retMsg);
			}else{
				//message with no of processed records
				response = recs > 0 ? "Processed " + recs + " records successfully."
									: " no Straight Even Return records to be processed. ";
				
			}
			
		}
		catch(ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		}
		catch(Exception ex) {
			codeError = "Error";
			codeAdittion = " Error in processing " + ex.getMessage();
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !" + "error : " + ex.getMessage());
			Transaction.rollback();
		}
		finally{
			
				try{
					// The response text is not passed here (null); it is only the method's return
					// value, and it stays empty after an error.
					setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
				}
				catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");	
				}

			
		}
		return response;
	}
	

}
