package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The selection of the status quo rows of a customer that the invoice generators read from the
 * status quo tables (SQITEMINCIRCULATION, SQSETINCIRCULATION, ...; table alias S) joined to their
 * header (STATUSQUOHEADER, alias H): the invoice business unit (-1 any), the period of the status
 * quo dates or, without a period, one year/week or else the latest week of the customer, the
 * subtypes and the process business units of the customer activities. The status quo rows are
 * filled by the status quo process; the delegates only read them.
 */
final class SQHeaderFilter
{
	/** The header columns read by {@link #header(Object[], int)}, alias H. */
	static final String HEADER_COLUMNS = " H.STATUSQUOHEADER_ID, H.YEAR, H.WEEK, H.MONTH, H.STATUSQUODATE, H.SUBTYPE, H.INVOICEBUSINESSUNIT_ID, H.PROCESSBUSINESSUNIT_ID ";

	/**
	 * Must equal the number of columns in HEADER_COLUMNS; header() reads exactly this many values
	 * from first to first + 7.
	 */
	static final int HEADER_COLUMN_COUNT = 8;

	private final StringBuilder where = new StringBuilder();
	/**
	 * One value per "?" in where, in the same order. Every method appends its markers and their
	 * values together, so the calls may come in any order.
	 */
	private final ArrayList<Object> params = new ArrayList<Object>();

	/** Rows of the customer in the table, joined to their header. */
	SQHeaderFilter(String table, long customerID)
	{
		where.append(" from ").append(table).append(" S, STATUSQUOHEADER H where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and S.CUSTOMER_ID = ? ");
		params.add(customerID);
	}

	/** Only headers of the invoice business unit; -1 (or 0) takes every unit. */
	SQHeaderFilter invoiceUnit(long invoiceBusinessUnitID)
	{
		// Only a positive id filters. -1 and 0 add no condition and no parameter.
		if (invoiceBusinessUnitID > 0)
		{
			where.append("and H.INVOICEBUSINESSUNIT_ID = ? ");
			params.add(invoiceBusinessUnitID);
		}
		return this;
	}

	/** Status quo dates from..to (both included; an open end is not limited). */
	SQHeaderFilter period(Date from, Date to)
	{
		if (from != null)
		{
			where.append("and H.STATUSQUODATE >= ? ");
			params.add(from);
		}
		if (to != null)
		{
			where.append("and H.STATUSQUODATE <= ? ");
			params.add(to);
		}
		return this;
	}

	/**
	 * The week to invoice in advance: the given year/week when year is positive, else the latest
	 * week that the customer has rows for in the table (within the unit's headers).
	 */
	SQHeaderFilter week(String table, long customerID, long invoiceBusinessUnitID, int year, int week)
	{
		if (year > 0)
		{
			where.append("and H.YEAR = ? and H.WEEK = ? ");
			params.add(year);
			params.add(week);
			return this;
		}
		where.append("and H.YEAR * 100 + H.WEEK = (select max(H2.YEAR * 100 + H2.WEEK) from ").append(table)
				.append(" S2, STATUSQUOHEADER H2 where S2.STATUSQUOHEADER_ID = H2.STATUSQUOHEADER_ID and S2.CUSTOMER_ID = ? ")
				.append(invoiceBusinessUnitID > 0 ? "and H2.INVOICEBUSINESSUNIT_ID = ? " : "").append(") ");
		params.add(customerID);
		if (invoiceBusinessUnitID > 0)
			params.add(invoiceBusinessUnitID);
		return this;
	}

	/** Weeks from start year/week to end year/week (both included). */
	SQHeaderFilter weeks(int startYear, int startWeek, int endYear, int endWeek)
	{
		where.append("and H.YEAR * 100 + H.WEEK between ? and ? ");
		// For example, 2023/50 to 2024/2 becomes between 202350 and 202402, which also covers
		// 2023/51 and 2024/1.
		params.add(startYear * 100 + startWeek);
		params.add(endYear * 100 + endWeek);
		return this;
	}

	/** Only headers of the subtypes (Integer values); null or empty takes every subtype. */
	@SuppressWarnings("rawtypes")
	SQHeaderFilter subTypes(List subTypes)
	{
		if (subTypes != null && !subTypes.isEmpty())
		{
			where.append("and H.SUBTYPE in (");
			for (int i = 0; i < subTypes.size(); i++)
			{
				where.append(i == 0 ? "?" : ", ?");
				// Each element is cast to Number, so a non-numeric element throws
				// ClassCastException.
				params.add(((Number) subTypes.get(i)).intValue());
			}
			where.append(") ");
		}
		return this;
	}

	/** Only headers of the process business units of the activities; null or empty takes every unit. */
	SQHeaderFilter activities(List<CustomerActivities> custActivities)
	{
		if (custActivities != null && !custActivities.isEmpty())
		{
			where.append("and H.PROCESSBUSINESSUNIT_ID in (");
			boolean first = true;
			for (CustomerActivities ca : custActivities)
			{
				where.append(first ? "?" : ", ?");
				// An activity without a process unit binds null. In SQL, "in" never matches null,
				// so that entry selects no header.
				params.add(ca.getProcessBusinessUnit() == null ? null : Long.valueOf(ca.getProcessBusinessUnit().getID()));
				first = false;
			}
			where.append(") ");
		}
		return this;
	}

