/*
 * Reads and writes the lines that put flex fields into a group. Each line is keyed by the pair of
 * flex field id and group id and carries a sequence number for its order. The overridden child
 * hooks (create, store, remove, getParentID) bind the statements handed to the superclass
 * constructor, while the list methods add, remove and read lines directly through the static
 * SqlRows helpers. Every read ends in fill, which turns a five-column row in SELECT order into a
 * line, so any query built on SELECT must keep that order. The partner queries join groups, flex
 * fields and partner links to return the lines a partner sees.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of a flex field group (table CHARACTERISTICSTEMPLATELINE,
 * parent CHARACTERISTICSTEMPLATE): the flex fields (characteristics) of the group in their
 * sequence; a line carries the id of its flex field. A group linked to a partner
 * (PARTNERFLEXFIELDGROUP) gives the partner its flex fields.
 */
@Repository
public class PDCharacteristicsTemplateLine extends PDPOChild<CharacteristicsTemplateLine> implements IPDCharacteristicsTemplateLine
{
	/**
	 * The column order here is the index order fill reads (flex field id, group id, sequence,
	 * user, timestamp). OF_PARTNER and the where clauses of the other methods are appended after
	 * its trailing space.
	 */
	private static final String SELECT = "select CTL.CHARACTERISTIC_ID, CTL.CHARACTERISTICSTEMPLATE_ID, CTL.SEQUENCENUMBER, CTL.SYSTEMUSER_ID, CTL.TIMESTAMP "
			+ "from CHARACTERISTICSTEMPLATELINE CTL ";

	/** Lines of the groups linked to a partner (PARTNERFLEXFIELDGROUP), for one active state of group and flex field. */
	private static final String OF_PARTNER = SELECT + "join CHARACTERISTICSTEMPLATE CT on CT.CHARACTERISTICSTEMPLATE_ID = CTL.CHARACTERISTICSTEMPLATE_ID "
			+ "join CHARACTERISTIC C on C.CHARACTERISTIC_ID = CTL.CHARACTERISTIC_ID join PARTNERFLEXFIELDGROUP PFG on PFG.CHARACTERISTICSTEMPLATE_ID = CT.CHARACTERISTICSTEMPLATE_ID "
			+ "where PFG.PARTNER_ID = ? and CT.ACTIVE = ? and C.ACTIVE = ? order by CT.CODE, CTL.SEQUENCENUMBER";

