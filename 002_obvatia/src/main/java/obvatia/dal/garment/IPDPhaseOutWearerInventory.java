/*
 * Declares the data-access contract for PhaseOutWearerInventory. It reads a typed list and a
 * java.sql.Date start date by product conversion model id, and deletes by that model id together
 * with a product move wearer id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPhaseOutWearerInventory extends obvatia.dal.IPersistenceDelegate<PhaseOutWearerInventory>
{
	public ArrayList<PhaseOutWearerInventory> getAllForProductConversion( long productConversionModelId ) throws ServerArchipelException;
	public java.sql.Date getStartDateFromProductConversion( long productConversionModelId ) throws ServerArchipelException;
	public void deleteWIforPhaseOutProductMoveWearer(long productConversionModelId, long productMoveWearerId) throws ServerArchipelException;
}
