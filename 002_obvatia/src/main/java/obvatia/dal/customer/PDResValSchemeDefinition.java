/*
 * Maps residual value scheme definitions to and from rows of RESVALSCHEMEDEFINITION as a
 * PDPOChild, which gets its insert, update and delete statements from the constructor and calls
 * create and store with a prepared statement and the parent scheme ID. Both writes bind through
 * bindValues in the column order that the insert and the update share, with the key last, so one
 * binder serves both. Reads go through read, which fills a definition from a row in SELECT's
 * column order. load uses that for one ID, and loadAll uses it for every definition of a scheme.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Child delegate of the definitions of a residual value scheme (table RESVALSCHEMEDEFINITION, the
 * owner is RESIDUALVALUESCHEME): per range of weeks or washes (STARTRANGE..ENDRANGE, an end of 0
 * is open) a fixed percentage (type 2) or one going linearly from the start to the end percentage.
 */
@Repository
public class PDResValSchemeDefinition extends PDPOChild<ResValSchemeDefinition> implements IPDResValSchemeDefinition
{
	/**
	 * The column order here fixes the indexes that read uses: 0 is the key, 1 the scheme and 9 the
	 * timestamp.
	 */
	private static final String SELECT = "select RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, STARTPERCENTAGE, "
			+ "ENDPERCENTAGE, FIXEDPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEDEFINITION ";

	public PDResValSchemeDefinition()
	{
		// The insert and the update both put the key as the tenth and last parameter, which is
		// what lets bindValues serve either statement.
		super("insert into RESVALSCHEMEDEFINITION (RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, STARTRANGE, ENDRANGE, STARTPERCENTAGE, ENDPERCENTAGE, "
				+ "FIXEDPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP, RESVALSCHEMEDEFINITION_ID) values (" + getParams(10) + ")",
				"update RESVALSCHEMEDEFINITION set RESIDUALVALUESCHEME_ID = ?, DEFINITIONTYPE = ?, STARTRANGE = ?, ENDRANGE = ?, STARTPERCENTAGE = ?, "
						+ "ENDPERCENTAGE = ?, FIXEDPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEDEFINITION_ID = ?",
				"delete from RESVALSCHEMEDEFINITION where RESVALSCHEMEDEFINITION_ID = ?");
		// These are set after super, and REMOVE_ALL deletes by scheme rather than by definition
		// key.
		LOAD = SELECT + "where RESVALSCHEMEDEFINITION_ID = ?";
		REMOVE_ALL = "delete from RESVALSCHEMEDEFINITION where RESIDUALVALUESCHEME_ID = ?";
	}

	/** Binds scheme .. timestamp, then the key. */
	private static void bindValues(PreparedStatement stmt, long schemeID, ResValSchemeDefinition d, long sysUserID, long id) throws SQLException
	{
		// The timestamp is bound from now() and not from d, so each write stamps the time of the
		// bind.
		DbUtils.bind(stmt, schemeID, d.getDefinitionType(), d.getRangeStart(), d.getRangeEnd(), d.getStartPercentage(), d.getEndPercentage(),
				d.getFixedPercentage(), sysUserID, now(), id);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ResValSchemeDefinition d, long sysUserID) throws Exception
	{
		// The key is fetched on the transaction's connection before the insert, then written back
		// onto d, and d is pointed at a scheme object that holds only the parent ID.
		long id = getTableNextID(Transaction.getConnection(), "RESVALSCHEMEDEFINITION");
		bindValues(stmt, parentID, d, sysUserID, id);
		stmt.executeUpdate();
		d.setID(id);
		d.setResidualValueScheme(new ResidualValueScheme(parentID));
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ResValSchemeDefinition d, long sysUserID) throws Exception
	{
		bindValues(stmt, parentID, d, sysUserID, d.getID());
		// Zero updated rows means no row has d's key, and that is raised as an SQLException
		// carrying NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Fills the definition from a row selected with SELECT. */
	private static ResValSchemeDefinition read(Object[] row, ResValSchemeDefinition d)
	{
		d.setResidualValueScheme(new ResidualValueScheme(toLong(row[1])));
		d.setDefinitionType(toInt(row[2]));
		d.setRangeStart(toInt(row[3]));
		d.setRangeEnd(toInt(row[4]));
		d.setStartPercentage(toDouble(row[5]));
		d.setEndPercentage(toDouble(row[6]));
		d.setFixedPercentage(toDouble(row[7]));
		d.setSystemUserID(toLong(row[8]));
		d.setTimestamp(toTimestamp(row[9]));
		d.setDbFlag(' ');
		return d;
	}

	@Override
	public void load(ResValSchemeDefinition d) throws ServerArchipelException
	{
		ArrayList<Object[]> found = rows(LOAD, d.getID());
		// With no row, the error goes to ExceptionHandlerServer.handle and d is left as it was;
		// the return keeps read from indexing an empty list.
		if (found.isEmpty())
		{
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		read(found.get(0), d);
	}

	/** The definitions of the scheme, by the start of their range. */
	@Override
	public ArrayList<ResValSchemeDefinition> loadAll(long schemeID) throws ServerArchipelException
	{
		ArrayList<ResValSchemeDefinition> list = new ArrayList<ResValSchemeDefinition>();
		// The key breaks ties, so definitions with the same STARTRANGE keep one order between
		// calls.
		for (Object[] row : rows(SELECT + "where RESIDUALVALUESCHEME_ID = ? order by STARTRANGE, RESVALSCHEMEDEFINITION_ID", schemeID))
			list.add(read(row, new ResValSchemeDefinition(toLong(row[0]))));
		return list;
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		ResidualValueScheme scheme = ((ResValSchemeDefinition) po).getResidualValueScheme();
		// A definition with no scheme yields parent ID 0.
		return scheme != null ? scheme.getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		ResValSchemeDefinition d = (ResValSchemeDefinition) po;
		// For example, a range 10 to 0 gives "Residual value scheme definition 10-0".
		return d == null ? "" : "Residual value scheme definition " + d.getRangeStart() + "-" + d.getRangeEnd();
	}
}
