/*
 * Declares box-label data access for cleanroom batches: the next label number and the product
 * quantities that go on one box label.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatchPKBox;
import obvatia.bl.ors.CleanroomBatchPKBoxQty;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Data access for CleanroomBatchPKBox, implemented by PDCleanroomBatchPKBox.
 */
public interface IPDCleanroomBatchPKBox extends IPersistenceDelegate<CleanroomBatchPKBox> {

	/**
	 * Returns an int, the same type as the printed box number that
	 * PDCleanroomBatchCustomer.getBatchInfoForBoxNumber matches.
	 */
	public int getNextBoxLabelNumber(long cleanroomBatchID) throws ServerArchipelException;

	public List<CleanroomBatchPKBoxQty> getProductsForBoxLabel(long cleanroomBatchID, long distributionPointID, int boxNumber, boolean showAdditionalBatches) throws ServerArchipelException;
}
