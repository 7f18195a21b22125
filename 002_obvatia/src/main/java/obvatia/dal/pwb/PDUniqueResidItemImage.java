/*
 * Counts the image rows stored for one unique residential item with a single count query on the
 * current transaction's connection.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUERESIDITEMIMAGE, the images captured of a unique residential item.
 */
@Repository
public class PDUniqueResidItemImage implements IPDUniqueResidItemImage {

	@Override
	public int getNumberOfImages(long uniqueResidentialItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select count(*) from UNIQUERESIDITEMIMAGE where UNIQUERESIDENTIALITEM_ID = ?");
			DbUtils.bind(stmt, uniqueResidentialItemID);
			rs = stmt.executeQuery();
			// A count query yields one row; 0 is the fallback when no row comes back or when the
			// query fails and the handler returns instead of throwing.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
