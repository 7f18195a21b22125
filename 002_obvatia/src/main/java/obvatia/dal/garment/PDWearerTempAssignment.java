package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseWearerAssignmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for temporary assignments of pool garments to wearers (table
 * WEARERTEMPASSIGNMENT): the garment (or item variant) issued clean to a wearer employment at its
 * distribution point (ISSUETOWEARERDATE) until it comes back soiled (RETURNEDSOILEDDATE); an
 * assignment without a return date is still open. The wearer of an assignment is the wearer of
 * its employment.
 */
@Repository
public class PDWearerTempAssignment extends PersistenceDelegate<WearerTempAssignment> implements IPDWearerTempAssignment
{
	/**
	 * RETURNEDSOILEDDATE and ITEMVARIANT_ID are not among these columns, so create and store never
	 * write them. Only the dedicated update statements below set them.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, UNIQUEITEM_ID, ISSUETOWEARERDATE, ORIGIN, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The join is what makes WE.WEARER_ID usable in where clauses and criteria. A row is the id
	 * plus the seven COLUMNS, eight values in all, as fill and getCollection expect.
	 */
	private static final String SELECT = "select WTA.WEARERTEMPASSIGNMENT_ID, WTA." + COLUMNS.replace(", ", ", WTA.")
			+ " from WEARERTEMPASSIGNMENT WTA join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WTA.WEAREREMPLOYMENT_ID ";

	public PDWearerTempAssignment()
	{
		CREATE = "insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update WEARERTEMPASSIGNMENT set " + COLUMNS.replace(", ", " = ?, ") + " = ? where WEARERTEMPASSIGNMENT_ID = ?";
		LOAD = SELECT + "where WTA.WEARERTEMPASSIGNMENT_ID = ?";
		REMOVE = "delete from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
		TABLENAME = "WEARERTEMPASSIGNMENT";
		TABLENAME_ID = "WEARERTEMPASSIGNMENT_ID";
	}

	private static long id(PersistentObject po)
	{
		return po == null ? 0 : po.getID();
	}

	private static Object[] values(WearerTempAssignment a, long sysUserID)
	{
		// The order must match COLUMNS, since create and store bind these values by position.
		return new Object[] { fk(id(a.getWearerEmployment())), fk(id(a.getDistributionPoint())), fk(id(a.getUniqueItemLink())), a.getIssueToWearerDate(),
				a.getOrigin(), sysUserID, now() };
	}

	private static WearerTempAssignment fill(Object[] r, WearerTempAssignment a)
	{
		int i = 0;
		a.setID(toLong(r[i++]));
		// Checking null before toLong keeps a missing reference null instead of an object with id
		// 0.
		a.setWearerEmployment(r[i] == null ? null : new WearerEmployment(toLong(r[i])));
		i++;
		a.setDistributionPoint(r[i] == null ? null : new DistributionPoint(toLong(r[i])));
		i++;
		a.setUniqueItemLink(r[i] == null ? null : new UniqueItemLink(toLong(r[i])));
		i++;
		a.setIssueToWearerDate(toTimestamp(r[i++]));
		a.setOrigin(toInt(r[i++]));
		a.setSystemUserID(toLong(r[i++]));
		a.setTimestamp(toTimestamp(r[i++]));
		return a;
	}

	/** The first assignment of the query (SELECT columns); null when there is none. */
	private static WearerTempAssignment first(String where, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(SELECT + where, params);
		return r.isEmpty() ? null : fill(r.get(0), new WearerTempAssignment());
	}

