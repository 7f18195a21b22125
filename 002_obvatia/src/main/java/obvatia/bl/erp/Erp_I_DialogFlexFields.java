/*
 * Transfer row holding one flex field value from the ERP system. ErpObject supplies the transfer
 * id, transfer status and ERP id, and ERPOBJECTTOUPD.getClassForObject maps the DIALOGFLEXFIELDS
 * type to this class.
 */
package obvatia.bl.erp;

/**
 * A row of the ERP interface table ERP_I_DIALOGFLEXFIELDS: a flex field value sent by the ERP
 * system for an ERP customer.
 */
public class Erp_I_DialogFlexFields extends ErpObject {

	private static final long serialVersionUID = 1L;

	/**
	 * ERP-side customer key held as a plain long, not a Customer object; 0 until set.
	 */
	private long erpCustomerId;
	private String characteristicCode;
	private String flexObjectCode;
	private String dialogCode;
	/**
	 * Kept as text whatever its type; nothing here parses it.
	 */
	private String value;

	public Erp_I_DialogFlexFields() {
		super();
	}

	public Erp_I_DialogFlexFields(long id) {
		super(id);
	}

	public long getErpCustomerId() {
		return erpCustomerId;
	}

	public void setErpCustomerId(long erpCustomerId) {
		this.erpCustomerId = erpCustomerId;
	}

	public String getCharacteristicCode() {
		return characteristicCode;
	}

	public void setCharacteristicCode(String characteristicCode) {
		this.characteristicCode = characteristicCode;
	}

	public String getFlexObjectCode() {
		return flexObjectCode;
	}

	public void setFlexObjectCode(String flexObjectCode) {
		this.flexObjectCode = flexObjectCode;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
