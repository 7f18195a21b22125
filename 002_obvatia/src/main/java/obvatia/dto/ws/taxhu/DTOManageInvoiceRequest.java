/*
 * Gathers everything one invoice call needs into a single serializable bean: header and number,
 * currency and its decimal counts, amounts, dates, customer and address, the line list, the VAT
 * summary list and the credited invoice. Nested values are the other transfer objects of this
 * package. The bean only stores them, with no checks, defaults or derived values, so callers must
 * fill every field they rely on.
 */
package obvatia.dto.ws.taxhu;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Manage invoice request data (transfer object).
 */
public class DTOManageInvoiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private DTOCreditedInvoiceInfo creditedInvoiceInfo;
	private String currencyCode;
	private long invoiceHeaderID;
	/**
	 * invoiceLines and invoiceTaxLines both carry invoiceLineID, but nothing here matches one list
	 * against the other; both lists start null.
	 */
	private List<DTOInvoiceLineRequest> invoiceLines;
	private long invoiceNumber;
	private List<DTOInvoiceVATSummary> invoiceTaxLines;
	/**
	 * Amounts are doubles, so 0.1 + 0.2 gives 0.30000000000000004 and exact equality tests on them
	 * can fail; the decimals fields below do not round them here.
	 */
	private double payThisAmount;
	private String city;
	private String country;
	private DTOCustomerInfo customerInfo;
	/**
	 * Date here means java.util.Date, unlike DTOCreditedInvoiceInfo, which uses java.sql.Date. A
	 * java.sql.Date can be stored in these fields, but a value read from here is a java.sql.Date
	 * only if one was stored.
	 */
	private Date endDate;
	/**
	 * finalizationDate is a Timestamp, itself a java.util.Date, so it keeps time of day down to
	 * nanoseconds, while the other dates are plain java.util.Date.
	 */
	private Timestamp finalizationDate;
	private String houseNumber;
	/**
	 * Three separate decimal counts (invoice currency, price currency, actual) sit side by side;
	 * they default to 0, and nothing links them to currencyCode.
	 */
	private int invoiceCurrencyDecimals;
	private Date invoiceDate;
	private int priceCurrencyDecimals;
	private double roundingAmount;
	/**
	 * startDate and endDate are independent fields; nothing checks that startDate comes before
	 * endDate.
	 */
	private Date startDate;
	private String street;
	private Date taxFulfilmentDate;
	private double totalAmountExclVAT;
	private String zipCode;
	private double invoiceVatAmountHUF;
	private int actualCurrencyDecimals;

	public DTOManageInvoiceRequest() {
	}

	public DTOCreditedInvoiceInfo getCreditedInvoiceInfo() {
		return creditedInvoiceInfo;
	}

	public void setCreditedInvoiceInfo(DTOCreditedInvoiceInfo creditedInvoiceInfo) {
		this.creditedInvoiceInfo = creditedInvoiceInfo;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public List<DTOInvoiceLineRequest> getInvoiceLines() {
		return invoiceLines;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show through
	 * getInvoiceLines; null is accepted, and setInvoiceTaxLines behaves the same way.
	 */
	public void setInvoiceLines(List<DTOInvoiceLineRequest> invoiceLines) {
		this.invoiceLines = invoiceLines;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public List<DTOInvoiceVATSummary> getInvoiceTaxLines() {
		return invoiceTaxLines;
	}

	public void setInvoiceTaxLines(List<DTOInvoiceVATSummary> invoiceTaxLines) {
		this.invoiceTaxLines = invoiceTaxLines;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public DTOCustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(DTOCustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Timestamp getFinalizationDate() {
		return finalizationDate;
	}

	public void setFinalizationDate(Timestamp finalizationDate) {
		this.finalizationDate = finalizationDate;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public int getInvoiceCurrencyDecimals() {
		return invoiceCurrencyDecimals;
	}

	public void setInvoiceCurrencyDecimals(int invoiceCurrencyDecimals) {
		this.invoiceCurrencyDecimals = invoiceCurrencyDecimals;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public int getPriceCurrencyDecimals() {
		return priceCurrencyDecimals;
	}

	public void setPriceCurrencyDecimals(int priceCurrencyDecimals) {
		this.priceCurrencyDecimals = priceCurrencyDecimals;
	}

	public double getRoundingAmount() {
		return roundingAmount;
	}

	public void setRoundingAmount(double roundingAmount) {
		this.roundingAmount = roundingAmount;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public Date getTaxFulfilmentDate() {
		return taxFulfilmentDate;
	}

	public void setTaxFulfilmentDate(Date taxFulfilmentDate) {
		this.taxFulfilmentDate = taxFulfilmentDate;
	}

	public double getTotalAmountExclVAT() {
		return totalAmountExclVAT;
	}

	public void setTotalAmountExclVAT(double totalAmountExclVAT) {
		this.totalAmountExclVAT = totalAmountExclVAT;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public double getInvoiceVatAmountHUF() {
		return invoiceVatAmountHUF;
	}

	public void setInvoiceVatAmountHUF(double invoiceVatAmountHUF) {
		this.invoiceVatAmountHUF = invoiceVatAmountHUF;
	}

	public int getActualCurrencyDecimals() {
		return actualCurrencyDecimals;
	}

	public void setActualCurrencyDecimals(int actualCurrencyDecimals) {
		this.actualCurrencyDecimals = actualCurrencyDecimals;
	}
}