	public PDCharacteristicsTemplateLine()
	{
		// The insert takes its five values in SELECT column order. The update picks a row by flex
		// field id and group, matching the bind order in store. The delete string matches rows by
		// flex field id alone.
		super("insert into CHARACTERISTICSTEMPLATELINE (CHARACTERISTIC_ID, CHARACTERISTICSTEMPLATE_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")",
				"update CHARACTERISTICSTEMPLATELINE set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTIC_ID = ? and CHARACTERISTICSTEMPLATE_ID = ?",
				"delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ?");
		// REMOVE_ALL clears every line of one group, keyed by group id rather than flex field id.
		REMOVE_ALL = "delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTICSTEMPLATE_ID = ?";
		TABLENAME = "CHARACTERISTICSTEMPLATELINE";
		// The id column is the flex field id, since a line has no key of its own.
		TABLENAME_ID = "CHARACTERISTIC_ID";
	}

	private static CharacteristicsTemplateLine fill(Object[] r, CharacteristicsTemplateLine l)
	{
		l.setID(toLong(r[0]));
		// Keeps the caller's group object when its id already matches the row, so a loaded parent
		// is not swapped for a bare one. For example, a line in group 7 that reads a row of group
		// 9 gets a new CharacteristicsTemplate(9).
		if (l.getCharacteristicsTemplate() == null || l.getCharacteristicsTemplate().getID() != toLong(r[1]))
			l.setCharacteristicsTemplate(new CharacteristicsTemplate(toLong(r[1])));
		l.setSequenceNumber((short) toLong(r[2]));
		l.setSystemUserID(toLong(r[3]));
		l.setTimestamp(toTimestamp(r[4]));
		return l;
	}

	private static ArrayList<CharacteristicsTemplateLine> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<CharacteristicsTemplateLine> list = new ArrayList<CharacteristicsTemplateLine>();
		for (Object[] r : rows(sql, params))
			list.add(fill(r, new CharacteristicsTemplateLine()));
		return list;
	}

	/** The line is created with the id of its flex field. */
	@Override
	protected long create(PreparedStatement stmt, long templateID, CharacteristicsTemplateLine l, long sysUserID) throws Exception
	{
		// Binds in the insert's column order. The group id comes from the parent argument, not
		// from the line, and the timestamp is the current time.
		obvatia.dal.DbUtils.bind(stmt, l.getID(), templateID, l.getSequenceNumber(), sysUserID, now());
		stmt.execute();
		return l.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long templateID, CharacteristicsTemplateLine l, long sysUserID) throws Exception
	{
		obvatia.dal.DbUtils.bind(stmt, l.getSequenceNumber(), sysUserID, now(), l.getID(), templateID);
		// An update that touches no row means the pair no longer exists, and it is raised as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** A line marked for delete leaves its group only (the flex field may be in other groups too). */
	@Override
	protected void remove(PreparedStatement stmt, long templateID, CharacteristicsTemplateLine l) throws SQLException
	{
		// Prepares its own statement with both keys on the connection of stmt, so only the pair of
		// this flex field and this group is deleted. The statement is closed in finally.
		PreparedStatement delete = stmt.getConnection().prepareStatement(
				"delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ? and CHARACTERISTICSTEMPLATE_ID = ?");
		try
		{
			obvatia.dal.DbUtils.bind(delete, l.getID(), templateID);
			if (delete.executeUpdate() < 1)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		finally
		{
			obvatia.dal.DbUtils.close(delete);
		}
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		CharacteristicsTemplateLine l = (CharacteristicsTemplateLine) po;
		// Returns 0 when the line has no group; loadInfo treats 0 as any group.
		return l.getCharacteristicsTemplate() == null ? 0 : l.getCharacteristicsTemplate().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return po == null ? "CHARACTERISTICSTEMPLATELINE" : "CHARACTERISTICSTEMPLATELINE " + po.getID();
	}

	/** The line of the flex field (in its first group). */
	@Override
	public void loadInfo(CharacteristicsTemplateLine l) throws ServerArchipelException
	{
		long templateID = getParentID(l);
		// The ? = 0 test lets a line without a group match every group. Ordering by group id makes
		// the first row the lowest group: flex field 12 in groups 3 and 5 loads the line of group
		// 3.
		List<Object[]> r = rows(SELECT + "where CTL.CHARACTERISTIC_ID = ? and (? = 0 or CTL.CHARACTERISTICSTEMPLATE_ID = ?) order by CTL.CHARACTERISTICSTEMPLATE_ID",
				l.getID(), templateID, templateID);
		if (r.isEmpty())
		{
			// With no row, the NO_DATA_FOUND error goes to the handler and l is not filled.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		fill(r.get(0), l);
	}

	@Override
	public void load(CharacteristicsTemplateLine l) throws ServerArchipelException
	{
		// A full load reads no more than loadInfo.
		loadInfo(l);
	}

	/** The lines of the group in their sequence. */
	@Override
	public ArrayList<CharacteristicsTemplateLine> loadAll(long templateID) throws ServerArchipelException
	{
		// Lines come back in ascending SEQUENCENUMBER; an unknown group gives an empty list.
		return select(SELECT + "where CTL.CHARACTERISTICSTEMPLATE_ID = ? order by CTL.SEQUENCENUMBER", templateID);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList loadAllCharacteristicsTemplateLines(long tempID) throws ServerArchipelException
	{
		return loadAll(tempID);
	}

	/** Adds the flex fields (flex field objects, lines or ids) not yet in the group at its end. */
	@Override
	@SuppressWarnings("rawtypes")
	public void addAllCharacteristicsTemplateLines(long tempID, ArrayList selectedFlexFieldsForPartnerLink) throws ServerArchipelException
	{
		if (selectedFlexFieldsForPartnerLink == null)
			return;
		// Starts from the group's highest sequence (0 for an empty group) so new lines follow the
		// existing ones. With a max of 4 and three ids, one of them already in the group, the new
		// lines get 5 and 6.
		short sequence = getMaxSequenceNumberForCharacteristicTemplateID(tempID);
		for (Object o : selectedFlexFieldsForPartnerLink)
		{
			long id = idOf(o);
			// An id already in the group is skipped without using up a sequence number.
			if (exists("select 1 from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ? and CHARACTERISTICSTEMPLATE_ID = ?", id, tempID))
				continue;
			// Uses the CREATE string from the constructor, bound in its column order, with this
			// delegate's current user.
			execute(CREATE, id, tempID, ++sequence, getSysUserID(), now());
		}
	}

	/** Removes the flex fields (flex field objects, lines or ids) from the group. */
	@Override
	@SuppressWarnings("rawtypes")
	public void removeAllCharacteristicsTemplateLines(long tempID, ArrayList selectedFlexFieldsForPartnerLink) throws ServerArchipelException
	{
		if (selectedFlexFieldsForPartnerLink == null)
			return;
		for (Object o : selectedFlexFieldsForPartnerLink)
			execute("delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ? and CHARACTERISTICSTEMPLATE_ID = ?", idOf(o), tempID);
	}

	private static long idOf(Object o)
	{
		// A Number is taken as the id itself. Any other element is cast to PersistentObject, so
		// another type throws ClassCastException and a null element throws NullPointerException.
		return o instanceof Number ? ((Number) o).longValue() : ((PersistentObject) o).getID();
	}

	@Override
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active) throws ServerArchipelException
	{
		// The same Y/N flag filters both the group and the flex field.
		String yn = active ? "Y" : "N";
		return select(OF_PARTNER, partnerID, yn, yn);
	}

	/** As the lines of the partner's groups; for a look-up each flex field once. */
	@Override
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active, boolean isLookUp) throws ServerArchipelException
	{
		ArrayList<CharacteristicsTemplateLine> lines = getAllCharacteristicTemplatesLinesActive(partnerID, active);
		if (!isLookUp)
			return lines;
		ArrayList<CharacteristicsTemplateLine> unique = new ArrayList<CharacteristicsTemplateLine>();
		// The partner query orders by group code, then sequence. For a flex field in several
		// groups, the line of the group with the first code is kept.
		List<Long> seen = new ArrayList<Long>();
		for (CharacteristicsTemplateLine l : lines)
			if (!seen.contains(l.getID()))
			{
				seen.add(l.getID());
				unique.add(l);
			}
		return unique;
	}

	@Override
	public short getMaxSequenceNumberForCharacteristicTemplateID(long templateID) throws ServerArchipelException
	{
		// nvl turns the max of an empty group into 0.
		return (short) firstLong("select nvl(max(SEQUENCENUMBER), 0) from CHARACTERISTICSTEMPLATELINE where CHARACTERISTICSTEMPLATE_ID = ?", templateID);
	}

	@Override
	public void deleteAllTempLinesForCharacteristicID(long flexfieldID) throws ServerArchipelException
	{
		// Removes the flex field from every group at once, unlike remove, which leaves its other
		// groups alone.
		execute("delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ?", flexfieldID);
	}

	/** Lines of the groups of the criteria are read per group: the criteria name the group. */
	@Override
	public ArrayList<CharacteristicsTemplateLine> getCollection(obvatia.util.SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<CharacteristicsTemplateLine> list = new ArrayList<CharacteristicsTemplateLine>();
		// A null criteria or a blank clause reads every line. Variables are bound only when a
		// clause exists.
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "")
					+ " order by CTL.CHARACTERISTICSTEMPLATE_ID, CTL.SEQUENCENUMBER");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(fill(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5) }, new CharacteristicsTemplateLine()));
		}
		catch (Exception e)
		{
			// Any failure goes to the handler; if handle returns, the lines read so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps criteria property names to columns of SELECT. characteristic maps to the line's id
		// column, and any other name throws IllegalArgumentException.
		switch (property)
		{
			case "characteristicsTemplate":
				return "CTL.CHARACTERISTICSTEMPLATE_ID";
			case "characteristic":
				return "CTL.CHARACTERISTIC_ID";
			case "sequenceNumber":
				return "CTL.SEQUENCENUMBER";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
