package obvatia.bl.invgen;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * The data an invoice generation run shares between the invoice generator, its customer invoice
 * generators and their line generators: plant data read once per run (invoice line types,
 * statuses, plant language, ...), the data of the customer being invoiced (reset with
 * resetInvoiceEntitiesForCustomer) and the data of the product list line being processed (reset
 * with resetInvoiceEntitiesFor_PLPC).
 */
public class InvoiceEntities {

	private Logger logger = Logger.getLogger(this.getClass());

	/* plant data, read on first use */
	private Map<Integer, InvoiceLineType> invoiceLineTypes;
	private Map<Integer, Integer> invoiceLineSequences;
	/**
	 * True once a read has been started; cleared again when the read throws.
	 */
	private boolean invoiceLineTypesRead = false;
	private Map<String, Status> statusInvoice;
	private Map<String, Status> statusPackingNote;
	private Map<String, Status> statusWeighingTicket;
	private Language plantLanguage;
	private Country taxableCountry;
	private TurnoverGroup tgCreditSqueeze;
	private ARTransactionType invARTransactionType;
	private Map<Integer, TurnoverGroup> turnoverGroupPerInvoiceLineType;
	private Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS;
	/**
	 * Filled with putAll, so one read can add several states. Entries last for the run.
	 */
	private Map<States, ArrayList<TaxGroup>> suppressTaxesPerState = new HashMap<States, ArrayList<TaxGroup>>();
	private ArrayList<Product> products = new ArrayList<Product>();
	private ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();
	private ArrayList<FinishingMethod> finishingMethods = new ArrayList<FinishingMethod>();
	private ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
	/**
	 * Keyed by product group only; emptied by resetInvoiceEntitiesForCustomer.
	 */
	private Map<ProductGroup, ProductGroupPerCustomer> productGroupsPerCustomer = new HashMap<ProductGroup, ProductGroupPerCustomer>();
	/**
	 * Holds null for customers without cost centers; not cleared per customer.
	 */
	private Map<Long, CostCenter> defaultCostCenterPerCustomer = new HashMap<Long, CostCenter>();

	/** invoice frequency of direct invoices; read from the database when not set */
	private InvoiceFrequency directInvoiceFrequency;

	/* data of the run */
	private Date startDate;
	private Date endDate;
	private boolean simulationJob;
	private boolean invoiceCustomer;
	private boolean directInvoiceAllServices;
	private boolean correctionInvoice;
	private boolean fromInAdvToInArrear;
	private Client client;
	private ArrayList customerActivities;
	private HashSet<Activity> activitiesNotInvoiced;
	private ArrayList helperDates;
	private ArrayList<CustomerDownPayment> customerDownPayments;
	private HashMap<Long, ArrayList<ClientDeliveryNote>> allCDNPerClient;
	private Hashtable allProcessingBUPerActivity = new Hashtable();
	private ArrayList invoicesForClientExcessAmounts;
	/**
	 * Never null, because the setter replaces null with an empty list.
	 */
	private ArrayList<Object> packingNotesAlreadyInvoicedForSC = new ArrayList<Object>();
	private HashSet<Date> deliveryDatesAlreadyInvoicedForSC = new HashSet<Date>();
	private ArrayList<InvoiceHeader> invoiceCreated = new ArrayList<InvoiceHeader>();
	private int noOfCustomersProcessed = 0;

	/** first invoice created for the customer in the run */
	public InvoiceHeader firstInvoiceCreated;

	/* data of the customer */
	private ProcessedCustomerCollections processedInvoiceEntities = new ProcessedCustomerCollections();
	private int lastLineNumber = 0;
	/**
	 * Starts at 1 because getAndIncrementCrtTemporarDummyID returns the value before incrementing.
	 */
	private int crtTemporarDummyID = 1;
	private InvoiceHeader previousIH;
	private Date endDateCorrections;
	private boolean update;
	private boolean doNotProcessInArrearPeriod;
	private boolean garmentRentStop;
	private boolean useSQItemFromPreviousWeek;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private Hashtable allInventoryCategory;
	/**
	 * Replaced with a new list by resetInvoiceEntitiesForCustomer; there is no setter.
	 */
	private ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines = new ArrayList<CustomerDownPaymentInvLine>();
	private HashSet<Date> deliveryDates;
	private HashSet<Date> deliveryDatesNoCorrTickets;
	private ArrayList visitDates;
	/**
	 * -1 means nothing is cached; it is compared with customer IDs.
	 */
	private long custSpecChargesCustomerID = -1;
	private Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCharges;
	/**
	 * -1 means nothing is cached; together with the date it decides when the amounts are read
	 * again.
	 */
	private long custSpecChargeAmountsCustomerID = -1;
	private Date custSpecChargeAmountsDate;
	private Map<SpecialCharge, Double> custSpecChargeAmounts;

