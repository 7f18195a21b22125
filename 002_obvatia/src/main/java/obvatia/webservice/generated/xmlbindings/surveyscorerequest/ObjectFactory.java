// XML binding: object factory of the surveyscorerequest binding classes.

package obvatia.webservice.generated.xmlbindings.surveyscorerequest;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package surveyscorerequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty SurveyScoreRequest
     */
    public SurveyScoreRequest createSurveyScoreRequest() {
        return new SurveyScoreRequest();
    }

    /**
     * @return a new, empty SurveyScoreRequest.AddSurveyScore
     */
    public SurveyScoreRequest.AddSurveyScore createSurveyScoreRequestAddSurveyScore() {
        // Each operation has its own Contact and SurveyTypeQuestion class. The create method must
        // match the parent, e.g. an AddSurveyScore holds only an AddSurveyScore.Contact, never a
        // ModifySurveyScore.Contact.
        return new SurveyScoreRequest.AddSurveyScore();
    }

    /**
     * @return a new, empty SurveyScoreRequest.AddSurveyScore.Contact
     */
    public SurveyScoreRequest.AddSurveyScore.Contact createSurveyScoreRequestAddSurveyScoreContact() {
        return new SurveyScoreRequest.AddSurveyScore.Contact();
    }

    /**
     * @return a new, empty SurveyScoreRequest.AddSurveyScore.SurveyTypeQuestion
     */
    public SurveyScoreRequest.AddSurveyScore.SurveyTypeQuestion createSurveyScoreRequestAddSurveyScoreSurveyTypeQuestion() {
        return new SurveyScoreRequest.AddSurveyScore.SurveyTypeQuestion();
    }

    /**
     * @return a new, empty SurveyScoreRequest.ModifySurveyScore
     */
    public SurveyScoreRequest.ModifySurveyScore createSurveyScoreRequestModifySurveyScore() {
        return new SurveyScoreRequest.ModifySurveyScore();
    }

    /**
     * @return a new, empty SurveyScoreRequest.ModifySurveyScore.Contact
     */
    public SurveyScoreRequest.ModifySurveyScore.Contact createSurveyScoreRequestModifySurveyScoreContact() {
        return new SurveyScoreRequest.ModifySurveyScore.Contact();
    }

    /**
     * @return a new, empty SurveyScoreRequest.ModifySurveyScore.SurveyTypeQuestion
     */
    public SurveyScoreRequest.ModifySurveyScore.SurveyTypeQuestion createSurveyScoreRequestModifySurveyScoreSurveyTypeQuestion() {
        return new SurveyScoreRequest.ModifySurveyScore.SurveyTypeQuestion();
    }

    /**
     * @return a new, empty SurveyScoreRequest.RetrieveSurveyScore
     */
    public SurveyScoreRequest.RetrieveSurveyScore createSurveyScoreRequestRetrieveSurveyScore() {
        return new SurveyScoreRequest.RetrieveSurveyScore();
    }

    /**
     * @return a new, empty SurveyScoreRequest.RetrieveSurveyScore.Contact
     */
    public SurveyScoreRequest.RetrieveSurveyScore.Contact createSurveyScoreRequestRetrieveSurveyScoreContact() {
        return new SurveyScoreRequest.RetrieveSurveyScore.Contact();
    }

    /**
     * @return a new, empty SurveyScoreRequest.RetrieveSurveyScore.SurveyTypeQuestion
     */
    public SurveyScoreRequest.RetrieveSurveyScore.SurveyTypeQuestion createSurveyScoreRequestRetrieveSurveyScoreSurveyTypeQuestion() {
        return new SurveyScoreRequest.RetrieveSurveyScore.SurveyTypeQuestion();
    }
}
