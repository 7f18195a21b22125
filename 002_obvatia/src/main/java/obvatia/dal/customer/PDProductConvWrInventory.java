/*
 * Stores, per product conversion and wearer inventory, a destination size and emblem template, and
 * answers queries about the phase-in wearer inventories a conversion produced. create and store
 * bind the same six columns in COLUMNS order followed by the id, which is why CREATE places the id
 * last. Reading goes through toRecord, which takes a row as an Object array in SELECT order,
 * whether the array comes from the rows helper or from getCollection's own result set. The
 * phase-in queries nest PHASEIN_WIS as a subquery whose one placeholder is the conversion id.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.longs;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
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
 * Persistence delegate for PRODUCTCONVWRINVENTORY: per wearer inventory the size and emblem
 * template a product conversion gives the converted (phase-in) inventory instead of the
 * conversion's own. The phase-in inventories made by a conversion are found through
 * PHASEOUTWEARERINVENTORY and the conversion's sizes.
 */
@Repository
public class PDProductConvWrInventory extends PersistenceDelegate<ProductConvWrInventory> implements IPDProductConvWrInventory
{
	/**
	 * This order sets the placeholder order of CREATE and STORE and the array positions 1 to 6
	 * read by toRecord.
	 */
	private static final String COLUMNS = "PRODUCTCONVERSION_ID, WEARERINVENTORY_ID, DESTINATIONSIZEDEFINITION_ID, DESTINATIONEMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The trailing space lets callers append a where clause directly.
	 */
	private static final String SELECT = "select PRODUCTCONVWRINVENTORY_ID, " + COLUMNS + " from PRODUCTCONVWRINVENTORY ";

	/** The phase-in wearer inventories the conversion made. */
	private static final String PHASEIN_WIS = "select POWI.PHASEINWEARERINVENTORY_ID from PHASEOUTWEARERINVENTORY POWI join PRODUCTCONVERSIONSIZE PCS "
			+ "on PCS.PRODUCTCONVERSIONSIZE_ID = POWI.PRODUCTCONVERSIONSIZE_ID where PCS.PRODUCTCONVERSION_ID = ? and POWI.PHASEINWEARERINVENTORY_ID is not null";

	public PDProductConvWrInventory()
	{
		// Seven placeholders: the six columns first, then the id.
		CREATE = "insert into PRODUCTCONVWRINVENTORY (" + COLUMNS + ", PRODUCTCONVWRINVENTORY_ID) values (" + getParams(7) + ")";
		// Replacing each comma with " = ?," turns the list into assignments, e.g.
		// "PRODUCTCONVERSION_ID = ?, WEARERINVENTORY_ID = ?, ... TIMESTAMP = ?", so the update
		// binds the columns in the same order as the insert and then the id.
		STORE = "update PRODUCTCONVWRINVENTORY set " + COLUMNS.replace(",", " = ?,") + " = ? where PRODUCTCONVWRINVENTORY_ID = ?";
		REMOVE = "delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
		LOAD = SELECT + "where PRODUCTCONVWRINVENTORY_ID = ?";
		TABLENAME = "PRODUCTCONVWRINVENTORY";
		TABLENAME_ID = "PRODUCTCONVWRINVENTORY_ID";
	}

	private static Long id(PersistentObject po)
	{
		// A missing reference binds as SQL null.
		return po == null ? null : fk(po.getID());
	}