	/* data of the product list line */
	private ProductListPerCustomer plpcOfSpecialCharges;
	private ArrayList<SpecialCharge> specialCharges;
	private ProductListPerCustomer plpcOfStandardDeliveryLines;
	private ArrayList<StandardDeliveryLine> standardDeliveryLines;
	private ProductListPerCustomer plpcOfCalculatedAmounts;
	private HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> calculatedAmounts;

	/** number of customers after which the garbage collector is run once */
	private static final int CUSTOMERS_PER_GARBAGE_COLLECTION = 500;

	private InvoiceLineUtilityBean iL_UtilityBean;

	public InvoiceEntities() {
		// Links the table into the collections; resetInvoiceEntitiesForCustomer repeats this for
		// each new set of collections.
		processedInvoiceEntities.setAllProcessingBUPerActivity(allProcessingBUPerActivity);
	}

	private InvoiceLineUtilityBean getLineUtilityBean() {
		// Looked up once per instance and reused afterwards.
		if (iL_UtilityBean == null)
			iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		return iL_UtilityBean;
	}

	/**
	 * The plant comes from the current session on every call. The values cached from it, such as
	 * the language, stay as first read.
	 */
	private Plant getPlant() {
		return AppServer.getCurrentSession().getCurrentBusinessUnit().getPlant();
	}

	/**
	 * Clears the data of the customer before the next customer (or the next invoice of the same
	 * customer) is processed. Line numbers start again at 1.
	 */
	public void resetInvoiceEntitiesForCustomer() {
		// Run data is kept across customers: products, sizes, finishing methods, product groups,
		// default cost centers, created invoices, already invoiced packing notes and dates, and
		// the customer counter.
		processedInvoiceEntities = new ProcessedCustomerCollections();
		// Each customer needs a new table, linked into the new collections as in the constructor.
		// A caller still holding the earlier table from getAllProcessingBUPerActivity keeps the
		// previous customer's data.
		allProcessingBUPerActivity = new Hashtable();
		processedInvoiceEntities.setAllProcessingBUPerActivity(allProcessingBUPerActivity);
		lastLineNumber = 0;
		crtTemporarDummyID = 1;
		previousIH = null;
		endDateCorrections = null;
		update = false;
		doNotProcessInArrearPeriod = false;
		garmentRentStop = false;
		useSQItemFromPreviousWeek = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
		skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		customerDownPaymentInvLines = new ArrayList<CustomerDownPaymentInvLine>();
		// The table is keyed by product group alone, so it must be emptied when the customer
		// changes.
		productGroupsPerCustomer.clear();
		deliveryDates = null;
		deliveryDatesNoCorrTickets = null;
		visitDates = null;
		custSpecChargesCustomerID = -1;
		invLineTypeCustSpecCharges = null;
		custSpecChargeAmountsCustomerID = -1;
		custSpecChargeAmountsDate = null;
		custSpecChargeAmounts = null;
		// The product list line caches compare lines by object identity. Clearing them keeps a
		// line object of the previous customer from matching.
		resetInvoiceEntitiesFor_PLPC();
	}

	/**
	 * Clears the data of the product list line before the next one is processed.
	 */
	public void resetInvoiceEntitiesFor_PLPC() {
		plpcOfSpecialCharges = null;
		specialCharges = null;
		plpcOfStandardDeliveryLines = null;
		standardDeliveryLines = null;
		plpcOfCalculatedAmounts = null;
		calculatedAmounts = null;
	}

