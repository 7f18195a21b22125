/*
 * Declares two CartType collection queries on top of plain persistence. Each is filtered by
 * SelectionCriteria and returns a raw ArrayList whose elements callers must cast.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CartType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Data access for CartType, implemented by PDCartType.
 */
public interface IPDCartType extends IPersistenceDelegate<CartType> {

	public ArrayList getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException;
}
