/*
 * Holds the billing settings of one client: invoice category, payment and sending codes, insurance
 * data, debtor number and two bank references. Every field is read and written as given, with no
 * checks, conversion or defaults beyond Java's zero and null.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Customer;

/**
 * Billing info of a client (same ID as the client): whom the invoices go to, how they are sent,
 * bank data and insurance.
 */
public class ClientBillingInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ClientInvoiceCategory invoiceCategory;
	private int paymentType;
	private String insurancePolicyNumber;
	/**
	 * Both this and sendInvoiceTo are byte codes; the class attaches no meaning or range to them,
	 * and each reads 0 when never set.
	 */
	private byte invoiceAppendExcessAmounts;
	private Customer insuranceCompany;
	private byte sendInvoiceTo;
	/**
	 * Primitive long, so a client without a debtor number reads 0 rather than null.
	 */
	private long debtorNr;
	private int labelsFreeOfCharge;
	/**
	 * This and laundryBankInstitution are two independent references of the same type; setting one
	 * never changes the other.
	 */
	private BankInstitution bankInstitution;
	/**
	 * IBAN and bank account are separate strings with no format check and no link between them, so
	 * updating one leaves the other as it was.
	 */
	private String ibanNumber;
	private BankInstitution laundryBankInstitution;
	/**
	 * Integer code stored as given; ClientContactPerson keeps its own sendInvoiceBy, and nothing
	 * here keeps the two in step.
	 */
	private int sendInvoiceBy;
	private String bankAccount;

	public ClientBillingInfo() {
		super();
	}

	public ClientBillingInfo(long id) {
		super(id);
	}

	public ClientInvoiceCategory getInvoiceCategory() {
		return invoiceCategory;
	}

	public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public String getInsurancePolicyNumber() {
		return insurancePolicyNumber;
	}

	public void setInsurancePolicyNumber(String insurancePolicyNumber) {
		this.insurancePolicyNumber = insurancePolicyNumber;
	}

	public byte getInvoiceAppendExcessAmounts() {
		return invoiceAppendExcessAmounts;
	}

	public void setInvoiceAppendExcessAmounts(byte invoiceAppendExcessAmounts) {
		this.invoiceAppendExcessAmounts = invoiceAppendExcessAmounts;
	}

	public Customer getInsuranceCompany() {
		return insuranceCompany;
	}

	public void setInsuranceCompany(Customer insuranceCompany) {
		this.insuranceCompany = insuranceCompany;
	}

	public byte getSendInvoiceTo() {
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(byte sendInvoiceTo) {
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public long getDebtorNr() {
		return debtorNr;
	}

	public void setDebtorNr(long debtorNr) {
		this.debtorNr = debtorNr;
	}

	public int getLabelsFreeOfCharge() {
		return labelsFreeOfCharge;
	}

	public void setLabelsFreeOfCharge(int labelsFreeOfCharge) {
		this.labelsFreeOfCharge = labelsFreeOfCharge;
	}

	public BankInstitution getBankInstitution() {
		return bankInstitution;
	}

	public void setBankInstitution(BankInstitution bankInstitution) {
		this.bankInstitution = bankInstitution;
	}

	public String getIbanNumber() {
		return ibanNumber;
	}

	public void setIbanNumber(String ibanNumber) {
		this.ibanNumber = ibanNumber;
	}

	public BankInstitution getLaundryBankInstitution() {
		return laundryBankInstitution;
	}

	public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
		this.laundryBankInstitution = laundryBankInstitution;
	}

	public int getSendInvoiceBy() {
		return sendInvoiceBy;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setSendInvoiceBy(int sendInvoiceBy) {
		this.sendInvoiceBy = sendInvoiceBy;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}
}