	/**
	 * Invoice line types of the plant keyed by type number; null when the plant has none of the
	 * rent and wash line types.
	 */
	public Map<Integer, InvoiceLineType> getInvoiceLineTypes() {
		if (!invoiceLineTypesRead) {
			// Set before the read, so a read that succeeds but returns null is not repeated.
			invoiceLineTypesRead = true;
			try {
				InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
				ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes = utilityBean.getAllPlantInvoiceLineTypes();
				invoiceLineTypes = utilityBean.retrievePlantInvoiceLineTypes(plantInvoiceLineTypes);
				invoiceLineSequences = utilityBean.retrieveInvoiceLineSequences(plantInvoiceLineTypes);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the invoice line types of the plant");
				// Clearing the flag makes the next call read again. The empty sequence table keeps
				// getInvoiceLineSequences from returning null after a failed read, while this
				// method returns null.
				invoiceLineTypesRead = false;
				invoiceLineTypes = null;
				invoiceLineSequences = new HashMap<Integer, Integer>();
			}
		}
		return invoiceLineTypes;
	}

	/** Sequence number of each invoice line type of the plant, keyed by type number. */
	public Map<Integer, Integer> getInvoiceLineSequences() {
		// Called for its side effect, since the sequences are read together with the types.
		getInvoiceLineTypes();
		return invoiceLineSequences;
	}

	/** Invoice statuses (status type IN) keyed by code: 1 not final, 2 final. */
	public Map<String, Status> getStatusInvoice() {
		if (statusInvoice == null)
			statusInvoice = loadStatuses("IN", "1", "2");
		return statusInvoice;
	}

	/** Delivery note statuses (status type PN) keyed by code: 10, 20 in progress, 30 printed. */
	public Map<String, Status> getStatusPackingNote() {
		if (statusPackingNote == null)
			statusPackingNote = loadStatuses("PN", "10", "20", "30");
		return statusPackingNote;
	}

	/** Weighing ticket statuses (status type WN) keyed by code: 20 in progress, 30 printed. */
	public Map<String, Status> getStatusWeighingTicket() {
		if (statusWeighingTicket == null)
			statusWeighingTicket = loadStatuses("WN", "20", "30");
		return statusWeighingTicket;
	}

	private Map<String, Status> loadStatuses(String statusType, String... codes) {
		Map<String, Status> statuses = new HashMap<String, Status>();
		IPDStatus pdStatus = Main.getBean(IPDStatus.class);
		for (String code : codes) {
			Status status = new Status();
			status.setStatusType(statusType);
			status.setCode(code);
			try {
				pdStatus.loadByUniqueIndex(status);
				// A status that cannot be read is logged and left out, so get(code) returns null
				// for it. Since the map itself is not null, later calls do not retry.
				statuses.put(code, status);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Status " + statusType + " " + code + " not found");
			}
		}
		return statuses;
	}

	/** Language of the plant of the current business unit. */
	public Language getPlantLanguage() {
		if (plantLanguage == null) {
			Plant plant = getPlant();
			try {
				// Plant info is loaded only when the language is missing. After a failure the
				// language stays null and the next call tries again.
				if (plant.getLanguage() == null)
					Main.getBean(IPDPlant.class).loadInfo(plant);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the plant");
			}
			plantLanguage = plant.getLanguage();
		}
		return plantLanguage;
	}

	/** Country whose taxes apply to the invoices; null when none is defined. */
	public Country getTaxableCountry() {
		// A null result, whether from a failure or from no taxable country, is not cached, so it
		// is read again on each call.
		if (taxableCountry == null) {
			try {
				taxableCountry = Main.getBean(IPDCountry.class).getTaxableCountry();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the taxable country");
			}
		}
		return taxableCountry;
	}

	/** Turnover group of the credit squeeze of the current business unit. */
	public TurnoverGroup getTgCreditSqueeze() {
		// After a failure the field stays null and the next call reads again.
		if (tgCreditSqueeze == null) {
			try {
				tgCreditSqueeze = (TurnoverGroup) Main.getBean(IPDPlant.class).creditSqueezeTGOfBU(
						AppServer.getCurrentSession().getCurrentBusinessUnit().getID());
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the credit squeeze turnover group");
			}
		}
		return tgCreditSqueeze;
	}

	/** AR transaction type of the invoices (debit, type number 1). */
	public ARTransactionType getInvARTransactionType() {
		// After a failure the field stays null and the next call reads again.
		if (invARTransactionType == null) {
			try {
				invARTransactionType = (ARTransactionType) Main.getBean(IPDARTransactionType.class).getARTransactionType("D", 1);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the AR transaction type of invoices");
			}
		}
		return invARTransactionType;
	}

