// XML binding for the Packingnote element.

package obvatia.webservice.generated.xmlbindings.addpackingnoteresponse;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the Packingnote XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "creationTimestamp", "errorRownumber", "noteNumber", "packingnoteID", "packingnoteLine", "routeNumber", "statusCode", "stopNumber" })
public class Packingnote {

    // These fields are filled only through the setters and read by JAXB on marshal. A field that
    // is never set stays null, and its element is omitted.
    @XmlElement(name = "CreationTimestamp")
    protected DateTimeStamp creationTimestamp;
    @XmlElement(name = "ErrorRownumber")
    protected BigInteger errorRownumber;
    @XmlElement(name = "NoteNumber")
    protected Long noteNumber;
    @XmlElement(name = "PackingnoteID")
    protected Long packingnoteID;
    // The lines are wrapped in an ArrayOfPackingnoteLine. This gives one outer PackingnoteLine
    // element with the PackingnoteLine entries nested inside it.
    @XmlElement(name = "PackingnoteLine")
    protected ArrayOfPackingnoteLine packingnoteLine;
    @XmlElement(name = "RouteNumber")
    protected Long routeNumber;
    @XmlElement(name = "StatusCode")
    protected String statusCode;
    @XmlElement(name = "StopNumber")
    protected Long stopNumber;

    /**
     * @param value the CreationTimestamp element
     */
    public void setCreationTimestamp(DateTimeStamp value) {
        this.creationTimestamp = value;
    }

    /**
     * @param value the ErrorRownumber element
     */
    public void setErrorRownumber(BigInteger value) {
        this.errorRownumber = value;
    }

    /**
     * @param value the NoteNumber element
     */
    public void setNoteNumber(long value) {
        // This setter takes a primitive long, so once it is called the element is always written,
        // 0 included. It cannot set the element back to absent.
        this.noteNumber = value;
    }

    /**
     * @param value the PackingnoteID element
     */
    public void setPackingnoteID(long value) {
        this.packingnoteID = value;
    }

    /**
     * @param value the PackingnoteLine element
     */
    public void setPackingnoteLine(ArrayOfPackingnoteLine value) {
        this.packingnoteLine = value;
    }

    /**
     * @param value the RouteNumber element
     */
    public void setRouteNumber(long value) {
        this.routeNumber = value;
    }

    /**
     * @param value the StatusCode element
     */
    public void setStatusCode(String value) {
        this.statusCode = value;
    }

    /**
     * @param value the StopNumber element
     */
    public void setStopNumber(long value) {
        this.stopNumber = value;
    }
}
