/*
 * Carries one customer's billing, charging and contract settings, a set of boolean group flags,
 * and a text field naming attributes that are not compliant. Nothing in the class computes that
 * text or the flags; they are filled from outside through setters. Identity rests on the customer
 * id alone, with equals and hashCode both using it. As a result, the same customer met in two
 * lists compares equal however its settings differ. The one piece of shared state is the
 * pricingGroup flag, which two pairs of accessors read and write.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;

/**
 * Customer contract compliancy data (transfer object).
 */
public class DTOCustomerContractCompliancy implements Serializable {

	/**
	 * The fixed UID lets fields be added without breaking stored streams; removing or retyping one
	 * can make older data unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The key used by equals and hashCode, 0 by default with the no-argument constructor, so all
	 * such instances compare equal. Changing it after the object is in a hash-based collection
	 * leaves it under its old hash.
	 */
	private long id;
	private boolean allowAutomaticSales;
	private boolean attachInvoiceCopies;
	/**
	 * A double with no range check, 0.0 when never set.
	 */
	private double autoSoilPercentage;
	/**
	 * The boolean group flags are independent of each other, and the class never sets one from
	 * another. The one exception is pricingGroup, which is also reached through
	 * isPricingGroupCompliant and setPricingGroupCompliant.
	 */
	private boolean billingGroup;
	private boolean budgetProtectionGroup;
	private boolean chargeLossCharge;
	/**
	 * A boolean here, while DTOContractForContractProduct keeps chargeLossForPoolItems as an int,
	 * so values copied between them need an explicit conversion.
	 */
	private boolean chargeLossForPoolItems;
	/**
	 * This field, chargeRepairs and chargeRepairsCOG default to 0 and accept any int, including
	 * negatives; the class assigns no meaning to their values.
	 */
	private int chargeLossForUniquePoolDays;
	private int chargeRepairs;
	private int chargeRepairsCOG;
	private boolean chargeResidualValue;
	/**
	 * The object-typed settings (billing comments, budget protection, frequencies, label layout
	 * and payment terms) are null until set. They are written out with the object, so each
	 * non-null value's class must implement Serializable for serialization to succeed.
	 */
	private CustomerBillingComment commentOnInvoice;
	private CustomerBillingComment commentOnStatement;
	private boolean customGarmentCharge;
	private boolean customerBillingInfo;
	private CustomerBudgetProtection customerBudgetProtection;
	/**
	 * Unlike the lists in DTOContractPONumber, this list has no initializer, so it stays null
	 * until setCustomerPrepChargePrices runs. Code that iterates it must handle null.
	 */
	private ArrayList<CustomerPrepCharge> customerPrepChargePrices;
	private int customerRelated;
	private boolean emblemTemplateGroup;
	/**
	 * Contract start and end dates are stored independently with no ordering check, and the
	 * getters return the mutable java.sql.Date by reference.
	 */
	private Date endDateCustomerContract;
	private int financialChargeDays;
	private int garmentRentSpecification;
	private boolean imageCareProtectionGroup;
	private boolean internetOrdering;
	private boolean invoiceCustomerBillingComment;
	private InvoiceFrequency invoiceFrequency;
	private boolean logisticsgGroup;
	private boolean merchandiseBuyoutCharge;
	private double minimumInvoiceAmount;
	private boolean miscellaneousGroup;
	/**
	 * Null until set, and ignored by equals and hashCode.
	 */
	private String name;
	private LabelLayout nameLabelLayout;
	/**
	 * Free text filled from outside; the class does not build it from the group flags or parse it
	 * back.
	 */
	private String notCompliantAttributs;
	/**
	 * Separate from id, because equals and hashCode look only at id. Two objects with number 100
	 * but ids 1 and 2 are not equal, while two with id 1 and different numbers are.
	 */
	private long number;
	private PaymentTerms paymentTerms;
	private boolean plpcBudgetProtectionField;
	private boolean plpcImageCareField;
	/**
	 * poRequired, putFinanceChargeOn, financialChargeDays and customerRelated are ints the class
	 * stores as given, with no range or meaning checked.
	 */
	private int poRequired;
	private boolean pricingGroup;
	private int putFinanceChargeOn;
	/**
	 * A boxed Integer, unlike the other int settings, so it can be null. Unboxing a null, as in
	 * int s = dto.getSendStatement(), throws NullPointerException.
	 */
	private Integer sendStatement;
	private boolean sendStatementByEmail;
	private boolean sendStatementByFax;
	private boolean soilCount;
	private boolean specialSizeCharge;
	private boolean splitInvoicesPerActivity;
	private Date startDateCustomerContract;
	private boolean statementCustomerBillingComment;
	private InvoiceFrequency statementFrequency;
	private boolean statementPerCustomer;
	private long systemUserID;
	/**
	 * java.sql.Timestamp, returned by reference like the dates.
	 */
	private Timestamp timestamp;
	private boolean useProdSizeSurchargePricing;
	/**
	 * Like garmentRentSpecification, an int with no meaning or check assigned here; 0 until set.
	 */
	private int variableServices;

