/*
 * Stores the wearer functions offered under a contract in CONTRACTWEARERFUNCTION, each a child of
 * its contract in PDPOChild, and reads them joined with WEARERFUNCTION for code and description.
 * create, store and remove run the statements handed to the base constructor, with the contract as
 * parent id. Loads and lists go through query, which appends a where clause to SELECT and turns
 * each row into an object with toFunction. Before a wearer function is removed, its rows in
 * CONTRACTWEARERFUNCBRAND and CONTRACTWEARERFUNCCUST are deleted.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the wearer functions of a contract (table CONTRACTWEARERFUNCTION: the
 * wearer function, WEARERFUNCTION_ID, offered under the contract with its compliancy rule). The
 * customers' own wearer functions made from it are linked in CONTRACTWEARERFUNCCUST; its standard
 * inventory lines are in CONTRACTSTDINVENTORY. As for contract emblem templates, a NULL
 * COMPLIANCYRULE is read as 999 and 999 is written back as NULL.
 */
@Repository
public final class PDContractWearerFunction extends PDPOChild<ContractWearerFunction> implements IPDContractWearerFunction {

	/**
	 * The in-memory compliancy rule for NULL in the table; rule() and toFunction convert between
	 * the two.
	 */
	private static final int NO_RULE = 999;

	/**
	 * The column order here is the index order used in toFunction, 0 to 7.
	 */
	private static final String SELECT = "select CWF.CONTRACTWEARERFUNCTION_ID, CWF.CONTRACT_ID, CWF.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, "
			+ "CWF.COMPLIANCYRULE, CWF.SYSTEMUSER_ID, CWF.TIMESTAMP from CONTRACTWEARERFUNCTION CWF "
			+ "left outer join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = CWF.WEARERFUNCTION_ID ";

	public PDContractWearerFunction() {
		// The insert takes the id first; the update binds the id last, in its where clause.
		super("insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, CONTRACT_ID, WEARERFUNCTION_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")",
				"update CONTRACTWEARERFUNCTION set CONTRACT_ID = ?, WEARERFUNCTION_ID = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CONTRACTWEARERFUNCTION_ID = ?",
				"delete from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ?");
		// Removes every wearer function of one contract, the parent.
		REMOVE_ALL = "delete from CONTRACTWEARERFUNCTION where CONTRACT_ID = ?";
		LOAD = SELECT + "where CWF.CONTRACTWEARERFUNCTION_ID = ?";
		// for update locks the row while its last user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ? for update";
	}

	private static Integer rule(ContractWearerFunction cwf) {
		return cwf.getCompliancyRule() == NO_RULE ? null : Integer.valueOf(cwf.getCompliancyRule());
	}

	private static Long wearerFunctionID(ContractWearerFunction cwf) {
		// With no wearer function it binds NULL; otherwise the wearer function's id goes through
		// fk.
		return cwf.getWearerFunction() == null ? null : fk(cwf.getWearerFunction().getID());
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractWearerFunction cwf, long sysUserID) throws Exception {
		// A new id is drawn for each insert and returned; the parent id is copied onto the object
		// as its contract.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTWEARERFUNCTION");
		cwf.setContractID(parentID);
		DbUtils.bind(stmt, id, parentID, wearerFunctionID(cwf), rule(cwf), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractWearerFunction cwf, long sysUserID) throws Exception {
		// The parent id is written back as CONTRACT_ID, so the row follows whatever contract the
		// caller passes. If no row is updated, NO_DATA_FOUND is raised.
		DbUtils.bind(stmt, parentID, wearerFunctionID(cwf), rule(cwf), sysUserID, now(), cwf.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ContractWearerFunction) po).getContractID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "contract wearer function " + po.getID();
	}

	/** Its brand links and the links of customer wearer functions made from it go with it. */
	@Override
	protected void actionsBeforeRemove(long parentID, ContractWearerFunction cwf) throws ServerArchipelException {
		// Routes through actionsBeforeRemovePO so both removal paths delete the same link rows.
		actionsBeforeRemovePO(cwf.getID());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// The link rows are deleted first, so none is left naming the removed wearer function.
		execute("delete from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCTION_ID = ?", id);
		execute("delete from CONTRACTWEARERFUNCCUST where CONTRACTWEARERFUNCTION_ID = ?", id);
	}

	private static ContractWearerFunction toFunction(Object[] row) {
		ContractWearerFunction cwf = new ContractWearerFunction(toLong(row[0]));
		cwf.setContractID(toLong(row[1]));
		// row[2] is NULL when no wearer function is set, and the object then has no wearer
		// function rather than an empty one.
		if (row[2] != null) {
			WearerFunction wf = new WearerFunction(toLong(row[2]));
			wf.setCode(toStr(row[3]));
			wf.setDescription(toStr(row[4]));
			cwf.setWearerFunction(wf);
		}
		cwf.setCompliancyRule(row[5] == null ? NO_RULE : toInt(row[5]));
		cwf.setSystemUserID(toLong(row[6]));
		cwf.setTimestamp(toTimestamp(row[7]));
		return cwf;
	}

	private ArrayList<ContractWearerFunction> query(String where, Object... params) throws ServerArchipelException {
		ArrayList<ContractWearerFunction> list = new ArrayList<ContractWearerFunction>();
		for (Object[] row : rows(SELECT + where, params)) {
			list.add(toFunction(row));
		}
		return list;
	}

	/** The wearer functions of the contract, by code of the wearer function. */
	@Override
	public ArrayList<ContractWearerFunction> loadAll(long contractID) throws ServerArchipelException {
		// The id as second sort key gives a fixed order among rows that share a code or have a
		// NULL code.
		return query("where CWF.CONTRACT_ID = ? order by WF.CODE, CWF.CONTRACTWEARERFUNCTION_ID", contractID);
	}

	/**
	 * The wearer functions of the contract offered for copying to the customers added to it (as
	 * the contract emblem templates are): those whose wearer function is set.
	 */
	@Override
	public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException {
		// Rows without a wearer function are left out.
		return query("where CWF.CONTRACT_ID = ? and CWF.WEARERFUNCTION_ID is not null order by WF.CODE", contractID);
	}

	@Override
	public void load(ContractWearerFunction cwf) throws ServerArchipelException {
		ArrayList<ContractWearerFunction> found = query("where CWF.CONTRACTWEARERFUNCTION_ID = ?", cwf.getID());
		if (found.isEmpty()) {
			// A missing row is passed to the handler; if the handler returns, the object is left
			// unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ContractWearerFunction loaded = found.get(0);
		// The fields are copied onto the given object, so the caller's own reference is the one
		// that gets filled.
		cwf.setContractID(loaded.getContractID());
		cwf.setWearerFunction(loaded.getWearerFunction());
		cwf.setCompliancyRule(loaded.getCompliancyRule());
		cwf.setSystemUserID(loaded.getSystemUserID());
		cwf.setTimestamp(loaded.getTimestamp());
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "contractID" and "CONTRACT" (exact case) map to the contract column and "wearerFunction"
		// to the wearer function column; anything else gives null.
		if ("contractID".equals(property) || "CONTRACT".equals(property)) {
			return "CWF.CONTRACT_ID";
		}
		if ("wearerFunction".equals(property)) {
			return "CWF.WEARERFUNCTION_ID";
		}
		return null;
	}
}
