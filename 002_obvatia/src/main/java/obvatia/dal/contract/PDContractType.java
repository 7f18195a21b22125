/*
 * Reads and writes CONTRACTTYPE rows: the code and description of a contract type, plus who last
 * changed them and when. The constructor sets the base class's statements. create draws a new id
 * from getTableNextID before inserting, store and loadInfo address the row by the object's id, and
 * read fills the fields from column 2 because column 1 is the id.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CONTRACTTYPE: the types a contract is given (code and description).
 */
@Repository
public class PDContractType extends PersistenceDelegate<ContractType> implements IPDContractType
{
	private static final String SELECT = "select CONTRACTTYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTTYPE ";

	public PDContractType()
	{
		// The id is the last of the 5 placeholders, matching the bind order in create and store.
		CREATE = "insert into CONTRACTTYPE (CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, CONTRACTTYPE_ID) values (" + getParams(5) + ")";
		STORE = "update CONTRACTTYPE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTTYPE_ID = ? ";
		LOAD = SELECT + "where CONTRACTTYPE_ID = ? ";
		REMOVE = "delete from CONTRACTTYPE where CONTRACTTYPE_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, ContractType type, long sysUserID) throws Exception
	{
		// The id is drawn before the insert and set on the object only after execute returns, so
		// an insert that throws leaves the object without it.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTTYPE");
		DbUtils.bind(stmt, type.getCode(), type.getDescription(), sysUserID, new Timestamp(System.currentTimeMillis()), id);
		stmt.execute();
		type.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractType type, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, type.getCode(), type.getDescription(), sysUserID, new Timestamp(System.currentTimeMillis()), type.getID());
		// An update that finds no row for the id is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void read(ResultSet rs, ContractType type) throws SQLException
	{
		type.setCode(rs.getString(2));
		type.setDescription(rs.getString(3));
		type.setSystemUserID(rs.getLong(4));
		type.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractType type) throws Exception
	{
		stmt.setLong(1, type.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, type);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The contract types selected by the criteria (code, description), by code; all without criteria. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Without criteria, or with criteria that have no conditions, every type is listed; the
		// list is ordered by code.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "") + " order by CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractType type = new ContractType(rs.getLong(1));
				read(rs, type);
				list.add(type);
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
		// Only "code" and "description" (exact case) map to columns and any other property gives
		// null; a null property makes the string switch throw a NullPointerException.
		switch (property)
		{
		case "code":
			return "CODE";
		case "description":
			return "DESCRIPTION";
		default:
			return null;
		}
	}
}
