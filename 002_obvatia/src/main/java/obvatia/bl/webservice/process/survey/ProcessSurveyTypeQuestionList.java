package obvatia.bl.webservice.process.survey;

import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the SURVEYTYPEQUESTIONLIST function: the questions of a survey type with their
 * category.
 */
public class ProcessSurveyTypeQuestionList {

	private ProcessSurveyTypeQuestionList() {
	}

	/**
	 * @param questions the questions (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyTypeQuestion> questions) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyTypeQuestionListResponse");
		if (questions != null) {
			for (SurveyTypeQuestion question : questions) {
				xml.begin("SurveyTypeQuestion");
				xml.add("SurveyTypeQuestion_ID", Long.valueOf(question.getID()));
				xml.add("SurveyTypeQuestionCategory_ID", Long.valueOf(question.getSurveyTypeQuestionCategory() != null ? question.getSurveyTypeQuestionCategory().getID() : -1L));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
