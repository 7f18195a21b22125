package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate of {@link Competitor},
 * implemented by {@link PDCompetitor}.
 */
public interface IPDCompetitor extends IPersistenceDelegate<Competitor> {
}
