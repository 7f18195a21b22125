/*
 * Serializable bean for one wearer function of a customer. It holds a code, a description and two
 * special grade ids. All fields are copied in and out with no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Wearer function data exchanged with the Route Assistant app.
 */
public class WearerFunctionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field and its accessors keep the underscore, so the bean property is "customer_id", not
	 * "customerID".
	 */
	private long customer_id;
	private String functionCode;
	private String functionDescription;
	private long id;
	/**
	 * specialMaxGradeId and specialMinGradeId are independent longs. Their order is not checked,
	 * and 0 is the unset value.
	 */
	private long specialMaxGradeId;
	private long specialMinGradeId;

	public WearerFunctionDTO() {
	}

	public long getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(long customer_id) {
		this.customer_id = customer_id;
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSpecialMaxGradeId() {
		return specialMaxGradeId;
	}

	public void setSpecialMaxGradeId(long specialMaxGradeId) {
		this.specialMaxGradeId = specialMaxGradeId;
	}

	public long getSpecialMinGradeId() {
		return specialMinGradeId;
	}

	public void setSpecialMinGradeId(long specialMinGradeId) {
		this.specialMinGradeId = specialMinGradeId;
	}
}
