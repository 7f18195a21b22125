/*
 * Answers whether a packing note has any box rows, with a direct query on the transaction's
 * connection.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * The boxes a delivery note was packed in (table PACKINGNOTEBOX).
 */
@Repository
public class PDPackingNoteBox implements IPDPackingNoteBox {

	@Override
	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from PACKINGNOTEBOX where PACKINGNOTE_ID = ?");
			DbUtils.bind(stmt, packingNoteID);
			rs = stmt.executeQuery();
			// The first row is enough, so no further rows are read.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// When the exception handler returns instead of throwing, the answer is false.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
