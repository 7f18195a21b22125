/*
 * Describes one order priority: its code, colour, priority code, sequence number, purchase
 * category and active flag, plus the blank-initialised dbFlag that the IPOChild overrides expose.
 * The nested OrderType enum maps each order kind to an int that differs from its ordinal.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * Order priority of the garment module, with the values its persistence delegate loads and stores.
 */
public class OrderPriority extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Kind of order a priority belongs to; the value is the one stored with the priority.
	 */
	public enum OrderType {
		/**
		 * WORKORDER has ordinal 0 but getValue returns 1, and PURCHASEORDER has ordinal 1 but
		 * value 2, so code that stores or compares these kinds must use getValue, not ordinal().
		 */
		WORKORDER(1),
		PURCHASEORDER(2);

		private final int value;

		OrderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private boolean active;
	private String code;
	/**
	 * A short, so sequence numbers range from -32768 to 32767.
	 */
	private short sequenceNumber;
	private String priorityColor;
	private String priorityCode;
	private int purchaseCategory;
	/**
	 * Starts as a blank character rather than the zero char that Java gives an unset char, so a
	 * new priority reports ' ' until setDbFlag changes it.
	 */
	private char dbFlag = ' ';

	public OrderPriority() {
		super();
	}

	public OrderPriority(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPriorityColor() {
		return priorityColor;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public int getPurchaseCategory() {
		return purchaseCategory;
	}

	public void setPurchaseCategory(int purchaseCategory) {
		this.purchaseCategory = purchaseCategory;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
