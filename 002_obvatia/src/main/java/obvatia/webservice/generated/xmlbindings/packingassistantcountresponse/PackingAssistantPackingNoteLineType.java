// XML binding for the PackingAssistantPackingNoteLineType element.

package obvatia.webservice.generated.xmlbindings.packingassistantcountresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteLineType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pnl" })
public class PackingAssistantPackingNoteLineType {

    // This type has no root element annotation, so it is only written nested, here as
    // CountProduct. It is a different class from the one with the same name in the
    // delivered-quantity package.
    @XmlElement(name = "PNL")
    protected List<PackingAssistantPackingNoteLineType.PNL> pnl;

    /**
     * Gets the live list of the PNL elements; changes to the list are changes of this object.
     *
     * @return the PNL elements, never null
     */
    public List<PackingAssistantPackingNoteLineType.PNL> getPNL() {
        // There is no setter, so callers add lines through the list returned here. An empty list
        // writes no PNL elements.
        if (pnl == null) {
            pnl = new ArrayList<>();
        }
        return this.pnl;
    }


    /**
     * The PNL element inside PackingAssistantPackingNoteLineType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "fmd", "maxqd", "minqd", "pc", "pd", "pnlid", "ps", "qd", "qo", "sd" })
    public static class PNL {

        @XmlElement(name = "FMD")
        protected String fmd;
        @XmlElement(name = "MAXQD")
        protected Long maxqd;
        @XmlElement(name = "MINQD")
        protected Long minqd;
        @XmlElement(name = "PC")
        protected String pc;
        @XmlElement(name = "PD")
        protected String pd;
        @XmlElement(name = "PNLID")
        protected Long pnlid;
        // PS is a BigInteger, unlike the Long fields, so it can hold values beyond the long range.
        @XmlElement(name = "PS")
        protected BigInteger ps;
        @XmlElement(name = "QD")
        protected Long qd;
        @XmlElement(name = "QO")
        protected Long qo;
        @XmlElement(name = "SD")
        protected String sd;

        /**
         * @param value the FMD element
         */
        public void setFMD(String value) {
            this.fmd = value;
        }

        /**
         * @param value the MAXQD element
         */
        public void setMAXQD(long value) {
            // Primitive setters mean that once a field is set it is always written; fields never
            // set stay null and are omitted.
            this.maxqd = value;
        }

        /**
         * @param value the MINQD element
         */
        public void setMINQD(long value) {
            this.minqd = value;
        }

        /**
         * @param value the PC element
         */
        public void setPC(String value) {
            this.pc = value;
        }

        /**
         * @param value the PD element
         */
        public void setPD(String value) {
            this.pd = value;
        }

        /**
         * @param value the PNLID element
         */
        public void setPNLID(long value) {
            this.pnlid = value;
        }

        /**
         * @param value the PS element
         */
        public void setPS(BigInteger value) {
            this.ps = value;
        }

        /**
         * @param value the QD element
         */
        public void setQD(long value) {
            this.qd = value;
        }

        /**
         * @param value the QO element
         */
        public void setQO(long value) {
            this.qo = value;
        }

        /**
         * @param value the SD element
         */
        public void setSD(String value) {
            this.sd = value;
        }
    }
}
