/*
 * Adds one report query, filtered by a SelectionCriteria and a customer id, to the
 * ResidualValueScheme delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence of residual value scheme rows.
 */
public interface IPDResidualValueScheme extends IPersistenceDelegate<ResidualValueScheme> {

	/**
	 * Returns a raw ArrayList whose element type the signature does not fix, and customer_ID is a
	 * primitive that cannot be null.
	 */
	public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException;
}