	public DTOCustomerContractCompliancy() {
	}

	/**
	 * Sets only the key, so all flags stay false, numbers 0 and references null until setters run.
	 */
	public DTOCustomerContractCompliancy(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/** Equal when the customer IDs are equal (the services find a customer of one list in another). */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DTOCustomerContractCompliancy)) {
			return false;
		}
		// Only id is compared, so a customer with id 42 equals another with id 42 even when their
		// names, dates and flags all differ.
		return id == ((DTOCustomerContractCompliancy) obj).id;
	}

	@Override
	public int hashCode() {
		// Long.hashCode folds the high and low 32 bits of id, so id 42 gives 42. It stays
		// consistent with equals because both read id only.
		return Long.hashCode(id);
	}

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public boolean isAttachInvoiceCopies() {
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public double getAutoSoilPercentage() {
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage) {
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public boolean isBillingGroup() {
		return billingGroup;
	}

	public void setBillingGroup(boolean billingGroup) {
		this.billingGroup = billingGroup;
	}

	public boolean isBudgetProtectionGroup() {
		return budgetProtectionGroup;
	}

	public void setBudgetProtectionGroup(boolean budgetProtectionGroup) {
		this.budgetProtectionGroup = budgetProtectionGroup;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public void setChargeLossForPoolItems(boolean chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public int getChargeLossForUniquePoolDays() {
		return chargeLossForUniquePoolDays;
	}

	public void setChargeLossForUniquePoolDays(int chargeLossForUniquePoolDays) {
		this.chargeLossForUniquePoolDays = chargeLossForUniquePoolDays;
	}

	public int getChargeRepairs() {
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs) {
		this.chargeRepairs = chargeRepairs;
	}

	public int getChargeRepairsCOG() {
		return chargeRepairsCOG;
	}

	public void setChargeRepairsCOG(int chargeRepairsCOG) {
		this.chargeRepairsCOG = chargeRepairsCOG;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public CustomerBillingComment getCommentOnInvoice() {
		return commentOnInvoice;
	}

	public void setCommentOnInvoice(CustomerBillingComment commentOnInvoice) {
		this.commentOnInvoice = commentOnInvoice;
	}

	public CustomerBillingComment getCommentOnStatement() {
		return commentOnStatement;
	}

	public void setCommentOnStatement(CustomerBillingComment commentOnStatement) {
		this.commentOnStatement = commentOnStatement;
	}

	public boolean isCustomGarmentCharge() {
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isCustomerBillingInfo() {
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(boolean customerBillingInfo) {
		this.customerBillingInfo = customerBillingInfo;
	}

	/**
	 * Returns the stored reference, so changes made through it show up in this object.
	 */
	public CustomerBudgetProtection getCustomerBudgetProtection() {
		return customerBudgetProtection;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection) {
		this.customerBudgetProtection = customerBudgetProtection;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public ArrayList<CustomerPrepCharge> getCustomerPrepChargePrices() {
		return customerPrepChargePrices;
	}

	public void setCustomerPrepChargePrices(ArrayList<CustomerPrepCharge> customerPrepChargePrices) {
		this.customerPrepChargePrices = customerPrepChargePrices;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isEmblemTemplateGroup() {
		return emblemTemplateGroup;
	}

	public void setEmblemTemplateGroup(boolean emblemTemplateGroup) {
		this.emblemTemplateGroup = emblemTemplateGroup;
	}

	public Date getEndDateCustomerContract() {
		return endDateCustomerContract;
	}

	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public int getFinancialChargeDays() {
		return financialChargeDays;
	}

	public void setFinancialChargeDays(int financialChargeDays) {
		this.financialChargeDays = financialChargeDays;
	}

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public boolean isImageCareProtectionGroup() {
		return imageCareProtectionGroup;
	}

	public void setImageCareProtectionGroup(boolean imageCareProtectionGroup) {
		this.imageCareProtectionGroup = imageCareProtectionGroup;
	}

	public boolean isInternetOrdering() {
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	public boolean isInvoiceCustomerBillingComment() {
		return invoiceCustomerBillingComment;
	}

	public void setInvoiceCustomerBillingComment(boolean invoiceCustomerBillingComment) {
		this.invoiceCustomerBillingComment = invoiceCustomerBillingComment;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isLogisticsgGroup() {
		return logisticsgGroup;
	}

	public void setLogisticsgGroup(boolean logisticsgGroup) {
		this.logisticsgGroup = logisticsgGroup;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public double getMinimumInvoiceAmount() {
		return minimumInvoiceAmount;
	}

	public void setMinimumInvoiceAmount(double minimumInvoiceAmount) {
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public boolean isMiscellaneousGroup() {
		return miscellaneousGroup;
	}

	public void setMiscellaneousGroup(boolean miscellaneousGroup) {
		this.miscellaneousGroup = miscellaneousGroup;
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

	public String getNotCompliantAttributs() {
		return notCompliantAttributs;
	}

	public void setNotCompliantAttributs(String notCompliantAttributs) {
		this.notCompliantAttributs = notCompliantAttributs;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public boolean isPlpcBudgetProtectionField() {
		return plpcBudgetProtectionField;
	}

	public void setPlpcBudgetProtectionField(boolean plpcBudgetProtectionField) {
		this.plpcBudgetProtectionField = plpcBudgetProtectionField;
	}

	public boolean isPlpcImageCareField() {
		return plpcImageCareField;
	}

	public void setPlpcImageCareField(boolean plpcImageCareField) {
		this.plpcImageCareField = plpcImageCareField;
	}

	public int getPoRequired() {
		return poRequired;
	}

	public void setPoRequired(int poRequired) {
		this.poRequired = poRequired;
	}

	public boolean isPricingGroup() {
		return pricingGroup;
	}

	public void setPricingGroup(boolean pricingGroup) {
		this.pricingGroup = pricingGroup;
	}

	public int getPutFinanceChargeOn() {
		return putFinanceChargeOn;
	}

	public void setPutFinanceChargeOn(int putFinanceChargeOn) {
		this.putFinanceChargeOn = putFinanceChargeOn;
	}

	/**
	 * May return null; see the field for the unboxing risk.
	 */
	public Integer getSendStatement() {
		return sendStatement;
	}

	public void setSendStatement(Integer sendStatement) {
		this.sendStatement = sendStatement;
	}

	public boolean isSendStatementByEmail() {
		return sendStatementByEmail;
	}

	public void setSendStatementByEmail(boolean sendStatementByEmail) {
		this.sendStatementByEmail = sendStatementByEmail;
	}

	public boolean isSendStatementByFax() {
		return sendStatementByFax;
	}

	public void setSendStatementByFax(boolean sendStatementByFax) {
		this.sendStatementByFax = sendStatementByFax;
	}

	public boolean isSoilCount() {
		return soilCount;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public Date getStartDateCustomerContract() {
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public boolean isStatementCustomerBillingComment() {
		return statementCustomerBillingComment;
	}

	public void setStatementCustomerBillingComment(boolean statementCustomerBillingComment) {
		this.statementCustomerBillingComment = statementCustomerBillingComment;
	}

	public InvoiceFrequency getStatementFrequency() {
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency) {
		this.statementFrequency = statementFrequency;
	}

	public boolean isStatementPerCustomer() {
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer) {
		this.statementPerCustomer = statementPerCustomer;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public int getVariableServices() {
		return variableServices;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	/** The pricing group flag, read as the customer's pricing compliancy (the services set it with setPricingGroup). */
	public boolean isPricingGroupCompliant() {
		return pricingGroup;
	}

	/**
	 * Writes the same pricingGroup field as setPricingGroup, so whichever setter runs last wins.
	 * After setPricingGroup(true) and then setPricingGroupCompliant(false), isPricingGroup()
	 * returns false.
	 */
	public void setPricingGroupCompliant(boolean pricingGroupCompliant) {
		this.pricingGroup = pricingGroupCompliant;
	}
}
