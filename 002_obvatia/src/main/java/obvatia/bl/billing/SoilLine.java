/*
 * Holds the quantities that soil count lines and soil ticket lines share, plus a dbFlag char, for
 * the two subclasses to build on. Entered values such as abused, cleanReturn and heavySoil sit
 * beside their count-prefixed twins as independent ints, and no method here derives one from
 * another.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Common part of soil count lines and soil ticket lines: entered and counted quantities.
 */
public abstract class SoilLine extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * Setting a plain quantity leaves its count-prefixed twin unchanged; for example,
     * setHeavySoil(5) keeps countHeavySoil at its old value.
     */
    private int abused;
    private int cleanReturn;
    private int countAbused;
    private int countCleanReturn;
    private int countConverted;
    private int countHeavySoil;
    /**
     * countKeyPad, countLightFrame and countConverted have no plain twin in this class.
     */
    private int countKeyPad;
    private int countLightFrame;
    /**
     * Single total with no link to the other count fields; nothing here sums them into it.
     */
    private int counted;
    /**
     * A char field holds the zero char until setDbFlag is called; this class gives its values no
     * meaning.
     */
    private char dbFlag;
    private int heavySoil;

    public SoilLine() {
        super();
    }

    public SoilLine(long ID) {
        super(ID);
    }

    public int getAbused() {
        return abused;
    }

    public void setAbused(int abused) {
        this.abused = abused;
    }

    public int getCleanReturn() {
        return cleanReturn;
    }

    public void setCleanReturn(int cleanReturn) {
        this.cleanReturn = cleanReturn;
    }

    public int getCountAbused() {
        return countAbused;
    }

    public void setCountAbused(int countAbused) {
        this.countAbused = countAbused;
    }

    public int getCountCleanReturn() {
        return countCleanReturn;
    }

    public void setCountCleanReturn(int countCleanReturn) {
        this.countCleanReturn = countCleanReturn;
    }

    public int getCountConverted() {
        return countConverted;
    }

    public void setCountConverted(int countConverted) {
        this.countConverted = countConverted;
    }

    public int getCountHeavySoil() {
        return countHeavySoil;
    }

    public void setCountHeavySoil(int countHeavySoil) {
        this.countHeavySoil = countHeavySoil;
    }

    public int getCountKeyPad() {
        return countKeyPad;
    }

    public void setCountKeyPad(int countKeyPad) {
        this.countKeyPad = countKeyPad;
    }

    public int getCountLightFrame() {
        return countLightFrame;
    }

    public void setCountLightFrame(int countLightFrame) {
        this.countLightFrame = countLightFrame;
    }

    public int getCounted() {
        return counted;
    }

    public void setCounted(int counted) {
        this.counted = counted;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public int getHeavySoil() {
        return heavySoil;
    }

    public void setHeavySoil(int heavySoil) {
        this.heavySoil = heavySoil;
    }
}
