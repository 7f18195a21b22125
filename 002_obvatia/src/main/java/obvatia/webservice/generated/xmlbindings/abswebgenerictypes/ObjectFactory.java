// XML binding: object factory of the abswebgenerictypes binding classes.

package obvatia.webservice.generated.xmlbindings.abswebgenerictypes;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry for the shared generic types. SalesNote in addsalesnoterequest uses this
 * DateTimeStamp, not the one in addpackingnoteresponse.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package abswebgenerictypes.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AddressType
     */
    public AddressType createAddressType() {
        return new AddressType();
    }

    /**
     * @return a new, empty DateTimeStamp
     */
    public DateTimeStamp createDateTimeStamp() {
        return new DateTimeStamp();
    }

    /**
     * @return a new, empty TimeType
     */
    public TimeType createTimeType() {
        return new TimeType();
    }
}
