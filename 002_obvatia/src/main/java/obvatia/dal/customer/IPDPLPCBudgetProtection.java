/*
 * Declares the persistence operations for PLPC budget protection on top of the generic delegate.
 * Lookups go either by customer and product type or by a budget protection id, and the material
 * percentages for an id are fetched by a separate call. The create and store calls that work per
 * customer come in garment and linen pairs. Each store call takes both the edited and the original
 * CustomerBudgetProtection together with a status value.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.MmpSpecificPercentage;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

public interface IPDPLPCBudgetProtection extends IPersistenceDelegate<PLPCBudgetProtection> {

	/**
	 * Takes the same customer and product type keys as the list query below it, but only answers
	 * yes or no.
	 */
	public boolean isPLPCBudgetProtected(long customerId, int productType) throws ServerArchipelException;

	public List<PLPCBudgetProtection> getPLPCBudgetProtected(long customerId, int productType)
			throws ServerArchipelException;

	public PLPCBudgetProtection getPLPCBudgetProtection(long budgetProtectionId) throws ServerArchipelException;

	public List<MmpSpecificPercentage> getPLPCMaterialProtectionPercentage(long budgetProtectionId)
			throws ServerArchipelException;

	public abstract void storeAllPLPCGarmentBudgetProtectionForCustomer(CustomerBudgetProtection customerBudgetProtection,
			CustomerBudgetProtection originalCustomerBudgetProtection, int budgetProtectionInstalledForDefinedProductsStatus)
			throws ServerArchipelException;

	public abstract void storeAllPLPCLinenBudgetProtectionForCustomer(CustomerBudgetProtection customerBudgetProtection,
			CustomerBudgetProtection originalCustomerBudgetProtection, int budgetProtectionInstalledForDefinedProductsStatus)
			throws ServerArchipelException;

	public abstract void createAllPLPCGarmentBudgetProtectionForCustomer(CustomerBudgetProtection customerBudgetProtection)
			throws ServerArchipelException;

	public abstract void createAllPLPCLinenBudgetProtectionForCustomer(CustomerBudgetProtection customerBudgetProtection)
			throws ServerArchipelException;

	/**
	 * Works per product rather than per customer, and exists only in a linen variant.
	 */
	public abstract void storeAllPLPCLinenBudgetProtectionForProduct(long productId, int budgetProtectionInstalledForAllProductsStatus) throws ServerArchipelException;

	public abstract double getMBYOPercentage(long customerId) throws ServerArchipelException;	
}
