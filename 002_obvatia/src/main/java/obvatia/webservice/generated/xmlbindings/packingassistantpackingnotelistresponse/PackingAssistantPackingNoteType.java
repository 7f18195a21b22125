// XML binding for the PackingAssistantPackingNoteType element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pnt" })
public class PackingAssistantPackingNoteType {

    // This type is not a root element and is written only inside PackingNote. Each list entry
    // becomes one PNT element, in list order.
    @XmlElement(name = "PNT")
    protected List<PackingAssistantPackingNoteType.PNT> pnt;

    /**
     * Gets the live list of the PNT elements; changes to the list are changes of this object.
     *
     * @return the PNT elements, never null
     */
    public List<PackingAssistantPackingNoteType.PNT> getPNT() {
        // There is no setter, so entries are added to the list returned here. An empty list writes
        // no PNT elements.
        if (pnt == null) {
            pnt = new ArrayList<>();
        }
        return this.pnt;
    }


    /**
     * The PNT element inside PackingAssistantPackingNoteType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "cn", "nnr", "pncn", "pnid", "sp" })
    public static class PNT {

        @XmlElement(name = "CN")
        protected String cn;
        @XmlElement(name = "NNR")
        protected Long nnr;
        // PNCN is an Integer while PNID and NNR are Long. SP is a Boolean, so it is omitted until
        // setSP is called.
        @XmlElement(name = "PNCN")
        protected Integer pncn;
        @XmlElement(name = "PNID")
        protected Long pnid;
        @XmlElement(name = "SP")
        protected Boolean sp;

        /**
         * @param value the CN element
         */
        public void setCN(String value) {
            this.cn = value;
        }

        /**
         * @param value the NNR element
         */
        public void setNNR(long value) {
            this.nnr = value;
        }

        /**
         * @param value the PNCN element
         */
        public void setPNCN(int value) {
            this.pncn = value;
        }

        /**
         * @param value the PNID element
         */
        public void setPNID(long value) {
            this.pnid = value;
        }

        /**
         * @param value the SP element
         */
        public void setSP(boolean value) {
            this.sp = value;
        }
    }
}
