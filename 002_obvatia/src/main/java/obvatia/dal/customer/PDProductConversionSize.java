/*
 * Maps PRODUCTCONVERSIONSIZE rows, each telling which source size a conversion turns into which
 * destination size, to ProductConversionSize objects. create and store write the two sizes, the
 * user and the time; they do not write the conversion id. Reads go through toSize, both from
 * SqlRows rows and from getCollection's result set. getSizeToConvertTo puts these together for
 * callers: it checks PRODUCTCONVERSIONFM for the finishing method, then looks up the size row and
 * falls back to the source size.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.customer.ProductConversionSize;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTCONVERSIONSIZE: which size of the source product a product
 * conversion turns into which size of the destination product. The rows are written with the
 * conversion (PDProductConversion); this delegate reads them and keeps single rows.
 */
@Repository
public class PDProductConversionSize extends PersistenceDelegate<ProductConversionSize> implements IPDProductConversionSize
{
	/**
	 * No conversion id column is selected, so objects read here carry no conversion;
	 * PRODUCTCONVERSION_ID appears only in where clauses.
	 */
	private static final String SELECT = "select PRODUCTCONVERSIONSIZE_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ "from PRODUCTCONVERSIONSIZE ";

	public PDProductConversionSize()
	{
		// The insert has no PRODUCTCONVERSION_ID column; the row id is the fifth parameter of both
		// insert and update.
		CREATE = "insert into PRODUCTCONVERSIONSIZE (SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTCONVERSIONSIZE_ID) "
				+ "values (?, ?, ?, ?, ?)";
		STORE = "update PRODUCTCONVERSIONSIZE set SOURCESIZEDEFINITION_ID = ?, DESTINATIONSIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PRODUCTCONVERSIONSIZE_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSIONSIZE_ID = ?";
		LOAD = SELECT + "where PRODUCTCONVERSIONSIZE_ID = ?";
		TABLENAME = "PRODUCTCONVERSIONSIZE";
		TABLENAME_ID = "PRODUCTCONVERSIONSIZE_ID";
	}

	private static Long size(SizeDefinition size)
	{
		// A missing size binds SQL null rather than an id.
		return size == null ? null : fk(size.getID());
	}

	/** A new row of a conversion is written by PDProductConversion with the conversion id; here the sizes only. */
	@Override
	public long create(PreparedStatement stmt, ProductConversionSize pcs, long sysUserID) throws Exception
	{
		// The id is reserved before the insert and set on pcs only after it succeeds.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONSIZE");
		DbUtils.bind(stmt, size(pcs.getSourceSizeDefinition()), size(pcs.getDestinationSizeDefinition()), sysUserID, now(), id);
		stmt.executeUpdate();
		pcs.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversionSize pcs, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, size(pcs.getSourceSizeDefinition()), size(pcs.getDestinationSizeDefinition()), sysUserID, now(), pcs.getID());
		// Zero updated rows means no row has this id, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static ProductConversionSize toSize(Object[] r)
	{
		ProductConversionSize pcs = new ProductConversionSize(toLong(r[0]));
		// A null column gives a null size, so callers must check before using it.
		pcs.setSourceSizeDefinition(r[1] == null ? null : new SizeDefinition(toLong(r[1])));
		pcs.setDestinationSizeDefinition(r[2] == null ? null : new SizeDefinition(toLong(r[2])));
		pcs.setSystemUserID(toLong(r[3]));
		pcs.setTimestamp(toTimestamp(r[4]));
		return pcs;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversionSize pcs) throws Exception
	{
		// Runs LOAD through rows with the id, not through the statement passed in.
		ArrayList<Object[]> found = rows(LOAD, pcs.getID());
		if (found.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		ProductConversionSize from = toSize(found.get(0));
		pcs.setSourceSizeDefinition(from.getSourceSizeDefinition());
		pcs.setDestinationSizeDefinition(from.getDestinationSizeDefinition());
		pcs.setSystemUserID(from.getSystemUserID());
		pcs.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<ProductConversionSize> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<ProductConversionSize> list = new ArrayList<ProductConversionSize>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Null criteria select every row.
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PRODUCTCONVERSIONSIZE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(toSize(new Object[] { rs.getLong(1), rs.getObject(2), rs.getObject(3), rs.getLong(4), rs.getTimestamp(5) }));
		}
		catch (Exception e)
		{
			// Errors go to ExceptionHandlerServer; if it returns, the rows read so far are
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
	public String getDBColumnByProperty(String property)
	{
		// A null property throws NullPointerException in the switch; an unknown one throws
		// IllegalArgumentException.
		switch (property)
		{
		case "productConversion":
			return "PRODUCTCONVERSION_ID";
		case "sourceSizeDefinition":
			return "SOURCESIZEDEFINITION_ID";
		case "destinationSizeDefinition":
			return "DESTINATIONSIZEDEFINITION_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The size the conversion turns the source size into; with a finishing method (above 0) only
	 * when the conversion converts that finishing method. Without a size row the garment keeps its
	 * size.
	 */
	@Override
	public long getSizeToConvertTo(long productConversionID, long sourceSizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// Example: finishing method 4 with no PRODUCTCONVERSIONFM row having source 4 returns the
		// source size unchanged; a finishing method of 0 or less skips this check.
		if (finishingMethodID > 0 && !exists("select 1 from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ? and SOURCEFINISHINGMETHOD_ID = ?",
				productConversionID, finishingMethodID))
			return sourceSizeDefinitionID;
		ProductConversionSize pcs = getProductConversionSize(productConversionID, sourceSizeDefinitionID);
		// Example: source size 10 with a row mapping 10 to 12 returns 12; no row, or a row without
		// a destination, returns 10.
		return pcs == null || pcs.getDestinationSizeDefinition() == null ? sourceSizeDefinitionID : pcs.getDestinationSizeDefinition().getID();
	}

	/** The size row of the conversion for the source size; null when the conversion does not convert it. */
	@Override
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeDefinitionID) throws ServerArchipelException
	{
		// When several rows match, the one with the lowest id is used.
		ArrayList<Object[]> found = rows(SELECT + "where PRODUCTCONVERSION_ID = ? and SOURCESIZEDEFINITION_ID = ? order by PRODUCTCONVERSIONSIZE_ID",
				productConversionID, sourceSizeDefinitionID);
		return found.isEmpty() ? null : toSize(found.get(0));
	}
}
