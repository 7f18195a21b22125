/*
 * Maps flex field objects to CHARACTERISTIC rows, keeps their descriptions in CHARACTERISTIC_DESC
 * through a description helper, and keeps their predefined values through
 * PDCharacteristicPredefValue. values and fill convert between an object and a parameter or row
 * array in COLUMNS order, and select adds the descriptions to each row it reads. create and store
 * write the row and then the descriptions. The after-create and after-store hooks write the
 * predefined values, and the before-remove hook deletes dependent rows so that the flex field row
 * can go last. getCollection collects matching IDs first and then loads each one through LOAD.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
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
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for flex fields (table CHARACTERISTIC, descriptions in CHARACTERISTIC_DESC):
 * a field of one dialog, unique per dialog and code, with its data type (1 number, 2 text,
 * 3 date, 5 combo), length, decimals, range and default; a combo field offers its predefined
 * values (PDCharacteristicPredefValue), which are stored with it. Flex fields are grouped in flex
 * field groups (CHARACTERISTICSTEMPLATE) that are linked to partners.
 */
@Repository
public class PDCharacteristic extends PersistenceDelegate<Characteristic> implements IPDCharacteristic
{
	/**
	 * 16 columns, the user and timestamp included; values builds its array in exactly this order.
	 */
	private static final String COLUMNS = "DIALOG_ID, CODE, ACTIVE, MANDATORY, KEEPVALUE, DATATYPE, LENGTH, DECIMALS, MINVALUE, MAXVALUE, DEFNUMBERVALUE, "
			+ "DEFDATEVALUE, DEFSTRINGVALUE, TOOLTIP, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Each row is the ID followed by the 16 columns, 17 fields that fill reads by index.
	 */
	private static final String SELECT = "select C.CHARACTERISTIC_ID, C." + COLUMNS.replace(", ", ", C.") + " from CHARACTERISTIC C ";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	private IPDCharacteristicPredefValue pdCharacteristicPredefValue;

	@Autowired
	public PDCharacteristic(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// 17 placeholders: the sequence ID and the 16 values.
		CREATE = "insert into CHARACTERISTIC (CHARACTERISTIC_ID, " + COLUMNS + ") values (" + getParams(17) + ")";
		// The ID in the where clause is the 18th parameter, after the 16 values.
		STORE = "update CHARACTERISTIC set " + COLUMNS.replace(", ", " = ?, ") + " = ? where CHARACTERISTIC_ID = ?";
		LOAD = SELECT + "where C.CHARACTERISTIC_ID = ?";
		REMOVE = "delete from CHARACTERISTIC where CHARACTERISTIC_ID = ?";
		TABLENAME = "CHARACTERISTIC";
		TABLENAME_ID = "CHARACTERISTIC_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Tells the shared helper which description table to use; it runs after construction and
		// before any description is read or written.
		pdDescriptionObject.initialize("CHARACTERISTIC_DESC");
	}

	private static Object[] values(Characteristic c, long sysUserID)
	{
		// A missing dialog is written as NULL, the booleans as Y/N through yn, and the timestamp
		// as now() rather than the object's own.
		return new Object[] { c.getDialog() == null ? null : c.getDialog().getID(), c.getCode(), yn(c.isActive()), yn(c.isMandatory()), yn(c.isKeepValue()),
				c.getDatatype(), c.getLength(), c.getDecimals(), c.getMinValue(), c.getMaxValue(), c.getDefNumberValue(), yn(c.isDefDateValue()),
				c.getDefStringValue(), c.getTooltip(), sysUserID, now() };
	}

	/**
	 * Minimum and maximum stay null when the column is NULL. Their index is advanced on its own
	 * line because r[i] is read twice.
	 */
	private static Characteristic fill(Object[] r, Characteristic c)
	{
		int i = 0;
		c.setID(toLong(r[i++]));
		c.setDialog(r[i] == null ? null : new Dialogs(toLong(r[i])));
		i++;
		c.setCode(toStr(r[i++]));
		c.setActive(isYes(r[i++]));
		c.setMandatory(isYes(r[i++]));
		c.setKeepValue(isYes(r[i++]));
		c.setDatatype(toInt(r[i++]));
		c.setLength(toInt(r[i++]));
		c.setDecimals(toInt(r[i++]));
		c.setMinValue(r[i] == null ? null : Double.valueOf(toDouble(r[i])));
		i++;
		c.setMaxValue(r[i] == null ? null : Double.valueOf(toDouble(r[i])));
		i++;
		c.setDefNumberValue(toDouble(r[i++]));
		c.setDefDateValue(isYes(r[i++]));
		c.setDefStringValue(toStr(r[i++]));
		c.setTooltip(toStr(r[i++]));
		c.setSystemUserID(toLong(r[i++]));
		c.setTimestamp(toTimestamp(r[i++]));
		return c;
	}

