/*
 * Persists SQSETINCIRCULATION rows as SQSetInCirculation objects and answers the status quo
 * lookups of the set rent lines. create, store and loadInfo use the statements set in the
 * constructor, and create takes the customer and cost center from the distribution point inside
 * the insert. Reads go through read and fill, on rows laid out as COLUMNS followed by the header
 * columns. getCurrentOrPreviousRecord gets its week condition from an SQProcessHelper and folds
 * the matching rows into one object with a single aggregate query. The invoice and existence
 * queries are built through SQHeaderFilter.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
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
 * Status quo of the sets in circulation (table SQSETINCIRCULATION, one row per status quo week,
 * customer, wearer employment, distribution point, product, size, finishing method and changes per
 * week, with the number of employment charges; header STATUSQUOHEADER of type 2). Written by the
 * status quo process, read by the rent lines per set.
 */
@Repository
public class PDSQSetInCirculation extends PersistenceDelegate<SQSetInCirculation> implements IPDSQSetInCirculation
{
	private static final String TABLE = "SQSETINCIRCULATION";

	/**
	 * The order fixes fill's indices: 0 row ID, 1 wearer employment, 2 distribution point, 3 its
	 * cost center, 4 to 6 product, size and finishing method, 7 changes per week, 8 employment
	 * charges, 9 the no-department-budget flag.
	 */
	private static final String COLUMNS = "S.SQSETINCIRCULATION_ID, S.WEAREREMPLOYMENT_ID, S.DISTRIBUTIONPOINT_ID, S.COSTCENTER_ID, S.PRODUCT_ID, S.SIZEDEFINITION_ID, "
			+ "S.FINISHINGMETHOD_ID, S.CHANGESPERWEEK, S.NUMBEREMPLOYMENTSCHARGE, S.NODEPARTMENTBUDGET";

	/**
	 * Ten columns (indices 0 to 9) come before the header columns, so those start at 10.
	 */
	private static final int HEADER = 10;

