/*
 * Holds one customer as a large mutable bean: master data, linked objects such as Country,
 * Currency, addresses and contact persons, lists of per-customer prices and activities, and many
 * int, byte and boolean settings. Almost every member is a plain accessor pair that stores or
 * returns the field as is, with no checks and no copying. The few computed members read shared
 * state: the three DeliveryDay lists feed the delivery and billing day checks, and
 * minimumInvoiceAmount with weeklyMinInvAmount feeds the per-invoice minimum. Lists and linked
 * objects are null until set, so the day checks test for null before use.
 */
package obvatia.bl.customer;

import obvatia.bl.MyUniformAssistantImage;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A customer (a delivery address that is served, invoiced and priced): its master data, the settings of
 * delivery, scanning, invoicing and charging, and the related objects loaded with it (billing info,
 * activities, prices per customer, delivery days, extra settings).
 */
public class Customer extends PersistentObject {

	/**
	 * Fixed at 1; with an unchanged value, Java serialization reads older forms and leaves newly
	 * added fields at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The field starts in lower case, but its accessors are getABSDelToCustomer and
	 * setABSDelToCustomer, which JavaBeans introspection reports as the property ABSDelToCustomer.
	 */
	private String absDelToCustomer;
	private AcquisitionCode acquisitionCode;
	/**
	 * None of the list fields has an initializer, so each stays null until its setter runs;
	 * readers must check for null, as the delivery day checks do.
	 */
	private ArrayList<CustomerLabelLayoutPrice> allCodeLabelLayoutPrices;
	private ArrayList<CustomerActivities> allCustomerActivities;
	private ArrayList<CustomerLabelLayoutPrice> allCustomerLabelLayoutPrices;
	private ArrayList<CustomerServiceCostsPrice> allCustomerServiceCostsPrices;
	/**
	 * allCustomersPerCluster, allDeliverySchemes and allSpecialCharges are raw ArrayLists: the
	 * compiler does not check their element types, so readers cast each element they take out.
	 */
	private ArrayList allCustomersPerCluster;
	private ArrayList allDeliverySchemes;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private ArrayList<CustomerInsurancePrice> allInsurancePrices;
	private ArrayList<CustomerLabelLayoutPrice> allNameLabelLayoutPrices;
	private ArrayList<CustomerPrepCharge> allPrepChargePrices;
	private ArrayList<CustomerRestockingFeePrice> allRestockingFeePrices;
	private ArrayList allSpecialCharges;
	private ArrayList<CustomerStockChargePrice> allStockChargePrices;
	private ArrayList<VisitingMonth> allVisitingMonths;
	/**
	 * The int settings from here on accept any value; this class enforces no range and no code
	 * list, so checking them is left to the callers.
	 */
	private int allocationMethod;
	private byte allowChargeMinRent;
	private byte allowChargeReturnRent;
	private int allowRecalcPlannedData;
	private int associationType;
	private double autoSoilPercentage;
	private String billToCustomer;
	private double bonus;
	/**
	 * bonusCustomer, commonCustomer, otherCustomer and sortCustomer are Customer-typed links;
	 * their setters accept any instance, including this one, without a check.
	 */
	private Customer bonusCustomer;
	private int bonusInterval;
	private int bonusPaidTo;
	private String bonusRemark;
	private int cancelAdvancePeriod;
	/**
	 * The java.sql.Date fields are stored by reference, and Date is mutable, so a caller that
	 * changes the object after calling the setter also changes this customer's value.
	 */
	private Date certifRecDate;
	private String certificate;
	private byte cgpContainer;
	private byte cgpSeal;
	private int cgpSortDefinition;
	private Chain chain;
	private int chargeAmortizedUniqueItems;
	private int chargeLossForPoolItems;
	private Date chargeLossReferenceDate;
	private int chargeLossUniquePoolDays;
	private int chargeRepairCog;
	private int chargeRepairs;
	/**
	 * City and county tax authorities share the CityCounty type but are separate fields, each set
	 * only by its own setter.
	 */
	private CityCounty cityTaxAuthority;
	private String cocNumber;
	private LabelLayout codeLabelLayout;
	private Customer commonCustomer;
	private CommunicationMethod communicationMethod;
	private ContactPerson consignmentContactPerson;
	private FormLayout consignmentNoteLayout;
	private int consignmentNoteLevel;
	private double contractCoefficient;
	private int contractPeriod;
	private int contractUsage;
	/**
	 * A long, unlike most counts here; its accessors keep the full long range.
	 */
	private long contractWeeksLeft;
	private Country country;
	private CityCounty countyTaxAuthority;
	private String crmCustomerNumber;
	private String csvFileSeparator;
	private Currency currency;
	private long custInterfaceID;
	private long custInterfaceRecNum;
	private CustomerBillingInfo customerBillingInfo;
	private CustomerBudgetProtection customerBudgetProtection;
	/**
	 * Declared as List rather than ArrayList like the other collections, so any List
	 * implementation, or null, can be set.
	 */
	private List<CustomerContainerType> customerContainerTypes;
	private CustomerEDIInfo customerEDIInfo;
	private CustomerEnvInfo customerEnvInfo;
	private CustomerExtraInfo customerExtraInfo;
	private CustomerInternetOptions customerInternetOptions;
	private CustomerLockerManagement customerLockerManagement;
	private CustomerRanking customerRanking;
	private int customerRelated;
	private CustomerResidentialSettings customerResidentialSettings;
	private CustomerRouteInfo customerRouteInfo;
	private CustomerStockChargeInfo customerStockChargeInfo;
	private int customerType;
	private Date dateActive;
	private Date dateInactive;
	private short daysNoPrepCharge;
	private short daysSpecialGrade;
	private Debtor debtor;
	private BusinessUnit defaultBU;
	private BusinessUnit defaultInvoiceBU;
	private FormLayout deliveryNoteLayout;
	private DeliveryTerm deliveryTerm;
	private int delnoteForBulkputupItems;
	private double directInvMinimumAmount;
	private String eMail;
	private EDIInfo ediInfo;
	private int ediMethod;
	private String ediValue1;
	private String ediValue2;
	private String ediValue3;
	private String ediValue4;
	private int emblemSpecification;
	private String encryptedId;
	/**
	 * A Timestamp, so it carries a time of day down to nanoseconds, while the other date fields of
	 * this class are java.sql.Date.
	 */
	private Timestamp exportDateFin;
	private String extraname1;
	private String extraname2;
	private String faxNo;
	private QualityGrade firstDaysGrade;
	private QualityGrade firstIssueGrade;
	private int garmentBatchSorting;
	/**
	 * Read by isBilledGarmOnDate, isDeliveredGarmOnDate and isDelivered for package type 1, and
	 * for any package type other than 1, 2 and 5.
	 */
	private ArrayList<DeliveryDay> garmentDeliveryDays;
	private int garmentInsurance;
	private int garmentRentSpecification;
	private long ilnNumber;
	private int insurancePriceType;
	private Date insuranceStartDate;
	private BusinessUnit internalBU;
	private double internalCalcPercentageCog;
	private double internalCalcPercentageLog;
	private int invWearerBreakdown;
	private Address invoiceAddress;
	private Cluster invoiceCluster;
	private CustomerBillingComment invoiceComment;
	private int invoiceCopies;
	private String invoiceCouplingCode;
	private Currency invoiceCurrency;
	private InvoiceFrequency invoiceFrequency;
	private FormLayout invoiceLayout;
	private String labelColor;
	private Language language;
	private String legacyCustomerNumber;
	private String legalName;
	/**
	 * Read by isBilledLinenOnDate, isDeliveredLinenOnDate and isDelivered for package type 2, and
	 * for any package type other than 1, 2 and 5.
	 */
	private ArrayList<DeliveryDay> linenDeliveryDays;
	private int linenOrderingMethod;
	private int linenReduceFactor;
	private String loadingProgram;
	private int lossChargeTrigger;
	private LossGraceScheme lossGraceScheme;
	private Date lostDate;
	private double lostRevenueAmount;
	private MISTurnoverSegment misTurnoverSegment;
	private Address mailAddress;
	private int mainCustomerType;
	private Date mainOrderCutOffDate;
	private Date mainOrderExpectedDeliveryDate;
	private MarketSegment marketSegment;
	private String markingGarment;
	private MasterAccount masterAccount;
	private int masterAccountRelation;
	private double minInvoiceAmountToBeReached;
	private int minRentWeeks;
	/**
	 * The base of getMinimumInvoiceAmount(InvoiceHeader); the no-argument getter returns it
	 * unscaled even when the weekly flag is set.
	 */
	private double minimumInvoiceAmount;
	private MyUniformAssistantImage myUniformAssistantImage;
	private String name;
	private LabelLayout nameLabelLayout;
	private NationalAccount nationalAccount;
	private Date newCutOffDate;
	/**
	 * Filled by setNumber or by the (id, number) constructor; it is kept apart from the persistent
	 * ID handed to super.
	 */
	private long number;
	private StockRoom orderingStockRoom;
	private Customer otherCustomer;
	private int outScanSort;
	private int ownedContainer;
	private int paymentMethod;
	private int paymentType;
	private int phasedDeliverySalesNotes;
	private int phasedDeliveryWO;
	private String phoneNo;
	private Currency plantCurrency;
	private PlantDepartment plantDepartment;
	private String pnNumber;
	private int poRequired;
	private int preWashForGarments;
	private String priceConcernCode;
	private byte printLoadOptimizerDocument;
	private int prolongationPeriod;
	/**
	 * Read by isDeliveredPWBOnDate and isDelivered for package type 5, and for any package type
	 * other than 1, 2 and 5; no billing-day check reads it.
	 */
	private ArrayList<DeliveryDay> pwbDeliveryDays;
	private QualityGrade qualityGrade;
	private String remark;
	private int rentPeriod;
	private int repairSpecifOnInvoice;
	private int returnGarments;
	private int returnLinen;
	private int returnRentWeeks;
	private SalesArea salesArea;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private double salesOrderDisc;
	private int scansOnDeliveryNote;
	private int scrutinyExcludeCheckBags;
	private int scrutinyExcludeCheckDV;
	private String searchName;
	private Language secondLanguage;
	private int sendInvoiceTo;
	private Employee serviceEmployee;
	private ServiceTeam serviceTeam;
	private String sicCode;
	/**
	 * sicCodeId and sicCode are set independently; nothing here keeps the ID and the code string
	 * in step.
	 */
	private long sicCodeId;
	private String soldToCustomer;
	private Customer sortCustomer;
	private int splitInvoices;
	private int stackCheckMixedProducts;
	private int standardQtyDefinition;
	private int standardsBasedOn;
	private CustomerBillingComment statementComment;
	private States states;
	private Competitor subcontractPartner;
	private int subcontractor;
	private String taxExemptCode;
	private long tdcCode;
	private long transferId;
	private ArrayList<CustomerTransportArticle> transportArticles;
	private int useMasterAccount;
	private int useSpecificInvoiceCurrency;
	private int variableServices;
	private String vatNumber;
	private Address visitAddress;
	/**
	 * Its accessors keep a lower-case c after get and set, as in getcNTUsageReportContactPerson,
	 * so a name-based lookup must use that exact spelling.
	 */
	private ContactPerson cNTUsageReportContactPerson;
	/**
	 * Every boolean setting starts false, so a customer built with the no-argument constructor has
	 * each option off until its setter runs.
	 */
	private boolean active;
	private boolean allowAutomaticSales;
	private boolean allowNegativeStockCount;
	private boolean allowOtherContracts;
	private boolean allowOtherPriceLists;
	private boolean allowPartialInvoicing;
	private boolean allowPrepChargePerTemplate;
	private boolean alternateSorting;
	private boolean autoLoadPacking;
	private boolean bonusAgreement;
	private boolean bonusPayable;
	private boolean boxDeliveryDocument;
	private boolean bulkDelivery;
	private boolean cogAllowedOnlyPLPC;
	private boolean chargeLossCharge;
	private boolean chargePreCharge;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	private boolean chargeServiceCosts;
	private boolean chargeStockCharge;
	private boolean chargeWashFirstIssue;
	private boolean cleanReturnFreeOfCharge;
	private boolean codeGarmentsUniquely;
	private boolean completnessCheckContainer;
	private boolean consignmentnoteToEmail;
	private boolean correctOverDeliveries;
	private boolean correctShortages;
	private boolean customGarmentCharge;
	private boolean customerBudgetDef;
	private boolean deliveryNoteWithPrices;
	private boolean depositStockAllowed;
	private boolean depreciationLossCharge;
	private boolean directInvAllServices;
	private boolean directInvCleanWeights;
	private boolean directInvDeliveries;
	private boolean directInvSalesNotes;
	private boolean directInvSoilWeights;
	private boolean exportDelNoteInfo;
	private boolean flatRatedTypeCharge;
	private boolean galaxieIncInLossPoolWS;
	private boolean importOccupancyHHT;
	private boolean inOutscanConfirmDept;
	private boolean informPriceUpdate;
	/**
	 * No other setter of this class sets this flag, so changing data through the accessors leaves
	 * it as it was; callers must set it themselves.
	 */
	private boolean informationChanged;
	private boolean inheritMAPriceList;
	private boolean inscanBasedForecast;
	private boolean internetOrdering;
	private boolean lockerManagement;
	private boolean minInvoicePerSplitGroup;
	private boolean newCRMInterface;
	private boolean notChargeOutstandingLoans;
	private boolean occupancyFromStockCount;
	private boolean outscanconfirmwearerchng;
	private boolean ownBatch;
	private boolean ownDebtor;
	private boolean ownMasterAccount;
	private boolean passerByCustomer;
	private boolean previousUsesBundles;
	private boolean printTaxOnAppendix;
	private boolean receiveFromLaundryScan;
	private boolean restrictOnMAProducts;
	private boolean returnSameContainer;
	private boolean routeAssistantOnSiteSoilScan;
	private boolean saveGarmentDeliveryDays;
	private boolean saveLinenDeliveryDays;
	private boolean savePwbDeliveryDays;
	private boolean seasonAutoflagAllowed;
	private boolean sendToLaundryScan;
	private boolean showReasonCodeOutscan;
	private boolean signatureRequired;
	private boolean soilCount;
	private boolean splitInvoicesPerActivity;
	private boolean suppressColDelNoteLinen;
	private boolean suppressPrintDelNote;
	private boolean suppressPrintDelNoteBatch;
	private boolean swingSuitDelivery;
	private boolean targetAccount;
	private boolean taxable;
	private boolean useContractCoefficient;
	private boolean useCoverPage;
	private boolean useProdSizeSurchargePricing;
	private boolean usesBundles;
	private boolean usesGarmentDispenser;
	private boolean wearerGarmentsBudget;
	/**
	 * When true, getMinimumInvoiceAmount(InvoiceHeader) multiplies minimumInvoiceAmount by the
	 * whole weeks of the invoice period.
	 */
	private boolean weeklyMinInvAmount;
	private boolean cNTUsageReportToEmail;
	private boolean hasRagReasons;
	/**
	 * A plain string, not derived from lossGraceScheme; it changes only through its own setter.
	 */
	private String lossGraceSchemeCurrentLanguageDesc;
	private boolean useDispenserObligated;
	private boolean useLockerObligated;
	/**
	 * Like the other lists it is null until set, and it is shared by reference with whatever list
	 * the caller passes in.
	 */
	private ArrayList<CustomerDownPayment> allCustomerDownPayments;
	private int nrActiveDepartments;
	private String contactPersonName;
	private int contractPurchaseOrderType;
	/**
	 * Read by both addCogPrice() and isAddCogPrice(), and written only by setAddCogPrice.
	 */
	private boolean addCogPrice;
	private boolean returnedToStockItems;
	private boolean hasReasonCodes;
	/**
	 * Held as set; no member of this class computes it.
	 */
	private Date addFlagStartDate;
	private boolean insuranceCompany;

