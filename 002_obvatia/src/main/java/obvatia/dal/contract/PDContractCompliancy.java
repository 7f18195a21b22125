/*
 * Maintains CONTRACTCOMPLIANCY rows, one per contract and attribute, each holding a compliancy
 * rule, and pushes rules into contract product tables, emblem templates and wearer functions.
 * Single rows go through create, store and loadInfo with the SQL set in the constructor. Lookups
 * use the private query and update helpers, which prepare the statement on the transaction
 * connection, bind parameters in order and pass any exception to ExceptionHandlerServer. Both
 * propagation methods end with the upsert updateContractCompliancyForContractIDAndCombinedWithID,
 * so the contract's own rule for the attribute matches what was written to those tables. Rule
 * lookups fall back to CONTRACTATTRIBUTE.NOVALUERULE when the contract has no row.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractCompliancy;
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
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CONTRACTCOMPLIANCY: the compliancy rule a contract gives each contract
 * attribute (CONTRACTATTRIBUTE, named by its INTERNALNAME and grouped by GROUPNUMBER). Rule 2
 * enforces the contract's value on the customers.
 */
@Repository
public class PDContractCompliancy extends PersistenceDelegate<ContractCompliancy> implements IPDContractCompliancy
{
	/** Rule that enforces the contract's value. */
	private static final int ENFORCED = 2;

	/** Contract attribute of the emblem templates of a contract. */
	private static final long ATTRIBUTE_EMBLEM_TEMPLATES = 180;

	/** Contract attribute of the wearer functions of a contract. */
	private static final long ATTRIBUTE_WEARER_FUNCTIONS = 181;

	/**
	 * Column 1 is the ID, which callers pass to the constructor. Columns 2 to 6 are read by
	 * read().
	 */
	private static final String SELECT = "select CC.CONTRACTCOMPLIANCY_ID, CC.CONTRACT_ID, CC.CONTRACTATTRIBUTE_ID, CC.COMPLIANCYRULE, "
			+ "CC.SYSTEMUSER_ID, CC.TIMESTAMP from CONTRACTCOMPLIANCY CC ";

