package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
	private IPDSizeDefinition pdSizeDefinition;
	private boolean hasChargeSpecialSize;

	/**
	 * Gathers prices from every price list when findAllOfThem is true, otherwise returns the first
	 * non-empty result. Each price gets the priority of the list it came from. Returns null for a
	 * null or empty list, an inapplicable price type, or no price found; in collect-all mode the
	 * result stays null unless at least one list yielded prices.
	 */
	@Override
	public ArrayList findAllPrices(int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate,
			boolean findAllOfThem) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice p = null;
		ArrayList price = null;
		ArrayList allPricesForAllPriceLists = null;
		Iterator itp = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			// A list entry without a general price list stands for the customer's own prices;
			// otherwise the referenced general list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerPrice(priceType, po, date, endDate);
			} else {
				price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, endDate);
			}

			if (price != null && !price.isEmpty()) {
				if (allPricesForAllPriceLists == null) {
					allPricesForAllPriceLists = new ArrayList();
				}
	
				itp = price.iterator();
				while (itp.hasNext()) {
					p = (GenericPrice) itp.next();
					// Priority is written onto the price objects themselves, so later lists
					// overwrite nothing already set but each returned price carries its source
					// list's priority.
					p.setPriority(priceListPerCustomer.getPriority());
				}
	
				if (!findAllOfThem) {
					return price;
				}
				allPricesForAllPriceLists.addAll(price);
			}
		}
	
		if (findAllOfThem) {
			return allPricesForAllPriceLists;
		}
	
		return null;
	}

	@Override
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date)
			throws ServerArchipelException {
		return findPrice(priceType, priceLists, po, date, false);
	}

	/**
	 * Returns the first price found across the lists, in list order, tagged with that list's
	 * priority; null on empty input, an inapplicable type, or no match.
	 */
	@Override
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date,
			boolean exactMatchPLPC) throws ServerArchipelException {
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true);
			} else {
				price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	/**
	 * Looks for a price at date first, then falls back to a price starting from dateNext. When
	 * date is null the fallback requires an exact start date match, so only a price starting
	 * exactly at dateNext is taken.
	 */
	@Override
	public GenericPrice findFuturePrice(int priceType, ArrayList priceLists, PersistentObject po, Date dateNext,
			boolean exactMatchPLPC, Date date) throws ServerArchipelException {
		boolean exactMatchStartDate = date == null ? true : false;
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (date != null) {
					price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true, false);
				}
			    if (price == null) {
			    	price = findCustomerPrice(priceType, po, dateNext, exactMatchPLPC, false, exactMatchStartDate);
			    }
			} else {
				if (date != null) {
					price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true,
						false);
			    }
				
			    if (price == null) {
			    	price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, dateNext, false,
				    		exactMatchStartDate);
			    }
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	/**
	 * Same first-match-in-list-order rule as findPrice, for repair prices. No applicability check
	 * is made here.
	 */
	@Override
	public GenericRepairPrice findRepairPrice(ArrayList priceLists, RepairType repairType, Customer customer,
			Date date) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRepairPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerRepairPrice(repairType, customer, date);
			} else {
				price = findGeneralRepairPrice(priceListPerCustomer.getGeneralPriceList(), repairType, date);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
		return findChangesPerWeekPrices(po, date, false);
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq)
			throws ServerArchipelException {
		return findChangesPerWeekPrices(po, date, checkFreq, false);
	}

	/**
	 * Loads the customer's active rent price lists (type 2) for the date before searching them; an
	 * inapplicable product returns null before any lists are loaded.
	 */
	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (!isPriceApplicable(2, po)) {
			return null;
		}

		Customer customer = new Customer(po.getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);

		return findChangesPerWeekPrices(priceLists, po, date, checkFreq, matchExactCustomerFrequency);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean useSysSettingSetPricePerChange)
			throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, false, useSysSettingSetPricePerChange);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, false, false);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
	}

	/**
	 * Resolves a changes-per-week rent price from the customer's active rent price lists (type 2),
	 * walking them in the order returned. Without best-fit, the first non-null price wins. With
	 * best-fit, only a price whose changes per week equals noOfChanges, or is -1, returns at once;
	 * otherwise the highest changes-per-week candidate seen is returned.
	 */
	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRentPrice price = null;
		GenericRentPrice previousPrice = null;
		// The caller's request to use the system setting only takes effect when
		// isSetPricePerChange() also holds, so passing true alone does not switch it on.
		useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();
		int changesPerWeekPricing = 0;
		// Any failure reading CHANGESPERWEEKPRICING, including a missing session or business unit,
		// falls back to 0, which enables the fallback lookups below that are gated on
		// changesPerWeekPricing == 0.
		try {
			changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
		} catch (Exception e) {
			changesPerWeekPricing = 0;
		}
		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)) {
					price = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, customerID,
							productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange);
					if (price == null) {
						// The second, broader lookup is only tried for rent type 2 on the star
						// size definition; other sizes keep the null result of the first lookup.
						if (typeOfRent == 2 && sizeDefinitionID == pdSizeDefinition.getSizeStarID()) {
							price = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
									customerID, productID, sizeDefinitionID, finishingMethodID, date,
									changesPerWeekPricing == 0, useSysSettingSetPricePerChange);
						}
					}
				} else {
					price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
							finishingMethodID, date, true, true, true, false, useSysSettingSetPricePerChange);
					// When called from wearer inventory, the type 2 retry is not limited to the
					// star size, so any size gets the second lookup.
					if (fromWearerInv) {
						if (price == null && typeOfRent == 2) {
							price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
									finishingMethodID, date, true, true, true, changesPerWeekPricing == 0,
									useSysSettingSetPricePerChange);
						}
					} else {
						if (price == null && typeOfRent == 2
								&& sizeDefinitionID == pdSizeDefinition.getSizeStarID()) {
							price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
									finishingMethodID, date, true, true, true, changesPerWeekPricing == 0,
									useSysSettingSetPricePerChange);
						}
					}
				}
			} else {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(customerID)) {
						price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
								priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID,
								finishingMethodID, date, true, changesPerWeekPricing == 0,
								useSysSettingSetPricePerChange, false);
					} else {
						price = findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
								priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID,
								finishingMethodID, date, true, changesPerWeekPricing == 0,
								useSysSettingSetPricePerChange, false);
					}
				} else {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
							productID, sizeDefinitionID, finishingMethodID, date, true, changesPerWeekPricing == 0,
							useSysSettingSetPricePerChange, false);
				}
			}
			if (!findBestFitPriceForGivenNoOfChanges) {
				if (price != null) {
					price.setPriority(priceListPerCustomer.getPriority());
					return price;
				}
			} else {
				if (price != null) {
					// A changes-per-week value of -1 is accepted as a match for any requested
					// number of changes.
					if (price.getChangesPerWeek() == noOfChanges || price.getChangesPerWeek() == -1) {
						price.setPriority(priceListPerCustomer.getPriority());
						return price;
					}
					// no exact match: keep the price with the most changes per week as the best fit
					if (previousPrice == null) {
						previousPrice = price;
					} else {
						if (price.getChangesPerWeek() > previousPrice.getChangesPerWeek()) {
							previousPrice = price;
						}
					}
				}
			}
		}

		// Without best-fit, reaching here means no list produced a price; previousPrice is only
		// ever set in best-fit mode.
		if (!findBestFitPriceForGivenNoOfChanges) {
			return null;
		}
		return previousPrice;
	}

	/**
	 * Future variant of the changes-per-week lookup. The caller supplies the price lists, so a
	 * null list throws rather than returning null. As in findFuturePrice, a null date means
	 * dateNext must match a start date exactly.
	 */
	@Override
	public GenericRentPrice findChangesPerWeekFuturePrice(int typeOfRent, int noOfChanges, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID, Date dateNext, ArrayList priceLists,
			Date date) throws ServerArchipelException {
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRentPrice price = null;
		boolean exactMatchStartDate = date == null ? true : false;

		int changesPerWeekPricing = 0;
		try {
			changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
		} catch (Exception e) {
			changesPerWeekPricing = 0;
		}

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (date != null) {
					price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
							finishingMethodID, date, true, true, true, false, false, false);
				}
			    if (price == null) {
			    	price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
			    			finishingMethodID, dateNext, true, true, false, changesPerWeekPricing == 0, false, false);
			    }
			} else {
				if (date != null) {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
						productID, sizeDefinitionID, finishingMethodID, date, true);
				}
				
				if (price == null) {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
							productID, sizeDefinitionID, finishingMethodID, dateNext, true, false, false,
							exactMatchStartDate);
		
					// The third general lookup is only tried when CHANGESPERWEEKPRICING is 0 or
					// could not be read.
					if (price == null) {
						if (changesPerWeekPricing == 0) {
							price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
									productID, sizeDefinitionID, finishingMethodID, dateNext, false, true, false,
									exactMatchStartDate);
						}
					}
				}
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	@Override
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, Date endDate) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,
				endDate, false);
	}

	/**
	 * Price lists are chosen as active on endDate, not date, and prices from every list are
	 * collected over the date to endDate range. Duplicates, by equals, are dropped, keeping the
	 * first occurrence. Returns an empty list, not null, when lists exist but hold no prices.
	 */
	@Override
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, Date endDate,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 2, endDate, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		PriceListPerCustomer priceListPerCustomer = null;
		ArrayList allPrices = new ArrayList();
		ArrayList prices = null;
		GenericRentPrice gp = null;
		Iterator it = priceLists.iterator();
		Iterator itp = null;
		useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();
		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				prices = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
						finishingMethodID, date, true, true, endDate, priceListPerCustomer.getPriority(), false,
						useSysSettingSetPricePerChange);
			} else {
				prices = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
						productID, sizeDefinitionID, finishingMethodID, date, endDate,
						priceListPerCustomer.getPriority(), useSysSettingSetPricePerChange);
			}

			if (prices != null) {
				if (prices.size() > 0) {
					itp = prices.iterator();
					while (itp.hasNext()) {
						gp = (GenericRentPrice) itp.next();
						if (!allPrices.contains(gp)) {
							allPrices.add(gp);
						}
					}
				}
			}
		}

		return allPrices;
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date)
			throws ServerArchipelException {
		return findChangesPerWeekPrices(priceLists, po, date, false);
	}

	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date,
			boolean checkFreq) throws ServerArchipelException {
		return findChangesPerWeekPrices(priceLists, po, date, checkFreq, false);
	}

	/**
	 * Returns null for no lists, an inapplicable product, or a product that is neither
	 * changes-per-week, frequency-related nor invoice-frequency-related. Otherwise the lists are
	 * tried in order until one fills the result.
	 */
	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date,
			boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
	
		if (!isPriceApplicable(2, po)) {
			return null;
		}
	
		if (!po.isChangesPerWeek() && !po.isRentPriceFrequency() && !po.isInvoiceFreqRelatedRentPrice()) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		ArrayList result = new ArrayList();
	
		// The loop stops at the first list that yields any price, and also if a lookup returns
		// null, in which case null is returned.
		while (it.hasNext() && result != null && result.isEmpty()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
	
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(po.getCustomer().getID())) {
						result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
								checkFreq, true);
					} else {
						result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
								checkFreq, false);
					}
				} else {
					result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
							checkFreq, false);
				}
			} else {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(po.getCustomer().getID())) {
						result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(priceListPerCustomer, po,
								date, priceListPerCustomer.getPriority());
					} else {
						result = findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(priceListPerCustomer,
								po, date, priceListPerCustomer.getPriority());
					}
				} else {
					// Only the general lookup without special-size charging honours
					// matchExactCustomerFrequency; checkFreq is only passed to the customer
					// lookups.
					result = findGeneralChangesPerWeekPrices(priceListPerCustomer.getGeneralPriceList(), po, date,
							priceListPerCustomer.getPriority(), result, matchExactCustomerFrequency);
				}
			}
		}
	
		return result;
	}

	@Override
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date, long plpcID) throws ServerArchipelException {
		return findWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, plpcID);
	}

	/**
	 * Wash prices come from the active wash price lists (type 1) at date, first match in list
	 * order. priceCOG and plpcID only reach the customer-specific lookup.
	 */
	@Override
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date, boolean priceCOG, long plpcID) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 1, date, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericWashPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID,
						date, true, true, priceCOG, plpcID);
			} else {
				price = findGeneralWashPrice(priceType, priceListPerCustomer.getGeneralPriceList(), productID,
						sizeDefinitionID, finishingMethodID, date);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}
}
