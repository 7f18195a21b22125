/*
 * Records one ERP transfer log line as a field-only persistent object: the ERP table it concerns,
 * a free text, the transfer it belongs to and two integer status codes. The int and long fields
 * read 0 and the strings null until set, and the id constructor passes the key to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Erplog message as loaded and stored by its persistence delegate.
 */
public class ERPLogMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String erpTableName;
	private int processStatus;
	private String text;
	private long tranferID;
	private int transferStatus;

	public ERPLogMessage() {
		super();
	}

	public ERPLogMessage(long id) {
		super(id);
	}

	public String getERPTableName() {
		return erpTableName;
	}

	public void setERPTableName(String erpTableName) {
		this.erpTableName = erpTableName;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTranferID() {
		return tranferID;
	}

	public void setTranferID(long tranferID) {
		this.tranferID = tranferID;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

}
