package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSPrintReport;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.printreportrequest.PrintReportRequest;

/**
 * Web service step of the PRINTREPORT function: the request goes to InterfaceBOSPrintReport, which
 * answers the response body and fills the response header.
 */
public class ProcessPrintReport extends WebServiceProcess {

	/**
	 * Hands the PrintReportRequest of the request to InterfaceBOSPrintReport and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSPrintReport interfaceBOS = Main.getBean(InterfaceBOSPrintReport.class);
		PrintReportRequest request = (PrintReportRequest) getObjectBodyRequest(PrintReportRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		// The request and header are passed whole; the session is not used here.
		String response = interfaceBOS.processReportRequest(request, header);
		// Read after processReportRequest, which fills the server response.
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}
}
