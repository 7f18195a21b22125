// XML binding: object factory of the absserviceheader binding classes.

package obvatia.webservice.generated.xmlbindings.absserviceheader;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package absserviceheader.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ABSServiceHeader
     */
    public ABSServiceHeader createABSServiceHeader() {
        return new ABSServiceHeader();
    }
}
