package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.IPDPOChild;

/**
 * Child delegate for the route transaction types of a category.
 */
public interface IPDRouteTransactionType extends IPDPOChild<RouteTransactionType> {


}
