/*
 * Persists SQWEARER rows as SQWearer objects and lists them for the rent lines. create, store and
 * loadInfo use the statements set in the constructor, and create takes the customer from the
 * distribution point's cost center inside the insert. Rows are laid out as COLUMNS followed by the
 * header columns and become objects through read and fill. The cost center and the function code
 * come from subqueries, so no extra load is needed for them.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.WearerFunction;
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

import org.springframework.stereotype.Repository;

/**
 * Status quo of the wearers (table SQWEARER, one row per status quo week, customer, distribution
 * point and wearer function with the active wearers of the function and the lockers in use).
 * Written by the status quo process, read by the rent per wearer and locker rent lines.
 */
@Repository
public class PDSQWearer extends PersistenceDelegate<SQWearer> implements IPDSQWearer
{
	private static final String TABLE = "SQWEARER";

	/** Row columns with the distribution point's cost center and the function's code. */
	private static final String COLUMNS = "S.SQWEARER_ID, S.DISTRIBUTIONPOINT_ID, (select D.COSTCENTER_ID from DISTRIBUTIONPOINT D where D.DISTRIBUTIONPOINT_ID = S.DISTRIBUTIONPOINT_ID), "
			+ "S.WEARERFUNCTION_ID, (select F.CODE from WEARERFUNCTION F where F.WEARERFUNCTION_ID = S.WEARERFUNCTION_ID), S.LOCKERSINUSE, S.ACTIVEWEARERSWITHFUNCTION";

	/**
	 * Seven columns (indices 0 to 6) come before the header columns, so those start at 7.
	 */
	private static final int HEADER = 7;

	public PDSQWearer()
	{
		TABLENAME = TABLE;
		TABLENAME_ID = "SQWEARER_ID";
		CREATE = "insert into SQWEARER (SQWEARER_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, LOCKERSINUSE, ACTIVEWEARERSWITHFUNCTION, "
				+ "SYSTEMUSER_ID, TIMESTAMP) select ?, ?, C.CUSTOMER_ID, D.DISTRIBUTIONPOINT_ID, ?, ?, ?, ?, ? "
				+ "from DISTRIBUTIONPOINT D left join COSTCENTER C on C.COSTCENTER_ID = D.COSTCENTER_ID where D.DISTRIBUTIONPOINT_ID = ?";
		LOAD = "select " + COLUMNS + ", " + SQHeaderFilter.HEADER_COLUMNS + "from SQWEARER S, STATUSQUOHEADER H where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID "
				+ "and S.SQWEARER_ID = ? ";
		STORE = "update SQWEARER set WEARERFUNCTION_ID = ?, LOCKERSINUSE = ?, ACTIVEWEARERSWITHFUNCTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQWEARER_ID = ? ";
		REMOVE = "delete from SQWEARER where SQWEARER_ID = ? ";
	}

	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : SqlRows.fk(po.getID());
	}

	@Override
	public long create(PreparedStatement stmt, SQWearer sq, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), TABLE);
		// Seven values are bound in placeholder order, then the distribution point ID for the
		// where clause.
		DbUtils.bind(stmt, id, id(sq.getStatusQuoHeader()), id(sq.getWearerFunction()), sq.getLockersInUse(), sq.getActiveWearersWithFunction(), sysUserID,
				new Timestamp(System.currentTimeMillis()), id(sq.getDistributionPoint()));
		// An unknown distribution point inserts nothing and raises NO_DATA_FOUND; a point without
		// a cost center still inserts, with a null customer, because of the left join.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		sq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQWearer sq, long sysUserID) throws Exception
	{
		// store can change the wearer function, but not the distribution point.
		DbUtils.bind(stmt, id(sq.getWearerFunction()), sq.getLockersInUse(), sq.getActiveWearersWithFunction(), sysUserID, new Timestamp(System.currentTimeMillis()),
				sq.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQWearer sq) throws Exception
	{
		// The header is inner-joined, so a row without its header counts as missing.
		ArrayList<Object[]> rows = SqlRows.rows(LOAD, sq.getID());
		if (rows.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(rows.get(0), sq);
	}

	private static void fill(Object[] row, SQWearer sq)
	{
		DistributionPoint dp = row[1] == null ? null : new DistributionPoint(SqlRows.toLong(row[1]));
		// The cost center is attached only when both IDs are present, and the code only when a
		// function is set.
		if (dp != null && row[2] != null)
			dp.setCostCenter(new CostCenter(SqlRows.toLong(row[2])));
		sq.setDistributionPoint(dp);
		WearerFunction wf = row[3] == null ? null : new WearerFunction(SqlRows.toLong(row[3]));
		if (wf != null)
			wf.setCode(SqlRows.toStr(row[4]));
		sq.setWearerFunction(wf);
		sq.setLockersInUse(SqlRows.toInt(row[5]));
		sq.setActiveWearersWithFunction(SqlRows.toInt(row[6]));
		sq.setStatusQuoHeader(SQHeaderFilter.header(row, HEADER));
	}

	private static SQWearer read(Object[] row)
	{
		SQWearer sq = new SQWearer(SqlRows.toLong(row[0]));
		fill(row, sq);
		return sq;
	}

	/** The rows of the customer in the invoice unit (-1 any) of the status quo dates in the period, in year/week order. */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException
	{
		ArrayList<SQWearer> list = new ArrayList<SQWearer>();
		// Only the customer, the invoice unit and the period narrow the rows; no activity filter
		// is applied.
		for (Object[] row : new SQHeaderFilter(TABLE, customerID).invoiceUnit(invoiceBuId).period(fromDateStartWeek, toDateEndWeek).rows(COLUMNS, "S.SQWEARER_ID"))
			list.add(read(row));
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria queries share LOAD and read with loadInfo through the helper.
		return SQHeaderFilter.collection(this, TABLE, LOAD, sc, PDSQWearer::read);
	}
}
