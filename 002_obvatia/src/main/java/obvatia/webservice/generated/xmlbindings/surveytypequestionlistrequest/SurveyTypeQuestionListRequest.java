// XML binding for the SurveyTypeQuestionListRequest element.

package obvatia.webservice.generated.xmlbindings.surveytypequestionlistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the SurveyTypeQuestionListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "surveyTypeCode" })
@XmlRootElement(name = "SurveyTypeQuestionListRequest")
public class SurveyTypeQuestionListRequest {

    // Filled by field access during unmarshalling; null when the element is absent.
    @XmlElement(name = "SurveyTypeCode")
    protected String surveyTypeCode;

    /**
     * @return the SurveyTypeCode element
     */
    public String getSurveyTypeCode() {
        // There is no empty default here: an absent code comes back as null, so check
        // isSetSurveyTypeCode first.
        return surveyTypeCode;
    }

    /**
     * @return true if the SurveyTypeCode element is present
     */
    public boolean isSetSurveyTypeCode() {
        return (this.surveyTypeCode != null);
    }
}
