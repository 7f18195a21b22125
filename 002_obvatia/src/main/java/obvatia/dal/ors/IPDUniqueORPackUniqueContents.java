/*
 * Declares child-object data access for unique contents of unique OR packs, adding a list lookup
 * and a delete, both keyed by one unique item id.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for UniqueORPackUniqueContents, implemented by PDUniqueORPackUniqueContents.
 */
public interface IPDUniqueORPackUniqueContents extends IPDPOChild<UniqueORPackUniqueContents> {

	/**
	 * The parameter name differs from the one on the delete below, but both take a single long
	 * unique item id.
	 */
	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(long unique_ID) throws ServerArchipelException;

	public void deleteUniqueORPackUniqueContents(long uniqueitemID) throws ServerArchipelException;
}
