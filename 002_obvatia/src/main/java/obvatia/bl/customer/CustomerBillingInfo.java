/*
 * Holds the billing settings of one customer as a mutable bean: payment terms, credit limit and
 * finance charges, bank data, the customer who pays, layouts, and how and how often statements and
 * invoices are produced and sent. As an IPOChild it also carries the dbFlag that records its
 * pending insert, update or delete. Each getter returns its field and each setter overwrites it
 * without validation, so the state is whatever the last caller set. Unset object fields are null,
 * numbers zero and flags false.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;

import java.sql.Date;

/**
 * Billing settings of a customer that is its own debtor: payment terms, bank, statements,
 * how invoices are sent and who pays them.
 */
public class CustomerBillingInfo extends PersistentObject implements IPOChild {

	/**
	 * Fixed serialization version; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Account number and IBAN are kept as two independent strings, with no format check or link
	 * between them.
	 */
	private String bankAccount;
	private BankInstitution bankInstitution;
	/**
	 * Credit limit is a plain double; zero and negative values are accepted as given.
	 */
	private double creditLimit;
	/**
	 * The finance charge day count and the int code in the next field are stored without range
	 * checks.
	 */
	private int financeChargeDays;
	private int financeChargePutOn;
	private String ibanno;
	/**
	 * The paying customer and its type code are separate fields; changing one leaves the other as
	 * it was, so callers set both together.
	 */
	private Customer payByCustomer;
	private int payByCustomerType;
	private PaymentTerms paymentTerms;
	/**
	 * sendStatement is an int code, while e-mail and fax delivery of statements are separate
	 * booleans; setting one never updates the others.
	 */
	private int sendStatement;
	private boolean sendStatementByEMail;
	private boolean statementPerCustomer;
	/**
	 * The consolidated invoice flag, its layout and the int e-mail setting for it are independent
	 * fields, so a layout may be set while the flag is false.
	 */
	private boolean consolidatedInvoice;
	private FormLayout consolidatedInvoiceLayout;
	/**
	 * The customer these settings belong to, as opposed to payByCustomer, which may point to
	 * another customer.
	 */
	private Customer customer;
	private int generatePayment;
	private int printInvoice;
	/**
	 * Invoice sending is recorded both as this int code and as the e-mail and fax flags further
	 * down; the class keeps them apart and does not derive one from the other.
	 */
	private int sendInvoiceBy;
	/**
	 * java.sql.Date is mutable and the setter stores the reference it receives, so a caller that
	 * later changes that Date object also changes this cut-off date.
	 */
	private Date statementCutOffDate;
	private Employee collectionResponsible;
	/**
	 * Percentage held as a double, with no range or scale check.
	 */
	private double creditSqueezePerc;
	private int delinquentMarkAfter;
	private int district;
	/**
	 * A second bank institution reference, independent of bankInstitution; either may be null.
	 */
	private BankInstitution laundryBankInstitution;
	private String profileNumber;
	/**
	 * Number of statement copies; it is zero until set, and nothing rejects a negative count.
	 */
	private int statementCopies;
	private int statementFlagCode;
	private FormLayout statementLayout;
	private boolean attachInvoiceCopies;
	private boolean consolidatedReportInv;
	private boolean sendInvoiceByEmail;
	private boolean sendInvoiceByFax;
	/**
	 * Statement frequency reuses the invoice frequency type.
	 */
	private InvoiceFrequency statementFrequency;
	private ContactPerson contactPerson;
	private int emailConsolidatedInvoice;
	/**
	 * Invoice address is a separate Address reference, set independently of the contact person
	 * above it.
	 */
	private Address invoiceAddress;
	private boolean mergePDF;
	private boolean sendStatementByFax;
	private boolean specStatementHandlingPrice;
	/**
	 * The direct-invoice e-mail and fax flags are separate from sendInvoiceByEmail and
	 * sendInvoiceByFax, and setting one pair leaves the other unchanged.
	 */
	private boolean sendDirectInvoiceByEmail;
	private boolean sendDirectInvoiceByFax;
	private boolean fullPaymentOnDelivery;

	/**
	 * The id constructor passes the id to PersistentObject; this no-arg form leaves it to that
	 * class's default.
	 */
	public CustomerBillingInfo() {
		super();
	}

	public CustomerBillingInfo(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public BankInstitution getBankInstitution() {
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution) {
		this.bankInstitution = bankInstitution;
	}

	public double getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit) {
		this.creditLimit = creditLimit;
	}

	public int getFinanceChargeDays() {
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays) {
		this.financeChargeDays = financeChargeDays;
	}

	public int getFinanceChargePutOn() {
		return financeChargePutOn;
	}

	public void setFinanceChargePutOn(int financeChargePutOn) {
		this.financeChargePutOn = financeChargePutOn;
	}

	public String getIbanno() {
		return ibanno;
	}

	public void setIbanno(String ibanno) {
		this.ibanno = ibanno;
	}

	public Customer getPayByCustomer() {
		return payByCustomer;
	}

	public void setPayByCustomer(Customer payByCustomer) {
		this.payByCustomer = payByCustomer;
	}

	public int getPayByCustomerType() {
		return payByCustomerType;
	}

