// XML binding: object factory of the printreportrequest binding classes.

package obvatia.webservice.generated.xmlbindings.printreportrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The JAXB context finds PrintReportRequest through this create method. Removing it can leave the
 * class unknown to the context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package printreportrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PrintReportRequest
     */
    public PrintReportRequest createPrintReportRequest() {
        return new PrintReportRequest();
    }
}
