/*
 * Stores links between a primary and its secondary contracts in CONTRACTPRIMARYTOSECLINK and
 * answers lookups across them. Only the insert and delete statements are set up: STORE, LOAD and
 * the lock query are empty, and getCollection, loadInfo and store do no work. The link's own ID
 * doubles as the secondary contract ID, so REMOVE by ID deletes the link of that secondary. The
 * remaining methods run their own queries to test for secondaries, list their IDs, load the
 * primary contract, and compare end dates through a join with CONTRACT.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrimaryToSecLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractPrimaryToSecLink extends PersistenceDelegate<ContractPrimaryToSecLink> implements IPDContractPrimaryToSecLink
{
	private static final String sqlSelectAll = " select CL.SECONDARYCONTRACT_ID  from CONTRACTPRIMARYTOSECLINK CL  where CL.PRIMARYCONTRACT_ID = ?";

	public PDContractPrimaryToSecLink()
	{
		// sqlInsert is declared further down, but static fields are initialised before any
		// constructor runs, so the value is already set here.
		CREATE = sqlInsert;
		STORE=("");
		REMOVE = "delete from CONTRACTPRIMARYTOSECLINK CL where CL.SECONDARYCONTRACT_ID = ?";
		LOAD=("");
		LOCK_AND_GET_UPD_INFO=("");
	}

	@Override
	public ArrayList<ContractPrimaryToSecLink> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return null;
	}

	@Override
	public void loadInfo(PreparedStatement st, ContractPrimaryToSecLink contractPrimaryToSecLink) throws Exception
	{
	}

	@Override
	public void loadDetails(ContractPrimaryToSecLink contractAttribute) throws ServerArchipelException
	{
		return;
	}

	@Override
	public long create(PreparedStatement stmt, ContractPrimaryToSecLink contractPrimaryToSecLink, long sysUserID) throws Exception
	{
		int index=1;
		// No ID is generated here; the caller's ID is written as SECONDARYCONTRACT_ID and returned
		// unchanged.
		stmt.setLong(index++, contractPrimaryToSecLink.getID());
		stmt.setLong(index++, contractPrimaryToSecLink.getPrimaryContractID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return contractPrimaryToSecLink.getID();
	}

	@Override
	public void store(PreparedStatement st, ContractPrimaryToSecLink contractPrimaryToSecLink, long sysUserID) throws Exception
	{
	}

	private static final String sqlInsert = new StringBuilder(" insert into CONTRACTPRIMARYTOSECLINK  (SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
												.append(getParams(4))
												.append(" )")
												.toString();

	/**
	 * Because MAX is an aggregate, this query returns one row even when no secondary matches, and
	 * in that case the value is NULL.
	 */
	private static final String sqlRelatedSecondaryEndDate =   "select max(C.ENDDATE)" +
														                    "   from   CONTRACT C, CONTRACTPRIMARYTOSECLINK L" +
														                    "   where C.CONTRACT_ID=L.SECONDARYCONTRACT_ID" +
														                    "  and C.CATEGORY = ?" +
														                    " and L.PRIMARYCONTRACT_ID=?" +
														                    "  and C.ENDDATE >= ?";

	/**
	 * Can match more than one link row, and getRelatedEndDate reads only the first.
	 */
	private static final String sqlRelatedPrimaryEndDate = 	"select C.ENDDATE" +
			                                                "   from   CONTRACT C, CONTRACTPRIMARYTOSECLINK L" +
			                                                "   where C.CONTRACT_ID=L.PRIMARYCONTRACT_ID" +
			                                                "  and C.CATEGORY = ?" +
			                                                " and L.SECONDARYCONTRACT_ID=?" +
			                                                "  and C.ENDDATE < ?";
	
	public boolean hasSecondary (long id) throws ServerArchipelException
	{
		// An ID of -1 is treated as having no secondaries and skips the query.
		if (id==-1) return false;
		
		// Get connection
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select SECONDARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where PRIMARYCONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			// True as soon as one link row exists; the remaining rows are never read.
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		// Reached only after handle returns from a caught exception.
		return false;
	}
	
	
	/**
	 * Depending on the category, returns the latest end date of the linked secondary contracts
	 * ending on or after the given date, or the end date of the linked primary contract ending before it.
	 */
	@Override
	public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException
	{	
		long retEndDate = 0;
		// Categories other than 1 and 3 also use the secondary query. The category is bound to
		// C.CATEGORY in both queries.
		String sqlquery = sqlRelatedSecondaryEndDate;
		if(queryForCategory == 1)
		{
			sqlquery = sqlRelatedSecondaryEndDate;
		}
		else if(queryForCategory == 3)
		{
			sqlquery = sqlRelatedPrimaryEndDate;
		}
		

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement(sqlquery);
			int index = 1;
			stmt.setInt(index++, queryForCategory);
			stmt.setLong(index++, valContractID);
			stmt.setDate(index++, ABSUtil.fromLongToDate(valDate));

			rs = stmt.executeQuery();
			// When the primary query finds no row, the result stays 0.
			if(rs.next())
			{
				retEndDate = ABSUtil.fromDateToLong(rs.getDate(1));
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
		return retEndDate;
		
	}
	
	@Override
	public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Contract primaryContract = null;

		try
		{
			final String sqlStatement = "select CPTSL.PRIMARYCONTRACT_ID\n" +
										"  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
										"where CPTSL.SECONDARYCONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, secondaryId);

			rs = stmt.executeQuery();
			// Only the first link's primary is used, and genericLoad then fills that contract from
			// the database.
			if (rs.next())
			{
				long primaryContractId = rs.getLong(1);
				primaryContract = new Contract(primaryContractId);
				genericLoad(primaryContract);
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

		return primaryContract;
	}

	@Override
	public ArrayList<Long> getAllSecondaryContracts(long primaryContractID) throws ServerArchipelException
	{
		// Get connection
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> al = null;

		try
		{
			String sqlStatement = " select CL.SECONDARYCONTRACT_ID " +
                            		" from CONTRACTPRIMARYTOSECLINK CL " +
                            		" where CL.PRIMARYCONTRACT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, primaryContractID);
			rs = stmt.executeQuery();

			// get the data
			// the capacity of the initial storage must be enough
			// to decrease the necessity for array's increasing
			al = new ArrayList<Long>(rs.getFetchSize());

			while (rs.next())
			{
				long secContractID = rs.getLong(1);

				al.add(Long.valueOf(secContractID));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs,stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		// The result is null if the failure came before the list was created.
		return al;
	}
}
