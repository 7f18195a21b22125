/*
 * Reads and writes the lines of a product conversion, each pairing the customer's product list
 * line to convert with the line it becomes, a missing destination being kept as null. Writes go
 * through the statements given to the PDPOChild constructor, with create and store binding one
 * value order from values. All reads go through query, which appends a where fragment to SELECT
 * and builds each line with read. The filtered lookup assembles its where clause from whichever
 * ids are above 0, and the single-line variant also loads the destination product list line it
 * finds.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTCONVERSIONLINE: a line of a product conversion pairs the
 * customer's product list line to convert (source) with the one it is converted to (destination).
 */
@Repository
public class PDProductConversionLine extends PDPOChild<ProductConversionLine> implements IPDProductConversionLine
{
	/**
	 * Every where fragment used with SELECT refers to the PCL alias, so it must stay.
	 */
	private static final String SELECT = "select PCL.PRODUCTCONVERSIONLINE_ID, PCL.PRODUCTCONVERSION_ID, PCL.SOURCEPLPC_ID, PCL.DESTINATIONPLPC_ID, "
			+ "PCL.SYSTEMUSER_ID, PCL.TIMESTAMP from PRODUCTCONVERSIONLINE PCL ";

	public PDProductConversionLine()
	{
		// REMOVE_ALL deletes every line of one conversion by PRODUCTCONVERSION_ID.
		super("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSION_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRODUCTCONVERSIONLINE_ID) values (" + getParams(6) + ")",
				"update PRODUCTCONVERSIONLINE set PRODUCTCONVERSION_ID = ?, SOURCEPLPC_ID = ?, DESTINATIONPLPC_ID = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? where PRODUCTCONVERSIONLINE_ID = ? ",
				"delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ? ");
		LOAD = SELECT + "where PCL.PRODUCTCONVERSIONLINE_ID = ? ";
		REMOVE_ALL = "delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSION_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long conversionID, ProductConversionLine line, long sysUserID) throws Exception
	{
		// The id is reserved before the insert and set on the line only after the statement has
		// run.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONLINE");
		DbUtils.bind(stmt, values(conversionID, line, sysUserID, id));
		stmt.execute();
		line.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long conversionID, ProductConversionLine line, long sysUserID) throws Exception
	{
		// Zero updated rows means no row has this id, reported as NO_DATA_FOUND.
		DbUtils.bind(stmt, values(conversionID, line, sysUserID, line.getID()));
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(long conversionID, ProductConversionLine line, long sysUserID, long id)
	{
		// A missing source or destination binds SQL null; the timestamp is the write time on the
		// application server's clock.
		return new Object[] { conversionID, line.getSourcePLPC() != null ? line.getSourcePLPC().getID() : null,
				line.getDestinationPLPC() != null ? line.getDestinationPLPC().getID() : null, sysUserID, new Timestamp(System.currentTimeMillis()), id };
	}

	private static ProductConversionLine read(ResultSet rs) throws SQLException
	{
		// The source is always wrapped, even when its id is 0.
		ProductConversionLine line = new ProductConversionLine(rs.getLong(1));
		line.setProductConversion(new ProductConversion(rs.getLong(2)));
		line.setSourcePLPC(new ProductListPerCustomer(rs.getLong(3)));
		long destID = rs.getLong(4);
		// getLong gives 0 for SQL null, so a stored null destination comes back as a null
		// destination line.
		line.setDestinationPLPC(destID > 0 ? new ProductListPerCustomer(destID) : null);
		line.setSystemUserID(rs.getLong(5));
		line.setTimestamp(rs.getTimestamp(6));
		line.setDbFlag(' ');
		return line;
	}

	private ArrayList<ProductConversionLine> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversionLine> list = new ArrayList<ProductConversionLine>();
		try
		{
			// where must begin with "where" and carry one ? per value in params, bound in that
			// order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs));
		}
		catch (Exception e)
		{
			// Errors go to ExceptionHandlerServer; if it returns, the lines read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void loadInfo(ProductConversionLine line) throws ServerArchipelException
	{
		// The loaded values are copied into the caller's line so existing references to it stay
		// valid; the return skips the copy when no row exists and the handler does not throw.
		ArrayList<ProductConversionLine> list = query("where PCL.PRODUCTCONVERSIONLINE_ID = ? ", line.getID());
		if (list.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ProductConversionLine from = list.get(0);
		line.setProductConversion(from.getProductConversion());
		line.setSourcePLPC(from.getSourcePLPC());
		line.setDestinationPLPC(from.getDestinationPLPC());
		line.setSystemUserID(from.getSystemUserID());
		line.setTimestamp(from.getTimestamp());
		line.setDbFlag(' ');
	}

	@Override
	public ArrayList<ProductConversionLine> loadAll(long conversionID) throws ServerArchipelException
	{
		// Ordered by line id so callers get a stable order.
		return query("where PCL.PRODUCTCONVERSION_ID = ? order by PCL.PRODUCTCONVERSIONLINE_ID ", conversionID);
	}

	/**
	 * The line converting the product list line, of the product conversion when pc_toID is above 0;
	 * null when there is none.
	 */
	@Override
	public ProductConversionLine getProductLineToConvertTo(long plpcID, long pc_toID) throws ServerArchipelException
	{
		// Filters on the source line and the conversion only; a plpcID of 0 or less drops the
		// source filter and a pc_toID of 0 or less drops the conversion filter, and the first line
		// by id is taken.
		List<ProductConversionLine> lines = getProductLineToConvertTo(plpcID, -1, pc_toID, -1);
		if (lines.isEmpty())
			return null;
		// the wearer inventory conversion takes the finishing method of the destination line
		ProductConversionLine line = lines.get(0);
		if (line.getDestinationPLPC() != null)
			genericLoadInfo(line.getDestinationPLPC());
		return line;
	}

	/**
	 * The lines with the source product list line, the destination product list line, the product
	 * conversion and the conversion's destination product; each only when above 0.
	 */
	@Override
	public List<ProductConversionLine> getProductLineToConvertTo(long sourcePlpcID, long destinationPlpcID, long conversionID,
			long destinationProductID) throws ServerArchipelException
	{
		// Starting with "1 = 1" lets every condition begin with "and". Example: source 12 and the
		// rest 0 give "where 1 = 1 and PCL.SOURCEPLPC_ID = ? order by …" with params [12].
		StringBuilder where = new StringBuilder("where 1 = 1 ");
		ArrayList<Object> params = new ArrayList<Object>();
		condition(where, params, "PCL.SOURCEPLPC_ID", sourcePlpcID);
		condition(where, params, "PCL.DESTINATIONPLPC_ID", destinationPlpcID);
		condition(where, params, "PCL.PRODUCTCONVERSION_ID", conversionID);
		// The destination product lives on PRODUCTCONVERSION, so it is checked with an exists
		// subquery on the line's conversion.
		if (destinationProductID > 0)
		{
			where.append("and exists (select 1 from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID "
					+ "and PC.DESTINATIONPRODUCT_ID = ?) ");
			params.add(destinationProductID);
		}
		// Placeholders and params were appended in the same order, so they bind correctly.
		return query(where + "order by PCL.PRODUCTCONVERSIONLINE_ID ", params.toArray());
	}

	private static void condition(StringBuilder where, ArrayList<Object> params, String column, long id)
	{
		// Ids of 0 or below add no condition, so they match any value.
		if (id > 0)
		{
			where.append("and ").append(column).append(" = ? ");
			params.add(id);
		}
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		ProductConversionLine line = (ProductConversionLine) po;
		// 0 stands for a line with no conversion set.
		return line.getProductConversion() != null ? line.getProductConversion().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : "Product conversion line " + po.getID();
	}
}
