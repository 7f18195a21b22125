// XML binding: object factory of the surveytypelistrequest binding classes.

package obvatia.webservice.generated.xmlbindings.surveytypelistrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds the classes of this package through this registry when a context is built from the
 * package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package surveytypelistrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty SurveyTypeListRequest
     */
    public SurveyTypeListRequest createSurveyTypeListRequest() {
        return new SurveyTypeListRequest();
    }
}
