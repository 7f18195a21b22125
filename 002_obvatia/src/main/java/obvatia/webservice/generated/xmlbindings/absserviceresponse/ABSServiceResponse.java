// XML binding for the ABSServiceResponse element.

package obvatia.webservice.generated.xmlbindings.absserviceresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ABSServiceResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "code", "message", "messageID", "responseCode" })
@XmlRootElement(name = "ABSServiceResponse")
public class ABSServiceResponse {

    // Elements are written in propOrder order, Code, Message, MessageID, ResponseCode, whatever
    // the order of the fields.
    @XmlElement(name = "Code")
    protected String code;
    @XmlElement(name = "Message")
    protected String message;
    @XmlElement(name = "MessageID")
    protected String messageID;
    @XmlElement(name = "ResponseCode")
    protected String responseCode;

    /**
     * @return the Code element
     */
    public String getCode() {
        // Returns null when the element was absent from the message.
        return code;
    }

    /**
     * @param value the Code element
     */
    public void setCode(String value) {
        // A field left null is omitted from the marshalled XML.
        this.code = value;
    }

    /**
     * @return the Message element
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param value the Message element
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * @return the MessageID element
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @param value the MessageID element
     */
    public void setMessageID(String value) {
        this.messageID = value;
    }

    /**
     * @return the ResponseCode element
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * @param value the ResponseCode element
     */
    public void setResponseCode(String value) {
        this.responseCode = value;
    }
}
