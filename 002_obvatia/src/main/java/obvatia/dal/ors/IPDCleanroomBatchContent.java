/*
 * Declares the cleanroom batch content operations that PDCleanroomBatchContent provides beyond
 * plain persistence. These cover counts, flags, summaries and detail rows as
 * DTOCleanroomBatchDetails, clean count updates, links from content to sterilization runs, route
 * and date lookups for a unique item, and moving or deleting the content of unique and ragged
 * items. getFlagsForCleanroomBatchContent alone declares SQLException; every other method declares
 * ServerArchipelException.
 */
package obvatia.dal.ors;

import obvatia.bl.garment.Flag;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data access for CleanroomBatchContent, implemented by PDCleanroomBatchContent.
 */
public interface IPDCleanroomBatchContent extends IPersistenceDelegate<CleanroomBatchContent> {

	public ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(SelectionCriteria criteria) throws ServerArchipelException;

	public int countBatchContent(CleanroomBatch batch) throws ServerArchipelException;

	public List<Flag> getFlagsForCleanroomBatchContent(CleanroomBatchContent cbc) throws SQLException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchSummary(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * The details come in two overloads, one for a whole batch and one narrowed to a single batch
	 * customer. getCleanroomBatchScannedDetails adds a record ID and returns one DTO instead of a
	 * list.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(long cleanroomBatchID) throws ServerArchipelException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(long cleanroomBatchID, long cleanroomBatchCustomer) throws ServerArchipelException;

	public DTOCleanroomBatchDetails getCleanroomBatchScannedDetails(long cleanroomBatchID, long cleanroomBatchCustomer, long id) throws ServerArchipelException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroomBatchID, boolean forPacking) throws ServerArchipelException;

	/**
	 * Takes the detail rows with their counts, plus a flag that says whether the update comes from
	 * autocomplete.
	 */
	public void updateCleanCountsForCleanroomBatch(long cleanroomBatchID, List<DTOCleanroomBatchDetails> data, boolean forAutocomplete) throws ServerArchipelException;

	public List<String> getUniqueItemsForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException;

	public List<Long> getCleanroomBatchContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Content is linked to a sterilization run either as a list of content IDs or as one detail
	 * DTO of a batch. getSterilizationRunForCleanroomBatchContent reads the run back for such a
	 * DTO.
	 */
	public void updateSterilizationRunForCleanroomBatchContentList(long sterilizationRunId, List<Long> cleanroomBatchContentList) throws ServerArchipelException;

	public void updateSterilizationRunForCleanroomBatchContent(long sterilizationRunId, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	public SterilizationRun getSterilizationRunForCleanroomBatchContent(long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	/**
	 * Returns a map keyed by java.sql.Date with Long values. The second variant widens the match
	 * to items with the same product, size and FM.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	public Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID, long newCleanroomBatchBatchID) throws ServerArchipelException;

	public void updateCleanroomBatchContentForUniqueItem(long uniqueItemID, long raggedItemID, List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	/**
	 * The delete for a unique item has two overloads; the second takes no batch ID.
	 */
	public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public List<Long> getCleanroomBatchCustomerForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException;

	public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public List<Long> getCleanroomBatchCustomerForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public void deleteCleanroomBatchContentForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public void updateContentSterilizationDateForBatch(Date newSterilizationDate, long cleanroomBatchID) throws ServerArchipelException;

	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	public boolean existsInscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	public void clearOutscanRecordIDForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Counts the inspection content of a batch for one product, size and fm combination, each
	 * passed as an ID.
	 */
	public int countBatchContentInspection(long batchId, long prodId, long sizeId, long fmId) throws ServerArchipelException;
}
