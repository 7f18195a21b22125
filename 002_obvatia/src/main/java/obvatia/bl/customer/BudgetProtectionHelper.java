package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Budget protection helpers: a new distribution point takes over the budget protection of its
 * customer.
 */
@Service
public class BudgetProtectionHelper {

	/**
	 * A new budget protection for the distribution point with the settings (covered garment costs
	 * and percentages) of the budget protection of its customer, flagged for insert. Null when the
	 * customer has no budget protection.
	 */
	public CustomerBudgetProtection getDistribPointBGProtectionFromCustomer(DistributionPoint dip) throws ServerArchipelException {
		if (dip == null) {
			return null;
		}
		Customer customer = null;
		Department department = dip.getDepartment();
		if (department != null) {
			customer = department.getCustomer();
		}
		// A protection already loaded on the customer is used first; the database is read only
		// when it is missing.
		CustomerBudgetProtection customerProtection = customer != null ? customer.getCustomerBudgetProtection() : null;
		if (customerProtection == null) {
			long customerID = customer != null ? customer.getID() : 0L;
			// When the department's customer is not set or has no ID, the customer ID is looked up
			// from the department row.
			if (customerID <= 0 && department != null && department.getID() > 0) {
				customerID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(department.getID()));
			}
			// Without a customer ID there is nothing to copy from.
			if (customerID <= 0) {
				return null;
			}
			// the budget protection of a customer is stored under the customer's id
			customerProtection = new CustomerBudgetProtection(customerID);
			try {
				Main.getBean(IPDCustomerBudgetProtection.class).loadInfo(customerProtection, false);
			} catch (NoDataFoundException ndfe) {
				return null;
			}
		}
		// Only the settings are copied into a new object, so the customer's protection itself is
		// never changed.
		CustomerBudgetProtection protection = new CustomerBudgetProtection();
		protection.setGarmentLoss(customerProtection.isGarmentLoss());
		protection.setGarmentMaintenance(customerProtection.isGarmentMaintenance());
		protection.setGarmentRepair(customerProtection.isGarmentRepair());
		protection.setGarmentSetup(customerProtection.isGarmentSetup());
		protection.setMBYOPercentage(customerProtection.getMBYOPercentage());
		protection.setMaterialMaintenacePercentage(customerProtection.getMaterialMaintenacePercentage());
		protection.setDbFlag('I');
		return protection;
	}
}