	@Override
	public long create(PreparedStatement stmt, ProductConvWrInventory o, long sysUserID) throws Exception
	{
		// A new id is always drawn, replacing any id already on the object.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVWRINVENTORY");
		DbUtils.bind(stmt, id(o.getProductConversion()), id(o.getWearerInventory()), id(o.getDestinationWiSizeDefinition()),
				id(o.getDestinationWiEmblemTemplate()), sysUserID, now(), id);
		stmt.executeUpdate();
		o.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConvWrInventory o, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, id(o.getProductConversion()), id(o.getWearerInventory()), id(o.getDestinationWiSizeDefinition()),
				id(o.getDestinationWiEmblemTemplate()), sysUserID, now(), o.getID());
		// An update that touches no row is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Position 0 is the id; positions 1 to 4 are nullable foreign keys that become null references
	 * when empty; positions 5 and 6 are the user and the timestamp.
	 */
	private static ProductConvWrInventory toRecord(Object[] r)
	{
		ProductConvWrInventory o = new ProductConvWrInventory(toLong(r[0]));
		o.setProductConversion(r[1] == null ? null : new ProductConversion(toLong(r[1])));
		o.setWearerInventory(r[2] == null ? null : new WearerInventory(toLong(r[2])));
		o.setDestinationWiSizeDefinition(r[3] == null ? null : new SizeDefinition(toLong(r[3])));
		o.setDestinationWiEmblemTemplate(r[4] == null ? null : new EmblemTemplate(toLong(r[4])));
		o.setSystemUserID(toLong(r[5]));
		o.setTimestamp(toTimestamp(r[6]));
		return o;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConvWrInventory o) throws Exception
	{
		// The passed statement is not used; LOAD runs through the rows helper with the object's
		// id.
		ArrayList<Object[]> found = rows(LOAD, o.getID());
		if (found.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Only the first row is used, and its values are copied so that the caller's instance is
		// filled.
		ProductConvWrInventory from = toRecord(found.get(0));
		o.setProductConversion(from.getProductConversion());
		o.setWearerInventory(from.getWearerInventory());
		o.setDestinationWiSizeDefinition(from.getDestinationWiSizeDefinition());
		o.setDestinationWiEmblemTemplate(from.getDestinationWiEmblemTemplate());
		o.setSystemUserID(from.getSystemUserID());
		o.setTimestamp(from.getTimestamp());
	}

	@Override
	public ArrayList<ProductConvWrInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<ProductConvWrInventory> list = new ArrayList<ProductConvWrInventory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PRODUCTCONVWRINVENTORY_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The foreign keys are read with getObject so an empty column stays null for toRecord,
			// where getLong would give 0.
			while (rs.next())
				list.add(toRecord(new Object[] { rs.getLong(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getLong(6),
						rs.getTimestamp(7) }));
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
		// Only these two exact, case-sensitive property names are accepted; a null property throws
		// a NullPointerException from the switch.
		switch (property)
		{
		case "productConversion":
			return "PRODUCTCONVERSION_ID";
		case "wearerInventory":
			return "WEARERINVENTORY_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Whether garments are already in circulation on a phase-in wearer inventory of the conversion. */
	@Override
	public boolean existsWearerInventoryChanesForPhaseInProducts(long productConversionId) throws ServerArchipelException
	{
		// The second query runs only when the first finds nothing; each query binds the conversion
		// id once, inside the subquery.
		return exists("select 1 from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID in (" + PHASEIN_WIS + ")", productConversionId)
				|| exists("select 1 from NONUNIQUEITEM NUI where NUI.WEARERINVENTORY_ID in (" + PHASEIN_WIS + ")", productConversionId);
	}

	@Override
	public ArrayList<Long> getAllPhaseInWearerInventoriesForProductConversion(long productConversionId) throws ServerArchipelException
	{
		// The subquery skips phase-out rows that have no phase-in inventory; the select has no
		// distinct, so an inventory linked from several phase-out rows is listed once per row.
		return longs(PHASEIN_WIS + " order by POWI.PHASEINWEARERINVENTORY_ID", productConversionId);
	}

	/** Whether a work order line for a phase-in wearer inventory of the conversion is not completed yet. */
	@Override
	public boolean hasOutstandingWorkOrdersForPhaseInProduct(ProductConversion pc) throws ServerArchipelException
	{
		// A null completion date counts as outstanding; pc must not be null.
		return exists("select 1 from WORKORDERLINE WOL where WOL.COMPLETIONDATE is null and WOL.PHASEINWEARERINVENTORY_ID in (" + PHASEIN_WIS + ")",
				pc.getID());
	}

	@Override
	public ProductConvWrInventory getUnique(long productConversionID, long wearerInventoryID) throws ServerArchipelException
	{
		// If several rows match the pair, only the first is returned; no match gives null.
		ArrayList<Object[]> found = rows(SELECT + "where PRODUCTCONVERSION_ID = ? and WEARERINVENTORY_ID = ?", productConversionID, wearerInventoryID);
		return found.isEmpty() ? null : toRecord(found.get(0));
	}
}