	/**
	 * Leaves every field at its Java default: object and list fields null, numbers 0, booleans
	 * false.
	 */
	public Customer() {
		super();
	}

	/**
	 * Only the ID is set; all data fields stay at their defaults, as with the no-argument
	 * constructor.
	 */
	public Customer(long id) {
		super(id);
	}

	/**
	 * Customer with the given ID and customer number.
	 */
	public Customer(long id, long number) {
		// Every other field stays at its default; for example Customer(7, 1001) has ID 7, number
		// 1001 and a null name.
		super(id);
		this.number = number;
	}

	/**
	 * Minimum amount of the invoice: the minimum invoice amount of the customer, multiplied by the
	 * number of weeks (started weeks count as whole weeks) of the invoice period when the minimum
	 * is a weekly amount. Without invoice or period the plain minimum is returned.
	 */
	public double getMinimumInvoiceAmount(InvoiceHeader invoice) {
		// Falls back to the stored amount when the weekly flag is off or when the invoice, its
		// start date or its end date is missing; the order of the tests keeps getStartDate from
		// being called on a null invoice.
		if (!weeklyMinInvAmount || invoice == null || invoice.getStartDate() == null || invoice.getEndDate() == null) {
			return minimumInvoiceAmount;
		}
		// Adds one to the count from getDaysBetween; for a count of 9, days becomes 10.
		long days = ABSUtil.getDaysBetween(invoice.getStartDate(), invoice.getEndDate()) + 1;
		// (days + 6) / 7 rounds up to whole weeks: 7 days give 1, 8 days give 2, 10 days give 2.
		// Math.max keeps at least one week when days is 0 or negative, where the division would
		// give 0 or less.
		long weeks = Math.max(1, (days + 6) / 7);
		// Example: a minimum of 50.0 over 10 days gives 2 weeks and returns 100.0; the result is
		// not rounded to any currency's decimals.
		return minimumInvoiceAmount * weeks;
	}

	/**
	 * Same as setInheritMAPriceList.
	 */
	public void setInheritMaPriceList(boolean inheritMAPriceList) {
		// Delegates instead of assigning the field, so anything added to setInheritMAPriceList
		// also applies to calls made through this spelling.
		setInheritMAPriceList(inheritMAPriceList);
	}

	/**
	 * True when a cost-of-goods price list per customer must be created on storing the customer.
	 */
	public boolean addCogPrice() {
		// Returns the same field as isAddCogPrice; only the is/set pair forms a JavaBeans
		// property, this method does not.
		return addCogPrice;
	}

	/**
	 * True when one of the garment delivery days falls on the weekday of the date and is a billing
	 * day (delivery type 'B').
	 */
	public boolean isBilledGarmOnDate(Date date) {
		// The weekday must match and the DeliveryDay type must be 'B'. Example: a date whose
		// weekday number is 3 with one garment entry for day 3 of type 'D' gives false here, but
		// true from isDeliveredGarmOnDate.
		return hasDeliveryDayOnDate(garmentDeliveryDays, date, 'B');
	}

	/**
	 * True when one of the linen delivery days falls on the weekday of the date and is a billing
	 * day (delivery type 'B').
	 */
	public boolean isBilledLinenOnDate(Date date) {
		// Same rule as isBilledGarmOnDate, applied to linenDeliveryDays; a null list gives false.
		return hasDeliveryDayOnDate(linenDeliveryDays, date, 'B');
	}

	/**
	 * True when the garments are delivered on the weekday of the date, whatever the delivery type.
	 */
	public boolean isDeliveredGarmOnDate(Date date) {
		// Passing ' ' makes the helper ignore the delivery type, so any garment entry on that
		// weekday counts.
		return hasDeliveryDayOnDate(garmentDeliveryDays, date, ' ');
	}

	/**
	 * True when the linen is delivered on the weekday of the date, whatever the delivery type.
	 */
	public boolean isDeliveredLinenOnDate(Date date) {
		// Linen counterpart of isDeliveredGarmOnDate; a null list or a null date gives false.
		return hasDeliveryDayOnDate(linenDeliveryDays, date, ' ');
	}

	/**
	 * True when the residential (PWB) goods are delivered on the weekday of the date, whatever the
	 * delivery type.
	 */
	public boolean isDeliveredPWBOnDate(Date date) {
		// Checks pwbDeliveryDays with the wildcard type, so billing and other entries count alike.
		return hasDeliveryDayOnDate(pwbDeliveryDays, date, ' ');
	}