	/** Turnover group of each invoice line type, keyed by the invoice line type ID. */
	public Map<Integer, TurnoverGroup> getTurnoverGroupPerInvoiceLineType() {
		if (turnoverGroupPerInvoiceLineType == null) {
			// The map is created before the read, so after a failure the empty or partial table
			// stays and is never read again.
			turnoverGroupPerInvoiceLineType = new HashMap<Integer, TurnoverGroup>();
			try {
				ArrayList<InvoiceLineType> allTypes = Main.getBean(IPDInvoiceLineType.class).getCollection(null);
				if (allTypes != null) {
					for (InvoiceLineType ilt : allTypes) {
						// The long ID is narrowed to int for the key, so lookups must use the int
						// value.
						turnoverGroupPerInvoiceLineType.put((int) ilt.getID(), ilt.getTurnoverGroup());
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the turnover groups of the invoice line types");
			}
		}
		return turnoverGroupPerInvoiceLineType;
	}

	/**
	 * Insurance invoice line subtypes (invoice line type 11, subtypes up to 30) with their
	 * descriptions; the table from the database is keyed by the subtype number as text.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, InvoiceLineSubType> getInvoiceLineSubtypeDescriptionHS() {
		if (invoiceLineSubtypeDescriptionHS == null) {
			try {
				invoiceLineSubtypeDescriptionHS = Main.getBean(IPDInvoiceLineType.class)
						.getDescriptionForInvoiceLineSubtypeBasedOnTypes(11, 0, 30, null);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the invoice line subtypes");
			}
		}
		return invoiceLineSubtypeDescriptionHS;
	}

	/**
	 * Invoice frequency of direct invoices: the one set by the generator, else the frequency with
	 * number 0.
	 */
	public InvoiceFrequency getDirectInvoiceFrequency() {
		if (directInvoiceFrequency == null) {
			try {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("invoiceFrequencyNumber", 1, 0, 9);
				ArrayList invFreq = Main.getBean(IPDInvoiceFrequency.class).getCollection(sc);
				// Only the first row found is used. With none, a warning is logged and the next
				// call reads again.
				if (invFreq != null && invFreq.size() > 0)
					directInvoiceFrequency = (InvoiceFrequency) invFreq.get(0);
				else
					logger.warn("Direct invoice frequency not found !");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading the direct invoice frequency");
			}
		}
		return directInvoiceFrequency;
	}

	/**
	 * A value set here is returned without any read. Setting null makes the next get read from the
	 * database.
	 */
	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.directInvoiceFrequency = invoiceFrequency;
	}

	/** Tax groups whose taxes are suppressed in the given state; read once per state. */
	public ArrayList<TaxGroup> getSuppressTaxesPerState(States states) throws ServerArchipelException {
		if (!suppressTaxesPerState.containsKey(states)) {
			// One read may bring the tax groups of several states, and all of them are kept. When
			// the result has no entry for the requested state, null is returned and the next call
			// reads again.
			suppressTaxesPerState.putAll(getLineUtilityBean().retrieveSuppressTaxesPerStatePerTaxGroup(states));
		}
		return suppressTaxesPerState.get(states);
	}

	/** The first cost center of the customer, null when it has none; read once per customer. */
	public CostCenter getDefaultCostCenter(long customerID) throws ServerArchipelException {
		// The test is containsKey, not a null check, so a customer without cost centers is cached
		// as null and not read again. Entries last for the whole run.
		if (!defaultCostCenterPerCustomer.containsKey(customerID)) {
			ArrayList<CostCenter> costCenters = Main.getBean(IPDCostCenter.class).getInfoCollection(customerID);
			defaultCostCenterPerCustomer.put(customerID,
					(costCenters != null && costCenters.size() > 0) ? costCenters.get(0) : null);
		}
		return defaultCostCenterPerCustomer.get(customerID);
	}

	public ArrayList<ReasonCode> getAllReasonCodes(SelectionCriteria sc) throws ServerArchipelException {
		return getLineUtilityBean().getAllReasonCodes(sc);
	}

	/**
	 * Fills the product with the code, descriptions, group, ... of the product read before, or
	 * reads it and keeps it for the next requests.
	 */
	public void getProductFromList(Product product) throws ServerArchipelException {
		// Matching uses Product.equals. The cached entry only lends the listed fields to the
		// caller's object.
		int productIndex = products.indexOf(product);
		if (productIndex >= 0) {
			Product prod = products.get(productIndex);
			product.setCode(prod.getCode());
			product.setProductGroup(prod.getProductGroup());
			product.setShortDescription(prod.getShortDescription());
			product.setAllDescriptions(prod.getAllDescriptions());
			product.setTypeOfMerchandise(prod.getTypeOfMerchandise());
			product.setAllPackContents(prod.getAllPackContents());
			product.setParentProduct(prod.getParentProduct());
		} else {
			getLineUtilityBean().loadProductFromList(product);
			// The caller's own object is kept. Later requests for an equal product are filled from
			// it, including any change the caller makes to it afterwards.
			products.add(product);
		}
	}

	/** As getProductFromList, for sizes. */
	public void getSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
		int sizeDefinitionIndex = sizeDefinitions.indexOf(sizeDefinition);
		if (sizeDefinitionIndex >= 0) {
			SizeDefinition sizeDef = sizeDefinitions.get(sizeDefinitionIndex);
			sizeDefinition.setCode(sizeDef.getCode());
			sizeDefinition.setAllDescriptions(sizeDef.getAllDescriptions());
		} else {
			getLineUtilityBean().loadSizeDefinitionFromList(sizeDefinition);
			sizeDefinitions.add(sizeDefinition);
		}
	}

