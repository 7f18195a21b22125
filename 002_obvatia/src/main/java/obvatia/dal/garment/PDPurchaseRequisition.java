/*
 * Maps PurchaseRequisition objects to PURCHASEREQUISITION rows and back; the shared COLUMNS list
 * sets one column order for insert, update and select, which bind and fill follow. Two read-only
 * queries go beyond the row mapping. One sums requested quantities over PURCHASEREQUEST for a
 * stock room and supplier. The other lists the distinct product codes of a stock room's
 * requisitions. Both run through the rows helper, with number reducing a one-value result to a
 * long.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for purchase requisitions (table PURCHASEREQUISITION): an item of a stock
 * room in a grade to be bought, aggregated per supplier ordering terms.
 */
@Repository
public class PDPurchaseRequisition extends PersistenceDelegate<PurchaseRequisition> implements IPDPurchaseRequisition
{
	/**
	 * Four data columns. With the key, user and timestamp they make the seven insert markers.
	 */
	private static final String COLUMNS = "STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, REQUESTEDGRADE_ID";

	/**
	 * Row layout: key at 1, stock room at 2, product at 3, size definition at 4, grade at 5, user
	 * at 6, timestamp at 7.
	 */
	private static final String SELECT = "select PRQ.PURCHASEREQUISITION_ID, PRQ." + COLUMNS.replace(", ", ", PRQ.") + ", PRQ.SYSTEMUSER_ID, PRQ.TIMESTAMP from PURCHASEREQUISITION PRQ ";

	public PDPurchaseRequisition()
	{
		CREATE = "insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// Six set markers, then the key as the seventh.
		STORE = "update PURCHASEREQUISITION set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEREQUISITION_ID = ?";
		LOAD = SELECT + "where PRQ.PURCHASEREQUISITION_ID = ?";
		REMOVE = "delete from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = ?";
		TABLENAME = "PURCHASEREQUISITION";
		TABLENAME_ID = "PURCHASEREQUISITION_ID";
	}

	/**
	 * Binds six values starting at i and returns 7 when started at 1. References that are null or
	 * carry an id of zero or less are bound as SQL NULL. The timestamp is the time of this write.
	 */
	private int bind(PreparedStatement stmt, int i, PurchaseRequisition o, long sysUserID) throws SQLException
	{
		if (o.getStockRoom() == null || o.getStockRoom().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getStockRoom().getID());
		if (o.getProduct() == null || o.getProduct().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getProduct().getID());
		if (o.getSizeDefinition() == null || o.getSizeDefinition().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getSizeDefinition().getID());
		if (o.getRequestedGrade() == null || o.getRequestedGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getRequestedGrade().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	/**
	 * wasNull after each getLong turns a NULL key into a null reference. Other references become
	 * new objects holding only their id.
	 */
	private static void fill(ResultSet rs, PurchaseRequisition o) throws SQLException
	{
		int i = 1;
		o.setID(rs.getLong(i++));
		long id;
		id = rs.getLong(i++);
		o.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
		id = rs.getLong(i++);
		o.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		o.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(i++);
		o.setRequestedGrade(rs.wasNull() ? null : new QualityGrade(id));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * The key from getTableNextID goes to marker 1 and the data to 2 to 7. The id reaches the
	 * object only after a successful insert.
	 */
	@Override
	public long create(PreparedStatement stmt, PurchaseRequisition o, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEREQUISITION");
		stmt.setLong(1, id);
		bind(stmt, 2, o, sysUserID);
		stmt.execute();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseRequisition o, long sysUserID) throws Exception
	{
		// The key goes at marker 7. An update that touches no row raises NO_DATA_FOUND.
		int i = bind(stmt, 1, o, sysUserID);
		stmt.setLong(i, o.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseRequisition o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row gives NO_DATA_FOUND. Only the result set is closed; the caller owns
			// the statement.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, o);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return select(sc);
	}

	/** Rows matching the criteria. */
	private ArrayList<PurchaseRequisition> select(SelectionCriteria sc) throws ServerArchipelException
	{
		// The filter is appended after "where 0 = 0" only when it is non-blank, and variables are
		// bound only then. Results come in key order.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<PurchaseRequisition> list = new ArrayList<PurchaseRequisition>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + where : "") + " order by PRQ.PURCHASEREQUISITION_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PurchaseRequisition o = new PurchaseRequisition();
				fill(rs, o);
				list.add(o);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only stock room and product can be filtered on; other names throw
		// IllegalArgumentException.
		switch (property)
		{
			case "stockRoom":
				return "PRQ.STOCKROOM_ID";
			case "product":
				return "PRQ.PRODUCT_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Quantity requested (stock and direct issue) on the purchase requests of the ordering terms'
	 * stock room and supplier (onlyStock: the stock part only).
	 */
	@Override
	public int getAggregatedPurchaseRequisitionQty(DTOSupplierOrderingTerm dto, boolean onlyStock) throws ServerArchipelException
	{
		// nvl turns the sum over no rows, which is NULL, into 0. The supplier product id is bound
		// twice, once per marker. An id of zero or less makes the first test true and counts every
		// supplier product; otherwise only that one counts. For example, a row with 5 for stock
		// and 3 for direct issue adds 8, or 5 when onlyStock is set. The long from number is cast
		// to int.
		return (int) number("select nvl(sum(PR.REQUESTEDSTOCK" + (onlyStock ? "" : " + PR.REQUESTEDDIRECTISSUE") + "), 0) from PURCHASEREQUEST PR "
				+ "where PR.STOCKROOM_ID = ? and PR.SUPPLIER_ID = ? and (? <= 0 or PR.SUPPLIERPRODUCT_ID = ?)", dto.getStockRoomID(), dto.getSupplierID(),
				dto.getSupplierProductID(), dto.getSupplierProductID());
	}

	/** The laundry's product codes on the requisitions of the stock room, comma separated, in code order. */
	@Override
	public String getLaundryProductCodesForAggregatePREQ(long stockroomID, long aggSupplierOrderingTermsID) throws ServerArchipelException
	{
		StringBuilder sb = new StringBuilder();
		// Uses the same "? <= 0" pattern: an aggregate terms id of zero or less takes every
		// requisition of the stock room. distinct with order by gives each code once, in ascending
		// order, so codes B, A, B give "A, B". No match gives an empty string.
		for (Object[] r : rows("select distinct P.CODE from PURCHASEREQUISITION PRQ join PRODUCT P on P.PRODUCT_ID = PRQ.PRODUCT_ID where PRQ.STOCKROOM_ID = ? "
				+ "and (? <= 0 or PRQ.AGGSUPPLIERORDERINGTERMS_ID = ?) order by P.CODE", stockroomID, aggSupplierOrderingTermsID, aggSupplierOrderingTermsID))
			sb.append(sb.length() > 0 ? ", " : "").append(r[0]);
		return sb.toString();
	}


	/**
	 * Takes the first column of the first row as a number. An empty result or a NULL value gives
	 * 0.
	 */
	private long number(String sql, Object... params) throws ServerArchipelException
	{
		java.util.List<Object[]> r = rows(sql, params);
		return r.isEmpty() || r.get(0)[0] == null ? 0 : ((Number) r.get(0)[0]).longValue();
	}
}
