/*
 * Carries one purchase order line as a serializable bean: two product codes, a product
 * description, a price, a quantity and a service type number. Every field has a plain getter and
 * setter with no checks, so a new instance holds null for the strings and zero for price, quantity
 * and service type until they are set.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Edi_i_contract PO line data (transfer object).
 */
public class DTOEDI_I_ContractPOLine implements Serializable {

	private static final long serialVersionUID = 1L;

	private String abssoluteProductCode;
	private String abssoluteProductDesc;
	/**
	 * Held as a double, so sums of prices carry binary rounding; for example 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private double price;
	private int quantity;
	private int serviceType;
	private String uspsProductCode;

	public DTOEDI_I_ContractPOLine() {
	}

	public String getAbssoluteProductCode() {
		return abssoluteProductCode;
	}

	public void setAbssoluteProductCode(String abssoluteProductCode) {
		this.abssoluteProductCode = abssoluteProductCode;
	}

	public String getAbssoluteProductDesc() {
		return abssoluteProductDesc;
	}

	public void setAbssoluteProductDesc(String abssoluteProductDesc) {
		this.abssoluteProductDesc = abssoluteProductDesc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getUspsProductCode() {
		return uspsProductCode;
	}

	public void setUspsProductCode(String uspsProductCode) {
		this.uspsProductCode = uspsProductCode;
	}
}
