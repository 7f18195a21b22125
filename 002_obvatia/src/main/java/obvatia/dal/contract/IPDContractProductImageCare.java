/*
 * Declares persistence for the image care settings of contract products, with a lookup of the int
 * compliancy rule kept for one contract product.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductImageCare;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate of {@link ContractProductImageCare},
 * implemented by {@link PDContractProductImageCare}.
 */
public interface IPDContractProductImageCare extends IPersistenceDelegate<ContractProductImageCare> {

	public int getImageCareCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException;
}
