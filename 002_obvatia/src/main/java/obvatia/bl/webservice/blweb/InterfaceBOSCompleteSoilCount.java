/*
 * Completes one soil count, given the ID of one of its lines, as a prototype-scoped web service
 * bean whose method is marked for commit. It reads whether the plant has the BATCHJOB module and
 * rejects calls not in update mode. It then loads the soil count holding just that line and hands
 * it to SettlementAndSoilCountProcessing. Errors roll the transaction back, and every outcome is
 * logged as OK or ERROR through the inherited response logger.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service interface for completing a soil count
 *
 */
@Service
@Scope("prototype")
public class InterfaceBOSCompleteSoilCount extends InterfaceBOSGenericWebSrv {
   
    /**
     * Data access object that fills the soil count from storage before processing.
     */
    IPDSoilCount pdSoilCount;
    @AbsTransactional (doCommit = true)
     public String processCompleteSoilCount (long soilCountLineID, ABSServiceHeader header) throws ServerArchipelException {

       String returnCode = "" ;
       String codeError = "" ;
	   String codeAdittion = "" ;
       String response = "";
       boolean useBatchJob = false;
       
     try{
        // A failed module lookup is only logged and leaves batch mode off.
        useBatchJob =  AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"BATCHJOB");
     } catch (Exception e){
        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
     }
      try {
         returnCode = "OK";
         // Completing a count changes data, so requests whose header is not in update mode get
         // ABS006.
         if (!isUpdateMode(header, -1)) {
                throw new ABSWebServiceException("ABS006" );
           }
          
          // find soil count 
          long soilCountID = HelperService.getIDByCode("SOILCOUNTLINE", "SOILCOUNTLINE_ID","SOILCOUNT_ID", soilCountLineID);
          // create instance of soilCount                   
          SoilCount soilCount = new SoilCount(soilCountID);          
          // The soil count ID is looked up from the line ID, and the count is given a list holding
          // only the requested line before its data is loaded.
          ArrayList soilCountLines = new ArrayList();
          // create instance of soilCountline with profile
          soilCountLines.add(new SoilCountLine(soilCountLineID));         
          soilCount.setAllSoilLines(soilCountLines);         
          pdSoilCount.loadInfo(soilCount);
          SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean (SettlementAndSoilCountProcessing.class);   
          settlementAndSoilCountProcessing.processCompleteSoilCount(soilCount,useBatchJob,-1,null,false, null);
         response = "";
       } catch (ABSWebServiceException webEx) {
           codeError = webEx.getMessage();
           codeAdittion =  webEx.getAditionalErrorMessage();
           returnCode = "ERROR";
           // Undoes any work done before the failure; the error code and additional text go to the
           // log call in finally.
           Transaction.rollback();
     } catch (Exception ex) {
           codeError = "Error";
           codeAdittion =  " Error in processing " + ex.getMessage();
           returnCode = "ERROR";
           ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
           Transaction.rollback();
      }finally{
            try {
            // Runs on success and failure alike; returnCode is "OK" with empty error fields on
            // success, and a failure in logging itself is only logged.
            setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
            } catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex, "");                
            }          
      }

       // Always an empty string; the outcome is reported through the logged message, not the
       // return value.
       return response;
     }

}
