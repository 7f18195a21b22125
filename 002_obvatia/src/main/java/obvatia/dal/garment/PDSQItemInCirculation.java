package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.SQItemInCirculation;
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
 * Status quo of the items in circulation (table SQITEMINCIRCULATION, one row per status quo week,
 * customer, wearer employment or distribution point, product, size and finishing method, under a
 * STATUSQUOHEADER of type 1). The rows are written by the status quo process; the invoice
 * generators read them for rent, insurance, emblem rent, service cost and underuse lines.
 */
@Repository
public class PDSQItemInCirculation extends PersistenceDelegate<SQItemInCirculation> implements IPDSQItemInCirculation
{
	private static final String TABLE = "SQITEMINCIRCULATION";

	/** The row columns read by readDTO/readItem (alias S), before the header columns. */
	private static final String COLUMNS = "S.SQITEMINCIRCULATION_ID, S.WEAREREMPLOYMENT_ID, S.DISTRIBUTIONPOINT_ID, S.COSTCENTER_ID, S.PRODUCT_ID, S.SIZEDEFINITION_ID, "
			+ "S.FINISHINGMETHOD_ID, S.EMBLEMTEMPLATE_ID, S.MAXINV, S.TOTALCIRCINV, S.QTYRENTEDPERPIECE, S.BEYONDLIFETIMECIRC, S.FREEISSUEDCIRCINV, S.FREESEASONCIRCINV, "
			+ "S.QTYCUSTOMERRENTSTOP, S.QTYRENTSTOP, S.QTYRENTEDDEPOSITSTOCK, S.QTYRENTEDPERPIECEPOOL, S.QTYRENTEMBLEM, S.COGCIRCINV, S.NODEPARTMENTBUDGET";

	/**
	 * Index of the first header column in a row: COLUMNS holds 21 columns (0 to 20), so the header
	 * columns start at 21. Change it together with COLUMNS.
	 */
	private static final int HEADER = 21;

	/** The status quo header rows of a customer up to a date: the latest status quo on or before it. */
	private static final String LATEST_UP_TO = "H.STATUSQUODATE = (select max(H2.STATUSQUODATE) from SQITEMINCIRCULATION S2, STATUSQUOHEADER H2 "
			+ "where S2.STATUSQUOHEADER_ID = H2.STATUSQUOHEADER_ID and S2.CUSTOMER_ID = ? and H2.STATUSQUODATE <= ?)";