	/** A new assignment without issue date is issued now. */
	@Override
	public long create(PreparedStatement stmt, WearerTempAssignment a, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_WEARERTEMPASSIGNMENT");
		// The default issue date is written back to the object, so the caller sees the date that
		// was stored.
		if (a.getIssueToWearerDate() == null)
			a.setIssueToWearerDate(now());
		Object[] v = values(a, sysUserID);
		// create binds [id, values...]; store binds [values..., id] because the id sits in the
		// where clause. Seven values give eight parameters either way.
		Object[] p = new Object[v.length + 1];
		p[0] = id;
		System.arraycopy(v, 0, p, 1, v.length);
		DbUtils.bind(stmt, p);
		stmt.execute();
		a.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerTempAssignment a, long sysUserID) throws Exception
	{
		Object[] v = values(a, sysUserID);
		Object[] p = new Object[v.length + 1];
		System.arraycopy(v, 0, p, 0, v.length);
		p[v.length] = a.getID();
		DbUtils.bind(stmt, p);
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerTempAssignment a) throws Exception
	{
		List<Object[]> r = rows(LOAD, a.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), a);
	}

	@Override
	public ArrayList<WearerTempAssignment> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<WearerTempAssignment> list = new ArrayList<WearerTempAssignment>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by WTA.ISSUETOWEARERDATE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Eight values are the id plus the seven COLUMNS, read raw so fill can convert
				// them.
				Object[] r = new Object[8];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new WearerTempAssignment()));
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
		switch (property)
		{
			// WE.WEARER_ID is valid only because SELECT joins WEAREREMPLOYMENT as WE.
			case "wearer":
				return "WE.WEARER_ID";
			case "wearerEmployment":
				return "WTA.WEAREREMPLOYMENT_ID";
			case "uniqueItemLink":
				return "WTA.UNIQUEITEM_ID";
			case "origin":
				return "WTA.ORIGIN";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The assignments of the wearers: wearer, assignment (as temporary wearer id), issue date and
	 * return date (null while open), by wearer and issue date.
	 */
	@Override
	public List<ItemDispenseWearerAssignmentDTO> getAllWearerTempAssignment(List<Long> wearerIds) throws ServerArchipelException
	{
		List<ItemDispenseWearerAssignmentDTO> result = new ArrayList<ItemDispenseWearerAssignmentDTO>();
		// An empty list returns early because "in ()" is not valid SQL. Each wearer id gets one
		// placeholder.
		if (wearerIds == null || wearerIds.isEmpty())
			return result;
		for (Object[] r : rows("select WE.WEARER_ID, WTA.WEARERTEMPASSIGNMENT_ID, WTA.ISSUETOWEARERDATE, WTA.RETURNEDSOILEDDATE from WEARERTEMPASSIGNMENT WTA "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WTA.WEAREREMPLOYMENT_ID where WE.WEARER_ID in (" + getParams(wearerIds.size()) + ") "
				+ "order by WE.WEARER_ID, WTA.ISSUETOWEARERDATE", wearerIds.toArray()))
		{
			ItemDispenseWearerAssignmentDTO dto = new ItemDispenseWearerAssignmentDTO();
			dto.setWearerID(toLong(r[0]));
			dto.setTempWearerID(toLong(r[1]));
			dto.setStartDate(toTimestamp(r[2]));
			dto.setEndDate(toTimestamp(r[3]));
			result.add(dto);
		}
		return result;
	}

	/** The assignment of the wearer returned soiled first after the date; null when there is none. */
	@Override
	public WearerTempAssignment getLowestReturnedSoiledGreatherThanClean(long wearerId, Timestamp date) throws ServerArchipelException
	{
		// The comparison is strict, so an assignment returned exactly at the date is excluded.
		// Ties on the date are broken by the lowest id.
		return first("where WE.WEARER_ID = ? and WTA.RETURNEDSOILEDDATE > ? order by WTA.RETURNEDSOILEDDATE, WTA.WEARERTEMPASSIGNMENT_ID", wearerId, date);
	}

	/** The assignment of the wearer issued clean last before the date; null when there is none. */
	@Override
	public WearerTempAssignment getHighestCleanedLowerThanSoiled(long wearerId, Timestamp date) throws ServerArchipelException
	{
		// The comparison is strict, so an issue exactly at the date is excluded. Ties on the date
		// go to the highest id.
		return first("where WE.WEARER_ID = ? and WTA.ISSUETOWEARERDATE < ? order by WTA.ISSUETOWEARERDATE desc, WTA.WEARERTEMPASSIGNMENT_ID desc", wearerId, date);
	}

	/** The clean issue of the garment to the wearer at the date; null when there is none. */
	@Override
	public WearerTempAssignment getCleanIssueRecordForCertainDate(long wearerId, long garmentId, Timestamp date) throws ServerArchipelException
	{
		// Matches only an exact timestamp equality on the issue date.
		return first("where WE.WEARER_ID = ? and WTA.UNIQUEITEM_ID = ? and WTA.ISSUETOWEARERDATE = ?", wearerId, garmentId, date);
	}

	/** The open assignment of the wearer (issued last); null when the wearer has none. */
	@Override
	public WearerTempAssignment getWearerTempAssignment(long wearerId) throws ServerArchipelException
	{
		// When several assignments are open, the one issued last wins, then the highest id.
		return first("where WE.WEARER_ID = ? and WTA.RETURNEDSOILEDDATE is null order by WTA.ISSUETOWEARERDATE desc, WTA.WEARERTEMPASSIGNMENT_ID desc", wearerId);
	}

	/** The last assignment of the wearer, open or returned; null when the wearer never had one. */
	@Override
	public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long wearerId) throws ServerArchipelException
	{
		return first("where WE.WEARER_ID = ? order by WTA.ISSUETOWEARERDATE desc, WTA.WEARERTEMPASSIGNMENT_ID desc", wearerId);
	}

	@Override
	public boolean isCleanIssueAlreadyDone(long wearerId, long itemVariantId, Timestamp amuTimestamp) throws ServerArchipelException
	{
		// This checks ITEMVARIANT_ID, the column written by updateWearerTempAssignment, at the
		// exact timestamp.
		return exists("select 1 from WEARERTEMPASSIGNMENT WTA join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WTA.WEAREREMPLOYMENT_ID "
				+ "where WE.WEARER_ID = ? and WTA.ITEMVARIANT_ID = ? and WTA.ISSUETOWEARERDATE = ?", wearerId, itemVariantId, amuTimestamp);
	}

	/**
	 * Records the clean issue of the item variant at the timestamp on the open assignment of the
	 * wearer; without an open one a new assignment (origin 1) of the wearer's first employment is
	 * made.
	 */
	@Override
	public void updateWearerTempAssignment(long wearerId, long itemVariantId, Timestamp amuTimestamp) throws ServerArchipelException
	{
		WearerTempAssignment open = getWearerTempAssignment(wearerId);
		if (open != null)
		{
			// The open assignment is reused: its item variant and issue date are overwritten and
			// its return date stays null.
			execute("update WEARERTEMPASSIGNMENT set ITEMVARIANT_ID = ?, ISSUETOWEARERDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERTEMPASSIGNMENT_ID = ?",
					itemVariantId, amuTimestamp, getSysUserID(), now(), open.getID());
			return;
		}
		long employmentID = firstLong("select min(WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where WEARER_ID = ?", wearerId);
		// A wearer without an employment gets no assignment. Nothing is recorded and no error is
		// raised.
		if (employmentID <= 0)
			return;
		// The distribution point is copied from the employment. The sequence value is drawn before
		// the insert runs.
		execute("insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, ITEMVARIANT_ID, ISSUETOWEARERDATE, ORIGIN, "
				+ "SYSTEMUSER_ID, TIMESTAMP) select ?, WE.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID, ?, ?, 1, ?, ? from WEAREREMPLOYMENT WE where WE.WEAREREMPLOYMENT_ID = ?",
				getSequenceNextVal("SEQ_WEARERTEMPASSIGNMENT"), itemVariantId, amuTimestamp, getSysUserID(), now(), employmentID);
	}

	/** The pool garments assigned to the wearer are returned: their open assignments end now. */
	@Override
	public void disconnectPoolGarmentFromTemporaryAssignment(long wearerId) throws ServerArchipelException
	{
		// now() is called twice, so the return date and TIMESTAMP may differ slightly. Only
		// assignments with a garment are ended; open item-variant-only assignments stay open.
		execute("update WEARERTEMPASSIGNMENT set RETURNEDSOILEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RETURNEDSOILEDDATE is null and UNIQUEITEM_ID is not null "
				+ "and WEAREREMPLOYMENT_ID in (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ?)", now(), getSysUserID(), now(), wearerId);
	}

	/** Whether a pool garment is assigned to the wearer and not returned yet. */
	@Override
	public boolean alreadyAssigned(long wearerId) throws ServerArchipelException
	{
		// Same condition as disconnectPoolGarmentFromTemporaryAssignment, so after that call this
		// returns false.
		return exists("select 1 from WEARERTEMPASSIGNMENT WTA join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WTA.WEAREREMPLOYMENT_ID "
				+ "where WE.WEARER_ID = ? and WTA.RETURNEDSOILEDDATE is null and WTA.UNIQUEITEM_ID is not null", wearerId);
	}
}
