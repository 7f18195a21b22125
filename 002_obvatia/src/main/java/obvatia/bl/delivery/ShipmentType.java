package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

/**
 * Way goods are shipped (own truck, carrier, ...), code with translated descriptions.
 */
public class ShipmentType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;

	public ShipmentType() {
		super();
	}

	public ShipmentType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
