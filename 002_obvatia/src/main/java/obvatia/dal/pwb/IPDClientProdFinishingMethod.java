/*
 * Declares the child persistence contract for ClientProdFinishingMethod, which ties a client and
 * product to a finishing method. Beyond loading and filtering by client, customer and product, it
 * groups operations by plant process: finding moved client filters against a target process,
 * counting and removing all records for a plant, business unit and plant process, and repointing
 * URI records before a removal. Callers must keep the plant, business unit and process ids
 * consistent across the count and remove calls.
 */
package obvatia.dal.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDClientProdFinishingMethod extends IPDPOChild<ClientProdFinishingMethod> {

	/**
	 * Returns one long for a product, not a collection.
	 */
	public long getClientWithProductFinishingMethodFilter(long productId) 
			throws ServerArchipelException;

	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerId, long productId)
			throws ServerArchipelException;

	public List<ClientProdFinishingMethod> getClientProductFinishingMethodToCopy(long clientId, long productId)
			throws ServerArchipelException;
	
	/**
	 * Takes the customer, product, language and client ids.
	 */
	public List<FinishingMethod> getFinishingMethodsPerProductFMFilter(long customerId
			, long productId, long languageId, long clientId) 
			throws ServerArchipelException;

	/**
	 * Pairs with getMovedClientFilterStandardInTargetPLPC; both take the same product and plant
	 * process ids and return typed ArrayLists.
	 */
	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterNotInTargetPLPC(long productId, long plantProcessId)
			throws ServerArchipelException;

	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterStandardInTargetPLPC(long productId,
			long plantProcessId) throws ServerArchipelException;

	/**
	 * Uses the same three ids as removeAllForPLPC, so a count taken here covers the same scope
	 * that call clears.
	 */
	public int getNumberOfClientProductFinishingMethodsForPLPC(long plantId, long businessUnitId
			, long plantProcessId) throws ServerArchipelException;

	public void removeAllForPLPC(long plantId, long businessUnitId, long plantProcessId)throws ServerArchipelException;

	/**
	 * Moves the URI records of one client and product from the old to the new finishing method,
	 * for use before the removal.
	 */
	public void updateURIBeforeRemove(long clientId, long productId, long oldFinishingMethodId, long newFinishingMethodId)throws ServerArchipelException;

	/**
	 * Returns boxed Long ids; unboxing a null element would throw NullPointerException.
	 */
	public ArrayList<Long> getALLClientProductFinishingMethodFilter(long clientId, long batchProductId
			, long finishingMethodId) throws ServerArchipelException;

}
