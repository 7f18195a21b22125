/*
 * Serves the PDA route data download. The integer part of the client's app version selects a route
 * assistant bean. That bean supplies a map of named XML fragments, which are packed into a
 * PDARouteDataUSDownloadResponse, marshalled, and zipped and encoded for version 12 and above.
 * routeAssistant and pdaResponse are instance fields shared by doExecute, fillResponse and
 * replaceXMLCode. The assistant must therefore be chosen before fillResponse runs, because
 * replaceXMLCode asks it whether zip is in use.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteAssistantBasicWebServices;
import obvatia.bl.billing.RouteAssistantMergeWS;
import obvatia.bl.billing.RouteAssistantWebServices;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadrequest.PDARouteDataUSDownloadRequest;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadresponse.PDARouteDataUSDownloadResponse;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.bind.JAXBException;

public class ProcessPDARouteDataUSDownload extends WebServiceProcess {

  RouteAssistantBasicWebServices routeAssistant;

  public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

    WebServiceResponse webServiceResponse = new WebServiceResponse();
    PDARouteDataUSDownloadRequest pdaDataRequest = null;
    ABSServiceHeader msgHeader = null;
    //get Request object
    String jaxbContext = PDARouteDataUSDownloadRequest.class.getPackage().getName();
    pdaDataRequest = (PDARouteDataUSDownloadRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

    // we have to call Route assistant depending on version
    // if version is 20 or higher, use the merge route assistant.
    int versionMajor = -1;
    try {
      // Parsing as a double and truncating keeps only the major number. For example, "12.03"
      // becomes 12 and "20.5" becomes 20. Non-numeric or null text throws, is only logged, and
      // leaves versionMajor at -1.
      versionMajor = (Double.valueOf(pdaDataRequest.getPDARouteDataUSDownload().getAppVersion())).intValue();
      //this will ensure a code +.x is not considered
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("version number exception ").append(pdaDataRequest.getPDARouteDataUSDownload().getAppVersion()).toString());      
    }

    // Any version below 20, including the -1 left by a parse failure, goes to
    // RouteAssistantWebServices.
    if (versionMajor < 20) {
      routeAssistant = Main.getBean(RouteAssistantWebServices.class);
    } else {
      // new version
      routeAssistant = Main.getBean(RouteAssistantMergeWS.class);
    }
    // initPD is called on the chosen bean before any other call to it.
    routeAssistant.initPD();

    //get header object
    jaxbContext = ABSServiceHeader.class.getPackage().getName();
    msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
    webServiceRequest.setFunction(msgHeader.getFunction());

    //execute BOS method

    HashMap xmlHashMap = routeAssistant.downloadRouteDataUS(pdaDataRequest.getPDARouteDataUSDownload().getPlantCode(), pdaDataRequest.getPDARouteDataUSDownload().getPDACode(), pdaDataRequest.getPDARouteDataUSDownload().getAppVersion());
    fillResponse(xmlHashMap);
    jaxbContext = PDARouteDataUSDownloadResponse.class.getPackage().getName();
    int chset=0;
    try {
      // If the EXPORTCHARSET lookup throws, the error is logged and setting value 0 is used.
      chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
    }
    catch(Exception ex) {
      chset=0;
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
    }
    String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
    charsetName = "CP1250";
    if(!charsetName.startsWith("ISO"))
      charsetName = "ISO-8859-1";
    charsetName = "ISO-8859-1";
    String s = convertObjectToXML(jaxbContext, pdaResponse, charsetName, false);
    webServiceResponse.setWebServiceResponse(s);
    //convert response header
    jaxbContext = ABSServiceResponse.class.getPackage().getName();
    // The request's message ID is copied into the assistant's response header before it is
    // marshalled, so the reply can be matched to the request.
    routeAssistant.getABSServerResponse().setMessageID(msgHeader.getMessageID());
    webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, routeAssistant.getABSServerResponse(), charsetName, false));
    webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, routeAssistant.getABSServerResponse(), charsetName, false));

    // Versions 12 and above get the response zipped, compared by the major number read above.
    if (webServiceResponse.getWebServiceResponse()!=null && versionMajor >= 12) {
      webServiceResponse.setWebServiceResponse(zipAndEncode(webServiceResponse.getWebServiceResponse().toString(),
       charsetName));
    }
    return webServiceResponse;
  }
  /**
   * Holds the response built by fillResponse and marshalled afterwards in doExecute.
   */
  PDARouteDataUSDownloadResponse pdaResponse;

  /**
   * Returns "" when the map is empty, the key is absent or the value is empty. Map values may be a
   * StringBuffer or a String: a ClassCastException on the StringBuffer cast makes it re-read the
   * value as a String. When the assistant reports zip in use, the text is returned unchanged and
   * untrimmed.
   */
  private String replaceXMLCode(HashMap xmlHashMap, String xmlStr) {
    if (xmlHashMap != null && xmlHashMap.size() <= 0) {
      return "";
    }
		String s;
		try  {
			StringBuffer line = (StringBuffer) xmlHashMap.get(xmlStr);
			if (line == null) {
				return "";
			}
  		s = line.toString();
		}
		catch (ClassCastException exc) {
			s = (String) xmlHashMap.get(xmlStr);
		}


    if (s.equals("")) {
      return "";
    }
  	// this act as a flag to send or not archive data or file like config
  	if (routeAssistant.isUsedZip()) {
  		return s;
  	}
  	// Outside zip mode the angle brackets are swapped for tokens, so "<a>" becomes "!;!a#;#", and
  	// the result is then trimmed.
  	s = s.replaceAll("<", "!;!");
  	s = s.replaceAll(">", "#;#");
  	return s.trim();
    
  }

  /**
   * Every response field is set, and each key missing from the map becomes an empty string rather
   * than null.
   */
  private void fillResponse(HashMap xmlHashMap) throws JAXBException, FileNotFoundException, IOException {
    obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadresponse.ObjectFactory objFactory = new obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadresponse.ObjectFactory();
    
    pdaResponse = objFactory.createPDARouteDataUSDownloadResponse();
    pdaResponse.setConfiguration(replaceXMLCode(xmlHashMap, "configXML"));
    pdaResponse.setAdjustmentReasons(replaceXMLCode(xmlHashMap, "adjreasonXML"));
    pdaResponse.setContactCalls(replaceXMLCode(xmlHashMap, "callsXML"));
    pdaResponse.setContactCategories(replaceXMLCode(xmlHashMap, "contactCategoriesXML"));
    pdaResponse.setSafetyChecks(replaceXMLCode(xmlHashMap, "safetyChecksXML"));
    pdaResponse.setRoute(replaceXMLCode(xmlHashMap, "routeXML"));
    pdaResponse.setStopHeader(replaceXMLCode(xmlHashMap, "stopHeaderXML"));
    pdaResponse.setStopData(replaceXMLCode(xmlHashMap, "stopDataXML"));
    pdaResponse.setInvoices(replaceXMLCode(xmlHashMap, "invoicesXML"));
    pdaResponse.setSoilTickets(replaceXMLCode(xmlHashMap, "soilTicketsXML"));
    pdaResponse.setDepartments(replaceXMLCode(xmlHashMap, "departmentsXML"));
    pdaResponse.setFunctions(replaceXMLCode(xmlHashMap, "functionsXML"));
    pdaResponse.setLockers(replaceXMLCode(xmlHashMap, "lockersXML"));
    pdaResponse.setEmblemTemplates(replaceXMLCode(xmlHashMap, "emblemTemplatesXML"));
    pdaResponse.setFinishingmethods(replaceXMLCode(xmlHashMap, "finishingMethodsXML"));
    pdaResponse.setWearers(replaceXMLCode(xmlHashMap, "wearersXML"));
    
    pdaResponse.setCustomerProducts(replaceXMLCode(xmlHashMap, "customerProductsXML"));

    pdaResponse.setFlags(replaceXMLCode(xmlHashMap, "flagsXML"));
    pdaResponse.setProducts(replaceXMLCode(xmlHashMap, "productsXML"));
    pdaResponse.setDeliverySchemes(replaceXMLCode(xmlHashMap, "delSchemeXML"));
    pdaResponse.setContractProducts(replaceXMLCode(xmlHashMap, "contractProductsXML"));
    pdaResponse.setCustomerContracts(replaceXMLCode(xmlHashMap, "customerContractsXML"));
    pdaResponse.setDeliveryNotes(replaceXMLCode(xmlHashMap, "deliveryNotesXML"));
    pdaResponse.setWords(replaceXMLCode(xmlHashMap, "wordsXML"));
  }

  /**
   * Writes the string to the named file as UTF-8. An I/O error is only logged, and the writer is
   * closed in finally even after a failed write.
   */
  private void writeXML(String fileName, String xmlString) {
   OutputStreamWriter fileOutputXML = null;
   try {
      fileOutputXML = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
      fileOutputXML.write(xmlString);
      fileOutputXML.flush();
    } catch (IOException e) {
      ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file " + fileName);
    } finally {
      if (fileOutputXML != null) {
        try {
          fileOutputXML.close();
        } catch (IOException ioe) {
          ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file " + fileName);
        }
      }
    }
  }
}
