// XML binding: object factory of the surveytypequestionlistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.surveytypequestionlistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry to find the classes of this package, and needs the public no-argument
 * constructor.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package surveytypequestionlistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty SurveyTypeQuestionListRequest
     */
    public SurveyTypeQuestionListRequest createSurveyTypeQuestionListRequest() {
        return new SurveyTypeQuestionListRequest();
    }
}
