/*
 * Declares data access for LTXSortingMethod records and one lookup that returns a raw ArrayList
 * for a sorting method ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for LTXSortingMethod, implemented by PDLTXSortingMethod.
 */
public interface IPDLTXSortingMethod extends IPersistenceDelegate<LTXSortingMethod> {

	public ArrayList loadAllSortingMethodDevice(long sortingMethodID) throws ServerArchipelException;
}
