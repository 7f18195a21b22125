/*
 * Declares the price and discount contract for customers, general and contract price lists, and
 * items such as PLPC rows, weighing categories, emblems, repair types and special charges. find*
 * methods resolve a price or discount as of a java.sql.Date. save*, create* and delete* write
 * them, and get* methods load lists or select products and customers for a price update. Many
 * lookups come as overload families that add positional flags such as exactMatchPLPC,
 * orderStartDateDesc, exactMatchStartDate, searchPriorTo or searchAny, and in many families an
 * extra endDate turns the single result into a raw ArrayList. The kind of price is chosen by int
 * priceType codes, and the setters give an implementing instance configuration state of its own.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.RepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Persistence of ices PD helper rows, implemented by PricesPDHelper.
 */
public interface IPricesPDHelper {

	/**
	 * A setter that configures the instance with a PlantProcess and, unlike the lookups, declares
	 * no checked exception.
	 */
	public void setPlantProcess(PlantProcess plantProcess);

	/**
	 * No argument names a customer or item, so the answer concerns the instance rather than one
	 * price.
	 */
	public boolean hasChargeSpecialSize();

	/**
	 * Adds an int qty to the single-date lookup. po is typed as PersistentObject, so one method
	 * serves several item kinds.
	 */
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException;

