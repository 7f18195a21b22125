/*
 * Plain holder of three references with no checks. City and county both use the CityCounty type,
 * so only the field they sit in tells them apart.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * US specific data of an invoice. The state, city and county whose taxes apply.
 */
public class InvoiceHeaderUS extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private States taxStates;
    /**
     * Same type as taxCounty, so the compiler will not catch a call to the wrong one of the two
     * setters.
     */
    private CityCounty taxCity;
    private CityCounty taxCounty;

    public InvoiceHeaderUS() {
        super();
    }

    public InvoiceHeaderUS(long id) {
        super(id);
    }

    public States getTaxStates() {
        return taxStates;
    }

    public void setTaxStates(States taxStates) {
        this.taxStates = taxStates;
    }

    public CityCounty getTaxCity() {
        return taxCity;
    }

    public void setTaxCity(CityCounty taxCity) {
        this.taxCity = taxCity;
    }

    public CityCounty getTaxCounty() {
        return taxCounty;
    }

    public void setTaxCounty(CityCounty taxCounty) {
        this.taxCounty = taxCounty;
    }

}
