/*
 * Holds one wearer function of a customer: its code, description and contract fields, the budget
 * amounts and ordering settings, a minimum and a maximum quality grade, label layouts, and a dummy
 * wearer for pool use. It also owns lists of default inventories and wearer prices, plus one
 * current price. Values are set and read directly through accessors. No method here applies the
 * budgets, grades or prices; other code reads them from this object.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Wearer function of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerFunction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * A plain long number; an unset value reads as 0.
	 */
	private long EANNumber;
	private String exportGDCode;
	/**
	 * An int with no check on its sign. WearerEmployment keeps its own dispenseCredit, which is
	 * not linked to this one.
	 */
	private int defaultDispenseCredit;
	/**
	 * A reference to a whole Wearer object, not an id. Nothing here checks that this wearer's
	 * dummyForPool flag is set.
	 */
	private Wearer dummyForPoolWearer;
	/**
	 * Nothing here checks that the minimum grade is at or below the maximum, or that either one is
	 * set.
	 */
	private QualityGrade specialMinimumGrade;
	private QualityGrade specialMaximumGrade;
	private LabelLayout codeLabelLayout;
	private LabelLayout nameLabelLayout;
	/**
	 * initialWearerBudget, annualWearerBudget and addAnnualBudget are independent ints. No code
	 * here adds or combines them, and keepWearerBudget is only stored beside them.
	 */
	private int initialWearerBudget;
	private int annualWearerBudget;
	private int addAnnualBudget;
	private boolean keepWearerBudget;
	/**
	 * An int here, while Wearer declares its allowOrderingViaWeb as a long.
	 * allowOrderingViaWebMode is a separate int that no setter ties to it.
	 */
	private int allowOrderingViaWeb;
	private int allowOrderingViaWebMode;
	private String contractCode;
	private String contractDescription;
	/**
	 * The connected contract is held as a raw long id beside its code and description, which are
	 * not looked up from it.
	 */
	private long contractConnectedID;
	private int contractCompliancyRule;
	private Customer customer;
	/**
	 * defaultInventories and wearerPrices are untyped lists that start empty. Their getters return
	 * the live lists, and their setters store the given reference.
	 */
	private ArrayList defaultInventories = new ArrayList();
	private ArrayList wearerPrices = new ArrayList();
	/**
	 * Kept beside description. The description setter does not copy the old value here, so it
	 * keeps whatever was last set.
	 */
	private String prevDescription;
	/**
	 * Typed as IPOPrice, unlike WearerEmployment, which holds a WearerEmpPrice. Nothing here ties
	 * it to the wearerPrices list.
	 */
	private IPOPrice actualPrice;

	public WearerFunction() {
		super();
	}

	public WearerFunction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getEANNumber() {
		return EANNumber;
	}

	public void setEANNumber(long EANNumber) {
		this.EANNumber = EANNumber;
	}

	public String getExportGDCode() {
		return exportGDCode;
	}

	public void setExportGDCode(String exportGDCode) {
		this.exportGDCode = exportGDCode;
	}

	public int getDefaultDispenseCredit() {
		return defaultDispenseCredit;
	}

	public void setDefaultDispenseCredit(int defaultDispenseCredit) {
		this.defaultDispenseCredit = defaultDispenseCredit;
	}

	public Wearer getDummyForPoolWearer() {
		return dummyForPoolWearer;
	}

	public void setDummyForPoolWearer(Wearer dummyForPoolWearer) {
		this.dummyForPoolWearer = dummyForPoolWearer;
	}

	public QualityGrade getSpecialMinimumGrade() {
		return specialMinimumGrade;
	}

	public void setSpecialMinimumGrade(QualityGrade specialMinimumGrade) {
		this.specialMinimumGrade = specialMinimumGrade;
	}

	public QualityGrade getSpecialMaximumGrade() {
		return specialMaximumGrade;
	}

	public void setSpecialMaximumGrade(QualityGrade specialMaximumGrade) {
		this.specialMaximumGrade = specialMaximumGrade;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public int getInitialWearerBudget() {
		return initialWearerBudget;
	}

	public void setInitialWearerBudget(int initialWearerBudget) {
		this.initialWearerBudget = initialWearerBudget;
	}

	public int getAnnualWearerBudget() {
		return annualWearerBudget;
	}

	public void setAnnualWearerBudget(int annualWearerBudget) {
		this.annualWearerBudget = annualWearerBudget;
	}

	public int getAddAnnualBudget() {
		return addAnnualBudget;
	}

	public void setAddAnnualBudget(int addAnnualBudget) {
		this.addAnnualBudget = addAnnualBudget;
	}

	public boolean isKeepWearerBudget() {
		return keepWearerBudget;
	}

	public void setKeepWearerBudget(boolean keepWearerBudget) {
		this.keepWearerBudget = keepWearerBudget;
	}

	public int getAllowOrderingViaWeb() {
		return allowOrderingViaWeb;
	}

	public void setAllowOrderingViaWeb(int allowOrderingViaWeb) {
		this.allowOrderingViaWeb = allowOrderingViaWeb;
	}

	public int getAllowOrderingViaWebMode() {
		return allowOrderingViaWebMode;
	}

	public void setAllowOrderingViaWebMode(int allowOrderingViaWebMode) {
		this.allowOrderingViaWebMode = allowOrderingViaWebMode;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public String getContractDescription() {
		return contractDescription;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	public long getContractConnectedID() {
		return contractConnectedID;
	}

	public void setContractConnectedID(long contractConnectedID) {
		this.contractConnectedID = contractConnectedID;
	}

	public int getContractCompliancyRule() {
		return contractCompliancyRule;
	}

	public void setContractCompliancyRule(int contractCompliancyRule) {
		this.contractCompliancyRule = contractCompliancyRule;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ArrayList getDefaultInventories() {
		return defaultInventories;
	}

	public void setDefaultInventories(ArrayList defaultInventories) {
		this.defaultInventories = defaultInventories;
	}

	public ArrayList getWearerPrices() {
		return wearerPrices;
	}

	public void setWearerPrices(ArrayList wearerPrices) {
		this.wearerPrices = wearerPrices;
	}

	public String getPrevDescription() {
		return prevDescription;
	}

	public void setPrevDescription(String prevDescription) {
		this.prevDescription = prevDescription;
	}

	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(IPOPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

}
