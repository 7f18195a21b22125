package obvatia.bl.webservice.process.survey;

import obvatia.bl.customer.SurveyScore;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the SURVEYSCORE function: the scores read in retrieve mode.
 */
public class ProcessSurveyScore {

	private ProcessSurveyScore() {
	}

	/**
	 * @param surveyScores the scores (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyScore> surveyScores) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyScoreResponse");
		if (surveyScores != null) {
			for (SurveyScore score : surveyScores) {
				xml.begin("SurveyScore");
				xml.add("SurveyScore_ID", Long.valueOf(score.getID()));
				xml.add("SurveyTypeQuestion_ID", Long.valueOf(score.getSurveyTypeQuestion() != null ? score.getSurveyTypeQuestion().getID() : -1L));
				xml.add("CustomerNumber", score.getCustomer() != null ? Long.valueOf(score.getCustomer().getNumber()) : null);
				xml.add("ContactPerson_ID", Long.valueOf(score.getContactPerson() != null ? score.getContactPerson().getID() : -1L));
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
