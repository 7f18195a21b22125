/*
 * Declares the child delegate for compliancy group attributes, adding a read by parent and group
 * number and a contract-wide read of product attribute DTOs.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.CompliancyGroupAttributes;
import obvatia.dal.IPDPOChild;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence delegate of {@link CompliancyGroupAttributes},
 * implemented by {@link PDCompliancyGroupAttributes}.
 */
public interface IPDCompliancyGroupAttributes extends IPDPOChild<CompliancyGroupAttributes> {

	/**
	 * Attributes of the parent that belong to the given attribute group number.
	 */
	public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long parentID, int groupNumber) throws ServerArchipelException;

	/**
	 * Product attribute DTOs of the contract, keyed by an Integer.
	 */
	public HashMap<Integer, DTOCompliancyProductAttributes> loadCompliancyAttributesForContract(long contractID) throws ServerArchipelException;
}
