/*
 * Declares the saving of SupplyChainRules under a parent ID and their lookup by level, definition
 * level and grade category, on top of the IPDPOChild contract.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOSupplyChainRules;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Persistence delegate for SupplyChainRules, implemented by PDSupplyChainRules.
 */
public interface IPDSupplyChainRules extends IPDPOChild<SupplyChainRules> {

	/**
	 * Works on a statement the caller supplies and lets SQLException escape unwrapped, unlike the
	 * lookup below.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, SupplyChainRules supplychainrules, long sysUserID, boolean createOperation) throws SQLException;

	public DTOSupplyChainRules getSupplyChainRule(long levelID, int definitionLevel, int gradeCategory) throws ServerArchipelException;
}
