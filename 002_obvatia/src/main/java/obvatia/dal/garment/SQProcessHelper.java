/*
 * Builds and caches an SQL fragment of the form " STATUSQUOHEADER_ID in ( id, id) and " that names
 * the status-quo headers of one year and week, or of the latest earlier week that has any.
 * prepareStatementsForInvInAdvance must run first: it resets the caches and prepares the
 * statements that getSQHeaderInClause and calculateSQHeaderInClause bind and run.
 * closeStatementsForInvInAdvance closes those statements and empties the caches. When no header is
 * found or a query fails, the passed sqObject is returned in place of the fragment, and that
 * result is cached like any other.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.cache.Cache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = "prototype")
@Service
public class SQProcessHelper implements MethodObject {

	/**
	 * Keyed by the string built in getSQHeaderInClause; reset on every
	 * prepareStatementsForInvInAdvance call and cleared on close. The two caches below are only
	 * initialized and cleared in this class.
	 */
	public Cache sqHeaderInClauseCache = new Cache();
	public Cache sqItemIncirculationCurrentOrnextRecordCache = new Cache(); 
	public Cache relatedTaxGroupCache = new Cache();

	/**
	 * Each statement is prepared by prepareStatementsForInvInAdvance, which prepares only the
	 * variants its reference and lookAlsoForTheCurrentWeek flags select.
	 */
	private PreparedStatement stmtSQForEqualYearWeek;
	private PreparedStatement stmtSQForLowerYearWeek;

	private PreparedStatement stmtSQForEqualYearWeekReferenceBased;
	private PreparedStatement stmtSQForLowerYearWeekReferenceBased;

	private PreparedStatement stmtSQForLowerYearWeekFirstWeek;

	/**
	 * Returns the fragment or sqObject from the cache when the key is present, otherwise computes
	 * it and stores it. A fallback sqObject is stored too, so later calls with the same key return
	 * it without querying again.
	 */
	protected Object getSQHeaderInClause(PersistentObject sqObject, boolean alsoCurrent, long invoiceBusinessUnitID, 
			int year, int week, boolean firstWeekMonthIwoice, boolean useReference, Date invoiceStartDate) throws SQLException 
			{
		// The key omits sqObject, so calls that differ only in it share one cached result
		// until the cache is reinitialized.
		String key = String.valueOf(invoiceBusinessUnitID) + "*"
				+ String.valueOf(alsoCurrent) + "*" + String.valueOf(year)
				+ "*" + String.valueOf(week) + "*" + String.valueOf(firstWeekMonthIwoice)
				+ "*" + String.valueOf(useReference) + "*" + String.valueOf(invoiceStartDate);

		if (sqHeaderInClauseCache.containsKey(key)) {
			return sqHeaderInClauseCache.get(key);
		}

		Object sqHeaderInClauseValue = calculateSQHeaderInClause(sqObject,
				alsoCurrent, invoiceBusinessUnitID, year, week, firstWeekMonthIwoice,
				useReference, invoiceStartDate);
		sqHeaderInClauseCache.put(key, sqHeaderInClauseValue);
		return sqHeaderInClauseValue;
	}

	/**
	 * Resets only the item cache and leaves the other two untouched; any exception is passed to
	 * ExceptionHandlerServer.
	 */
	public void prepareCache() throws ServerArchipelException {
		try {

			
			sqItemIncirculationCurrentOrnextRecordCache.initialize();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Resets all three caches, so fragments cached under earlier statements are not reused once
	 * the statements change.
	 */
	public void prepareStatementsForInvInAdvance(long invoiceBusinessUnitID,
			int sqType, ArrayList<Integer> subTypes, boolean reference, boolean lookAlsoForTheCurrentWeek)
			throws ServerArchipelException {

		try {
			
			sqHeaderInClauseCache.initialize();
			sqItemIncirculationCurrentOrnextRecordCache.initialize();
			relatedTaxGroupCache.initialize();

			// prepare statusquoheader_id statement for the same week
			Connection con = Transaction.getConnection();

			// Parameters are bound as 1 = year, 2 = week and, only when invoiceBusinessUnitID > 0,
			// 3 = business unit. The callers must test the same condition before binding index 3.
			String sqlStatement = "select SQH.STATUSQUOHEADER_ID from STATUSQUOHEADER SQH where SQH.YEAR = ? and SQH.WEEK = ? "
					+ ((invoiceBusinessUnitID > 0) ? " and SQH.INVOICEBUSINESSUNIT_ID = ? "
							: "") + " and SQH.statusquotype = "+ sqType+ " ";

			// The subtypes are written into the SQL as literals. For example, [3, 5] appends " and
			// SQH.subtype in ( 3, 5 ) ".
			if (subTypes != null && subTypes.size() > 0) {
				sqlStatement += " and SQH.subtype in ( " + subTypes.get(0);
				StringBuilder sb = new StringBuilder(sqlStatement);
				for (int i = 1; i <= subTypes.size() - 1; i++) {
					sb.append(", " + subTypes.get(i));
				}
				sqlStatement = sb.toString();
				sqlStatement += " ) ";
			}

			if (!reference) {
				stmtSQForEqualYearWeek = con.prepareStatement(sqlStatement);
			} else {
				stmtSQForEqualYearWeekReferenceBased = con.prepareStatement(sqlStatement);
			}
			
			
            // prepare statusquoheader_id statement for the max(year) max(week)

			sqlStatement = "select SQH.YEAR, SQH.WEEK from STATUSQUOHEADER SQH where (SQH.YEAR < ? or (SQH.YEAR = ?"
					+ (!lookAlsoForTheCurrentWeek && !reference ? "and SQH.WEEK < ?" : "and SQH.WEEK <= ? and SQH.statusquodate < ?") + ")) "
					
					+ ((invoiceBusinessUnitID > 0) ? " and SQH.INVOICEBUSINESSUNIT_ID = ? " : " ")
					+ " and SQH.statusquotype = "+ sqType;

			if (subTypes != null && subTypes.size() > 0) {
				sqlStatement += " and SQH.subtype in ( " + subTypes.get(0);
				for (int i = 1; i <= subTypes.size() - 1; i++) {
					sqlStatement += ", " + subTypes.get(i);
				}
				sqlStatement += " ) ";
			}

			// Sorting in descending order puts the latest earlier year and week in the first row,
			// which is the only row calculateSQHeaderInClause reads.
			sqlStatement += " order by SQH.YEAR desc, SQH.WEEK desc ";

			// Without reference, lookAlsoForTheCurrentWeek decides which field gets the statement,
			// so the two non-reference lower statements need separate calls to be prepared.
			if (!reference) {
                if (lookAlsoForTheCurrentWeek ) {
                	stmtSQForLowerYearWeekFirstWeek = con.prepareStatement(sqlStatement);
                }else {
                	stmtSQForLowerYearWeek = con.prepareStatement(sqlStatement);
                }
				
			} else {
				stmtSQForLowerYearWeekReferenceBased = con.prepareStatement(sqlStatement);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	
	}

	/**
	 * Closes only the statements that were prepared, then empties the caches.
	 */
	public void closeStatementsForInvInAdvance()
			throws ServerArchipelException {

		try {
			if (stmtSQForEqualYearWeek != null)
				stmtSQForEqualYearWeek.close();
			if (stmtSQForLowerYearWeek != null)
				stmtSQForLowerYearWeek.close();
			if (stmtSQForEqualYearWeekReferenceBased != null)
				stmtSQForEqualYearWeekReferenceBased.close();
			if (stmtSQForLowerYearWeekReferenceBased != null)
				stmtSQForLowerYearWeekReferenceBased.close();
			if (stmtSQForLowerYearWeekFirstWeek != null)
				stmtSQForLowerYearWeekFirstWeek.close();
			
			sqItemIncirculationCurrentOrnextRecordCache.clear();
			relatedTaxGroupCache.clear();
			sqHeaderInClauseCache.clear();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Works in two stages. If alsoCurrent is set and the given week has headers, their ids form
	 * the fragment. If not, it finds the latest earlier year and week and collects the ids of that
	 * week. For example, ids 11 and 12 give " STATUSQUOHEADER_ID in ( 11, 12) and ".
	 */
	protected Object calculateSQHeaderInClause(PersistentObject sqObject, boolean alsoCurrent, long invoiceBusinessUnitID, 
			int year, int week, boolean firstWeekMonthIwoice, boolean useReference, Date invoiceStartDate)
			throws SQLException {

		String sqHeaderInClause = "";
		ResultSet rsSQForEqualYearWeek = null;
		ResultSet rsSQForLowerYearWeek = null;
		try {
			boolean searchForPast = true;

			if (alsoCurrent) {

					stmtSQForEqualYearWeek.setInt(1, year);
					stmtSQForEqualYearWeek.setInt(2, week);

					if (invoiceBusinessUnitID > 0) {
						stmtSQForEqualYearWeek.setLong(3, invoiceBusinessUnitID);
					}

					rsSQForEqualYearWeek = stmtSQForEqualYearWeek.executeQuery();
					if (rsSQForEqualYearWeek.next()) {
						sqHeaderInClause = " STATUSQUOHEADER_ID in ( "+ String.valueOf(rsSQForEqualYearWeek.getLong(1));
						searchForPast = false;
					}

					StringBuilder sb = new StringBuilder(sqHeaderInClause);
					while (rsSQForEqualYearWeek.next()) {
						sb.append(", " + String.valueOf(rsSQForEqualYearWeek.getLong(1)));
					}
					sqHeaderInClause = sb.toString();
					
					// A non-empty fragment means the current week had headers, so the past search
					// is skipped.
					if(!sqHeaderInClause.equals("")) {
						sqHeaderInClause += ") and ";
						return sqHeaderInClause;
					}
			}

			if (searchForPast) {

				int i = 1;
				// The first-week path uses the statements that carry the date parameter. A null
				// invoiceStartDate is replaced by ABSUtil.getABSMaxDate() so that index 4 is
				// always bound.
				if (firstWeekMonthIwoice ) {
					
					if( useReference) {
						stmtSQForLowerYearWeekReferenceBased.setInt(i++, year);
						stmtSQForLowerYearWeekReferenceBased.setInt(i++, year);
						stmtSQForLowerYearWeekReferenceBased.setInt(i++, week);
						stmtSQForLowerYearWeekReferenceBased.setDate(i++, invoiceStartDate != null ? invoiceStartDate : ABSUtil.getABSMaxDate());

						if (invoiceBusinessUnitID > 0) {
							stmtSQForLowerYearWeekReferenceBased.setLong(i++, invoiceBusinessUnitID);
						}
						rsSQForLowerYearWeek = stmtSQForLowerYearWeekReferenceBased.executeQuery();
					}else {
						stmtSQForLowerYearWeekFirstWeek.setInt(i++, year);
						stmtSQForLowerYearWeekFirstWeek.setInt(i++, year);
						stmtSQForLowerYearWeekFirstWeek.setInt(i++, week);
						stmtSQForLowerYearWeekFirstWeek.setDate(i++, invoiceStartDate != null ? invoiceStartDate : ABSUtil.getABSMaxDate());

						if (invoiceBusinessUnitID > 0) {
							stmtSQForLowerYearWeekFirstWeek.setLong(i++, invoiceBusinessUnitID);
						}
						rsSQForLowerYearWeek = stmtSQForLowerYearWeekFirstWeek.executeQuery();
					}
				
				}else {
					// This statement has no date parameter, so the business unit, when bound, goes
					// to index 4.
					stmtSQForLowerYearWeek.setInt(i++, year);
					stmtSQForLowerYearWeek.setInt(i++, year);
					stmtSQForLowerYearWeek.setInt(i++, week);

					if (invoiceBusinessUnitID > 0) {
						stmtSQForLowerYearWeek.setLong(i++, invoiceBusinessUnitID);
					}
					rsSQForLowerYearWeek = stmtSQForLowerYearWeek.executeQuery();
				}
				
				// With no earlier header there is nothing to select, and sqObject is returned
				// instead of a fragment.
				if (!rsSQForLowerYearWeek.next()) {
					return sqObject; 
				}

				int maxSQYear = rsSQForLowerYearWeek.getInt(1);
				int maxSQWeek = rsSQForLowerYearWeek.getInt(2);

				// The first result set is closed before the variable is reused, because the
				// finally block closes only the last one held.
				if (rsSQForEqualYearWeek != null)
					rsSQForEqualYearWeek.close();

				// The reference-based equal-week statement is used only when both flags are set.
				// Every other combination queries the plain one.
				if( firstWeekMonthIwoice && useReference) {
					stmtSQForEqualYearWeekReferenceBased.setInt(1, maxSQYear);
					stmtSQForEqualYearWeekReferenceBased.setInt(2, maxSQWeek);

					if (invoiceBusinessUnitID > 0) {
						stmtSQForEqualYearWeekReferenceBased.setLong(3, invoiceBusinessUnitID);
					}
					rsSQForEqualYearWeek = stmtSQForEqualYearWeekReferenceBased.executeQuery();
				}else {
					stmtSQForEqualYearWeek.setInt(1, maxSQYear);
					stmtSQForEqualYearWeek.setInt(2, maxSQWeek);

					if (invoiceBusinessUnitID > 0) {
						stmtSQForEqualYearWeek.setLong(3, invoiceBusinessUnitID);
					}
					rsSQForEqualYearWeek = stmtSQForEqualYearWeek.executeQuery();
				}

				if (!rsSQForEqualYearWeek.next()) {
					return sqObject;
				}

				sqHeaderInClause = " STATUSQUOHEADER_ID in ( " + String.valueOf(rsSQForEqualYearWeek.getLong(1));
				while (rsSQForEqualYearWeek.next()) {
					sqHeaderInClause += ", " + String.valueOf(rsSQForEqualYearWeek.getLong(1));
				}

				if(!sqHeaderInClause.equals("")) {
					sqHeaderInClause += ") and ";
					return sqHeaderInClause;
				}
			}
		}catch (Exception ex) {
			// Any failure is logged only, and sqObject is returned, which getSQHeaderInClause then
			// caches under the key.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return sqObject;
		} finally {

			// Closing here may itself throw SQLException, which propagates to the caller.
			if (rsSQForEqualYearWeek != null)
				rsSQForEqualYearWeek.close();

			if (rsSQForLowerYearWeek != null)
				rsSQForLowerYearWeek.close();
		}

		return sqHeaderInClause;

	}

}
