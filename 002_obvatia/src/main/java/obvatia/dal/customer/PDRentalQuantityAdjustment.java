package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for RENTALQTYADJUSTMENT: changes of the rented (circulating) quantity of a
 * product at a distribution point (PRODUCTLISTPERDISTRIBPOINT) from an adjustment date on. The
 * rented quantity on a date is the sum of the quantities adjusted up to that date. Origin 2 is a
 * loan; sample items are counted apart from the rented ones.
 */
@Repository
public class PDRentalQuantityAdjustment extends PDPOChild<RentalQuantityAdjustment> implements IPDRentalQuantityAdjustment
{
	/** Columns after the key, in bind order of create and store. */
	private static final String VALUE_COLUMNS = " R.PRODUCTLISTPERDISTRIBPOINT_ID, R.ADJUSTMENTDATE, R.QUANTITY, R.QUANTITYFIRSTDELIVERY, "
			+ "R.REASONCODE_ID, R.QUALITYGRADE_ID, R.SALESPRICE, R.SALESITEM, R.SAMPLEITEM, R.STARTSERVICE, R.TOBEMOUNTED, "
			+ "R.DESIREDMOUNTINGDATE, R.MOUNTINGORDER_ID, R.DELIVERYVARIATIONS_ID, R.ORIGIN, R.REMARK, R.SYSTEMUSER_ID, R.TIMESTAMP ";

	/** Columns in read order, the key first. */
	private static final String COLUMNS = " R.RENTALQTYADJUSTMENT_ID," + VALUE_COLUMNS;

	/** Adjustments with their distribution point line, distribution point and department. */
	private static final String FROM = " from RENTALQTYADJUSTMENT R "
			+ "join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = R.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "join DISTRIBUTIONPOINT D on D.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID "
			+ "join DEPARTMENT DE on DE.DEPARTMENT_ID = D.DEPARTMENT_ID ";

	/** Origin of an adjustment for a loan. */
	private static final int ORIGIN_LOAN = 2;

