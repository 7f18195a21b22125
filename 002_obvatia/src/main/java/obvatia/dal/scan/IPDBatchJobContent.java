/*
 * Extends the child persistence delegate for BatchJobContent with queries by batch, department,
 * delivery note, customer process list detail and client; every added method may throw
 * ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * interface for the specific methods of the batch job content persistence delegate
 */
public interface IPDBatchJobContent extends IPDPOChild<BatchJobContent> 
{
	String useAtAnotherWorkstation(long batch_ID) throws ServerArchipelException;
	/**
	 * The working date is a java.sql.Date, which carries only a day and no time of day.
	 */
	String getOtherBatchLinkedToDepartment(long departmentID, long batchjobcontent_id, Date workingDate) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so its element type is not fixed by the signature and callers must
	 * cast each element.
	 */
	ArrayList getAllBatchJobContentsForDeliveryNote(long deliverynote_id, java.sql.Date workingDate) throws ServerArchipelException;
	ArrayList getAllBatchJobContentsForDepartment(long department_id)  throws ServerArchipelException;
	java.sql.Date getPlannedDeliveryDate(long departmentID, long customer_id, long batchjobcontent_id) throws ServerArchipelException;
	void releaseBatch(long batchID) throws ServerArchipelException;
	ArrayList getAllBatchJobContentsForCPL(CustomerProcessListDetail cDetail) throws ServerArchipelException;
	boolean hasAnotherBatchJobContent(long batchID) throws ServerArchipelException;
	/**
	 * The count is taken from a start date for a single client.
	 */
	int getNumberOfNewBatches(java.sql.Date startDate, long clientID) throws ServerArchipelException;
}
