package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Common part of soil counts and soil tickets: the soil lines of a stop.
 */
public abstract class SoilHeader extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * This raw list has no initial value, so it stays null until set. The getter and setter hand
     * over the same object, so changes made through the getter alter this header's lines.
     */
    private ArrayList allSoilLines;

    public SoilHeader() {
        super();
    }

    public SoilHeader(long ID) {
        super(ID);
    }

    public ArrayList getAllSoilLines() {
        return allSoilLines;
    }

    public void setAllSoilLines(ArrayList allSoilLines) {
        this.allSoilLines = allSoilLines;
    }
}
