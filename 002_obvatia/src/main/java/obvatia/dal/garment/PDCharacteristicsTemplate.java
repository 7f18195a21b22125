/*
 * Maps flex field groups to CHARACTERISTICSTEMPLATE rows, with descriptions in
 * CHARACTERISTICSTEMPLATE_DESC through a description helper. fill also loads the descriptions, so
 * every group read costs one more query. The group's lines are read by delegating to the line
 * persistence delegate. Before a group is removed, the hook deletes its lines, partner links and
 * descriptions; create and store write the row first and then the descriptions.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for flex field groups (table CHARACTERISTICSTEMPLATE, descriptions in
 * CHARACTERISTICSTEMPLATE_DESC): a group of flex fields of one dialog, unique per dialog and code;
 * its flex fields are its lines (PDCharacteristicsTemplateLine). Groups are linked to partners in
 * PARTNERFLEXFIELDGROUP.
 */
@Repository
public class PDCharacteristicsTemplate extends PersistenceDelegate<CharacteristicsTemplate> implements IPDCharacteristicsTemplate
{
	/**
	 * 7 columns, which fill reads by index 0 to 6.
	 */
	private static final String SELECT = "select CT.CHARACTERISTICSTEMPLATE_ID, CT.DIALOG_ID, CT.CODE, CT.ACTIVE, CT.TYPE, CT.SYSTEMUSER_ID, CT.TIMESTAMP "
			+ "from CHARACTERISTICSTEMPLATE CT ";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	private IPDCharacteristicsTemplateLine pdCharacteristicsTemplateLine;

	@Autowired
	public PDCharacteristicsTemplate(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// 7 placeholders: the sequence ID and the six columns.
		CREATE = "insert into CHARACTERISTICSTEMPLATE (CHARACTERISTICSTEMPLATE_ID, DIALOG_ID, CODE, ACTIVE, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CHARACTERISTICSTEMPLATE set DIALOG_ID = ?, CODE = ?, ACTIVE = ?, TYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTICSTEMPLATE_ID = ?";
		LOAD = SELECT + "where CT.CHARACTERISTICSTEMPLATE_ID = ?";
		REMOVE = "delete from CHARACTERISTICSTEMPLATE where CHARACTERISTICSTEMPLATE_ID = ?";
		TABLENAME = "CHARACTERISTICSTEMPLATE";
		TABLENAME_ID = "CHARACTERISTICSTEMPLATE_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("CHARACTERISTICSTEMPLATE_DESC");
	}

	/**
	 * Throws SQLException from the description load; select and getCollection catch it and pass it
	 * to the handler.
	 */
	private CharacteristicsTemplate fill(Object[] r, CharacteristicsTemplate t) throws SQLException
	{
		t.setID(toLong(r[0]));
		t.setDialog(r[1] == null ? null : new Dialogs(toLong(r[1])));
		t.setCode(toStr(r[2]));
		t.setActive(isYes(r[3]));
		t.setType(toInt(r[4]));
		t.setSystemUserID(toLong(r[5]));
		t.setTimestamp(toTimestamp(r[6]));
		t.setAllDescriptions(pdDescriptionObject.loadDescriptions(t.getID()));
		return t;
	}

	private ArrayList<CharacteristicsTemplate> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<CharacteristicsTemplate> list = new ArrayList<CharacteristicsTemplate>();
		try
		{
			for (Object[] r : rows(sql, params))
				list.add(fill(r, new CharacteristicsTemplate()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, CharacteristicsTemplate t, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_CHARACTERISTICSTEMPLATE");
		// A missing dialog is written as NULL, and the timestamp is now() rather than the object's
		// own.
		DbUtils.bind(stmt, id, t.getDialog() == null ? null : t.getDialog().getID(), t.getCode(), yn(t.isActive()), t.getType(), sysUserID, now());
		stmt.execute();
		t.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, t.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CharacteristicsTemplate t, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, t.getDialog() == null ? null : t.getDialog().getID(), t.getCode(), yn(t.isActive()), t.getType(), sysUserID, now(), t.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written only after the update has found the row.
		pdDescriptionObject.storeDescriptions(t.getID(), sysUserID, t.getAllDescriptions());
	}

	/** The lines, the partner links and the descriptions go with the group. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The child rows are deleted first so that the group row can be removed after them.
		execute("delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTICSTEMPLATE_ID = ?", id);
		execute("delete from PARTNERFLEXFIELDGROUP where CHARACTERISTICSTEMPLATE_ID = ?", id);
		execute("delete from CHARACTERISTICSTEMPLATE_DESC where CHARACTERISTICSTEMPLATE_ID = ?", id);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CharacteristicsTemplate t) throws Exception
	{
		List<Object[]> r = rows(LOAD, t.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), t);
	}

	@Override
	public ArrayList<CharacteristicsTemplate> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without the flag every group, active or not, is returned.
		return getCollection(sc, false);
	}

	/** The groups of the criteria by code; onlyActive keeps the active ones. */
	@Override
	public ArrayList<CharacteristicsTemplate> getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		List<Object[]> found = new ArrayList<Object[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets both filters be appended with " and "; with onlyActive and
			// criteria "CT.CODE = ?" this gives "where 0 = 0 and CT.ACTIVE = 'Y' and CT.CODE = ?".
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where 0 = 0" + (onlyActive ? " and CT.ACTIVE = 'Y'" : "") + (hasWhere ? " and " + where : "")
					+ " order by CT.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				found.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6), rs.getObject(7) });
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<CharacteristicsTemplate> list = new ArrayList<CharacteristicsTemplate>();
		try
		{
			for (Object[] r : found)
				list.add(fill(r, new CharacteristicsTemplate()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "dialog":
				return "CT.DIALOG_ID";
			case "code":
				return "CT.CODE";
			case "active":
				return "CT.ACTIVE";
			case "type":
				return "CT.TYPE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active) throws ServerArchipelException
	{
		// Passed through unchanged to the line persistence delegate.
		return pdCharacteristicsTemplateLine.getAllCharacteristicTemplatesLinesActive(partnerID, active);
	}

	@Override
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active, boolean isLookUp) throws ServerArchipelException
	{
		return pdCharacteristicsTemplateLine.getAllCharacteristicTemplatesLinesActive(partnerID, active, isLookUp);
	}

	/** Removes the link of a flex field group to a partner. */
	@Override
	public void deleteFlexFieldGroup(long partnerLinkFlexFieldGroupID) throws ServerArchipelException
	{
		// Deletes by the ID of the link row, not by group or partner ID.
		execute("delete from PARTNERFLEXFIELDGROUP where PARTNERFLEXFIELDGROUP_ID = ?", partnerLinkFlexFieldGroupID);
	}

	/** The group of the dialog with the code; null when there is none. */
	@Override
	public CharacteristicsTemplate getCharacteristicsTemplateForCodeAndDialog(String code, long dialogID) throws ServerArchipelException
	{
		// If several groups match, the first row returned is used.
		List<CharacteristicsTemplate> l = select(SELECT + "where CT.CODE = ? and CT.DIALOG_ID = ?", code, dialogID);
		return l.isEmpty() ? null : l.get(0);
	}
}
