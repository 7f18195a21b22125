package obvatia.dal.scan;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the rag reasons a customer allows.
 */
public interface IPDCustomerRagReason {

	/**
	 * True when the customer has the rag reason in its own list; with ragReasonID -1, true when
	 * the customer has a list of rag reasons at all.
	 */
	public boolean isCustomerRagReasonForCustomer(long customerID, long ragReasonID) throws ServerArchipelException;
}
