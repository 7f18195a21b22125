/*
 * Maps ShipmentListLineOR objects to and from rows of SHIPMENTLISTLINEOR. The single column list
 * COLUMNS produces the select, insert and update texts, and values and fill follow that order.
 * Writes go through DbUtils.bind with the value array, and reads go through SqlRows.rows or
 * getObject into an Object array that fill decodes by position. Further queries find the line
 * matching a line's key fields, check whether a pack was shipped between two business units, and
 * find the line that holds a pack on a given list.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ShipmentListLineOR;
import obvatia.bl.garment.ShipmentListOR;
import obvatia.bl.product.FinishingMethod;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of OR shipment lists (table SHIPMENTLISTLINEOR): one line per
 * list, transport unit, product, size and finishing method, with the quantities shipped and
 * received; its packs are in SHIPMENTLISTLINEORPACK.
 */
@Repository
public class PDShipmentListLineOR extends PersistenceDelegate<ShipmentListLineOR> implements IPDShipmentListLineOR
{
	/**
	 * Nine columns after the id; values and fill depend on this order.
	 */
	private static final String COLUMNS = "SHIPMENTLISTOR_ID, TRANSPORTUNITNUMBER, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, STERILE, "
			+ "QUANTITYSHIPPED, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Each ", " becomes ", SLLOR.", giving "SLLOR.SHIPMENTLISTLINEOR_ID, SLLOR.SHIPMENTLISTOR_ID,
	 * SLLOR.TRANSPORTUNITNUMBER, …": ten columns with the id first.
	 */
	private static final String SELECT = "select SLLOR.SHIPMENTLISTLINEOR_ID, SLLOR." + COLUMNS.replace(", ", ", SLLOR.") + " from SHIPMENTLISTLINEOR SLLOR ";

	public PDShipmentListLineOR()
	{
		// Ten parameters: the id, then the nine COLUMNS values.
		CREATE = "insert into SHIPMENTLISTLINEOR (SHIPMENTLISTLINEOR_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		// The replace turns the list into "SHIPMENTLISTOR_ID = ?, TRANSPORTUNITNUMBER = ?, …
		// TIMESTAMP = ?", so nine set parameters come before the id, which is tenth.
		STORE = "update SHIPMENTLISTLINEOR set " + COLUMNS.replace(", ", " = ?, ") + " = ? where SHIPMENTLISTLINEOR_ID = ?";
		LOAD = SELECT + "where SLLOR.SHIPMENTLISTLINEOR_ID = ?";
		REMOVE = "delete from SHIPMENTLISTLINEOR where SHIPMENTLISTLINEOR_ID = ?";
		TABLENAME = "SHIPMENTLISTLINEOR";
		TABLENAME_ID = "SHIPMENTLISTLINEOR_ID";
	}

	/**
	 * A missing reference gives id 0.
	 */
	private static long id(PersistentObject po)
	{
		return po == null ? 0 : po.getID();
	}

	/**
	 * Nine values in COLUMNS order; the writer and current time take the last two places.
	 */
	private static Object[] values(ShipmentListLineOR l, long sysUserID)
	{
		return new Object[] { fk(id(l.getShipmentListOR())), l.getTransportUnitNumber(), fk(id(l.getProduct())), fk(id(l.getSizeDefinition())),
				fk(id(l.getFinishingMethod())), l.getSterile(), l.getQuantityShipped(), sysUserID, now() };
	}

	/**
	 * Reads a ten-element row from r[0] (id) onward. A reference becomes null when its element is
	 * null, so rows must hold null for NULL columns rather than 0.
	 */
	private static ShipmentListLineOR fill(Object[] r, ShipmentListLineOR l)
	{
		int i = 0;
		l.setID(toLong(r[i++]));
		l.setShipmentListOR(r[i] == null ? null : new ShipmentListOR(toLong(r[i])));
		i++;
		l.setTransportUnitNumber(toInt(r[i++]));
		l.setProduct(r[i] == null ? null : new Product(toLong(r[i])));
		i++;
		l.setSizeDefinition(r[i] == null ? null : new SizeDefinition(toLong(r[i])));
		i++;
		l.setFinishingMethod(r[i] == null ? null : new FinishingMethod(toLong(r[i])));
		i++;
		l.setSterile(toInt(r[i++]));
		l.setQuantityShipped(toInt(r[i++]));
		l.setSystemUserID(toLong(r[i++]));
		l.setTimestamp(toTimestamp(r[i++]));
		return l;
	}

