/*
 * Groups three figures for one soil reasonability check (a current quantity, a pickup quantity and
 * an average) as plain stored values; the class compares nothing itself.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Reasonability check of the soil of a customer product: current quantity, last pickup and average soil.
 */
public class SoilReasonability extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int currentQty;
    private int pickupQty1;
    /**
     * A double, unlike the two int quantities, so a fractional average such as 12.5 is kept as is.
     */
    private double soilAverage;

    public SoilReasonability() {
        super();
    }

    public SoilReasonability(long ID) {
        super(ID);
    }

    public int getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(int currentQty) {
        this.currentQty = currentQty;
    }

    public int getPickupQty1() {
        return pickupQty1;
    }

    public void setPickupQty1(int pickupQty1) {
        this.pickupQty1 = pickupQty1;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }
}
