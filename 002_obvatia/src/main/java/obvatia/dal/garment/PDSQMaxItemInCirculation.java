/*
 * Maps rows of SQMAXITEMINCIRCULATION to SQMaxItemInCirculation objects and back. The constructor
 * fills the base class's statement strings, and create and store bind the object's links and
 * quantities to them. loadInfo, getCollection and the invoice queries read rows whose first ten
 * values follow COLUMNS and whose remaining values belong to the status quo header, and turn each
 * row into an object through read and fill. The invoice queries leave the customer, invoice unit,
 * period and activity filtering to SQHeaderFilter. create takes the customer from the cost center
 * inside the insert rather than from the object.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQMaxItemInCirculation;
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

import org.springframework.stereotype.Repository;

/**
 * Status quo of the maximum items in circulation (table SQMAXITEMINCIRCULATION, one row per status
 * quo week, customer, cost center, product, size and finishing method with the rented quantity,
 * the rent stops and the plus/minus adjustments). Written by the status quo process, read by the
 * rent lines based on the maximum in circulation.
 */
@Repository
public class PDSQMaxItemInCirculation extends PersistenceDelegate<SQMaxItemInCirculation> implements IPDSQMaxItemInCirculation
{
	private static final String TABLE = "SQMAXITEMINCIRCULATION";

	/**
	 * The order fixes the row indices fill uses: 0 is the row ID, 1 to 4 are the cost center,
	 * product, size and finishing method IDs, and 5 to 9 are the five quantities.
	 */
	private static final String COLUMNS = "S.SQMAXITEMINCIRCULATION_ID, S.COSTCENTER_ID, S.PRODUCT_ID, S.SIZEDEFINITION_ID, S.FINISHINGMETHOD_ID, S.QTYRENTEDPERPIECE, "
			+ "S.QTYPLUSADJUST, S.QTYRENTSTOP, S.QTYPLUSADJUSTRENTSTOP, S.QTYMINADJUST";

	/**
	 * Index of the first header column in a row: COLUMNS holds ten values (indices 0 to 9), so the
	 * header columns appended after them start at 10.
	 */
	private static final int HEADER = 10;

	public PDSQMaxItemInCirculation()
	{
		TABLENAME = TABLE;
		TABLENAME_ID = "SQMAXITEMINCIRCULATION_ID";
		CREATE = "insert into SQMAXITEMINCIRCULATION (SQMAXITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, CUSTOMER_ID, COSTCENTER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
				+ "FINISHINGMETHOD_ID, QTYRENTEDPERPIECE, QTYPLUSADJUST, QTYRENTSTOP, QTYPLUSADJUSTRENTSTOP, QTYMINADJUST, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, ?, C.CUSTOMER_ID, C.COSTCENTER_ID, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? from COSTCENTER C where C.COSTCENTER_ID = ?";
		LOAD = "select " + COLUMNS + ", " + SQHeaderFilter.HEADER_COLUMNS + "from SQMAXITEMINCIRCULATION S, STATUSQUOHEADER H "
				+ "where S.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and S.SQMAXITEMINCIRCULATION_ID = ? ";
		STORE = "update SQMAXITEMINCIRCULATION set QTYRENTEDPERPIECE = ?, QTYPLUSADJUST = ?, QTYRENTSTOP = ?, QTYPLUSADJUSTRENTSTOP = ?, QTYMINADJUST = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where SQMAXITEMINCIRCULATION_ID = ? ";
		REMOVE = "delete from SQMAXITEMINCIRCULATION where SQMAXITEMINCIRCULATION_ID = ? ";
	}

	/**
	 * Foreign key value of a linked object, or null when the object is absent, so the column is
	 * bound as SQL null.
	 */
	private static Long id(obvatia.bl.PersistentObject po)
	{
		return po == null ? null : SqlRows.fk(po.getID());
	}

