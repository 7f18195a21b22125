/*
 * Stores the product lines of distribution points that a product conversion phases out, with the
 * new rental quantity for each, and answers questions that join those rows to PHASEOUTCPL,
 * PRODUCTCONVERSION and the standard delivery tables. The insert, update and delete texts go to
 * the PDPOChild constructor; create and store receive the prepared statement and the parent
 * conversion id, and both fill it through bind. Reads use the SqlRows helpers and turn rows into
 * objects through toCPLs, so the SELECT column order and the indexes in toCPLs must stay in step.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.longs;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTCONVERSIONCPL: the product lines of distribution points
 * (phase-out lines) a product conversion handles, each with the new rental quantity to assign to
 * its phase-in product. The phase-in line of a phase-out line is kept in PHASEOUTCPL.
 */
@Repository
public class PDProductConversionCPL extends PDPOChild<ProductConversionCPL> implements IPDProductConversionCPL
{
	/**
	 * toCPLs reads these columns by position (r[0] to r[5]), so adding or reordering a column here
	 * means changing toCPLs too.
	 */
	private static final String SELECT = "select PRODUCTCONVERSIONCPL_ID, PRODUCTCONVERSION_ID, PRODUCTLISTPERDISTRIBPOINT_ID, NEWRENTALQUANTITY, "
			+ "SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONCPL ";

	/** The phase-in product lines of the conversion: the lines its phase-out lines were converted to. */
	private static final String PHASEIN_PLDPS = "select POC.PHASEINPLDP_ID from PHASEOUTCPL POC join PRODUCTCONVERSIONCPL PCC "
			+ "on PCC.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEOUTCPL_ID where PCC.PRODUCTCONVERSION_ID = ?";

	public PDProductConversionCPL()
	{
		// The insert and the update both put the row id last, after the same five columns in the
		// same order, so one bind call serves create and store; getParams(6) must give one
		// placeholder for each of the six listed columns.
		super("insert into PRODUCTCONVERSIONCPL (PRODUCTCONVERSION_ID, PRODUCTLISTPERDISTRIBPOINT_ID, NEWRENTALQUANTITY, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRODUCTCONVERSIONCPL_ID) values (" + getParams(6) + ")",
				"update PRODUCTCONVERSIONCPL set PRODUCTCONVERSION_ID = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, NEWRENTALQUANTITY = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? where PRODUCTCONVERSIONCPL_ID = ?",
				"delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ?");
		// REMOVE_ALL deletes every line of one conversion by its PRODUCTCONVERSION_ID, not by row
		// id.
		LOAD = SELECT + "where PRODUCTCONVERSIONCPL_ID = ?";
		REMOVE_ALL = "delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = ?";
		TABLENAME = "PRODUCTCONVERSIONCPL";
		TABLENAME_ID = "PRODUCTCONVERSIONCPL_ID";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductConversionCPL cpl, long sysUserID) throws Exception
	{
		// The id is taken before the insert and bound as the sixth parameter; it is set on cpl
		// only after executeUpdate returns, so a failed insert leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONCPL");
		bind(stmt, parentID, cpl, sysUserID, id);
		stmt.executeUpdate();
		cpl.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductConversionCPL cpl, long sysUserID) throws Exception
	{
		bind(stmt, parentID, cpl, sysUserID, cpl.getID());
		// Zero updated rows means no row has this id, and that case is reported as a NO_DATA_FOUND
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, long parentID, ProductConversionCPL cpl, long sysUserID, long id) throws SQLException
	{
		// A line without a product list line binds 0 rather than SQL null.
		long pldpID = cpl.getProductListPerDistributionPoint() == null ? 0 : cpl.getProductListPerDistributionPoint().getID();
		// Value order must match CREATE and STORE: conversion, product line, quantity, user,
		// timestamp, id; now() sets TIMESTAMP on every write.
		DbUtils.bind(stmt, parentID, pldpID, cpl.getNewRentalQuantity(), sysUserID, now(), id);
	}

