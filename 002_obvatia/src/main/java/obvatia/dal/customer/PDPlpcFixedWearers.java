package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PLPCFIXEDWEARERS: the fixed number of wearers a product of a customer's
 * product list is rented for, per cost center, changes per week and period (start date, end date
 * or none), kept under the product list entry.
 */
@Repository
public class PDPlpcFixedWearers extends PDPOChild<PlpcFixedWearers> implements IPDPlpcFixedWearers
{
	private static final String SELECT = "select PLPCFIXEDWEARERS_ID, PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, NUMBEROFWEARERS, CHANGESPERWEEK, STARTDATE, ENDDATE, "
			+ "SYSTEMUSER_ID, TIMESTAMP from PLPCFIXEDWEARERS ";

	public PDPlpcFixedWearers()
	{
		// Insert, update and delete passed to PDPOChild. Insert and update both end with
		// PLPCFIXEDWEARERS_ID, matching how create and store bind.
		super("insert into PLPCFIXEDWEARERS (PRODUCTLISTPERCUSTOMER_ID, COSTCENTER_ID, NUMBEROFWEARERS, CHANGESPERWEEK, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PLPCFIXEDWEARERS_ID) values (" + getParams(9) + ")",
				"update PLPCFIXEDWEARERS set PRODUCTLISTPERCUSTOMER_ID = ?, COSTCENTER_ID = ?, NUMBEROFWEARERS = ?, CHANGESPERWEEK = ?, STARTDATE = ?, ENDDATE = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCFIXEDWEARERS_ID = ? ",
				"delete from PLPCFIXEDWEARERS where PLPCFIXEDWEARERS_ID = ? ");
		LOAD = SELECT + "where PLPCFIXEDWEARERS_ID = ? ";
		// Removes every fixed-wearer row of one product list entry.
		REMOVE_ALL = "delete from PLPCFIXEDWEARERS where PRODUCTLISTPERCUSTOMER_ID = ? ";
	}

	/**
	 * Null when no cost center is set.
	 */
	private static Long costCenter(PlpcFixedWearers fw)
	{
		return fw.getCostCenter() == null ? null : SqlRows.fk(fw.getCostCenter().getID());
	}

	@Override
	protected long create(PreparedStatement stmt, long plpcID, PlpcFixedWearers fw, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PLPCFIXEDWEARERS");
		DbUtils.bind(stmt, plpcID, costCenter(fw), fw.getNumberOfWearers(), fw.getChangesPerWeek(), fw.getStartDate(), fw.getEndDate(), sysUserID,
				new Timestamp(System.currentTimeMillis()), id);
		stmt.executeUpdate();
		fw.setID(id);
		// The parent id comes from the plpcID argument, overriding what the object held.
		fw.setProductListPerCustomerID(plpcID);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long plpcID, PlpcFixedWearers fw, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, plpcID, costCenter(fw), fw.getNumberOfWearers(), fw.getChangesPerWeek(), fw.getStartDate(), fw.getEndDate(), sysUserID,
				new Timestamp(System.currentTimeMillis()), fw.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static PlpcFixedWearers read(Object[] row)
	{
		PlpcFixedWearers fw = new PlpcFixedWearers(SqlRows.toLong(row[0]));
		fw.setProductListPerCustomerID(SqlRows.toLong(row[1]));
		// A NULL cost center stays null rather than becoming a cost center with id 0.
		fw.setCostCenter(row[2] == null ? null : new CostCenter(SqlRows.toLong(row[2])));
		fw.setNumberOfWearers(SqlRows.toInt(row[3]));
		fw.setChangesPerWeek(SqlRows.toInt(row[4]));
		fw.setStartDate(SqlRows.toDate(row[5]));
		fw.setEndDate(SqlRows.toDate(row[6]));
		fw.setSystemUserID(SqlRows.toLong(row[7]));
		fw.setTimestamp(SqlRows.toTimestamp(row[8]));
		fw.setDbFlag(' ');
		return fw;
	}

	private static ArrayList<PlpcFixedWearers> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<PlpcFixedWearers> list = new ArrayList<PlpcFixedWearers>();
		for (Object[] row : SqlRows.rows(SELECT + where, params))
			list.add(read(row));
		return list;
	}

