/*
 * Declares the child persistence contract for ClientFinishingMethod, the link between a client and
 * a finishing method, with removal by both ids and lookups per client or product.
 */
package obvatia.dal.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

public interface IPDClientFinishingMethod extends IPDPOChild<ClientFinishingMethod> {

	void removeClientFinishingMethod(long finishingMethodId,long clientId)throws ServerArchipelException;
	
	/**
	 * Yields a single long for a product rather than a list of client ids.
	 */
	long getClientWithFinishingMethodFilter(long productId) throws ServerArchipelException;


	List<Long> getFinishingMethodIDsForClient(long clientId)throws ServerArchipelException;

	List<FinishingMethod> getFinishingMethodsPerClient(long clientId, long customerId, long businessUnitId, long plantId)throws ServerArchipelException;
	
}
