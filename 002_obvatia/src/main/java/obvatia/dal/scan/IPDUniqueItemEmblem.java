/*
 * Declares the persistence-delegate contract for UniqueItemEmblem, adding one typed collection
 * query driven by SelectionCriteria.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDUniqueItemEmblem extends IPersistenceDelegate<UniqueItemEmblem> {

	public ArrayList<UniqueItemEmblem> getCollectionForUI(SelectionCriteria selectionCriteria) throws ServerArchipelException;

}
