/*
 * Serves survey score requests. doExecute passes the bound SurveyScoreRequest and the header to
 * the business object from Main.getBean, then wraps its string answer with that object's server
 * response. The static convertToXML writes each score as its own SurveyScore element under one
 * SurveyScoreResponse root, keeping list order. The methods share no state.
 */
package obvatia.bl.webservice.process.survey;

import obvatia.bl.Main;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.survey.InterfaceBOSSurveyScore;
import obvatia.bl.webservice.process.ResponseXMLBuilder;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.surveyscorerequest.SurveyScoreRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the SURVEYSCORE function: the scores read in retrieve mode.
 */
public class ProcessSurveyScore extends WebServiceProcess {

	/**
	 * Hands the SurveyScoreRequest of the request to InterfaceBOSSurveyScore and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSSurveyScore interfaceBOS = Main.getBean(InterfaceBOSSurveyScore.class);
		SurveyScoreRequest request = (SurveyScoreRequest) getObjectBodyRequest(SurveyScoreRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processSurveyScore(session, request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param surveyScores the scores (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyScore> surveyScores) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyScoreResponse");
		// A null list and an empty list both give a bare SurveyScoreResponse root with no
		// SurveyScore elements.
		if (surveyScores != null) {
			for (SurveyScore score : surveyScores) {
				xml.begin("SurveyScore");
				xml.add("SurveyScore_ID", Long.valueOf(score.getID()));
				// A missing question or contact person is sent as -1, but a missing customer hands
				// null to add for CustomerNumber. Absence is therefore signalled differently among
				// these three fields.
				xml.add("SurveyTypeQuestion_ID", Long.valueOf(score.getSurveyTypeQuestion() != null ? score.getSurveyTypeQuestion().getID() : -1L));
				xml.add("CustomerNumber", score.getCustomer() != null ? Long.valueOf(score.getCustomer().getNumber()) : null);
				xml.add("ContactPerson_ID", Long.valueOf(score.getContactPerson() != null ? score.getContactPerson().getID() : -1L));
				// The contact person, date and remark go to add exactly as the getters return
				// them, so any of them may be null.
				xml.add("RandomSurveyContactPerson", score.getRandomSurveyContactPerson());
				xml.add("SurveyDate", score.getSurveyDate());
				xml.add("Score", Integer.valueOf(score.getScore()));
				xml.add("Remark", score.getRemark());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
