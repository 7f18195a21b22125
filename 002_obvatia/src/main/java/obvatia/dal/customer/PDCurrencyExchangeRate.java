package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Exchange rates between currencies (table CURRENCYEXCHANGERATE: the rate of one unit of
 * CURRENCY_ID in TOCURRENCY_ID from EXCHANGERATEDATE on).
 */
@Repository
public class PDCurrencyExchangeRate implements IPDCurrencyExchangeRate {

	/**
	 * The rate from the currency to the other currency valid on the date (the one with the latest
	 * date up to it): [rate (Double), its date (Date)]; empty when there is none. The same currency
	 * has rate 1 on the date.
	 */
	@Override
	public ArrayList getExchangeRateForCurrenciesAndDate(long currencyID, long toCurrencyID, Date date) throws ServerArchipelException {
		ArrayList<Object> result = new ArrayList<Object>();
		// The same currency needs no query: rate 1, dated with the requested date as given.
		if (currencyID == toCurrencyID) {
			result.add(Double.valueOf(1));
			result.add(date);
			return result;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Newest date first, so the first row is the latest rate on or before the date. With
			// rates dated d1 < d2 <= date, the rate of d2 is returned.
			stmt = Transaction.getConnection().prepareStatement("select EXCHANGERATE, EXCHANGERATEDATE from CURRENCYEXCHANGERATE "
					+ "where CURRENCY_ID = ? and TOCURRENCY_ID = ? and EXCHANGERATEDATE <= ? order by EXCHANGERATEDATE desc");
			DbUtils.bind(stmt, currencyID, toCurrencyID, date);
			rs = stmt.executeQuery();
			// With no rate up to the date the list stays empty, so callers must check its size
			// before reading index 0 or 1.
			if (rs.next()) {
				result.add(Double.valueOf(rs.getDouble(1)));
				result.add(rs.getDate(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