	/** Any further condition on S or H with its values. */
	SQHeaderFilter and(String condition, Object... values)
	{
		where.append("and ").append(condition).append(' ');
		for (Object v : values)
			params.add(v);
		return this;
	}

	/** The rows: the given columns, then the header columns, in year/week order. */
	ArrayList<Object[]> rows(String columns, String orderBy) throws obvatia.exceptions.ServerArchipelException
	{
		// The caller's columns come first, so the header starts at index = number of those columns
		// in header(row, n). The year/week order is always applied before orderBy.
		return SqlRows.rows("select " + columns + ", " + HEADER_COLUMNS + where + "order by H.YEAR, H.WEEK" + (orderBy == null ? "" : ", " + orderBy),
				params.toArray());
	}

	/** A query of aggregates over the selection (no header columns, no order). */
	ArrayList<Object[]> aggregate(String columns, String groupBy) throws obvatia.exceptions.ServerArchipelException
	{
		return SqlRows.rows("select " + columns + where + (groupBy == null ? "" : "group by " + groupBy), params.toArray());
	}

	/** Whether the selection has a row. */
	boolean exists() throws obvatia.exceptions.ServerArchipelException
	{
		// Uses the same from/where and parameters as rows(), so it agrees with what rows() would
		// return.
		return SqlRows.exists("select 1" + where, params.toArray());
	}

	/** The header read from the row, starting at index first. */
	static StatusQuoHeader header(Object[] row, int first)
	{
		StatusQuoHeader h = new StatusQuoHeader(SqlRows.toLong(row[first]));
		h.setYear(SqlRows.toInt(row[first + 1]));
		h.setWeek(SqlRows.toInt(row[first + 2]));
		h.setMonth(SqlRows.toInt(row[first + 3]));
		h.setStatusQuoDate(SqlRows.toDate(row[first + 4]));
		h.setSubType(SqlRows.toInt(row[first + 5]));
		h.setInvoiceBusinessUnit(row[first + 6] == null ? null : new BusinessUnit(SqlRows.toLong(row[first + 6])));
		h.setProcessBusinessUnit(row[first + 7] == null ? null : new BusinessUnit(SqlRows.toLong(row[first + 7])));
		h.setProcessBusinessUnitID(SqlRows.toLong(row[first + 7]));
		return h;
	}

	/**
	 * The parameters with, for a line of any size (-1), " and SIZEDEFINITION_ID not in (...)" over
	 * the sizes (size definitions) that have lines of their own added to the SQL; the SQL as it is
	 * otherwise.
	 */
	static String withoutOwnSizes(String sql, long sizeDefinitionID, List<?> sizesWithOwnLines, List<Object> params)
	{
		// Only a line of any size (-1) gets the exclusion. The markers are appended at the end of
		// sql, so their values must go after the values already in params.
		if (sizeDefinitionID != -1 || sizesWithOwnLines == null || sizesWithOwnLines.isEmpty())
			return sql;
		StringBuilder marks = new StringBuilder();
		for (Object size : sizesWithOwnLines)
		{
			marks.append(marks.length() == 0 ? "?" : ", ?");
			params.add(Long.valueOf(((PersistentObject) size).getID()));
		}
		return sql + " and SIZEDEFINITION_ID not in (" + marks + ")";
	}

	/** The header of the id, read on its own (for rows selected without the join); null when missing. */
	static StatusQuoHeader loadHeader(long headerID) throws obvatia.exceptions.ServerArchipelException
	{
		// No space after "select" is needed, because HEADER_COLUMNS starts and ends with a space.
		ArrayList<Object[]> rows = SqlRows.rows("select" + HEADER_COLUMNS + "from STATUSQUOHEADER H where H.STATUSQUOHEADER_ID = ?", headerID);
		return rows.isEmpty() ? null : header(rows.get(0), 0);
	}

	/**
	 * The rows of a status quo table (alias S) that the delegate's selection criteria choose (all
	 * without criteria), in id order, each loaded with its header through the delegate's LOAD.
	 */
	static <T> ArrayList<T> collection(PersistenceDelegate<?> pd, String table, String load, SelectionCriteria sc, Function<Object[], T> read)
			throws ServerArchipelException
	{
		// A blank where is treated like none, so every row of the table is taken.
		String where = sc == null ? null : pd.getSQLWhere(sc);
		boolean filtered = where != null && where.trim().length() > 0;
		ArrayList<T> list = new ArrayList<T>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select S." + table + "_ID from " + table + " S " + (filtered ? "where " + where : "")
					+ " order by S." + table + "_ID");
			if (filtered)
				pd.doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// All ids are read first; each row is then loaded on its own. An id whose LOAD returns
			// no row is left out of the list.
			ArrayList<Long> ids = new ArrayList<Long>();
			while (rs.next())
				ids.add(rs.getLong(1));
			for (Long id : ids)
			{
				ArrayList<Object[]> rows = SqlRows.rows(load, id);
				if (!rows.isEmpty())
					list.add(read.apply(rows.get(0)));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
