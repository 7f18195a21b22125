/*
 * Runs one web service request for a caller session and keeps the resulting WebServiceResponse in
 * an instance field. runWebService calls processWebServiceRequest, which calls executeRequest.
 * executeRequest unmarshals the XML header to get the function name, prepares the shared printing
 * engine under a static semaphore, starts a nested session, picks a WebServiceProcess from
 * ProcessFactory by function, checks plant modules and runs the process. Failures are turned into
 * XML error responses with ABS codes rather than passed to the caller, and a nested session that
 * was started is always ended. Callers read the outcome afterwards through getWebServiceResponse.
 */
package obvatia.bl.webservice;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrvNoInit;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessCheckUser;
import obvatia.bl.webservice.process.ProcessCustomer;
import obvatia.bl.webservice.process.ProcessDepartment;
import obvatia.bl.webservice.process.ProcessDistributionPoint;
import obvatia.bl.webservice.process.ProcessFactory;
import obvatia.bl.webservice.process.ProcessProductsSoilCount;
import obvatia.bl.webservice.process.ProcessTransferSoil;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;

/**
 * this class is helper for processing web service request
 *
 *
 */
public class ProcessRequestHelper {

    /**
     * Latest response for this request: replaced by each branch of executeRequest and by
     * processWebServiceRequest, and returned unchanged by the getter.
     */
    private WebServiceResponse webServiceResponse = null;
    private Session session = null;    
    private WebServiceRequest webServiceRequest = null;
    /**
     * Static, so every instance shares one permit; it serializes the check-and-initialize sequence
     * on the printing engine singleton.
     */
    private static Semaphore lock = new Semaphore(1);
    
/**
 * constructor
 * @param session
 * @param webServiceRequest
 */
    public ProcessRequestHelper(Session session, WebServiceRequest webServiceRequest) {        
        this.session = session;
        this.webServiceRequest = webServiceRequest;
    }


