/*
 * Holds a purchase order line number together with a message text, a transfer id and integer
 * process and transfer status codes, as a field-only persistent object. Numeric fields read 0 and
 * the text reads null until the setters run; the id constructor hands the key to PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Edi_i_cust purchase order line po as loaded and stored by its persistence delegate.
 */
public class EDI_I_CustPurchaseOrderLinePO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int process_status;
	/**
	 * A long, so line numbers beyond the int range fit; a new object holds 0.
	 */
	private long purchaseorderlinenumber;
	private String text;
	private long transfer_id;
	private int transfer_status;

	public EDI_I_CustPurchaseOrderLinePO() {
		super();
	}

	public EDI_I_CustPurchaseOrderLinePO(long id) {
		super(id);
	}

	public int getProcess_status() {
		return process_status;
	}

	public void setProcess_status(int process_status) {
		this.process_status = process_status;
	}

	public long getPurchaseorderlinenumber() {
		return purchaseorderlinenumber;
	}

	public void setPurchaseorderlinenumber(long purchaseorderlinenumber) {
		this.purchaseorderlinenumber = purchaseorderlinenumber;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTransfer_id() {
		return transfer_id;
	}

	public void setTransfer_id(long transfer_id) {
		this.transfer_id = transfer_id;
	}

	public int getTransfer_status() {
		return transfer_status;
	}

	public void setTransfer_status(int transfer_status) {
		this.transfer_status = transfer_status;
	}

}
