// XML binding for the PackingAssistantUserInstructionsType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantUserInstructionsType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pauit" })
public class PackingAssistantUserInstructionsType {

    // A null list and an empty list both marshal with no PAUIT elements.
    @XmlElement(name = "PAUIT")
    protected List<PackingAssistantUserInstructionsType.PAUIT> pauit;

    /**
     * Gets the live list of the PAUIT elements; changes to the list are changes of this object.
     *
     * @return the PAUIT elements, never null
     */
    public List<PackingAssistantUserInstructionsType.PAUIT> getPAUIT() {
        // The list is created on the first call, so the result is never null and additions go
        // straight into this object.
        if (pauit == null) {
            pauit = new ArrayList<>();
        }
        return this.pauit;
    }


    /**
     * The PAUIT element inside PackingAssistantUserInstructionsType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "ui" })
    public static class PAUIT {

        // PAUIT is a static nested class with an implicit no-argument constructor, which JAXB
        // needs to create it.
        @XmlElement(name = "UI")
        protected String ui;

        /**
         * @param value the UI element
         */
        public void setUI(String value) {
            this.ui = value;
        }
    }
}
