package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransactionCategory;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence operations for route transaction categories.
 */
public interface IPDRouteTransactionCategory extends IPersistenceDelegate<RouteTransactionCategory> {


}
