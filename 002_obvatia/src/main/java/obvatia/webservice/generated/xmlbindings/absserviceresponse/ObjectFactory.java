// XML binding: object factory of the absserviceresponse binding classes.

package obvatia.webservice.generated.xmlbindings.absserviceresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXBContext reads this registry to learn which classes of this package it can create when
 * unmarshalling.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package absserviceresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ABSServiceResponse
     */
    public ABSServiceResponse createABSServiceResponse() {
        return new ABSServiceResponse();
    }
}
