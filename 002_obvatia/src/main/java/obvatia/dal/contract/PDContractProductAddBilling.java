/*
 * Reads and writes CONTRACTPRODUCTADDBILLING rows as ContractProductAddBilling objects, at most
 * one per contract product id. create and store bind the same array from values. Its order is
 * VALUE_COLUMNS followed by the id, which serves as the insert's last column and as the update's
 * where parameter. read walks the select in that same order, starting after the id. Booleans are
 * stored as "Y"/"N", and missing references and the 999 rule as NULL; read reverses each mapping.
 * getCollection and intValue prepare their own statements on the Transaction connection and pass
 * every exception to ExceptionHandlerServer.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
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
 * Persistence delegate for CONTRACTPRODUCTADDBILLING: the additional billing settings of a contract product (residual value scheme, seasonal rent,
 * stock rotation charges, ...), one row per contract product stored under its id. A compliancy rule of
 * 999 means none of its own and is stored as NULL.
 */
@Repository
public class PDContractProductAddBilling extends PersistenceDelegate<ContractProductAddBilling> implements IPDContractProductAddBilling
{
	/** Compliancy rule held in memory for "no rule of its own" (NULL in the table). */
	private static final int NO_RULE = 999;

	/**
	 * This order is shared by CREATE, the set list of STORE, values and read. STORE spells the
	 * columns out, so it must list them in this same order.
	 */
	private static final String VALUE_COLUMNS = "CHARGEWASHINACTIVESEASON, COMPLIANCYRULE, DELIVERREPLACEMENTQTY, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, SEASONTYPE_ID, SEASONALRENT, SHOWFOCRENTONINVOICE, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CONTRACTPRODUCT_ID, " + VALUE_COLUMNS + " from CONTRACTPRODUCTADDBILLING ";

	public PDContractProductAddBilling()
	{
		// getParams(17) must give one placeholder for each of the 16 value columns plus
		// CONTRACTPRODUCT_ID.
		CREATE = "insert into CONTRACTPRODUCTADDBILLING (" + VALUE_COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(17) + ")";
		STORE = "update CONTRACTPRODUCTADDBILLING set CHARGEWASHINACTIVESEASON = ?, COMPLIANCYRULE = ?, DELIVERREPLACEMENTQTY = ?, RESETRVUPONREISSUE = ?, RESIDUALVALUESCHEME_ID = ?, SEASONTYPE_ID = ?, SEASONALRENT = ?, SHOWFOCRENTONINVOICE = ?, SRCCHARGERENT = ?, SRCFREQUENCY = ?, SRCMETHOD = ?, SRCPERCENTAGEBILLEDQTY = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGESOILCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ? ";
		LOAD = SELECT + "where CONTRACTPRODUCT_ID = ? ";
		REMOVE = "delete from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? ";
	}

	/** The row takes the id of its owner, set on the object by the caller. */
	@Override
	public long create(PreparedStatement stmt, ContractProductAddBilling o, long sysUserID) throws Exception
	{
		// The id comes last in the bound values, which fits both the insert column list and the
		// update's where clause.
		DbUtils.bind(stmt, values(o, sysUserID));
		stmt.execute();
		return o.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductAddBilling o, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(o, sysUserID));
		// A product without a row makes the update touch nothing, and that is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(ContractProductAddBilling o, long sysUserID)
	{
		// A reference with id 0 or below is treated as absent and stored as NULL. For example, a
		// season type with id 0 is written as NULL and read back as no season type.
		return new Object[] { yn(o.isChargeWashInactiveSeason()),
				o.getCompliancyRule() == NO_RULE ? null : Integer.valueOf(o.getCompliancyRule()),
				yn(o.isDeliverReplacementQty()),
				o.getResetRVUponReissue(),
				o.getResidualValueScheme() != null && o.getResidualValueScheme().getID() > 0 ? Long.valueOf(o.getResidualValueScheme().getID()) : null,
				o.getSeasonType() != null && o.getSeasonType().getID() > 0 ? Long.valueOf(o.getSeasonType().getID()) : null,
				o.getSeasonalRent(),
				yn(o.isShowFOCRentOnInvoice()),
				o.getSrcChargeRent(),
				o.getSrcFrequency(),
				o.getSrcMethod(),
				o.getSrcPercentageBilledQty(),
				o.getSrcPercentageInventory(),
				o.getSrcPercentageSoilCount(),
				sysUserID, new Timestamp(System.currentTimeMillis()), o.getID() };
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static void read(ResultSet rs, ContractProductAddBilling o) throws SQLException
	{
		// Column 1 is CONTRACTPRODUCT_ID, which callers read before calling this.
		int col = 2;
		// Only "Y" gives true; NULL or any other text gives false.
		o.setChargeWashInactiveSeason("Y".equals(rs.getString(col++)));
		int compliancyRule = rs.getInt(col++);
		// wasNull must follow getInt directly. A NULL rule becomes 999 here, and values turns 999
		// back into NULL, so the round trip is stable.
		o.setCompliancyRule(rs.wasNull() ? NO_RULE : compliancyRule);
		o.setDeliverReplacementQty("Y".equals(rs.getString(col++)));
		o.setResetRVUponReissue(rs.getInt(col++));
		long residualValueSchemeID = rs.getLong(col++);
		// A NULL id reads as 0, so no stub object is made.
		o.setResidualValueScheme(residualValueSchemeID > 0 ? new ResidualValueScheme(residualValueSchemeID) : null);
		long seasonTypeID = rs.getLong(col++);
		o.setSeasonType(seasonTypeID > 0 ? new SeasonType(seasonTypeID) : null);
		// NULL numeric columns read as 0, and NULL percentages as 0.0.
		o.setSeasonalRent(rs.getInt(col++));
		o.setShowFOCRentOnInvoice("Y".equals(rs.getString(col++)));
		o.setSrcChargeRent(rs.getInt(col++));
		o.setSrcFrequency(rs.getInt(col++));
		o.setSrcMethod(rs.getInt(col++));
		o.setSrcPercentageBilledQty(rs.getFloat(col++));
		o.setSrcPercentageInventory(rs.getFloat(col++));
		o.setSrcPercentageSoilCount(rs.getFloat(col++));
		o.setSystemUserID(rs.getLong(col++));
		o.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductAddBilling o) throws Exception
	{
		// LOAD has a single parameter, the contract product id.
		stmt.setLong(1, o.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The caller's object is filled in place, keeping its id.
			read(rs, o);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The rows selected by the criteria (on their owner's id), by owner. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// With no criteria or no conditions every row is selected.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			// SELECT has no where clause of its own, so the condition starts with "where" rather
			// than "and".
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "") + " order by CONTRACTPRODUCT_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractProductAddBilling o = new ContractProductAddBilling(rs.getLong(1));
				read(rs, o);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			// If ExceptionHandlerServer.handle returns, the rows read before the error are
			// returned.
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
		// Any other property gives null instead of throwing.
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
				// A NULL first column gives the default, not the 0 that getInt reports.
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
		// Reached when there is no row, or when a handled exception did not throw.
		return whenNone;
	}

	/** True when the contract product's additional billing names a residual value scheme. */
	@Override
	public boolean existsResidualValueScheme(long contractProdID) throws ServerArchipelException
	{
		// count(*) always returns a row. The default 0 applies only if the query fails and the
		// handler returns.
		return intValue("select count(*) from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = ? and RESIDUALVALUESCHEME_ID is not null", 0,
				contractProdID) > 0;
	}
}
