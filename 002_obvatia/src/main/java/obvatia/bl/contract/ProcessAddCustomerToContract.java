package obvatia.bl.contract;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractEmbTempLine;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Adds customers to a contract. For every customer the contract customer is created and, as
 * chosen by the user, the contract brand, purchase orders, price lists, products (as product
 * lists per customer) and emblem templates of the contract are given to it.
 * <p>
 * Each copy step has a choice: {@link #COPY_NONE}, {@link #COPY_ALL} or {@link #COPY_SELECTED}
 * (only the given ones); a negative choice means the step is not asked for.
 */
@Service
@Scope("prototype")
public class ProcessAddCustomerToContract implements MethodObject {

	private static final Logger logger = Logger.getLogger(ProcessAddCustomerToContract.class);

	public static final int COPY_NONE = 0;
	public static final int COPY_ALL = 1;
	public static final int COPY_SELECTED = 2;

	private IPDContractCustomer pdContractCustomer;
	private IPDContractCustomerBrand pdContractCustomerBrand;
	private IPDContractPOCustomer pdContractPOCustomer;
	private IPDContractProduct pdContractProduct;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractEmbTemp pdContractEmbTemp;
	private IPDContractEmbTempLine pdContractEmbTempLine;
	private IPDEmblemTemplate pdEmblemTemplate;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDContractWearerFunction pdContractWearerFunction;
	private IPDWearerFunction pdWearerFunction;
	private ContractService contractService;

	private CallbackObject pl;
	private Contract contract;
	private List<ContractCustomer> contractCustomers;
	private ContractBrand contractBrand;
	private long startDateLong = -1;
	private long endDateLong = -1;
	private int rbCopyPOSelected = COPY_NONE;
	private ArrayList<ContractPurchaseOrder> contractPurchaseOrders;
	private int rbCopyPriceListSelected = COPY_NONE;
	private ArrayList<ContractPriceList> contractPriceLists;
	private int rbCopyProductSelected = COPY_NONE;
	private ArrayList<Long> contractProductIDs;
	private int rbCopyEmblemTemplatesSelected = COPY_NONE;
	private List<Long> contractEmblemTemplatesIDs;
	private int rbContractWearerFunctions = COPY_NONE;
	private ArrayList<ContractWearerFunction> selectedContractWearerFunctions;
	/**
	 * Set when only the emblem templates of an existing contract customer are brought in line
	 * with the contract (compliancy update): every contract template is linked.
	 */
	private boolean emblemTemplatesForCompliancy;

	private boolean hasContractManagementBrand;

	/**
	 * Sets what the process does. Dates are long values (yyyymmdd); -1 keeps the dates of the
	 * contract customer, or of the contract when the customer has none.
	 */
	public void initialize(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand,
			long startDateLong, long endDateLong, int rbCopyPOSelected, ArrayList<ContractPurchaseOrder> contractPurchaseOrders,
			int rbCopyPriceListSelected, ArrayList<ContractPriceList> contractPriceLists, int rbCopyProductSelected,
			ArrayList<Long> contractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs,
			int rbContractWearerFunctions, ArrayList<ContractWearerFunction> selectedContractWearerFunctions,
			boolean emblemTemplatesForCompliancy) {
		this.pl = pl;
		this.contract = contract;
		// A null list becomes empty, so the bar is set to zero units and the loop below runs no
		// times.
		this.contractCustomers = contractCustomers != null ? contractCustomers : Collections.<ContractCustomer>emptyList();
		this.contractBrand = contractBrand;
		this.startDateLong = startDateLong;
		this.endDateLong = endDateLong;
		this.rbCopyPOSelected = rbCopyPOSelected;
		this.contractPurchaseOrders = contractPurchaseOrders;
		this.rbCopyPriceListSelected = rbCopyPriceListSelected;
		this.contractPriceLists = contractPriceLists;
		this.rbCopyProductSelected = rbCopyProductSelected;
		this.contractProductIDs = contractProductIDs;
		this.rbCopyEmblemTemplatesSelected = rbCopyEmblemTemplatesSelected;
		this.contractEmblemTemplatesIDs = contractEmblemTemplatesIDs;
		this.rbContractWearerFunctions = rbContractWearerFunctions;
		this.selectedContractWearerFunctions = selectedContractWearerFunctions;
		this.emblemTemplatesForCompliancy = emblemTemplatesForCompliancy;
	}

	/**
	 * Reads the modules that change what is copied (contract brands).
	 */
	public void readSystemSettingsAndModules() throws ServerArchipelException {
		hasContractManagementBrand = AppServer.getInstance().hasModule("CONTRACTMANAGEMENTBRAND");
	}

	/**
	 * Adds every customer to the contract, one unit of the progress bar per customer. A customer
	 * that fails is reported to the progress listener and logged; the others are still added.
	 */
	public void doProcess() throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContractComponents_Res");
		// Without a callback a listener without one is used, so the progress calls below run the
		// same way in both cases.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : new ProxyCallbackProgressListener();
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(contractCustomers.size());
			// Read once before the loop, so every customer in this run sees the same brand setting
			// in addOneCustomer.
			readSystemSettingsAndModules();
			for (ContractCustomer contractCustomer : contractCustomers) {
				try {
					Customer customer = contractCustomer.getCustomer();
					if (customer != null) {
						// Loaded before addOneCustomer, so the message has the customer number and
						// the copy steps get the loaded customer.
						pdCustomer.loadInfo(customer);
						proxyPL.setMessage(res.getString("msgCustomer") + " " + customer.getNumber());
					}
					self(this).addOneCustomer(contractCustomer);
				} catch (ProcessCancelledException e) {
					// Cancelling is passed on so it stops the whole run; it is not logged as the
					// failure of a single customer.
					throw e;
				} catch (Exception e) {
					// Any other failure ends only this customer; the loop goes on with the next
					// one.
					proxyPL.setErrorMessage(e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "Error adding customer to contract " + contract.getID());
				}
				// Also moved on after a failed customer, so the bar always ends at the number of
				// customers.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// In finally, so the process is ended on cancelling and on unexpected errors as well.
			proxyPL.endProcess(AppServer.getCurrentSession());
		}
	}

	/**
	 * Creates the contract customer and runs the chosen copy steps for it, in a transaction of
	 * its own so that the customers added before a failing one stay added. Called through
	 * self(this) so that the transaction advice applies.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addOneCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
		prepareContractCustomer(contractCustomer);
		long id = pdContractCustomer.create(contractCustomer);
		// The ID must be set before the steps below: the product lookup takes it from this object,
		// and the purchase order links use this object.
		contractCustomer.setID(id);
		logger.debug("Customer " + contractCustomer.getCustomerID() + " added to contract " + contract.getID());

		// The brand is only linked with the brand module; the product lookup below gets the same
		// condition.
		if (contractBrand != null && hasContractManagementBrand) {
			linkBrand(contractCustomer);
		}
		// Both COPY_ALL and COPY_SELECTED link the list as given; a negative choice skips the step
		// like COPY_NONE.
		if (rbCopyPOSelected > COPY_NONE && contractPurchaseOrders != null) {
			for (ContractPurchaseOrder contractPurchaseOrder : contractPurchaseOrders) {
				linkPurchaseOrder(contractCustomer, contractPurchaseOrder);
			}
		}
		if (rbCopyPriceListSelected > COPY_NONE && contractPriceLists != null) {
			for (ContractPriceList contractPriceList : contractPriceLists) {
				linkPriceList(contractCustomer, contractPriceList);
			}
		}
		if (rbCopyProductSelected > COPY_NONE) {
			// A null ID list asks the lookup for all contract products.
			List<Long> selectedIDs = rbCopyProductSelected == COPY_SELECTED ? contractProductIDs : null;
			Map<ContractProduct, List<ContractProduct>> contractProducts = pdContractProduct.getContractProductsForCopyPLPC(contract.getID(),
					contractCustomer.getStartDateCustomerContract(), contractCustomer.getEndDateCustomerContract(), selectedIDs,
					contractBrand != null && hasContractManagementBrand, contractCustomer.getID());
			if (contractProducts != null) {
				for (Map.Entry<ContractProduct, List<ContractProduct>> entry : contractProducts.entrySet()) {
					copyListIfNecessary(entry.getKey(), this, contractCustomer, entry.getValue(), contractService);
					createAndInsertToDBProductListPerCustomer(entry.getKey(), entry.getValue(), contractCustomer);
				}
			}
		}
		if (rbCopyEmblemTemplatesSelected > COPY_NONE) {
			doProcessEmblemTemplates(contractCustomer);
		}
		if (rbContractWearerFunctions > COPY_NONE) {
			copyWearerFunctions(contractCustomer);
		}
	}

	/**
	 * Gives the customer a wearer function for every chosen contract wearer function whose code
	 * the customer does not have yet (same code and description).
	 */
	private void copyWearerFunctions(ContractCustomer contractCustomer) throws ServerArchipelException {
		// The new wearer functions need the customer object; a contract customer with only an ID
		// gets none.
		Customer customer = contractCustomer.getCustomer();
		if (customer == null) {
			return;
		}
		List<ContractWearerFunction> functions = null;
		if (rbContractWearerFunctions == COPY_SELECTED) {
			functions = selectedContractWearerFunctions;
		} else if (rbContractWearerFunctions == COPY_ALL) {
			functions = pdContractWearerFunction.loadAll(contract.getID());
		}
		// A choice other than COPY_ALL or COPY_SELECTED, or no selected list, copies nothing.
		if (functions == null) {
			return;
		}
		for (ContractWearerFunction function : functions) {
			WearerFunction wearerFunction = function.getWearerFunction();
			if (wearerFunction == null) {
				continue;
			}
			pdWearerFunction.loadInfo(wearerFunction);
			// Matched on code only: a function with the same code but another description is still
			// skipped.
			if (pdWearerFunction.getWearerFunctionIDForCode(customer.getID(), wearerFunction.getCode()) > 0) {
				continue;
			}
			// A new function for the customer, so the contract's own wearer function is not
			// changed.
			WearerFunction customerFunction = new WearerFunction();
			customerFunction.setCode(wearerFunction.getCode());
			customerFunction.setDescription(wearerFunction.getDescription());
			customerFunction.setCustomer(customer);
			pdWearerFunction.create(customerFunction);
		}
	}

	/**
	 * Gives the customer the price lists the contract uses for the price types of the contract
	 * product when the customer does not have a price list of that type yet. productParts are the
	 * contract product's own settings as IPDContractProduct.getContractProductsForCopyPLPC gives
	 * them (billing, additional billing, order delivery, miscellaneous, protection), not products.
	 */
	public void copyListIfNecessary(ContractProduct contractProduct, ProcessAddCustomerToContract process, ContractCustomer contractCustomer,
			List<ContractProduct> productParts, ContractService service) throws ServerArchipelException {
		if (contractProduct == null || contractCustomer == null || contractCustomer.getCustomer() == null) {
			return;
		}
		// The customer's contract start date picks the contract price list; without it the
		// product's start date is used.
		Date startDate = contractCustomer.getStartDateCustomerContract() != null ? contractCustomer.getStartDateCustomerContract()
				: contractProduct.getStartDate();
		// price types 1 wash, 2 rent, 3 replacement, 4 sales
		for (int priceType = 1; priceType <= 4; priceType++) {
			// A price type the customer already has is skipped, so the customer's own price lists
			// are never replaced.
			if (pdPriceListPerCustomer.customerHasPriceList(contractCustomer.getCustomer(), priceType)) {
				continue;
			}
			ContractPriceList contractPriceList = pdContractProduct.getContractPriceListForContractAndPriceType(contractProduct, startDate, priceType);
			// A contract price list without a general price list gives the customer nothing for
			// that type.
			if (contractPriceList != null && contractPriceList.getGeneralPriceList() != null) {
				pdPriceListPerCustomer.addPriceListPerCustomer(contractCustomer.getCustomer(), priceType, priority(contractPriceList),
						contractPriceList.getGeneralPriceList().getID());
			}
		}
	}

	/** The billing settings among the contract product's parts (see copyListIfNecessary), or null. */
	private static ContractProductBilling billingPart(List<?> productParts) {
		if (productParts != null) {
			for (Object part : productParts) {
				if (part instanceof ContractProductBilling) {
					return (ContractProductBilling) part;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the product list per customer of the contract product for the customer, with the
	 * billing settings of the contract product (from its parts, see copyListIfNecessary), unless
	 * the customer already has the product in that size. The product is active from the later and
	 * inactive at the earlier of the product and customer contract dates.
	 */
	public void createAndInsertToDBProductListPerCustomer(ContractProduct contractProduct, List<ContractProduct> productParts,
			ContractCustomer contractCustomer) throws ServerArchipelException {
		if (contractProduct == null || contractCustomer == null || contractCustomer.getCustomer() == null || contractProduct.getProduct() == null) {
			return;
		}
		Customer customer = contractCustomer.getCustomer();
		// Without a size definition the size ID is 0, so the check looks for the product with no
		// size.
		long sizeID = contractProduct.getSizeDefinition() != null ? contractProduct.getSizeDefinition().getID() : 0;
		if (pdProductListPerCustomer.extstsProductListPerCustomer(customer.getID(), contractProduct.getProduct().getID(), sizeID)) {
			return;
		}
		ContractProductBilling billing = billingPart(productParts);
		// Billing comes from the parts, else from the stored billing of the contract product, else
		// an empty billing with only the contract product ID, so the list per customer always gets
		// one.
		if (billing == null) {
			billing = pdContractProductBilling.getMinimalInfo(contractProduct.getID());
		}
		if (billing == null) {
			billing = new ContractProductBilling(contractProduct.getID());
		}
		ProductListPerCustomer plpc = contractService.createDummyPLPC(contractProduct, billing);
		plpc.setCustomer(customer);
		// Example: a product active from month 3 for a customer whose contract starts in month 5
		// is active from month 5; a missing date takes the other one.
		plpc.setDateActive(later(contractProduct.getStartDate(), contractCustomer.getStartDateCustomerContract()));
		plpc.setDateInactive(earlier(contractProduct.getEndDate(), contractCustomer.getEndDateCustomerContract()));
		contractService.addProductListPerCustomerAndSDL(plpc, new ArrayList(), null, 0, false, false);
	}

	/**
	 * Links the emblem templates of the contract to the customer: the chosen ones, or all the
	 * contract templates the customer does not have yet.
	 */
	public void doProcessEmblemTemplates(ContractCustomer contractCustomer) throws ServerArchipelException {
		if (contractCustomer == null) {
			return;
		}
		// The ID of the customer object is used when there is one, else the stored customer ID, so
		// a contract customer with only an ID works too.
		long customerID = contractCustomer.getCustomer() != null ? contractCustomer.getCustomer().getID() : contractCustomer.getCustomerID();
		List<Long> templateIDs = new ArrayList<Long>();
		// With COPY_SELECTED and no list, nothing is linked unless emblemTemplatesForCompliancy is
		// set, which links all the contract templates.
		if (rbCopyEmblemTemplatesSelected == COPY_SELECTED && contractEmblemTemplatesIDs != null) {
			templateIDs.addAll(contractEmblemTemplatesIDs);
		} else if (rbCopyEmblemTemplatesSelected == COPY_ALL || emblemTemplatesForCompliancy) {
			// the templates of the contract (the lookup is keyed by the contract)
			ArrayList<ContractEmbTemp> available = pdContractEmbTemp.getAvailableContractEmblemTemplates(contract.getID());
			if (available != null) {
				for (ContractEmbTemp template : available) {
					templateIDs.add(template.getID());
				}
			}
		}
		for (Long templateID : templateIDs) {
			copyEmblemTemplate(templateID, customerID);
		}
	}

	/**
	 * Gives the customer an emblem template made from the contract template (code, description,
	 * flags and lines) and links the two (CONTRACTEMBTEMPCUST holds the contract template and the
	 * customer's template). A customer that has a template with the code already keeps it.
	 */
	private void copyEmblemTemplate(long contractEmbTempID, long customerID) throws ServerArchipelException {
		ContractEmbTemp contractTemplate = new ContractEmbTemp(contractEmbTempID);
		pdContractEmbTemp.loadInfo(contractTemplate);
		EmblemTemplate customerTemplate = new EmblemTemplate();
		customerTemplate.setCustomer(new Customer(customerID));
		customerTemplate.setCode(contractTemplate.getCode());
		// The return comes before the link is made, so an existing template of the customer is not
		// linked to the contract template.
		if (pdEmblemTemplate.getUnique(customerTemplate) > 0) {
			return;
		}
		customerTemplate.setDescription(contractTemplate.getDescription());
		customerTemplate.setActive(contractTemplate.isActive());
		customerTemplate.setRentEmblem(contractTemplate.isRentEmblem());
		customerTemplate.setEmbroidery(contractTemplate.isEmbroidery());
		customerTemplate.setPrintNameLabel(contractTemplate.isPrintNameLabel());
		ArrayList<EmblemTemplateLine> lines = new ArrayList<EmblemTemplateLine>();
		for (ContractEmbTempLine line : pdContractEmbTempLine.loadAll(contractEmbTempID)) {
			// The loaded contract lines are reused: ID 0, the customer and flag 'I' make them new
			// lines of the customer's template.
			line.setID(0);
			line.setCustomerID(customerID);
			line.setDbFlag('I');
			lines.add(line);
		}
		customerTemplate.setAllEmblems(lines);
		pdEmblemTemplate.create(customerTemplate);
		// Done after create, which gives the new template the ID used here.
		pdContractEmbTemp.createContractEmbTempCust(contractEmbTempID, customerTemplate.getID());
	}

	/**
	 * Fills in the contract and the dates of a new contract customer: the dates given to the
	 * process, else the dates it has, else the dates of the contract.
	 */
	private void prepareContractCustomer(ContractCustomer contractCustomer) {
		contractCustomer.setContract(contract);
		contractCustomer.setContractID(contract.getID());
		if (contractCustomer.getCustomer() != null) {
			contractCustomer.setCustomerID(contractCustomer.getCustomer().getID());
		}
		// Only a positive value is a date; 0 and -1 both keep the date the contract customer has.
		if (startDateLong > 0) {
			contractCustomer.setStartDateCustomerContract(ABSUtil.fromLongToDate(startDateLong));
		} else if (contractCustomer.getStartDateCustomerContract() == null) {
			contractCustomer.setStartDateCustomerContract(contract.getStartDate());
		}
		if (endDateLong > 0) {
			contractCustomer.setEndDateCustomerContract(ABSUtil.fromLongToDate(endDateLong));
		} else if (contractCustomer.getEndDateCustomerContract() == null) {
			contractCustomer.setEndDateCustomerContract(contract.getEndDate());
		}
		// Marked as new, as the contract customer is created in addOneCustomer right after this.
		contractCustomer.setDbFlag('I');
	}

	private void linkBrand(ContractCustomer contractCustomer) throws ServerArchipelException {
		ContractCustomerBrand customerBrand = new ContractCustomerBrand();
		customerBrand.setContractBrandID(contractBrand.getID());
		customerBrand.setContract(contract);
		customerBrand.setCustomer(contractCustomer.getCustomer());
		customerBrand.setStartDateCustomerContract(contractCustomer.getStartDateCustomerContract());
		customerBrand.setEndDateCustomerContract(contractCustomer.getEndDateCustomerContract());
		customerBrand.setDbFlag('I');
		pdContractCustomerBrand.create(customerBrand);
	}

	/**
	 * The customer uses the purchase order from its start date to the earlier of its end date and
	 * the expiration date of the purchase order.
	 */
	private void linkPurchaseOrder(ContractCustomer contractCustomer, ContractPurchaseOrder contractPurchaseOrder) throws ServerArchipelException {
		ContractPOCustomer poCustomer = new ContractPOCustomer(contractPurchaseOrder.getID());
		poCustomer.setContractCustomer(contractCustomer);
		// Example: a purchase order from month 1 expiring in month 6, for a customer from month 3
		// to month 12, is used from month 3 to month 6.
		poCustomer.setStartDateContractPOCustomer(later(contractPurchaseOrder.getStartDate(), contractCustomer.getStartDateCustomerContract()));
		poCustomer.setEndDateContractPOCustomer(earlier(contractPurchaseOrder.getExpirationDate(), contractCustomer.getEndDateCustomerContract()));
		pdContractPOCustomer.create(poCustomer);
	}

	private void linkPriceList(ContractCustomer contractCustomer, ContractPriceList contractPriceList) throws ServerArchipelException {
		if (contractPriceList.getGeneralPriceList() == null || contractCustomer.getCustomer() == null) {
			return;
		}
		// The price type of the contract price list, else that of its general price list when it
		// has none above 0.
		int priceType = contractPriceList.getPriceType() > 0 ? contractPriceList.getPriceType() : contractPriceList.getGeneralPriceList().getPriceType();
		pdPriceListPerCustomer.addPriceListPerCustomer(contractCustomer.getCustomer(), priceType, priority(contractPriceList),
				contractPriceList.getGeneralPriceList().getID());
	}

	/**
	 * The priority the customer gets the contract price list with (addPriceListPerCustomer takes
	 * the price type, the priority and the general price list, and moves to the first free
	 * priority when this one is taken): the contract's priority, else 1.
	 */
	private static long priority(ContractPriceList contractPriceList) {
		// A priority of 0 or less gives 1.
		return contractPriceList.getPriority() > 0 ? contractPriceList.getPriority() : 1;
	}

	/**
	 * The later of two dates; a missing date gives the other one.
	 */
	private static Date later(Date first, Date second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		// Equal dates give the first one; both are the same date.
		return ABSUtil.compareSQLDates(first, second) >= 0 ? first : second;
	}

	/**
	 * The earlier of two dates; a missing date gives the other one.
	 */
	private static Date earlier(Date first, Date second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return ABSUtil.compareSQLDates(first, second) <= 0 ? first : second;
	}
}
