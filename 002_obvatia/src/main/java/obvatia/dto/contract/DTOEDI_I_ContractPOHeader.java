/*
 * Holds one EDI contract purchase-order header as raw values: identifiers and names kept as
 * strings, a processed marker, a product count and a total value. No field is parsed, validated or
 * derived. Because equals is not overridden, each instance is equal only to itself.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Edi_i_contract PO header data (transfer object).
 */
public class DTOEDI_I_ContractPOHeader implements Serializable {

	/**
	 * The fixed UID lets fields be added without breaking stored streams; removing or retyping
	 * them can.
	 */
	private static final long serialVersionUID = 1L;

	private String uspsOrderNumber;
	private String abssoluteCustomerName;
	/**
	 * The customer number is a String here, while other transfer objects in this package hold
	 * customer numbers as long. Matching them needs a conversion that fails on non-digit text.
	 */
	private String abssoluteCustomerNumber;
	private String businessUnitCode;
	private String businessUnitName;
	private String fedstripNumber;
	private String importCustomerName;
	/**
	 * An int marker with no meaning fixed here; 0 until set.
	 */
	private int processed;
	/**
	 * Set independently, with nothing tying it to any list of products.
	 */
	private int productsCount;
	/**
	 * Kept as a String, so no date format is checked, and string order need not match date order.
	 * Parse it before comparing or sorting it as a date.
	 */
	private String startDate;
	/**
	 * A double total with no rounding or sign check.
	 */
	private double value;

	public DTOEDI_I_ContractPOHeader() {
	}

	public String getUspsOrderNumber() {
		return uspsOrderNumber;
	}

	public void setUspsOrderNumber(String uspsOrderNumber) {
		this.uspsOrderNumber = uspsOrderNumber;
	}

	public String getAbssoluteCustomerName() {
		return abssoluteCustomerName;
	}

	public void setAbssoluteCustomerName(String abssoluteCustomerName) {
		this.abssoluteCustomerName = abssoluteCustomerName;
	}

	public String getAbssoluteCustomerNumber() {
		return abssoluteCustomerNumber;
	}

	public void setAbssoluteCustomerNumber(String abssoluteCustomerNumber) {
		this.abssoluteCustomerNumber = abssoluteCustomerNumber;
	}

	public String getBusinessUnitCode() {
		return businessUnitCode;
	}

	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}

	public String getBusinessUnitName() {
		return businessUnitName;
	}

	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

	public String getFedstripNumber() {
		return fedstripNumber;
	}

	public void setFedstripNumber(String fedstripNumber) {
		this.fedstripNumber = fedstripNumber;
	}

	public String getImportCustomerName() {
		return importCustomerName;
	}

	public void setImportCustomerName(String importCustomerName) {
		this.importCustomerName = importCustomerName;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getProductsCount() {
		return productsCount;
	}

	public void setProductsCount(int productsCount) {
		this.productsCount = productsCount;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
