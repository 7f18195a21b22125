/*
 * Adds fixed reason-code lookups for particular processes to the inherited ReasonCode persistence.
 * These cover labelling, stock replenishment, inventory transactions, client rent adjustment,
 * shuttle import, delivery and web-service calls. Some return a full ReasonCode and others only
 * its long ID, so callers needing more than the ID must load it separately.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence contract for ReasonCode; the methods report database failures as ServerArchipelException.
 */
public interface IPDReasonCode extends IPersistenceDelegate<ReasonCode> {

	/**
	 * Returns a typed List of ReasonCode, unlike the ID-only lookups below.
	 */
	public List<ReasonCode> getAllReasonCodesForPDA() throws ServerArchipelException;

	public long getDefaultReasonForLabeling() throws ServerArchipelException;

	public ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException;

	/**
	 * Loads by ID together with the description, unlike the lookups that return only an ID.
	 */
	public ReasonCode getReasonCodeAndDesc(long reasonCodeId) throws ServerArchipelException;

	/**
	 * loadInfo is handed to the implementation to decide how much of the reason code is loaded.
	 */
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException;

	/**
	 * Looks up by code text instead of by ID.
	 */
	public ReasonCode getReasonCodeForCode(String reasoncodeMount) throws ServerArchipelException;

	public ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException;

	/**
	 * Takes the code text plus an int value, both passed to the implementation.
	 */
	public ReasonCode getReasonCodeForWebService(String reasonCode, int value) throws ServerArchipelException;

	/**
	 * Returns only the long ID, as do the other two ID lookups below.
	 */
	public long getReasonCodeIDForMoveClientAdjustRent() throws ServerArchipelException;

	public long getReasonCodeIDForStockInventoryTransaction() throws ServerArchipelException;

	public long getReasonCodeIDForStockReplenishment() throws ServerArchipelException;
}
