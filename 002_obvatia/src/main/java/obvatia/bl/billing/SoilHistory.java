package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Soil quantity history of a customer product.
 */
public class SoilHistory extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int quantitySoil;

    public SoilHistory() {
        super();
    }

    public SoilHistory(long ID) {
        super(ID);
    }

    public int getQuantitySoil() {
        return quantitySoil;
    }

    public void setQuantitySoil(int quantitySoil) {
        this.quantitySoil = quantitySoil;
    }
}