	public PDRentalQuantityAdjustment()
	{
		// The key is bound last in both the insert and the update, so the single bindValues serves
		// both statements; 19 is the 18 value columns plus the key. Adding a column means changing
		// VALUE_COLUMNS, the update text, this count, bindValues and read together.
		super("insert into RENTALQTYADJUSTMENT (" + VALUE_COLUMNS.replace("R.", "") + ", RENTALQTYADJUSTMENT_ID) values (" + getParams(19) + ")",
				"update RENTALQTYADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTDATE = ?, QUANTITY = ?, QUANTITYFIRSTDELIVERY = ?, "
						+ "REASONCODE_ID = ?, QUALITYGRADE_ID = ?, SALESPRICE = ?, SALESITEM = ?, SAMPLEITEM = ?, STARTSERVICE = ?, "
						+ "TOBEMOUNTED = ?, DESIREDMOUNTINGDATE = ?, MOUNTINGORDER_ID = ?, DELIVERYVARIATIONS_ID = ?, ORIGIN = ?, "
						+ "REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ? ",
				"delete from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ? ");
		LOAD = "select" + COLUMNS + "from RENTALQTYADJUSTMENT R where R.RENTALQTYADJUSTMENT_ID = ? ";
		// Deletes every adjustment of one distribution point line.
		REMOVE_ALL = "delete from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, RentalQuantityAdjustment rqa, long sysUserID) throws Exception
	{
		// The key is fetched before the insert and is set on the object only after the insert has
		// run.
		long id = getTableNextID(Transaction.getConnection(), "RENTALQTYADJUSTMENT");
		bindValues(stmt, parentID, rqa, sysUserID, id);
		stmt.execute();
		rqa.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RentalQuantityAdjustment rqa, long sysUserID) throws Exception
	{
		bindValues(stmt, parentID, rqa, sysUserID, rqa.getID());
		// No updated row means the row is gone, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the distribution point line .. timestamp, then the key. */
	private void bindValues(PreparedStatement stmt, long plpdpID, RentalQuantityAdjustment rqa, long sysUserID, long id) throws SQLException
	{
		// TIMESTAMP is always the current time and SYSTEMUSER_ID is the caller's user. The
		// object's own timestamp and user are never written.
		DbUtils.bind(stmt, plpdpID, rqa.getAdjustmentDate(), rqa.getQuantity(), rqa.getQuantityFirstDelivery(), id(rqa.getReasonCode()),
				id(rqa.getQualityGrade()), rqa.getSalesPrice(), yn(rqa.isSalesItem()), yn(rqa.isSampleItem()), yn(rqa.isStartService()),
				yn(rqa.isToBeMounted()), rqa.getDesiredMountingDate(), id(rqa.getMountingOrder()), id(rqa.getDeliveryVariation()),
				rqa.getOrigin(), rqa.getRemark(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
	}

	private static Long id(PersistentObject po)
	{
		// An absent object or an ID of 0 or below is stored as NULL. read turns NULL, which
		// getLong returns as 0, back into null, so the value survives a round trip.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static RentalQuantityAdjustment read(ResultSet rs) throws SQLException
	{
		int col = 1;
		// The read order must match COLUMNS, key first. getRQAForMountDismountOrder reads its
		// extra columns from position 20 on.
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rs.getLong(col++));
		rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(col++)));
		rqa.setAdjustmentDate(rs.getDate(col++));
		rqa.setQuantity(rs.getInt(col++));
		rqa.setQuantityFirstDelivery(rs.getInt(col++));
		long reasonCodeID = rs.getLong(col++);
		rqa.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
		long qualityGradeID = rs.getLong(col++);
		rqa.setQualityGrade(qualityGradeID > 0 ? new QualityGrade(qualityGradeID) : null);
		rqa.setSalesPrice(rs.getDouble(col++));
		// Any value other than "Y", NULL included, reads as false.
		rqa.setSalesItem("Y".equals(rs.getString(col++)));
		rqa.setSampleItem("Y".equals(rs.getString(col++)));
		rqa.setStartService("Y".equals(rs.getString(col++)));
		rqa.setToBeMounted("Y".equals(rs.getString(col++)));
		rqa.setDesiredMountingDate(rs.getDate(col++));
		long workOrderID = rs.getLong(col++);
		rqa.setMountingOrder(workOrderID > 0 ? new WorkOrder(workOrderID) : null);
		long dvID = rs.getLong(col++);
		rqa.setDeliveryVariation(dvID > 0 ? new DeliveryVariations(dvID) : null);
		rqa.setOrigin(rs.getInt(col++));
		rqa.setRemark(rs.getString(col++));
		rqa.setSystemUserID(rs.getLong(col++));
		rqa.setTimestamp(rs.getTimestamp(col++));
		// The same flag that loadInfo sets on a loaded adjustment.
		rqa.setDbFlag(' ');
		return rqa;
	}

	/** Adjustments selected with COLUMNS; the rest of the statement follows the select list. */
	private ArrayList<RentalQuantityAdjustment> query(String fromWhere, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RentalQuantityAdjustment> list = new ArrayList<RentalQuantityAdjustment>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + fromWhere);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			// When the handler returns, the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** First column of the first row as a number, 0 when there is none. */
	private long queryNumber(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Returns 0 both when there is no row and, at the end of the method, after a handled
			// failure.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 0;
	}

	@Override
	public void loadInfo(RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		// This query reads the table alone, without the joins of FROM, so an adjustment loads even
		// when its line has no joined rows.
		ArrayList<RentalQuantityAdjustment> list = query(" from RENTALQTYADJUSTMENT R where R.RENTALQTYADJUSTMENT_ID = ? ", rqa.getID());
		if (list.isEmpty())
		{
			// When the handler returns, rqa is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		RentalQuantityAdjustment from = list.get(0);
		rqa.setProductListPerDistributionPoint(from.getProductListPerDistributionPoint());
		rqa.setAdjustmentDate(from.getAdjustmentDate());
		rqa.setQuantity(from.getQuantity());
		rqa.setQuantityFirstDelivery(from.getQuantityFirstDelivery());
		rqa.setReasonCode(from.getReasonCode());
		rqa.setQualityGrade(from.getQualityGrade());
		rqa.setSalesPrice(from.getSalesPrice());
		rqa.setSalesItem(from.isSalesItem());
		rqa.setSampleItem(from.isSampleItem());
		rqa.setStartService(from.isStartService());
		rqa.setToBeMounted(from.isToBeMounted());
		rqa.setDesiredMountingDate(from.getDesiredMountingDate());
		rqa.setMountingOrder(from.getMountingOrder());
		rqa.setDeliveryVariation(from.getDeliveryVariation());
		rqa.setOrigin(from.getOrigin());
		rqa.setRemark(from.getRemark());
		rqa.setSystemUserID(from.getSystemUserID());
		rqa.setTimestamp(from.getTimestamp());
		rqa.setDbFlag(' ');
	}

	@Override
	public ArrayList<RentalQuantityAdjustment> loadAll(long plpdpID) throws ServerArchipelException
	{
		// The key breaks ties between adjustments on the same date, so the order is stable.
		return query(" from RENTALQTYADJUSTMENT R where R.PRODUCTLISTPERDISTRIBPOINT_ID = ? order by R.ADJUSTMENTDATE, R.RENTALQTYADJUSTMENT_ID ", plpdpID);
	}

	@Override
	public void storeAllForProductListPerDistribPoint(ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment, long productListPerDistrPointID)
			throws ServerArchipelException
	{
		storeAll(productListPerDistrPointID, allRentalQuantitiesAdjustment);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) po;
		// Returns 0 when the adjustment has no distribution point line.
		return rqa.getProductListPerDistributionPoint() != null ? rqa.getProductListPerDistributionPoint().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : "Rental quantity adjustment " + po.getID();
	}

	// ------------------------------------------------------------------ rented quantities

	/**
	 * Conditions on the customer's product (size and finishing method when above 0), the
	 * distribution point (when above 0), the adjustments up to the date, the origin (when not
	 * negative) and, with rentOnly, without sample items. Appends to where and params.
	 */
	private static void addConditions(StringBuilder where, ArrayList<Object> params, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long distributionPointID, int origin, boolean rentOnly)
	{
		where.append(" where P.PRODUCT_ID = ? ");
		// The product is always a condition. Customer, size, finishing method and distribution
		// point apply only when above 0, and origin applies from 0 up, so -1 means every origin.
		params.add(productID);
		if (customerID > 0)
		{
			where.append(" and DE.CUSTOMER_ID = ? ");
			params.add(customerID);
		}
		if (sizeDefinitionID > 0)
		{
			where.append(" and P.SIZEDEFINITION_ID = ? ");
			params.add(sizeDefinitionID);
		}
		if (finishingMethodID > 0)
		{
			where.append(" and P.FINISHINGMETHOD_ID = ? ");
			params.add(finishingMethodID);
		}
		if (distributionPointID > 0)
		{
			where.append(" and P.DISTRIBUTIONPOINT_ID = ? ");
			params.add(distributionPointID);
		}
		if (origin >= 0)
		{
			where.append(" and R.ORIGIN = ? ");
			params.add(origin);
		}
		// coalesce makes a NULL SAMPLEITEM count as rented rather than as a sample.
		if (rentOnly)
			where.append(" and coalesce(R.SAMPLEITEM, 'N') = 'N' ");
	}

	/** Sum of the quantities adjusted up to the date under the conditions of addConditions. */
	private int rentAmount(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			long distributionPointID, int origin, boolean rentOnly) throws ServerArchipelException
	{
		StringBuilder where = new StringBuilder();
		ArrayList<Object> params = new ArrayList<Object>();
		addConditions(where, params, customerID, productID, sizeDefinitionID, finishingMethodID, distributionPointID, origin, rentOnly);
		where.append(" and R.ADJUSTMENTDATE <= ? ");
		// A null date means no upper limit, so every adjustment counts.
		params.add(date != null ? date : ABSUtil.getABSMaxDate());
		// The database sum is narrowed to int.
		return (int) queryNumber("select coalesce(sum(R.QUANTITY), 0) " + FROM + where, params.toArray());
	}

	/**
	 * Rented quantity of the customer's product on the date; origin -1 counts every origin, rentOnly
	 * leaves sample items out.
	 */
	@Override
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			long distributionPointID, int origin, boolean rentOnly) throws ServerArchipelException
	{
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, distributionPointID, origin, rentOnly);
	}

