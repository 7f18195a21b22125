/*
 * Declares contract attribute persistence with a read by compliancy template and string lists of
 * attributes used in pricing, either per contract or per contract and product.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate of {@link ContractAttribute},
 * implemented by {@link PDContractAttribute}.
 */
public interface IPDContractAttribute extends IPersistenceDelegate<ContractAttribute> {

	/**
	 * Attributes linked to the compliancy template.
	 */
	public ArrayList<ContractAttribute> getContractAttrCollection(long compliancyTemplateID) throws ServerArchipelException;

	/**
	 * Attribute strings the contract's pricing uses.
	 */
	public List<String> getContractAttributesForPricing(long contractID) throws ServerArchipelException;

	/**
	 * Same as the contract-level list, narrowed to one product.
	 */
	public List<String> getContractAttributesForProductPricing(long contractID, long productID) throws ServerArchipelException;
}
