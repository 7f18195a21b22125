package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.IPersistenceDelegate;

/**
 * Data access for the treatment check schemes of OR packs (the generic list and load operations).
 */
public interface IPDTreatmentCheckScheme extends IPersistenceDelegate<TreatmentCheckScheme> {
}
