package obvatia.bl.billing;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.XMLHelper;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest.PDARouteDataUSUploadRequest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service
@Scope("prototype")
public class RouteAssistantWebServices  extends RouteAssistantEUWS {

    /**
     * Adds the Delivery Schemes XML file to the returned files.
     */
    public void exportDeliveryScheme() throws Exception {
    	// Without the contract module nothing is added to the returned files.
    	if (!hasModuleContract) return;
        try {
        	final String filename = "DeliverySchemes.xml";
            StringBuffer line = new StringBuffer("");
            // A failure while building the XML is logged here and leaves line unchanged, so the
            // empty check below skips the file.
            try {
                line = exportDelSchemeXML();
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
            }
            // A null or empty result adds neither the file name nor the data. This keeps
            // xmlFileReturned made of name and data pairs.
            if ( (line == null) || ( line.toString().equals( "" ) ) ) {
                return;
            }
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch (Exception ex) {
        	writeInLog( ex.getMessage(), 3 );
        }
    }

    /**
     * Returns the Delivery Schemes xml string
     */
    public StringBuffer exportDelSchemeXML()  throws ServerArchipelException {
        try {
            if (!hasModuleContract) return null;
            StringBuffer strLine = new StringBuffer();
            strLine.append( IRouteAssistantBasicWebServices.ST ).append( "DSS" ).append( IRouteAssistantBasicWebServices.ED );
            Language currentLang = null;

            // The plant language is used when a plant is set; otherwise the session language is
            // used.
            if ( this.plant != null ) {
                currentLang = this.plant.getLanguage();
            }
            else {
                currentLang = this.session.getCurrentLanguage();
            }
            ArrayList delSchemes = pdDeliveryScheme.getCollectionForPDA( currentLang );
            // The iterator is created before the null test, so a null list throws here and the
            // method returns null through the catch.
            Iterator it = delSchemes.iterator();
            // With no schemes the output is still an empty DSS wrapper and not an empty string, so
            // exportDeliveryScheme still adds the file.
            if( delSchemes!=null && delSchemes.size()>0 ){
               while ( it.hasNext() ){
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "DS" ).append( IRouteAssistantBasicWebServices.ED );
                  DeliveryScheme ds = (DeliveryScheme) it.next();
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "I" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getID() ).append( IRouteAssistantBasicWebServices.ST ).append( "/I" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "C" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getCode() ).append( IRouteAssistantBasicWebServices.ST ).append( "/C" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "D" ).append( IRouteAssistantBasicWebServices.ED ).append( ds.getDescription( currentLang ).getDescription() ).append( IRouteAssistantBasicWebServices.ST ).append( "/D" ).append( IRouteAssistantBasicWebServices.ED );
                  strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/DS" ).append( IRouteAssistantBasicWebServices.ED );
                }
            }
            strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/DSS" ).append( IRouteAssistantBasicWebServices.ED );
            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
        return null;
    }

