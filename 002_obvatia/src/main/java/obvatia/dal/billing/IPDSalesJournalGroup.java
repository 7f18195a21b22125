package obvatia.dal.billing;

import obvatia.bl.billing.SalesJournalGroup;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence operations for sales journal groups.
 */
public interface IPDSalesJournalGroup extends IPersistenceDelegate<SalesJournalGroup> {


}
