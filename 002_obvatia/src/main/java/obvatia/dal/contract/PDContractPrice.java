/*
 * Maps CONTRACTPRICE rows to ContractPrice objects and back through JDBC. The constructor fills
 * the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO statements. The placeholder
 * order in those statements must match the bind order in createOrStore and the column order read
 * in loadInfo and getCollection. getCollection runs the select-all query narrowed by
 * SelectionCriteria, and storeAllContractPrices sends each price to create, remove or store
 * according to its flag. getActualPrice finds the price in force on a date by sorting start dates
 * in descending order and taking the first row. Failures are passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractPrice extends PersistenceDelegate<ContractPrice> implements IPDContractPrice
{
	/**
	 * Nothing in this class assigns it, and getCollection uses it for each row whose REASONCODE_ID
	 * is not NULL, so it must be set before such a row is read.
	 */
	IPDReasonCode pdReasonCode;

	public PDContractPrice()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<ContractPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Get connection
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPrice> al = null;

		try
		{
			// The base query ends in "where 0=0", so criteria can be appended after " AND "
			// without checking whether a WHERE clause already exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a clause was appended, because the base query has no
			// placeholders of its own.
			if (sqlWhere != null)
			{
				// Bind the variables.
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// get the data
			// the capacity of the initial storage must be enough
			// to decrease the necessity for array's increasing
			al = new ArrayList<ContractPrice>(rs.getFetchSize());

			while (rs.next())
			{
				// The index follows the select-all column order, from CONTRACTPRICE_ID at 1 to
				// TIMESTAMP at 14.
				int index = 1;

				ContractPrice contractprice = new ContractPrice(rs.getLong(index++));
				contractprice.setContract(new Contract(rs.getLong(index++)));
				contractprice.setCategory(rs.getInt(index++));
				contractprice.setPriceType(rs.getInt(index++));
				long reasonCodeId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing reason code
				// apart from an ID of 0.
				if (rs.wasNull())
				{
					contractprice.setReasonCode(null);
				}
				else
				{
					// This runs one extra lookup per row to get the code and its description,
					// whereas loadInfo stores only the ID.
					contractprice.setReasonCode(pdReasonCode.getReasonCodeAndDesc(reasonCodeId));
				}
				contractprice.setStartDate(rs.getDate(index++));
				contractprice.setPrice(rs.getDouble(index++));
				contractprice.setRatificationStartDate(rs.getDate(index++));
				contractprice.setRatificationUserID(rs.getLong(index++));
				contractprice.setRatificationTimestamp(rs.getTimestamp(index++));
				contractprice.setCreationUserID(rs.getLong(index++));
				contractprice.setCreationTimestamp(rs.getTimestamp(index++));
				contractprice.setSystemUserID(rs.getLong(index++));
				contractprice.setTimestamp(rs.getTimestamp(index++));

				al.add(contractprice);
			}
		}
		catch (Exception e)
		{
			// If handle returns, the method returns al as it stands: null when the failure came
			// before the query ran, otherwise the rows read up to that point.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPrice contractPrice) throws Exception
	{
		int index = 1;
		ResultSet rs = null;

		try
		{
			// The index is reused for reading after binding, so reads start at column 2
			// (CONTRACT_ID) and skip the ID that is already known.
			stmt.setLong(index++, contractPrice.getID());
			rs = stmt.executeQuery();
			// No record found
			if (!rs.next())
			{
				// The NO_DATA_FOUND vendor code lets the exception handler recognise a missing
				// row.
				throw new SQLException("",
				                       "",
				                       ExceptionHandlerServer.NO_DATA_FOUND);
			}

			contractPrice.setContract(new Contract(rs.getLong(index++)));
			contractPrice.setCategory(rs.getInt(index++));
			contractPrice.setPriceType(rs.getInt(index++));
			long reasonCodeId = rs.getLong(index++);
			if (rs.wasNull())
			{
				contractPrice.setReasonCode(null);
			}
			else
			{
				contractPrice.setReasonCode(new ReasonCode(reasonCodeId));
			}
			contractPrice.setStartDate(rs.getDate(index++));
			contractPrice.setPrice(rs.getDouble(index++));
			contractPrice.setRatificationStartDate(rs.getDate(index++));
			contractPrice.setRatificationUserID(rs.getLong(index++));
			contractPrice.setRatificationTimestamp(rs.getTimestamp(index++));
			contractPrice.setCreationUserID(rs.getLong(index++));
			contractPrice.setCreationTimestamp(rs.getTimestamp(index++));
			contractPrice.setSystemUserID(rs.getLong(index++));
			contractPrice.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(ContractPrice contractprice) throws ServerArchipelException
	{
		return;
	}

	/**
	 * Shared binding for the 14-placeholder insert and the 12-placeholder update. On insert, ID
	 * goes to 1, contract to 2, the values continue to RATIFICATIONTIMESTAMP at 10, creation user
	 * and time go to 11 and 12, and system user and time go to 13 and 14. On update there is no
	 * leading ID and no creation pair, so system user and time fall at 10 and 11 and the WHERE ID
	 * is at 12.
	 */
	public long createOrStore(PreparedStatement stmt, ContractPrice contractPrice, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;

		if (createOperation)
		{
			try
			{
				// The new ID is written back into the object before binding, so the caller sees it
				// and the same value is returned.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICE");
			}
			catch (Exception ex)
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			contractPrice.setID(id);
			stmt.setLong(index++, contractPrice.getID());
		}
		stmt.setLong(index++, contractPrice.getContract().getID());
		stmt.setInt(index++, contractPrice.getCategory());
		stmt.setInt(index++, contractPrice.getPriceType());
		if (contractPrice.getReasonCode() == null)
		{
			stmt.setNull(index, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index, contractPrice.getReasonCode().getID());
		}
		// The index is advanced once after the branch so that the NULL case and the value case use
		// the same slot.
		index++;
		stmt.setDate(index++, contractPrice.getStartDate());
		stmt.setDouble(index++, contractPrice.getPrice());
		stmt.setDate(index++, contractPrice.getRatificationStartDate());
		stmt.setLong(index++, contractPrice.getRatificationUserID());
		stmt.setTimestamp(index++, contractPrice.getRatificationTimestamp());

		if (createOperation)
		{
			//CREATIONUSER_ID
			stmt.setLong(index++, sysUserID);
			//CREATIONTIMESTAMP
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		}

		// Both paths record the acting user and the current time as the last modification.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
		{
			stmt.setLong(index++, contractPrice.getID());
		}

		int rows = stmt.executeUpdate();
		// Zero rows on update means the row no longer exists. Inserts are not checked, and store
		// returns 0.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("",
			                       "",
			                       ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractPrice contractPrice, long sysUserID) throws Exception
	{
		return createOrStore(stmt, contractPrice, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractPrice contractPrice, long sysUserID) throws Exception
	{
		createOrStore(stmt, contractPrice, sysUserID, false);
	}

	private static String getSQLSelectAll()
	{
		StringBuilder sf = new StringBuilder();
		sf.append(" select CONTRACTPRICE_ID, CONTRACT_ID, CATEGORY, PRICETYPE, REASONCODE_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTPRICE  where 0=0");
		return sf.toString();
	}

	/**
	 * Function returns the SQL statement for selection of a current object.
	 * @return String
	 */
	private static String getSQLSelectOneRecord()
	{
		StringBuilder sf = new StringBuilder();
		sf.append(" select CONTRACTPRICE_ID, CONTRACT_ID, CATEGORY, PRICETYPE, REASONCODE_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTPRICE  where CONTRACTPRICE_ID = ? ");
		return sf.toString();
	}

	/**
	 * Function returns the SQL statement for inserting of a new record.
	 * @return String
	 */
	private static String getSQLInsert()
	{
		// The count 14 matches the column list and the binds in createOrStore.
		return new StringBuilder(" insert into CONTRACTPRICE  (CONTRACTPRICE_ID, CONTRACT_ID, CATEGORY, PRICETYPE, REASONCODE_ID, STARTDATE, PRICE, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP )  values ( ").append(getParams(14)).append(" )").toString();
	}

	/**
	 * Function returns the SQL statement for updating of a current record.
	 * @return String
	 */
	private static String getSQLUpdate()
	{
		StringBuilder sf = new StringBuilder();
		// The creation columns are left out, so an update keeps the original creator and creation
		// time.
		sf.append(" update CONTRACTPRICE  set  CONTRACT_ID = ?, CATEGORY = ?, PRICETYPE = ?, REASONCODE_ID = ?, STARTDATE = ?, PRICE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CONTRACTPRICE_ID = ? ");
		return sf.toString();
	}

	/**
	 * Function returns the SQL statement for removing of a current record.
	 * @return String
	 */
	private static String getSQLDelete()
	{
		return " delete from CONTRACTPRICE where CONTRACTPRICE_ID = ? ";
	}

	/**
	 * Function returns the SQL statement for locking and getting update information (SYSTEMUSER_ID, TIMESTAMP).
	 * @return String
	 */
	private static String getLockAndGetUpdateInfo()
	{
		// The FOR UPDATE clause row-locks the price until the transaction ends, while the last
		// modifier and time are read.
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICE where CONTRACTPRICE_ID = ? for update ";
	}

	/**
	 * Translates criteria property names into column names, and hands any other property to the
	 * superclass.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The actual column name(s) in the current table that correspond(s)
		// to this property in the target object.
		if (property.equals("startdate")) return "STARTDATE";
		else if (property.equals("contract_id")) return "CONTRACT_ID";
		else if (property.equals("category")) return "CATEGORY";
		else if (property.equals("pricetype")) return "PRICETYPE";
		else
			return super.getDBColumnByProperty(property);
	}

	@Override
	public void storeAllContractPrices(long parentID, ArrayList<ContractPrice> allPrices) throws ServerArchipelException
	{
		for (ContractPrice price: allPrices)
		{
			// Flag 'I' inserts and 'D' deletes by ID, and any other flag, including unchanged
			// rows, goes through store.
			if (price.getDbFlag() == 'I') create(price);
			else if (price.getDbFlag() == 'D') remove(price.getID());
			else
				store(price);
		}
	}

	/**
	 * Deletes only the contract's prices whose category is CONTRACT_PRICE_CATEG_GENERALPREPCHARGE,
	 * so prices in other categories stay.
	 */
	@Override
	public void removeAllPrices(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = " delete from CONTRACTPRICE cp "
							+ "  where cp.CONTRACT_ID = ? "
							+ "    and cp.CATEGORY = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, parentID);
			stmt.setLong(index++, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public IPOPrice getActualPrice(long parentID, Date date, int priceType, int category) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractPrice contractPrice = null;

		try
		{
			con = Transaction.getConnection();

			stmt = null;
			rs = null;
			// Takes the latest start not after the date. If prices start on the 1st and the 10th,
			// a query for the 5th returns the 1st's row. A date before every start returns null.
			String sqlStatement = "select CONTRACTPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
									+ "FROM  CONTRACTPRICE  where CONTRACT_ID = ? "
									+ " and PRICETYPE = ? and CATEGORY = ? "
									+ " and STARTDATE <= ? ORDER BY STARTDATE DESC ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, parentID);
			stmt.setLong(idx++, priceType);
			stmt.setLong(idx++, category);
			stmt.setDate(idx, date);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				// Only the five selected columns come from the row. Contract, category and price
				// type are copied from the arguments, and the ratification and creation fields
				// keep their defaults.
				contractPrice = new ContractPrice(rs.getLong(idx++));
				contractPrice.setStartDate(rs.getDate(idx++));
				contractPrice.setPrice(rs.getDouble(idx++));
				contractPrice.setSystemUserID(rs.getLong(idx++));
				contractPrice.setTimestamp(rs.getTimestamp(idx));
				contractPrice.setContract(new Contract(parentID));
				contractPrice.setCategory(category);
				contractPrice.setPriceType(priceType);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// A failure also returns null, so callers cannot tell it apart from "no price in
			// force".
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return contractPrice;
	}
}
