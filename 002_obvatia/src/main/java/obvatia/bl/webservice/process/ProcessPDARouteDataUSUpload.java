/*
 * Serves the PDA route data upload. It reads the ABS header first, because the version digits
 * embedded in its application name decide which route assistant bean is used and whether the body
 * must be decoded and unzipped. It then unmarshals the request body and hands it to the
 * version-specific upload method. Only a response header is produced, echoing the request's
 * message ID.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteAssistantBasicWebServices;
import obvatia.bl.billing.RouteAssistantMergeWS;
import obvatia.bl.billing.RouteAssistantWebServices;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest.PDARouteDataUSUploadRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ProcessPDARouteDataUSUpload extends WebServiceProcess {

  RouteAssistantBasicWebServices routeAssistant;

  /**
   * The constant is six characters long, the same offset at which the version digits are cut from
   * the header's application name.
   */
  public final static String APPVERSION = "ABSPDA";

  public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

    WebServiceResponse webServiceResponse = new WebServiceResponse();
    String jaxbContext = PDARouteDataUSUploadRequest.class.getPackage().getName();
    ABSServiceHeader msgHeader = null;
    //get header object
    jaxbContext = ABSServiceHeader.class.getPackage().getName();
    msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
    String strPDAVers = "";
    // For example, an application name of "ABSPDA20" yields "20". Names of six characters or fewer
    // leave the version empty.
    if (msgHeader.getApplication() != null && msgHeader.getApplication().length() > 6) {
      strPDAVers = msgHeader.getApplication().substring(6, 8);
    }

    int versionMajor = -1;
    // An empty version string leaves versionMajor at -1. Text that is not numeric is logged and
    // also leaves -1.
    try {
      if (strPDAVers != null && !strPDAVers.equals(""))
        versionMajor = Integer.parseInt(strPDAVers);
    }
    catch(Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("version number exception ").append(strPDAVers).toString());      
    }
    // For version 20 and above, the body is always decoded and unzipped, and the two-digit version
    // string is passed to the merge assistant.
    if (versionMajor >= 20) {
      routeAssistant = Main.getBean(RouteAssistantMergeWS.class);
      routeAssistant.initPD();
      webServiceRequest.setWebServiceRequest(decodeAndUnzip(webServiceRequest.getWebServiceRequest().toString()));
      routeAssistant.setVersionPDA(strPDAVers);
    } else {
      routeAssistant = Main.getBean(RouteAssistantWebServices.class);
      routeAssistant.initPD();
      if (webServiceRequest.getWebServiceRequest() != null) {
        // Below version 20, a body that lacks the plain root name "PDARouteDataUSUpload" is
        // treated as zipped. It is decoded and the version is set to "12.00", while a plain body
        // gets "11.". A null body sets no version.
        if (webServiceRequest.getWebServiceRequest().toString().indexOf("PDARouteDataUSUpload") < 0) {
          webServiceRequest.setWebServiceRequest(decodeAndUnzip(webServiceRequest.getWebServiceRequest().toString()));
          routeAssistant.setVersionPDA("12.00");
        } else {
          routeAssistant.setVersionPDA("11.");
        }
      }
    }

    //get Request object
    jaxbContext = PDARouteDataUSUploadRequest.class.getPackage().getName();
    String requestStr = (String) webServiceRequest.getWebServiceRequest();
    // For version 20 and above, the merge assistant rewrites the XML string before it is
    // unmarshalled.
    if (versionMajor >= 20) requestStr = routeAssistant.setXML20WS(requestStr);
    PDARouteDataUSUploadRequest pdaDataRequest = (PDARouteDataUSUploadRequest) convertXMLToObject(jaxbContext, requestStr);

    webServiceRequest.setFunction(msgHeader.getFunction());
    //execute BOS method
    if (versionMajor >= 20) {
      ((RouteAssistantMergeWS) routeAssistant).uploadRouteData(pdaDataRequest);
    } else {
      ((RouteAssistantWebServices) routeAssistant).uploadRouteDataUS(pdaDataRequest);
    }
    //convert response header
    jaxbContext = ABSServiceResponse.class.getPackage().getName();
    // The request's message ID is copied into the response header. No response body is set, so
    // only the header is returned.
    routeAssistant.getABSServerResponse().setMessageID(msgHeader.getMessageID());
    webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, routeAssistant.getABSServerResponse()));
    return webServiceResponse;
  }

  /**
   * Writes the string to the named file as UTF-8. I/O errors are only logged, and the writer is
   * closed in finally.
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
