/*
 * Reads and writes CONTRACTPRODUCTBILLING rows as ContractProductBilling objects, at most one per
 * contract product id. create and store bind the same array from values, in VALUE_COLUMNS order
 * with the id last, and read walks the select in that same order starting after the id. Booleans
 * are stored as "Y"/"N", a missing product and the 999 rules as NULL, and read reverses each
 * mapping. The remaining methods use the private intValue and update helpers, or their own
 * statement, on the Transaction connection. They read single rules, test for a row, and set a rule
 * across every product of a contract.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.product.Product;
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
 * Persistence delegate for CONTRACTPRODUCTBILLING: the billing settings of a contract product (billing method, minimum quantity and turnaround, loss,
 * overuse and not-returned charges, ...), one row per contract product stored under its id. A
 * compliancy rule of 999 means none of its own and is stored as NULL.
 */
@Repository
public class PDContractProductBilling extends PersistenceDelegate<ContractProductBilling> implements IPDContractProductBilling
{
	/** Compliancy rule held in memory for "no rule of its own" (NULL in the table). */
	private static final int NO_RULE = 999;

	/**
	 * This order is shared by CREATE, the set list of STORE, values and read. STORE spells the
	 * columns out, so it must list them in this same order.
	 */
	private static final String VALUE_COLUMNS = "PRODUCT_ID, BILLINGMETHOD, CHARGEWASHESONLYFORCOG, MINIMUMTURNAROUND, CHANGESPERWEEK, CHARGELOSSFORPOOL_YN, CHARGELOSSUNIQUEPOOLDAYS, CHARGEOVERUSE, CHARGERENTNORETURNPOOLAFTERWKS, CHARGERENTNOTRETURNED, CHARGEWASHESPACK, COMPLIANCYRULE, COMPLIANCYRULEPRICING, INVWASHBASEDONSOILCOUNT, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, MINIMUMFREQUENCY, MINIMUMQUANTITY, PERCENTAGEAFTERDEPRECIATION, PRICEUSAGE, RENTPRICEPERFREQUENCY, RETURNSTOCKALLOWED, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CONTRACTPRODUCT_ID, " + VALUE_COLUMNS + " from CONTRACTPRODUCTBILLING ";

	public PDContractProductBilling()
	{
		// getParams(25) must give one placeholder for each of the 24 value columns plus
		// CONTRACTPRODUCT_ID.
		CREATE = "insert into CONTRACTPRODUCTBILLING (" + VALUE_COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(25) + ")";
		STORE = "update CONTRACTPRODUCTBILLING set PRODUCT_ID = ?, BILLINGMETHOD = ?, CHARGEWASHESONLYFORCOG = ?, MINIMUMTURNAROUND = ?, CHANGESPERWEEK = ?, CHARGELOSSFORPOOL_YN = ?, CHARGELOSSUNIQUEPOOLDAYS = ?, CHARGEOVERUSE = ?, CHARGERENTNORETURNPOOLAFTERWKS = ?, CHARGERENTNOTRETURNED = ?, CHARGEWASHESPACK = ?, COMPLIANCYRULE = ?, COMPLIANCYRULEPRICING = ?, INVWASHBASEDONSOILCOUNT = ?, INVENTORYBILLINGTYPE = ?, INVOICEFREQRELATEDRENTPRICE = ?, MINIMUMFREQUENCY = ?, MINIMUMQUANTITY = ?, PERCENTAGEAFTERDEPRECIATION = ?, PRICEUSAGE = ?, RENTPRICEPERFREQUENCY = ?, RETURNSTOCKALLOWED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ? ";
		LOAD = SELECT + "where CONTRACTPRODUCT_ID = ? ";
		REMOVE = "delete from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ? ";
	}

