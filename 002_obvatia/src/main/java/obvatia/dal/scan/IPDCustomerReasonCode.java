package obvatia.dal.scan;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the reason codes a customer allows.
 */
public interface IPDCustomerReasonCode {

	/**
	 * True when the customer has the reason code in its own list; with reasonCodeID -1, true
	 * when the customer has a list of reason codes at all.
	 */
	public boolean isCustomerReasonForCustomer(long customerID, long reasonCodeID) throws ServerArchipelException;
}