	@Override
	public long create(PreparedStatement stmt, ShipmentListLineOR l, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_SHIPMENTLISTLINEOR");
		Object[] v = values(l, sysUserID);
		// The array is one longer than the values, with the id at index 0, matching the insert's
		// ten placeholders.
		Object[] p = new Object[v.length + 1];
		p[0] = id;
		System.arraycopy(v, 0, p, 1, v.length);
		DbUtils.bind(stmt, p);
		stmt.execute();
		l.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentListLineOR l, long sysUserID) throws Exception
	{
		// Here the id goes last (index 9), matching the update's where clause.
		Object[] v = values(l, sysUserID);
		Object[] p = new Object[v.length + 1];
		System.arraycopy(v, 0, p, 0, v.length);
		p[v.length] = l.getID();
		DbUtils.bind(stmt, p);
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentListLineOR l) throws Exception
	{
		// Runs LOAD through rows with the line's id and does not use the statement passed in; no
		// row raises NO_DATA_FOUND.
		List<Object[]> r = rows(LOAD, l.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), l);
	}

	@Override
	public ArrayList<ShipmentListLineOR> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<ShipmentListLineOR> list = new ArrayList<ShipmentListLineOR>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// There is no "where 0 = 0" here, so the criteria text is used as the whole where
			// clause.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by SLLOR.TRANSPORTUNITNUMBER, SLLOR.SHIPMENTLISTLINEOR_ID");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Copies the ten SELECT columns by position so that fill can decode them the same
				// way as rows from rows().
				Object[] r = new Object[10];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new ShipmentListLineOR()));
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the lines read so far are returned.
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
		// The property is lowercased first, so matching ignores case; the id case gives an
		// unqualified column name.
		switch (property.toLowerCase())
		{
			case "shipmentlistlineor_id":
				return "SHIPMENTLISTLINEOR_ID";
			case "shipmentlistor":
				return "SLLOR.SHIPMENTLISTOR_ID";
			case "transportunitnumber":
				return "SLLOR.TRANSPORTUNITNUMBER";
			case "product":
				return "SLLOR.PRODUCT_LINK_ID";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The line of the same list, transport unit, product, size and finishing method; 0 when there is none. */
	@Override
	public long getUnique(ShipmentListLineOR l) throws ServerArchipelException
	{
		// Missing references are passed as 0, and nvl(…, 0) makes 0 match a NULL size or finishing
		// method. For example, product 55 with no size matches only rows whose size is NULL. The
		// product is compared directly.
		return firstLong("select SHIPMENTLISTLINEOR_ID from SHIPMENTLISTLINEOR where SHIPMENTLISTOR_ID = ? and TRANSPORTUNITNUMBER = ? and PRODUCT_LINK_ID = ? "
				+ "and nvl(SIZEDEFINITION_LINK_ID, 0) = ? and nvl(FINISHINGMETHOD_ID, 0) = ?", id(l.getShipmentListOR()), l.getTransportUnitNumber(),
				id(l.getProduct()), id(l.getSizeDefinition()), id(l.getFinishingMethod()));
	}

	/** Whether the pack is on a shipment list from the producing business unit to the current one. */
	@Override
	public boolean existsShipmentListLineORForBUs(long uniqueORPackID, long producedByBUID, long currentBUID) throws ServerArchipelException
	{
		// The pack counts only when its list was shipped by the first business unit and to the
		// second.
		return exists("select 1 from SHIPMENTLISTLINEORPACK SLLORP join SHIPMENTLISTLINEOR SLLOR on SLLOR.SHIPMENTLISTLINEOR_ID = SLLORP.SHIPMENTLISTLINEOR_ID "
				+ "join SHIPMENTLISTOR SLOR on SLOR.SHIPMENTLISTOR_ID = SLLOR.SHIPMENTLISTOR_ID where SLLORP.UNIQUEITEM_ID = ? and SLOR.SHIPBYBUSINESSUNIT_ID = ? "
				+ "and SLOR.SHIPTOBUSINESSUNIT_ID = ?", uniqueORPackID, producedByBUID, currentBUID);
	}

	/** The line of the list that holds the pack; null when the pack is not on the list. */
	@Override
	public ShipmentListLineOR getShipmentListLineORForUniqueItem(long uniqueItemID, long shipmentListORId) throws ServerArchipelException
	{
		// Joins the pack table to SELECT, so the row keeps the ten columns fill expects; only the
		// first row is used.
		List<Object[]> r = rows(SELECT + "join SHIPMENTLISTLINEORPACK SLLORP on SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
				+ "where SLLORP.UNIQUEITEM_ID = ? and SLLOR.SHIPMENTLISTOR_ID = ?", uniqueItemID, shipmentListORId);
		return r.isEmpty() ? null : fill(r.get(0), new ShipmentListLineOR());
	}
}
