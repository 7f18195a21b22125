// XML binding: object factory of the nonbusinessdayresponse binding classes.

package obvatia.webservice.generated.xmlbindings.nonbusinessdayresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Also registers NonBusinessDayType, which has no root element annotation and is written only
 * inside NonBusinessDayResponse.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package nonbusinessdayresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty NonBusinessDayResponse
     */
    public NonBusinessDayResponse createNonBusinessDayResponse() {
        return new NonBusinessDayResponse();
    }

    /**
     * @return a new, empty NonBusinessDayType
     */
    public NonBusinessDayType createNonBusinessDayType() {
        return new NonBusinessDayType();
    }
}