	public void setPayByCustomerType(int payByCustomerType) {
		this.payByCustomerType = payByCustomerType;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public int getSendStatement() {
		return sendStatement;
	}

	public void setSendStatement(int sendStatement) {
		this.sendStatement = sendStatement;
	}

	public boolean isSendStatementByEMail() {
		return sendStatementByEMail;
	}

	public void setSendStatementByEMail(boolean sendStatementByEMail) {
		this.sendStatementByEMail = sendStatementByEMail;
	}

	public boolean isStatementPerCustomer() {
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer) {
		this.statementPerCustomer = statementPerCustomer;
	}

	public boolean isConsolidatedInvoice() {
		return consolidatedInvoice;
	}

	public void setConsolidatedInvoice(boolean consolidatedInvoice) {
		this.consolidatedInvoice = consolidatedInvoice;
	}

	public FormLayout getConsolidatedInvoiceLayout() {
		return consolidatedInvoiceLayout;
	}

	public void setConsolidatedInvoiceLayout(FormLayout consolidatedInvoiceLayout) {
		this.consolidatedInvoiceLayout = consolidatedInvoiceLayout;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getGeneratePayment() {
		return generatePayment;
	}

	public void setGeneratePayment(int generatePayment) {
		this.generatePayment = generatePayment;
	}

	public int getPrintInvoice() {
		return printInvoice;
	}

	public void setPrintInvoice(int printInvoice) {
		this.printInvoice = printInvoice;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public Date getStatementCutOffDate() {
		return statementCutOffDate;
	}

	public void setStatementCutOffDate(Date statementCutOffDate) {
		this.statementCutOffDate = statementCutOffDate;
	}

	public Employee getCollectionResponsible() {
		return collectionResponsible;
	}

	public void setCollectionResponsible(Employee collectionResponsible) {
		this.collectionResponsible = collectionResponsible;
	}

	public double getCreditSqueezePerc() {
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc) {
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public int getDelinquentMarkAfter() {
		return delinquentMarkAfter;
	}

	public void setDelinquentMarkAfter(int delinquentMarkAfter) {
		this.delinquentMarkAfter = delinquentMarkAfter;
	}

	public int getDistrict() {
		return district;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public BankInstitution getLaundryBankInstitution() {
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public String getProfileNumber() {
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber) {
		this.profileNumber = profileNumber;
	}

	public int getStatementCopies() {
		return statementCopies;
	}

	public void setStatementCopies(int statementCopies) {
		this.statementCopies = statementCopies;
	}

	public int getStatementFlagCode() {
		return statementFlagCode;
	}

	public void setStatementFlagCode(int statementFlagCode) {
		this.statementFlagCode = statementFlagCode;
	}

	public FormLayout getStatementLayout() {
		return statementLayout;
	}

	public void setStatementLayout(FormLayout statementLayout) {
		this.statementLayout = statementLayout;
	}

	public boolean isAttachInvoiceCopies() {
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies) {
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public boolean isConsolidatedReportInv() {
		return consolidatedReportInv;
	}

	public void setConsolidatedReportInv(boolean consolidatedReportInv) {
		this.consolidatedReportInv = consolidatedReportInv;
	}

	public boolean isSendInvoiceByEmail() {
		return sendInvoiceByEmail;
	}

	public void setSendInvoiceByEmail(boolean sendInvoiceByEmail) {
		this.sendInvoiceByEmail = sendInvoiceByEmail;
	}

	public boolean isSendInvoiceByFax() {
		return sendInvoiceByFax;
	}

	public void setSendInvoiceByFax(boolean sendInvoiceByFax) {
		this.sendInvoiceByFax = sendInvoiceByFax;
	}

	public InvoiceFrequency getStatementFrequency() {
		return statementFrequency;
	}

	public void setStatementFrequency(InvoiceFrequency statementFrequency) {
		this.statementFrequency = statementFrequency;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public int getEmailConsolidatedInvoice() {
		return emailConsolidatedInvoice;
	}

	public void setEmailConsolidatedInvoice(int emailConsolidatedInvoice) {
		this.emailConsolidatedInvoice = emailConsolidatedInvoice;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public boolean isMergePDF() {
		return mergePDF;
	}

	public void setMergePDF(boolean mergePDF) {
		this.mergePDF = mergePDF;
	}

	public boolean isSendStatementByFax() {
		return sendStatementByFax;
	}

	public void setSendStatementByFax(boolean sendStatementByFax) {
		this.sendStatementByFax = sendStatementByFax;
	}

	public boolean isSpecStatementHandlingPrice() {
		return specStatementHandlingPrice;
	}

	public void setSpecStatementHandlingPrice(boolean specStatementHandlingPrice) {
		this.specStatementHandlingPrice = specStatementHandlingPrice;
	}

	public boolean isSendDirectInvoiceByEmail() {
		return sendDirectInvoiceByEmail;
	}

	public void setSendDirectInvoiceByEmail(boolean sendDirectInvoiceByEmail) {
		this.sendDirectInvoiceByEmail = sendDirectInvoiceByEmail;
	}

	public boolean isSendDirectInvoiceByFax() {
		return sendDirectInvoiceByFax;
	}

	public void setSendDirectInvoiceByFax(boolean sendDirectInvoiceByFax) {
		this.sendDirectInvoiceByFax = sendDirectInvoiceByFax;
	}

	public boolean isFullPaymentOnDelivery() {
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}
}
