/*
 * Maps the predefined values of a combo flex field to CHARACTERISTICPREDEFVALUE rows. SELECT, fill
 * and ofCharacteristic are package visible, so PDCharacteristic can load a flex field's values in
 * sequence order without going through this bean. Writes bind their parameters in CREATE or STORE
 * column order, and new IDs come from a sequence. getCollection reads through JDBC and copies each
 * row into an array, so the same fill serves both kinds of read.
 */
package obvatia.dal.garment;

import static obvatia.dal.SqlRows.firstLong;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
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
 * Persistence delegate for the predefined values of a flex field (table CHARACTERISTICPREDEFVALUE):
 * the values a combo flex field offers, in their sequence, one of them the default.
 */
@Repository
public class PDCharacteristicPredefValue extends PersistenceDelegate<CharacteristicPredefValue> implements IPDCharacteristicPredefValue
{
	/**
	 * 8 columns, which fill reads by index 0 to 7.
	 */
	static final String SELECT = "select CPV.CHARACTERISTICPREDEFVALUE_ID, CPV.CHARACTERISTIC_ID, CPV.STRINGVALUE, CPV.NUMBERVALUE, CPV.DEFAULTVALUE, "
			+ "CPV.SEQUENCENUMBER, CPV.SYSTEMUSER_ID, CPV.TIMESTAMP from CHARACTERISTICPREDEFVALUE CPV ";

	public PDCharacteristicPredefValue()
	{
		CREATE = "insert into CHARACTERISTICPREDEFVALUE (CHARACTERISTICPREDEFVALUE_ID, CHARACTERISTIC_ID, STRINGVALUE, NUMBERVALUE, DEFAULTVALUE, SEQUENCENUMBER, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CHARACTERISTICPREDEFVALUE set CHARACTERISTIC_ID = ?, STRINGVALUE = ?, NUMBERVALUE = ?, DEFAULTVALUE = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where CHARACTERISTICPREDEFVALUE_ID = ?";
		LOAD = SELECT + "where CPV.CHARACTERISTICPREDEFVALUE_ID = ?";
		REMOVE = "delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTICPREDEFVALUE_ID = ?";
		TABLENAME = "CHARACTERISTICPREDEFVALUE";
		TABLENAME_ID = "CHARACTERISTICPREDEFVALUE_ID";
	}

	static CharacteristicPredefValue fill(Object[] r, CharacteristicPredefValue v)
	{
		v.setID(toLong(r[0]));
		// An attached flex field with the same ID is kept, so ofCharacteristic's object survives.
		// Otherwise a new object carrying only the ID replaces it.
		if (v.getCharacteristic() == null || v.getCharacteristic().getID() != toLong(r[1]))
			v.setCharacteristic(new Characteristic(toLong(r[1])));
		v.setStringValue(toStr(r[2]));
		// NUMBERVALUE is read through toStr, so the value holds it as text.
		v.setNumberValue(toStr(r[3]));
		v.setDefaultValue(isYes(r[4]));
		v.setSequenceNumber(toInt(r[5]));
		v.setSystemUserID(toLong(r[6]));
		v.setTimestamp(toTimestamp(r[7]));
		return v;
	}

	/** The values of the flex field in their sequence. */
	static ArrayList<CharacteristicPredefValue> ofCharacteristic(Characteristic c) throws ServerArchipelException
	{
		ArrayList<CharacteristicPredefValue> list = new ArrayList<CharacteristicPredefValue>();
		for (Object[] r : rows(SELECT + "where CPV.CHARACTERISTIC_ID = ? order by CPV.SEQUENCENUMBER", c.getID()))
		{
			CharacteristicPredefValue v = new CharacteristicPredefValue();
			v.setCharacteristic(c);
			list.add(fill(r, v));
		}
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, CharacteristicPredefValue v, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal("SEQ_CHARACTERISTICPREDEFVALUE");
		// The 8 values follow the CREATE column order. The value must already have its flex field
		// set, which PDCharacteristic does before each create.
		DbUtils.bind(stmt, id, v.getCharacteristic().getID(), v.getStringValue(), v.getNumberValue(), yn(v.isDefaultValue()), v.getSequenceNumber(), sysUserID, now());
		stmt.execute();
		v.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CharacteristicPredefValue v, long sysUserID) throws Exception
	{
		// The ID comes last, for the where clause.
		DbUtils.bind(stmt, v.getCharacteristic().getID(), v.getStringValue(), v.getNumberValue(), yn(v.isDefaultValue()), v.getSequenceNumber(), sysUserID, now(),
				v.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CharacteristicPredefValue v) throws Exception
	{
		List<Object[]> r = rows(LOAD, v.getID());
		if (r.isEmpty())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		fill(r.get(0), v);
	}

	/** The values of the criteria, by flex field and sequence. */
	@Override
	public ArrayList<CharacteristicPredefValue> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<CharacteristicPredefValue> list = new ArrayList<CharacteristicPredefValue>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by CPV.CHARACTERISTIC_ID, CPV.SEQUENCENUMBER");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The row is copied into an 8-field array so the same fill can be used as for
				// rows-based reads.
				Object[] r = new Object[8];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				list.add(fill(r, new CharacteristicPredefValue()));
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
			case "characteristic":
				return "CPV.CHARACTERISTIC_ID";
			case "stringValue":
				return "CPV.STRINGVALUE";
			case "defaultValue":
				return "CPV.DEFAULTVALUE";
			default:
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The highest sequence number of the values of the flex field; 0 when it has none. */
	@Override
	public int getMaxSequenceNumberForCharacteristicID(long characteristicID) throws ServerArchipelException
	{
		// nvl turns "no values" into 0, so the next sequence number for an empty flex field is 1
		// when callers add 1.
		return (int) firstLong("select nvl(max(SEQUENCENUMBER), 0) from CHARACTERISTICPREDEFVALUE where CHARACTERISTIC_ID = ?", characteristicID);
	}
}
