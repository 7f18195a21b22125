/*
 * Holds a flag's code, sort address, transfer value, priority and default ReasonCode, on top of
 * whatever PersistentObjectDesc keeps. The (id, code) constructor sets only those two values and
 * leaves the rest null or zero.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Flag of the garment module, with the values its persistence delegate loads and stores.
 */
public class Flag extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private int transfer;
	private String code;
	private String sortAddress;
	private ReasonCode defaultReasonCode;
	/**
	 * This is a short, so values above 32767 cannot be stored, and an int argument needs an
	 * explicit cast when calling the setter.
	 */
	private short priority;

	public Flag() {
		super();
	}

	public Flag(long id) {
		super(id);
	}

	public Flag(long id, String code) {
		super(id);
		this.code = code;
	}

	public int getTransfer() {
		return transfer;
	}

	public void setTransfer(int transfer) {
		this.transfer = transfer;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public ReasonCode getDefaultReasonCode() {
		return defaultReasonCode;
	}

	public void setDefaultReasonCode(ReasonCode defaultReasonCode) {
		this.defaultReasonCode = defaultReasonCode;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

}
