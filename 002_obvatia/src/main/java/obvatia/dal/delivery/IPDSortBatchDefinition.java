/*
 * Persistence delegate for SortBatchDefinition that adds one presence query.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * 
 * @see obvatia.bl.delivery.SortBatchDefinition
 */
public interface IPDSortBatchDefinition extends IPersistenceDelegate<SortBatchDefinition> {
	
	/**
	 * Answers only whether any definitions exist, not how many, and signals failure through
	 * ServerArchipelException.
	 */
	public boolean existsSortBatchDefinitions() throws ServerArchipelException; 
}