	/** Creates the row of the cost center (its customer goes with it). */
	@Override
	public long create(PreparedStatement stmt, SQMaxItemInCirculation sq, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), TABLE);
		// Values are bound in placeholder order: the twelve insert values first, then the cost
		// center ID for the where clause of the select from COSTCENTER.
		DbUtils.bind(stmt, id, id(sq.getStatusQuoHeader()), id(sq.getProduct()), id(sq.getSizeDefinition()), id(sq.getFinishingMethod()), sq.getQtyRentedPerPiece(),
				sq.getQtyPlusAdjust(), sq.getQtyRentStop(), sq.getQtyPlusAdjustRentStop(), sq.getQtyMinAdjust(), sysUserID, new Timestamp(System.currentTimeMillis()),
				id(sq.getCostCenter()));
		// A null or unknown cost center makes the select return no row, so nothing is inserted and
		// NO_DATA_FOUND is raised; the ID is set on the object only after a row was written.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		sq.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SQMaxItemInCirculation sq, long sysUserID) throws Exception
	{
		// Binding follows STORE: the five quantities, the user and the timestamp, then the ID for
		// the where clause; an ID with no row updates nothing and raises NO_DATA_FOUND.
		DbUtils.bind(stmt, sq.getQtyRentedPerPiece(), sq.getQtyPlusAdjust(), sq.getQtyRentStop(), sq.getQtyPlusAdjustRentStop(), sq.getQtyMinAdjust(), sysUserID,
				new Timestamp(System.currentTimeMillis()), sq.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQMaxItemInCirculation sq) throws Exception
	{
		// LOAD inner-joins the header, so a row whose header is missing is also reported as not
		// found; only the first row is used.
		ArrayList<Object[]> rows = SqlRows.rows(LOAD, sq.getID());
		if (rows.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(rows.get(0), sq);
	}

	private static void fill(Object[] row, SQMaxItemInCirculation sq)
	{
		// Linked objects carry only their ID, and a null column leaves the link null.
		sq.setCostCenter(row[1] == null ? null : new CostCenter(SqlRows.toLong(row[1])));
		sq.setProduct(row[2] == null ? null : new Product(SqlRows.toLong(row[2])));
		sq.setSizeDefinition(row[3] == null ? null : new SizeDefinition(SqlRows.toLong(row[3])));
		sq.setFinishingMethod(row[4] == null ? null : new FinishingMethod(SqlRows.toLong(row[4])));
		sq.setQtyRentedPerPiece(SqlRows.toInt(row[5]));
		sq.setQtyPlusAdjust(SqlRows.toInt(row[6]));
		sq.setQtyRentStop(SqlRows.toInt(row[7]));
		sq.setQtyPlusAdjustRentStop(SqlRows.toInt(row[8]));
		sq.setQtyMinAdjust(SqlRows.toInt(row[9]));
		sq.setStatusQuoHeader(SQHeaderFilter.header(row, HEADER));
	}

	private static SQMaxItemInCirculation read(Object[] row)
	{
		SQMaxItemInCirculation sq = new SQMaxItemInCirculation(SqlRows.toLong(row[0]));
		fill(row, sq);
		return sq;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date firstDayOfBillingPeriod, Date lastDayOffBillingPeriod)
			throws ServerArchipelException
	{
		// Passes no activities, so no process unit restriction is applied.
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, firstDayOfBillingPeriod, lastDayOffBillingPeriod, null);
	}

	/** The rows of the customer in the invoice unit (-1 any) of the status quo dates in the period, of the activities' process units when given. */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDateStartWeek, Date toDateEndWeekMaxItem,
			ArrayList<CustomerActivities> custActivities) throws ServerArchipelException
	{
		ArrayList<SQMaxItemInCirculation> list = new ArrayList<SQMaxItemInCirculation>();
		// The rows come back with the COLUMNS values first and the header values after them, which
		// is the layout read expects.
		for (Object[] row : new SQHeaderFilter(TABLE, customerID).invoiceUnit(invoiceBusinessUnitID).period(fromDateStartWeek, toDateEndWeekMaxItem)
				.activities(custActivities).rows(COLUMNS, "S.SQMAXITEMINCIRCULATION_ID"))
			list.add(read(row));
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Criteria queries go through the shared helper with LOAD and read, so their rows have the
		// same layout as the ones loadInfo reads.
		return SQHeaderFilter.collection(this, TABLE, LOAD, sc, PDSQMaxItemInCirculation::read);
	}
}
