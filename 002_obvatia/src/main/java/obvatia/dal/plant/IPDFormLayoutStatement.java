package obvatia.dal.plant;

import obvatia.bl.plant.FormLayoutStatement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the statement settings of form layouts.
 */
public interface IPDFormLayoutStatement extends IPersistenceDelegate<FormLayoutStatement> {
}
