package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the client categories of residential customers.
 */
public interface IPDClientCategory {

	/**
	 * Per option of the client category, whether it is used for the selected option; an element is null when the option is not set.
	 */
	public Boolean[] getAllUsedForOptionSelectedPerClientCategory(long customerID, long clientCategoryID, boolean onlyActive) throws ServerArchipelException;
}
