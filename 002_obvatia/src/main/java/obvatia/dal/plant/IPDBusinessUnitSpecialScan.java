/*
 * Extends the generic persistence contract for BusinessUnitSpecialScan with three lookups keyed by
 * business unit, each reporting failure as ServerArchipelException.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitSpecialScan;
import obvatia.bl.scan.SpecialScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the special scans defined per product in a business unit.
 */
public interface IPDBusinessUnitSpecialScan extends IPersistenceDelegate<BusinessUnitSpecialScan> {

	boolean existSpecialScansNotDefinedInBU(long businessUnitID) throws ServerArchipelException;

	boolean existPLPCForProductAndBU(long productID, long businessUnitID) throws ServerArchipelException;

	/**
	 * Returns SpecialScan items, not BusinessUnitSpecialScan.
	 */
	ArrayList<SpecialScan> getAvailableSpecialScansForBU(long businessUnitID) throws ServerArchipelException;
}
