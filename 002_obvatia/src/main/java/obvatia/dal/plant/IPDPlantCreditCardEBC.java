/*
 * Persistence delegate for PlantCreditCardEBC, adding nothing to the generic contract.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPlantCreditCardEBC
	extends IPersistenceDelegate<PlantCreditCardEBC> {
}