	/**
	 * Looks for a DeliveryDay of the list on the weekday of the date; type ' ' accepts any delivery
	 * type, any other value only that type.
	 */
	private static boolean hasDeliveryDayOnDate(ArrayList<DeliveryDay> deliveryDays, Date date, char type) {
		// A missing list or date means no delivery rather than an error.
		if (deliveryDays == null || date == null) {
			return false;
		}
		// Weekday number from ABSUtil; it must use the same numbering as DeliveryDay.getDayNumber,
		// or the comparison below never matches.
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		// Iterates as Object so the instanceof test can skip null entries, since instanceof is
		// false for null.
		for (Object element : deliveryDays) {
			if (element instanceof DeliveryDay) {
				DeliveryDay deliveryDay = (DeliveryDay) element;
				// With type ' ' the first entry on the weekday matches; with 'B' the loop goes on
				// past entries of other types on that day, so several entries per day are handled.
				if (deliveryDay.getDayNumber() == dayNo && (type == ' ' || deliveryDay.getDeliveryType() == type)) {
					// Stops at the first match, so the order of the list does not change the
					// answer.
					return true;
				}
			}
		}
		// Also reached for an empty list, and when no entry falls on the weekday or has the wanted
		// type.
		return false;
	}

	public String getABSDelToCustomer() {
		return absDelToCustomer;
	}

	public void setABSDelToCustomer(String absDelToCustomer) {
		this.absDelToCustomer = absDelToCustomer;
	}

	public AcquisitionCode getAcquisitionCode() {
		return acquisitionCode;
	}

	public void setAcquisitionCode(AcquisitionCode acquisitionCode) {
		this.acquisitionCode = acquisitionCode;
	}

	/**
	 * The list getters return the stored list itself, not a copy, so a caller that adds to it
	 * changes this customer's list.
	 */
	public ArrayList<CustomerLabelLayoutPrice> getAllCodeLabelLayoutPrices() {
		return allCodeLabelLayoutPrices;
	}

	/**
	 * The list setters keep the caller's list, so later changes made through the caller's
	 * reference show up here too.
	 */
	public void setAllCodeLabelLayoutPrices(ArrayList<CustomerLabelLayoutPrice> allCodeLabelLayoutPrices) {
		this.allCodeLabelLayoutPrices = allCodeLabelLayoutPrices;
	}

	public ArrayList<CustomerActivities> getAllCustomerActivities() {
		return allCustomerActivities;
	}

	public void setAllCustomerActivities(ArrayList<CustomerActivities> allCustomerActivities) {
		this.allCustomerActivities = allCustomerActivities;
	}

	public ArrayList<CustomerLabelLayoutPrice> getAllCustomerLabelLayoutPrices() {
		return allCustomerLabelLayoutPrices;
	}

	public void setAllCustomerLabelLayoutPrices(ArrayList<CustomerLabelLayoutPrice> allCustomerLabelLayoutPrices) {
		this.allCustomerLabelLayoutPrices = allCustomerLabelLayoutPrices;
	}

	public ArrayList<CustomerServiceCostsPrice> getAllCustomerServiceCostsPrices() {
		return allCustomerServiceCostsPrices;
	}

	public void setAllCustomerServiceCostsPrices(ArrayList<CustomerServiceCostsPrice> allCustomerServiceCostsPrices) {
		this.allCustomerServiceCostsPrices = allCustomerServiceCostsPrices;
	}

	public ArrayList getAllCustomersPerCluster() {
		return allCustomersPerCluster;
	}

	public void setAllCustomersPerCluster(ArrayList allCustomersPerCluster) {
		this.allCustomersPerCluster = allCustomersPerCluster;
	}

	public ArrayList getAllDeliverySchemes() {
		return allDeliverySchemes;
	}

	public void setAllDeliverySchemes(ArrayList allDeliverySchemes) {
		this.allDeliverySchemes = allDeliverySchemes;
	}

	/**
	 * Typed to DialogFlexFields here, unlike the raw list of the same name in CostCenter.
	 */
	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public ArrayList<CustomerInsurancePrice> getAllInsurancePrices() {
		return allInsurancePrices;
	}

	public void setAllInsurancePrices(ArrayList<CustomerInsurancePrice> allInsurancePrices) {
		this.allInsurancePrices = allInsurancePrices;
	}

	public ArrayList<CustomerLabelLayoutPrice> getAllNameLabelLayoutPrices() {
		return allNameLabelLayoutPrices;
	}

	public void setAllNameLabelLayoutPrices(ArrayList<CustomerLabelLayoutPrice> allNameLabelLayoutPrices) {
		this.allNameLabelLayoutPrices = allNameLabelLayoutPrices;
	}

	public ArrayList<CustomerPrepCharge> getAllPrepChargePrices() {
		return allPrepChargePrices;
	}

	public void setAllPrepChargePrices(ArrayList<CustomerPrepCharge> allPrepChargePrices) {
		this.allPrepChargePrices = allPrepChargePrices;
	}

	public ArrayList<CustomerRestockingFeePrice> getAllRestockingFeePrices() {
		return allRestockingFeePrices;
	}

	public void setAllRestockingFeePrices(ArrayList<CustomerRestockingFeePrice> allRestockingFeePrices) {
		this.allRestockingFeePrices = allRestockingFeePrices;
	}

