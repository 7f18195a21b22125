package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * The exchange cart a delivery note was packed for: the cart whose last delivery note it is
 * (EXCHANGECART.PACKINGNOTE_ID) or, for earlier notes, the link kept in PACKINGNOTEEXCHANGECART.
 */
@Repository
public class PDPackingNoteExchangeCart implements IPDPackingNoteExchangeCart {

	/** ID of the exchange cart of the delivery note, -1 when it has none. */
	@Override
	public long getExchangeCartIdFromPackingNoteExchangeCart(long packingNoteID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select coalesce((select min(E.EXCHANGECART_ID) from EXCHANGECART E where "
					+ "E.PACKINGNOTE_ID = ?), (select min(P.EXCHANGECART_ID) from PACKINGNOTEEXCHANGECART P where P.PACKINGNOTE_ID = ?), -1) from DUAL");
			DbUtils.bind(stmt, packingNoteID, packingNoteID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1L;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
