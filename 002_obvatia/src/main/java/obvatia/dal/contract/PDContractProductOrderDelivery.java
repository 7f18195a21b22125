package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductOrderDelivery;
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
 * Persistence delegate for CONTRACTPRODUCTORDERDELIVERY: the order and delivery settings of a contract product (return to stock, soil count, even
 * exchange, automatic sales, ordering via the web, ...), one row per contract product stored under its
 * id. A compliancy rule of 999 means none of its own and is stored as NULL.
 */
@Repository
public class PDContractProductOrderDelivery extends PersistenceDelegate<ContractProductOrderDelivery> implements IPDContractProductOrderDelivery
{
	/** Compliancy rule held in memory for "no rule of its own" (NULL in the table). */
	private static final int NO_RULE = 999;

	/**
	 * This order is shared by the insert, the select and read(). STORE spells the columns out in
	 * the same order and values() binds in it, so all of them must change together.
	 */
	private static final String VALUE_COLUMNS = "ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOSOILPERCENTAGE, AUTOMATICSALES, CLEANCOUNT, CODEUNIQUELY, COMPLIANCYRULE, CUSTOMERRELATED, DEEDELIVERYSCHEME, DELAYEDEVENEXCHANGE, ONSITEINVENTORYCOUNT, ORDERVIAWEB, RAGGEDITEMACTION, SOILCOUNTMETHOD, STRAIGHTEVENEXCHANGE, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CONTRACTPRODUCT_ID, " + VALUE_COLUMNS + " from CONTRACTPRODUCTORDERDELIVERY ";

	public PDContractProductOrderDelivery()
	{
		// 17 value columns plus CONTRACTPRODUCT_ID, bound last, give 18 markers.
		CREATE = "insert into CONTRACTPRODUCTORDERDELIVERY (" + VALUE_COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(18) + ")";
		STORE = "update CONTRACTPRODUCTORDERDELIVERY set ALLOWRETURNTOSTOCK = ?, AUTOREPLAFTERLIFETIME = ?, AUTOSOILPERCENTAGE = ?, AUTOMATICSALES = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, COMPLIANCYRULE = ?, CUSTOMERRELATED = ?, DEEDELIVERYSCHEME = ?, DELAYEDEVENEXCHANGE = ?, ONSITEINVENTORYCOUNT = ?, ORDERVIAWEB = ?, RAGGEDITEMACTION = ?, SOILCOUNTMETHOD = ?, STRAIGHTEVENEXCHANGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ? ";
		LOAD = SELECT + "where CONTRACTPRODUCT_ID = ? ";
		REMOVE = "delete from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ? ";
	}

	/** The row takes the id of its owner, set on the object by the caller. */
	@Override
	public long create(PreparedStatement stmt, ContractProductOrderDelivery o, long sysUserID) throws Exception
	{
		// No id is generated: o must already carry the id of its contract product.
		DbUtils.bind(stmt, values(o, sysUserID));
		stmt.execute();
		return o.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductOrderDelivery o, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(o, sysUserID));
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(ContractProductOrderDelivery o, long sysUserID)
	{
		// Entries follow VALUE_COLUMNS with the id last. ALLOWRETURNTOSTOCK is bound as a number,
		// not as "Y" or "N".
		return new Object[] { o.getAllowReturnToStock(),
				yn(o.isAutoReplAfterLifeTime()),
				o.getAutoSoilPercentage(),
				yn(o.isAutomaticSales()),
				yn(o.isCleanCount()),
				yn(o.isCodeUniquely()),
				o.getCompliancyRule() == NO_RULE ? null : Integer.valueOf(o.getCompliancyRule()),
				yn(o.isCustomerRelated()),
				o.getDeeDeliveryFrequency(),
				o.getDelayedEvenExchange(),
				yn(o.isOnsiteInventoryCount()),
				// a number, as PDContractProduct reads it: only 1 means true
				Integer.valueOf(o.isOrderViaWeb() ? 1 : 0),
				o.getRaggedItemAction(),
				o.getSoilCountMethod(),
				yn(o.isStraightEvenExchange()),
				sysUserID, new Timestamp(System.currentTimeMillis()), o.getID() };
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static void read(ResultSet rs, ContractProductOrderDelivery o) throws SQLException
	{
		// Column 1 is CONTRACTPRODUCT_ID, read by the caller.
		int col = 2;
		o.setAllowReturnToStock(rs.getInt(col++));
		o.setAutoReplAfterLifeTime("Y".equals(rs.getString(col++)));
		o.setAutoSoilPercentage(rs.getDouble(col++));
		o.setAutomaticSales("Y".equals(rs.getString(col++)));
		o.setCleanCount("Y".equals(rs.getString(col++)));
		o.setCodeUniquely("Y".equals(rs.getString(col++)));
		// getInt gives 0 for NULL; wasNull() keeps a stored 0 apart from no rule.
		int compliancyRule = rs.getInt(col++);
		o.setCompliancyRule(rs.wasNull() ? NO_RULE : compliancyRule);
		o.setCustomerRelated("Y".equals(rs.getString(col++)));
		// The DEEDELIVERYSCHEME column is read and written through the delivery frequency
		// accessors.
		o.setDeeDeliveryFrequency(rs.getInt(col++));
		o.setDelayedEvenExchange(rs.getInt(col++));
		o.setOnsiteInventoryCount("Y".equals(rs.getString(col++)));
		// Any value but 1, NULL included, reads as false.
		o.setOrderViaWeb(rs.getInt(col++) == 1);
		o.setRaggedItemAction(rs.getInt(col++));
		o.setSoilCountMethod(rs.getInt(col++));
		o.setStraightEvenExchange("Y".equals(rs.getString(col++)));
		o.setSystemUserID(rs.getLong(col++));
		o.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductOrderDelivery o) throws Exception
	{
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, o);
		}
		finally
		{
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	/** The rows selected by the criteria (on their owner's id), by owner. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "") + " order by CONTRACTPRODUCT_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractProductOrderDelivery o = new ContractProductOrderDelivery(rs.getLong(1));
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
		// Matched without regard to case, so "contractProduct" works too.
		return "contractproduct".equalsIgnoreCase(property) || "CONTRACTPRODUCT_ID".equalsIgnoreCase(property) ? "CONTRACTPRODUCT_ID" : null;
	}

	/** First column of the first row as an int; the default when there is none or it is NULL. */
	private int intValue(String sql, int whenNone, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int value = rs.getInt(1);
				// getInt gives 0 for NULL, so wasNull() is needed to return the default instead.
				return rs.wasNull() ? whenNone : value;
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
		return whenNone;
	}

	/** Whether and how the contract product may be returned to stock; 0 when it has no order delivery settings. */
	@Override
	public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// Also 0 when the column is NULL.
		return intValue("select ALLOWRETURNTOSTOCK from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?", 0, contractProductID);
	}

	/** The logistics compliancy rule of the contract product; -1 when it has none of its own. */
	@Override
	public int getLogisticCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		return intValue("select COMPLIANCYRULE from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ?", -1, contractProductID);
	}

	@Override
	public boolean isContractProductAutomaticSales(long contractProductID) throws ServerArchipelException
	{
		// The row counts only when it is flagged "Y"; no row gives 0 and so false.
		return intValue("select count(*) from CONTRACTPRODUCTORDERDELIVERY where CONTRACTPRODUCT_ID = ? and AUTOMATICSALES = 'Y'", 0, contractProductID) > 0;
	}
}
