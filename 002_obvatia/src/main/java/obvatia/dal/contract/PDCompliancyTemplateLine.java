/*
 * Reads and writes COMPLIANCYTEMPLATELINE rows, each giving one contract attribute a compliancy
 * rule within a template. Every read goes through the private query helper, which joins
 * CONTRACTATTRIBUTE to fill each line's attribute with its internal name and group number.
 * loadInfo, loadAll and the rule check all build on it. Create and store bind the same six values
 * in the same order, with the line ID last and the timestamp always set to the current time.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for COMPLIANCYTEMPLATELINE: the rule a compliancy template gives a contract
 * attribute; children of COMPLIANCYTEMPLATE. A contract the template is applied to takes over
 * these rules.
 */
@Repository
public class PDCompliancyTemplateLine extends PDPOChild<CompliancyTemplateLine> implements IPDCompliancyTemplateLine
{
	/**
	 * Column positions 1 to 7 are what query reads by index. The left outer join keeps a line
	 * whose attribute row is missing; its internal name is then null and its group number reads as
	 * 0 through getInt.
	 */
	private static final String SELECT = "select CTL.COMPLIANCYTEMPLATELINE_ID, CTL.CONTRACTATTRIBUTE_ID, CTL.COMPLIANCYRULE, CTL.SYSTEMUSER_ID, "
			+ "CTL.TIMESTAMP, CA.INTERNALNAME, CA.GROUPNUMBER from COMPLIANCYTEMPLATELINE CTL "
			+ "left outer join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CTL.CONTRACTATTRIBUTE_ID ";

	public PDCompliancyTemplateLine()
	{
		// The line ID is the last column of the insert, as it is the last parameter of the update,
		// so create and store bind their values in one order.
		super("insert into COMPLIANCYTEMPLATELINE (COMPLIANCYTEMPLATE_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "COMPLIANCYTEMPLATELINE_ID) values (" + getParams(6) + ")",
				"update COMPLIANCYTEMPLATELINE set COMPLIANCYTEMPLATE_ID = ?, CONTRACTATTRIBUTE_ID = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? where COMPLIANCYTEMPLATELINE_ID = ? ",
				"delete from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATELINE_ID = ? ");
		LOAD = SELECT + "where CTL.COMPLIANCYTEMPLATELINE_ID = ? ";
		// Deletes every line of one template, keyed by COMPLIANCYTEMPLATE_ID rather than by line
		// ID.
		REMOVE_ALL = "delete from COMPLIANCYTEMPLATELINE where COMPLIANCYTEMPLATE_ID = ? ";
	}

	@Override
	protected long create(PreparedStatement stmt, long templateID, CompliancyTemplateLine line, long sysUserID) throws Exception
	{
		// The new ID is taken before the insert and then set on the line, so the caller holds the
		// stored key.
		long id = getTableNextID(Transaction.getConnection(), "COMPLIANCYTEMPLATELINE");
		DbUtils.bind(stmt, templateID, line.getContractAttribute().getID(), line.getCompliancyRule(), sysUserID,
				new Timestamp(System.currentTimeMillis()), id);
		stmt.execute();
		line.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long templateID, CompliancyTemplateLine line, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, templateID, line.getContractAttribute().getID(), line.getCompliancyRule(), sysUserID,
				new Timestamp(System.currentTimeMillis()), line.getID());
		// Zero updated rows means the line ID no longer exists, and this is reported as a
		// NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Appends the where clause to SELECT and binds the parameters in order. Any exception goes to
	 * ExceptionHandlerServer.handle, and the result set and statement are closed in every case.
	 */
	private ArrayList<CompliancyTemplateLine> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CompliancyTemplateLine> list = new ArrayList<CompliancyTemplateLine>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CompliancyTemplateLine line = new CompliancyTemplateLine(rs.getLong(1));
				ContractAttribute attribute = new ContractAttribute(rs.getLong(2));
				attribute.setInternalName(rs.getString(6));
				attribute.setGroupNumber(rs.getInt(7));
				line.setContractAttribute(attribute);
				line.setCompliancyRule(rs.getInt(3));
				line.setSystemUserID(rs.getLong(4));
				line.setTimestamp(rs.getTimestamp(5));
				line.setDbFlag(' ');
				list.add(line);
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
	public void loadInfo(CompliancyTemplateLine line) throws ServerArchipelException
	{
		// Reuses query for the single ID and copies the fields onto the caller's object instead of
		// replacing it.
		ArrayList<CompliancyTemplateLine> list = query("where CTL.COMPLIANCYTEMPLATELINE_ID = ? ", line.getID());
		if (list.isEmpty())
		{
			// A missing row is reported through the handler as NO_DATA_FOUND. If the handler
			// returns, the line is left unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		line.setContractAttribute(list.get(0).getContractAttribute());
		line.setCompliancyRule(list.get(0).getCompliancyRule());
		line.setSystemUserID(list.get(0).getSystemUserID());
		line.setTimestamp(list.get(0).getTimestamp());
		line.setDbFlag(' ');
	}

	@Override
	public ArrayList<CompliancyTemplateLine> loadAll(long templateID) throws ServerArchipelException
	{
		// Orders by group, then by attribute sequence, then by attribute ID. SEQUENCENUMBER is
		// used only for sorting and is not selected.
		return query("where CTL.COMPLIANCYTEMPLATE_ID = ? order by CA.GROUPNUMBER, CA.SEQUENCENUMBER, CTL.CONTRACTATTRIBUTE_ID ", templateID);
	}

	/**
	 * True when the template gives an attribute a rule of its own: one other than the attribute's
	 * no-value rule, which a contract gets without a template.
	 */
	@Override
	public boolean getNonContractSuggestedRulesForTemplate(long templateID) throws ServerArchipelException
	{
		// The coalesce to -1 makes a null NOVALUERULE count as different. Without it, the <>
		// comparison against null would be unknown and the row would drop out. Example: a rule of
		// 2 with no no-value rule gives 2 <> -1, so the result is true.
		return !query("where CTL.COMPLIANCYTEMPLATE_ID = ? and CTL.COMPLIANCYRULE <> coalesce(CA.NOVALUERULE, -1) ", templateID).isEmpty();
	}

	/** A single line is created or stored only through the template's storeAll, which names the template. */
	@Override
	protected long getParentID(PersistentObject po)
	{
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		// A null object gives an empty message.
		return po == null ? "" : "Compliancy template line " + po.getID();
	}
}
