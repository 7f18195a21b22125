/*
 * Serves survey type list requests. doExecute passes the bound SurveyTypeListRequest and the
 * header to the business object from Main.getBean, then wraps its string answer with that object's
 * server response. The static convertToXML writes one SurveyType element per type, holding only
 * its ID. For example, types 3 and 7 give two elements with SurveyType_ID 3 and 7.
 */
package obvatia.bl.webservice.process.survey;

import obvatia.bl.Main;
import obvatia.bl.customer.SurveyType;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.survey.InterfaceBOSSurveyTypeList;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveytypelistrequest.SurveyTypeListRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the SURVEYTYPELIST function.
 */
public class ProcessSurveyTypeList extends WebServiceProcess {

	/**
	 * Hands the SurveyTypeListRequest of the request to InterfaceBOSSurveyTypeList and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSSurveyTypeList interfaceBOS = Main.getBean(InterfaceBOSSurveyTypeList.class);
		SurveyTypeListRequest request = (SurveyTypeListRequest) getObjectBodyRequest(SurveyTypeListRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processSurveyTypeList(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param surveyTypes the survey types (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyType> surveyTypes) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyTypeListResponse");
		// A null list and an empty list both give a bare SurveyTypeListResponse root.
		if (surveyTypes != null) {
			// The loop keeps the list order, so the elements appear in the order the caller gave.
			for (SurveyType surveyType : surveyTypes) {
				xml.begin("SurveyType");
				xml.add("SurveyType_ID", Long.valueOf(surveyType.getID()));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