	public PDSQSetInCirculation()
	{
		TABLENAME = TABLE;
		TABLENAME_ID = "SQSETINCIRCULATION_ID";
		CREATE = "insert into SQSETINCIRCULATION (SQSETINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, COSTCENTER_ID, PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHANGESPERWEEK, NUMBEREMPLOYMENTSCHARGE, NODEPARTMENTBUDGET, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, ?, C.CUSTOMER_ID, ?, D.DISTRIBUTIONPOINT_ID, D.COSTCENTER_ID, ?, ?, ?, ?, ?, ?, ?, ? "
				+ "from DISTRIBUTIONPOINT D left join COSTCENTER C on C.COSTCENTER_ID = D.COSTCENTER_ID where D.DISTRIBUTIONPOINT_ID = ?";
		LOAD = "select " + COLUMNS + ", " + SQHeaderFilter.HEADER_COLUMNS + "from SQSETINCIRCULATION S, STATUSQUOHEADER H "
				+ "where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and S.SQSETINCIRCULATION_ID = ? ";
		STORE = "update SQSETINCIRCULATION set CHANGESPERWEEK = ?, NUMBEREMPLOYMENTSCHARGE = ?, NODEPARTMENTBUDGET = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where SQSETINCIRCULATION_ID = ? ";
		REMOVE = "delete from SQSETINCIRCULATION where SQSETINCIRCULATION_ID = ? ";
	}

	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : SqlRows.fk(po.getID());
	}

	@Override
	public long create(PreparedStatement stmt, SQSetInCirculation sq, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), TABLE);
		// Eleven values are bound in placeholder order, from the ID through the timestamp, and
		// then the distribution point ID for the where clause. The flag is converted by SqlRows.yn
		// and read back with SqlRows.isYes.
		DbUtils.bind(stmt, id, id(sq.getStatusQuoHeader()), id(sq.getWearerEmployment()), id(sq.getProduct()), id(sq.getSizeDefinition()), id(sq.getFinishingMethod()),
				sq.getChangesPerWeek(), sq.getNumberEmploymentsCharge(), SqlRows.yn(sq.isNoDepartmentBudget()), sysUserID, new Timestamp(System.currentTimeMillis()),
				id(sq.getDistributionPoint()));
		// Cost center and customer come from the distribution point. Because of the left join, a
		// point without a cost center still inserts a row, with both values null. An unknown point
		// inserts nothing and raises NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		sq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQSetInCirculation sq, long sysUserID) throws Exception
	{
		// Only changes per week, the charge count and the flag are rewritten; the links stay as
		// they were inserted.
		DbUtils.bind(stmt, sq.getChangesPerWeek(), sq.getNumberEmploymentsCharge(), SqlRows.yn(sq.isNoDepartmentBudget()), sysUserID,
				new Timestamp(System.currentTimeMillis()), sq.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQSetInCirculation sq) throws Exception
	{
		// The header is inner-joined, so a row without its header counts as missing.
		ArrayList<Object[]> rows = SqlRows.rows(LOAD, sq.getID());
		if (rows.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(rows.get(0), sq);
	}

	private static void fill(Object[] row, SQSetInCirculation sq)
	{
		sq.setWearerEmployment(row[1] == null ? null : new WearerEmployment(SqlRows.toLong(row[1])));
		DistributionPoint dp = row[2] == null ? null : new DistributionPoint(SqlRows.toLong(row[2]));
		// The cost center is attached only when the row has both a distribution point and a cost
		// center.
		if (dp != null && row[3] != null)
			dp.setCostCenter(new CostCenter(SqlRows.toLong(row[3])));
		sq.setDistributionPoint(dp);
		sq.setProduct(row[4] == null ? null : new Product(SqlRows.toLong(row[4])));
		sq.setSizeDefinition(row[5] == null ? null : new SizeDefinition(SqlRows.toLong(row[5])));
		sq.setFinishingMethod(row[6] == null ? null : new FinishingMethod(SqlRows.toLong(row[6])));
		sq.setChangesPerWeek(Integer.valueOf(SqlRows.toInt(row[7])));
		sq.setNumberEmploymentsCharge(SqlRows.toInt(row[8]));
		sq.setNoDepartmentBudget(SqlRows.isYes(row[9]));
		// The header is set only when the row carries values beyond the first ten; a row of
		// COLUMNS alone leaves the header as it was.
		if (row.length > HEADER)
			sq.setStatusQuoHeader(SQHeaderFilter.header(row, HEADER));
	}

	private static SQSetInCirculation read(Object[] row)
	{
		SQSetInCirculation sq = new SQSetInCirculation(SqlRows.toLong(row[0]));
		fill(row, sq);
		return sq;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException
	{
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDateStartWeek, toDateEndWeek, null);
	}

	/**
	 * The rows of the customer in the invoice unit (-1 any) of the status quo dates in the period;
	 * without a period those of the customer's latest week. With activities only their process units.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek,
			ArrayList<CustomerActivities> custActivities) throws ServerArchipelException
	{
		SQHeaderFilter f = new SQHeaderFilter(TABLE, customerID).invoiceUnit(invoiceBusinessUnitID);
		// The latest week is used only when both dates are null; if just one date is null, the
		// period filter is still applied.
		if (fromDateStartWeek == null && toDateEndWeek == null)
			f.week(TABLE, customerID, invoiceBusinessUnitID, -1, -1);
		else
			f.period(fromDateStartWeek, toDateEndWeek);
		// The activity filter is added after either branch, so it applies in both cases.
		f.activities(custActivities);
		ArrayList<SQSetInCirculation> list = new ArrayList<SQSetInCirculation>();
		for (Object[] row : f.rows(COLUMNS, "S.SQSETINCIRCULATION_ID"))
			list.add(read(row));
		return list;
	}

	/**
	 * The row of the week (currentRecord) or of the previous week found by the helper's header
	 * statements, for the wearer employment, distribution point, product, size (-1 any), finishing
	 * method and changes per week; the employment charges of several sizes added up. Null when none.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public SQSetInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQSets, int year, int week, long wearerEmploymentID, long dipID, long productID,
			long sizeDefinitionID, long finishingMethodID, int changesPerWeek, boolean currentRecord, long invoiceBusinessUnitID, ArrayList sizesInvoicedPerCPFM,
			Date startDate, Date endDate) throws ServerArchipelException
	{
		Object clause;
		try
		{
			// The helper builds the header condition for the given week or an earlier one,
			// depending on currentRecord; an SQLException is passed to the handler and treated as
			// no record.
			clause = sqHelperSQSets.getSQHeaderInClause(new SQSetInCirculation(), currentRecord, invoiceBusinessUnitID, year, week, false, false, startDate);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		// Anything other than a non-empty string means no header qualified, so there is nothing to
		// look up.
		if (!(clause instanceof String) || ((String) clause).isEmpty())
			return null;
		// The values follow the placeholders, and sizeDefinitionID appears twice for "(? = -1 or
		// SIZEDEFINITION_ID = ?)", so -1 matches every size. The list is copied into an ArrayList
		// because Arrays.asList alone is fixed-size, and withoutOwnSizes receives the list before
		// it becomes the bind array.
		List<Object> params = new ArrayList<Object>(Arrays.asList(wearerEmploymentID, dipID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID,
				(long) changesPerWeek));
		// The clause is placed directly before the first condition. The aggregates fold all
		// matching rows into one: with size -1 and two size rows charged 3 and 2, the result is a
		// charge of 5 with the smaller row ID and the smaller header ID.
		ArrayList<Object[]> rows = SqlRows.rows(SQHeaderFilter.withoutOwnSizes("select min(SQSETINCIRCULATION_ID), min(STATUSQUOHEADER_ID), "
				+ "sum(NUMBEREMPLOYMENTSCHARGE), count(*) from SQSETINCIRCULATION where " + clause + " WEAREREMPLOYMENT_ID = ? and DISTRIBUTIONPOINT_ID = ? "
				+ "and PRODUCT_ID = ? and (? = -1 or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = ? and CHANGESPERWEEK = ?", sizeDefinitionID,
				sizesInvoicedPerCPFM, params), params.toArray());
		// An aggregate select returns one row even when nothing matched, so a count(*) of 0 is the
		// not-found case.
		if (rows.isEmpty() || SqlRows.toLong(rows.get(0)[3]) == 0)
			return null;
		Object[] r = rows.get(0);
		// Only the ID, the header and the charge sum come from the database; the other fields are
		// taken from the arguments.
		SQSetInCirculation sq = new SQSetInCirculation(SqlRows.toLong(r[0]));
		StatusQuoHeader h = SQHeaderFilter.loadHeader(SqlRows.toLong(r[1]));
		sq.setStatusQuoHeader(h);
		sq.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
		sq.setDistributionPoint(new DistributionPoint(dipID));
		sq.setProduct(new Product(productID));
		// A size of -1, or any non-positive ID, leaves the size empty, since the result may cover
		// several sizes.
		sq.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
		sq.setFinishingMethod(new FinishingMethod(finishingMethodID));
		sq.setChangesPerWeek(Integer.valueOf(changesPerWeek));
		sq.setNumberEmploymentsCharge(SqlRows.toInt(r[2]));
		return sq;
	}

	/**
	 * A positive correction of the week is valid when the wearer employment is charged for the
	 * product (size -1 any) in that week's status quo.
	 */
	@Override
	public boolean checkValidityOfCorrection(int year, int week, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// Placeholder order is year, week, wearer employment, product, size twice and finishing
		// method; a row with 0 charges does not make the correction valid.
		return SqlRows.exists("select 1 from SQSETINCIRCULATION S, STATUSQUOHEADER H where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and H.YEAR = ? and H.WEEK = ? "
				+ "and S.WEAREREMPLOYMENT_ID = ? and S.PRODUCT_ID = ? and (? = -1 or S.SIZEDEFINITION_ID = ?) and S.FINISHINGMETHOD_ID = ? and S.NUMBEREMPLOYMENTSCHARGE > 0",
				year, week, wearerEmploymentID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID);
	}

	/** True when the customer's sets status quo of the weeks has rows per wearer employment. */
	@Override
	public boolean existInfoOnWearerLevel(long customerID, int startYear, int startWeek, int endYear, int endWeek) throws ServerArchipelException
	{
		// A single row with a wearer employment in those weeks is enough to return true.
		return new SQHeaderFilter(TABLE, customerID).weeks(startYear, startWeek, endYear, endWeek).and("S.WEAREREMPLOYMENT_ID is not null").exists();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria queries share LOAD and read with loadInfo through the helper.
		return SQHeaderFilter.collection(this, TABLE, LOAD, sc, PDSQSetInCirculation::read);
	}
}
