package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

/**
 * Temporary rent stops of a customer's product (table TEMPORARYRENTSTOP: the product list line,
 * optionally one distribution point, and the period STARTDATE to ENDDATE in which no rent is
 * charged while deliveries go on).
 */
@Repository
public class PDTemporaryRentStop implements IPDTemporaryRentStop {

	/**
	 * The days from dateActive to cancellationDate on which a rent stop of the customer's product
	 * (size and finishing method when given > 0) applies at the distribution point (a stop without
	 * distribution point applies at all of them), in date order.
	 */
	@Override
	public ArrayList allDatesFortemporaryRentStopForRent(long customerId, long productId, long sizeDefinitionId, long finishingMethodId,
			long distributionPointId, Date dateActive, Date cancellationDate) throws ServerArchipelException {
		// A sorted set, so days covered by overlapping stops are listed once and in date order.
		// For example, stops of 1 to 5 May and 4 to 8 May give 1 to 8 May, eight days.
		TreeSet<Date> dates = new TreeSet<Date>();
		if (dateActive == null || cancellationDate == null) {
			return new ArrayList<Date>();
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select trs.STARTDATE, trs.ENDDATE from TEMPORARYRENTSTOP trs "
					+ "join PRODUCTLISTPERCUSTOMER plpc on plpc.PRODUCTLISTPERCUSTOMER_ID = trs.PRODUCTLISTPERCUSTOMER_ID "
					+ "where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ? and (? <= 0 or plpc.SIZEDEFINITION_ID = ?) "
					+ "and (? <= 0 or plpc.FINISHINGMETHOD_ID = ?) and (trs.DISTRIBUTIONPOINT_ID is null or ? <= 0 or trs.DISTRIBUTIONPOINT_ID = ?) "
					+ "and trs.STARTDATE <= ? and trs.ENDDATE >= ?");
			// Each filter id is bound twice: once for its "<= 0 means any" test and once for the
			// comparison. cancellationDate and then dateActive keep only the stops that overlap
			// the window.
			DbUtils.bind(stmt, customerId, productId, sizeDefinitionId, sizeDefinitionId, finishingMethodId, finishingMethodId, distributionPointId,
					distributionPointId, cancellationDate, dateActive);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each stop is clipped to the window. A stop from 1 to 31 March with a window of
				// 10 to 15 March adds six days.
				Date from = ABSUtil.getMaxDate(rs.getDate(1), dateActive);
				Date to = ABSUtil.getMinDate(rs.getDate(2), cancellationDate);
				for (Date d = from; !d.after(to); d = ABSUtil.getDatePlusDays(d, 1)) {
					dates.add(d);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<Date>(dates);
	}
}
