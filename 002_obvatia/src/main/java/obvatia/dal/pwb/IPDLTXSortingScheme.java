/*
 * Declares data access for LTXSortingScheme records and makeSortSTring, which returns a String
 * built from customer, department, room, client, search name, dpCode and sorting scheme inputs.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for LTXSortingScheme, implemented by PDLTXSortingScheme.
 */
public interface IPDLTXSortingScheme extends IPersistenceDelegate<LTXSortingScheme> {

	public String makeSortSTring(long customerNumber, long depNumber, String room, long clientNumber, String searchName, String dpCode, long sortingShemeID) throws ServerArchipelException;
}