	public ArrayList getAllSpecialCharges() {
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(ArrayList allSpecialCharges) {
		this.allSpecialCharges = allSpecialCharges;
	}

	public ArrayList<CustomerStockChargePrice> getAllStockChargePrices() {
		return allStockChargePrices;
	}

	public void setAllStockChargePrices(ArrayList<CustomerStockChargePrice> allStockChargePrices) {
		this.allStockChargePrices = allStockChargePrices;
	}

	public ArrayList<VisitingMonth> getAllVisitingMonths() {
		return allVisitingMonths;
	}

	public void setAllVisitingMonths(ArrayList<VisitingMonth> allVisitingMonths) {
		this.allVisitingMonths = allVisitingMonths;
	}

	public int getAllocationMethod() {
		return allocationMethod;
	}

	public void setAllocationMethod(int allocationMethod) {
		this.allocationMethod = allocationMethod;
	}

	/**
	 * allowChargeMinRent and allowChargeReturnRent are bytes, not booleans; the accessors pass any
	 * byte value through unchanged.
	 */
	public byte getAllowChargeMinRent() {
		return allowChargeMinRent;
	}

	public void setAllowChargeMinRent(byte allowChargeMinRent) {
		this.allowChargeMinRent = allowChargeMinRent;
	}

	public byte getAllowChargeReturnRent() {
		return allowChargeReturnRent;
	}

	public void setAllowChargeReturnRent(byte allowChargeReturnRent) {
		this.allowChargeReturnRent = allowChargeReturnRent;
	}

	public int getAllowRecalcPlannedData() {
		return allowRecalcPlannedData;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData) {
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public int getAssociationType() {
		return associationType;
	}

	public void setAssociationType(int associationType) {
		this.associationType = associationType;
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public String getBillToCustomer() {
		return billToCustomer;
	}

	public void setBillToCustomer(String billToCustomer) {
		this.billToCustomer = billToCustomer;
	}

	public double getBonus() {
		return bonus;
	}

	public void setBonus(double bonus) {
		this.bonus = bonus;
	}

	/**
	 * Returns the linked Customer as set, which may be null.
	 */
	public Customer getBonusCustomer() {
		return bonusCustomer;
	}

	public void setBonusCustomer(Customer bonusCustomer) {
		this.bonusCustomer = bonusCustomer;
	}

	public int getBonusInterval() {
		return bonusInterval;
	}

	public void setBonusInterval(int bonusInterval) {
		this.bonusInterval = bonusInterval;
	}

	public int getBonusPaidTo() {
		return bonusPaidTo;
	}

	public void setBonusPaidTo(int bonusPaidTo) {
		this.bonusPaidTo = bonusPaidTo;
	}

	public String getBonusRemark() {
		return bonusRemark;
	}

	public void setBonusRemark(String bonusRemark) {
		this.bonusRemark = bonusRemark;
	}

	public int getCancelAdvancePeriod() {
		return cancelAdvancePeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod) {
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	/**
	 * Returns the stored Date itself; a caller that changes it changes this customer's value.
	 */
	public Date getCertifRecDate() {
		return certifRecDate;
	}

	public void setCertifRecDate(Date certifRecDate) {
		this.certifRecDate = certifRecDate;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	/**
	 * cgpContainer and cgpSeal are bytes as well, passed through unchanged.
	 */
	public byte getCgpContainer() {
		return cgpContainer;
	}

	public void setCgpContainer(byte cgpContainer) {
		this.cgpContainer = cgpContainer;
	}

	public byte getCgpSeal() {
		return cgpSeal;
	}

	public void setCgpSeal(byte cgpSeal) {
		this.cgpSeal = cgpSeal;
	}

	public int getCgpSortDefinition() {
		return cgpSortDefinition;
	}

	public void setCgpSortDefinition(int cgpSortDefinition) {
		this.cgpSortDefinition = cgpSortDefinition;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public int getChargeAmortizedUniqueItems() {
		return chargeAmortizedUniqueItems;
	}

	public void setChargeAmortizedUniqueItems(int chargeAmortizedUniqueItems) {
		this.chargeAmortizedUniqueItems = chargeAmortizedUniqueItems;
	}

	public int getChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public Date getChargeLossReferenceDate() {
		return chargeLossReferenceDate;
	}

	public void setChargeLossReferenceDate(Date chargeLossReferenceDate) {
		this.chargeLossReferenceDate = chargeLossReferenceDate;
	}

	public int getChargeLossUniquePoolDays() {
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public int getChargeRepairCog() {
		return chargeRepairCog;
	}

	public void setChargeRepairCog(int chargeRepairCog) {
		this.chargeRepairCog = chargeRepairCog;
	}

	public int getChargeRepairs() {
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs) {
		this.chargeRepairs = chargeRepairs;
	}

	public CityCounty getCityTaxAuthority() {
		return cityTaxAuthority;
	}

	public void setCityTaxAuthority(CityCounty cityTaxAuthority) {
		this.cityTaxAuthority = cityTaxAuthority;
	}

	public String getCocNumber() {
		return cocNumber;
	}

	public void setCocNumber(String cocNumber) {
		this.cocNumber = cocNumber;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	/**
	 * Another Customer link; null until setCommonCustomer runs.
	 */
	public Customer getCommonCustomer() {
		return commonCustomer;
	}

	public void setCommonCustomer(Customer commonCustomer) {
		this.commonCustomer = commonCustomer;
	}

	public CommunicationMethod getCommunicationMethod() {
		return communicationMethod;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod) {
		this.communicationMethod = communicationMethod;
	}

	public ContactPerson getConsignmentContactPerson() {
		return consignmentContactPerson;
	}

	public void setConsignmentContactPerson(ContactPerson consignmentContactPerson) {
		this.consignmentContactPerson = consignmentContactPerson;
	}

	public FormLayout getConsignmentNoteLayout() {
		return consignmentNoteLayout;
	}

	public void setConsignmentNoteLayout(FormLayout consignmentNoteLayout) {
		this.consignmentNoteLayout = consignmentNoteLayout;
	}

	public int getConsignmentNoteLevel() {
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel) {
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public double getContractCoefficient() {
		return contractCoefficient;
	}

	public void setContractCoefficient(double contractCoefficient) {
		this.contractCoefficient = contractCoefficient;
	}

	public int getContractPeriod() {
		return contractPeriod;
	}

	public void setContractPeriod(int contractPeriod) {
		this.contractPeriod = contractPeriod;
	}

	public int getContractUsage() {
		return contractUsage;
	}

	public void setContractUsage(int contractUsage) {
		this.contractUsage = contractUsage;
	}

	public long getContractWeeksLeft() {
		return contractWeeksLeft;
	}

	public void setContractWeeksLeft(long contractWeeksLeft) {
		this.contractWeeksLeft = contractWeeksLeft;
	}

	/**
	 * Null until set; a Country from the light constructor carries only its ID, code and
	 * description.
	 */
	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public CityCounty getCountyTaxAuthority() {
		return countyTaxAuthority;
	}

	public void setCountyTaxAuthority(CityCounty countyTaxAuthority) {
		this.countyTaxAuthority = countyTaxAuthority;
	}

	public String getCrmCustomerNumber() {
		return crmCustomerNumber;
	}

	public void setCrmCustomerNumber(String crmCustomerNumber) {
		this.crmCustomerNumber = crmCustomerNumber;
	}

	public String getCsvFileSeparator() {
		return csvFileSeparator;
	}

	public void setCsvFileSeparator(String csvFileSeparator) {
		this.csvFileSeparator = csvFileSeparator;
	}

	/**
	 * currency, invoiceCurrency and plantCurrency are three separate Currency links; each setter
	 * changes only its own.
	 */
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public long getCustInterfaceID() {
		return custInterfaceID;
	}

	public void setCustInterfaceID(long custInterfaceID) {
		this.custInterfaceID = custInterfaceID;
	}

	public long getCustInterfaceRecNum() {
		return custInterfaceRecNum;
	}

	public void setCustInterfaceRecNum(long custInterfaceRecNum) {
		this.custInterfaceRecNum = custInterfaceRecNum;
	}

	/**
	 * Sub-objects such as billing, EDI, environment, extra, internet, locker, ranking, route and
	 * stock charge info are held by reference, and each stays null until its setter runs.
	 */
	public CustomerBillingInfo getCustomerBillingInfo() {
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo) {
		this.customerBillingInfo = customerBillingInfo;
	}

	public CustomerBudgetProtection getCustomerBudgetProtection() {
		return customerBudgetProtection;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection) {
		this.customerBudgetProtection = customerBudgetProtection;
	}

	/**
	 * Returns the List as set, which may be any List implementation or null.
	 */
	public List<CustomerContainerType> getCustomerContainerTypes() {
		return customerContainerTypes;
	}

	public void setCustomerContainerTypes(List<CustomerContainerType> customerContainerTypes) {
		this.customerContainerTypes = customerContainerTypes;
	}

	public CustomerEDIInfo getCustomerEDIInfo() {
		return customerEDIInfo;
	}

	public void setCustomerEDIInfo(CustomerEDIInfo customerEDIInfo) {
		this.customerEDIInfo = customerEDIInfo;
	}

	public CustomerEnvInfo getCustomerEnvInfo() {
		return customerEnvInfo;
	}

	public void setCustomerEnvInfo(CustomerEnvInfo customerEnvInfo) {
		this.customerEnvInfo = customerEnvInfo;
	}

	public CustomerExtraInfo getCustomerExtraInfo() {
		return customerExtraInfo;
	}

	public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo) {
		this.customerExtraInfo = customerExtraInfo;
	}

	public CustomerInternetOptions getCustomerInternetOptions() {
		return customerInternetOptions;
	}

	public void setCustomerInternetOptions(CustomerInternetOptions customerInternetOptions) {
		this.customerInternetOptions = customerInternetOptions;
	}

	public CustomerLockerManagement getCustomerLockerManagement() {
		return customerLockerManagement;
	}

	public void setCustomerLockerManagement(CustomerLockerManagement customerLockerManagement) {
		this.customerLockerManagement = customerLockerManagement;
	}

	public CustomerRanking getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(CustomerRanking customerRanking) {
		this.customerRanking = customerRanking;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public CustomerResidentialSettings getCustomerResidentialSettings() {
		return customerResidentialSettings;
	}

	public void setCustomerResidentialSettings(CustomerResidentialSettings customerResidentialSettings) {
		this.customerResidentialSettings = customerResidentialSettings;
	}

	public CustomerRouteInfo getCustomerRouteInfo() {
		return customerRouteInfo;
	}

	public void setCustomerRouteInfo(CustomerRouteInfo customerRouteInfo) {
		this.customerRouteInfo = customerRouteInfo;
	}

	public CustomerStockChargeInfo getCustomerStockChargeInfo() {
		return customerStockChargeInfo;
	}

	public void setCustomerStockChargeInfo(CustomerStockChargeInfo customerStockChargeInfo) {
		this.customerStockChargeInfo = customerStockChargeInfo;
	}

	public int getCustomerType() {
		return customerType;
	}

	public void setCustomerType(int customerType) {
		this.customerType = customerType;
	}

	public Date getDateActive() {
		return dateActive;
	}

	/**
	 * Set independently of active and dateInactive; the class derives none of them from the
	 * others.
	 */
	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	/**
	 * A short holds -32768 to 32767; callers that cast a larger int to fit the setter get a
	 * wrapped value.
	 */
	public short getDaysNoPrepCharge() {
		return daysNoPrepCharge;
	}

	public void setDaysNoPrepCharge(short daysNoPrepCharge) {
		this.daysNoPrepCharge = daysNoPrepCharge;
	}

	public short getDaysSpecialGrade() {
		return daysSpecialGrade;
	}

	public void setDaysSpecialGrade(short daysSpecialGrade) {
		this.daysSpecialGrade = daysSpecialGrade;
	}

	public Debtor getDebtor() {
		return debtor;
	}

	public void setDebtor(Debtor debtor) {
		this.debtor = debtor;
	}

	/**
	 * defaultBU, defaultInvoiceBU and internalBU are separate BusinessUnit links; none falls back
	 * to another when null.
	 */
	public BusinessUnit getDefaultBU() {
		return defaultBU;
	}

	public void setDefaultBU(BusinessUnit defaultBU) {
		this.defaultBU = defaultBU;
	}

	public BusinessUnit getDefaultInvoiceBU() {
		return defaultInvoiceBU;
	}

	public void setDefaultInvoiceBU(BusinessUnit defaultInvoiceBU) {
		this.defaultInvoiceBU = defaultInvoiceBU;
	}

	public FormLayout getDeliveryNoteLayout() {
		return deliveryNoteLayout;
	}

	public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout) {
		this.deliveryNoteLayout = deliveryNoteLayout;
	}

	public DeliveryTerm getDeliveryTerm() {
		return deliveryTerm;
	}

	public void setDeliveryTerm(DeliveryTerm deliveryTerm) {
		this.deliveryTerm = deliveryTerm;
	}

	public int getDelnoteForBulkputupItems() {
		return delnoteForBulkputupItems;
	}

	public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems) {
		this.delnoteForBulkputupItems = delnoteForBulkputupItems;
	}

	public double getDirectInvMinimumAmount() {
		return directInvMinimumAmount;
	}

	public void setDirectInvMinimumAmount(double directInvMinimumAmount) {
		this.directInvMinimumAmount = directInvMinimumAmount;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public EDIInfo getEdiInfo() {
		return ediInfo;
	}

	public void setEdiInfo(EDIInfo ediInfo) {
		this.ediInfo = ediInfo;
	}

	public int getEdiMethod() {
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod) {
		this.ediMethod = ediMethod;
	}

	/**
	 * The four EDI value strings are independent of ediMethod and of each other; no setter checks
	 * or fills them.
	 */
	public String getEdiValue1() {
		return ediValue1;
	}

	public void setEdiValue1(String ediValue1) {
		this.ediValue1 = ediValue1;
	}

	public String getEdiValue2() {
		return ediValue2;
	}

	public void setEdiValue2(String ediValue2) {
		this.ediValue2 = ediValue2;
	}

	public String getEdiValue3() {
		return ediValue3;
	}

	public void setEdiValue3(String ediValue3) {
		this.ediValue3 = ediValue3;
	}

	public String getEdiValue4() {
		return ediValue4;
	}

	public void setEdiValue4(String ediValue4) {
		this.ediValue4 = ediValue4;
	}

	public int getEmblemSpecification() {
		return emblemSpecification;
	}

	public void setEmblemSpecification(int emblemSpecification) {
		this.emblemSpecification = emblemSpecification;
	}

	public String getEncryptedId() {
		return encryptedId;
	}

	public void setEncryptedId(String encryptedId) {
		this.encryptedId = encryptedId;
	}

	/**
	 * Returns the stored Timestamp itself, which is mutable like Date.
	 */
	public Timestamp getExportDateFin() {
		return exportDateFin;
	}

	public void setExportDateFin(Timestamp exportDateFin) {
		this.exportDateFin = exportDateFin;
	}

	public String getExtraname1() {
		return extraname1;
	}

	public void setExtraname1(String extraname1) {
		this.extraname1 = extraname1;
	}

	public String getExtraname2() {
		return extraname2;
	}

	public void setExtraname2(String extraname2) {
		this.extraname2 = extraname2;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public QualityGrade getFirstDaysGrade() {
		return firstDaysGrade;
	}

	public void setFirstDaysGrade(QualityGrade firstDaysGrade) {
		this.firstDaysGrade = firstDaysGrade;
	}

	public QualityGrade getFirstIssueGrade() {
		return firstIssueGrade;
	}

	public void setFirstIssueGrade(QualityGrade firstIssueGrade) {
		this.firstIssueGrade = firstIssueGrade;
	}

	public int getGarmentBatchSorting() {
		return garmentBatchSorting;
	}

	public void setGarmentBatchSorting(int garmentBatchSorting) {
		this.garmentBatchSorting = garmentBatchSorting;
	}

	/**
	 * Returns the list the day checks read, so changes made through this reference change the
	 * answers of isDelivered and the garment date checks.
	 */
	public ArrayList<DeliveryDay> getGarmentDeliveryDays() {
		return garmentDeliveryDays;
	}

	/**
	 * Replacing the list changes what the garment day checks see at once; after setting null they
	 * return false.
	 */
	public void setGarmentDeliveryDays(ArrayList<DeliveryDay> garmentDeliveryDays) {
		this.garmentDeliveryDays = garmentDeliveryDays;
	}

	public int getGarmentInsurance() {
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance) {
		this.garmentInsurance = garmentInsurance;
	}

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public long getIlnNumber() {
		return ilnNumber;
	}

	public void setIlnNumber(long ilnNumber) {
		this.ilnNumber = ilnNumber;
	}

	public int getInsurancePriceType() {
		return insurancePriceType;
	}

	public void setInsurancePriceType(int insurancePriceType) {
		this.insurancePriceType = insurancePriceType;
	}

	public Date getInsuranceStartDate() {
		return insuranceStartDate;
	}

	public void setInsuranceStartDate(Date insuranceStartDate) {
		this.insuranceStartDate = insuranceStartDate;
	}

	public BusinessUnit getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU) {
		this.internalBU = internalBU;
	}

	public double getInternalCalcPercentageCog() {
		return internalCalcPercentageCog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog) {
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public double getInternalCalcPercentageLog() {
		return internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog) {
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public int getInvWearerBreakdown() {
		return invWearerBreakdown;
	}

	public void setInvWearerBreakdown(int invWearerBreakdown) {
		this.invWearerBreakdown = invWearerBreakdown;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	/**
	 * invoiceAddress, mailAddress and visitAddress are separate Address links; nothing copies one
	 * into another when one is null.
	 */
	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public Cluster getInvoiceCluster() {
		return invoiceCluster;
	}

	public void setInvoiceCluster(Cluster invoiceCluster) {
		this.invoiceCluster = invoiceCluster;
	}

	public CustomerBillingComment getInvoiceComment() {
		return invoiceComment;
	}

	public void setInvoiceComment(CustomerBillingComment invoiceComment) {
		this.invoiceComment = invoiceComment;
	}

	public int getInvoiceCopies() {
		return invoiceCopies;
	}

	public void setInvoiceCopies(int invoiceCopies) {
		this.invoiceCopies = invoiceCopies;
	}

	public String getInvoiceCouplingCode() {
		return invoiceCouplingCode;
	}

	public void setInvoiceCouplingCode(String invoiceCouplingCode) {
		this.invoiceCouplingCode = invoiceCouplingCode;
	}

	/**
	 * useSpecificInvoiceCurrency is a separate int; nothing in this class chooses between currency
	 * and invoiceCurrency based on it.
	 */
	public Currency getInvoiceCurrency() {
		return invoiceCurrency;
	}

	public void setInvoiceCurrency(Currency invoiceCurrency) {
		this.invoiceCurrency = invoiceCurrency;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public FormLayout getInvoiceLayout() {
		return invoiceLayout;
	}

	public void setInvoiceLayout(FormLayout invoiceLayout) {
		this.invoiceLayout = invoiceLayout;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(String labelColor) {
		this.labelColor = labelColor;
	}

	/**
	 * language and secondLanguage are separate links with no fallback between them.
	 */
	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLegacyCustomerNumber() {
		return legacyCustomerNumber;
	}

	public void setLegacyCustomerNumber(String legacyCustomerNumber) {
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public String getLegalName() {
		return legalName;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	/**
	 * Same shared list as the linen day checks read; changes through it change their answers.
	 */
	public ArrayList<DeliveryDay> getLinenDeliveryDays() {
		return linenDeliveryDays;
	}

	/**
	 * After setting null, the linen day checks and isDelivered for type 2 return false.
	 */
	public void setLinenDeliveryDays(ArrayList<DeliveryDay> linenDeliveryDays) {
		this.linenDeliveryDays = linenDeliveryDays;
	}

	public int getLinenOrderingMethod() {
		return linenOrderingMethod;
	}

	public void setLinenOrderingMethod(int linenOrderingMethod) {
		this.linenOrderingMethod = linenOrderingMethod;
	}

	public int getLinenReduceFactor() {
		return linenReduceFactor;
	}

	public void setLinenReduceFactor(int linenReduceFactor) {
		this.linenReduceFactor = linenReduceFactor;
	}

	public String getLoadingProgram() {
		return loadingProgram;
	}

	public void setLoadingProgram(String loadingProgram) {
		this.loadingProgram = loadingProgram;
	}

	public int getLossChargeTrigger() {
		return lossChargeTrigger;
	}

	public void setLossChargeTrigger(int lossChargeTrigger) {
		this.lossChargeTrigger = lossChargeTrigger;
	}

	public LossGraceScheme getLossGraceScheme() {
		return lossGraceScheme;
	}

	public void setLossGraceScheme(LossGraceScheme lossGraceScheme) {
		this.lossGraceScheme = lossGraceScheme;
	}

	public Date getLostDate() {
		return lostDate;
	}

	public void setLostDate(Date lostDate) {
		this.lostDate = lostDate;
	}

	public double getLostRevenueAmount() {
		return lostRevenueAmount;
	}

	public void setLostRevenueAmount(double lostRevenueAmount) {
		this.lostRevenueAmount = lostRevenueAmount;
	}

	/**
	 * The accessors expose the JavaBeans property MISTurnoverSegment, not the field name
	 * misTurnoverSegment.
	 */
	public MISTurnoverSegment getMISTurnoverSegment() {
		return misTurnoverSegment;
	}

	public void setMISTurnoverSegment(MISTurnoverSegment misTurnoverSegment) {
		this.misTurnoverSegment = misTurnoverSegment;
	}

	public Address getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(Address mailAddress) {
		this.mailAddress = mailAddress;
	}

	public int getMainCustomerType() {
		return mainCustomerType;
	}

	public void setMainCustomerType(int mainCustomerType) {
		this.mainCustomerType = mainCustomerType;
	}

	public Date getMainOrderCutOffDate() {
		return mainOrderCutOffDate;
	}

	public void setMainOrderCutOffDate(Date mainOrderCutOffDate) {
		this.mainOrderCutOffDate = mainOrderCutOffDate;
	}

	public Date getMainOrderExpectedDeliveryDate() {
		return mainOrderExpectedDeliveryDate;
	}

	public void setMainOrderExpectedDeliveryDate(Date mainOrderExpectedDeliveryDate) {
		this.mainOrderExpectedDeliveryDate = mainOrderExpectedDeliveryDate;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public String getMarkingGarment() {
		return markingGarment;
	}

	public void setMarkingGarment(String markingGarment) {
		this.markingGarment = markingGarment;
	}

	/**
	 * masterAccount, useMasterAccount, ownMasterAccount and masterAccountRelation are four
	 * separate fields; no setter keeps them consistent with one another.
	 */
	public MasterAccount getMasterAccount() {
		return masterAccount;
	}

	public void setMasterAccount(MasterAccount masterAccount) {
		this.masterAccount = masterAccount;
	}

	public int getMasterAccountRelation() {
		return masterAccountRelation;
	}

	public void setMasterAccountRelation(int masterAccountRelation) {
		this.masterAccountRelation = masterAccountRelation;
	}

	public double getMinInvoiceAmountToBeReached() {
		return minInvoiceAmountToBeReached;
	}

	public void setMinInvoiceAmountToBeReached(double minInvoiceAmountToBeReached) {
		this.minInvoiceAmountToBeReached = minInvoiceAmountToBeReached;
	}

	public int getMinRentWeeks() {
		return minRentWeeks;
	}

	public void setMinRentWeeks(int minRentWeeks) {
		this.minRentWeeks = minRentWeeks;
	}

	/**
	 * The plain amount, not scaled by weeks; the InvoiceHeader overload applies the weekly
	 * scaling.
	 */
	public double getMinimumInvoiceAmount() {
		return minimumInvoiceAmount;
	}

	/**
	 * Changes the base amount that getMinimumInvoiceAmount(InvoiceHeader) multiplies by the number
	 * of weeks.
	 */
	public void setMinimumInvoiceAmount(double minimumInvoiceAmount) {
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public MyUniformAssistantImage getMyUniformAssistantImage() {
		return myUniformAssistantImage;
	}

	public void setMyUniformAssistantImage(MyUniformAssistantImage myUniformAssistantImage) {
		this.myUniformAssistantImage = myUniformAssistantImage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public NationalAccount getNationalAccount() {
		return nationalAccount;
	}

	public void setNationalAccount(NationalAccount nationalAccount) {
		this.nationalAccount = nationalAccount;
	}

	public Date getNewCutOffDate() {
		return newCutOffDate;
	}

	public void setNewCutOffDate(Date newCutOffDate) {
		this.newCutOffDate = newCutOffDate;
	}

	public long getNumber() {
		return number;
	}

	/**
	 * Changes the customer number only; the persistent ID from the constructor stays the same.
	 */
	public void setNumber(long number) {
		this.number = number;
	}

	public StockRoom getOrderingStockRoom() {
		return orderingStockRoom;
	}

	public void setOrderingStockRoom(StockRoom orderingStockRoom) {
		this.orderingStockRoom = orderingStockRoom;
	}

	public Customer getOtherCustomer() {
		return otherCustomer;
	}

	public void setOtherCustomer(Customer otherCustomer) {
		this.otherCustomer = otherCustomer;
	}

	public int getOutScanSort() {
		return outScanSort;
	}

	public void setOutScanSort(int outScanSort) {
		this.outScanSort = outScanSort;
	}

	public int getOwnedContainer() {
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer) {
		this.ownedContainer = ownedContainer;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public int getPhasedDeliverySalesNotes() {
		return phasedDeliverySalesNotes;
	}

	public void setPhasedDeliverySalesNotes(int phasedDeliverySalesNotes) {
		this.phasedDeliverySalesNotes = phasedDeliverySalesNotes;
	}

	public int getPhasedDeliveryWO() {
		return phasedDeliveryWO;
	}

	public void setPhasedDeliveryWO(int phasedDeliveryWO) {
		this.phasedDeliveryWO = phasedDeliveryWO;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public Currency getPlantCurrency() {
		return plantCurrency;
	}

	public void setPlantCurrency(Currency plantCurrency) {
		this.plantCurrency = plantCurrency;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getPnNumber() {
		return pnNumber;
	}

	public void setPnNumber(String pnNumber) {
		this.pnNumber = pnNumber;
	}

	public int getPoRequired() {
		return poRequired;
	}

	public void setPoRequired(int poRequired) {
		this.poRequired = poRequired;
	}

	public int getPreWashForGarments() {
		return preWashForGarments;
	}

	public void setPreWashForGarments(int preWashForGarments) {
		this.preWashForGarments = preWashForGarments;
	}

	public String getPriceConcernCode() {
		return priceConcernCode;
	}

	public void setPriceConcernCode(String priceConcernCode) {
		this.priceConcernCode = priceConcernCode;
	}

	/**
	 * Another byte setting, passed through unchanged.
	 */
	public byte getPrintLoadOptimizerDocument() {
		return printLoadOptimizerDocument;
	}

	public void setPrintLoadOptimizerDocument(byte printLoadOptimizerDocument) {
		this.printLoadOptimizerDocument = printLoadOptimizerDocument;
	}

	public int getProlongationPeriod() {
		return prolongationPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod) {
		this.prolongationPeriod = prolongationPeriod;
	}

	/**
	 * Same shared list as isDeliveredPWBOnDate reads; changes through it change its answer.
	 */
	public ArrayList<DeliveryDay> getPwbDeliveryDays() {
		return pwbDeliveryDays;
	}

	/**
	 * After setting null, isDeliveredPWBOnDate and isDelivered for type 5 return false.
	 */
	public void setPwbDeliveryDays(ArrayList<DeliveryDay> pwbDeliveryDays) {
		this.pwbDeliveryDays = pwbDeliveryDays;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getRentPeriod() {
		return rentPeriod;
	}

	public void setRentPeriod(int rentPeriod) {
		this.rentPeriod = rentPeriod;
	}

	public int getRepairSpecifOnInvoice() {
		return repairSpecifOnInvoice;
	}

	public void setRepairSpecifOnInvoice(int repairSpecifOnInvoice) {
		this.repairSpecifOnInvoice = repairSpecifOnInvoice;
	}

	public int getReturnGarments() {
		return returnGarments;
	}

	public void setReturnGarments(int returnGarments) {
		this.returnGarments = returnGarments;
	}

	public int getReturnLinen() {
		return returnLinen;
	}

	public void setReturnLinen(int returnLinen) {
		this.returnLinen = returnLinen;
	}

	public int getReturnRentWeeks() {
		return returnRentWeeks;
	}

	public void setReturnRentWeeks(int returnRentWeeks) {
		this.returnRentWeeks = returnRentWeeks;
	}

	public SalesArea getSalesArea() {
		return salesArea;
	}

	public void setSalesArea(SalesArea salesArea) {
		this.salesArea = salesArea;
	}

	/**
	 * salesEmployee1 and salesEmployee2 are independent Employee links, either of which may be
	 * null.
	 */
	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public double getSalesOrderDisc() {
		return salesOrderDisc;
	}

	public void setSalesOrderDisc(double salesOrderDisc) {
		this.salesOrderDisc = salesOrderDisc;
	}

	public int getScansOnDeliveryNote() {
		return scansOnDeliveryNote;
	}

	public void setScansOnDeliveryNote(int scansOnDeliveryNote) {
		this.scansOnDeliveryNote = scansOnDeliveryNote;
	}

	public int getScrutinyExcludeCheckBags() {
		return scrutinyExcludeCheckBags;
	}

	public void setScrutinyExcludeCheckBags(int scrutinyExcludeCheckBags) {
		this.scrutinyExcludeCheckBags = scrutinyExcludeCheckBags;
	}

	public int getScrutinyExcludeCheckDV() {
		return scrutinyExcludeCheckDV;
	}

	public void setScrutinyExcludeCheckDV(int scrutinyExcludeCheckDV) {
		this.scrutinyExcludeCheckDV = scrutinyExcludeCheckDV;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public Language getSecondLanguage() {
		return secondLanguage;
	}

	public void setSecondLanguage(Language secondLanguage) {
		this.secondLanguage = secondLanguage;
	}

	public int getSendInvoiceTo() {
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(int sendInvoiceTo) {
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public Employee getServiceEmployee() {
		return serviceEmployee;
	}

	public void setServiceEmployee(Employee serviceEmployee) {
		this.serviceEmployee = serviceEmployee;
	}

	public ServiceTeam getServiceTeam() {
		return serviceTeam;
	}

	public void setServiceTeam(ServiceTeam serviceTeam) {
		this.serviceTeam = serviceTeam;
	}

	public String getSicCode() {
		return sicCode;
	}

	public void setSicCode(String sicCode) {
		this.sicCode = sicCode;
	}

	public long getSicCodeId() {
		return sicCodeId;
	}

	public void setSicCodeId(long sicCodeId) {
		this.sicCodeId = sicCodeId;
	}

	public String getSoldToCustomer() {
		return soldToCustomer;
	}

	public void setSoldToCustomer(String soldToCustomer) {
		this.soldToCustomer = soldToCustomer;
	}

	public Customer getSortCustomer() {
		return sortCustomer;
	}

	public void setSortCustomer(Customer sortCustomer) {
		this.sortCustomer = sortCustomer;
	}

	public int getSplitInvoices() {
		return splitInvoices;
	}

	public void setSplitInvoices(int splitInvoices) {
		this.splitInvoices = splitInvoices;
	}

	public int getStackCheckMixedProducts() {
		return stackCheckMixedProducts;
	}

	public void setStackCheckMixedProducts(int stackCheckMixedProducts) {
		this.stackCheckMixedProducts = stackCheckMixedProducts;
	}

	public int getStandardQtyDefinition() {
		return standardQtyDefinition;
	}

	public void setStandardQtyDefinition(int standardQtyDefinition) {
		this.standardQtyDefinition = standardQtyDefinition;
	}

	public int getStandardsBasedOn() {
		return standardsBasedOn;
	}

	public void setStandardsBasedOn(int standardsBasedOn) {
		this.standardsBasedOn = standardsBasedOn;
	}

	public CustomerBillingComment getStatementComment() {
		return statementComment;
	}

	public void setStatementComment(CustomerBillingComment statementComment) {
		this.statementComment = statementComment;
	}

	public States getStates() {
		return states;
	}

	public void setStates(States states) {
		this.states = states;
	}

	public Competitor getSubcontractPartner() {
		return subcontractPartner;
	}

	public void setSubcontractPartner(Competitor subcontractPartner) {
		this.subcontractPartner = subcontractPartner;
	}

	public int getSubcontractor() {
		return subcontractor;
	}

	public void setSubcontractor(int subcontractor) {
		this.subcontractor = subcontractor;
	}

	public String getTaxExemptCode() {
		return taxExemptCode;
	}

	public void setTaxExemptCode(String taxExemptCode) {
		this.taxExemptCode = taxExemptCode;
	}

	public long getTdcCode() {
		return tdcCode;
	}

	public void setTdcCode(long tdcCode) {
		this.tdcCode = tdcCode;
	}

	public long getTransferId() {
		return transferId;
	}

	public void setTransferId(long transferId) {
		this.transferId = transferId;
	}

	public ArrayList<CustomerTransportArticle> getTransportArticles() {
		return transportArticles;
	}

	public void setTransportArticles(ArrayList<CustomerTransportArticle> transportArticles) {
		this.transportArticles = transportArticles;
	}

	public int getUseMasterAccount() {
		return useMasterAccount;
	}

	public void setUseMasterAccount(int useMasterAccount) {
		this.useMasterAccount = useMasterAccount;
	}

	public int getUseSpecificInvoiceCurrency() {
		return useSpecificInvoiceCurrency;
	}

	public void setUseSpecificInvoiceCurrency(int useSpecificInvoiceCurrency) {
		this.useSpecificInvoiceCurrency = useSpecificInvoiceCurrency;
	}

	public int getVariableServices() {
		return variableServices;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public Address getVisitAddress() {
		return visitAddress;
	}

	public void setVisitAddress(Address visitAddress) {
		this.visitAddress = visitAddress;
	}

	/**
	 * The accessor names keep a lower-case c after get and set, so the JavaBeans property is
	 * cNTUsageReportContactPerson.
	 */
	public ContactPerson getcNTUsageReportContactPerson() {
		return cNTUsageReportContactPerson;
	}

	public void setcNTUsageReportContactPerson(ContactPerson cNTUsageReportContactPerson) {
		this.cNTUsageReportContactPerson = cNTUsageReportContactPerson;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Changes only the flag; dateActive and dateInactive are separate fields and are not updated
	 * here.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public boolean isAllowNegativeStockCount() {
		return allowNegativeStockCount;
	}

	public void setAllowNegativeStockCount(boolean allowNegativeStockCount) {
		this.allowNegativeStockCount = allowNegativeStockCount;
	}

	public boolean isAllowOtherContracts() {
		return allowOtherContracts;
	}

	public void setAllowOtherContracts(boolean allowOtherContracts) {
		this.allowOtherContracts = allowOtherContracts;
	}

	public boolean isAllowOtherPriceLists() {
		return allowOtherPriceLists;
	}

	public void setAllowOtherPriceLists(boolean allowOtherPriceLists) {
		this.allowOtherPriceLists = allowOtherPriceLists;
	}

	public boolean isAllowPartialInvoicing() {
		return allowPartialInvoicing;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing) {
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public boolean isAllowPrepChargePerTemplate() {
		return allowPrepChargePerTemplate;
	}

	public void setAllowPrepChargePerTemplate(boolean allowPrepChargePerTemplate) {
		this.allowPrepChargePerTemplate = allowPrepChargePerTemplate;
	}

	public boolean isAlternateSorting() {
		return alternateSorting;
	}

	public void setAlternateSorting(boolean alternateSorting) {
		this.alternateSorting = alternateSorting;
	}

	public boolean isAutoLoadPacking() {
		return autoLoadPacking;
	}

	public void setAutoLoadPacking(boolean autoLoadPacking) {
		this.autoLoadPacking = autoLoadPacking;
	}

	public boolean isBonusAgreement() {
		return bonusAgreement;
	}

	public void setBonusAgreement(boolean bonusAgreement) {
		this.bonusAgreement = bonusAgreement;
	}

	public boolean isBonusPayable() {
		return bonusPayable;
	}

	public void setBonusPayable(boolean bonusPayable) {
		this.bonusPayable = bonusPayable;
	}

	public boolean isBoxDeliveryDocument() {
		return boxDeliveryDocument;
	}

	public void setBoxDeliveryDocument(boolean boxDeliveryDocument) {
		this.boxDeliveryDocument = boxDeliveryDocument;
	}

	public boolean isBulkDelivery() {
		return bulkDelivery;
	}

	public void setBulkDelivery(boolean bulkDelivery) {
		this.bulkDelivery = bulkDelivery;
	}

	/**
	 * The accessors spell COG in capitals while the field is cogAllowedOnlyPLPC, so the JavaBeans
	 * property is COGAllowedOnlyPLPC.
	 */
	public boolean isCOGAllowedOnlyPLPC() {
		return cogAllowedOnlyPLPC;
	}

	public void setCOGAllowedOnlyPLPC(boolean cogAllowedOnlyPLPC) {
		this.cogAllowedOnlyPLPC = cogAllowedOnlyPLPC;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargePreCharge() {
		return chargePreCharge;
	}

	public void setChargePreCharge(boolean chargePreCharge) {
		this.chargePreCharge = chargePreCharge;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee() {
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee) {
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public boolean isChargeServiceCosts() {
		return chargeServiceCosts;
	}

	public void setChargeServiceCosts(boolean chargeServiceCosts) {
		this.chargeServiceCosts = chargeServiceCosts;
	}

	public boolean isChargeStockCharge() {
		return chargeStockCharge;
	}

	public void setChargeStockCharge(boolean chargeStockCharge) {
		this.chargeStockCharge = chargeStockCharge;
	}

	public boolean isChargeWashFirstIssue() {
		return chargeWashFirstIssue;
	}

	public void setChargeWashFirstIssue(boolean chargeWashFirstIssue) {
		this.chargeWashFirstIssue = chargeWashFirstIssue;
	}

	public boolean isCleanReturnFreeOfCharge() {
		return cleanReturnFreeOfCharge;
	}

	public void setCleanReturnFreeOfCharge(boolean cleanReturnFreeOfCharge) {
		this.cleanReturnFreeOfCharge = cleanReturnFreeOfCharge;
	}

	public boolean isCodeGarmentsUniquely() {
		return codeGarmentsUniquely;
	}

	public void setCodeGarmentsUniquely(boolean codeGarmentsUniquely) {
		this.codeGarmentsUniquely = codeGarmentsUniquely;
	}

	public boolean isCompletnessCheckContainer() {
		return completnessCheckContainer;
	}

	public void setCompletnessCheckContainer(boolean completnessCheckContainer) {
		this.completnessCheckContainer = completnessCheckContainer;
	}

	public boolean isConsignmentnoteToEmail() {
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail) {
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public boolean isCorrectOverDeliveries() {
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public boolean isCorrectShortages() {
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages) {
		this.correctShortages = correctShortages;
	}

	public boolean isCustomGarmentCharge() {
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isCustomerBudgetDef() {
		return customerBudgetDef;
	}

	public void setCustomerBudgetDef(boolean customerBudgetDef) {
		this.customerBudgetDef = customerBudgetDef;
	}

	public boolean isDeliveryNoteWithPrices() {
		return deliveryNoteWithPrices;
	}

	public void setDeliveryNoteWithPrices(boolean deliveryNoteWithPrices) {
		this.deliveryNoteWithPrices = deliveryNoteWithPrices;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed) {
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isDepreciationLossCharge() {
		return depreciationLossCharge;
	}

	public void setDepreciationLossCharge(boolean depreciationLossCharge) {
		this.depreciationLossCharge = depreciationLossCharge;
	}

	public boolean isDirectInvAllServices() {
		return directInvAllServices;
	}

	public void setDirectInvAllServices(boolean directInvAllServices) {
		this.directInvAllServices = directInvAllServices;
	}

	public boolean isDirectInvCleanWeights() {
		return directInvCleanWeights;
	}

	public void setDirectInvCleanWeights(boolean directInvCleanWeights) {
		this.directInvCleanWeights = directInvCleanWeights;
	}

	public boolean isDirectInvDeliveries() {
		return directInvDeliveries;
	}

	public void setDirectInvDeliveries(boolean directInvDeliveries) {
		this.directInvDeliveries = directInvDeliveries;
	}

	public boolean isDirectInvSalesNotes() {
		return directInvSalesNotes;
	}

	public void setDirectInvSalesNotes(boolean directInvSalesNotes) {
		this.directInvSalesNotes = directInvSalesNotes;
	}

	public boolean isDirectInvSoilWeights() {
		return directInvSoilWeights;
	}

	public void setDirectInvSoilWeights(boolean directInvSoilWeights) {
		this.directInvSoilWeights = directInvSoilWeights;
	}

	public boolean isExportDelNoteInfo() {
		return exportDelNoteInfo;
	}

	public void setExportDelNoteInfo(boolean exportDelNoteInfo) {
		this.exportDelNoteInfo = exportDelNoteInfo;
	}

	public boolean isFlatRatedTypeCharge() {
		return flatRatedTypeCharge;
	}

	public void setFlatRatedTypeCharge(boolean flatRatedTypeCharge) {
		this.flatRatedTypeCharge = flatRatedTypeCharge;
	}

	public boolean isGalaxieIncInLossPoolWS() {
		return galaxieIncInLossPoolWS;
	}

	public void setGalaxieIncInLossPoolWS(boolean galaxieIncInLossPoolWS) {
		this.galaxieIncInLossPoolWS = galaxieIncInLossPoolWS;
	}

	public boolean isImportOccupancyHHT() {
		return importOccupancyHHT;
	}

	public void setImportOccupancyHHT(boolean importOccupancyHHT) {
		this.importOccupancyHHT = importOccupancyHHT;
	}

	public boolean isInOutscanConfirmDept() {
		return inOutscanConfirmDept;
	}

	public void setInOutscanConfirmDept(boolean inOutscanConfirmDept) {
		this.inOutscanConfirmDept = inOutscanConfirmDept;
	}

	public boolean isInformPriceUpdate() {
		return informPriceUpdate;
	}

	public void setInformPriceUpdate(boolean informPriceUpdate) {
		this.informPriceUpdate = informPriceUpdate;
	}

	public boolean isInformationChanged() {
		return informationChanged;
	}

	/**
	 * Only this setter changes the flag; the other setters leave it untouched.
	 */
	public void setInformationChanged(boolean informationChanged) {
		this.informationChanged = informationChanged;
	}

	public boolean isInheritMAPriceList() {
		return inheritMAPriceList;
	}

	/**
	 * Reached both directly and through setInheritMaPriceList.
	 */
	public void setInheritMAPriceList(boolean inheritMAPriceList) {
		this.inheritMAPriceList = inheritMAPriceList;
	}

	public boolean isInscanBasedForecast() {
		return inscanBasedForecast;
	}

	public void setInscanBasedForecast(boolean inscanBasedForecast) {
		this.inscanBasedForecast = inscanBasedForecast;
	}

	public boolean isInternetOrdering() {
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	public boolean isLockerManagement() {
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}

	public boolean isMinInvoicePerSplitGroup() {
		return minInvoicePerSplitGroup;
	}

	public void setMinInvoicePerSplitGroup(boolean minInvoicePerSplitGroup) {
		this.minInvoicePerSplitGroup = minInvoicePerSplitGroup;
	}

	public boolean isNewCRMInterface() {
		return newCRMInterface;
	}

	public void setNewCRMInterface(boolean newCRMInterface) {
		this.newCRMInterface = newCRMInterface;
	}

	public boolean isNotChargeOutstandingLoans() {
		return notChargeOutstandingLoans;
	}

	public void setNotChargeOutstandingLoans(boolean notChargeOutstandingLoans) {
		this.notChargeOutstandingLoans = notChargeOutstandingLoans;
	}

	public boolean isOccupancyFromStockCount() {
		return occupancyFromStockCount;
	}

	public void setOccupancyFromStockCount(boolean occupancyFromStockCount) {
		this.occupancyFromStockCount = occupancyFromStockCount;
	}

	public boolean isOutscanconfirmwearerchng() {
		return outscanconfirmwearerchng;
	}

	public void setOutscanconfirmwearerchng(boolean outscanconfirmwearerchng) {
		this.outscanconfirmwearerchng = outscanconfirmwearerchng;
	}

	public boolean isOwnBatch() {
		return ownBatch;
	}

	public void setOwnBatch(boolean ownBatch) {
		this.ownBatch = ownBatch;
	}

	/**
	 * The ownDebtor flag is separate from the debtor link; setting one does not change the other.
	 */
	public boolean isOwnDebtor() {
		return ownDebtor;
	}

	public void setOwnDebtor(boolean ownDebtor) {
		this.ownDebtor = ownDebtor;
	}

	public boolean isOwnMasterAccount() {
		return ownMasterAccount;
	}

	public void setOwnMasterAccount(boolean ownMasterAccount) {
		this.ownMasterAccount = ownMasterAccount;
	}

	public boolean isPasserByCustomer() {
		return passerByCustomer;
	}

	public void setPasserByCustomer(boolean passerByCustomer) {
		this.passerByCustomer = passerByCustomer;
	}

	public boolean isPreviousUsesBundles() {
		return previousUsesBundles;
	}

	public void setPreviousUsesBundles(boolean previousUsesBundles) {
		this.previousUsesBundles = previousUsesBundles;
	}

	public boolean isPrintTaxOnAppendix() {
		return printTaxOnAppendix;
	}

	public void setPrintTaxOnAppendix(boolean printTaxOnAppendix) {
		this.printTaxOnAppendix = printTaxOnAppendix;
	}

	public boolean isReceiveFromLaundryScan() {
		return receiveFromLaundryScan;
	}

	public void setReceiveFromLaundryScan(boolean receiveFromLaundryScan) {
		this.receiveFromLaundryScan = receiveFromLaundryScan;
	}

	public boolean isRestrictOnMAProducts() {
		return restrictOnMAProducts;
	}

	public void setRestrictOnMAProducts(boolean restrictOnMAProducts) {
		this.restrictOnMAProducts = restrictOnMAProducts;
	}

	public boolean isReturnSameContainer() {
		return returnSameContainer;
	}

	public void setReturnSameContainer(boolean returnSameContainer) {
		this.returnSameContainer = returnSameContainer;
	}

	public boolean isRouteAssistantOnSiteSoilScan() {
		return routeAssistantOnSiteSoilScan;
	}

	public void setRouteAssistantOnSiteSoilScan(boolean routeAssistantOnSiteSoilScan) {
		this.routeAssistantOnSiteSoilScan = routeAssistantOnSiteSoilScan;
	}

	/**
	 * Stored apart from the delivery day lists; the day checks in this class do not read it.
	 */
	public boolean isSaveGarmentDeliveryDays() {
		return saveGarmentDeliveryDays;
	}

	public void setSaveGarmentDeliveryDays(boolean saveGarmentDeliveryDays) {
		this.saveGarmentDeliveryDays = saveGarmentDeliveryDays;
	}

	public boolean isSaveLinenDeliveryDays() {
		return saveLinenDeliveryDays;
	}

	public void setSaveLinenDeliveryDays(boolean saveLinenDeliveryDays) {
		this.saveLinenDeliveryDays = saveLinenDeliveryDays;
	}

	public boolean isSavePwbDeliveryDays() {
		return savePwbDeliveryDays;
	}

	public void setSavePwbDeliveryDays(boolean savePwbDeliveryDays) {
		this.savePwbDeliveryDays = savePwbDeliveryDays;
	}

	public boolean isSeasonAutoflagAllowed() {
		return seasonAutoflagAllowed;
	}

	public void setSeasonAutoflagAllowed(boolean seasonAutoflagAllowed) {
		this.seasonAutoflagAllowed = seasonAutoflagAllowed;
	}

	public boolean isSendToLaundryScan() {
		return sendToLaundryScan;
	}

	public void setSendToLaundryScan(boolean sendToLaundryScan) {
		this.sendToLaundryScan = sendToLaundryScan;
	}

	public boolean isShowReasonCodeOutscan() {
		return showReasonCodeOutscan;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan) {
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public boolean isSoilCount() {
		return soilCount;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public boolean isSuppressColDelNoteLinen() {
		return suppressColDelNoteLinen;
	}

	public void setSuppressColDelNoteLinen(boolean suppressColDelNoteLinen) {
		this.suppressColDelNoteLinen = suppressColDelNoteLinen;
	}

	public boolean isSuppressPrintDelNote() {
		return suppressPrintDelNote;
	}

	public void setSuppressPrintDelNote(boolean suppressPrintDelNote) {
		this.suppressPrintDelNote = suppressPrintDelNote;
	}

	public boolean isSuppressPrintDelNoteBatch() {
		return suppressPrintDelNoteBatch;
	}

	public void setSuppressPrintDelNoteBatch(boolean suppressPrintDelNoteBatch) {
		this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
	}

	public boolean isSwingSuitDelivery() {
		return swingSuitDelivery;
	}

	public void setSwingSuitDelivery(boolean swingSuitDelivery) {
		this.swingSuitDelivery = swingSuitDelivery;
	}

	public boolean isTargetAccount() {
		return targetAccount;
	}

	public void setTargetAccount(boolean targetAccount) {
		this.targetAccount = targetAccount;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	public boolean isUseContractCoefficient() {
		return useContractCoefficient;
	}

	public void setUseContractCoefficient(boolean useContractCoefficient) {
		this.useContractCoefficient = useContractCoefficient;
	}

	public boolean isUseCoverPage() {
		return useCoverPage;
	}

	public void setUseCoverPage(boolean useCoverPage) {
		this.useCoverPage = useCoverPage;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public boolean isUsesBundles() {
		return usesBundles;
	}

	public void setUsesBundles(boolean usesBundles) {
		this.usesBundles = usesBundles;
	}

	public boolean isUsesGarmentDispenser() {
		return usesGarmentDispenser;
	}

	public void setUsesGarmentDispenser(boolean usesGarmentDispenser) {
		this.usesGarmentDispenser = usesGarmentDispenser;
	}

	public boolean isWearerGarmentsBudget() {
		return wearerGarmentsBudget;
	}

	public void setWearerGarmentsBudget(boolean wearerGarmentsBudget) {
		this.wearerGarmentsBudget = wearerGarmentsBudget;
	}

	/**
	 * Decides whether getMinimumInvoiceAmount(InvoiceHeader) scales the minimum by weeks.
	 */
	public boolean isWeeklyMinInvAmount() {
		return weeklyMinInvAmount;
	}

	public void setWeeklyMinInvAmount(boolean weeklyMinInvAmount) {
		this.weeklyMinInvAmount = weeklyMinInvAmount;
	}

	/**
	 * A getter starting with is followed by a lower-case c; JavaBeans reads it as the property
	 * cNTUsageReportToEmail.
	 */
	public boolean iscNTUsageReportToEmail() {
		return cNTUsageReportToEmail;
	}

	public void setcNTUsageReportToEmail(boolean cNTUsageReportToEmail) {
		this.cNTUsageReportToEmail = cNTUsageReportToEmail;
	}

	public boolean isHasRagReasons() {
		return hasRagReasons;
	}

	public void setHasRagReasons(boolean hasRagReasons) {
		this.hasRagReasons = hasRagReasons;
	}

	/**
	 * Returns the stored string as set; it is not looked up from lossGraceScheme.
	 */
	public String getLossGraceSchemeCurrentLanguageDesc() {
		return lossGraceSchemeCurrentLanguageDesc;
	}

	public void setLossGraceSchemeCurrentLanguageDesc(String lossGraceSchemeCurrentLanguageDesc) {
		this.lossGraceSchemeCurrentLanguageDesc = lossGraceSchemeCurrentLanguageDesc;
	}

	public boolean isUseDispenserObligated() {
		return useDispenserObligated;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated) {
		this.useDispenserObligated = useDispenserObligated;
	}

	public boolean isUseLockerObligated() {
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated) {
		this.useLockerObligated = useLockerObligated;
	}

	public ArrayList<CustomerDownPayment> getAllCustomerDownPayments() {
		return allCustomerDownPayments;
	}

	public void setAllCustomerDownPayments(ArrayList<CustomerDownPayment> allCustomerDownPayments) {
		this.allCustomerDownPayments = allCustomerDownPayments;
	}

	/**
	 * A stored count; nothing in this class counts departments to fill it.
	 */
	public int getNrActiveDepartments() {
		return nrActiveDepartments;
	}

	public void setNrActiveDepartments(int nrActiveDepartments) {
		this.nrActiveDepartments = nrActiveDepartments;
	}

	/**
	 * A plain string, set apart from the ContactPerson links and not taken from them.
	 */
	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public int getContractPurchaseOrderType() {
		return contractPurchaseOrderType;
	}

	public void setContractPurchaseOrderType(int contractPurchaseOrderType) {
		this.contractPurchaseOrderType = contractPurchaseOrderType;
	}

	/**
	 * The JavaBeans getter of the field that addCogPrice() also returns.
	 */
	public boolean isAddCogPrice() {
		return addCogPrice;
	}

	public void setAddCogPrice(boolean addCogPrice) {
		this.addCogPrice = addCogPrice;
	}

	/**
	 * True when the customer is delivered on the day (day number as used by the delivery days) for the
	 * package type: 1 garments, 2 linen, 5 residential (PWB); any other type checks all delivery days.
	 */
	public boolean isDelivered(int day, int packageType) {
		// The package type chooses the list: 1 garments, 2 linen, 5 PWB. For example, day 4 with
		// package type 2 looks only at linenDeliveryDays.
		switch (packageType) {
			case 1:
				return hasDeliveryDay(garmentDeliveryDays, day);
			case 2:
				return hasDeliveryDay(linenDeliveryDays, day);
			case 5:
				return hasDeliveryDay(pwbDeliveryDays, day);
			default:
				// Any other type, such as 0 or 3, gives true when any of the three lists has the
				// day; the || stops at the first list that has it.
				return hasDeliveryDay(garmentDeliveryDays, day) || hasDeliveryDay(linenDeliveryDays, day)
						|| hasDeliveryDay(pwbDeliveryDays, day);
		}
	}

	/**
	 * Unlike hasDeliveryDayOnDate, it takes a day number directly and ignores the delivery type,
	 * so billing and other entries count alike.
	 */
	private static boolean hasDeliveryDay(ArrayList<DeliveryDay> deliveryDays, int day) {
		// A null list counts as no delivery on that day.
		if (deliveryDays == null) {
			return false;
		}
		for (Object element : deliveryDays) {
			// instanceof also filters null entries before the cast.
			if (element instanceof DeliveryDay && ((DeliveryDay) element).getDayNumber() == day) {
				return true;
			}
		}
		// Also reached for an empty list.
		return false;
	}

	/**
	 * True when returned-to-stock items are listed for the customer (on the packing note).
	 */
	public boolean isReturnedToStockItems() {
		return returnedToStockItems;
	}

	public void setReturnedToStockItems(boolean returnedToStockItems) {
		this.returnedToStockItems = returnedToStockItems;
	}

	/**
	 * True when reason codes are defined for the customer.
	 */
	public boolean isHasReasonCodes() {
		return hasReasonCodes;
	}

	public void setHasReasonCodes(boolean hasReasonCodes) {
		this.hasReasonCodes = hasReasonCodes;
	}

	/**
	 * Start date of the add flag (the maximum cut-off date of the customer activities).
	 */
	public Date getAddFlagStartDate() {
		return addFlagStartDate;
	}

	/**
	 * Stores the Date reference as given, with no check against the customer activities.
	 */
	public void setAddFlagStartDate(Date addFlagStartDate) {
		this.addFlagStartDate = addFlagStartDate;
	}

	/**
	 * True when the customer is an insurance company (of residential billing).
	 */
	public boolean isInsuranceCompany() {
		return insuranceCompany;
	}

	public void setInsuranceCompany(boolean insuranceCompany) {
		this.insuranceCompany = insuranceCompany;
	}
}
