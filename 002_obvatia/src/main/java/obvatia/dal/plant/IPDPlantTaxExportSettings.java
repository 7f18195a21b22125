package obvatia.dal.plant;

import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the tax export settings of a plant.
 */
public interface IPDPlantTaxExportSettings extends IPersistenceDelegate<PlantTaxExportSettings> {

	/**
	 * Stores the last used request sequence number of the settings.
	 */
	void updateReqSeqNo(long requestSequenceNR, long plantTaxExportSettingsID) throws ServerArchipelException;
}
