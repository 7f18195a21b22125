// XML binding for the PickingAssistantMoveItemLinesType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantMoveItemLinesType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "moveItemLine" })
public class PickingAssistantMoveItemLinesType {

    // There is no setter, so build the response by adding MoveItemLine objects to the list from
    // getMoveItemLine(). Lines are written in list order, and an empty or null list writes no
    // MoveItemLine elements.
    @XmlElement(name = "MoveItemLine")
    protected List<PickingAssistantMoveItemLinesType.MoveItemLine> moveItemLine;

    /**
     * Gets the live list of the MoveItemLine elements; changes to the list are changes of this object.
     *
     * @return the MoveItemLine elements, never null
     */
    public List<PickingAssistantMoveItemLinesType.MoveItemLine> getMoveItemLine() {
        // The list is created lazily, so an instance whose getMoveItemLine() was never called
        // marshals with no lines.
        if (moveItemLine == null) {
            moveItemLine = new ArrayList<>();
        }
        return this.moveItemLine;
    }


    /**
     * The MoveItemLine element inside PickingAssistantMoveItemLinesType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "can", "cno", "cuo", "gc", "gd", "pc", "pcd", "qnu", "quc", "qum", "qun", "sc", "scd", "srg" })
    public static class MoveItemLine {

        // JAXB writes these fields in propOrder order and does not go through the setters. A
        // renamed field must be renamed in propOrder too, or the JAXB context fails to build.
        @XmlElement(name = "CAN")
        protected String can;
        @XmlElement(name = "CNO")
        protected Long cno;
        @XmlElement(name = "CUO")
        protected String cuo;
        @XmlElement(name = "GC")
        protected String gc;
        @XmlElement(name = "GD")
        protected String gd;
        @XmlElement(name = "PC")
        protected String pc;
        @XmlElement(name = "PCD")
        protected String pcd;
        // The four quantity fields are BigInteger, so they never overflow. A null value leaves its
        // element out.
        @XmlElement(name = "QNU")
        protected BigInteger qnu;
        @XmlElement(name = "QUC")
        protected BigInteger quc;
        @XmlElement(name = "QUM")
        protected BigInteger qum;
        @XmlElement(name = "QUN")
        protected BigInteger qun;
        @XmlElement(name = "SC")
        protected String sc;
        @XmlElement(name = "SCD")
        protected String scd;
        // SRG, like CNO, is boxed from a long setter and cannot be reset to absent once set.
        @XmlElement(name = "SRG")
        protected Long srg;

        /**
         * @param value the CAN element
         */
        public void setCAN(String value) {
            this.can = value;
        }

        /**
         * @param value the CNO element
         */
        public void setCNO(long value) {
            this.cno = value;
        }

        /**
         * @param value the CUO element
         */
        public void setCUO(String value) {
            this.cuo = value;
        }

        /**
         * @param value the GC element
         */
        public void setGC(String value) {
            this.gc = value;
        }

        /**
         * @param value the GD element
         */
        public void setGD(String value) {
            this.gd = value;
        }

        /**
         * @param value the PC element
         */
        public void setPC(String value) {
            this.pc = value;
        }

        /**
         * @param value the PCD element
         */
        public void setPCD(String value) {
            this.pcd = value;
        }

        /**
         * @param value the QNU element
         */
        public void setQNU(BigInteger value) {
            // The reference is stored as passed. Passing null removes QNU from the output, which
            // the long setters cannot do.
            this.qnu = value;
        }

        /**
         * @param value the QUC element
         */
        public void setQUC(BigInteger value) {
            this.quc = value;
        }

        /**
         * @param value the QUM element
         */
        public void setQUM(BigInteger value) {
            this.qum = value;
        }

        /**
         * @param value the QUN element
         */
        public void setQUN(BigInteger value) {
            this.qun = value;
        }

        /**
         * @param value the SC element
         */
        public void setSC(String value) {
            this.sc = value;
        }

        /**
         * @param value the SCD element
         */
        public void setSCD(String value) {
            this.scd = value;
        }

        /**
         * @param value the SRG element
         */
        public void setSRG(long value) {
            this.srg = value;
        }
    }
}
