/*
 * Reads and writes CONTRACTBRAND rows under a contract. Inserts and updates go through create and
 * store with the statements given to the parent constructor. Reads go through SqlRows.rows and the
 * toBrand mapper, which depends on the fixed column order of SELECT. Removing a brand by object or
 * by ID first deletes its rows in the two link tables named in actionsBeforeRemove.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractBrand;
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
 * Persistence delegate of the brands of a contract (table CONTRACTBRAND: code and description
 * under the contract). Emblem templates, wearer functions, products and contract customers are
 * linked to a brand in CONTRACTEMBTEMPBRAND, CONTRACTWEARERFUNCBRAND, CONTRACTPRODUCTBRAND and
 * CONTRACTCUSTOMERBRAND.
 */
@Repository
public final class PDContractBrand extends PDPOChild<ContractBrand> implements IPDContractBrand {

	/**
	 * The column order must match the indexes 0 to 5 that toBrand reads.
	 */
	private static final String SELECT = "select CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBRAND ";

	public PDContractBrand() {
		// The ID comes first in the insert but last in the update, and create and store bind their
		// values in those orders.
		super("insert into CONTRACTBRAND (CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update CONTRACTBRAND set CONTRACT_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBRAND_ID = ?",
				"delete from CONTRACTBRAND where CONTRACTBRAND_ID = ?");
		REMOVE_ALL = "delete from CONTRACTBRAND where CONTRACT_ID = ?";
		LOAD = SELECT + "where CONTRACTBRAND_ID = ?";
		// The for update clause locks the brand row until the transaction ends while its user and
		// timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTBRAND where CONTRACTBRAND_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractBrand brand, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTBRAND");
		// The contract ID is put on the brand, so getParentID later returns the parent this brand
		// was created under.
		brand.setContractID(parentID);
		DbUtils.bind(stmt, id, parentID, brand.getCode(), brand.getDescription(), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractBrand brand, long sysUserID) throws Exception {
		// Binds the parentID passed in, not the brand's own contract ID, so the update can move
		// the brand to that contract.
		DbUtils.bind(stmt, parentID, brand.getCode(), brand.getDescription(), sysUserID, now(), brand.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ContractBrand) po).getContractID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "contract brand " + ((ContractBrand) po).getCode();
	}

	/** The links of the brand to emblem templates and wearer functions go with it. */
	@Override
	protected void actionsBeforeRemove(long parentID, ContractBrand brand) throws ServerArchipelException {
		execute("delete from CONTRACTEMBTEMPBRAND where CONTRACTBRAND_ID = ?", brand.getID());
		execute("delete from CONTRACTWEARERFUNCBRAND where CONTRACTBRAND_ID = ?", brand.getID());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Only the ID is known here, so a brand is built with just that ID. The parent ID of 0 is
		// not read by actionsBeforeRemove.
		actionsBeforeRemove(0, new ContractBrand(id));
	}

	private static ContractBrand toBrand(Object[] row) {
		ContractBrand brand = new ContractBrand(toLong(row[0]));
		brand.setContractID(toLong(row[1]));
		brand.setCode(toStr(row[2]));
		brand.setDescription(toStr(row[3]));
		brand.setSystemUserID(toLong(row[4]));
		brand.setTimestamp(toTimestamp(row[5]));
		return brand;
	}

	/** The brands of the contract, by code. */
	@Override
	public ArrayList<ContractBrand> loadAll(long contractID) throws ServerArchipelException {
		ArrayList<ContractBrand> brands = new ArrayList<ContractBrand>();
		for (Object[] row : rows(SELECT + "where CONTRACT_ID = ? order by CODE", contractID)) {
			brands.add(toBrand(row));
		}
		return brands;
	}

	@Override
	public void load(ContractBrand brand) throws ServerArchipelException {
		// Copies the loaded values onto the given brand. A missing row is reported as
		// NO_DATA_FOUND, and the brand is left unchanged if the handler returns.
		ArrayList<Object[]> found = rows(LOAD, brand.getID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ContractBrand loaded = toBrand(found.get(0));
		brand.setContractID(loaded.getContractID());
		brand.setCode(loaded.getCode());
		brand.setDescription(loaded.getDescription());
		brand.setSystemUserID(loaded.getSystemUserID());
		brand.setTimestamp(loaded.getTimestamp());
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only contractID and code map to columns. Any other property name gives null.
		if ("contractID".equals(property)) {
			return "CONTRACT_ID";
		}
		if ("code".equals(property)) {
			return "CODE";
		}
		return null;
	}
}
