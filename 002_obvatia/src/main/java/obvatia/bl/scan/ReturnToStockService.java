/*
 * Derives the values shown when a unique item is returned to stock: its age in weeks, its residual
 * value percentage, the product-list-per-customer entry used for pricing, and its replacement
 * price. fillDeterminedValues calls the other methods. For the BNL company, a reason code picked
 * from the item's flags may select a residual value scheme specific to that reason code. Residual
 * value comes from the garment itself, from a fixed 0 or 100 when no customer is set, or from a
 * scheme based on age, washes or relative replacement value. Lookup failures go to
 * ExceptionHandler and give 0 or null.
 */
package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ReturnToStockService extends GenericService  {
	/**
	 * Finds the entry for a customer, product, size and finishing method at a date.
	 */
	private transient IPDProductListPerCustomer pdProductListPerCustomer;	
	/**
	 * Finds a residual value scheme per entry and reason code; it is consulted for BNL only.
	 */
	private transient IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;

	/**
	 * The entry is stored on the DTO first because determineReplacementPrice reads it back from
	 * there. With no customer, the residual value is 0.0 and the entry is null, so the replacement
	 * price is also 0.0.
	 */
	public void fillDeterminedValues(DTOUniqueItemReturnToStock dtoUi) throws ServerArchipelException {

		UniqueItem ui = dtoUi.getUniqueItem();
		Customer customer = dtoUi.getUniqueItem().getCustomer();

		ReasonCode rc = null;
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			rc = getDefaultReasonCodeFromFlags(ui);
		}


		dtoUi.setAgeInWeeks(determineAgeInWeeks(ui));
		dtoUi.setResidualValuePercentage(customer == null ? 0.0 : determineResidualValue(ui, rc));
		dtoUi.setResidualPlpc(customer == null ? null : determinePlpcForResidual(ui, customer.getID()));
		dtoUi.setReplacementPrice(determineReplacementPrice(ui, dtoUi.getResidualPlpc(), rc));
	}

	/**
	 * Among flags that carry a default reason code, a lower priority number wins and ties go to
	 * the later start date. For example, priority 2, then priority 1 started earlier, then
	 * priority 1 started later yields the last one. The result is null when there are no flags or
	 * none has a reason code.
	 */
	public ReasonCode getDefaultReasonCodeFromFlags(UniqueItem ui) {

		List allFlags = ui.getAllUniqueItemFlags();
		ReasonCode rc = null;
		if (allFlags != null && allFlags.size() > 0) {
			short highestFlagPriority = 999;
			Date mostRecentFlagStartDate = ABSUtil.getABSMinDate();


			Flag f = null;
			Date flagStartDate = null;
			boolean thisIsTheOne = false;
			for (Iterator it = allFlags.iterator(); it.hasNext();) {
				f = (Flag) it.next();
				if (f.getDefaultReasonCode() == null) {
					continue;
				}
				if (f instanceof UniqueItemFlag) {
					flagStartDate = ((UniqueItemFlag) f).getStartDate();
				}
				if (f instanceof WearerFlag) {
					flagStartDate = ((WearerFlag) f).getStartDate();
				}
				/* 
				 * A lower priority number wins; with equal priority the flag
				 * with the most recent start date wins.
				 */
				thisIsTheOne = f.getPriority() < highestFlagPriority ||
						(f.getPriority() == highestFlagPriority &&
						ABSUtil.compareSQLDates(flagStartDate, mostRecentFlagStartDate) > 0);

				if (thisIsTheOne) {
					rc = f.getDefaultReasonCode();
					highestFlagPriority = f.getPriority();
					mostRecentFlagStartDate = flagStartDate;
				}
			}
			return rc;
		} else {
			return rc;
		}

	}

	private double determineResidualValue(UniqueItem ui, ReasonCode reasonCode) throws ServerArchipelException {
		// A positive value stored on the garment is used directly unless the RESIDUALVALUEHISTORY
		// module is active.
		if (ui.getResidualValue() > 0.0 && !AppServer.getInstance().hasModule("RESIDUALVALUEHISTORY")) {
			// take value from garment
			return ui.getResidualValue();
		}

		long customerId = -1L;
		ProductListPerCustomer plpc = null;
		ResidualValueScheme rvs;
		int age = 0;

		try {
			// A negative result means the missing-customer rule did not decide.
			double value = getResidualValueForMissingUICust(ui);
			if (value >= 0.0) {
				return value;
			} else {
				customerId = determineCustomerID(ui);
				plpc = determinePlpcForResidual(ui, customerId);

				if (plpc == null) {

					return 0.0;
				}

				rvs = determineResidualValueScheme(reasonCode, plpc);

				// calculation basis: 1 = age in weeks, 2 = washes, 3 = relative replacement value
				if (rvs.getCalculationBasis() == 1) {
					age = determineAgeInWeeks(ui);
				} else if (rvs.getCalculationBasis() == 2) {
					age = ui.getWashesTotal();
				} else if (rvs.getCalculationBasis() == 3) {
					return determineResidualValueForReplPrice(ui, plpc, rvs);
				}

				if (rvs.getCalculationBasis() == 3) {
					return 0.0;//is not expected to ever run from here.
				}
				else if (age == 0) {
					return 100.0;
				}

				// An age outside every definition of the scheme gives 0.
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if (def == null) {
					return 0.0;

				}
				return def.getCalculatedValue(age);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return 0.0;
		}

	}
	
	/**
	 * Decides only when the item has no customer. A non-pool item, or one with a related customer,
	 * gives 0; a pool item without a last customer gives 100; anything else gives -1, meaning no
	 * decision.
	 */
	public double getResidualValueForMissingUICust(UniqueItem ui) {
		
        double value = -1.0;
        if (ui.getCustomer() == null) {
            if (ui.getPoolItem() != 1 || ui.getRelatedCustomer() != null) {
                value = 0;
            } else if (ui.getLastCustomer() == null) {
                value = 100;
            }
        }
        return value;
	}
	
	

	/**
	 * A pool item with no related customer but with a last customer is valued for that last
	 * customer; otherwise the current customer, which must be set, is used.
	 */
	public long determineCustomerID(UniqueItem ui) {
		long customerId = -1;
		if (ui.getPoolItem() == 1 && ui.getRelatedCustomer() == null && ui.getLastCustomer() != null) {
			customerId = ui.getLastCustomer().getID();
		}
		if (customerId == -1) {
			customerId = ui.getCustomer().getID();
		}
		return customerId;
	}

	/**
	 * Passes today's type 3 price, or 0 if there is none or the lookup fails, to the scan
	 * procedures and returns element 1 of their result; determineReplacementPrice reads element 0.
	 */
	public double determineResidualValueForReplPrice(UniqueItem ui, ProductListPerCustomer plpc, ResidualValueScheme rvs) throws ServerArchipelException {
		// calculation basis: relative replacement value
		double replacementPrice = 0;
		try {
			// price type 3: replacement price
			GenericPrice genPrice = contractService.findPrice(3, plpc, Date.valueOf(LocalDate.now()));

			if (genPrice != null) {
				replacementPrice = genPrice.getPrice();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return  (Double) scanService.getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null, true).get(1);
	}


	/**
	 * A non-pool item tied to a wearer inventory uses the inventory's product, size and finishing
	 * method. A missing finishing method is sent as -1, and any failure yields null.
	 */
	public ProductListPerCustomer determinePlpcForResidual(UniqueItem ui, long customerID) {

		ProductListPerCustomer plpc = null;

		try {
			Product prod;
			SizeDefinition size;
			FinishingMethod finMethod;

			prod = ui.getProduct();
			size = ui.getSizeDefinition();
			finMethod = ui.getFinishingMethod();
			if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
				WearerInventory wearerInv = ((UniqueItemNonPool) ui).getWearerInventory();
				prod = wearerInv.getProduct();
				size = wearerInv.getSizeDefinition();
				finMethod = wearerInv.getFinishingMethod();
			}


			plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(
				Date.valueOf(LocalDate.now()),//todo set date to scan date 
				customerID, prod.getID(), size.getID(), finMethod == null ? -1 : finMethod.getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		return plpc;
	}

	/**
	 * Adds days in circulation before the last issue to days since it and rounds up to weeks: 10 +
	 * 5 = 15 days, 15 / 7.0 = 2.14, so 3.
	 */
	public int determineAgeInWeeks(UniqueItem ui) {
		return (int) Math.ceil((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), Date.valueOf(LocalDate.now()))) / 7.0);
	}

	/**
	 * The scheme's price type picks today's type 3 price or the historical price at first or last
	 * use. Other types, or a failure before a price is set, leave 0.
	 */
	private double determineReplacementPrice(UniqueItem ui, ProductListPerCustomer plpc, ReasonCode rc) {
		double replacementPrice = 0;
		UniqueItemFixedInfo uif;
		try {
			if (plpc == null) {
				return 0.0;
			}

			ResidualValueScheme rvs = determineResidualValueScheme(rc, plpc);

			// replacement price type: 1 = current price, 2 = first use, 3 = last use
			if (rvs.getReplacementPriceType() == 1) {
				GenericPrice price = null;
				try {
					price = contractService.findPrice(3, plpc, new Date(System.currentTimeMillis()));
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				if (price != null) {
					replacementPrice = price.getPrice();
				}
			} else if (rvs.getReplacementPriceType() == 2) {
				uif = ui.getUniqueItemFixedInfo();
				if (uif != null) {
					replacementPrice = uif.getHistReplacementPriceFirstUse();
				}

			} else if (rvs.getReplacementPriceType() == 3) {
				uif = ui.getUniqueItemFixedInfo();
				if (uif != null) {
					replacementPrice = uif.getHistReplacementPriceLastUse();
				}
			}

			// Without the history module, a scheme based on relative replacement value replaces
			// the price with element 0 of the scan procedures' result.
			if (AppServer.getInstance().hasModule("RESIDUALVALUEHISTORY")) {
				// noop
			} else {
				if (rvs.getCalculationBasis() == 3) {
					replacementPrice = (Double) scanService.getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null, true).get(0);
				}
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		return replacementPrice;

	}

	/**
	 * A price of 40.0 at a residual of 25 percent gives 10.0.
	 */
	public double determineReplacementValue(UniqueItem ui, ProductListPerCustomer plpc, ReasonCode rc, double residualValue) {

		double replacementPrice = determineReplacementPrice(ui, plpc, rc);

		return (replacementPrice * residualValue) / 100;

	}


	/**
	 * For BNL with a reason code, the reason-specific scheme is tried first, falling back to the
	 * entry's own scheme; either way it is reloaded in full by ID.
	 */
	public ResidualValueScheme determineResidualValueScheme(ReasonCode reasonCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		ResidualValueScheme rvs = null;

		if (CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()) && reasonCode != null) {
			rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCode.getID());
		}

		if (rvs == null) {
			rvs = plpc.getResidualValueScheme();
		}
		rvs = contractService.genericLoad(rvs.getID(), ResidualValueScheme.class);
		return rvs;
	}
}
