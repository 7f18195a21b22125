/*
 * Deletes all BATCHPICKUP rows of one batch on the current Transaction's connection, following the
 * prepare, bind, execute, handle and close steps the other delegates use.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for BATCHPICKUP, the pick-ups (collected bags/boxes) registered on a batch.
 */
@Repository
public class PDBatchPickUp implements IPDBatchPickUp {

	@Override
	public void removeBatchPickUpForBatch(long batchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("delete from BATCHPICKUP where BATCH_ID = ?");
			DbUtils.bind(stmt, batchID);
			// The row count is ignored, so a batch with no pick-ups is not an error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and on failure; only the statement is closed, the Transaction's
			// connection stays open.
			DbUtils.close(stmt);
		}
	}
}