	@Override
	public void loadInfo(PlpcFixedWearers fw) throws ServerArchipelException
	{
		ArrayList<PlpcFixedWearers> list = query("where PLPCFIXEDWEARERS_ID = ? ", fw.getID());
		if (list.isEmpty())
		{
			// If handle returns instead of throwing, fw is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		PlpcFixedWearers found = list.get(0);
		fw.setProductListPerCustomerID(found.getProductListPerCustomerID());
		fw.setCostCenter(found.getCostCenter());
		fw.setNumberOfWearers(found.getNumberOfWearers());
		fw.setChangesPerWeek(found.getChangesPerWeek());
		fw.setStartDate(found.getStartDate());
		fw.setEndDate(found.getEndDate());
		fw.setSystemUserID(found.getSystemUserID());
		fw.setTimestamp(found.getTimestamp());
		fw.setDbFlag(' ');
	}

	@Override
	public ArrayList<PlpcFixedWearers> loadAll(long plpcID) throws ServerArchipelException
	{
		// Sorted by start date, with the id breaking ties between rows that start on the same
		// date.
		return query("where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE, PLPCFIXEDWEARERS_ID ", plpcID);
	}

	/**
	 * One cost center report line per week to invoice (each date of allDates is the end of a week)
	 * and fixed-wearer row of the product list entry that holds on that date and started by the
	 * invoice date: the cost center, the year and week of the date, the number of wearers as
	 * quantity and the changes per week. The first parameter is the product list entry, as the
	 * rent line generators pass it.
	 */
	@Override
	public ArrayList<CostCenterReport> getFixedWearerstoInvoicePerCostCenter(long plpcID, ArrayList<Date> allDates, Date invoiceDate) throws ServerArchipelException
	{
		ArrayList<CostCenterReport> lines = new ArrayList<CostCenterReport>();
		// Without dates, no query is run.
		if (allDates == null || allDates.isEmpty())
			return lines;
		// invoiceDate fills both placeholders. When it is null, no start limit applies. Otherwise
		// a row with no STARTDATE is dropped, because NULL <= x is not true.
		ArrayList<PlpcFixedWearers> rows = query("where PRODUCTLISTPERCUSTOMER_ID = ? and (? is null or STARTDATE <= ?) order by COSTCENTER_ID, STARTDATE ", plpcID,
				invoiceDate, invoiceDate);
		// The outer loop runs over dates, so lines come week by week, and within a week in cost
		// center and start order.
		for (Date weekEnd : allDates)
		{
			for (PlpcFixedWearers fw : rows)
			{
				// Both bounds are inclusive: a row starting or ending on the week's end date
				// counts for that week. Rows with zero wearers give no line.
				boolean holds = (fw.getStartDate() == null || !fw.getStartDate().after(weekEnd)) && (fw.getEndDate() == null || !fw.getEndDate().before(weekEnd));
				if (!holds || fw.getNumberOfWearers() == 0)
					continue;
				CostCenterReport line = new CostCenterReport();
				line.setCostCenter(fw.getCostCenter());
				line.setYear(ABSUtil.getYearNumberOfWeek(weekEnd));
				line.setWeek(ABSUtil.getWeekNumber(weekEnd));
				line.setDummyDate(weekEnd);
				line.setQuantity(fw.getNumberOfWearers());
				line.setChangesPerWeek(Integer.valueOf(fw.getChangesPerWeek()));
				lines.add(line);
			}
		}
		return lines;
	}

	/** A single row is created or stored only through its product list entry's storeAll, which names the entry. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// 0 for anything that is not a fixed-wearer row.
		return po instanceof PlpcFixedWearers ? ((PlpcFixedWearers) po).getProductListPerCustomerID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : "PLPCFIXEDWEARERS " + po.getID();
	}
}