	/** As getProductFromList, for finishing methods. */
	public void getFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException {
		int finishingMethodIndex = finishingMethods.indexOf(finishingMethod);
		if (finishingMethodIndex >= 0) {
			FinishingMethod finMeth = finishingMethods.get(finishingMethodIndex);
			finishingMethod.setCode(finMeth.getCode());
			finishingMethod.setAllDescriptions(finMeth.getAllDescriptions());
			finishingMethod.setPriceFactor(finMeth.getPriceFactor());
		} else {
			getLineUtilityBean().loadFinishingMethodFromList(finishingMethod);
			finishingMethods.add(finishingMethod);
		}
	}

	/** As getProductFromList, for product groups. */
	public void getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException {
		int productGroupIndex = productGroups.indexOf(productGroup);
		if (productGroupIndex >= 0) {
			ProductGroup pg = productGroups.get(productGroupIndex);
			productGroup.setCode(pg.getCode());
			productGroup.setAllDescriptions(pg.getAllDescriptions());
			productGroup.setActivity(pg.getActivity());
		} else {
			getLineUtilityBean().loadProductGroupFromList(productGroup);
			productGroups.add(productGroup);
		}
	}

	/**
	 * Uses the customer's own code and description of the product group when the customer has
	 * one; otherwise the group's description in the customer language.
	 */
	public void fillPGDescription(Customer customer, ProductGroup productGroup) throws ServerArchipelException {
		ProductGroupPerCustomer pgpc = productGroupsPerCustomer.get(productGroup);
		if (pgpc == null) {
			pgpc = new ProductGroupPerCustomer();
			pgpc.setCustomer(customer);
			pgpc.setProductGroup(productGroup);
			try {
				Main.getBean(IPDProductGroupPerCustomer.class).loadInfo(pgpc, false);
				// Only found rows are cached. When there is none, NoDataFoundException leaves the
				// table unchanged and the next call reads again.
				productGroupsPerCustomer.put(productGroup, pgpc);
			} catch (NoDataFoundException ndfe) {
				pgpc = null;
			}
		}
		// A row without a custom code is treated like no row.
		if (pgpc == null || pgpc.getCustomCode() == null) {
			getProductGroupFromList(productGroup);
			updateStrDescription(productGroup, customer.getLanguage());
		} else {
			productGroup.setCode(pgpc.getCustomCode());
			// The custom description is added under language 'X'.
			productGroup.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
		}
	}

