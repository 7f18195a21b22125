/*
 * Records an additional quantity on an invoice line for a wearer employment in a given week and
 * year, with a sequence number, a count of distinct weeks and two flags. Each getter returns its
 * private field, and each setter stores its argument without checks. Any validation, or the
 * derivation of a value such as numberOfDistinctWeeks, therefore happens in the code that fills
 * the object. The constructors pass through to PersistentObject, and the id form is for rows that
 * already have an identity.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmployment;

/**
 * Additional amount of an invoice line.
 */
public class InvoiceLineAddition extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * extended is a boolean, but plantSuppressPrinting is an int and can hold more than two
     * states. This class does not interpret its values.
     */
    private boolean extended;
    private InvoiceLine invoiceLine;
    private int numberOfDistinctWeeks;
    private int plantSuppressPrinting;
    private double quantity;
    /**
     * sequenceNumber defaults to 0 and is not generated here, so two additions of the same line
     * share a number unless the caller assigns them.
     */
    private int sequenceNumber;
    private WearerEmployment wearerEmployment;
    private int week;
    private int year;

    public InvoiceLineAddition() {
        super();
    }

    public InvoiceLineAddition(long id) {
        super(id);
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public int getNumberOfDistinctWeeks() {
        return numberOfDistinctWeeks;
    }

    public void setNumberOfDistinctWeeks(int numberOfDistinctWeeks) {
        this.numberOfDistinctWeeks = numberOfDistinctWeeks;
    }

    public int getPlantSuppressPrinting() {
        return plantSuppressPrinting;
    }

    public void setPlantSuppressPrinting(int plantSuppressPrinting) {
        this.plantSuppressPrinting = plantSuppressPrinting;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
