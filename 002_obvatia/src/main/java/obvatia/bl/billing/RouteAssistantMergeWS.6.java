package obvatia.bl.billing;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest.PDARouteDataUSUploadRequest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS
{ 
	/**
	 * stops list of all stops of one route control
	 */
	private ArrayList<Stop> stopsPerRoute; 
	
	
	@SuppressWarnings("unchecked")
    public StringBuilder exportCustomerContractsXML(Customer cust, RouteControl routeControl) throws ServerArchipelException {
        //Customer contracts
        if(hasModuleContract==false)
            return null;
        
        try
        {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            long currentLang = -1;
            if(plant != null)
                currentLang = plant.getLanguage().getID();
            else
                currentLang = session.getCurrentLanguage().getID();
            
            // The driving date supplies both the date and the day of the week, so contracts are
            // chosen for that route day in the plant's language, or the session's language if
            // there is no plant.
            StringBuffer strBuf = pdProductListPerCustomer.getPDAContractCustomer(cust.getID(), cust.getNumber(),routeControl.getID(), routeControl.getDrivingDate(), ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()), currentLang, true);

            if(strBuf!=null && strBuf.toString()!=null)
            {
                strLine.append(IRouteAssistantBasicWebServices.ST+ "CustContractData CustID =\"" ).append(cust.getID()).append("\""+ IRouteAssistantBasicWebServices.ED );  
                strLine.append(strBuf);
                strLine.append(IRouteAssistantBasicWebServices.ST+ "/CustContractData" + IRouteAssistantBasicWebServices.ED );  
            }

            // When no contract data exists, an empty builder is returned rather than null.
            return strLine;
        }
        catch(Exception ex)
        {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }
    
    public StringBuilder exportDepartmentXML(long custID) throws ServerArchipelException
    {
        // Without the BKL module there is no department export.
        if(BKLModuleActive==false)
            return null;
        
        StringBuilder line = new StringBuilder(SIZEBUFF);
        
        line.append(ST +"DpD CustID =\"" ).append(custID).append("\""+ ED );
        
        try {
            StringBuffer lineDept = pdDepartment.getInfoPDACollection(custID);
            // Returning null here skips the whole DpD element; an exception instead still closes
            // the element, which may leave it empty.
            if(lineDept==null)
                return null;
                                
            line.append(lineDept);
            
        }catch (Exception ex) {   
            writeInLog(ex.getMessage(), 3, ex);

        }
        line.append(ST+ "/DpD" + ED );
        return line;
    }
        
    
    
    public StringBuilder exportCallXML(Contact call) throws ServerArchipelException
    {
        try{
            StringBuilder line = new StringBuilder(SIZEBUFF);
            
            // Contact person and category are read without null checks beyond the person; any null
            // field makes the call return null via the catch.
            line.append(ST+ "Call " + getNameValue("ND", sdf.format(call.getNewDate()),false)
                                    + getNameValue("P",(call.getContactPerson()!=null ? call.getContactPerson().getContactPersonNumber()+"" : "")))
                .append(getNameValue("Cat", call.getContactCategory().getCode())
                                        + getNameValue("S", call.getStatus())
                                        + getNameValue("N", call.getContactNotes())
                                        + getNameValue("FN", call.getFollowUpNotes())
                                        + "/"+ ED );
                            return line;
        
        }
        catch(Exception ex)
        {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
        
    }    
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected StringBuilder exportDeliveryNotesXML(RouteControl routeControl, Plant plant, String pdaVers) throws ServerArchipelException
    {
        StringBuilder line = new StringBuilder(SIZEBUFF);   
        
        if(debugLevel>=1)
            writeInLog("Export Delivery Notes",1);

        try
        {
            //calculate all deliveries and pick-ups for the route
            straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl,-1,-1,true,true,false,null,true);
            Transaction.commit();
        }
        catch(Exception ex)
        {    
            Transaction.rollback();  
            writeInLog("Error straightEvenReturnProcessing : getAllDeliveriesAndPickUps  per route ID= " + routeControl.getID(), 3, ex);
        }
        
        try {
            // stopsPerRoute must be filled before this method is called; a null list throws here
            // and the method returns null.
            fillBussHrs(stopsPerRoute);
            
            // pdaVers must parse as a number; a null or non-numeric version throws here, and the
            // catch below then makes the whole delivery-note export return null.
            double vers = Double.parseDouble(pdaVers);
            Iterator itStops = stopsPerRoute.iterator();
            Stop s = null;
            
            while(itStops.hasNext())
            {
                s = (Stop)itStops.next();
                s.setRouteControl(routeControl);
                String result = pdPackingNote.getDelInfoForPDAEU(s,plant, routeControl,vers);
                 // the result begin at Stop level (must be cleaned)

                result = result.replaceAll("<Delnotes>","");
                // Strip the wrapper tags so each stop's block can be appended directly to the
                // route-level output; only the outer tags are removed, and inner stop elements
                // stay intact.
                result = result.replaceAll("</Delnotes>","");
                // Turns an escaped quote after StopID back into a plain quote; this must run
                // before the angle-bracket replacement so the attribute is well-formed when
                // re-encoded.
                result = result.replaceAll("StopID=\\\"","StopID=\"");
                // Angle brackets are re-encoded with the ST and ED markers used by every other
                // export; this replaces every bracket in the result, including any inside text
                // values.
                result = result.replaceAll("<",""+ ST);
                result = result.replaceAll(">",""+ ED );        
                // encapsulate the result
                
                line.append(result);
            }
            return line;
        }
        catch(Exception e){
            writeInLog("Error when load delivery notes per stops for route control ID ! " + routeControl.getID(), 3, e);
        }
        
        // Reached only after an exception in the stop loop; returning null means
        // fillReturnedString stores no deliveryNotesXML entry.
        return null;      
    }
    
    protected StringBuilder exportBussHrsXML()
    {
        StringBuilder line = new StringBuilder(SIZEBUFF);
               
        String result = getBussHrsXML(false);
        result = result.replaceAll("<",""+ ST);
        result = result.replaceAll(">",""+ ED );
        line.append(result);
        
        return line;
    }
    
        
    private void fillReturnedString(StringBuilder strLine, String strName)
    {
        if(debugLevel >= 6)
            writeInLog(log, "Exported " + strName, 5);
        
        // Null or empty exports are never put into the map, so the caller sees a missing key
        // rather than an empty string.
        if(strLine!=null && !"".equals(strLine.toString()))
            xmlReturned.put(strName, strLine.toString());
    }
        
   @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    @AbsTransactional
    public HashMap downloadRouteDataUS(String plantCode,String pdaCode,String versionPDA) throws ServerArchipelException {        
        Timestamp today = null;
        
        try
        {
            today = new Timestamp(System.currentTimeMillis());     
           
            ObjectFactory objFactory = new ObjectFactory();
            xmlReturned.clear();
            
            msgResponse = objFactory.createABSServiceResponse();
            
            msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
            msgResponse.setMessage(" ");
            msgResponse.setResponseCode("OK");
            msgResponse.setCode(" ");// code optional when status is OK or WARNING
            
            exportedProducts.clear();
            
            int status = isValidRequest(plantCode, pdaCode,true,"Download to PDA");
            if(status != 0)
            {
                if(status > 0 ){                    
                    msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
                    msgResponse.setResponseCode("WARNING");                    

                    String codeError = "";
                    switch (status)
                    {                        
                        
                        case 1: codeError = "PDA001";
                                break; 
                        case 2: codeError = "PDA002";
                    			break;
                    	case 3: codeError = "PDA003";
                    			break;
                    	case 4: codeError = "PDA004";
                    			break;
                    	// An unknown positive status leaves codeError empty, so the response is
                    	// WARNING with an empty code; the line after the switch overwrites any
                    	// code set here anyway.
                    	default: msgResponse.setCode(codeError);
                                 break;
                    }   

                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));

                } else {                    
                    msgResponse.setResponseCode("ERROR");
                    msgResponse.setCode("PDA005");
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
                }
                
                // On a rejected request the map was cleared above, so the caller gets an empty map
                // with the status in msgResponse.
                return xmlReturned;
            }
                       
            writeInLog("START downloadRouteData for plant " + plantCode +" mobile "+ pdaCode +" at : " + sdftLogUS.format(today),1);
            
            writeInLog("RA Merge application version: "+versionPDA);
            fillSystemSettings(plant);
            setVersionPDA(versionPDA);
            debugLevel = getDebugLevel(plant);
                            
            // Assumes isValidRequest filled routeControlList with at least one entry when it
            // returns 0; only the first route control is downloaded.
            RouteControl routeControl = (RouteControl) routeControlList.get(0);      
            
            if(hasKNT)
            { 
                // update the email CNT usage report flag of the route control
            	pdStop.updateEmailStatusForStops(routeControl.getID());
            	boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(routeControl.getID());
            	pdRouteControl.updateRouteControlEmailCNTUsageRpt(routeControl.getID(), b ? 1 : 0);
            }
            
            // The business unit must be set before any export, because the exports below read it
            // from the session; the plant is attached to it afterwards.
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID()));
            writeInLog(" BusinessUnit(determined as first businessunit of plant of routecontrol) "+session.getCurrentBusinessUnit().getCode()+ " "+session.getCurrentBusinessUnit().getDescription());
            session.getCurrentBusinessUnit().setPlant(plant);
            
            // The order of these exports matters: exportStops fills exportedCusts, which the next
            // call reads.
            fillReturnedString(exportConfigXML(plant,routeControl),"configXML");
            fillReturnedString(exportAdjReasonsXML(plant.getLanguage()),"adjreasonXML");
            fillReturnedString(exportRouteControlXML(routeControl),"routeXML");              
            fillReturnedString(exportContactCategoryXML(plant),"contactCategoriesXML");
            
            exportStops(routeControl, plant);  
            
                       
            exportFilesOnCustomer(exportedCusts,routeControl);
         
                  
            if(BKLModuleActive)
            {
                fillReturnedString(exportFlagsXML(plant),"flagsXML");               
                fillReturnedString(exportFinishingMethodsXML(plant),"finishingMethodsXML");
                fillReturnedString(exportProductsXML(),"productsXML");
            }
            
            // delivery notes and pickup notes
            fillReturnedString(exportDeliveryNotesXML(routeControl, plant, versionPDA),"deliveryNotesXML");
            
            try {
                // Marks the route as downloaded only after all exports finished; if storing fails,
                // the error is logged and the already built map is still returned.
                routeControl.setPocketPCStatus(1);// 1 = downloaded
                pdRouteControl.storeInfo(routeControl);
                
                updateMobileDevice(versionPDA);
                
                // This commit covers the route-control status and the mobile-device update
                // together.
                Transaction.commit();
                writeInLog(" Route " + routeControl.getRoute().getRouteNumber() + " for " + sdftLogUS.format(routeControl.getDrivingDate()) + " successfully downloaded ");
            } catch (Exception e) {
            	writeInLog("Error when update route control for route control ID ! " + routeControl.getID() + " error msg"+e.getMessage(), 3, e);
            }

            return xmlReturned;
        }
        catch(Exception ex)
        {
            writeInLog("Error dowloading data from ABSSolute ! " + ex.getMessage(), 3, ex);
            // Any failure in the main block rolls back and falls through to return whatever
            // entries were stored before the error.
            Transaction.rollback();     
            
        }finally {
            today = new Timestamp(System.currentTimeMillis());
            writeInLog("END downloadRouteData " + sdftLogUS.format(today),1);
            // The log is closed on every path, including the early return for a rejected request.
            if(log!=null) log.close();
            
            
        }
        return xmlReturned;    
    }
    
   
    private void setMessageResponse(String messageID, String message, String code, String responseCode) {
    	  	
        msgResponse.setMessageID(messageID);
        msgResponse.setMessage(message);
        msgResponse.setResponseCode(responseCode);
        msgResponse.setCode(code);
    }
   
    @SuppressWarnings({ "rawtypes" })
    @AbsTransactional   
    public void uploadRouteData(PDARouteDataUSUploadRequest pdaDataRequest) throws ServerArchipelException {   
    	Timestamp today = new Timestamp(System.currentTimeMillis());
        ObjectFactory objFactory = new ObjectFactory();
        xmlReturned.clear();
        String plantCode = pdaDataRequest.getPDARouteDataUSUpload().getPlantCode();
        String pdaCodeAndVersion = pdaDataRequest.getPDARouteDataUSUpload().getPDACode(); 
        String pdaCode = null;
        String versionPDA = null;

        // The PDA code may carry the app version after a ";;" separator, for example "PDA7;;3.2"
        // gives code "PDA7" and version "3.2"; with no separator the version stays null.
        String[] codeAndVersion = pdaCodeAndVersion.split(";;");
        pdaCode = codeAndVersion[0];
        if(codeAndVersion.length == 2){
        	 versionPDA = codeAndVersion[1];
        }
        
        try
        {
            msgResponse = objFactory.createABSServiceResponse();            
            // The initial message ID is the download ID; every status path below overwrites it
            // with the upload ID, while a successful upload keeps the download ID.
            setMessageResponse("PDAROUTEDATAUSDOWNLOAD", " ", "OK", " ");
            
                        
            // The status check happens before the session setup, but its result is used only after
            // the business unit and debug level are set, so the request is rejected later.
            int status = isValidRequest(plantCode, pdaCode,false,"Upload from PDA");   

            // Uses the plant loaded by isValidRequest; if the plant is null this throws and the
            // generic PDA005 error is returned.
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant((plant.getID())));
            writeInLog(" BusinessUnit(determined as first businessunit of plant of routecontrol) "+session.getCurrentBusinessUnit().getCode()+ " "+session.getCurrentBusinessUnit().getDescription());
            session.getCurrentBusinessUnit().setPlant(plant);
            
            debugLevel = getDebugLevel(plant);
            
            writeInLog("START import for plant " + plantCode +" and mobile "+ pdaCode +" at : " + sdftLogUS.format(today));
            
            if(versionPDA != null)
            	writeInLog("RA Merge application version: "+ versionPDA);
        
           if(status != 0)
            {
                if(status>0){
                    setMessageResponse("PDAROUTEDATAUSUPLOAD", " ", "WARNING", " ");
                    
                    String codeError = "";
                                        
                    // Only statuses 1 and 2 get a code; other positive statuses produce a warning
                    // with an empty code and message lookup.
                    if(status == 1)  
                        codeError = "PDA001";                   
                    if(status == 2) 
                        codeError = "PDA002";
                    
                    setMessageResponse("PDAROUTEDATAUSUPLOAD",ErrorMessages.getInstance().getMessage(codeError), codeError, " ");   
                  
                } else {                  
                	setMessageResponse("PDAROUTEDATAUSUPLOAD",ErrorMessages.getInstance().getMessage("PDA005"), "PDA005", "ERROR");
                }
                
                return;
            }
            
            if(debugLevel >= 6)
            {
                writeInLog("Received XML strings :",5);                    
                writeInLog("GarmentFlags: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags()),5);                   
                writeInLog("InvTransactions: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions()),5);                   
                writeInLog("Invoices: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices()),5);                    
                writeInLog("GarmToReplace: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace()),5);                    
                writeInLog("Safety: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()),5);  
                
                writeInLog("Transaction: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()),5);  
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getDeliveryTransactions()),5);   
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getStopTransactions()),5);   
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getRouteTransactions()),5);
                
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()),5); 
            }
            
            //-------------------------------------------------------------------------------------------------------------
            //import all the information for each route
            //-------------------------------------------------------------------------------------------------------------
                        
            ArrayList safetyRoute = import20Safety(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()));            
            ArrayList garmentFlagsPerCust = importGarmentFlags(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags()));           
            ArrayList garmentToReplacePerCust = importGarmentToReplace(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace()));          
            ArrayList invTransPerCust = importInvTrans(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions()));        
            ArrayList invTransContractPerCust = importInvContractTrans(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()));            
            ArrayList invoices = importInvoiceXML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices()));   
            ArrayList delSignatures = null;
                      
            
            //SIGNATURES for CUSTS//
            if(getSettlementActive()){ 
            	invoices = importSign20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()), invoices);
            }else {
            	delSignatures = importDelSign20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()));
            }
            ArrayList callWavs = importCall20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls()));
            
            //----------------------------------------------------------------------------------------------------------------            
            //save or update everything into the DataBase
            //----------------------------------------------------------------------------------------------------------------           
            importNoTransaction(safetyRoute,
            					plant, pdaCode, garmentFlagsPerCust, garmentToReplacePerCust,
                                invTransPerCust, invTransContractPerCust, invoices);
            
            // The three transaction streams are processed in the order delivery, stop, route; the
            // boolean flags select which kind each call handles.
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getDeliveryTransactions()),false,false,true,null, null);
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getStopTransactions()),false,true,false,callWavs, delSignatures);
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getRouteTransactions()),true,false,false,null,null);
          
            // One commit covers all imported data; any exception before it skips the commit and
            // sets an ERROR PDA005 response.
            Transaction.commit();

        }
        catch(Exception ex)
        {
            writeInLog("Error upload data from ABSSolute ! " + ex.getMessage(), 3, ex);    
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error upload data from ABSSolute ! " + ex.getMessage());
            msgResponse.setResponseCode("ERROR");
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
        }
        finally {
            today = new Timestamp(System.currentTimeMillis());
           
        }
        
    }
    
    
}
