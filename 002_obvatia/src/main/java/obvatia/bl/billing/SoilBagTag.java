/*
 * Holds the tag number and a status code of one soil bag tag and links it to its SoilTicket; the
 * two constructors only pass on to PersistentObject, and nothing here checks or derives a value.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Bag tag printed for a soil bag of a soil count.
 */
public class SoilBagTag extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Printed tag number, stored apart from the persistent ID given to the long constructor.
     */
    private long soilBagTagNumber;
    private SoilTicket soilTicket;
    private int status;

    public SoilBagTag() {
        super();
    }

    public SoilBagTag(long ID) {
        super(ID);
    }

    public long getSoilBagTagNumber() {
        return soilBagTagNumber;
    }

    public void setSoilBagTagNumber(long soilBagTagNumber) {
        this.soilBagTagNumber = soilBagTagNumber;
    }

    public SoilTicket getSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(SoilTicket soilTicket) {
        this.soilTicket = soilTicket;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
