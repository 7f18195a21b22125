/*
 * Extends the CGPBatch persistence delegate with a last-batch lookup per article and a query for
 * the highest batch sequence number.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCGPBatch extends IPersistenceDelegate<CGPBatch> 
{
	CGPBatch getLastBatch(long article_id) throws ServerArchipelException;
	/**
	 * The number is returned as a String, built from a prefix, a formatted time and a length.
	 */
	String determineHighestCGPBatchSequenceNumber(String prefixBatchNumber, String FormattedNow, int lengthBatchNumber) throws ServerArchipelException;
}
