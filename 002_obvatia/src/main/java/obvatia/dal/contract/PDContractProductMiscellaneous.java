/*
 * Maps one CONTRACTPRODUCTMISCELLANEOUS row per contract product to a ContractProductMiscellaneous
 * and back, and answers a few direct queries on that table. The constructor builds the base
 * class's CREATE, STORE, LOAD and REMOVE statements. create and store bind the same values array,
 * whose last element is the contract product id, so both statements must keep CONTRACTPRODUCT_ID
 * as their last placeholder. read walks the result columns in VALUE_COLUMNS order, starting at
 * column 2. Referenced objects are written as bare ids and read back as new objects holding only
 * the id, and the 999 compliancy rule maps to NULL in both directions.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CONTRACTPRODUCTMISCELLANEOUS: the miscellaneous settings of a contract
 * product (custom code and description, EAN and NAN numbers, purchase order, sales employee,
 * (and a second one), commission, gain and lost reasons and competitors, brandless), one row per contract product
 * stored under its id. A compliancy rule of 999 means none and is stored as NULL.
 */
@Repository
public class PDContractProductMiscellaneous extends PersistenceDelegate<ContractProductMiscellaneous> implements IPDContractProductMiscellaneous
{
	/** Compliancy rule held in memory for "no rule" (NULL in the table). */
	private static final int NO_RULE = 999;

	/**
	 * Shared by the insert, the update and the selects, so its order fixes the order of values()
	 * and of read(); a column added here must be added at the same place in both.
	 */
	private static final String VALUE_COLUMNS = "COMMISSIONPAYABLE, COMPLIANCYRULE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, CUSTOMCODE, "
			+ "CUSTOMDESCRIPTION, EANNUMBER, NANNUMBER, GAINCOMPETITOR_ID, GAINREASON_ID, LOSTCOMPETITOR_ID, LOSTREASON_ID, REMARK, SALESEMPLOYEE_ID, "
			+ "SALESEMPLOYEE2_ID, BRANDLESS, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Column 1 is the key, which is why read starts at column 2.
	 */
	private static final String SELECT = "select CONTRACTPRODUCT_ID, " + VALUE_COLUMNS + " from CONTRACTPRODUCTMISCELLANEOUS ";

	public PDContractProductMiscellaneous()
	{
		// 19 placeholders: the 18 value columns and then the key, matching the 19 elements of
		// values().
		CREATE = "insert into CONTRACTPRODUCTMISCELLANEOUS (" + VALUE_COLUMNS + ", CONTRACTPRODUCT_ID) values (" + getParams(19) + ")";
		// Turning each comma into " = ?," and appending " = ?" gives "COMMISSIONPAYABLE = ?,
		// COMPLIANCYRULE = ?, ... TIMESTAMP = ?". The update therefore binds the same array as the
		// insert, with the key last in the where clause.
		STORE = "update CONTRACTPRODUCTMISCELLANEOUS set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where CONTRACTPRODUCT_ID = ? ";
		LOAD = SELECT + "where CONTRACTPRODUCT_ID = ? ";
		REMOVE = "delete from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ? ";
	}

	/** The row takes the id of its contract product, set on the object by the caller. */
	@Override
	public long create(PreparedStatement stmt, ContractProductMiscellaneous cpm, long sysUserID) throws Exception
	{
		// No id is drawn here; the row is inserted under cpm.getID(), so that must already be the
		// contract product's id.
		DbUtils.bind(stmt, values(cpm, sysUserID));
		stmt.execute();
		return cpm.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductMiscellaneous cpm, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(cpm, sysUserID));
		// Zero rows updated means there is no row for this contract product; this is reported with
		// NO_DATA_FOUND as the vendor code, and no row is inserted in its place.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(ContractProductMiscellaneous cpm, long sysUserID)
	{
		// The stamp is taken at each call, so the stored TIMESTAMP is the time of the write.
		// Example: a rule of 999 and no lost reason bind NULL and NULL, while a rule of 3 binds 3.
		return new Object[] { yn(cpm.isCommissionPayable()), cpm.getCompliancyRule() == NO_RULE ? null : Integer.valueOf(cpm.getCompliancyRule()),
				id(cpm.getContractPurchaseOrder()), id(cpm.getContractPurchaseOrderLine()), cpm.getCustomCode(), cpm.getCustomDescription(),
				cpm.getEanNumber(), cpm.getNanNumber(), id(cpm.getGainCompetitor()), id(cpm.getGainReason()), id(cpm.getLostCompetitor()),
				id(cpm.getLostReason()), cpm.getRemark(), id(cpm.getSalesEmployee()), id(cpm.getSalesEmployee2()), yn(cpm.isBrandless()), sysUserID,
				new Timestamp(System.currentTimeMillis()), cpm.getID() };
	}

