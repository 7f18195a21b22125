/*
 * Serializable holder for one insurance entry of a contract product: an insurance type code with a
 * percentage and a price.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * RS contract prod ins p data exchanged with the Route Assistant app.
 */
public class RSContractProdInsPDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Percentage is a primitive double that defaults to 0.0, while price is a boxed Double that
	 * stays null until set, so only the price can be absent.
	 */
	private double percentage;
	private Double price;
	private String insuranceTypeCode;

	public RSContractProdInsPDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getInsuranceTypeCode() {
		return insuranceTypeCode;
	}

	public void setInsuranceTypeCode(String insuranceTypeCode) {
		this.insuranceTypeCode = insuranceTypeCode;
	}
}
