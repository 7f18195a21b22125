package obvatia.dto;

import obvatia.bl.PersistentObjectDesc;

/**
 * Order priority of a work order as shown in lists: code, sequence, active flag, colour and
 * descriptions per language.
 */
public class DTOOrderPriority extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A short, so the sequence is limited to -32768..32767.
	 */
	private short sequenceNumber;
	private boolean active;
	/**
	 * Colour the priority is shown with, as stored (for example "#FF0000").
	 */
	private String priorityColor;

	/**
	 * Only the ID is set; code and colour stay null, sequence 0 and active false until their
	 * setters run.
	 */
	public DTOOrderPriority(long id) {
		super(id);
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPriorityColor() {
		return priorityColor;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}
}