    /**
     * Adds the Customer Contracts XML file to the returned files.
     */
    public void exportCustomerContracts(Stop stop) throws Exception {
    	if (!BKLModuleActive) return;
    	if (!hasModuleContract) return;
    	// Only devices that report a Route Assistant version go through this check; with no device
    	// the export still runs. The compare is on strings, so "9.50" sorts after "13.00" and is
    	// not skipped.
    	if (mobileDevice != null && mobileDevice.getRouteAssistantVersion().compareTo("13.00") < 0) return;
        try {
        	// The file name carries the customer ID, for example customer 42 gives
        	// "Contracts_42.xml". This keeps one file per stop's customer.
        	final String filename = "Contracts_" + String.valueOf(stop.getCustomer().getID()) + ".xml" ;
            StringBuffer line = new StringBuffer( "" );
            try{
                line = exportCustomerContractsXML( stop,true );
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage() );
            }
            if ((line == null) || (line.toString() == null) || ( line.toString().equals( "" ) ) ) return;
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch ( Exception ex ) {
        	writeInLog( ex.getMessage(), 3 );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
    }

    /**
     * Returns the Customer Contracts xml string
     */
    public StringBuffer exportCustomerContractsXML( Stop stop, boolean createFileYN )  throws ServerArchipelException {
        try {
            if ( !hasModuleContract ) return null;
            StringBuffer strLine = new StringBuffer();
            // -1 is replaced on both branches; it is only the initial value.
            long currentLang = -1;
            if ( this.plant != null ) {
            	currentLang = this.plant.getLanguage().getID();
            }
            else {
            	currentLang = this.session.getCurrentLanguage().getID();
            }
           // The day of week is worked out from the route's driving date and passed along with
           // that date.
           StringBuffer strBuf = pdProductListPerCustomer.getPDAContractCustomer(stop.getCustomer().getID(), stop.getCustomer().getNumber(),stop.getRouteControl().getID(),stop.getRouteControl().getDrivingDate(),ABSUtil.getABSDayOfWeek(stop.getRouteControl().getDrivingDate()) , currentLang, false );
           // When the data layer gives nothing back, the result is an empty buffer, so the caller
           // adds no file.
           if ( strBuf != null && strBuf.toString() != null) {
        	   // For a file the data is wrapped in CCS. Otherwise it is wrapped in a
        	   // CustContractData element that carries the customer ID as an attribute.
        	   if (!createFileYN) {
        		   strLine.append(IRouteAssistantBasicWebServices.ST + "CustContractData CustID =\"" + stop.getCustomer().getID()
                           + "\"" + IRouteAssistantBasicWebServices.ED );
                 }
                 else {
                   strLine.append( IRouteAssistantBasicWebServices.ST ).append( "CCS" ).append( IRouteAssistantBasicWebServices.ED );
                 }
        	   strLine.append(strBuf);
        	   if (!createFileYN) {
        		   strLine.append(IRouteAssistantBasicWebServices.ST + "/CustContractData" + IRouteAssistantBasicWebServices.ED );
                 }
                 else {
                   strLine.append( IRouteAssistantBasicWebServices.ST ).append( "/CCS" ).append( IRouteAssistantBasicWebServices.ED );
                 }
           }

            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return null;
    }

    /**
     * Adds the Product Contracts XML file to the returned files.
     */
    public void exportProductContracts() throws Exception {
    	if (!BKLModuleActive) return;
    	if (!hasModuleContract) return;
    	if (mobileDevice != null && mobileDevice.getRouteAssistantVersion().compareTo("13.00") < 0) return;
        try {
        	final String filename = "ContractProduct.xml";
            StringBuffer line = new StringBuffer( "" );
            try{
                line = exportProductContractsXML( true );
            }
            catch ( Exception e ) {
            	writeInLog( e.getMessage() );
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
            if ( (line == null) || ( line.toString().equals( "" ) ) ) return;
            //Add file name and data to the returned files
            xmlFileReturned.add(filename);
            xmlFileReturned.add(line.toString() );
        }
        catch ( Exception ex ) {
           writeInLog( ex.getMessage(), 3 );
           ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
    }

    /**
     * Returns the Product Contracts xml string
     */
    public StringBuffer exportProductContractsXML( boolean createFileYN )  throws ServerArchipelException {
        try {
        	if (!hasModuleContract) return null;
            StringBuffer strLine = new StringBuffer();

            // The ProductContractData wrapper is added only when no file is being created, and the
            // file body is left unwrapped.
            if (!createFileYN) {
            	strLine.append( IRouteAssistantBasicWebServices.ST + "ProductContractData " + IRouteAssistantBasicWebServices.ED );
            }
            long currentLang = -1;
            long plantID = -1;
            if ( this.plant != null ) {
            	plantID = this.plant.getID();
            	currentLang = this.plant.getLanguage().getID();
            }
            else {
            	currentLang = this.session.getCurrentLanguage().getID();
            	// Without a plant, the plant ID comes from the session's current business unit, so
            	// a session with no business unit throws here.
            	plantID = this.session.getCurrentBusinessUnit().getPlant().getID();
            }
            // With no device, or when an initial load is needed, null is passed instead of the
            // last load time. This asks for the full product set rather than only the changes.
            strLine.append(this.pdProductListPerCustomer.getPDAContractProducts(plantID,((this.mobileDevice == null) || mobileDevice.isInitialLoadRequired()) ? null : mobileDevice.getLastLoadStartTimestamp(), currentLang, false) );
            if (!createFileYN) {
            	strLine.append( IRouteAssistantBasicWebServices.ST + "/ProductContractData " + IRouteAssistantBasicWebServices.ED );
            }
            return strLine;
        }
        catch ( Exception ex ) {
            writeInLog( this.log, ex.getMessage() );
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() );
        }
        return null;
    }
    
    @AbsTransactional
    public void uploadRouteDataUS(final PDARouteDataUSUploadRequest pdaDataRequest) throws ServerArchipelException {
        ArrayList safety = null;
        ArrayList routeControls = null;
        ArrayList invTransPerCust = null;
        ArrayList invTransContractPerCust = null;
        ArrayList garmentFlagsPerCust = null;
        ArrayList garmentToReplacePerCust = null;
        // This timestamp is used only in the start log line.
        final Timestamp today = new Timestamp(System.currentTimeMillis());
        final ObjectFactory objFactory = new ObjectFactory();
        // Results from a previous call on this instance are discarded before the new response is
        // built.
        this.xmlReturned.clear();
        final String plantCode = pdaDataRequest.getPDARouteDataUSUpload().getPlantCode();
        final String pdaCode = pdaDataRequest.getPDARouteDataUSUpload().getPDACode();
        // The response defaults to OK with blank message and code; the status checks below
        // overwrite these fields.
        try {msgResponse=objFactory.createABSServiceResponse();
          msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");	  
          msgResponse.setMessage(" ");
          msgResponse.setResponseCode("OK");
          msgResponse.setCode(" ");
          final int status = isValidRequest(plantCode,pdaCode, false, "Upload from PDA");
          this.debugLevel = getDebugLevel(this.plant);
          this.setVersionPDA(this.versionPDA);
          this.writeInLog("START import US for plant "+plantCode+" and mobile "+pdaCode+" at : "+this.sdftLogUS.format(today));
          // Zero means the request is valid. 1 and 2 return a WARNING with PDA001 or PDA002, any
          // other positive value returns a WARNING with an empty code, and a negative value
          // returns ERROR PDA005. In every one of these cases nothing is imported.
          if (status != 0) {
            if (status > 0) {
              msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
              msgResponse.setResponseCode("WARNING");
              String codeError = "";
              if (status == 1) {
                codeError = "PDA001";
              }
              if (status == 2) {
                codeError = "PDA002";
              }
              msgResponse.setCode(codeError);
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));              
              return;
            }
            else {
              msgResponse.setResponseCode("ERROR");
              msgResponse.setCode("PDA005");
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
              return;
            }
          }
          // Full payload dumps are written only at debug level 6 or above, because they can be
          // large.
          if (this.debugLevel>=6) {
              this.writeInLog("Received XML strings :",5);
              this.writeInLog("Routes: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getRoutes(),true,false,true),5);
              this.writeInLog("GarmentFlags: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags(),true,true,true),5);
              this.writeInLog("InvTransactions: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions(),true,true,true),5);
              this.writeInLog("Invoices: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices(),true,true,true),5);
              this.writeInLog("GarmToReplace: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace(),true,true,true),5);
             // remove Wav string
              String callstr = getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls(),true,true,true);
              String calls = callstr;
              // Each pass cuts one escaped Wav element, from its opening tag through its closing
              // tag, so the logged call data leaves out the recordings. The test is "> 0", so a
              // Wav tag at the very start of the string is never removed, and a Wav without a
              // closing tag would make the substring run from a bad index.
              while(calls.indexOf("&lt;Wav&gt;")>0){
            	 int idxWavStart = calls.indexOf("&lt;Wav&gt;");
                 int idxWavEnd = calls.indexOf("&lt;/Wav&gt;");  
                 calls = calls.substring(0, idxWavStart)+ calls.substring(idxWavEnd+"&lt;/Wav&gt;".length(),calls.length()); 
              }
              this.writeInLog("ContactCall: "+calls,5);
              this.writeInLog("Config: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getConfigXML(),true,false,true),5);
              this.writeInLog("Safety: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()),5);
              this.writeInLog("Transaction: "+getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()),5);
          }
          routeControls = (ArrayList) null;
          boolean callChanged = false;
          // The contact calls are read with the three-flag form of getXMLFromWS only when the raw
          // text holds "!quot;"; any other text goes through the one-argument form.
          if(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls().indexOf("!quot;") >=0)callChanged=true;
          routeControls = this.importRouteControls( getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getRoutes(),true,false,true),
        		  								    getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices(),true,true,true),
        		  								    callChanged?getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls(),true,true,true):
        		  								    	getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls()),
        		  								    getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()),plantCode,pdaCode );
          if (routeControls != null && routeControls.size() > 0) {
              RouteControlXML rcXML = (RouteControlXML) routeControls.get(0);
              RouteControl rc = new RouteControl(rcXML.getID());
              pdRouteControl.load(rc);
              
              // A settlement status of 2 gives warning PDA006 and anything above 2 gives PDA007.
              // The import carries on after either warning, and a later failure can still
              // overwrite the response with an error.
              if (rc.getSettlementstatus()>1) {
            	 if (rc.getSettlementstatus()==2) {
                   msgResponse.setResponseCode("WARNING");
                   msgResponse.setCode("PDA006");
                   msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA006"));
            	 }
            	 else {
            	   msgResponse.setResponseCode("WARNING");
                   msgResponse.setCode("PDA007");
                   msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA007"));
            	 }
              }
              // The session business unit comes from the first route control only, and it gets the
              // plant resolved by isValidRequest. When no unit is found the message is only logged
              // and the upload still goes on.
              session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(rc.getID()));
              if(session.getCurrentBusinessUnit() != null) {
                session.getCurrentBusinessUnit().setPlant(this.plant);
                writeInLog("Found businessunit with code " + session.getCurrentBusinessUnit().getCode(), 1);
              }
              else {
            	writeInLog("No businessunit found for routeControl ID " + rc.getID() + " ." + 
            			"Download data process will be stopped. Please check data ! " , 1);
              }
          }
          safety = importSafety(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks(),true,false,true));
          garmentFlagsPerCust = importGarmentFlags(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags(),true,true,true));
          garmentToReplacePerCust = importGarmentToReplace(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace(),true,true,true));
          invTransPerCust = importInvTrans(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions(),true,true,true));
          ConfigXML configXML = importConfig(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getConfigXML(),true,false,true));
          invTransContractPerCust = importInvContractTrans(getXMLFromWS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions(),true,true,true));
          // importConfig returns null for empty or unparseable config text, and then getVersion
          // throws. That exception reaches the outer catch and the response becomes ERROR PDA005.
          routeControls = billingService.uploadRouteControlsFromPocketPC( null,
                                                                                      null, routeControls,
                                                                                      safety, "",
                                                                                      configXML.getVersion(),
                                                                                      garmentFlagsPerCust,
                                                                                      garmentToReplacePerCust,
                                                                                      invTransPerCust,
                                                                                      invTransContractPerCust,
                                                                                      log,
                                                                                      plantCode,pdaCode);

          // A null result from the billing service is reported as ERROR PDA005. A non-null result
          // leaves the response as "OK" or as the settlement warning set above.
          if (routeControls == null) {
            msgResponse.setResponseCode("ERROR");
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
            return;
          }
        }
        catch (Exception ex) {
	    	writeInLog("Error upload data from ABSSolute ! " + ex.getMessage(), 3);
    	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error upload data from ABSSolute ! " + ex.getMessage());
            msgResponse.setResponseCode("ERROR");
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
            return;            
        }            
    }
    

    /**
     * Parses the routes XML into route controls.
     *
     * @param routeString String
     * @return list of route controls, or null when the string is empty or cannot be parsed
     */
    public ArrayList importRouteControls(final String routeString, final String invoiceString, final String callString,
    		final String signString, final String plantCode, final String pdaCode) throws Exception {
      // Null or empty route text gives null, and the caller then skips setting up the business
      // unit.
      if (routeString == null || "".equals(routeString))
        return null;
      try {
        final ArrayList routeControls = new ArrayList();
        final NodeList nodeList = XMLHelper.parseArgs(routeString, "Routes", getCharsetName());

        // One RouteControlXML is built for each route node, in document order; the upload reads
        // element 0 as the primary route.
        for (int i = 0; i < nodeList.getLength(); i++) {
          final Node node = nodeList.item(i);
          routeControls.add(getRouteControlXML( node, invoiceString,callString, signString,plantCode,pdaCode ));
        }
        return routeControls;
      }
      catch (Exception e) {
        writeInLog(" while parsing routeString " + routeString,
                       3);
      }
      return null;
    }

   

    /**
     * This returns the text of the first child only when the node's "name" attribute equals
     * nameNode, and "" otherwise. A matching node with no children throws.
     */
    private String getValueNode(Node nodeArt, String nameNode) {
      String atrNodeStr = "";
      if (nodeArt.getAttributes() == null)
        atrNodeStr = "";
      else if (nodeArt.getAttributes().getNamedItem("name") == null)
        atrNodeStr = "";
      else
        atrNodeStr = nodeArt.getAttributes().getNamedItem("name").getNodeValue();
      if (atrNodeStr.equals(nameNode)) {
        return nodeArt.getChildNodes().item(0).
            getNodeValue();
      }
      return "";
    }

    /**
     *
     * @param configString String
     * @return ConfigXML
     */
    public ConfigXML importConfig(String configString) throws Exception {
      // Null or empty config text gives null, as does a parse failure below.
      if (configString == null || "".equals(configString))
        return null;
      try {
        final NodeList nodeList = XMLHelper.parseArgs(configString, "Config", this.getCharsetName());
        final ConfigXML configXML = XMLHelper.getConfigXML(nodeList);
        return configXML;
      }
      catch (Exception e) {
        writeInLog("Error when parse configString xml args \n  :  " + configString,
                       3);
        return null;
      }
    }
}
