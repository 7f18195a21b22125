/*
 * Flat holder of one invoice header for a tax export: amounts, the billed and delivered-to
 * customers, an address, the currency, and the invoice date and number. An ID can be given at
 * construction or set later through setID; the no-argument constructor leaves it 0. Each value is
 * only stored and returned, so any total has to be worked out by whoever fills the object.
 */
package obvatia.dto.billing;

import java.io.Serializable;
import java.sql.Date;

/**
 * Invoice header for tax export data (transfer object).
 */
public class DTOInvoiceHeaderForTaxExport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Pay-this, rounding, total excluding VAT and VAT amounts are kept as independent doubles.
	 * Nothing here checks that, say, 100.00 excluding VAT plus 21.00 VAT plus 0.00 rounding
	 * matches a pay-this amount of 121.00.
	 */
	private double payThisAmount;
	private double roundingAmount;
	private double totalAmountExcludingVAT;
	/**
	 * The bill-to customer appears by name and VAT number, while the deliver-to customer appears
	 * by name and number, so the two are identified differently.
	 */
	private String billToCustomerName;
	private String billToCustomerVatNumber;
	private String city;
	private String currencyCode;
	private String delToCustomerName;
	private long delToCustomerNumber;
	private Date invoiceDate;
	private long invoiceNumber;
	/**
	 * Street, zip code and city form one address; which customer it belongs to is not recorded
	 * here.
	 */
	private String street;
	private String zipCode;
	private double vatAmount;
	private long id;

	public DTOInvoiceHeaderForTaxExport() {
	}

	/**
	 * Constructor for a header whose ID is already known; all other values stay at their defaults
	 * until set.
	 */
	public DTOInvoiceHeaderForTaxExport(long id) {
		this.id = id;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getRoundingAmount() {
		return roundingAmount;
	}

	public void setRoundingAmount(double roundingAmount) {
		this.roundingAmount = roundingAmount;
	}

	public double getTotalAmountExcludingVAT() {
		return totalAmountExcludingVAT;
	}

	public void setTotalAmountExcludingVAT(double totalAmountExcludingVAT) {
		this.totalAmountExcludingVAT = totalAmountExcludingVAT;
	}

	public String getBillToCustomerName() {
		return billToCustomerName;
	}

	public void setBillToCustomerName(String billToCustomerName) {
		this.billToCustomerName = billToCustomerName;
	}

	public String getBillToCustomerVatNumber() {
		return billToCustomerVatNumber;
	}

	public void setBillToCustomerVatNumber(String billToCustomerVatNumber) {
		this.billToCustomerVatNumber = billToCustomerVatNumber;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getDelToCustomerName() {
		return delToCustomerName;
	}

	public void setDelToCustomerName(String delToCustomerName) {
		this.delToCustomerName = delToCustomerName;
	}

	public long getDelToCustomerNumber() {
		return delToCustomerNumber;
	}

	public void setDelToCustomerNumber(long delToCustomerNumber) {
		this.delToCustomerNumber = delToCustomerNumber;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public double getVatAmount() {
		return vatAmount;
	}

	public void setVatAmount(double vatAmount) {
		this.vatAmount = vatAmount;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
