/*
 * Keeps the links between a contract brand and contract wearer functions in
 * CONTRACTWEARERFUNCBRAND, and reads them joined with the wearer function and its
 * CONTRACTWEARERFUNCTION row. A link has no id of its own: it carries the contract wearer
 * function's id, and the brand id arrives as the parent id from PDPOChild. PDPOChild runs create,
 * store and remove with the statements handed to its constructor. The list and load methods build
 * links through toLink, each holding a new ContractWearerFunction read from the same row.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractWearerFuncBrand;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the links between contract brands and contract wearer functions (table
 * CONTRACTWEARERFUNCBRAND). As for contract products and customers of a brand, the link's ID is
 * the contract wearer function's ID and the brand is its parent.
 */
@Repository
public final class PDContractWearerFuncBrand extends PDPOChild<ContractWearerFuncBrand> implements IPDContractWearerFuncBrand {

	/**
	 * Columns 0 to 5 of every row given to toLink; the queries append any further columns after
	 * these.
	 */
	private static final String COLUMNS = "CWF.CONTRACTWEARERFUNCTION_ID, CWF.CONTRACT_ID, CWF.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, CWF.COMPLIANCYRULE ";

	/**
	 * A left outer join, so a contract wearer function without a wearer function still gives a
	 * row, with NULL code and description.
	 */
	private static final String FROM_FUNCTION = " from CONTRACTWEARERFUNCTION CWF left outer join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = CWF.WEARERFUNCTION_ID ";

	public PDContractWearerFuncBrand() {
		// The update can only refresh the audit columns, because the two key columns are the whole
		// content of a link.
		super("insert into CONTRACTWEARERFUNCBRAND (CONTRACTWEARERFUNCTION_ID, CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update CONTRACTWEARERFUNCBRAND set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTWEARERFUNCTION_ID = ? and CONTRACTBRAND_ID = ?",
				"delete from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCTION_ID = ? and CONTRACTBRAND_ID = ?");
		// Removes every link of one brand, the parent.
		REMOVE_ALL = "delete from CONTRACTWEARERFUNCBRAND where CONTRACTBRAND_ID = ?";
		// Can match several rows, one for each brand linked to the wearer function.
		LOAD = "select CONTRACTBRAND_ID from CONTRACTWEARERFUNCBRAND where CONTRACTWEARERFUNCTION_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractWearerFuncBrand link, long sysUserID) throws Exception {
		// The parent id is copied onto the link before binding, so after the insert the object
		// names its brand.
		link.setContractBrandID(parentID);
		DbUtils.bind(stmt, link.getID(), parentID, sysUserID, now());
		stmt.executeUpdate();
		return link.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractWearerFuncBrand link, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sysUserID, now(), link.getID(), parentID);
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** A link is deleted by its wearer function and brand together. */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractWearerFuncBrand link) throws SQLException {
		// The link's own brand is used when it is set; a brand id of 0 or below falls back to the
		// parent id.
		DbUtils.bind(stmt, link.getID(), link.getContractBrandID() > 0 ? link.getContractBrandID() : parentID);
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ContractWearerFuncBrand) po).getContractBrandID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "wearer function " + po.getID() + " of brand " + ((ContractWearerFuncBrand) po).getContractBrandID();
	}

	private static ContractWearerFuncBrand toLink(Object[] row, long brandID) {
		ContractWearerFunction cwf = new ContractWearerFunction(toLong(row[0]));
		cwf.setContractID(toLong(row[1]));
		if (row[2] != null) {
			WearerFunction wf = new WearerFunction(toLong(row[2]));
			wf.setCode(toStr(row[3]));
			wf.setDescription(toStr(row[4]));
			cwf.setWearerFunction(wf);
		}
		// A NULL rule becomes 999, as in PDContractWearerFunction.
		cwf.setCompliancyRule(row[5] == null ? 999 : toInt(row[5]));
		ContractWearerFuncBrand link = new ContractWearerFuncBrand(cwf.getID());
		link.setContractBrandID(brandID);
		link.setContractWearerFunction(cwf);
		// Rows from loadAll and load carry audit columns at 6 and 7.
		// getAvailableContractWearerFunctionsForBrand passes only the 6 base columns, so the audit
		// fields of those new links stay unset.
		if (row.length > 6) {
			link.setSystemUserID(toLong(row[6]));
			link.setTimestamp(toTimestamp(row[7]));
		}
		return link;
	}

	/** The wearer functions linked to the brand. */
	@Override
	public ArrayList<ContractWearerFuncBrand> loadAll(long brandID) throws ServerArchipelException {
		ArrayList<ContractWearerFuncBrand> links = new ArrayList<ContractWearerFuncBrand>();
		// The inner join on CWFB keeps only the wearer functions linked to this brand, ordered by
		// wearer function code.
		for (Object[] row : rows("select " + COLUMNS + ", CWFB.SYSTEMUSER_ID, CWFB.TIMESTAMP" + FROM_FUNCTION
				+ "join CONTRACTWEARERFUNCBRAND CWFB on CWFB.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID "
				+ "where CWFB.CONTRACTBRAND_ID = ? order by WF.CODE", brandID)) {
			links.add(toLink(row, brandID));
		}
		return links;
	}

	/**
	 * The wearer functions of the contract not linked to the brand yet, as new links to it (ID the
	 * contract wearer function).
	 */
	@Override
	public ArrayList<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException {
		ArrayList<ContractWearerFuncBrand> links = new ArrayList<ContractWearerFuncBrand>();
		// not exists leaves out the wearer functions already linked to this brand, so none of the
		// links returned is stored yet.
		for (Object[] row : rows("select " + COLUMNS + FROM_FUNCTION + "where CWF.CONTRACT_ID = ? and not exists (select 1 from CONTRACTWEARERFUNCBRAND CWFB "
				+ "where CWFB.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID and CWFB.CONTRACTBRAND_ID = ?) order by WF.CODE", contractID, brandID)) {
			links.add(toLink(row, brandID));
		}
		return links;
	}

	/** Reads the link of the wearer function; with several brands, the one the object names. */
	@Override
	public void load(ContractWearerFuncBrand link) throws ServerArchipelException {
		// A brand id of 0 or below makes the brand test true, so any brand linked to the wearer
		// function matches; column 8 holds the brand that matched.
		ArrayList<Object[]> found = rows("select " + COLUMNS + ", CWFB.SYSTEMUSER_ID, CWFB.TIMESTAMP, CWFB.CONTRACTBRAND_ID" + FROM_FUNCTION
				+ "join CONTRACTWEARERFUNCBRAND CWFB on CWFB.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID "
				+ "where CWF.CONTRACTWEARERFUNCTION_ID = ? and (? <= 0 or CWFB.CONTRACTBRAND_ID = ?)", link.getID(), link.getContractBrandID(),
				link.getContractBrandID());
		if (found.isEmpty()) {
			// No match is passed to the handler; if the handler returns, the link is left as it
			// was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// Only the first match is used. The query has no order by, so when several brands match,
		// the database decides which one comes first.
		ContractWearerFuncBrand loaded = toLink(found.get(0), toLong(found.get(0)[8]));
		link.setContractBrandID(loaded.getContractBrandID());
		link.setContractWearerFunction(loaded.getContractWearerFunction());
		link.setSystemUserID(loaded.getSystemUserID());
		link.setTimestamp(loaded.getTimestamp());
	}
}