	/** The flex fields of the query (SELECT columns) with their descriptions. */
	private ArrayList<Characteristic> select(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Characteristic> list = new ArrayList<Characteristic>();
		try
		{
			for (Object[] r : rows(sql, params))
			{
				Characteristic c = fill(r, new Characteristic());
				// Each flex field read costs one more query, for its descriptions.
				c.setAllDescriptions(pdDescriptionObject.loadDescriptions(c.getID()));
				list.add(c);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, Characteristic c, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_CHARACTERISTIC");
		Object[] v = values(c, sysUserID);
		// p is the ID followed by the 16 values, matching the CREATE column order.
		Object[] p = new Object[v.length + 1];
		p[0] = id;
		System.arraycopy(v, 0, p, 1, v.length);
		DbUtils.bind(stmt, p);
		stmt.execute();
		c.setID(id);
		// Descriptions are stored only after the row exists, under the new ID.
		pdDescriptionObject.storeDescriptions(id, sysUserID, c.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Characteristic c, long sysUserID) throws Exception
	{
		Object[] v = values(c, sysUserID);
		// The 16 values are followed by the ID as the last parameter, for the where clause.
		Object[] p = new Object[v.length + 1];
		System.arraycopy(v, 0, p, 0, v.length);
		p[v.length] = c.getID();
		DbUtils.bind(stmt, p);
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written only once the update has found the row.
		pdDescriptionObject.storeDescriptions(c.getID(), sysUserID, c.getAllDescriptions());
	}

	/** The predefined values of a new flex field are created with it. */
	@Override
	protected void actionsAfterCreatePO(Characteristic c) throws ServerArchipelException
	{
		// On create every value is inserted whatever its flag says, and the flag is then cleared
		// to ' '.
		for (CharacteristicPredefValue v : c.getCharacteristicsPredefValues())
		{
			v.setCharacteristic(c);
			pdCharacteristicPredefValue.create(v);
			v.setDbFlag(' ');
		}
	}

	/** The predefined values marked I, U or D are created, stored or removed with the flex field. */
	@Override
	protected void actionsAfterStorePO(Characteristic c) throws ServerArchipelException
	{
		if (c.getCharacteristicsPredefValues() == null)
			return;
		for (CharacteristicPredefValue v : c.getCharacteristicsPredefValues())
		{
			v.setCharacteristic(c);
			// A value flagged U with no ID yet (0 or less) is inserted; one flagged D with no ID
			// has no row and is skipped. For example, U with ID 0 is created, U with ID 12 is
			// stored, and D with ID 0 is left alone; all of them end with flag ' '.
			if (v.getDbFlag() == 'I' || (v.getDbFlag() == 'U' && v.getID() <= 0))
				pdCharacteristicPredefValue.create(v);
			else if (v.getDbFlag() == 'U')
				pdCharacteristicPredefValue.store(v);
			else if (v.getDbFlag() == 'D' && v.getID() > 0)
				pdCharacteristicPredefValue.remove(v.getID());
			// The flag is cleared even for removed values, which stay in the object's list.
			v.setDbFlag(' ');
		}
	}

	/** Values, group lines, descriptions and the values entered for the flex field go with it. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The dependent rows are deleted here, before the CHARACTERISTIC row itself is removed.
		execute("delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ?", id);
		execute("delete from CHARACTERISTICSTEMPLATELINE where CHARACTERISTIC_ID = ?", id);
		execute("delete from CHARACTERISTIC_DESC where CHARACTERISTIC_ID = ?", id);
		execute("delete from DIALOGFLEXFIELDS where CHARACTERISTIC_ID = ?", id);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Characteristic c) throws Exception
	{
		// The first row of LOAD fills the object; no row raises NO_DATA_FOUND.
		List<Object[]> r = rows(LOAD, c.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), c);
		c.setAllDescriptions(pdDescriptionObject.loadDescriptions(c.getID()));
	}

	@Override
	public void loadDetails(Characteristic c) throws ServerArchipelException
	{
		loadCharacteristicDetails(c, true);
	}

	/**
	 * Loads the predefined values of the flex field (the combo details; its mandatory switch
	 * comes with the flex field itself); with details the descriptions are read again as well.
	 */
	@Override
	public void loadCharacteristicDetails(PersistentObject po, boolean details) throws ServerArchipelException
	{
		Characteristic c = (Characteristic) po;
		// The values come ordered by sequence number, each with c as its flex field.
		c.setCharacteristicsPredefValues(PDCharacteristicPredefValue.ofCharacteristic(c));
		// The list methods pass false because select has already loaded the descriptions.
		if (details)
		{
			try
			{
				c.setAllDescriptions(pdDescriptionObject.loadDescriptions(c.getID()));
			}
			catch (SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public ArrayList<Characteristic> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		List<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only IDs are read here, ordered by code. Each ID is then loaded through select after
			// this statement is closed, which costs two queries per flex field.
			stmt = Transaction.getConnection().prepareStatement("select C.CHARACTERISTIC_ID from CHARACTERISTIC C " + (hasWhere ? "where " + where : "") + " order by C.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<Characteristic> list = new ArrayList<Characteristic>();
		for (Long id : ids)
			list.addAll(select(LOAD, id));
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "dialog":
				return "C.DIALOG_ID";
			case "code":
				return "C.CODE";
			case "active":
				return "C.ACTIVE";
			case "mandatory":
				return "C.MANDATORY";
			case "datatype":
				return "C.DATATYPE";
			case "characteristicsTemplate":
				// A flex field matches by the lowest group ID among its lines; a field in groups 4
				// and 7 matches a filter on 4 but not on 7.
				return "(select min(CTL.CHARACTERISTICSTEMPLATE_ID) from CHARACTERISTICSTEMPLATELINE CTL where CTL.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID)";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The active flex fields of the dialog with the code (the treatment scan dialog), each with its
	 * predefined values; sortOptions sorts the values alphabetically, else they keep their sequence.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(String code, Boolean sortOptions) throws ServerArchipelException
	{
		// Only active fields of the dialog with that dialog code are returned.
		ArrayList<Characteristic> list = select(SELECT + "join DIALOGS D on D.DIALOG_ID = C.DIALOG_ID where D.CODE = ? and C.ACTIVE = 'Y' order by C.CODE", code);
		for (Characteristic c : list)
		{
			loadCharacteristicDetails(c, false);
			// A null sortOptions counts as false, and values with a null string sort as "", so
			// they come first.
			if (Boolean.TRUE.equals(sortOptions))
				c.getCharacteristicsPredefValues().sort(Comparator.comparing(v -> v.getStringValue() == null ? "" : v.getStringValue()));
		}
		return list;
	}

	/** All flex fields (active or not) with their predefined values, by code, for the treatment scan maintenance. */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllCharacteristicsForMaintainTreatmentScans() throws ServerArchipelException
	{
		ArrayList<Characteristic> list = select(SELECT + "order by C.CODE");
		for (Characteristic c : list)
			loadCharacteristicDetails(c, false);
		return list;
	}

	/** The lines (flex fields) of the active groups of the criteria, which can be linked to a partner. */
	@Override
	public ArrayList<CharacteristicsTemplateLine> getAllFlexFields(SelectionCriteria selection) throws ServerArchipelException
	{
		ArrayList<CharacteristicsTemplateLine> lines = new ArrayList<CharacteristicsTemplateLine>();
		for (Characteristic c : getCollection(selection))
		{
			// Inactive fields are skipped. An active field gives one line per active group that
			// contains it, so a field in two groups gives two lines, ordered by group code.
			if (!c.isActive())
				continue;
			for (Object[] r : rows("select CTL.CHARACTERISTICSTEMPLATE_ID, CTL.SEQUENCENUMBER from CHARACTERISTICSTEMPLATELINE CTL join CHARACTERISTICSTEMPLATE CT "
					+ "on CT.CHARACTERISTICSTEMPLATE_ID = CTL.CHARACTERISTICSTEMPLATE_ID where CTL.CHARACTERISTIC_ID = ? and CT.ACTIVE = 'Y' order by CT.CODE", c.getID()))
			{
				CharacteristicsTemplateLine l = new CharacteristicsTemplateLine(c.getID());
				l.setCharacteristicsTemplate(new CharacteristicsTemplate(toLong(r[0])));
				// The sequence number is narrowed to a short.
				l.setSequenceNumber((short) toInt(r[1]));
				lines.add(l);
			}
		}
		return lines;
	}

	/** The active flex fields of the active groups linked to the customer, with their predefined values. */
	@Override
	public ArrayList<Characteristic> getAllFlexFieldsForDialog(long customerID) throws ServerArchipelException
	{
		// The IN subquery returns each field once, even when it is in several of the partner's
		// groups.
		ArrayList<Characteristic> list = select(SELECT + "where C.ACTIVE = 'Y' and C.CHARACTERISTIC_ID in (select CTL.CHARACTERISTIC_ID from CHARACTERISTICSTEMPLATELINE CTL, "
				+ "CHARACTERISTICSTEMPLATE CT, PARTNERFLEXFIELDGROUP PFG where CT.CHARACTERISTICSTEMPLATE_ID = CTL.CHARACTERISTICSTEMPLATE_ID and CT.ACTIVE = 'Y' "
				+ "and PFG.CHARACTERISTICSTEMPLATE_ID = CT.CHARACTERISTICSTEMPLATE_ID and PFG.PARTNER_ID = ?) order by C.CODE", customerID);
		for (Characteristic c : list)
			loadCharacteristicDetails(c, false);
		return list;
	}

	/** The flex fields of the group in the sequence of its lines. */
	@Override
	public ArrayList<Characteristic> selectAllCharacteristicsFromCharacteristicTemplate(long flexFieldTemplateID) throws ServerArchipelException
	{
		// Only descriptions are loaded here, not predefined values; the join gives one result per
		// line of the group.
		return select(SELECT + "join CHARACTERISTICSTEMPLATELINE CTL on CTL.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID where CTL.CHARACTERISTICSTEMPLATE_ID = ? "
				+ "order by CTL.SEQUENCENUMBER", flexFieldTemplateID);
	}
}