	/**
	 * Keeps only the description in the customer language (or else the plant language) as the text
	 * of the object.
	 */
	public void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage) throws ServerArchipelException {
		getLineUtilityBean().updateStrDescription(poDesc, customerLanguage, this);
	}

	/**
	 * Special charges of the customer allowed on each invoice line type, keyed by type number;
	 * read once per customer.
	 */
	public Map<Integer, ArrayList<SpecialCharge>> getInvLineTypeCustSpecCharges(Customer customer) throws ServerArchipelException {
		// Read again whenever the customer ID differs from the cached one. The -1 set by a reset
		// forces a read for the first customer.
		if (invLineTypeCustSpecCharges == null || custSpecChargesCustomerID != customer.getID()) {
			ArrayList<InvoiceLineType> types = new ArrayList<InvoiceLineType>();
			// Without plant invoice line types an empty list is passed instead of null.
			if (getInvoiceLineTypes() != null)
				types.addAll(getInvoiceLineTypes().values());
			invLineTypeCustSpecCharges = getLineUtilityBean().initInvLineTypeSpecialCharges(customer, types);
			custSpecChargesCustomerID = customer.getID();
		}
		return invLineTypeCustSpecCharges;
	}

	/**
	 * The amount charged so far per special charge of the customer on the invoice of the given
	 * date (all 0 at first); the same table is returned for the same customer and date so the
	 * line generators add up their amounts in it.
	 */
	public Map<SpecialCharge, Double> getCustSpecChargeAmounts(Customer customer, Date invoiceDate) throws ServerArchipelException {
		// Read again for another customer or another day. For the same customer and day the same
		// table is returned, so amounts one line generator adds to it are seen by the next.
		if (custSpecChargeAmounts == null || custSpecChargeAmountsCustomerID != customer.getID()
				|| !sameDate(custSpecChargeAmountsDate, invoiceDate)) {
			custSpecChargeAmounts = getLineUtilityBean().initSpecialChargesAmounts(customer, invoiceDate);
			custSpecChargeAmountsCustomerID = customer.getID();
			custSpecChargeAmountsDate = invoiceDate;
		}
		return custSpecChargeAmounts;
	}

	private static boolean sameDate(Date d1, Date d2) {
		// java.sql.Date.toString gives the yyyy-mm-dd form, so two dates of the same day compare
		// equal even when their times of day differ. Two nulls are equal; one null never equals a
		// date.
		return (d1 == null) ? d2 == null : (d2 != null && d1.toString().equals(d2.toString()));
	}

	/** Special charges of the customer that apply to the product list line; read once per line. */
	public ArrayList<SpecialCharge> getSpecialCharges(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		// A null line is never cached and is read on every call. Because the test is on identity,
		// a different object for the same line also causes a read.
		if (plpc == null || plpcOfSpecialCharges != plpc) {
			specialCharges = getLineUtilityBean().retrieveSpecialChargesPerProductFM(custInvGen, invoiceHeader.getCustomer(), plpc);
			plpcOfSpecialCharges = plpc;
		}
		return specialCharges;
	}

	/** Standard delivery lines of the product list line to invoice on the invoice date. */
	public ArrayList<StandardDeliveryLine> getStandardDeliveryLines(AbstractCustomerInvoiceGenerator<?> custInvGen,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		if (plpcOfStandardDeliveryLines != plpc) {
			standardDeliveryLines = getLineUtilityBean().retrieveStandardDeliveryLines(custInvGen, invoiceHeader.getInvoiceDate(), plpc);
			plpcOfStandardDeliveryLines = plpc;
		}
		return standardDeliveryLines;
	}

	/**
	 * Delivered, replaced, auto replaced, ... amounts of the product list line on the delivery
	 * notes; calculated once per line.
	 */
	public HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> getCalculatedAmounts_perPLPC(
			AbstractCustomerInvoiceGenerator<?> custInvGen, ArrayList<?> deliveryNotes, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		// The cache is keyed by the identity of the product list line only. The delivery notes are
		// not compared, so a second call for the same line with other notes returns the first
		// result until resetInvoiceEntitiesFor_PLPC runs.
		if (calculatedAmounts == null || plpcOfCalculatedAmounts != plpc) {
			calculatedAmounts = getLineUtilityBean().calculateDeliveredAmount(custInvGen, deliveryNotes, plpc);
			plpcOfCalculatedAmounts = plpc;
		}
		return calculatedAmounts;
	}

	/** The next line number of the invoice (1 for the first line). */
	public int getAndIncrementLastLineNumber() {
		// Pre-increment, so after a reset the first call returns 1. Until then getLastLineNumber
		// returns 0.
		return ++lastLineNumber;
	}

	public int getLastLineNumber() {
		return lastLineNumber;
	}

	/** A new temporary ID for a line not saved yet (1, 2, ...). */
	public int getAndIncrementCrtTemporarDummyID() {
		// Post-increment, so after a reset the first call returns 1, then 2, 3, ...
		return crtTemporarDummyID++;
	}

	/**
	 * Counts the customers processed and returns true once every 500 customers, when the garbage
	 * collector should run.
	 */
	public boolean isRunGarbageCollector() {
		// Every call counts, so it must be called once per customer. It returns true on the 500th,
		// 1000th, ... call. The counter is not cleared by either reset.
		noOfCustomersProcessed++;
		return noOfCustomersProcessed % CUSTOMERS_PER_GARBAGE_COLLECTION == 0;
	}

	/**
	 * Keeps the delivery dates of the delivery notes without correction tickets (origin 3). With
	 * special charges per printed delivery note (setting 1) only printed notes count.
	 */
	public void setDeliveryDatesNoCorrTickets(List<?> deliveryNotes, int ssSpcChargePerDelNot) {
		// The set is always replaced, so a null list leaves an empty set rather than the previous
		// customer's dates.
		deliveryDatesNoCorrTickets = new HashSet<Date>();
		if (deliveryNotes == null)
			return;
		Status statusPrinted = getStatusPackingNote().get("30");
		for (Iterator<?> it = deliveryNotes.iterator(); it.hasNext();) {
			// Every element must be a PackingNote; any other type fails with ClassCastException.
			PackingNote pn = (PackingNote) it.next();
			// Origin 3 is tested first, so these notes are skipped whatever their status.
			if (pn.getOrigin() == 3)
				continue;
			// When status 30 could not be read, or the note has no status, the printed filter is
			// not applied and the note counts.
			if (ssSpcChargePerDelNot == 1 && statusPrinted != null && pn.getStatus() != null
					&& pn.getStatus().getID() != statusPrinted.getID())
				continue;
			if (pn.getDeliveryDate() != null)
				deliveryDatesNoCorrTickets.add(pn.getDeliveryDate());
		}
	}

	public HashSet<Date> getDeliveryDatesNoCorrTickets() {
		return deliveryDatesNoCorrTickets;
	}

	/** Adds the delivery dates of the delivery notes already invoiced for special charges. */
	public void setDeliveryDatesAlreadyInvoicedForSC(List<?> deliveryNotes) {
		if (deliveryNotes == null)
			return;
		// Dates are only added here, never removed. They are cleared only by
		// setPackingNotesAlreadyInvoicedForSC(null).
		for (Object o : deliveryNotes) {
			PackingNote pn = (PackingNote) o;
			if (pn.getDeliveryDate() != null)
				deliveryDatesAlreadyInvoicedForSC.add(pn.getDeliveryDate());
		}
	}

	public HashSet<Date> getDeliveryDatesAlreadyInvoicedForSC() {
		return deliveryDatesAlreadyInvoicedForSC;
	}

	public ProcessedCustomerCollections getProcessedInvoiceEntities() {
		return processedInvoiceEntities;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDateCorrections() {
		return endDateCorrections;
	}

	public void setEndDateCorrections(Date endDateCorrections) {
		this.endDateCorrections = endDateCorrections;
	}

	public boolean isSimulationJob() {
		return simulationJob;
	}

	public void setSimulationJob(boolean simulationJob) {
		this.simulationJob = simulationJob;
	}

	public boolean isInvoiceCustomer() {
		return invoiceCustomer;
	}

	public void setInvoiceCustomer(boolean invoiceCustomer) {
		this.invoiceCustomer = invoiceCustomer;
	}

	public boolean isDirectInvoiceAllServices() {
		return directInvoiceAllServices;
	}

	public void setDirectInvoiceAllServices(boolean directInvoiceAllServices) {
		this.directInvoiceAllServices = directInvoiceAllServices;
	}

	public boolean isCorrectionInvoice() {
		return correctionInvoice;
	}

	public void setCorrectionInvoice(boolean correctionInvoice) {
		this.correctionInvoice = correctionInvoice;
	}

	public boolean isFromInAdvToInArrear() {
		return fromInAdvToInArrear;
	}

	public void setFromInAdvToInArrear(boolean fromInAdvToInArrear) {
		this.fromInAdvToInArrear = fromInAdvToInArrear;
	}

	public boolean isDoNotProcessInArrearPeriod() {
		return doNotProcessInArrearPeriod;
	}

	public void setDoNotProcessInArrearPeriod(boolean doNotProcessInArrearPeriod) {
		this.doNotProcessInArrearPeriod = doNotProcessInArrearPeriod;
	}

	public boolean isGarmentRentStop() {
		return garmentRentStop;
	}

	public void setGarmentRentStop(boolean garmentRentStop) {
		this.garmentRentStop = garmentRentStop;
	}

	public boolean isUseSQItemFromPreviousWeek() {
		return useSQItemFromPreviousWeek;
	}

	public void setUseSQItemFromPreviousWeek(boolean useSQItemFromPreviousWeek) {
		this.useSQItemFromPreviousWeek = useSQItemFromPreviousWeek;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = skip;
	}

	public boolean isSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public ArrayList getCustomerActivities() {
		return customerActivities;
	}

	public void setCustomerActivities(ArrayList customerActivities) {
		this.customerActivities = customerActivities;
	}

	public HashSet<Activity> getActivitiesNotInvoiced() {
		return activitiesNotInvoiced;
	}

	public void setActivitiesNotInvoiced(HashSet<Activity> activitiesNotInvoiced) {
		this.activitiesNotInvoiced = activitiesNotInvoiced;
	}

	public ArrayList getHelperDates() {
		return helperDates;
	}

	public void setHelperDates(ArrayList helperDates) {
		this.helperDates = helperDates;
	}

	public ArrayList<CustomerDownPayment> getCustomerDownPayments() {
		return customerDownPayments;
	}

	public void setCustomerDownPayments(ArrayList<CustomerDownPayment> customerDownPayments) {
		this.customerDownPayments = customerDownPayments;
	}

	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentInvLines() {
		return customerDownPaymentInvLines;
	}

	public HashMap<Long, ArrayList<ClientDeliveryNote>> getAllCDNPerClient() {
		return allCDNPerClient;
	}

	public void setAllCDNPerClient(HashMap<Long, ArrayList<ClientDeliveryNote>> allCDNPerClient) {
		this.allCDNPerClient = allCDNPerClient;
	}

	public ArrayList getInvoicesForClientExcessAmounts() {
		return invoicesForClientExcessAmounts;
	}

	public void setInvoicesForClientExcessAmounts(ArrayList invoicesForClientExcessAmounts) {
		this.invoicesForClientExcessAmounts = invoicesForClientExcessAmounts;
	}

	public ArrayList<Object> getPackingNotesAlreadyInvoicedForSC() {
		return packingNotesAlreadyInvoicedForSC;
	}

	public void setPackingNotesAlreadyInvoicedForSC(ArrayList<Object> packingNotesAlreadyInvoicedForSC) {
		this.packingNotesAlreadyInvoicedForSC = (packingNotesAlreadyInvoicedForSC == null) ? new ArrayList<Object>()
				: packingNotesAlreadyInvoicedForSC;
		// The test is on the parameter, which hides the field of the same name. Only a null
		// argument also clears the delivery dates already invoiced for special charges. Passing a
		// list keeps the dates gathered so far.
		if (packingNotesAlreadyInvoicedForSC == null)
			deliveryDatesAlreadyInvoicedForSC = new HashSet<Date>();
	}

	public ArrayList<InvoiceHeader> getInvoiceCreated() {
		return invoiceCreated;
	}

	public InvoiceHeader getFirstInvoiceCreated() {
		return firstInvoiceCreated;
	}

	public void setFirstInvoiceCreated(InvoiceHeader firstInvoiceCreated) {
		this.firstInvoiceCreated = firstInvoiceCreated;
	}

	public InvoiceHeader getPreviousIH() {
		return previousIH;
	}

	public void setPreviousIH(InvoiceHeader previousIH) {
		this.previousIH = previousIH;
	}

	public Hashtable getAllInventoryCategory() {
		return allInventoryCategory;
	}

	public void setAllInventoryCategory(Hashtable allInventoryCategory) {
		this.allInventoryCategory = allInventoryCategory;
	}

	/** Processing business units (ArrayList) per activity of the customer. */
	public Hashtable getAllProcessingBUPerActivity() {
		return allProcessingBUPerActivity;
	}

	public HashSet<Date> getDeliveryDates() {
		return deliveryDates;
	}

	public void setDeliveryDates(HashSet<Date> deliveryDates) {
		this.deliveryDates = deliveryDates;
	}

	public ArrayList getVisitDates() {
		return visitDates;
	}

	public void setVisitDates(ArrayList visitDates) {
		this.visitDates = visitDates;
	}
}
