/*
 * Kind of container described by a code and a tare weight, on top of what PersistentObjectDesc
 * provides; getters and setters only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

/**
 * Type of container (cart, bag, box) with its tare weight.
 */
public class ContainerType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Tare weight is stored as given, with no unit or range check.
	 */
	private double tareWeight;

	public ContainerType() {
		super();
	}

	public ContainerType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}
}
