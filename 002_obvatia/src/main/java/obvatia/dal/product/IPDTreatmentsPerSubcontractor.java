package obvatia.dal.product;

import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Child persistence contract, so TreatmentsPerSubcontractor rows are handled under their parent
 * subcontractor.
 */
public interface IPDTreatmentsPerSubcontractor extends IPDPOChild<TreatmentsPerSubcontractor> {
    /**
     * Remove all Treatments for Subcontractor.
     * @param id of Subcontractor of which the TreatmentsPerSubcontractor must be deleted.
     */
    public void removeAllTreatmentsForSubcontractor(long id) throws ServerArchipelException;
}
