package obvatia.dal.billing;

import obvatia.bl.billing.Clieop03Batch;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for the batches of the Clieop03 collection file.
 */
public interface IPDClieop03Batch extends IPersistenceDelegate<Clieop03Batch> {
}
