/*
 * Declares the persistence operations for temporary wearer assignments, queried by wearer id and
 * Timestamp. Several methods return a single WearerTempAssignment. The others return a DTO list,
 * check a condition, or update or disconnect assignments.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.id.ItemDispenseWearerAssignmentDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

public interface IPDWearerTempAssignment extends IPersistenceDelegate<WearerTempAssignment> {

	public List<ItemDispenseWearerAssignmentDTO> getAllWearerTempAssignment(List<Long> wearerIds) throws ServerArchipelException;
	
	/**
	 * These two lookups take the same wearer and Timestamp pair and return one record each, picked
	 * relative to that time.
	 */
	public WearerTempAssignment getLowestReturnedSoiledGreatherThanClean(long wearerId, Timestamp date) throws ServerArchipelException;
	public WearerTempAssignment getHighestCleanedLowerThanSoiled(long wearerId, Timestamp date) throws ServerArchipelException;
	/**
	 * Keyed by garmentId, whereas the check and update below take an itemVariantId.
	 */
	public WearerTempAssignment getCleanIssueRecordForCertainDate(long wearerId, long garmentId, Timestamp date) throws ServerArchipelException;
	
	public WearerTempAssignment getWearerTempAssignment(long wearerId) throws ServerArchipelException;
	
	public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long wearerId) throws ServerArchipelException;
	
	/**
	 * Takes the same wearer, item variant and timestamp as updateWearerTempAssignment, so a caller
	 * can test with exactly the values it is about to update.
	 */
	public boolean isCleanIssueAlreadyDone(long wearerId, long itemVariantId, Timestamp amuTimestamp) throws ServerArchipelException;
	
	public void updateWearerTempAssignment(long wearerId, long itemVariantId, Timestamp amuTimestamp) throws ServerArchipelException;
	
	public void disconnectPoolGarmentFromTemporaryAssignment(long wearerId) throws ServerArchipelException;
	
	public boolean alreadyAssigned(long wearerId) throws ServerArchipelException;
}
