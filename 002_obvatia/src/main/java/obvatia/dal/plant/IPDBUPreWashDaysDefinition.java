package obvatia.dal.plant;

import obvatia.bl.plant.BUPreWashDaysDefinition;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the pre-wash days definitions of business units.
 */
public interface IPDBUPreWashDaysDefinition extends IPersistenceDelegate<BUPreWashDaysDefinition> {
}
