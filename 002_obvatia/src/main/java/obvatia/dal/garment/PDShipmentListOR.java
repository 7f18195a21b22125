/*
 * Maps ShipmentListOR objects to and from SHIPMENTLISTOR and answers receiving questions about a
 * list. The basic methods read and write the seven SELECT columns through fill and DbUtils.bind.
 * closeShipmentListOR writes status, completion date and receive state with one update outside
 * that mapping. The receiving queries compare each line's QUANTITYRECEIVED with QUANTITYSHIPPED,
 * and getShipmentListLinesToReceive also looks at the packs' current stay to group the packs still
 * in transit under their lines.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.garment.ShipmentListOR;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOShipmentListLineOR;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for shipment lists of OR packs (table SHIPMENTLISTOR): the packs shipped by
 * one business unit to another, in lines per transport unit and item (SHIPMENTLISTLINEOR) with the
 * packs of each line (SHIPMENTLISTLINEORPACK). A list in progress has status SL 20, a closed list
 * SL 30; RECEIVESTATUS 0 = nothing received, 1 = partly received, 2 = received.
 */
@Repository
public class PDShipmentListOR extends PersistenceDelegate<ShipmentListOR> implements IPDShipmentListOR
{
	/**
	 * Seven columns in the order fill reads them; status and completion date are not among them.
	 */
	private static final String SELECT = "select SLOR.SHIPMENTLISTOR_ID, SLOR.SHIPMENTLISTNUMBER, SLOR.SHIPBYBUSINESSUNIT_ID, SLOR.SHIPTOBUSINESSUNIT_ID, "
			+ "SLOR.RECEIVESTATUS, SLOR.SYSTEMUSER_ID, SLOR.TIMESTAMP from SHIPMENTLISTOR SLOR ";

	/** Stay of the OR packs in transit (stay type 3, number 46). */
	private static final String STAY_IN_TRANSIT = "(select S.STAY_ID from STAY S where S.STAYTYPE = 3 and S.STAYNR = 46)";

	public PDShipmentListOR()
	{
		// CREATIONDATE is written only here; STORE leaves it as it is.
		CREATE = "insert into SHIPMENTLISTOR (SHIPMENTLISTOR_ID, SHIPMENTLISTNUMBER, SHIPBYBUSINESSUNIT_ID, SHIPTOBUSINESSUNIT_ID, RECEIVESTATUS, CREATIONDATE, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update SHIPMENTLISTOR set SHIPMENTLISTNUMBER = ?, SHIPBYBUSINESSUNIT_ID = ?, SHIPTOBUSINESSUNIT_ID = ?, RECEIVESTATUS = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where SHIPMENTLISTOR_ID = ?";
		LOAD = SELECT + "where SLOR.SHIPMENTLISTOR_ID = ?";
		REMOVE = "delete from SHIPMENTLISTOR where SHIPMENTLISTOR_ID = ?";
		TABLENAME = "SHIPMENTLISTOR";
		TABLENAME_ID = "SHIPMENTLISTOR_ID";
	}

	/**
	 * Expects the seven values in SELECT order; a NULL business unit column gives a null
	 * reference.
	 */
	private static ShipmentListOR fill(Object[] r, ShipmentListOR sl)
	{
		sl.setID(toLong(r[0]));
		sl.setShipmentListNumber(toInt(r[1]));
		sl.setShipByBusinessUnit(r[2] == null ? null : new BusinessUnit(toLong(r[2])));
		sl.setShipToBusinessUnit(r[3] == null ? null : new BusinessUnit(toLong(r[3])));
		sl.setReceiveStatus(toInt(r[4]));
		sl.setSystemUserID(toLong(r[5]));
		sl.setTimestamp(toTimestamp(r[6]));
		return sl;
	}

	/**
	 * A missing business unit gives id 0.
	 */
	private static long id(BusinessUnit bu)
	{
		return bu == null ? 0 : bu.getID();
	}

	/** A new list gets its id as list number when it has none. */
	@Override
	public long create(PreparedStatement stmt, ShipmentListOR sl, long sysUserID) throws Exception
	{
		// The list number is an int, so the id is cast when it becomes the default number.
		long id = getSequenceNextVal("SEQ_SHIPMENTLISTOR");
		if (sl.getShipmentListNumber() <= 0)
			sl.setShipmentListNumber((int) id);
		// Values follow the CREATE order: id, number, the two business units, receive status,
		// today as creation date, writer, time.
		DbUtils.bind(stmt, id, sl.getShipmentListNumber(), fk(id(sl.getShipByBusinessUnit())), fk(id(sl.getShipToBusinessUnit())), sl.getReceiveStatus(),
				new java.sql.Date(System.currentTimeMillis()), sysUserID, now());
		stmt.execute();
		sl.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentListOR sl, long sysUserID) throws Exception
	{
		// The id goes last, matching the where clause of STORE.
		DbUtils.bind(stmt, sl.getShipmentListNumber(), fk(id(sl.getShipByBusinessUnit())), fk(id(sl.getShipToBusinessUnit())), sl.getReceiveStatus(), sysUserID,
				now(), sl.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentListOR sl) throws Exception
	{
		// Uses LOAD through rows rather than the statement passed in; no row raises NO_DATA_FOUND.
		List<Object[]> r = rows(LOAD, sl.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), sl);
	}

