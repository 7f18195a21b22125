/*
 * Keeps, for each phased-out product line of a distribution point, the phase-in line linked to it,
 * in one PHASEOUTCPL row keyed by the phase-out line's own id. create, store and loadInfo work on
 * a statement passed in, while getCollection prepares its own query from SELECT. read is shared by
 * both load paths and turns a NULL phase-in column into a missing link. existsPhaseOutCPL checks
 * for a row by that same id.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.exists;
import static obvatia.dal.SqlRows.fk;
import static obvatia.dal.SqlRows.now;

import obvatia.bl.customer.PhaseOutCPL;
import obvatia.bl.customer.ProductListPerDistributionPoint;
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
 * Persistence delegate for PHASEOUTCPL: the id is the one of the phased-out product line of the
 * distribution point, with the phase-in line that replaces it (at most one link per phase-out line).
 */
@Repository
public class PDPhaseOutCPL extends PersistenceDelegate<PhaseOutCPL> implements IPDPhaseOutCPL
{
	/**
	 * Column positions 1 to 4 are what read and getCollection rely on; the trailing space lets a
	 * where clause be appended directly.
	 */
	private static final String SELECT = "select PHASEOUTCPL_ID, PHASEINPLDP_ID, SYSTEMUSER_ID, TIMESTAMP from PHASEOUTCPL ";

	public PDPhaseOutCPL()
	{
		// The id comes last in both CREATE and STORE, so create and store bind in the same order:
		// phase-in, user, time, id.
		CREATE = "insert into PHASEOUTCPL (PHASEINPLDP_ID, SYSTEMUSER_ID, TIMESTAMP, PHASEOUTCPL_ID) values (?, ?, ?, ?)";
		STORE = "update PHASEOUTCPL set PHASEINPLDP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHASEOUTCPL_ID = ?";
		REMOVE = "delete from PHASEOUTCPL where PHASEOUTCPL_ID = ?";
		LOAD = SELECT + "where PHASEOUTCPL_ID = ?";
		// Reads the last user and timestamp while locking the row with for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PHASEOUTCPL where PHASEOUTCPL_ID = ? for update";
		TABLENAME = "PHASEOUTCPL";
		TABLENAME_ID = "PHASEOUTCPL_ID";
	}

	private static Long phaseIn(PhaseOutCPL o)
	{
		// With no phase-in line set, the column is bound as null.
		return o.getPhaseInPLDP() == null ? null : fk(o.getPhaseInPLDP().getID());
	}

	/** The row takes the id of the phased-out product line the caller set. */
	@Override
	public long create(PreparedStatement stmt, PhaseOutCPL o, long sysUserID) throws Exception
	{
		// No next id is drawn; the caller's id is the key of the row.
		DbUtils.bind(stmt, phaseIn(o), sysUserID, now(), o.getID());
		stmt.executeUpdate();
		return o.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PhaseOutCPL o, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, phaseIn(o), sysUserID, now(), o.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void read(ResultSet rs, PhaseOutCPL o) throws SQLException
	{
		// getLong returns 0 for NULL, so wasNull is what tells a missing link apart; a linked line
		// is rebuilt holding only its id.
		long phaseInID = rs.getLong(2);
		o.setPhaseInPLDP(rs.wasNull() ? null : new ProductListPerDistributionPoint(phaseInID));
		o.setSystemUserID(rs.getLong(3));
		o.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhaseOutCPL o) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The id is already on the object, so read starts at column 2.
			stmt.setLong(1, o.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, o);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<PhaseOutCPL> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<PhaseOutCPL> list = new ArrayList<PhaseOutCPL>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = sc == null ? null : getSQLWhere(sc);
			// SELECT ends with a space, so "where" follows it directly; rows come ordered by id.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PHASEOUTCPL_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// read does not set the id, so it is taken from column 1 here.
				PhaseOutCPL o = new PhaseOutCPL(rs.getLong(1));
				read(rs, o);
				list.add(o);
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
		// Only phaseInPLDP can be filtered on, with an exact, case-sensitive match; even "id"
		// throws.
		if ("phaseInPLDP".equals(property))
			return "PHASEINPLDP_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** Whether the product line of the distribution point is already linked to a phase-in line. */
	@Override
	public boolean existsPhaseOutCPL(long sourcePLDPID) throws ServerArchipelException
	{
		// The key of a row is the phase-out line's id, so that id is compared with PHASEOUTCPL_ID.
		return exists("select 1 from PHASEOUTCPL where PHASEOUTCPL_ID = ?", sourcePLDPID);
	}
}
