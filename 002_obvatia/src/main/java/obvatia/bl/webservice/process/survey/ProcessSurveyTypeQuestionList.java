/*
 * Serves survey type question list requests. doExecute passes the bound
 * SurveyTypeQuestionListRequest and the header to the business object from Main.getBean, then
 * wraps its string answer with that object's server response. The static convertToXML writes one
 * SurveyTypeQuestion element per question, in list order, holding the question ID and its category
 * ID.
 */
package obvatia.bl.webservice.process.survey;

import obvatia.bl.Main;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.survey.InterfaceBOSSurveyTypeQuestionList;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveytypequestionlistrequest.SurveyTypeQuestionListRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the SURVEYTYPEQUESTIONLIST function: the questions of a survey type with their
 * category.
 */
public class ProcessSurveyTypeQuestionList extends WebServiceProcess {

	/**
	 * Hands the SurveyTypeQuestionListRequest of the request to InterfaceBOSSurveyTypeQuestionList and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSSurveyTypeQuestionList interfaceBOS = Main.getBean(InterfaceBOSSurveyTypeQuestionList.class);
		SurveyTypeQuestionListRequest request = (SurveyTypeQuestionListRequest) getObjectBodyRequest(SurveyTypeQuestionListRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processSurveyTypeQuestionList(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param questions the questions (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyTypeQuestion> questions) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyTypeQuestionListResponse");
		// A null list and an empty list both give a bare SurveyTypeQuestionListResponse root.
		if (questions != null) {
			for (SurveyTypeQuestion question : questions) {
				xml.begin("SurveyTypeQuestion");
				xml.add("SurveyTypeQuestion_ID", Long.valueOf(question.getID()));
				// A question without a category sends -1 instead of failing on the null. For
				// example, question 12 with no category gives IDs 12 and -1.
				xml.add("SurveyTypeQuestionCategory_ID", Long.valueOf(question.getSurveyTypeQuestionCategory() != null ? question.getSurveyTypeQuestionCategory().getID() : -1L));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
