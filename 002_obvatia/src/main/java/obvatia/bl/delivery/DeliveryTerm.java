package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

/**
 * Delivery term agreed with a customer (code and translated descriptions), with the maximum net
 * order value it applies to.
 */
public class DeliveryTerm extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private double maxNetOrderValue;

	public DeliveryTerm() {
		super();
	}

	public DeliveryTerm(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getMaxNetOrderValue() {
		return maxNetOrderValue;
	}

	public void setMaxNetOrderValue(double maxNetOrderValue) {
		this.maxNetOrderValue = maxNetOrderValue;
	}

	public DeliveryTerm(long id, String code) {
		super(id);
		this.code = code;
	}
}
