/*
 * Declares the data access for the contents of unique OR packs: adding them, assembling them with
 * scan info, lot number checks, stopping assembly, and the per-content list used when assembling a
 * pack. Every method can throw ServerArchipelException.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Data access for UniqueORPackContents, implemented by PDUniqueORPackContents.
 */
public interface IPDUniqueORPackContents extends IPersistenceDelegate<UniqueORPackContents> {

	/**
	 * Accepts any PersistentObject rather than UniqueORPackContents and returns a long.
	 */
	public long addUniqueORPackContents(PersistentObject po) throws ServerArchipelException;

	public void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uniqueItemScanInfo) throws ServerArchipelException;

	/**
	 * Lot number checks come in two forms: this one is narrowed by pack, the next one is not; both
	 * return an int.
	 */
	public int lotNumberDefined(long packID, long productID, long sizeID, String lotNr) throws ServerArchipelException;

	public int lotNumberDefinedForPackContent(long productId, long sizeDefinitionId, String lotNr) throws ServerArchipelException;

	public void stopAssembleORPackContents(long uniqueORPackID) throws ServerArchipelException;

	/**
	 * The delivery date is written as java.sql.Date in full, which is the same type as the
	 * imported Date.
	 */
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackId, long packProductId, java.sql.Date deliveryDate) throws ServerArchipelException;

	/**
	 * The pack sequence number is a short, unlike the long ids used elsewhere.
	 */
	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(short packSeqNumber, long uniqueOrPack_ID) throws ServerArchipelException;
}
