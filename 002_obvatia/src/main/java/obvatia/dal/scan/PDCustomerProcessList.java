package obvatia.dal.scan;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The customer process lists (table CUSTOMERPROCESSLIST): per batch job content the customers to
 * process in the plant's production order.
 */
@Repository
public class PDCustomerProcessList implements IPDCustomerProcessList {

	/** The process list rows of the batch job content are deleted with it. */
	@Override
	public void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException {
		try {
			// Removes every row of the batch job content in one statement; a content without rows
			// leaves the table as it was.
			UniqueItemPDHelper.exec("delete from CUSTOMERPROCESSLIST where BATCHJOBCONTENT_ID = ?", batchJobContentID);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
