// XML binding for the PackingAssistantContainerType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantContainerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pact" })
public class PackingAssistantContainerType {

    // A null list and an empty list both marshal with no PACT elements.
    @XmlElement(name = "PACT")
    protected List<PackingAssistantContainerType.PACT> pact;

    /**
     * Gets the live list of the PACT elements; changes to the list are changes of this object.
     *
     * @return the PACT elements, never null
     */
    public List<PackingAssistantContainerType.PACT> getPACT() {
        // The list is created on the first call, so callers can always add to it. There is no
        // setter.
        if (pact == null) {
            pact = new ArrayList<>();
        }
        return this.pact;
    }


    /**
     * The PACT element inside PackingAssistantContainerType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "cpid" })
    public static class PACT {

        // There is no getter, so JAXB reads cpid through the field when marshalling.
        @XmlElement(name = "CPID")
        protected String cpid;

        /**
         * @param value the CPID element
         */
        public void setCPID(String value) {
            this.cpid = value;
        }
    }
}
