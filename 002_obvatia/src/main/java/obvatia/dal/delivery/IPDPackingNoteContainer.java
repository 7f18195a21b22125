/*
 * Declares the persistence contract for PackingNoteContainer objects through
 * IPDPOChild<PackingNoteContainer>. It adds container counts, lookups by id or barcode, and
 * operations that link or unlink containers and packing notes. Every method declares
 * ServerArchipelException. getPackingNoteContainersFromRs also declares SQLException, because it
 * works on a JDBC ResultSet supplied by the caller.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.IPDPOChild;
import obvatia.dto.pa.PANumberOfContainersDTO;
import obvatia.dto.ra.TransportItemDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDPackingNoteContainer  extends IPDPOChild<PackingNoteContainer>{

	public int getNumberOfContainersPerDeliveryNote(long packlingNoteId) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast the elements.
	 */
	public ArrayList getDeliveryNoteContainersForAsciiPrinting(long deliveryNoteId, long plantId) throws ServerArchipelException;

	public  ArrayList getPackingNoteContainersFromRs(ResultSet rs,boolean createObjectsForAll) throws SQLException, ServerArchipelException;

	/**
	 * Returns a short, so any sequence number above Short.MAX_VALUE (32767) cannot be returned.
	 */
	public short getNextAvailableSequenceNrForPackingNote(long deliveryNoteId) throws ServerArchipelException;

	public PackingNote getPackingNoteForPackingAssistantContainer(String barcode) throws ServerArchipelException;

	/**
	 * Returns the long produced by the create, unlike the void update and delete methods in this
	 * contract.
	 */
	public long onlyCreate(PackingNoteContainer container) throws ServerArchipelException;

	public boolean existsProcessedPackingNoteContainer(long containerId) throws ServerArchipelException;

	public ArrayList<PackingNote> getScannedPackingNoteForContainer(long containerId) throws ServerArchipelException;

	public void disconnectContainerFromDN(long containerId, long packingNoteId) throws ServerArchipelException;

	public ArrayList<TransportItemDTO> getPackingNoteContainersForStop(long stopId) throws ServerArchipelException;

	public boolean existsPackingNoteContainerForPN(long containerId, long packingNoteId) throws ServerArchipelException;

	public int getNrOfBaglabelsColiForPackingNote(long packingNoteId) throws ServerArchipelException;

	public PackingNoteContainer getPackingNoteContainerFromPN(long packingNoteId) throws ServerArchipelException;
	
	public void updatePackingNoteContainerForReplacement(long packingNoteId, long containerId, long newContainerId) throws ServerArchipelException;

	/**
	 * Looks up by a String packingNoteCode rather than a numeric id and returns a
	 * PANumberOfContainersDTO instead of a plain int.
	 */
	public PANumberOfContainersDTO getNumberOfContainersForPackingNote(String packingNoteCode)
			throws ServerArchipelException;

	/**
	 * The cancel-packing-note delete that takes an extra greenCircleContainerId.
	 * deletePNContainerDSForCancelPackingNote takes only the packing note id.
	 */
	public void deletePNContainerForCancelPackingNote(long packingNoteId, long greenCircleContainerId)throws ServerArchipelException;

	public void deletePNContainerDSForCancelPackingNote(long packingNoteId)throws ServerArchipelException;

}
