package obvatia.dal.billing;

import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence operations for the invoice line types enabled per plant.
 */
public interface IPDPlantInvoiceLineType extends IPersistenceDelegate<PlantInvoiceLineType> {

    /**
     * True when the invoice line type with the given number is enabled for the current plant.
     */
    public boolean isInvoiceLineTypeDefinedPerPlant(int invoiceLineType) throws ServerArchipelException;
}
