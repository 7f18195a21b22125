/*
 * Maps rows of SQMATINCIRCULATION, the rented, rent-stopped and sample quantities of mats per
 * status quo header, to SQMatInCirculation objects. Rows are read as Object arrays through
 * SqlRows, and fill maps a fixed index layout whose header columns start at HEADER. The invoicing
 * queries build their conditions with SQHeaderFilter. getCurrentOrPreviousRecord takes its header
 * condition from an SQProcessHelper and sums the quantities of one distribution point, product,
 * size and finishing method. Inserts take the customer and cost center from the distribution point
 * row rather than from the object.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Status quo of the mats in circulation (table SQMATINCIRCULATION, one row per status quo week,
 * customer, distribution point, product, size and finishing method with the rented, rent-stopped
 * and sample quantities; header STATUSQUOHEADER of type 7). Written by the status quo process,
 * read by the mat rent lines.
 */
@Repository
public class PDSQMatInCirculation extends PersistenceDelegate<SQMatInCirculation> implements IPDSQMatInCirculation
{
	private static final String TABLE = "SQMATINCIRCULATION";

	/**
	 * Nine columns at row indexes 0 to 8, in the layout fill reads.
	 */
	private static final String COLUMNS = "S.SQMATINCIRCULATION_ID, S.DISTRIBUTIONPOINT_ID, S.COSTCENTER_ID, S.PRODUCT_ID, S.SIZEDEFINITION_ID, S.FINISHINGMETHOD_ID, "
			+ "S.QTYRENTED, S.QTYRENTSTOP, S.QTYSAMPLE";

	/**
	 * Row index where the header columns start, right after the nine of COLUMNS; LOAD appends them
	 * there.
	 */
	private static final int HEADER = 9;

	public PDSQMatInCirculation()
	{
		TABLENAME = TABLE;
		TABLENAME_ID = "SQMATINCIRCULATION_ID";
		// The insert is fed by a select, so the customer and cost center come from the
		// distribution point and its cost center, and the distribution point id is bound last as
		// the eleventh value. If that point does not exist, the select yields no row and nothing
		// is inserted; without a cost center, the left join leaves the customer null.
		CREATE = "insert into SQMATINCIRCULATION (SQMATINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, COSTCENTER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
				+ "FINISHINGMETHOD_ID, QTYRENTED, QTYRENTSTOP, QTYSAMPLE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, ?, C.CUSTOMER_ID, D.DISTRIBUTIONPOINT_ID, D.COSTCENTER_ID, ?, ?, ?, ?, ?, ?, ?, ? "
				+ "from DISTRIBUTIONPOINT D left join COSTCENTER C on C.COSTCENTER_ID = D.COSTCENTER_ID where D.DISTRIBUTIONPOINT_ID = ?";
		LOAD = "select " + COLUMNS + ", " + SQHeaderFilter.HEADER_COLUMNS + "from SQMATINCIRCULATION S, STATUSQUOHEADER H "
				+ "where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and S.SQMATINCIRCULATION_ID = ? ";
		// Store changes only the three quantities, the user and the timestamp; the keys stay as
		// inserted.
		STORE = "update SQMATINCIRCULATION set QTYRENTED = ?, QTYRENTSTOP = ?, QTYSAMPLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQMATINCIRCULATION_ID = ? ";
		REMOVE = "delete from SQMATINCIRCULATION where SQMATINCIRCULATION_ID = ? ";
	}

