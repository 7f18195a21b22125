/*
 * Declares one query beyond the generic printer persistence delegate.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Printer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of the printer records.
 */
public interface IPDPrinter extends IPersistenceDelegate<Printer> {

	/**
	 * Takes selection criteria plus an id and answers an untyped ArrayList, so callers cast its
	 * elements.
	 */
	public ArrayList getPrintersAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException;

}
