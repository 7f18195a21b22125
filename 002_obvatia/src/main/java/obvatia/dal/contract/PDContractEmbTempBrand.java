/*
 * Keeps the links that attach a contract's emblem templates to one contract brand, keyed by
 * template and brand together. create and store bind the brand passed as parent, while remove
 * prefers the brand already on the link. loadAll, the available-templates query and load all build
 * their results through toLink, which tells the row shapes apart by their length. A template may
 * be linked to several brands, so the update and delete statements name both IDs.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the links between contract brands and contract emblem templates (table
 * CONTRACTEMBTEMPBRAND, which PDContractEmbTemp reads to give a contract customer the templates of
 * its brand). The link's ID is the contract emblem template's ID and the brand is its parent.
 */
@Repository
public final class PDContractEmbTempBrand extends PDPOChild<ContractEmbTempBrand> implements IPDContractEmbTempBrand {

	/**
	 * These are five template columns, which toLink reads at indexes 0 to 4. The trailing space
	 * matters where from follows directly.
	 */
	private static final String COLUMNS = "CET.CONTRACTEMBTEMP_ID, CET.CONTRACT_ID, CET.CODE, CET.DESCRIPTION, CET.ACTIVE ";

	public PDContractEmbTempBrand() {
		super("insert into CONTRACTEMBTEMPBRAND (CONTRACTEMBTEMP_ID, CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")",
				"update CONTRACTEMBTEMPBRAND set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMP_ID = ? and CONTRACTBRAND_ID = ?",
				"delete from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMP_ID = ? and CONTRACTBRAND_ID = ?");
		REMOVE_ALL = "delete from CONTRACTEMBTEMPBRAND where CONTRACTBRAND_ID = ?";
		LOAD = "select CONTRACTBRAND_ID from CONTRACTEMBTEMPBRAND where CONTRACTEMBTEMP_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbTempBrand link, long sysUserID) throws Exception {
		// The brand is written onto the link so that after insert it names its brand, as
		// getParentID and remove read it from there.
		link.setContractBrandID(parentID);
		DbUtils.bind(stmt, link.getID(), parentID, sysUserID, now());
		stmt.executeUpdate();
		return link.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbTempBrand link, long sysUserID) throws Exception {
		// Bound in the update's order: the audit values first, then template and brand for the
		// where clause.
		DbUtils.bind(stmt, sysUserID, now(), link.getID(), parentID);
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** A link is deleted by its emblem template and brand together. */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractEmbTempBrand link) throws SQLException {
		// A link that already names a brand is deleted with that brand, and one with brand 0 or
		// below falls back to the parent ID passed in. For example, a link to brand 5 removed
		// under parent 9 targets the row for brand 5.
		DbUtils.bind(stmt, link.getID(), link.getContractBrandID() > 0 ? link.getContractBrandID() : parentID);
		// No deleted row means the pair does not exist, which is reported as no data found.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ContractEmbTempBrand) po).getContractBrandID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "emblem template " + po.getID() + " of brand " + ((ContractEmbTempBrand) po).getContractBrandID();
	}

	private static ContractEmbTempBrand toLink(Object[] row, long brandID) {
		ContractEmbTemp cet = new ContractEmbTemp(toLong(row[0]));
		cet.setContractID(toLong(row[1]));
		cet.setCode(toStr(row[2]));
		cet.setDescription(toStr(row[3]));
		cet.setActive(isYes(row[4]));
		ContractEmbTempBrand link = new ContractEmbTempBrand(cet.getID());
		link.setContractBrandID(brandID);
		link.setContractEmbTemp(cet);
		// Rows from loadAll and load carry the link's audit columns at indexes 5 and 6. Rows from
		// the available-templates query have only five columns and leave them unset, since no link
		// exists yet.
		if (row.length > 5) {
			link.setSystemUserID(toLong(row[5]));
			link.setTimestamp(toTimestamp(row[6]));
		}
		return link;
	}

	/** The emblem templates linked to the brand. */
	@Override
	public ArrayList<ContractEmbTempBrand> loadAll(long brandID) throws ServerArchipelException {
		ArrayList<ContractEmbTempBrand> links = new ArrayList<ContractEmbTempBrand>();
		// The inner join keeps only templates linked to this brand, sorted by template code.
		for (Object[] row : rows("select " + COLUMNS + ", CETB.SYSTEMUSER_ID, CETB.TIMESTAMP from CONTRACTEMBTEMP CET "
				+ "join CONTRACTEMBTEMPBRAND CETB on CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID where CETB.CONTRACTBRAND_ID = ? order by CET.CODE", brandID)) {
			links.add(toLink(row, brandID));
		}
		return links;
	}

	/**
	 * The emblem templates of the contract not linked to the brand yet, as new links to it (ID the
	 * contract emblem template).
	 */
	@Override
	public ArrayList<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException {
		ArrayList<ContractEmbTempBrand> links = new ArrayList<ContractEmbTempBrand>();
		// The not exists test looks only at links to this brand, so a template already linked to
		// another brand is still offered.
		for (Object[] row : rows("select " + COLUMNS + "from CONTRACTEMBTEMP CET where CET.CONTRACT_ID = ? and not exists (select 1 from CONTRACTEMBTEMPBRAND CETB "
				+ "where CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID and CETB.CONTRACTBRAND_ID = ?) order by CET.CODE", contractID, brandID)) {
			links.add(toLink(row, brandID));
		}
		return links;
	}

	/** Reads the link of the emblem template; with several brands, the one the object names. */
	@Override
	public void load(ContractEmbTempBrand link) throws ServerArchipelException {
		// The brand ID is bound twice. When it is 0 or below, the first test is true and any link
		// of the template matches; otherwise only the link to that brand does.
		ArrayList<Object[]> found = rows("select " + COLUMNS + ", CETB.SYSTEMUSER_ID, CETB.TIMESTAMP, CETB.CONTRACTBRAND_ID from CONTRACTEMBTEMP CET "
				+ "join CONTRACTEMBTEMPBRAND CETB on CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID "
				+ "where CET.CONTRACTEMBTEMP_ID = ? and (? <= 0 or CETB.CONTRACTBRAND_ID = ?)", link.getID(), link.getContractBrandID(), link.getContractBrandID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// Index 7 is CETB.CONTRACTBRAND_ID, after the five template columns and the two audit
		// columns. When several links match, the first returned row is used.
		ContractEmbTempBrand loaded = toLink(found.get(0), toLong(found.get(0)[7]));
		link.setContractBrandID(loaded.getContractBrandID());
		link.setContractEmbTemp(loaded.getContractEmbTemp());
		link.setSystemUserID(loaded.getSystemUserID());
		link.setTimestamp(loaded.getTimestamp());
	}
}
