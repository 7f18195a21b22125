/*
 * Serializable bundle for an invoice export. allRecords holds the exported rows and
 * csvFileSeparator gives the CSV field delimiter. Raw HashMaps hold reference data for activities,
 * business units, customers, invoice frequencies, line types, product groups, regions, turnover
 * groups and weighing categories. The keys and values of these maps are not fixed here, so the
 * code that fills them and the code that reads them must agree on them.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data of one exported invoice.
 */
public class DTOExportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap activities;
    /**
     * Only allRecords is created at construction, so it starts as an empty list while every map
     * stays null until its setter is called.
     */
    private ArrayList allRecords = new ArrayList();
    private HashMap bus;
    /**
     * The separator is a String, so it can be longer than one character, and it is null until set.
     */
    private String csvFileSeparator;
    private HashMap custs;
    private HashMap invoiceFreqs;
    private HashMap invoiceLineTypes;
    private HashMap productGroups;
    private HashMap regions;
    private HashMap turnoverGroups;
    private HashMap weighingCategories;

    public DTOExportData() {
        super();
    }

    public HashMap getActivities() {
        return activities;
    }

    public void setActivities(HashMap activities) {
        this.activities = activities;
    }

    public ArrayList getAllRecords() {
        return allRecords;
    }

    public void setAllRecords(ArrayList allRecords) {
        this.allRecords = allRecords;
    }

    public HashMap getBus() {
        return bus;
    }

    public void setBus(HashMap bus) {
        this.bus = bus;
    }

    public String getCsvFileSeparator() {
        return csvFileSeparator;
    }

    public void setCsvFileSeparator(String csvFileSeparator) {
        this.csvFileSeparator = csvFileSeparator;
    }

    public HashMap getCusts() {
        return custs;
    }

    public void setCusts(HashMap custs) {
        this.custs = custs;
    }

    public HashMap getInvoiceFreqs() {
        return invoiceFreqs;
    }

    public void setInvoiceFreqs(HashMap invoiceFreqs) {
        this.invoiceFreqs = invoiceFreqs;
    }

    public HashMap getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(HashMap invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public HashMap getProductGroups() {
        return productGroups;
    }

    public void setProductGroups(HashMap productGroups) {
        this.productGroups = productGroups;
    }

    public HashMap getRegions() {
        return regions;
    }

    public void setRegions(HashMap regions) {
        this.regions = regions;
    }

    public HashMap getTurnoverGroups() {
        return turnoverGroups;
    }

    public void setTurnoverGroups(HashMap turnoverGroups) {
        this.turnoverGroups = turnoverGroups;
    }

    public HashMap getWeighingCategories() {
        return weighingCategories;
    }

    public void setWeighingCategories(HashMap weighingCategories) {
        this.weighingCategories = weighingCategories;
    }

}