    /**
     * begin web service processing
     * include instance of web service process factory
     *
     * @return the web service response
     */
    private WebServiceResponse processWebServiceRequest() throws ServerArchipelException, Exception {        
        
        ABSUtil.tryToRunGc();  
        // One listener per request, passed through executeRequest to the chosen process's
        // doExecute.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener( null );
        // Set before the call so the catch below always has an object to put the error body into,
        // even when executeRequest throws before assigning the field.
        webServiceResponse = new WebServiceResponse();
        try {                
            webServiceResponse = executeRequest(session, webServiceRequest, proxyPL );
        } catch (Exception e) {
            // Reached by exceptions that escape executeRequest, such as a header that fails to
            // unmarshal or an unknown function; the error goes into the body (code "Error",
            // exception message) and is only logged, not rethrown.
            ObjectFactory objFactory = new ObjectFactory();
            ABSServiceResponse msgResponse = objFactory.createABSServiceResponse();
            msgResponse.setCode("Error");
            msgResponse.setMessage(e.getMessage());
            webServiceResponse.setWebServiceResponse(msgResponse);
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        ABSUtil.tryToRunGc();  
        return webServiceResponse;

    } // processWebServiceRequest()


    private WebServiceResponse executeRequest(Session session, WebServiceRequest webServiceRequest, ProxyCallbackProgressListener proxyPL ) throws ServerArchipelException, Exception  {
        // JAXB context path is the binding package name; error branches switch it to the response
        // binding package before marshalling.
        String jaxbContext = ABSServiceHeader.class.getPackage().getName();
         
        // The header is parsed outside the try below, so a malformed header skips the ABS007
        // branch and is handled by processWebServiceRequest instead.
        ABSServiceHeader msgHeader = (ABSServiceHeader) (WebServiceProcess.convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest()));
        // The function name from the header drives the process lookup, the module check and the
        // empty body chosen on error.
        webServiceRequest.setFunction(msgHeader.getFunction());
        Session webServiceSession = null;

        String msgError = "";

        // Guards the finally block so endNestedSession runs only after startNestedSession has
        // returned normally.
        boolean nestedSessionStarted = false;
        try {
            // the printing engine setup is shared, so only one request may initialize it at a time
            try {
                lock.acquire();
                PrintingEngineManager.getInstance().setAppServer(AppServer.getInstance());
                // A null cluster list means the engine has not been set up yet; the first request
                // builds the report server list and reads system settings, and later requests skip
                // both.
                if (PrintingEngineManager.getInstance().getAllReportServerClusters() == null) {
                    PrintingEngineManager.getInstance().setAllReportServerClusters(AppServer.getInstance().buildListOfReportServers());
                    PrintingEngineManager.getInstance().readSystemSettings();
                }
            } catch (InterruptedException e) {
                    
                
            } finally {
                lock.release();
            }
            // The nested session is built from the caller session and its workstation code and
            // carries the caller's user profile; it is current while the process runs.
            webServiceSession = WebServiceProcess.createWebServiceSession(session, session.getWorkstation().getCode());
            webServiceSession.setSysUserProfile(session.getSysUserProfile());
            AppServer.startNestedSession(webServiceSession);
            nestedSessionStarted = true;

            WebServiceProcess webServiceProcess = ProcessFactory.getInstance().createProcess(webServiceRequest.getFunction());
            // An unknown function raises the private creation exception, which the catch below
            // rethrows untouched so it ends up as an "Error" body in processWebServiceRequest.
            if (webServiceProcess == null) {
                throw new AbsWebServiceProcessCreationException("Could not find webServiceProcess for function: " + webServiceRequest.getFunction());
            }
            webServiceProcess.setEncodeXML(webServiceRequest.getEncodeXML());
             
            if (!moduleAvailability(webServiceRequest.getFunction(), session )) {
                // Module missing for the plant: ABS008, with the plant code and ID as the
                // additional message.
                throw new ABSWebServiceException ("ABS008","", " code = "+  session.getCurrentBusinessUnit().getPlant().getCode() + ", id = " + session.getCurrentBusinessUnit().getPlant().getID());
            }
            
            webServiceResponse = webServiceProcess.doExecute(webServiceSession, proxyPL,webServiceRequest);

        } catch (UnmarshalException ue) {
            // An UnmarshalException raised while the process runs becomes ABS007, returned in the
            // header only with no body.
            jaxbContext = ABSServiceResponse.class.getPackage().getName();
            ABSServiceResponse msgResponse = getMsgErrorResponse(msgHeader.getMessageID(), "ERROR", "ABS007", "XML request is not correct, please check against XSD!  \n Message :" +
                ue.getMessage() + "\n LinkedException :" + ue.getLinkedException());
            // return err response
            ExceptionHandlerServer.handleWithLogOnly(ue, "Parsing error " + msgResponse);
            webServiceResponse = new WebServiceResponse();
            webServiceResponse.setWebServiceHeaderResponse(WebServiceProcess.convertObjectToXML(jaxbContext, msgResponse));
        } catch (ABSWebServiceException exABS) {
            jaxbContext = ABSServiceResponse.class.getPackage().getName();
            // The exception message is an error code used as the key for the text, e.g. ABS008
            // gives its text plus " code = ..., id = ..."; the body gets the function's empty XML,
            // and the result is also logged through the basic web service bean.
            msgError = ErrorMessages.getInstance().getMessage(exABS.getMessage()) + " " + exABS.getAditionalErrorMessage();            
            // return err response
            ABSServiceResponse msgResponse =  getMsgErrorResponse(msgHeader.getMessageID(),"ERROR",exABS.getMessage(),msgError);

            webServiceResponse = new WebServiceResponse();
            webServiceResponse.setWebServiceHeaderResponse(WebServiceProcess.convertObjectToXML(jaxbContext, msgResponse));            
            webServiceResponse.setWebServiceResponse(getObjNULToXml(webServiceRequest.getFunction()));
            InterfaceBOSBasicWebSrvNoInit interfaceBasicWS = Main.getBean(InterfaceBOSBasicWebSrvNoInit.class);
            interfaceBasicWS.setWebServiceLogAndMessageResponse(msgHeader,exABS.getMessage(),exABS.getAditionalErrorMessage(),"ERROR", (String) webServiceResponse.getWebServiceResponse());
        } catch (AbsWebServiceProcessCreationException awpce) {
            throw awpce;
        } catch (Exception ex) {
            // Any other failure becomes ABS999 in the header, with no body set.
            jaxbContext = ABSServiceResponse.class.getPackage().getName();

            ABSServiceResponse msgResponse =  getMsgErrorResponse(msgHeader.getMessageID(),"ERROR", "ABS999","Error when processing xml... \n Message :" +  ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "Parsing error " + msgResponse);
            webServiceResponse = new WebServiceResponse();            
            webServiceResponse.setWebServiceHeaderResponse(WebServiceProcess.convertObjectToXML(jaxbContext, msgResponse));            
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        } finally {
            if (nestedSessionStarted) {
                AppServer.endNestedSession();
            }            
        }
       // Returns the field, which holds doExecute's result on success or the error response built
       // by a catch branch.
       return getWebServiceResponse();
    }
    
    
    /**
     * run  webservice
     *
     */
    public void runWebService() {
    
    try {
    
        // Exceptions reaching here are only logged by message; the field keeps whatever was last
        // assigned.
        webServiceResponse = processWebServiceRequest();
    
     } catch (Exception e) {
    ExceptionHandlerServer.addToLog(e.getMessage());
    }
  
    }
    
    
    /**
     * returns web service response
     * @return the web service response
     */
    public WebServiceResponse getWebServiceResponse() {
    // Null until runWebService has been called.
    return webServiceResponse;
           
    }
    