	private static ArrayList<ProductConversionCPL> toCPLs(ArrayList<Object[]> rows)
	{
		ArrayList<ProductConversionCPL> list = new ArrayList<ProductConversionCPL>();
		for (Object[] r : rows)
		{
			// Conversion and product line are built from their ids only; none of their other
			// fields are read here.
			ProductConversionCPL cpl = new ProductConversionCPL(toLong(r[0]));
			cpl.setProductConversion(new ProductConversion(toLong(r[1])));
			cpl.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(toLong(r[2])));
			cpl.setNewRentalQuantity(toInt(r[3]));
			cpl.setSystemUserID(toLong(r[4]));
			cpl.setTimestamp(toTimestamp(r[5]));
			cpl.setDbFlag(' ');
			list.add(cpl);
		}
		return list;
	}

	@Override
	public void load(ProductConversionCPL cpl) throws ServerArchipelException
	{
		// The row is read into a new object and its fields are copied into the caller's cpl, so
		// references held to cpl stay valid; the return keeps the copy from running on an empty
		// result if the handler does not throw.
		ArrayList<ProductConversionCPL> found = toCPLs(rows(SELECT + "where PRODUCTCONVERSIONCPL_ID = ?", cpl.getID()));
		if (found.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ProductConversionCPL from = found.get(0);
		cpl.setProductConversion(from.getProductConversion());
		cpl.setProductListPerDistributionPoint(from.getProductListPerDistributionPoint());
		cpl.setNewRentalQuantity(from.getNewRentalQuantity());
		cpl.setSystemUserID(from.getSystemUserID());
		cpl.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<ProductConversionCPL> loadAll(long productConversionID) throws ServerArchipelException
	{
		return toCPLs(rows(SELECT + "where PRODUCTCONVERSION_ID = ? order by PRODUCTCONVERSIONCPL_ID", productConversionID));
	}

	@Override
	public ProductConversionCPL getUnique(long productConversionID, long productListPerDistributionPointID) throws ServerArchipelException
	{
		ArrayList<ProductConversionCPL> found = toCPLs(rows(SELECT + "where PRODUCTCONVERSION_ID = ? and PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				productConversionID, productListPerDistributionPointID));
		// When several rows match the pair, the first one in query order is returned; null when
		// none match.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The number of conversions that phase out the product line of the distribution point with the
	 * product, size and finishing method and have started on the date (0: not a phase-out product).
	 */
	@Override
	public int getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date)
			throws ServerArchipelException
	{
		// The joins count one row for each PHASEOUTCPL row paired with a PRODUCTCONVERSIONCPL row
		// on the same product line whose conversion started on or before the date: a matching line
		// taken up by two such conversions gives 2.
		return (int) firstLong("select count(*) from PHASEOUTCPL POC join PRODUCTLISTPERDISTRIBPOINT PLDP on PLDP.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEOUTCPL_ID "
				+ "join PRODUCTCONVERSIONCPL PCC on PCC.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEOUTCPL_ID "
				+ "join PRODUCTCONVERSION PC on PC.PRODUCTCONVERSION_ID = PCC.PRODUCTCONVERSION_ID "
				+ "where PLDP.DISTRIBUTIONPOINT_ID = ? and PLDP.PRODUCT_ID = ? and PLDP.SIZEDEFINITION_ID = ? and PLDP.FINISHINGMETHOD_ID = ? "
				+ "and PC.STARTDATE <= ?", distributionPointID, productID, sizeDefinitionID, finishingMethodID, date);
	}

	/** Whether a new rental quantity was assigned to a phase-in product of the conversion. */
	@Override
	public boolean existsRQAForPhaseInProducts(long productConversionId) throws ServerArchipelException
	{
		// Only quantities above zero count; lines with 0 or a negative quantity leave the result
		// false.
		return exists("select 1 from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = ? and NEWRENTALQUANTITY > 0", productConversionId);
	}

	/** Whether a standard delivery line of a phase-in product line of the conversion has a delivery amount. */
	@Override
	public boolean existsSDLAmountForPhaseInProducts(long productConversionId) throws ServerArchipelException
	{
		// The only placeholder sits inside the PHASEIN_PLDPS subquery, so the single argument
		// binds the conversion id there.
		return exists("select 1 from STANDARDDELIVERYAMOUNT SDA join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
				+ "where SDA.AMOUNT > 0 and SDL.PRODUCTLISTPERDISTRIBPOINT_ID in (" + PHASEIN_PLDPS + ")", productConversionId);
	}

	/** The standard delivery lines of the phase-in product lines of the conversion (to deactivate them). */
	@Override
	public ArrayList<Long> getAllPhaseInPLDPsForProductConversion(long productConversionId) throws ServerArchipelException
	{
		// Returns STANDARDDELIVERYLINE ids, not product line ids, ordered by that id.
		return longs("select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERDISTRIBPOINT_ID in (" + PHASEIN_PLDPS + ") "
				+ "order by SDL.STANDARDDELIVERYLINE_ID", productConversionId);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		ProductConversionCPL cpl = (ProductConversionCPL) po;
		// 0 stands for a line with no conversion set.
		return cpl.getProductConversion() == null ? 0 : cpl.getProductConversion().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "" : "PRODUCTCONVERSIONCPL " + po.getID();
	}
}