	@Override
	public ArrayList<ShipmentListOR> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<ShipmentListOR> list = new ArrayList<ShipmentListOR>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Criteria, if any, form the whole where clause; lists come by ascending number.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by SLOR.SHIPMENTLISTNUMBER");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The seven columns are packed in SELECT order for fill.
			while (rs.next())
				list.add(fill(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6), rs.getObject(7) },
						new ShipmentListOR()));
		}
		catch (Exception e)
		{
			// If the handler returns, the lists read so far are returned.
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
		// Only these four properties can be used in criteria; others throw
		// IllegalArgumentException.
		switch (property)
		{
			case "shipByBusinessUnit":
				return "SLOR.SHIPBYBUSINESSUNIT_ID";
			case "shipToBusinessUnit":
				return "SLOR.SHIPTOBUSINESSUNIT_ID";
			case "shipmentListNumber":
				return "SLOR.SHIPMENTLISTNUMBER";
			case "receiveStatus":
				return "SLOR.RECEIVESTATUS";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Closes the list: status SL 30 (completed), completion date today, received. */
	@Override
	public void closeShipmentListOR(long shipmentListORId) throws ServerArchipelException
	{
		// The status is looked up by type 'SL' and code '30' inside the update; the writer comes
		// from getSysUserID.
		execute("update SHIPMENTLISTOR set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'SL' and CODE = '30'), COMPLETIONDATE = ?, "
				+ "RECEIVESTATUS = 2, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTLISTOR_ID = ?", new java.sql.Date(System.currentTimeMillis()), getSysUserID(),
				now(), shipmentListORId);
	}

	/**
	 * The lines of the list that are not completely received, each with its packs still in
	 * transit (those not received yet), by transport unit.
	 */
	@Override
	public List<DTOShipmentListLineOR> getShipmentListLinesToReceive(long shipmentListORId) throws ServerArchipelException
	{
		Map<Long, DTOShipmentListLineOR> lines = new LinkedHashMap<Long, DTOShipmentListLineOR>();
		// Inner joins drop a line with no pack still in transit, even when it is not fully
		// received.
		for (Object[] r : rows("select SLLOR.SHIPMENTLISTLINEOR_ID, SLLOR.TRANSPORTUNITNUMBER, SLLORP.UNIQUEITEM_ID from SHIPMENTLISTLINEOR SLLOR "
				+ "join SHIPMENTLISTLINEORPACK SLLORP on SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
				+ "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = SLLORP.UNIQUEITEM_ID where SLLOR.SHIPMENTLISTOR_ID = ? "
				+ "and nvl(SLLOR.QUANTITYRECEIVED, 0) < SLLOR.QUANTITYSHIPPED and UI.STAY_ID in " + STAY_IN_TRANSIT
				+ " order by SLLOR.TRANSPORTUNITNUMBER, SLLOR.SHIPMENTLISTLINEOR_ID, SLLORP.UNIQUEITEM_ID", shipmentListORId))
		{
			DTOShipmentListLineOR line = lines.get(toLong(r[0]));
			if (line == null)
			{
				line = new DTOShipmentListLineOR();
				line.setID(toLong(r[0]));
				line.setTransportUnitNumber(toInt(r[1]));
				lines.put(line.getID(), line);
			}
			line.getUniqueItems().add(new UniqueORPack(toLong(r[2])));
		}
		// Returns the grouped lines in their first-seen order.
		return new ArrayList<DTOShipmentListLineOR>(lines.values());
	}

	/** Whether every line of the list has all its shipped packs received. */
	@Override
	public boolean isListCompletelyReceived(long shipmentListORId) throws ServerArchipelException
	{
		// Any line received below its shipped quantity (a missing received value counting as 0)
		// makes the answer false; a list without lines counts as completely received.
		return !exists("select 1 from SHIPMENTLISTLINEOR where SHIPMENTLISTOR_ID = ? and nvl(QUANTITYRECEIVED, 0) < QUANTITYSHIPPED", shipmentListORId);
	}

	/** Whether the pack is on a line of the list. */
	@Override
	public boolean isUniqueItemOnShipmentList(long uniqueItemID, long shipmentListORId) throws ServerArchipelException
	{
		// Checks only this list, whatever business units it runs between.
		return exists("select 1 from SHIPMENTLISTLINEORPACK SLLORP join SHIPMENTLISTLINEOR SLLOR on SLLOR.SHIPMENTLISTLINEOR_ID = SLLORP.SHIPMENTLISTLINEOR_ID "
				+ "where SLLORP.UNIQUEITEM_ID = ? and SLLOR.SHIPMENTLISTOR_ID = ?", uniqueItemID, shipmentListORId);
	}
}
