/*
 * Maps StockType objects to the STOCKTYPE table. The constructor fills the inherited CREATE, LOAD,
 * STORE and REMOVE SQL, and create, loadInfo and store receive already prepared statements and
 * bind parameters in the column order of that text. Per-language descriptions live in a separate
 * table handled by the injected helper: each write path updates them after the main row, and each
 * read path loads them for every object. The active flag is kept as a Y/N string.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDStockType extends PersistenceDelegate<StockType> implements IPDStockType
{
	/**
	 * Reads and writes the per-language descriptions of a stock type, keyed by its ID; initialize
	 * binds it to the STOCKTYPE_DESC table.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	@Autowired
	public PDStockType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;

		// The six placeholders match the six listed columns, and create binds them in exactly this
		// order with the ID first.
		CREATE = 
			"insert into STOCKTYPE " +
			"(stocktype_id, code, " + // 2 
			" factorydescription "+ // 1
			", active "+ // 1
			", systemuser_id, timestamp) " + // 2
			"values (" + getParams(6) + ")";
		
		LOAD = "select stocktype_id, code, " + // value objects:2
								"    factorydescription "+ // value objects:1
								", active "+ // value objects:1
								", systemuser_id, timestamp " + // value objects:2
								" from STOCKTYPE where stocktype_id = ? ";
		
		// The ID is the last placeholder, so store binds it after the five updated columns.
		STORE = "update STOCKTYPE set code = ?, "+ // 2
								" factorydescription = ?"+ // 1
								", active = ?, "+ // 1
								" systemuser_id = ?, timestamp = ? "+  // 2
								"  where stocktype_id = ? ";
		
		REMOVE = "delete from STOCKTYPE where stocktype_id = ? ";
	}

	/**
	 * Runs after injection, so the description helper knows its table before any method of this
	 * repository uses it.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("STOCKTYPE_DESC");
	}
	
	@Override
	public void store(PreparedStatement stmt, StockType obj, long sysUserID) throws Exception
	{
		StockType stockType = obj;
		// The five SET values are bound first and the key last; with sysUserID 7, columns 1 to 6
		// get code, description, Y or N, 7, the current time and the ID.
		int col = 1;
		stmt.setString(col++, stockType.getCode());
		stmt.setString(col++, stockType.getFactoryDescription());
		stmt.setString(col++, (stockType.isActive()) ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID()); // ID in the WHERE clause
		int rows = stmt.executeUpdate();
		// Zero updated rows means there is no record with this ID. It is reported as
		// NO_DATA_FOUND, so descriptions are never written for a missing row.
		if (rows == 0)
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		
		pdDescriptionObject.storeDescriptions(stockType.getID(), sysUserID,  stockType.getAllDescriptions());
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList  al = null;
		try
		{
			String sqlStatement = "SELECT stocktype_id, code, factorydescription, active, systemuser_id, timestamp "
								+ "  FROM STOCKTYPE ";
			
			// A null WHERE fragment means no filter: every stock type is returned and no variables
			// are bound.
			String sqlWhere = getSQLWhere(sc);
		
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);

			stmt = conn.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size serves only as the starting capacity, and the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());

			// Loop through the result set and build the return collection.
			while (rs.next())
			{
				int col = 1;
				long id = rs.getLong(col++);
				StockType stockType = new StockType(id);
				stockType.setCode(rs.getString(col++));
				stockType.setFactoryDescription(rs.getString(col++));

				// Only the string Y reads as active, and any other value gives false.
				stockType.setActive(rs.getString(col++).equals("Y"));
				stockType.setSystemUserID(rs.getLong(col++));
				stockType.setTimestamp(rs.getTimestamp(col++));

				// Descriptions are fetched with one extra lookup per row read.
				stockType.setAllDescriptions(pdDescriptionObject.loadDescriptions(stockType.getID()));
				
				al.add(stockType);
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
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockType obj) throws Exception
	{
		StockType stockType = obj;

		int col = 1;
		// After binding the ID, col is 2, so the reads below start at column 2 (code) and skip the
		// ID the object already holds.
		stmt.setLong(col++,  stockType.getID());

		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			stockType.setCode(rs.getString(col++));
			stockType.setFactoryDescription(rs.getString(col++));
	
			stockType.setActive(rs.getString(col++).equals("Y"));
			stockType.setSystemUserID(rs.getLong(col++));
			stockType.setTimestamp(rs.getTimestamp(col++));
			stockType.setAllDescriptions(pdDescriptionObject.loadDescriptions(stockType.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, StockType obj, long sysUserID) throws Exception
	{
		StockType stockType = obj;

		long id = 0;

		// Get the next ID from the sequence and assign it to target item.
		id = getTableNextID(Transaction.getConnection(), "STOCKTYPE");
		
		int col = 1;
		stmt.setLong(col++, id); //PKEY
		obj.setID(id);
		stmt.setString(col++, stockType.getCode());
		stmt.setString(col++, stockType.getFactoryDescription());

		stmt.setString(col++, (stockType.isActive()) ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		pdDescriptionObject.storeDescriptions(id, sysUserID, stockType.getAllDescriptions());
		
		return (id);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps a property name to its qualified column. Matching is exact and case-sensitive, and
		// any other name throws IllegalArgumentException.
		if (property.equals("code"))
			return "StockType.CODE";
		if (property.equals("factorydescription"))
			return "StockType.FACTORYDESCRIPTION";

		throw new IllegalArgumentException("Wrong property : " +  property);
	}
}