	public PDSQItemInCirculation()
	{
		TABLENAME = TABLE;
		TABLENAME_ID = "SQITEMINCIRCULATION_ID";
		// The customer and cost center come from the distribution point through the select. If the
		// distribution point is missing, nothing is inserted. A point without a cost center gives
		// a null customer. The distribution point ID is bound last because it feeds the where
		// clause.
		CREATE = "insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, COSTCENTER_ID, "
				+ "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINV, TOTALCIRCINV, QTYRENTEDPERPIECE, BEYONDLIFETIMECIRC, FREEISSUEDCIRCINV, FREESEASONCIRCINV, "
				+ "QTYCUSTOMERRENTSTOP, QTYRENTSTOP, NODEPARTMENTBUDGET, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, ?, C.CUSTOMER_ID, ?, D.DISTRIBUTIONPOINT_ID, D.COSTCENTER_ID, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
				+ "from DISTRIBUTIONPOINT D left join COSTCENTER C on C.COSTCENTER_ID = D.COSTCENTER_ID where D.DISTRIBUTIONPOINT_ID = ?";
		LOAD = "select " + COLUMNS + ", " + SQHeaderFilter.HEADER_COLUMNS + "from SQITEMINCIRCULATION S, STATUSQUOHEADER H "
				+ "where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and S.SQITEMINCIRCULATION_ID = ? ";
		// Only the quantities, the flag and the audit columns change. Header, customer and keys
		// stay as created.
		STORE = "update SQITEMINCIRCULATION set MAXINV = ?, TOTALCIRCINV = ?, QTYRENTEDPERPIECE = ?, BEYONDLIFETIMECIRC = ?, FREEISSUEDCIRCINV = ?, FREESEASONCIRCINV = ?, "
				+ "QTYCUSTOMERRENTSTOP = ?, QTYRENTSTOP = ?, NODEPARTMENTBUDGET = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQITEMINCIRCULATION_ID = ? ";
		REMOVE = "delete from SQITEMINCIRCULATION where SQITEMINCIRCULATION_ID = ? ";
	}

	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : SqlRows.fk(po.getID());
	}

	/** Creates the row of the distribution point (its cost center and customer go with it). */
	@Override
	public long create(PreparedStatement stmt, SQItemInCirculation sq, long sysUserID) throws Exception
	{
		// The ID is taken before the insert. It is set on the object only after a row was written.
		long id = getTableNextID(Transaction.getConnection(), TABLE);
		DbUtils.bind(stmt, id, id(sq.getStatusQuoHeader()), id(sq.getWearerEmployment()), id(sq.getProduct()), id(sq.getSizeDefinition()),
				id(sq.getFinishingMethod()), sq.getMaxInv(), sq.getTotalCircInv(), sq.getQtyRentedPerPiece(), sq.getBeyondLifeTimeCirc(), sq.getFreeIssuedCircInv(),
				sq.getFreeSeasonCircInv(), sq.getQtyCustomerRentStop(), sq.getQtyRentStop(), SqlRows.yn(sq.isNoDepartmentBudget()), sysUserID,
				new Timestamp(System.currentTimeMillis()), id(sq.getDistributionPoint()));
		// Zero rows means the select found no distribution point with that ID.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		sq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQItemInCirculation sq, long sysUserID) throws Exception
	{
		// The bind order follows STORE, with the row ID last for the where clause.
		DbUtils.bind(stmt, sq.getMaxInv(), sq.getTotalCircInv(), sq.getQtyRentedPerPiece(), sq.getBeyondLifeTimeCirc(), sq.getFreeIssuedCircInv(),
				sq.getFreeSeasonCircInv(), sq.getQtyCustomerRentStop(), sq.getQtyRentStop(), SqlRows.yn(sq.isNoDepartmentBudget()), sysUserID,
				new Timestamp(System.currentTimeMillis()), sq.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQItemInCirculation sq) throws Exception
	{
		// The statement passed in is not used; LOAD runs through SqlRows with the row ID.
		ArrayList<Object[]> rows = SqlRows.rows(LOAD, sq.getID());
		if (rows.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fillItem(rows.get(0), sq);
	}

	private static void fillItem(Object[] row, SQItemInCirculation sq)
	{
		sq.setWearerEmployment(row[1] == null ? null : new WearerEmployment(SqlRows.toLong(row[1])));
		DistributionPoint dp = row[2] == null ? null : new DistributionPoint(SqlRows.toLong(row[2]));
		// A cost center is attached only when the row also has a distribution point.
		if (dp != null && row[3] != null)
			dp.setCostCenter(new obvatia.bl.customer.CostCenter(SqlRows.toLong(row[3])));
		sq.setDistributionPoint(dp);
		sq.setProduct(row[4] == null ? null : new Product(SqlRows.toLong(row[4])));
		sq.setSizeDefinition(row[5] == null ? null : new SizeDefinition(SqlRows.toLong(row[5])));
		sq.setFinishingMethod(row[6] == null ? null : new FinishingMethod(SqlRows.toLong(row[6])));
		sq.setMaxInv(SqlRows.toInt(row[8]));
		sq.setTotalCircInv(SqlRows.toInt(row[9]));
		sq.setQtyRentedPerPiece(SqlRows.toInt(row[10]));
		sq.setBeyondLifeTimeCirc(SqlRows.toInt(row[11]));
		sq.setFreeIssuedCircInv(SqlRows.toInt(row[12]));
		sq.setFreeSeasonCircInv(SqlRows.toInt(row[13]));
		sq.setQtyCustomerRentStop(SqlRows.toInt(row[14]));
		sq.setQtyRentStop(SqlRows.toInt(row[15]));
		sq.setNoDepartmentBudget(SqlRows.isYes(row[20]));
		StatusQuoHeader h = SQHeaderFilter.header(row, HEADER);
		sq.setStatusQuoHeader(h);
		// Year times 100 plus week, so weeks sort as numbers. For example year N, week 7 gives
		// N*100 + 7, which sorts below week 1 of year N+1.
		sq.setYearWeek(h.getYear() * 100 + h.getWeek());
	}

	private static SQItemInCirculation readItem(Object[] row)
	{
		SQItemInCirculation sq = new SQItemInCirculation(SqlRows.toLong(row[0]));
		fillItem(row, sq);
		return sq;
	}

	private static DTOSQItemsInCirculation readDTO(Object[] row)
	{
		DTOSQItemsInCirculation sq = new DTOSQItemsInCirculation(SqlRows.toLong(row[0]));
		sq.setWearerEmploymentID(SqlRows.toLong(row[1]));
		sq.setDistributionPointID(SqlRows.toLong(row[2]));
		sq.setCostCenterID(SqlRows.toLong(row[3]));
		sq.setProductID(SqlRows.toLong(row[4]));
		sq.setSizeDefID(SqlRows.toLong(row[5]));
		sq.setFinishingMethodID(SqlRows.toLong(row[6]));
		sq.setEmblemTemplate(row[7] == null ? null : new EmblemTemplate(SqlRows.toLong(row[7])));
		sq.setMaxInv(SqlRows.toInt(row[8]));
		sq.setTotalCircInv(SqlRows.toInt(row[9]));
		sq.setQtyRentedPerPiece(SqlRows.toInt(row[10]));
		sq.setBeyondLifeTimeCirc(SqlRows.toInt(row[11]));
		sq.setFreeIssuedCircInv(SqlRows.toInt(row[12]));
		sq.setFreeSeasonCircInv(SqlRows.toInt(row[13]));
		sq.setQtyCustomerRentStop(SqlRows.toInt(row[14]));
		sq.setQtyRentedDepositStock(SqlRows.toInt(row[16]));
		sq.setQtyRentedPerPiecePool(SqlRows.toInt(row[17]));
		sq.setQtyRentEmblem(SqlRows.toInt(row[18]));
		sq.setCogCircInv(SqlRows.toInt(row[19]));
		sq.setNoDepartmentBudget(SqlRows.isYes(row[20]));
		sq.setStatusQuoHeader(SQHeaderFilter.header(row, HEADER));
		return sq;
	}

	/** The rows of the plpc's product, size ("*" any) and finishing method at the distribution point (or its cost center) in the period. */
	private static ArrayList<SQItemInCirculation> plpcRows(ProductListPerCustomer plpc, Date startDate, Date endDate, long dpID) throws ServerArchipelException
	{
		// With no size definition, or the "*" code, no size condition is added, so every size of
		// the product counts.
		boolean anySize = plpc.getSizeDefinition() == null || "*".equals(plpc.getSizeDefinition().getCode());
		// Matches rows at the distribution point itself or at any point sharing its cost center.
		// When the point has no cost center, the subquery is null and only the point itself
		// matches.
		SQHeaderFilter f = new SQHeaderFilter(TABLE, plpc.getCustomerID()).period(startDate, endDate)
				.and("S.PRODUCT_ID = ? and S.FINISHINGMETHOD_ID = ?", plpc.getProduct().getID(), plpc.getFinishingMethod().getID())
				.and("(S.DISTRIBUTIONPOINT_ID = ? or S.COSTCENTER_ID = (select D.COSTCENTER_ID from DISTRIBUTIONPOINT D where D.DISTRIBUTIONPOINT_ID = ?))", dpID, dpID);
		if (!anySize)
			f.and("S.SIZEDEFINITION_ID = ?", plpc.getSizeDefinition().getID());
		ArrayList<SQItemInCirculation> list = new ArrayList<SQItemInCirculation>();
		// The rows come back ordered by row ID.
		for (Object[] row : f.rows(COLUMNS, "S.SQITEMINCIRCULATION_ID"))
			list.add(readItem(row));
		return list;
	}

	/**
	 * The rented quantity (rented per piece plus beyond life time) of the plpc at the distribution
	 * point over the status quo weeks of the period, and those rows: {Integer total,
	 * ArrayList&lt;SQItemInCirculation&gt; in year/week order}; null when the period has none.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getAllRealQtyInCirculationPerPLPC(ProductListPerCustomer plpc, Date startDateForILA, Date endUnderUse, long dpID) throws ServerArchipelException
	{
		ArrayList<SQItemInCirculation> rows = plpcRows(plpc, startDateForILA, endUnderUse, dpID);
		if (rows.isEmpty())
			return null;
		// Per row, rented per piece plus beyond life time. For example 4 + 1 in one week and 3 + 0
		// in the next gives 8.
		int total = 0;
		for (SQItemInCirculation sq : rows)
			total += sq.getQtyRentedPerPiece() + sq.getBeyondLifeTimeCirc();
		// Callers read this by position: index 0 is the Integer total, index 1 the row list.
		ArrayList result = new ArrayList();
		result.add(Integer.valueOf(total));
		result.add(rows);
		return result;
	}

	/** The rented quantity of the plpc at the distribution point over the period; -999 when the period has no status quo row. */
	@Override
	public int getRealQtyInCirculationPerPLPC(ProductListPerCustomer plpc, Date startDate, Date endUnderUse, long dpID) throws ServerArchipelException
	{
		ArrayList<?> all = getAllRealQtyInCirculationPerPLPC(plpc, startDate, endUnderUse, dpID);
		// -999 keeps "no status quo row" apart from a real total of 0.
		return all == null ? -999 : ((Integer) all.get(0)).intValue();
	}

	/** The items in circulation of the customer in its latest status quo on or before the date. */
	@Override
	public int getInCircInventoryForCustomer(long customerID, Date invoiceDate) throws ServerArchipelException
	{
		// Sums over every row of the customer's latest status quo on or before the date, whatever
		// the distribution point.
		return (int) SqlRows.toLong(new SQHeaderFilter(TABLE, customerID).and(LATEST_UP_TO, customerID, invoiceDate).aggregate("sum(S.TOTALCIRCINV)", null).get(0)[0]);
	}

	/** The maximum inventory of the customer in its latest status quo on or before the date. */
	@Override
	public int getMaxInventoryForCustomer(long customerID, Date invoiceDate) throws ServerArchipelException
	{
		return (int) SqlRows.toLong(new SQHeaderFilter(TABLE, customerID).and(LATEST_UP_TO, customerID, invoiceDate).aggregate("sum(S.MAXINV)", null).get(0)[0]);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYear, int lastWeek, ArrayList sqSubTypesRegularOrCombined)
			throws ServerArchipelException
	{
		// Passes no activities.
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDateStartWeek, toDateEndWeek, lastYear, lastWeek, sqSubTypesRegularOrCombined, null);
	}

	/**
	 * The rows to invoice (as DTOSQItemsInCirculation) of the customer in the invoice unit (-1 any):
	 * of the status quo dates in the period; without a period (in advance) those of the given
	 * year/week, or of the latest week when the year is -1. Only the subtypes and the process units
	 * of the activities given.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeek, int lastYear, int lastWeek,
			ArrayList sqSubTypesRegularOrCombined, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException
	{
		SQHeaderFilter f = new SQHeaderFilter(TABLE, customerID).invoiceUnit(invoiceBusinessUnitID);
		// The week path is taken only when both dates are null. A single null date still goes
		// through period.
		if (fromDateStartWeek == null && toDateEndWeek == null)
			f.week(TABLE, customerID, invoiceBusinessUnitID, lastYear, lastWeek);
		else
			f.period(fromDateStartWeek, toDateEndWeek);
		f.subTypes(sqSubTypesRegularOrCombined).activities(custActivities);
		ArrayList<DTOSQItemsInCirculation> list = new ArrayList<DTOSQItemsInCirculation>();
		for (Object[] row : f.rows(COLUMNS, "S.SQITEMINCIRCULATION_ID"))
			list.add(readDTO(row));
		return list;
	}

	private ArrayList<CustomerProdSizeFM> perPSFM(long customerID, Date invoiceDate, String quantity) throws ServerArchipelException
	{
		ArrayList<CustomerProdSizeFM> list = new ArrayList<CustomerProdSizeFM>();
		Customer customer = new Customer(customerID);
		// The quantity text goes straight into the sum. The only callers pass a fixed column name.
		for (Object[] row : new SQHeaderFilter(TABLE, customerID).and(LATEST_UP_TO, customerID, invoiceDate)
				.aggregate("S.PRODUCT_ID, S.SIZEDEFINITION_ID, S.FINISHINGMETHOD_ID, sum(" + quantity + ")", "S.PRODUCT_ID, S.SIZEDEFINITION_ID, S.FINISHINGMETHOD_ID"))
		{
			// The finishing method may be null in a group; product and size are always wrapped.
			list.add(new CustomerProdSizeFM(customer, new Product(SqlRows.toLong(row[0])), new SizeDefinition(SqlRows.toLong(row[1])),
					row[2] == null ? null : new FinishingMethod(SqlRows.toLong(row[2])), SqlRows.toInt(row[3])));
		}
		return list;
	}

	/** Items in circulation per product, size and finishing method in the customer's latest status quo on or before the date. */
	@Override
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException
	{
		return perPSFM(customerID, invoiceDate, "S.TOTALCIRCINV");
	}

	/** Maximum inventory per product, size and finishing method in the customer's latest status quo on or before the date. */
	@Override
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date invoiceDate) throws ServerArchipelException
	{
		return perPSFM(customerID, invoiceDate, "S.MAXINV");
	}

	/**
	 * The rows with rented items of the customer's latest status quo on or before the date (the
	 * items the customer keeps when lost), with the product code.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date today) throws ServerArchipelException
	{
		ArrayList<SQItemInCirculation> list = new ArrayList<SQItemInCirculation>();
		// PCODE is selected after COLUMNS, so it sits at index HEADER, ahead of the header
		// columns.
		for (Object[] row : new SQHeaderFilter(TABLE, customerID).and(LATEST_UP_TO, customerID, today).and("S.QTYRENTEDPERPIECE > 0")
				.rows(COLUMNS + ", (select P.CODE from PRODUCT P where P.PRODUCT_ID = S.PRODUCT_ID) PCODE", "S.PRODUCT_ID, S.SQITEMINCIRCULATION_ID"))
		{
			// This removes PCODE so readItem sees the usual layout. Indexes 0 to 20 are copied as
			// they are, and the header columns move from 22 onward down to 21 onward. This needs
			// the row length to equal HEADER + 1 + HEADER_COLUMN_COUNT.
			Object[] item = new Object[row.length - 1];
			System.arraycopy(row, 0, item, 0, HEADER);
			System.arraycopy(row, HEADER + 1, item, HEADER, SQHeaderFilter.HEADER_COLUMN_COUNT);
			SQItemInCirculation sq = readItem(item);
			if (sq.getProduct() != null)
				sq.getProduct().setCode(SqlRows.toStr(row[HEADER]));
			list.add(sq);
		}
		return list;
	}

	/**
	 * The row of the week (currentRecord) or of the week compared with (the previous one, per the
	 * helper's prepared header statements: reference or first week of a month/year invoice) for the
	 * wearer employment, distribution point, product, size (-1 any) and finishing method; null when
	 * there is none. The quantities of several sizes are added up.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public SQItemInCirculation getCurrentOrPreviousRecord(SQProcessHelper sqHelperSQItems, int year, int week, WearerEmployment wemp, long wearerEmploymentID, long dpID,
			long productID, long sizeDefinitionID, long finishingMethodID, boolean currentRecord, long invoiceBusinessUnitID, ArrayList lstInvoiced,
			boolean monthlyAnnual, boolean useReferenceSQItems, Date startDate, Date endDate) throws ServerArchipelException
	{
		// The helper builds the header condition for the week asked for. An SQL error is handled
		// here and reported as no record.
		Object clause;
		try
		{
			// The compared-week mode is asked for only when this is not the current record and the
			// invoice is monthly/annual or reference rows are used.
			clause = sqHelperSQItems.getSQHeaderInClause(new SQItemInCirculation(), currentRecord, invoiceBusinessUnitID, year, week,
					!currentRecord && (monthlyAnnual || useReferenceSQItems), useReferenceSQItems, startDate);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		// No usable clause means no header to compare with, so there is no record.
		if (!(clause instanceof String) || ((String) clause).isEmpty())
			return null;
		// Order of the placeholders: wearer employment, distribution point, product, size twice
		// (for the -1 test and the match), finishing method. The list stays growable and becomes
		// an array only after withoutOwnSizes has received it.
		List<Object> params = new ArrayList<Object>(Arrays.asList(wearerEmploymentID, dpID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID));
		// The clause is followed directly by the conditions, so it must end with its own
		// connective.
		ArrayList<Object[]> rows = SqlRows.rows(SQHeaderFilter.withoutOwnSizes("select min(SQITEMINCIRCULATION_ID), min(STATUSQUOHEADER_ID), sum(MAXINV), "
				+ "sum(TOTALCIRCINV), sum(QTYRENTEDPERPIECE), sum(BEYONDLIFETIMECIRC), sum(FREEISSUEDCIRCINV), sum(FREESEASONCIRCINV), sum(QTYCUSTOMERRENTSTOP), "
				+ "sum(QTYRENTSTOP), count(*) from SQITEMINCIRCULATION where " + clause + " WEAREREMPLOYMENT_ID = ? and DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and (? = -1 or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = ?", sizeDefinitionID, lstInvoiced, params), params.toArray());
		// An aggregate with no matching row still returns one row, with null sums and a count of
		// 0. Index 10 is that count.
		if (rows.isEmpty() || SqlRows.toLong(rows.get(0)[10]) == 0)
			return null;
		Object[] r = rows.get(0);
		// With several sizes added up, the lowest row and header IDs stand for the combined
		// record.
		SQItemInCirculation sq = new SQItemInCirculation(SqlRows.toLong(r[0]));
		StatusQuoHeader h = SQHeaderFilter.loadHeader(SqlRows.toLong(r[1]));
		sq.setStatusQuoHeader(h);
		// Without a header the year/week is 0.
		sq.setYearWeek(h == null ? 0 : h.getYear() * 100 + h.getWeek());
		sq.setWearerEmployment(wemp != null ? wemp : new WearerEmployment(wearerEmploymentID));
		sq.setDistributionPoint(new DistributionPoint(dpID));
		sq.setProduct(new Product(productID));
		// Size -1 (all sizes added up) leaves the size null.
		sq.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
		sq.setFinishingMethod(new FinishingMethod(finishingMethodID));
		sq.setMaxInv(SqlRows.toInt(r[2]));
		sq.setTotalCircInv(SqlRows.toInt(r[3]));
		sq.setQtyRentedPerPiece(SqlRows.toInt(r[4]));
		sq.setBeyondLifeTimeCirc(SqlRows.toInt(r[5]));
		sq.setFreeIssuedCircInv(SqlRows.toInt(r[6]));
		sq.setFreeSeasonCircInv(SqlRows.toInt(r[7]));
		sq.setQtyCustomerRentStop(SqlRows.toInt(r[8]));
		sq.setQtyRentStop(SqlRows.toInt(r[9]));
		return sq;
	}

	/** True when the customer's items status quo of the weeks has rows per wearer employment. */
	@Override
	public boolean existInfoOnWearerLevel(long customerID, int startYear, int startWeek, int endYear, int endWeek) throws ServerArchipelException
	{
		// True as soon as one row of the weeks has a wearer employment.
		return new SQHeaderFilter(TABLE, customerID).weeks(startYear, startWeek, endYear, endWeek).and("S.WEAREREMPLOYMENT_ID is not null").exists();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return SQHeaderFilter.collection(this, TABLE, LOAD, sc, PDSQItemInCirculation::readItem);
	}
}
