/*
 * Declares the persistence-delegate contract for UniqueBundle. It adds a lookup by link ID and
 * code, and a printing lookup that takes a language and an alternative language. It also has two
 * SelectionCriteria-driven queries that return a raw ArrayList, and a bulk update of delivery note
 * numbers.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDUniqueBundle  extends IPersistenceDelegate<UniqueBundle> {

	public UniqueBundle getUniqueBundleIDCode(long uniqueItemLinkID, String code) throws ServerArchipelException; 

	public UniqueBundle getUniqueBundleForPrinting(long businessUnitID, String code, long languageID, long alternativeLanguageID) throws ServerArchipelException; 

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionPerf(SelectionCriteria clauses) throws ServerArchipelException;

	public void updateDeliveryNoteNumberOnUniqueBundles(long delivertNoteID, long deliveryNoteNumber) throws ServerArchipelException; 

	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria selectionClauses) throws ServerArchipelException;

}