	public PDContractCompliancy()
	{
		// The ID is the last parameter in both CREATE and STORE, so values() serves both.
		CREATE = "insert into CONTRACTCOMPLIANCY (CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP, CONTRACTCOMPLIANCY_ID) "
				+ "values (" + getParams(6) + ")";
		STORE = "update CONTRACTCOMPLIANCY set CONTRACT_ID = ?, CONTRACTATTRIBUTE_ID = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CONTRACTCOMPLIANCY_ID = ? ";
		LOAD = SELECT + "where CC.CONTRACTCOMPLIANCY_ID = ? ";
		REMOVE = "delete from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, ContractCompliancy cc, long sysUserID) throws Exception
	{
		// The ID is taken before the insert and set on the compliancy, so the caller holds the
		// stored key.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTCOMPLIANCY");
		DbUtils.bind(stmt, values(cc, sysUserID, id));
		stmt.execute();
		cc.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractCompliancy cc, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(cc, sysUserID, cc.getID()));
		// Zero updated rows means the compliancy ID no longer exists, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The order matches the CREATE and STORE placeholders. The compliancy must carry a contract
	 * and an attribute, since both are dereferenced.
	 */
	private static Object[] values(ContractCompliancy cc, long sysUserID, long id)
	{
		return new Object[] { cc.getContract().getID(), cc.getContractAttribute().getID(), cc.getCompliancyRule(), sysUserID,
				new Timestamp(System.currentTimeMillis()), id };
	}

	/**
	 * Fills every field except the ID from columns 2 to 6. The caller has already built the object
	 * with that ID.
	 */
	private static void read(ResultSet rs, ContractCompliancy cc) throws SQLException
	{
		cc.setContract(new Contract(rs.getLong(2)));
		cc.setContractAttribute(new ContractAttribute(rs.getLong(3)));
		cc.setCompliancyRule(rs.getInt(4));
		cc.setSystemUserID(rs.getLong(5));
		cc.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractCompliancy cc) throws Exception
	{
		// Binds the ID into the prepared LOAD statement that is passed in. It closes only the
		// result set, because the statement belongs to the caller. A missing row throws
		// NO_DATA_FOUND.
		stmt.setLong(1, cc.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, cc);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Appends the where clause to SELECT and binds the parameters in order. Errors go to the
	 * handler, and the result set and statement are always closed.
	 */
	private ArrayList<ContractCompliancy> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCompliancy> list = new ArrayList<ContractCompliancy>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractCompliancy cc = new ContractCompliancy(rs.getLong(1));
				read(rs, cc);
				list.add(cc);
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

	/**
	 * Returns the number of affected rows. It also returns 0 after an exception, if the handler
	 * returns.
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

	/** The compliancies selected by the criteria (contract_id, contractattribute_id, compliancyrule), by attribute. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Null or empty criteria give no where clause, so every row is returned. The parent's
		// getSQLWhere and doBindVariables run only when there is a clause.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			// Sorts by contract first, then by attribute.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "")
					+ " order by CC.CONTRACT_ID, CC.CONTRACTATTRIBUTE_ID ");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractCompliancy cc = new ContractCompliancy(rs.getLong(1));
				read(rs, cc);
				list.add(cc);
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
		// Matching ignores case, and both the column name and the object name map to the same
		// column. The property must not be null, because toLowerCase is called on it.
		switch (property.toLowerCase())
		{
		case "contract_id":
		case "contract":
			return "CC.CONTRACT_ID";
		case "contractattribute_id":
		case "contractattribute":
			return "CC.CONTRACTATTRIBUTE_ID";
		case "compliancyrule":
			return "CC.COMPLIANCYRULE";
		default:
			return null;
		}
	}

	@Override
	public void deleteContractCompliancyForContractIDAndContractAttributeID(long contractID, long contractAttributeID) throws ServerArchipelException
	{
		// Deletes every row of the contract for that attribute.
		update("delete from CONTRACTCOMPLIANCY where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID = ? ", contractID, contractAttributeID);
	}

	@Override
	public ContractCompliancy getContractCompliancyForContractIDAndContractAttributeID(long contractID, long contractAttributeID)
			throws ServerArchipelException
	{
		// There is no order by, so if several rows match, the one returned is the first the
		// database gives.
		ArrayList<ContractCompliancy> list = query("where CC.CONTRACT_ID = ? and CC.CONTRACTATTRIBUTE_ID = ? ", contractID, contractAttributeID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Sets the rule of the attribute's compliancy of the contract, creating the compliancy when it has none. */
	@Override
	public void updateContractCompliancyForContractIDAndCombinedWithID(long contractID, long contractAttributeID, int contractAttributeRule)
			throws ServerArchipelException
	{
		ContractCompliancy cc = getContractCompliancyForContractIDAndContractAttributeID(contractID, contractAttributeID);
		// Upsert: with no row, a new compliancy is created with the rule. Otherwise only the rule,
		// the user and the timestamp of the found row are changed.
		if (cc == null)
		{
			cc = new ContractCompliancy();
			cc.setContract(new Contract(contractID));
			cc.setContractAttribute(new ContractAttribute(contractAttributeID));
			cc.setCompliancyRule(contractAttributeRule);
			create(cc);
		}
		else
		{
			update("update CONTRACTCOMPLIANCY set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCOMPLIANCY_ID = ? ",
					contractAttributeRule, getSysUserID(), new Timestamp(System.currentTimeMillis()), cc.getID());
		}
	}

	/** The rules the contracts give the attribute, by the contract's code. */
	@Override
	public HashMap<String, Integer> getComplianceRulesForContractAttribute(long contractAttributeID) throws ServerArchipelException
	{
		// Keyed by contract code. Two contracts with the same code leave only the rule read last.
		// The inner join drops compliancies whose contract row is missing.
		HashMap<String, Integer> rules = new HashMap<String, Integer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select C.CODE, CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC, CONTRACT C "
					+ "where C.CONTRACT_ID = CC.CONTRACT_ID and CC.CONTRACTATTRIBUTE_ID = ? ");
			DbUtils.bind(stmt, contractAttributeID);
			rs = stmt.executeQuery();
			while (rs.next())
				rules.put(rs.getString(1), rs.getInt(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rules;
	}

	/**
	 * Gives every product of the contract the rule in the table of the attribute group (a contract
	 * product table such as CONTRACTPRODUCTBILLING, keyed by CONTRACTPRODUCT_ID).
	 */
	@Override
	public void updateCompliancyRuleForAllContractProducts(long contractID, int contractAttributeRule, String contractAttributeName)
			throws ServerArchipelException
	{
		// The name is concatenated into the SQL as a table name, so only letters and underscores
		// are accepted. For example, CONTRACTPRODUCTBILLING passes, while a name holding spaces or
		// semicolons is reported to the handler and nothing is updated.
		if (contractAttributeName == null || !contractAttributeName.matches("[A-Za-z_]+"))
		{
			ExceptionHandlerServer.handle(new IllegalArgumentException("Not a contract product table: " + contractAttributeName));
			return;
		}
		// The subquery covers every product of the contract. The named table must have the columns
		// COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP and CONTRACTPRODUCT_ID.
		update("update " + contractAttributeName + " set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID in "
				+ "(select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?) ", contractAttributeRule, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), contractID);
	}

	/**
	 * The rule the contract gives the attribute of the internal name; without a compliancy of the
	 * contract the attribute's no-value rule, -1 for an unknown attribute.
	 */
	@Override
	public int getContractCompliancyForContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The scalar subquery takes the contract's own rule when it has one, else the
			// attribute's NOVALUERULE. Names are compared in upper case, so matching ignores case.
			// Example: no contract row and a no-value rule of 1 gives 1. When both are null,
			// getInt reads 0.
			stmt = Transaction.getConnection().prepareStatement("select coalesce((select CC.COMPLIANCYRULE from CONTRACTCOMPLIANCY CC "
					+ "where CC.CONTRACT_ID = ? and CC.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID), CA.NOVALUERULE) "
					+ "from CONTRACTATTRIBUTE CA where upper(CA.INTERNALNAME) = upper(?) ");
			DbUtils.bind(stmt, contractID, contractAttributeName);
			rs = stmt.executeQuery();
			// Gives -1 when no attribute has that name. The method also returns -1 after a handled
			// error.
			return rs.next() ? rs.getInt(1) : -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * True when a contract of the customer of the product list line, active today, enforces a
	 * rule (the callers pass the line's id).
	 */
	@Override
	public boolean existsEnforcedCommonCompliancyForPLPC(long productListPerCustomerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts a contract only when today lies between the start and end dates of its
			// customer link, both days included; a null date excludes the link. A rule of 2 on any
			// attribute of such a contract is enough.
			stmt = Transaction.getConnection().prepareStatement("select 1 from CONTRACTCOMPLIANCY CC, CONTRACTCUSTOMER CCU, PRODUCTLISTPERCUSTOMER P "
					+ "where P.PRODUCTLISTPERCUSTOMER_ID = ? and CCU.CUSTOMER_LINK_ID = P.CUSTOMER_ID and CCU.CONTRACT_ID = CC.CONTRACT_ID "
					+ "and CURRENT_DATE between CCU.STARTDATE and CCU.ENDDATE and CC.COMPLIANCYRULE = ? ");
			DbUtils.bind(stmt, productListPerCustomerID, ENFORCED);
			rs = stmt.executeQuery();
			// Only existence is checked; the selected value is never read.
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
		return false;
	}

	/** The rule per attribute group of the contract; several attributes of a group give the highest rule. */
	@Override
	public HashMap<Integer, Integer> getCompliancyRulesForContractProductGroups(long contractID) throws ServerArchipelException
	{
		HashMap<Integer, Integer> rules = new HashMap<Integer, Integer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Takes the highest rule per group. Example: rules 1 and 2 in group 3 give 3 mapped to
			// 2. Groups with no compliancy rows are absent from the map.
			stmt = Transaction.getConnection().prepareStatement("select CA.GROUPNUMBER, max(CC.COMPLIANCYRULE) from CONTRACTCOMPLIANCY CC, CONTRACTATTRIBUTE CA "
					+ "where CC.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID and CC.CONTRACT_ID = ? group by CA.GROUPNUMBER ");
			DbUtils.bind(stmt, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
				rules.put(rs.getInt(1), rs.getInt(2));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rules;
	}

	/** Gives the contract's emblem templates the rule, and the contract the rule for their attribute. */
	@Override
	public void updateCompliancyRuleForEmblemTemplates(long contractID, int contractAttributeRule) throws ServerArchipelException
	{
		// The emblem templates are updated first, then the contract's compliancy for attribute 180
		// is upserted with the same rule.
		update("update CONTRACTEMBTEMP set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? ", contractAttributeRule,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), contractID);
		updateContractCompliancyForContractIDAndCombinedWithID(contractID, ATTRIBUTE_EMBLEM_TEMPLATES, contractAttributeRule);
	}

	/** Gives the contract's wearer functions the rule, and the contract the rule for their attribute. */
	@Override
	public void updateCompliancyRuleForWearerFunctions(long contractID, int contractAttributeRule) throws ServerArchipelException
	{
		// Like the emblem template method, but for the wearer function table and attribute 181.
		update("update CONTRACTWEARERFUNCTION set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? ", contractAttributeRule,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), contractID);
		updateContractCompliancyForContractIDAndCombinedWithID(contractID, ATTRIBUTE_WEARER_FUNCTIONS, contractAttributeRule);
	}
}