	/** As the eight-argument form; the further flags of the invoice generators do not narrow the sum. */
	@Override
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			long distributionPointID, int origin, boolean rentOnly, boolean flag9, boolean flag10, boolean flag11) throws ServerArchipelException
	{
		// The three extra flags are ignored.
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, distributionPointID, origin, rentOnly);
	}

	/** As the eight-argument form; the further flags do not narrow the sum. */
	@Override
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			long distributionPointID, int origin, boolean rentOnly, boolean flag9, boolean flag10) throws ServerArchipelException
	{
		// The two extra flags are ignored.
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, distributionPointID, origin, rentOnly);
	}

	@Override
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			long distributionPointID) throws ServerArchipelException
	{
		// Every origin, sample items included.
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, distributionPointID, -1, false);
	}

	@Override
	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date)
			throws ServerArchipelException
	{
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, -1, -1, false);
	}

	@Override
	public int getRentAmountForCustomerAndProduct(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date)
			throws ServerArchipelException
	{
		// Every origin and every distribution point, without sample items.
		return rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, date, -1, -1, true);
	}

	@Override
	public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date date)
			throws ServerArchipelException
	{
		// No customer condition, so any customer's adjustments at the distribution point count.
		return rentAmount(-1, productID, sizeDefinitionID, finishingMethodID, date, dipID, -1, false);
	}

	/**
	 * Rented quantity at the end of each week (key yyww as in ABSUtil.getYYWK) from the start date's
	 * week to the end date's week; only weeks with a quantity are kept.
	 */
	@Override
	public HashMap getRentAmountPerPLPCustomerPerYearWeek(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date startDate, Date endDate, long dpID, boolean rentOnly) throws ServerArchipelException
	{
		// LinkedHashMap keeps the weeks in date order.
		HashMap<Long, Long> perWeek = new LinkedHashMap<Long, Long>();
		// Either date missing gives an empty map.
		if (startDate == null || endDate == null)
			return perWeek;
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		// Each pass ends at the last day of the week or at endDate, whichever comes first, then
		// restarts the day after that week end. So the last, partial week is measured on endDate.
		// Example: adjustments of +10 in the first week and -3 in the second give 10 and then 7.
		// Weeks summing to 0 are left out.
		while (!cal.getTime().after(endDate))
		{
			Date weekEnd = ABSUtil.getDateLastDayOfWeek(new Date(cal.getTimeInMillis()));
			Date day = weekEnd.after(endDate) ? endDate : weekEnd;
			long qty = rentAmount(customerID, productID, sizeDefinitionID, finishingMethodID, day, dpID, -1, rentOnly);
			if (qty != 0)
				perWeek.put(Long.valueOf(Long.parseLong(ABSUtil.getYYWK(day))), qty);
			cal.setTime(weekEnd);
			cal.add(Calendar.DATE, 1);
		}
		return perWeek;
	}

	/** As the eight-argument form; the further flags and standard delivery lines do not narrow the sums. */
	@Override
	public HashMap getRentAmountPerPLPCustomerPerYearWeek(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date startDate, Date endDate, long dpID, boolean rentOnly, boolean flag9, boolean flag10, ArrayList standardDeliveryLines,
			boolean flag12) throws ServerArchipelException
	{
		// The extra flags and standard delivery lines are not used.
		return getRentAmountPerPLPCustomerPerYearWeek(customerID, productID, sizeDefinitionID, finishingMethodID, startDate, endDate, dpID, rentOnly);
	}

	/**
	 * The adjustments of the product at the distribution point, by adjustment date; with a date only
	 * those up to it. Sample items are included (the callers count their dates but not their
	 * quantities), whatever field is checked.
	 */
	@Override
	public ArrayList getCircInventoryPerProductDip(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date date, int typeOfFieldChecked) throws ServerArchipelException
	{
		StringBuilder where = new StringBuilder();
		ArrayList<Object> params = new ArrayList<Object>();
		addConditions(where, params, -1, productID, sizeDefinitionID, finishingMethodID, distributionPointID, -1, false);
		if (date != null)
		{
			where.append(" and R.ADJUSTMENTDATE <= ? ");
			params.add(date);
		}
		// Without a date, every adjustment of the line is returned.
		return query(FROM + where + " order by R.ADJUSTMENTDATE, R.RENTALQTYADJUSTMENT_ID ", params.toArray());
	}

	/**
	 * Rented quantity per cost center on each date (the distribution point's cost center, else the
	 * department's), as cost center report lines with year, week and the date; with a standard
	 * delivery line only its distribution point line. With minPerYearWeek, the smallest quantity of
	 * each cost center, year and week goes in under "costCenterID*year*week".
	 */
	@Override
	public ArrayList getRQAtoInvoicePerCostCenter(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			ArrayList dates, long sdlID, HashMap<String, Integer> minPerYearWeek) throws ServerArchipelException
	{
		ArrayList<CostCenterReport> lines = new ArrayList<CostCenterReport>();
		if (dates == null)
			return lines;
		for (Object d : dates)
		{
			// Every entry must be a java.util.Date, and it is converted to java.sql.Date for
			// binding.
			Date date = new Date(((java.util.Date) d).getTime());
			StringBuilder where = new StringBuilder();
			ArrayList<Object> params = new ArrayList<Object>();
			// Sample items are always left out here, and neither distribution point nor origin
			// narrows the sum.
			addConditions(where, params, customerID, productID, sizeDefinitionID, finishingMethodID, -1, -1, true);
			where.append(" and R.ADJUSTMENTDATE <= ? ");
			params.add(date);
			// The distribution point line is looked up from the standard delivery line. If that
			// line does not exist, the comparison with NULL matches no row.
			if (sdlID > 0)
			{
				where.append(" and P.PRODUCTLISTPERDISTRIBPOINT_ID = (select S.PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE S where S.STANDARDDELIVERYLINE_ID = ?) ");
				params.add(sdlID);
			}
			// One grouped query runs per date, so the lines come out date by date in the order of
			// the list.
			addCostCenterLines(lines, date, where.toString(), params.toArray(), minPerYearWeek);
		}
		return lines;
	}

	private void addCostCenterLines(ArrayList<CostCenterReport> lines, Date date, String where, Object[] params,
			HashMap<String, Integer> minPerYearWeek) throws ServerArchipelException
	{
		int[] yearWeek = ABSUtil.getYearWeekNumber(date);
		int year = yearWeek[0];
		int week = yearWeek[1];
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A distribution point's cost center overrides its department's. When both are NULL
			// the group key reads back as 0 and gives CostCenter(0).
			stmt = Transaction.getConnection().prepareStatement("select coalesce(D.COSTCENTER_ID, DE.COSTCENTER_ID), sum(R.QUANTITY) " + FROM + where
					+ " group by coalesce(D.COSTCENTER_ID, DE.COSTCENTER_ID) ");
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CostCenterReport line = new CostCenterReport();
				line.setCostCenter(new CostCenter(rs.getLong(1)));
				line.setQuantity(rs.getInt(2));
				line.setYear(year);
				line.setWeek(week);
				line.setDummyDate(date);
				lines.add(line);
				if (minPerYearWeek != null)
				{
					String key = rs.getLong(1) + "*" + year + "*" + week;
					Integer min = minPerYearWeek.get(key);
					// Keeps the smallest quantity over all dates of the same week. Example: dates
					// in one week with 12, 9 and 11 leave 9. The map belongs to the caller, so
					// entries already in it take part in the comparison.
					if (min == null || min.intValue() > rs.getInt(2))
						minPerYearWeek.put(key, rs.getInt(2));
				}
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
	}

	/**
	 * Rented (rentOnly false: sample items only when sampleQuantity) quantity of the product at the
	 * distribution point on each date of the list, as Integers in the same order.
	 */
	@Override
	public ArrayList getRQAtoInvoicePerDip(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long distributionPointID, ArrayList allDatesInInvoicePeriod, boolean sampleQuantity, boolean isGAPCorrectionDate, long plpcID)
			throws ServerArchipelException
	{
		ArrayList<Integer> quantities = new ArrayList<Integer>();
		if (allDatesInInvoicePeriod == null)
			return quantities;
		for (Object d : allDatesInInvoicePeriod)
		{
			StringBuilder where = new StringBuilder();
			ArrayList<Object> params = new ArrayList<Object>();
			// With sampleQuantity, only rows with SAMPLEITEM 'Y' count, and NULL is left out.
			// Without it, sample items are left out and NULL counts as rented. isGAPCorrectionDate
			// and plpcID do not narrow the sum.
			addConditions(where, params, customerID, productID, sizeDefinitionID, finishingMethodID, distributionPointID, -1, !sampleQuantity);
			if (sampleQuantity)
				where.append(" and R.SAMPLEITEM = 'Y' ");
			where.append(" and R.ADJUSTMENTDATE <= ? ");
			params.add(new Date(((java.util.Date) d).getTime()));
			quantities.add((int) queryNumber("select coalesce(sum(R.QUANTITY), 0) " + FROM + where, params.toArray()));
		}
		return quantities;
	}

	@Override
	public ArrayList getRQAPerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date firstDayOfCorrectionPeriod, Date lastDayOfCorrectionPeriod) throws ServerArchipelException
	{
		StringBuilder where = new StringBuilder();
		ArrayList<Object> params = new ArrayList<Object>();
		addConditions(where, params, customerID, productID, sizeDefinitionID, finishingMethodID, -1, -1, false);
		where.append(" and R.ADJUSTMENTDATE between ? and ? order by R.ADJUSTMENTDATE, R.RENTALQTYADJUSTMENT_ID ");
		params.add(firstDayOfCorrectionPeriod);
		params.add(lastDayOfCorrectionPeriod);
		return query(FROM + where, params.toArray());
	}

	/** Rented quantity of the distribution point line on the cancellation date (as a long date). */
	@Override
	public int getRentAmountForCancellationFee(long productListPerDistrPointID, long dateCancellation) throws ServerArchipelException
	{
		// Only the one distribution point line counts, with no customer or sample conditions. The
		// long date is converted through ABSUtil.
		return (int) queryNumber("select coalesce(sum(QUANTITY), 0) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and ADJUSTMENTDATE <= ? ", productListPerDistrPointID, ABSUtil.fromLongToDate(dateCancellation));
	}

	@Override
	public int getRentalQuantitiesForDismounting(long prevPlpdID, Date mountingDate) throws ServerArchipelException
	{
		// The same sum as for the cancellation fee, taken on the previous line up to the mounting
		// date.
		return (int) queryNumber("select coalesce(sum(QUANTITY), 0) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and ADJUSTMENTDATE <= ? ", prevPlpdID, mountingDate);
	}

	@Override
	public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException
	{
		return (int) queryNumber("select count(*) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? ", plpdpID);
	}

	// ------------------------------------------------------------------ mounting orders

	@Override
	public void updateMountingOrder(long rqaID, long woID) throws ServerArchipelException
	{
		// A woID of 0 or below clears the mounting order to NULL.
		update("update RENTALQTYADJUSTMENT set MOUNTINGORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ? ",
				woID > 0 ? Long.valueOf(woID) : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), rqaID);
	}

	/** The adjustments of the mounting order, grouped by distribution point line. */
	@Override
	public ArrayList getRentalQuantitiesForConfirmMountingOrder(long workOrderID) throws ServerArchipelException
	{
		// Ordering by line first keeps each line's adjustments next to each other.
		return query(" from RENTALQTYADJUSTMENT R where R.MOUNTINGORDER_ID = ? order by R.PRODUCTLISTPERDISTRIBPOINT_ID, R.ADJUSTMENTDATE ", workOrderID);
	}

	/**
	 * The adjustments still to be mounted (mount: positive quantities) or dismounted (negative) at
	 * the distribution points of the standard deliveries, without a mounting order yet, by desired
	 * mounting date and distribution point; their line carries distribution point and product.
	 */
	@Override
	public ArrayList getRQAForMountDismountOrder(ArrayList consumptionPoints, boolean mount) throws ServerArchipelException
	{
		ArrayList<RentalQuantityAdjustment> all = new ArrayList<RentalQuantityAdjustment>();
		if (consumptionPoints == null)
			return all;
		for (Object cp : consumptionPoints)
		{
			// Every element must be a StandardDelivery, and each one runs its own query. Two
			// deliveries for the same point return the same rows twice.
			DistributionPoint dp = ((StandardDelivery) cp).getDistributionPoint();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				// Zero quantities match neither mounting nor dismounting. Only rows still to be
				// mounted and without a mounting order are picked up.
				stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + ", P.PRODUCT_ID, P.SIZEDEFINITION_ID, P.FINISHINGMETHOD_ID "
						+ FROM + " where P.DISTRIBUTIONPOINT_ID = ? and R.TOBEMOUNTED = 'Y' and R.MOUNTINGORDER_ID is null and "
						+ (mount ? "R.QUANTITY > 0 " : "R.QUANTITY < 0 ") + "order by R.DESIREDMOUNTINGDATE, R.PRODUCTLISTPERDISTRIBPOINT_ID ");
				DbUtils.bind(stmt, dp.getID());
				rs = stmt.executeQuery();
				while (rs.next())
				{
					RentalQuantityAdjustment rqa = read(rs);
					ProductListPerDistributionPoint plpdp = rqa.getProductListPerDistributionPoint();
					// The line gets the standard delivery's DistributionPoint object, and product,
					// size and finishing method as bare IDs.
					plpdp.setDistributionPoint(dp);
					// Columns 20 to 22 are the three extra columns selected after the 19 of
					// COLUMNS, so a change to COLUMNS shifts these indexes.
					plpdp.setProduct(new Product(rs.getLong(20)));
					plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(21)));
					plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(22)));
					all.add(rqa);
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
		}
		return all;
	}

	// ------------------------------------------------------------------ billing

	/**
	 * Sample period adjustments of the plant's customers whose adjustment date has come become
	 * rented: they get the automatic billing reason code and are no longer sample items. Each
	 * is written to the log as a line of the process's report (customer, department, distribution
	 * point, product, size, quantity).
	 */
	@Override
	public void automaticBilling(long plantID, long reasonCodeSamplePeriodID, long reasonCodeForAutoBillingID, FileWriter logProcessing)
			throws ServerArchipelException
	{
		// Due means the sample period reason code is set and the adjustment date is today or
		// earlier. The plant is taken from the customer's default business unit. Product and size
		// are left joins, so rows without them are still billed.
		ArrayList<Object[]> due = SqlRows.rows("select R.RENTALQTYADJUSTMENT_ID, C.CUSTOMERNUMBER, DE.DEPARTMENTNUMBER, D.DISTRIBUTIONPOINTNUMBER, PR.CODE, "
				+ "SD.CODE, R.QUANTITY" + FROM + "join CUSTOMER C on C.CUSTOMER_ID = DE.CUSTOMER_ID join BUSINESSUNIT B on B.BUSINESSUNIT_ID = "
				+ "C.DEFAULTBUSINESSUNIT_ID left join PRODUCT PR on PR.PRODUCT_ID = P.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = "
				+ "P.SIZEDEFINITION_ID where R.REASONCODE_ID = ? and R.ADJUSTMENTDATE <= ? and B.PLANT_ID = ? "
				+ "order by C.CUSTOMERNUMBER, DE.DEPARTMENTNUMBER, D.DISTRIBUTIONPOINTNUMBER, PR.CODE, R.RENTALQTYADJUSTMENT_ID",
				reasonCodeSamplePeriodID, new Date(System.currentTimeMillis()), plantID);
		for (Object[] r : due)
		{
			// Moving the row off the sample period reason code means it no longer matches on the
			// next run. Each row is updated and logged one at a time, with its own timestamp.
			update("update RENTALQTYADJUSTMENT set REASONCODE_ID = ?, SAMPLEITEM = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ? ",
					reasonCodeForAutoBillingID, getSysUserID(), new Timestamp(System.currentTimeMillis()), SqlRows.toLong(r[0]));
			// A missing product or size code is logged as an empty text.
			InterfaceAutomaticBilling.createLogBody(logProcessing, SqlRows.toLong(r[1]), SqlRows.toLong(r[2]), SqlRows.toLong(r[3]),
					r[4] == null ? "" : SqlRows.toStr(r[4]), r[5] == null ? "" : SqlRows.toStr(r[5]), SqlRows.toInt(r[6]), true);
		}
	}

	/**
	 * Closes the rented quantity of a bought-out non-garment product: a negative adjustment of the
	 * bought quantity on the distribution point line of the buy-out's rental adjustment, with the
	 * reason code, dated today.
	 */
	@Override
	public RentalQuantityAdjustment createRentalQtyToClosePeriod(NonGarmentMBYO nonGarmentMBYO, ProductListPerCustomer productListPerCustomer,
			ReasonCode reasonCode, int quantity) throws ServerArchipelException
	{
		// The distribution point line and origin come from the buy-out's own rental adjustment.
		RentalQuantityAdjustment source = new RentalQuantityAdjustment(nonGarmentMBYO.getRentalQtyAdjustmentID());
		loadInfo(source);
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setProductListPerDistributionPoint(source.getProductListPerDistributionPoint());
		rqa.setAdjustmentDate(new Date(System.currentTimeMillis()));
		// The quantity is always negative, whatever the caller's sign. Both 5 and -5 become -5.
		rqa.setQuantity(-Math.abs(quantity));
		rqa.setReasonCode(reasonCode);
		rqa.setOrigin(source.getOrigin());
		rqa.setRemark("Buy-out of customer product " + productListPerCustomer.getID());
		create(rqa);
		return rqa;
	}

	/**
	 * Loan adjustments (origin 2) with the customer, distribution point and product of the
	 * criteria (fields customerID, distributionPointID, productID when given), by adjustment date.
	 */
	@Override
	public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException
	{
		// The origin is always loan. Customer, distribution point and product narrow the result
		// only when the criteria give a value.
		StringBuilder where = new StringBuilder(" where R.ORIGIN = ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(ORIGIN_LOAN);
		addCriterion(sc, "customerID", " and DE.CUSTOMER_ID = ? ", where, params);
		addCriterion(sc, "distributionPointID", " and P.DISTRIBUTIONPOINT_ID = ? ", where, params);
		addCriterion(sc, "productID", " and P.PRODUCT_ID = ? ", where, params);
		return query(FROM + where + " order by R.ADJUSTMENTDATE, R.RENTALQTYADJUSTMENT_ID ", params.toArray());
	}

	private static void addCriterion(SelectionCriteria sc, String field, String condition, StringBuilder where, ArrayList<Object> params)
	{
		// Without criteria or a value for the field, no condition is added.
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField(field);
		if (co != null && co.value != null)
		{
			where.append(condition);
			params.add(co.value);
		}
	}
}
