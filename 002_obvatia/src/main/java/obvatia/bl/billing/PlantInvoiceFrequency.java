/*
 * Ties one InvoiceFrequency to a plant, together with a document type, a correction date, the
 * number of periods of historical invoice data to keep, and a default flag. The class has
 * accessors only, so every rule about these values is left to the code that fills and reads them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;

/**
 * Invoice frequency offered by a plant.
 */
public class PlantInvoiceFrequency extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Date, so only the day is kept.
     */
    private Date correctionDate;
    private int documentType;
    private InvoiceFrequency invoiceFrequency;
    /**
     * Count of periods as an int; nothing here keeps it non-negative.
     */
    private int keepHistInvDataPeriods;
    private Plant plant;
    /**
     * Starts false. Setting it on one record does not clear it on other records of the same plant.
     */
    private boolean defaultFrequency;

    public PlantInvoiceFrequency() {
        super();
    }

    /**
     * Passes the given ID on to PersistentObject; other fields start at their Java defaults.
     */
    public PlantInvoiceFrequency(long ID) {
        super(ID);
    }

    public Date getCorrectionDate() {
        return correctionDate;
    }

    public void setCorrectionDate(Date correctionDate) {
        this.correctionDate = correctionDate;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public int getKeepHistInvDataPeriods() {
        return keepHistInvDataPeriods;
    }

    public void setKeepHistInvDataPeriods(int keepHistInvDataPeriods) {
        this.keepHistInvDataPeriods = keepHistInvDataPeriods;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean isDefaultFrequency() {
        return defaultFrequency;
    }

    public void setDefaultFrequency(boolean defaultFrequency) {
        this.defaultFrequency = defaultFrequency;
    }
}