	private static Long id(PersistentObject po)
	{
		// Missing objects, and objects with an id of 0 or below such as ones not yet saved, are
		// stored as NULL, never as 0.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private static String yn(boolean value)
	{
		return value ? "Y" : "N";
	}

	private static void read(ResultSet rs, ContractProductMiscellaneous cpm) throws SQLException
	{
		int col = 2;
		// Anything other than "Y", including NULL, reads as false.
		cpm.setCommissionPayable("Y".equals(rs.getString(col++)));
		int rule = rs.getInt(col++);
		// getInt gives 0 for NULL, so wasNull tells a NULL (held as 999) apart from a stored 0.
		cpm.setCompliancyRule(rs.wasNull() ? NO_RULE : rule);
		long poID = rs.getLong(col++);
		// getLong gives 0 for NULL, so any id of 0 or below yields no object; the object that is
		// made carries only the id.
		cpm.setContractPurchaseOrder(poID > 0 ? new ContractPurchaseOrder(poID) : null);
		long poLineID = rs.getLong(col++);
		cpm.setContractPurchaseOrderLine(poLineID > 0 ? new ContractPurchaseOrderLine(poLineID) : null);
		cpm.setCustomCode(rs.getString(col++));
		cpm.setCustomDescription(rs.getString(col++));
		// A NULL EAN or NAN number reads as 0.
		cpm.setEanNumber(rs.getLong(col++));
		cpm.setNanNumber(rs.getLong(col++));
		long gainCompetitorID = rs.getLong(col++);
		cpm.setGainCompetitor(gainCompetitorID > 0 ? new Competitor(gainCompetitorID) : null);
		long gainReasonID = rs.getLong(col++);
		cpm.setGainReason(gainReasonID > 0 ? new GainLostReason(gainReasonID) : null);
		long lostCompetitorID = rs.getLong(col++);
		cpm.setLostCompetitor(lostCompetitorID > 0 ? new Competitor(lostCompetitorID) : null);
		long lostReasonID = rs.getLong(col++);
		cpm.setLostReason(lostReasonID > 0 ? new GainLostReason(lostReasonID) : null);
		cpm.setRemark(rs.getString(col++));
		long employeeID = rs.getLong(col++);
		cpm.setSalesEmployee(employeeID > 0 ? new Employee(employeeID) : null);
		long employee2ID = rs.getLong(col++);
		cpm.setSalesEmployee2(employee2ID > 0 ? new Employee(employee2ID) : null);
		cpm.setBrandless("Y".equals(rs.getString(col++)));
		cpm.setSystemUserID(rs.getLong(col++));
		cpm.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductMiscellaneous cpm) throws Exception
	{
		// LOAD's only placeholder is the key. A missing row raises NO_DATA_FOUND; otherwise read
		// fills the given object and leaves its id as it was set.
		stmt.setLong(1, cpm.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, cpm);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The rows of the contract products selected by the criteria (contractProduct), by contract product. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null criteria, or criteria without conditions, give no where clause, so every row is
		// returned.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			// Ordered by key so rows come back in contract product order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "") + " order by CONTRACTPRODUCT_ID");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(rs.getLong(1));
				read(rs, cpm);
				list.add(cpm);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the rows read so far are returned.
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
		// Only "contractProduct" (exact case) or "contractproduct_id" (any case) map to a column;
		// any other property gives null.
		return "contractProduct".equals(property) || "contractproduct_id".equalsIgnoreCase(property) ? "CONTRACTPRODUCT_ID" : null;
	}

	private long count(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Returns the first column of the first row, or 0 when there is no row; after a
			// failure it also ends at 0 if the handler returns.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The products of the terminated contract still running on the termination date (a long date)
	 * get the lost reason and competitor of the termination.
	 */
	@Override
	public void updateContractProductsMiscForTerminatedContract(Contract contract, long terminationDate, long lostReasonID, long lostCompetitorID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only contract products of this contract that end on or after the termination date
			// are touched, and only those that already have a miscellaneous row; no row is
			// inserted.
			stmt = Transaction.getConnection().prepareStatement("update CONTRACTPRODUCTMISCELLANEOUS set LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP "
					+ "where CP.CONTRACT_ID = ? and CP.ENDDATE >= ?)");
			// An id of 0 or below clears its column to NULL; ABSUtil turns the long date into a
			// date before binding.
			DbUtils.bind(stmt, lostReasonID > 0 ? Long.valueOf(lostReasonID) : null, lostCompetitorID > 0 ? Long.valueOf(lostCompetitorID) : null,
					getSysUserID(), new Timestamp(System.currentTimeMillis()), contract.getID(), ABSUtil.fromLongToDate(terminationDate));
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** True when no other product of the contract has the EAN number. */
	@Override
	public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException
	{
		// The product's own row is excluded by <>, so re-saving an unchanged EAN still counts as
		// unique. Example: products 5 and 7 of contract 1 both hold EAN 123; checking product 5
		// counts product 7's row, giving 1, so the result is false.
		return count("select count(*) from CONTRACTPRODUCTMISCELLANEOUS CPM, CONTRACTPRODUCT CP where CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID "
				+ "and CP.CONTRACT_ID = ? and CPM.EANNUMBER = ? and CPM.CONTRACTPRODUCT_ID <> ?", contractID, eanNumber, contractProductID) == 0;
	}

	/** True when no other contract product of the same product in the contract has the NAN number. */
	@Override
	public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException
	{
		// Works like the EAN check, but only rows of the same product within the contract count,
		// so different products may share a NAN number.
		return count("select count(*) from CONTRACTPRODUCTMISCELLANEOUS CPM, CONTRACTPRODUCT CP where CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID "
				+ "and CP.CONTRACT_ID = ? and CP.PRODUCT_ID = ? and CPM.NANNUMBER = ? and CPM.CONTRACTPRODUCT_ID <> ?", contractID, productID, nanNumber,
				contractProductID) == 0;
	}

	/** The miscellaneous compliancy rule of the contract product; -1 when it has none of its own. */
	@Override
	public int getMiscellaneousCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select COMPLIANCYRULE from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?");
			DbUtils.bind(stmt, contractProductID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int rule = rs.getInt(1);
				// Here a NULL rule gives -1, whereas read holds 999 for it.
				return rs.wasNull() ? -1 : rule;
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
		// Also -1 when the contract product has no row, or when the handler returns after a
		// failure.
		return -1;
	}
}
