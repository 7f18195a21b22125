/*
 * Declares reads of RouteTransTypeReasonCode as an IPDPOChild. Two methods keyed on a route
 * transaction type id return raw ArrayList, and one takes no argument and returns typed
 * TransactionTypeReasonDTO entries.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransTypeReasonCode;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.TransactionTypeReasonDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDRouteTransTypeReasonCode extends IPDPOChild<RouteTransTypeReasonCode> {

  ArrayList getAvailableReasonCodesForRouteTrans(long routeTransactionType_ID) throws ServerArchipelException;

  ArrayList getReasonCodesForSpecificRouteTransactionType(long routeTransactionType_ID) throws ServerArchipelException;

  ArrayList<TransactionTypeReasonDTO> getAllTransTypeReasonCodesForRA() throws ServerArchipelException;
}
