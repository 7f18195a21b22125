package obvatia.dal.plant;

import obvatia.bl.plant.CostSettingsPerPlant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the cost settings of a plant.
 */
public interface IPDCostSettingsPerPlant extends IPersistenceDelegate<CostSettingsPerPlant> {
}