	/** The row takes the id of its owner, set on the object by the caller. */
	@Override
	public long create(PreparedStatement stmt, ContractProductBilling o, long sysUserID) throws Exception
	{
		// The id comes last in the bound values, which fits both the insert column list and the
		// update's where clause.
		DbUtils.bind(stmt, values(o, sysUserID));
		stmt.execute();
		return o.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBilling o, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(o, sysUserID));
		// A product without a row makes the update touch nothing, and that is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(ContractProductBilling o, long sysUserID)
	{
		// A product with id 0 or below is stored as NULL. Each of the two rules maps 999 to NULL
		// on its own.
		return new Object[] { o.getProduct() != null && o.getProduct().getID() > 0 ? Long.valueOf(o.getProduct().getID()) : null,
				o.getBillingMethod(),
				o.getChargeWashesOnlyForCOG(),
				o.getMinimumTurnAround(),
				yn(o.isChangesPerWeek()),
				yn(o.isChargeLossForPool()),
				o.getChargeLossUniquePoolDays(),
				yn(o.isChargeOverUse()),
				o.getChargeRentNoReturnPoolAfterWks(),
				o.getChargeRentNotReturned(),
				o.getChargeWashesPack(),
				o.getCompliancyRule() == NO_RULE ? null : Integer.valueOf(o.getCompliancyRule()),
				o.getCompliancyRulePricing() == NO_RULE ? null : Integer.valueOf(o.getCompliancyRulePricing()),
				yn(o.isInvWashBasedOnSoilCount()),
				o.getInventoryBillingType(),
				yn(o.isInvoiceFreqRelatedRentPrice()),
				o.getMinimumFrequency(),
				o.getMinimumQuantity(),
				o.getPercentageAfterDepreciation(),
				o.getPriceUsage(),
				yn(o.isRentPricePerFrequency()),
				yn(o.isReturnStockAllowed()),
				sysUserID, new Timestamp(System.currentTimeMillis()), o.getID() };
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static void read(ResultSet rs, ContractProductBilling o) throws SQLException
	{
		// Column 1 is CONTRACTPRODUCT_ID, which callers read before calling this.
		int col = 2;
		long productID = rs.getLong(col++);
		// A NULL product id reads as 0, so no stub product is made.
		o.setProduct(productID > 0 ? new Product(productID) : null);
		o.setBillingMethod(rs.getInt(col++));
		o.setChargeWashesOnlyForCOG(rs.getInt(col++));
		o.setMinimumTurnAround(rs.getInt(col++));
		// Only "Y" gives true; NULL or any other text gives false.
		o.setChangesPerWeek("Y".equals(rs.getString(col++)));
		o.setChargeLossForPool("Y".equals(rs.getString(col++)));
		o.setChargeLossUniquePoolDays(rs.getInt(col++));
		o.setChargeOverUse("Y".equals(rs.getString(col++)));
		o.setChargeRentNoReturnPoolAfterWks(rs.getInt(col++));
		o.setChargeRentNotReturned(rs.getInt(col++));
		o.setChargeWashesPack(rs.getInt(col++));
		int compliancyRule = rs.getInt(col++);
		// wasNull must follow each getInt directly. A NULL rule becomes 999 here, and values turns
		// 999 back into NULL.
		o.setCompliancyRule(rs.wasNull() ? NO_RULE : compliancyRule);
		int compliancyRulePricing = rs.getInt(col++);
		o.setCompliancyRulePricing(rs.wasNull() ? NO_RULE : compliancyRulePricing);
		o.setInvWashBasedOnSoilCount("Y".equals(rs.getString(col++)));
		o.setInventoryBillingType(rs.getInt(col++));
		o.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(col++)));
		o.setMinimumFrequency(rs.getInt(col++));
		o.setMinimumQuantity(rs.getInt(col++));
		// A NULL percentage reads as 0.0, and other NULL numbers as 0.
		o.setPercentageAfterDepreciation(rs.getFloat(col++));
		o.setPriceUsage(rs.getInt(col++));
		o.setRentPricePerFrequency("Y".equals(rs.getString(col++)));
		o.setReturnStockAllowed("Y".equals(rs.getString(col++)));
		o.setSystemUserID(rs.getLong(col++));
		o.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBilling o) throws Exception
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
				ContractProductBilling o = new ContractProductBilling(rs.getLong(1));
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

	/**
	 * Returns the number of rows changed. It also returns 0 when ExceptionHandlerServer.handle
	 * returns after an exception.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 0;
	}

	@Override
	public boolean existsBillingForContractProduct(long contractProdID) throws ServerArchipelException
	{
		// count(*) always returns a row, so the default 0 applies only if the query fails and the
		// handler returns.
		return intValue("select count(*) from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", 0, contractProdID) > 0;
	}

	/** Gives the pricing rule to the billing of every product of the contract. */
	@Override
	public void updateCompliancyRulePricingForAllContractProducts(long contractID, int billingCompliancyRule) throws ServerArchipelException
	{
		// The subquery picks every contract product of the contract. Only products that already
		// have a billing row change, and each changed row takes the current user and time.
		update("update CONTRACTPRODUCTBILLING set COMPLIANCYRULEPRICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in "
				+ "(select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?)", billingCompliancyRule, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), contractID);
	}

	/** The billing compliancy rule of the contract product; -1 when it has none of its own. */
	@Override
	public int getBillingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// -1 covers both a missing row and a NULL rule. read would give 999 for the NULL case
		// instead.
		return intValue("select COMPLIANCYRULE from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", -1, contractProductID);
	}

	/** Gives the billing rule (set with the additional billing) to the billing of every product of the contract. */
	@Override
	public void updateCompliancyRuleFromAddBilling(long contractID, int billingCompliancyRule) throws ServerArchipelException
	{
		// Same selection as the pricing update, but it sets COMPLIANCYRULE.
		update("update CONTRACTPRODUCTBILLING set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in "
				+ "(select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?)", billingCompliancyRule, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), contractID);
	}

	/** The billing of the contract product; null when it has none. */
	@Override
	public ContractProductBilling getMinimalInfo(long contractProductID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// This runs LOAD on a statement of its own rather than through loadInfo, so a missing
			// row gives null instead of NO_DATA_FOUND.
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			DbUtils.bind(stmt, contractProductID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			ContractProductBilling billing = new ContractProductBilling(contractProductID);
			read(rs, billing);
			// The billing returned is built from the given id, and read fills every other field.
			return billing;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when an exception was handled without being rethrown.
		return null;
	}

	/** The pricing compliancy rule of the contract product; -1 when it has none of its own. */
	@Override
	public int getPricingCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// -1 covers both a missing row and a NULL pricing rule, where read would give 999.
		return intValue("select COMPLIANCYRULEPRICING from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", -1, contractProductID);
	}
}
