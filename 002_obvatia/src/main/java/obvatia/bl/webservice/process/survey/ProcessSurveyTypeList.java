package obvatia.bl.webservice.process.survey;

import obvatia.bl.customer.SurveyType;
import obvatia.bl.webservice.process.ResponseXMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the SURVEYTYPELIST function.
 */
public class ProcessSurveyTypeList {

	private ProcessSurveyTypeList() {
	}

	/**
	 * @param surveyTypes the survey types (may be null)
	 */
	public static String convertToXML(ArrayList<SurveyType> surveyTypes) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("SurveyTypeListResponse");
		if (surveyTypes != null) {
			for (SurveyType surveyType : surveyTypes) {
				xml.begin("SurveyType");
				xml.add("SurveyType_ID", Long.valueOf(surveyType.getID()));
				xml.end();
			}
		}
		return xml.toXML();
	}
}