    /**
     * returns error response
     * 
     * @param messageID
     * @param responceCode
     * @param code
     * @param message
     * @return the error response
     */
    private ABSServiceResponse getMsgErrorResponse(String messageID, String responceCode, String code, String message) throws ServerArchipelException, Exception{
      
        // Builds the JAXB error object; every caller in this class passes "ERROR" as the response
        // code and its own ABS code and text.
        ObjectFactory objFactory = new ObjectFactory();
        ABSServiceResponse msgResponse = objFactory.createABSServiceResponse();
        msgResponse.setMessageID(messageID);
        msgResponse.setResponseCode(responceCode);
        msgResponse.setCode(code);
        msgResponse.setMessage(message);
        return msgResponse;
      
    }

    
      // check is module available
    private boolean moduleAvailability(String functionID, Session session){
       
       // Functions not named below stay available (true). CUSTOMER needs WS_CUSTOMER, else
       // WS_COUNTFRAME; DEPARTMENT and DISTRIBUTIONPOINT need WS_DEPARTMENT, else WS_COUNTFRAME;
       // CHECKUSER, PRODUCTSSOILCOUNT and TRANSFERSOIL need WS_COUNTFRAME. An exception from
       // hasModule counts as missing. Example: DEPARTMENT for a plant with only WS_COUNTFRAME
       // fails the first check, passes the fallback and returns true. The plant comes from the
       // caller session, not the nested one.
       Plant plant = session.getCurrentBusinessUnit().getPlant();
       boolean moduleAvailable = true;
       if(functionID.equals("CUSTOMER")){
            try{
           moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_CUSTOMER");
            }catch (Exception e){
                moduleAvailable = false;
            }
            if(!moduleAvailable){
                try{
               moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
                }catch (Exception e){
                    moduleAvailable = false;
                }

            }
        }
        
         if(functionID.equals("DEPARTMENT")){
            try{
                moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_DEPARTMENT");
            }catch (Exception e){
                moduleAvailable = false;
            }
             if(!moduleAvailable){
                try{
               moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
                }catch (Exception e){
                    moduleAvailable = false;
                }

             }
         }

          if(functionID.equals("DISTRIBUTIONPOINT")){
            try{
           moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_DEPARTMENT");
            }catch (Exception e){
                moduleAvailable = false;
            }
              if(!moduleAvailable){
                try{
               moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
                }catch (Exception e){
                    moduleAvailable = false;
                }

              }
         }
            // checkUser
         if(functionID.equals("CHECKUSER")){
            try{
           moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
            }catch (Exception e){
                moduleAvailable = false;
            }
         }

          // productsSoilCount
         if(functionID.equals("PRODUCTSSOILCOUNT")){
            try{
           moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
            }catch (Exception e){
                moduleAvailable = false;
            }
         }

          // transferSoil
         if(functionID.equals("TRANSFERSOIL")){
            try{
           moduleAvailable = AppServer.getInstance().hasModule(plant.getCode(),"WS_COUNTFRAME");
            }catch (Exception e){
                moduleAvailable = false;
            }
         }


        return moduleAvailable;
    }


    /**
     * Produces the body sent with an ABS error: each known function's converter called with null
     * content; any other function gives an empty string.
     */
    private String getObjNULToXml(String functionID) throws  JAXBException, FileNotFoundException, IOException{

     
         String response = "";
        if(functionID.equals("CUSTOMER")){
            response = ProcessCustomer.convertNULLToXML();
           }
         if(functionID.equals("CHECKUSER")){
            response = ProcessCheckUser.convertUserToXML(null);            
           }
         if(functionID.equals("DISTRIBUTIONPOINT")){
            response = ProcessDistributionPoint.convertToXML(null,false);            
           }
         if(functionID.equals("PRODUCTSSOILCOUNT")){
            response = ProcessProductsSoilCount.convertObjToXML(null);            
           }
         if(functionID.equals("TRANSFERSOIL")){
            response = ProcessTransferSoil.convertObjToXML(null);
           }
         if(functionID.equals("DEPARTMENT")){
            response = ProcessDepartment.convertToXML(null,false);
           }

         return response;

    }

   /**
    * Own exception type so the generic Exception branch in executeRequest cannot absorb the
    * missing-process case.
    */
   private static final class  AbsWebServiceProcessCreationException extends Exception{

        AbsWebServiceProcessCreationException(String message){
            super(message);
        }

    }


}
