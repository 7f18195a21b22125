/*
 * Declares the data access for counted cleanroom batch contents, on top of the generic operations
 * of IPersistenceDelegate. It covers lookups by customer line or by batch, quantities per soil
 * count line, deletes paired with soil count line or delivery variation updates, links to
 * sterilization runs, and moving contents from one customer line to another. Every method can
 * throw ServerArchipelException.
 */
package obvatia.dal.ors;

import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;
import java.util.Map;

/**
 * Data access for CleanroomBatchCountContent, implemented by PDCleanroomBatchCountContent.
 */
public interface IPDCleanroomBatchCountContent extends IPersistenceDelegate<CleanroomBatchCountContent> {

	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long cleanroomBatchCustomerID) throws ServerArchipelException;

	/**
	 * The count comes back as an int, and the lookup is narrowed by batch, soil count line and
	 * customer container.
	 */
	public int getQuantityForSoilCountLine(long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException;

	public void deleteCleanroomBatchCountContentUpdateSoilCountLine(CleanroomBatchCountContent cbcc) throws ServerArchipelException;

	public void deleteCleanroomBatchCountContentUpdateDV(CleanroomBatchCountContent cbcc) throws ServerArchipelException;

	public void updateDeliveryVariations(CleanroomBatchCountContent cbcc) throws ServerArchipelException;

	public void updateSoilCountLine(CleanroomBatchCountContent cbcc) throws ServerArchipelException;

	public List<CleanroomBatchCountContent> getCleanroomBatchCountsForSoilCount(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Ids come back as Long values, which is the element type that
	 * updateSterilizationRunForCleanroomBatchCountContentList accepts.
	 */
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException;

	public void updateSterilizationRunForCleanroomBatchCountContentList(long sterilizationRunId, List<Long> cleanroomBatchCountContentList) throws ServerArchipelException;

	public void updateSterilizationRunForCleanroomBatchCountContent(long sterilizationRunId, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	public SterilizationRun getSterilizationRunForCleanroomBatchCountContent(long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	/**
	 * Keys are java.sql.Date values mapped to Long, the same shape that
	 * PDCleanroomBatchCustomer.getRouteAndDateForUniqueItem fills with delivery dates and route
	 * ids.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	/**
	 * Takes both the old and the new customer line id, together with the id of the content row to
	 * move.
	 */
	public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID , long newCleanroomBatchCustomerID, long cleanroomBatchCountContentID) throws ServerArchipelException;

	public List<CleanroomBatchCountContent> getOldCleanroomBatchCounts(long oldCleanroomBatchCustomerID) throws ServerArchipelException;

	public long getExistingCleanroomBatchCountContent(long newCleanroomBatchCustomerID, CleanroomBatchCountContent cleanroomBatchCountContent) throws ServerArchipelException;

	/**
	 * The quantity parameter is a long, while getQuantityForSoilCountLine returns an int.
	 */
	public void updateQuantityForCleanroomBatchCountContent(long cleanroomBatchCountContentID, long oldQuantity) throws ServerArchipelException;

	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException;

	/**
	 * Applies one sterilization date to a whole batch, given by its id.
	 */
	public void updateCountContentSterilizationDateForBatch(Date newSterilizationDate, long cleanroomBatchID) throws ServerArchipelException;
}