	/**
	 * The shortest findPrice. The other overloads add exactMatchPLPC, an explicit raw list of
	 * price lists, or an endDate.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException;

	/**
	 * Use this overload to set exactMatchPLPC; the three-argument form offers no way to pass it.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException;

	/**
	 * With both date and endDate, findPrice returns a raw ArrayList covering a period instead of
	 * one GenericPrice.
	 */
	public ArrayList findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate) throws ServerArchipelException;

	/**
	 * findAllPrices extends the period form with a findAllOfThem flag.
	 */
	public ArrayList findAllPrices(int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate, boolean findAllOfThem) throws ServerArchipelException;

	/**
	 * Takes an explicit raw ArrayList of price lists, whose element type the signature does not
	 * fix.
	 */
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date) throws ServerArchipelException;

	/**
	 * The price-list form with exactMatchPLPC added.
	 */
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException;

	/**
	 * The later day dateNext and the reference day date are separate arguments, with date placed
	 * last after exactMatchPLPC.
	 */
	public GenericPrice findFuturePrice(int priceType, ArrayList priceLists, PersistentObject po, Date dateNext, boolean exactMatchPLPC, Date date) throws ServerArchipelException;

	/**
	 * Returns the repair-specific GenericRepairPrice for a RepairType and Customer, given explicit
	 * priceLists.
	 */
	public GenericRepairPrice findRepairPrice(ArrayList priceLists, RepairType repairType, Customer customer, Date date) throws ServerArchipelException;

	/**
	 * The findChangesPerWeekPrices overloads grow by checkFreq and then
	 * matchExactCustomerFrequency, and all return a raw ArrayList.
	 */
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	/**
	 * The item is given as customer, product, size and finishing-method ids rather than an object,
	 * with typeOfRent and noOfChanges as ints.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * The same lookup without useSysSettingSetPricePerChange.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;

	/**
	 * findBestFitPriceForGivenNoOfChanges comes before useSysSettingSetPricePerChange, whereas in
	 * the eight-argument overload that flag follows date directly. Positional booleans swapped
	 * between overloads still compile.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * fromWearerInv is the last of three positional booleans, so keep their order when calling.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException;

	/**
	 * The future form takes dateNext, then an explicit raw priceLists, with the reference date
	 * last.
	 */
	public GenericRentPrice findChangesPerWeekFuturePrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date dateNext, ArrayList priceLists, Date date) throws ServerArchipelException;

	/**
	 * Adding endDate makes the result a raw ArrayList over the period.
	 */
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate) throws ServerArchipelException;

	/**
	 * The period form plus useSysSettingSetPricePerChange.
	 */
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * Price-list variants follow the same checkFreq and matchExactCustomerFrequency progression,
	 * with priceLists as the first argument.
	 */
	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date, boolean checkFreq) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	/**
	 * plpcID comes after date, and the item ids and the row id are passed side by side.
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException;

	/**
	 * Inserts priceCOG between date and plpcID, and returns the wash-specific GenericWashPrice.
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean priceCOG, long plpcID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for a ProductListPerCustomer. The next overload puts explicit
	 * priceLists first.
	 */
	public ArrayList findWashPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException;

	public ArrayList findWashPrices(ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException;

	/**
	 * Takes hasImageCare alongside the four item ids.
	 */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException;

	/**
	 * Has no finishingMethodID and selects a part of the price through the int priceComponent.
	 */
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException;

	/**
	 * The only findCustomerPrice returning a raw ArrayList; it takes searchAny and an endDate.
	 */
	public ArrayList findCustomerPrice(int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate) throws ServerArchipelException;

	public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException;

	/**
	 * Adds exactMatchPLPC and orderStartDateDesc, and the next overload appends
	 * exactMatchStartDate.
	 */
	public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException;

	public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	/**
	 * The discount counterpart of the three-argument findCustomerPrice, returning GenericDiscount.
	 */
	public GenericDiscount findCustomerDiscount(int priceType, PersistentObject po, Date date) throws ServerArchipelException;

	/**
	 * Period lookup against one GeneralPriceList, returning a raw ArrayList.
	 */
	public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, Date endDate) throws ServerArchipelException;

	/**
	 * Takes priceList as a plain PersistentObject, so any persistent type compiles here, and adds
	 * price and forContractProduct.
	 */
	public ArrayList findGeneralPrice(int priceType, PersistentObject priceList, PersistentObject po, Date date, Date endDate, boolean price, boolean forContractProduct) throws ServerArchipelException;

	/**
	 * The single-date form returns one GenericPrice and takes orderStartDateDesc and
	 * exactMatchStartDate.
	 */
	public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	/**
	 * The int kind argument is named discountType here rather than priceType.
	 */
	public GenericDiscount findGeneralDiscount(int discountType, GeneralDiscountList discountList, PersistentObject po, Date date) throws ServerArchipelException;

	/**
	 * findDiscount overloads add explicit discountLists and then checkPriceApplicable.
	 */
	public GenericDiscount findDiscount(int discountType, PersistentObject po, Date date) throws ServerArchipelException;

	public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date) throws ServerArchipelException;

	public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date, boolean checkPriceApplicable) throws ServerArchipelException;

	/**
	 * Writes a raw list of prices under a parent PersistentObject. The next overload adds
	 * contractPrices.
	 */
	public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException;

	public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices, boolean contractPrices) throws ServerArchipelException;

	/**
	 * Unlike the customer save, this returns a ContractPriceList for the Contract.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException;

	/**
	 * Takes the parent and the GenericPrice and returns nothing.
	 */
	public void setSizeBillingGroup(PersistentObject parent, GenericPrice gp) throws ServerArchipelException;

	/**
	 * Each createSpecialCustomer*Prices takes the PLPC and one source price of the matching rent,
	 * sales or replacement type.
	 */
	public void createSpecialCustomerRentPrices(ProductListPerCustomer plpc, CustomerRentPrice customerRentPrice) throws ServerArchipelException;

	public void createSpecialCustomerSalesPrices(ProductListPerCustomer plpc, CustomerSalesPrice customerSalesPrice) throws ServerArchipelException;

	public void createSpecialCustomerReplacementPrices(ProductListPerCustomer plpc, CustomerReplacementPrice customerReplacementPrice) throws ServerArchipelException;

	/**
	 * The discount counterpart of saveAllCustomerPrices, taking a raw list.
	 */
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException;

	/**
	 * Loads by priceType and parent, returning a raw ArrayList.
	 */
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parent) throws ServerArchipelException;

	/**
	 * Keyed by an int priceComponent instead of priceType.
	 */
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parent, int priceComponent) throws ServerArchipelException;

	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parent) throws ServerArchipelException;

	/**
	 * priceType is passed with the object, so the object alone does not select the kind.
	 */
	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException;

	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable for a customer at a date, with key and value types not fixed by the
	 * signature.
	 */
	public Hashtable getSpecificPriceListPriorities(long customerID, Date date) throws ServerArchipelException;

	public Hashtable getSpecificDiscountListPriorities(long customerID, Date date) throws ServerArchipelException;

	/**
	 * The primitive double result cannot be null.
	 */
	public double findCustomerProductPrice(long customerID, long productID, Date date) throws ServerArchipelException;

	/**
	 * The price flag is passed together with priceType for the Customer.
	 */
	public ArrayList getAllActivePriceLists(Customer customer, int priceType, Date date, boolean price) throws ServerArchipelException;

	/**
	 * Returns the common supertype PersistentObject, so callers must cast to what they expect.
	 */
	public PersistentObject findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo) throws ServerArchipelException;

	/**
	 * Adding endDate returns a raw ArrayList over a period.
	 */
	public ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException;

	/**
	 * The general-list counterpart, where the list itself is a plain PersistentObject.
	 */
	public PersistentObject findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo) throws ServerArchipelException;

	public ArrayList findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException;

	/**
	 * Wash price-or-discount over a period, with priceType placed before endDate.
	 */
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, int priceType, Date endDate) throws ServerArchipelException;

	/**
	 * The single-date form returns PersistentObject, and the next overload adds exactMatchPLPC.
	 */
	public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException;

	public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, boolean exactMatchPLPC) throws ServerArchipelException;

	/**
	 * The same flags as the single-date form, plus endDate, returning a raw ArrayList.
	 */
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException;

	public boolean existsGeneralWashPriceForReleaseContractProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Derives an int type from the PLPC without declaring a checked exception.
	 */
	public int getWashPriceType(ProductListPerCustomer plpc);

	public GenericPrice findCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * The replacement flag sits between date and searchPriorTo.
	 */
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * Adds an int qty for the customer sales lookup.
	 */
	public GenericPrice findCustomerSalesPriceWithVolume(ProductListPerCustomer plpc ,Date date ,int qty) throws ServerArchipelException;

	/**
	 * The period variant returns a raw ArrayList.
	 */
	public ArrayList findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException;

	/**
	 * The primitive boolean result combines existence with a non-zero condition.
	 */
	public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * final on parameters of an interface method does not bind implementations, and the result is
	 * a typed ArrayList<GenericPrice>.
	 */
	public ArrayList<GenericPrice> getAllCustomerReplacementSalesPrice(final ProductListPerCustomer plpc, final boolean replacement) throws ServerArchipelException;

	public GenericRepairPrice findCustomerRepairPrice(final RepairType repairType, final Customer customer, final Date date, final boolean searchPriorTo) throws ServerArchipelException;

	/**
	 * findCustomerCWPrice overloads add findBestFitPriceForGivenNoOfChanges, then
	 * useSysSettingSetPricePerChange, then exactMatchStartDate, all after orderStartDateDesc.
	 */
	public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc) throws ServerArchipelException;

	public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException;

	public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate) throws ServerArchipelException;

	/**
	 * With endDate and an int priority, the result is a raw ArrayList. The later overloads append
	 * orderStartDateDesc and then useSysSettingSetPricePerChange.
	 */
	public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority) throws ServerArchipelException;

	public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority, boolean orderStartDateDesc) throws ServerArchipelException;

	public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority, boolean orderStartDateDesc, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * Rent price-or-discount uses fully qualified java.sql.Date and returns PersistentObject.
	 */
	public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc, java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * Three more positional booleans follow searchAny: exactMatchPLPC, orderStartDateDesc and
	 * exactMatchStartDate.
	 */
	public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc, java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	/**
	 * The period form returns a raw ArrayList.
	 */
	public ArrayList findCustomerRentPriceDiscount(ProductListPerCustomer plpc, java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny, java.sql.Date endDate) throws ServerArchipelException;

	/**
	 * The list is a plain PersistentObject and the result is a primitive boolean.
	 */
	public boolean existsGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	public boolean existsGeneralReplacePriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	/**
	 * Loads every changes-per-week price row for one PLPC into a raw ArrayList.
	 */
	public ArrayList getAllCustomerChangesPerWeekPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * The emblem template lookup returns PersistentObject, and the endDate overload returns a raw
	 * ArrayList.
	 */
	public PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) throws ServerArchipelException;

	public ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException;

	/**
	 * The same pair for a single EmblemTemplateLine.
	 */
	public PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) throws ServerArchipelException;

	public ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException;

	/**
	 * Returns an int priority. The next overload appends a String text.
	 */
	public int getSpecificPriceListPriority(long customerID, int priceType, Date date) throws ServerArchipelException;

	public int getSpecificPriceListPriority(long customerID, int priceType, Date date, String text) throws ServerArchipelException;

	/**
	 * Takes both a WearerEmployment and a WearerInventory with a date.
	 */
	public PersistentObject findWearerPrice(WearerEmployment wearerEmp, WearerInventory wearerInv, Date date, boolean searchPriorTo) throws ServerArchipelException;

	/**
	 * Accepts any PersistentObject and returns nothing.
	 */
	public void priceUpdateAtAnniversaryDate(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Each all* flag is paired with from/to codes, and many neighbouring arguments share a type,
	 * so misplaced arguments still compile. The three budget-protection arguments come last.
	 */
	public ArrayList getProductsForPriceUpdateGPL(int priceType, int priceUpdateListType, boolean allPriceIndexCodes , String fromPriceIndexCode, String toPriceIndexCode , boolean allPriceList, String fromPriceCode, String toPriceCode , boolean allProductGroups, boolean allProducts, boolean allSizes , boolean allFinishingMethods, boolean allWeighingCategories , boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges , String fromProductGroupCode, String toProductGroupCode , String fromProductCode, String toProductCode , String fromSizeCode, String toSizeCode , String fromFinishingMethodCode, String toFinishingMethodCode , String fromWeighingCategoryCode, String toWeighingCategoryCode , long fromChanges, long toChanges , long fromFrequency, long toFrequency , String fromRepairTypeCode, String toRepairTypeCode , String fromSpecialChargeCode, String toSpecialChargeCode , boolean applyCurrency, long currencyID , boolean allChains, String fromChainCode, String toChainCode , java.sql.Date startDate, java.sql.Date undoPriceUpdateDate , boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent , int toBudgetProtectionComponent) throws ServerArchipelException;

	/**
	 * Returns an int while also taking a GenericPrice argument. The next overload adds an int
	 * priceComponent at the end.
	 */
	public int getLastPriceForUpdateGPL(long gplID, long productID, long sizeID, long finishingMethodID, boolean bPriorTo, GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID, Date startDate) throws ServerArchipelException;

	public int getLastPriceForUpdateGPL(long gplID, long productID, long sizeID, long finishingMethodID, boolean bPriorTo, GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID, Date startDate, int priceComponent) throws ServerArchipelException;

	/**
	 * Selects customers within one businessUnitID using range pairs for market segment, chain and
	 * customer number.
	 */
	public ArrayList getCustomersForPriceUpdate(long businessUnitID, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, boolean applyCurrency, long currencyID, Date startDate, boolean updateMoreCustomerPriceListType, boolean allPriceIndexCodes, String priceIndexCode, int priceType) throws ServerArchipelException;

	/**
	 * The PLPC counterpart for one customer, with extra wearer-function and includeInactive
	 * options.
	 */
	public ArrayList getProductsForPriceUpdatePLPC(long customerID, int priceType, int priceUpdateListType, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode, String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairTypeCode, String toRepairTypeCode, String fromSpecialChargeCode, String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, Date startDate, boolean includeInactive, Date undoPriceUpdateDate, boolean allBudgetComponents, int fromBudgetComponent, int toBudgetComponent) throws ServerArchipelException;

	/**
	 * priceCOG and plpcID are the last two arguments, as in findWashPrice.
	 */
	public GenericWashPrice findCustomerWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, boolean priceCOG, long plpcID) throws ServerArchipelException;

	public GenericPrice findImageCarePrice(long customerID, long productID, long sizeDefinitionID, Date date) throws ServerArchipelException;

	/**
	 * Returns an int count for the PLPC, with rent as a flag.
	 */
	public int getNoOfPricesOutsidePLPCLifespan(ProductListPerCustomer plpc, boolean rent) throws ServerArchipelException;

	/**
	 * Returns a long for a customer id.
	 */
	public long getAverageTurnoverOverLast26Weeks(long customerID) throws ServerArchipelException;

	/**
	 * The COG queries start from no argument, then productID, then productID plus
	 * sizeDefinitionID, narrowing step by step.
	 */
	public boolean isWashCOGPriceDefined() throws ServerArchipelException;

	public ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException;

	public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException;

	public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * A setter without a checked exception that configures how wash COG prices are handled by this
	 * instance.
	 */
	public void setWashCOGPriceSeparate(boolean b);

	public ArrayList getAllCustomerInvoiceFrequencyPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList getAllChangingDaysForPriceLists(Customer customer, Date startDate, Date endDate, boolean price) throws ServerArchipelException;

	/**
	 * startDate is passed in addition to date and endDate, after correction and inAdvance.
	 */
	public ArrayList findCustomerInvFreqRelatedPrice(ProductListPerCustomer plpc, Date date, Date endDate, boolean price, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, int invoiceFrequencyNumber, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException;

	/**
	 * The list-based form places invoiceFrequencyNumber before the flags, an order different from
	 * the customer form.
	 */
	public ArrayList findInvFreqRelatedPrice(ArrayList priceLists, ProductListPerCustomer plpc, Date date, Date endDate, int invoiceFrequencyNumber, boolean orderStartDateDesc, boolean price, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException;

	public CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * The three-argument overload adds an explicit sizeBillingGroupID.
	 */
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date, long sizeBillingGroupID) throws ServerArchipelException;

	/**
	 * Despite taking an endDate, this returns a single GenericPrice.
	 */
	public GenericPrice findSalesPrice(long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<GenericPrice> for a PLPC and date.
	 */
	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Special-charge lookups return GenericSpecialChargePrice from explicit lists, the customer or
	 * one GeneralPriceList.
	 */
	public GenericSpecialChargePrice findSpecialChargePrice(ArrayList priceLists, SpecialCharge specialCharge, Customer customer, Date date) throws ServerArchipelException;

	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date, boolean searchPriorTo) throws ServerArchipelException;

	public GenericSpecialChargePrice findGeneralSpecialChargePrice(GeneralPriceList generalPriceList, SpecialCharge specialCharge, Date date) throws ServerArchipelException;

	public ArrayList getAllCustomerSpecialChargePrices(CustomerSpecialCharge csc) throws ServerArchipelException;

	public PersistentObject findCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException;

	public ArrayList getAllCustomerLoanPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList getAllCustomerWashPricesType(ProductListPerCustomer plpc, int washType) throws ServerArchipelException;

	/**
	 * Returns a typed list for a ResidentialRent parent.
	 */
	public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(ResidentialRent rentParent) throws ServerArchipelException;

	public GenericPrice findCustomerResidentialRentPrice(ResidentialRent rentParent, Date startDate) throws ServerArchipelException;

	/**
	 * Takes a contract id, price type and customer id with a date, and returns a raw ArrayList.
	 */
	public ArrayList loadBothPricelists(long contractID, int pricetype, long custID, Date date) throws ServerArchipelException;

	public GenericPrice findCustomerEasyCarePrice(ProductListPerCustomer plpc, Date refDate, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * Item ids with fully qualified java.sql.Date.
	 */
	public GenericPrice findEasyCarePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException;

	public GenericPrice findPLPCInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException;

	/**
	 * The same id set as findPLPCInsurancePrice, under prefixed parameter names.
	 */
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(long iCustomerID, long iProductID, long iSizeDefinitionID, long iFinishingMethodID, java.sql.Date iDate) throws ServerArchipelException;

	/**
	 * A single-date lookup with searchPriorTo; the next method loads every row for the PLPC.
	 */
	public GenericPrice findCustomerMinResValueAmount(ProductListPerCustomer plpc, Date refDate, boolean searchPriorTo) throws ServerArchipelException;

	public ArrayList getAllCustomerMinResValueAmounts(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * The price flag tells the call what kind of object genericPriceDiscount is, and it is passed
	 * with priceType.
	 */
	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException;

	public GenericPrice findCustomerBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException;

	/**
	 * Filtered by a SelectionCriteria, returning a typed List.
	 */
	public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * A per-customer boolean with no checked exception.
	 */
	public boolean shouldChargeSpecialRentPrice(long customerID);

	/**
	 * The fill* methods return nothing; only the rent variant takes exactMatchPLPC.
	 */
	public void fillRentSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC) throws ServerArchipelException;

	public void fillSalesSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public void fillReplacementSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public boolean shouldChargeSpecialSalesPrice(long customerID);

	public boolean shouldChargeSpecialReplacementPrice(long customerID);

	/**
	 * The size billing group forms pass sizeBillingGroupID as the last argument.
	 */
	public CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException;

	public CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, long sizeBillingGroupID) throws ServerArchipelException;

	public GenericPrice findCustomerReplacementSalesPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException;

	/**
	 * Tests a given double price against the PLPC at a date for a priceType.
	 */
	public boolean isSpecialPrice(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException;

	public GenericPrice findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, long sizeBillingGroupID) throws ServerArchipelException;

	public GenericRentPrice findRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Takes a parent GenericPrice and returns a raw ArrayList.
	 */
	public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException;

	/**
	 * The contract variant of the price-list changes-per-week lookup, with the same flags.
	 */
	public ArrayList findContractChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	/**
	 * A boolean for a contract id without a checked exception.
	 */
	public boolean isContractProdSizeSurchargePricing(long contractID);

	/**
	 * Takes a list as a PersistentObject, the price flag and only an endDate.
	 */
	public ArrayList findContractChangesPweWeekPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, boolean price, Date endDate) throws ServerArchipelException;

	/**
	 * This overload takes a GeneralPriceList and three arguments. The five-argument form above
	 * takes PersistentObject and two flags.
	 */
	public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Returns a primitive double, so no null result is possible.
	 */
	public double getGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date , boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;
}