	/**
	 * A missing object binds null; otherwise its id is passed through SqlRows.fk.
	 */
	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : SqlRows.fk(po.getID());
	}

	@Override
	public long create(PreparedStatement stmt, SQMatInCirculation sq, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), TABLE);
		DbUtils.bind(stmt, id, id(sq.getStatusQuoHeader()), id(sq.getProduct()), id(sq.getSizeDefinition()), id(sq.getFinishingMethod()), sq.getQtyRented(),
				sq.getQtyRentStop(), sq.getQtySample(), sysUserID, new Timestamp(System.currentTimeMillis()), id(sq.getDistributionPoint()));
		// Zero inserted rows, as with an unknown distribution point, become NO_DATA_FOUND, and the
		// id is then not set.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		sq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQMatInCirculation sq, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, sq.getQtyRented(), sq.getQtyRentStop(), sq.getQtySample(), sysUserID, new Timestamp(System.currentTimeMillis()), sq.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQMatInCirculation sq) throws Exception
	{
		// The prepared statement is not used; LOAD runs through SqlRows.rows with the id, and only
		// the first row is taken.
		ArrayList<Object[]> rows = SqlRows.rows(LOAD, sq.getID());
		if (rows.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(rows.get(0), sq);
	}

	/**
	 * Layout: 1 distribution point, 2 its cost center, 3 product, 4 size, 5 finishing method, 6 to
	 * 8 quantities, then the header from HEADER; index 0 is set by read. A null column gives a
	 * null object, and a cost center is attached only to an existing distribution point.
	 */
	private static void fill(Object[] row, SQMatInCirculation sq)
	{
		DistributionPoint dp = row[1] == null ? null : new DistributionPoint(SqlRows.toLong(row[1]));
		if (dp != null && row[2] != null)
			dp.setCostCenter(new CostCenter(SqlRows.toLong(row[2])));
		sq.setDistributionPoint(dp);
		sq.setProduct(row[3] == null ? null : new Product(SqlRows.toLong(row[3])));
		sq.setSizeDefinition(row[4] == null ? null : new SizeDefinition(SqlRows.toLong(row[4])));
		sq.setFinishingMethod(row[5] == null ? null : new FinishingMethod(SqlRows.toLong(row[5])));
		sq.setQtyRented(SqlRows.toInt(row[6]));
		sq.setQtyRentStop(SqlRows.toInt(row[7]));
		sq.setQtySample(SqlRows.toInt(row[8]));
		sq.setStatusQuoHeader(SQHeaderFilter.header(row, HEADER));
	}

	private static SQMatInCirculation read(Object[] row)
	{
		SQMatInCirculation sq = new SQMatInCirculation(SqlRows.toLong(row[0]));
		fill(row, sq);
		return sq;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats, int lastWeekSQMats,
			ArrayList sqSubTypesRegularOrCombined) throws ServerArchipelException
	{
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDateStartWeek, toDateEndWeek, lastYearSQMats, lastWeekSQMats, sqSubTypesRegularOrCombined, null);
	}

	/**
	 * The rows of the customer in the invoice unit (-1 any): of the status quo dates in the period;
	 * without a period (in advance) those of the given year/week, or of the latest week when the
	 * year is -1. Only the subtypes and the process units of the activities given.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYearSQMats,
			int lastWeekSQMats, ArrayList sqSubTypesRegularOrCombined, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException
	{
		SQHeaderFilter f = new SQHeaderFilter(TABLE, customerID).invoiceUnit(invoiceBusinessUnitID);
		// A week is chosen only when both dates are null; a single date still goes to period.
		if (fromDateStartWeek == null && toDateEndWeek == null)
			f.week(TABLE, customerID, invoiceBusinessUnitID, lastYearSQMats, lastWeekSQMats);
		else
			f.period(fromDateStartWeek, toDateEndWeek);
		f.subTypes(sqSubTypesRegularOrCombined).activities(custActivities);
		ArrayList<SQMatInCirculation> list = new ArrayList<SQMatInCirculation>();
		// read needs the header columns at index HEADER, after those of COLUMNS.
		for (Object[] row : f.rows(COLUMNS, "S.SQMATINCIRCULATION_ID"))
			list.add(read(row));
		return list;
	}

	/**
	 * The row of the week (currentRecord) or of the week compared with (the previous one, or the
	 * reference one) found by the helper's header statements, for the distribution point, product,
	 * size (-1 any) and finishing method; quantities of several sizes added up. Null when none.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public SQMatInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQMats, int year, int week, long dipID, long productID, long sizeDefinitionID,
			long finishingMethodID, boolean currentRecord, long invoiceBusinessUnitID, ArrayList sizesInvoicedPerCPFM, boolean firstWeekMonthlyInvoice,
			boolean useReferenceSQMats, Date startDate, Date endDate) throws ServerArchipelException
	{
		Object clause;
		try
		{
			// The seventh argument is true only for a compared week, not the current one, in the
			// first week of a monthly invoice or when reference status quo is used.
			clause = sqHelperSQMats.getSQHeaderInClause(new SQMatInCirculation(), currentRecord, invoiceBusinessUnitID, year, week,
					!currentRecord && (firstWeekMonthlyInvoice || useReferenceSQMats), useReferenceSQMats, startDate);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		// A SQLException is handled and gives null, as does a clause that is not a non-empty
		// string.
		if (!(clause instanceof String) || ((String) clause).isEmpty())
			return null;
		// The size is bound twice for the "? = -1 or" test. The list is a growable copy, since
		// Arrays.asList is fixed size; it goes to withoutOwnSizes with the SQL, and whatever it
		// holds afterwards is bound.
		List<Object> params = new ArrayList<Object>(Arrays.asList(dipID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID));
		// The clause sits between "where" and the first condition, so it must end with its own
		// joining keyword.
		ArrayList<Object[]> rows = SqlRows.rows(SQHeaderFilter.withoutOwnSizes("select min(SQMATINCIRCULATION_ID), min(STATUSQUOHEADER_ID), sum(QTYRENTED), "
				+ "sum(QTYRENTSTOP), sum(QTYSAMPLE), count(*) from SQMATINCIRCULATION where " + clause + " DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and (? = -1 or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = ?", sizeDefinitionID, sizesInvoicedPerCPFM, params), params.toArray());
		// An aggregate without group by returns one row even when nothing matches, so a count of 0
		// marks the empty case. Example: size -1 with two size rows renting 10 and 5 gives one
		// record renting 15, holding the lower of the two ids.
		if (rows.isEmpty() || SqlRows.toLong(rows.get(0)[5]) == 0)
			return null;
		Object[] r = rows.get(0);
		SQMatInCirculation sq = new SQMatInCirculation(SqlRows.toLong(r[0]));
		sq.setStatusQuoHeader(SQHeaderFilter.loadHeader(SqlRows.toLong(r[1])));
		// The keys come from the arguments rather than from the rows; a size of 0 or below leaves
		// the size null.
		sq.setDistributionPoint(new DistributionPoint(dipID));
		sq.setProduct(new Product(productID));
		sq.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
		sq.setFinishingMethod(new FinishingMethod(finishingMethodID));
		sq.setQtyRented(SqlRows.toInt(r[2]));
		sq.setQtyRentStop(SqlRows.toInt(r[3]));
		sq.setQtySample(SqlRows.toInt(r[4]));
		return sq;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// read is passed as the row mapper, so the rows given to it must carry the header columns
		// from index HEADER.
		return SQHeaderFilter.collection(this, TABLE, LOAD, sc, PDSQMatInCirculation::read);
	}
}
